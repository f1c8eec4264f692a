/*
 * Stand-in for Firebase Messaging, the push provider: registration succeeds; no server is asked.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** This stand-in never fetches on its own, so there is nothing to turn off. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    public Task<Void> register() {
        return Task.forResult(null);
    }
}
