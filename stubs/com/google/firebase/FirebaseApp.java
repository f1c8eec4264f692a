/*
 * Stand-in for Firebase's FirebaseApp: the app is initialized from the Firebase settings strings
 * that the app ships (google_app_id, google_api_key), or not at all.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    /** Returns null when the app has no Firebase settings. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (setting(context, "google_app_id").isEmpty() || setting(context, "google_api_key").isEmpty()) return null;
        if (APPS.isEmpty()) APPS.add(new FirebaseApp(context.getApplicationContext()));
        return APPS.get(0);
    }

    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return APPS.get(0);
    }

    public Context getApplicationContext() {
        return context;
    }

    private static String setting(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id).trim();
    }
}
