/*
 * Stores push state in a private SharedPreferences file: the enable and session flags, an
 * installation id, the current binding, a pending revoke id, recent delivery keys, and the
 * transport credential encrypted with an AES-GCM key from the Android keystore. Changes that must
 * stay consistent run under the static LOCK, which SsrMessagingService.receive also holds.
 * clearBinding advances a generation counter, and bind takes the generation its caller observed,
 * so a bind based on state read before a clear is refused. Writes use commit, so they finish
 * synchronously and report whether they succeeded.
 */
package com.melriza.ssr.mobile.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Persists binding state plus encrypted transport credentials. */
public final class PushStore {
    /**
     * It is static because each caller builds its own PushStore over the same preferences file.
     */
    public static final Object LOCK = new Object();
    /**
     * Alias of the AES key in the Android keystore.
     */
    private static final String KEY = "ssrg_push_transport_v1";
    private final SharedPreferences prefs;

    public PushStore(Context context) {
        prefs = context.getSharedPreferences("ssrg_push_v1", Context.MODE_PRIVATE);
    }

    public boolean enabled() { return prefs.getBoolean("enabled", false); }
    public void enabled(boolean value) { prefs.edit().putBoolean("enabled", value).commit(); }
    public boolean sessionReady() { return prefs.getBoolean("sessionReady", false); }
    public void sessionReady(boolean value) {
        prefs.edit().putBoolean("sessionReady", value).commit();
    }
    public String identityEpoch() { return prefs.getString("identityEpoch", ""); }
    public void identityEpoch(String value) {
        prefs.edit().putString("identityEpoch", value).commit();
    }
    /**
     * Starts at 0 and is raised only by clearBinding.
     */
    public int generation() { return prefs.getInt("generation", 0); }

    /**
     * Created as a random UUID on the first call and persisted; later calls return the stored
     * value.
     */
    public String installation() {
        String value = prefs.getString("installation", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString("installation", value).commit();
        }
        return value;
    }

    /**
     * With nothing stored, this gives an empty id and owner and expiry 0, which valid() rejects.
     */
    public PushPolicy.Binding binding() {
        return new PushPolicy.Binding(prefs.getString("binding", ""), prefs.getString("owner", ""),
                prefs.getLong("expiry", 0L), generation());
    }

    public boolean bind(PushPolicy.Binding value, int observedGeneration, long now) {
        synchronized (LOCK) {
            // Suppose the caller read generation 3 and a clearBinding then raised it to 4: the
            // bind returns false and writes nothing.
            if (observedGeneration != generation() || !enabled() || !sessionReady() || !value.valid(now)) return false;
            PushPolicy.Binding old = binding();
            // A different id or owner first goes through clearBinding, which queues the old id for
            // revocation, drops the seen history and bumps the generation. The same binding only
            // refreshes its expiry. The put below restores sessionReady, which clearBinding set to
            // false.
            if (!old.id.equals(value.id) || !old.owner.equals(value.owner)) clearBinding();
            return prefs.edit().putString("binding", value.id).putString("owner", value.owner)
                    .putLong("expiry", value.expires).putBoolean("sessionReady", true).commit();
        }
    }

    public void clearBinding() {
        synchronized (LOCK) {
            String old = prefs.getString("binding", "");
            SharedPreferences.Editor edit = prefs.edit().remove("binding").remove("owner")
                    .remove("expiry").remove("seen").putInt("generation", generation() + 1)
                    .putBoolean("sessionReady", false);
            // Only a non-empty old id is queued, so a clear with no binding keeps any revoke
            // already pending.
            if (!old.isEmpty()) edit.putString("revoke", old);
            edit.commit();
        }
    }

    /**
     * Empty when no revocation is pending.
     */
    public String revoke() { return prefs.getString("revoke", ""); }

    public void revocationAcknowledged(String id) {
        // Only a matching id clears it, so acknowledging an older id cannot drop a newer pending
        // revoke. The check and the remove share LOCK with clearBinding().
        synchronized (LOCK) {
            if (id.equals(revoke())) prefs.edit().remove("revoke").commit();
        }
    }

    /**
     * Entries are keyed by the SHA-256 of "binding:id" and map to the time first seen. It returns
     * false for a repeat, and also on any error or failed commit.
     */
    public boolean firstDelivery(PushPolicy.Envelope envelope, long now) {
        synchronized (LOCK) {
            try {
                JSONObject seen = new JSONObject(prefs.getString("seen", "{}"));
                String key = PushPolicy.digest(envelope.binding + ":" + envelope.id);
                if (seen.has(key)) return false;
                // Entries older than 24 hours before now are dropped first.
                Iterator<String> old = seen.keys();
                while (old.hasNext()) {
                    String name = old.next();
                    if (seen.optLong(name) < now - PushPolicy.MAX_BINDING_AGE) old.remove();
                }
                // Once 256 entries remain, the one with the smallest timestamp is removed before
                // the new key is added, so the map never grows past 256.
                if (seen.length() >= 256) {
                    String oldest = null;
                    long age = Long.MAX_VALUE;
                    old = seen.keys();
                    while (old.hasNext()) {
                        String name = old.next();
                        long observed = seen.optLong(name);
                        if (observed < age) { age = observed; oldest = name; }
                    }
                    if (oldest != null) seen.remove(oldest);
                }
                seen.put(key, now);
                return prefs.edit().putString("seen", seen.toString()).commit();
            } catch (Exception ignored) { return false; }
        }
    }

    public void transport(String kind, String value) {
        synchronized (LOCK) {
            // Calls with an unknown kind, or a value that is blank or longer than 4096 characters,
            // are ignored.
            if (!kind.matches("firebase_(installation_id|token)_v1") || value == null || value.trim().isEmpty() || value.length() > 4096) return;
            try {
                String current = transport();
                // An unchanged value does nothing, so repeated callbacks with the same credential
                // keep the binding.
                if (!current.equals(value)) {
                    // clearBinding resets sessionReady to false, so the earlier value is saved
                    // here and written back below.
                    boolean sessionReady = sessionReady();
                    clearBinding();
                    prefs.edit().putBoolean("sessionReady", sessionReady)
                            .putString("transportKind", kind).putString("transport", encrypt(value)).commit();
                }
            } catch (Exception ignored) {
                // If encryption or the keystore fails, the binding is cleared and the stored
                // credential is removed, so no earlier credential is left behind.
                clearBinding();
                prefs.edit().remove("transport").remove("transportKind").commit();
            }
        }
    }

    /**
     * Returns "" when nothing is stored or decryption fails.
     */
    public String transport() {
        try { return decrypt(prefs.getString("transport", "")); }
        catch (Exception ignored) { return ""; }
    }

    public String transportKind() { return prefs.getString("transportKind", ""); }

    /**
     * Leaves the binding and flags untouched.
     */
    public void forgetTransport() {
        prefs.edit().remove("transport").remove("transportKind").commit();
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // On first use, an AES key for GCM without padding is generated inside the keystore under
        // KEY.
        if (!keyStore.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(KEY, null);
    }

    private String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The stored form is Base64 of the IV, a colon, then Base64 of the ciphertext with its
        // tag. The cipher picks a fresh IV on each call.
        return Base64.getEncoder().encodeToString(cipher.getIV()) + ":" +
                Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    private String decrypt(String value) throws Exception {
        if (value.isEmpty()) return "";
        String[] parts = value.split(":", 2);
        if (parts.length != 2) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag. Altered data makes doFinal throw, which transport() maps to "".
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])));
        return new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
    }
}
