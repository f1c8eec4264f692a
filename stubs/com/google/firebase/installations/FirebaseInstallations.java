/*
 * Stand-in for Firebase Installations: this installation's id, 22 characters of [A-Za-z0-9_-],
 * made once and kept in the app's preferences until delete().
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseInstallations {
    private final SharedPreferences prefs;

    private FirebaseInstallations(Context context) {
        prefs = context.getSharedPreferences("firebase_installations_stand_in", Context.MODE_PRIVATE);
    }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
    }

    public synchronized Task<String> getId() {
        String id = prefs.getString("fid", null);
        if (id == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            prefs.edit().putString("fid", id).commit();
        }
        return Task.forResult(id);
    }

    public synchronized Task<Void> delete() {
        // Only the stored id is removed; no server is asked, unlike Firebase, whose delete() also
        // removes the installation on its backend.
        prefs.edit().remove("fid").commit();
        return Task.forResult(null);
    }
}
