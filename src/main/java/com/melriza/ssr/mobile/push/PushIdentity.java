/*
 * Keeps one P-256 signing key in the Android Keystore under a fixed alias, creating it on first
 * use, and signs push registration challenges with it. publicKey exports the encoded public key in
 * Base64, and sign returns a Base64 SHA256withECDSA signature that verifies against that key.
 */
package com.melriza.ssr.mobile.push;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

final class PushIdentity {
    private static final String ALIAS = "ssrg_push_installation_v1";
    /**
     * A key pair is generated only when the alias is missing, so every call uses the same key, and
     * that key is restricted to SHA-256 digests.
     */
    private static KeyStore load() throws Exception { KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null); if (!ks.containsAlias(ALIAS)) { KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build()); g.generateKeyPair(); } return ks; }
    static String publicKey() throws Exception { return Base64.getEncoder().encodeToString(load().getCertificate(ALIAS).getPublicKey().getEncoded()); }
    static String sign(String installation, String owner, String nonce, String kind, String transport) throws Exception {
        // Bad fields throw IllegalArgumentException before any signing happens. The full-match
        // patterns exclude newlines, so each field stays on its own line.
        if (!installation.matches("[A-Za-z0-9_-]{16,160}") || !owner.matches("[a-f0-9]{64}") || !nonce.matches("[A-Za-z0-9_-]{16,160}") || !kind.matches("firebase_(installation_id|token)_v1")) throw new IllegalArgumentException("Invalid registration challenge");
        Signature signature = Signature.getInstance("SHA256withECDSA"); signature.initSign((PrivateKey) load().getKey(ALIAS, null));
        // The signed text is "1" followed by installation, owner, nonce, kind and the transport's
        // digest, joined by newlines.
        signature.update(("1\n" + installation + "\n" + owner + "\n" + nonce + "\n" + kind + "\n" + PushPolicy.digest(transport)).getBytes(StandardCharsets.UTF_8)); return Base64.getEncoder().encodeToString(signature.sign());
    }
}
