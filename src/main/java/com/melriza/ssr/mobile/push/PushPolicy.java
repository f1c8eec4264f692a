/*
 * Checks push envelopes and tap links before anything is shown or opened. parse turns a flat
 * string map into an Envelope only when every field has a fixed shape. authenticatedForTap then
 * ties the envelope to the stored Binding, bounds its timestamps and verifies an ECDSA signature
 * over canonical(), and authorized adds a freshness check against the current time. resolvedRoute
 * separately accepts only relative links to a few paths with a fixed set of query parameters.
 * verificationKey and digest are helpers for key decoding and hex SHA-256.
 */
package com.melriza.ssr.mobile.push;

import com.melriza.ssr.mobile.TrustedUrl;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Strict transport/binding policy for push envelopes and tap routes. */
public final class PushPolicy {
    /**
     * 300,000 ms, or five minutes. It caps both the span from sent to expires and how old sent may
     * be at delivery.
     */
    public static final long MAX_MESSAGE_AGE = 300_000L;
    /**
     * 86,400,000 ms, or 24 hours. It is the furthest a binding's expiry may lie ahead of now, and
     * PushStore.firstDelivery uses it as the retention window for seen entries.
     */
    public static final long MAX_BINDING_AGE = 24L * 60L * 60_000L;

    public static final class Binding {
        public final String id, owner;
        public final long expires;
        public final int generation;
        public Binding(String bindingId, String owner, long expires, int generation) {
            this.id = bindingId; this.owner = owner; this.expires = expires; this.generation = generation;
        }
        /**
         * The owner must be 64 lowercase hex characters, the form digest produces. The expiry must
         * be strictly in the future and at most 24 hours ahead, so an expiry 25 hours out fails
         * even though it has not passed.
         */
        public boolean valid(long now) {
            return id != null && id.matches("[A-Za-z0-9_-]{16,160}") && owner != null
                    && owner.matches("[a-f0-9]{64}") && expires > now && expires - now <= MAX_BINDING_AGE;
        }
    }

    public static final class Envelope {
        public final String id, binding, owner, source, kind, event, signature;
        public final long sent, expires;

        /**
         * A missing key leaves a null field. A missing or non-numeric sent or exp throws
         * NumberFormatException, which parse catches.
         */
        private Envelope(Map<String, String> d) {
            id = d.get("id"); binding = d.get("binding"); owner = d.get("owner"); source = d.get("source");
            kind = d.get("kind"); event = d.get("event"); signature = d.get("sig");
            sent = Long.parseLong(d.get("sent")); expires = Long.parseLong(d.get("exp"));
        }

        /**
         * This is the exact text the signature covers: version "1", then the fields in fixed order
         * joined by newlines, with the signature itself left out. Any change to the order or
         * separator makes existing signatures fail.
         */
        public String canonical() {
            return "1\n" + id + "\n" + binding + "\n" + owner + "\n" + source + "\n"
                    + kind + "\n" + event + "\n" + sent + "\n" + expires;
        }
    }

    private static final Set<String> SOURCES = new HashSet<>(Arrays.asList(
            "workflow", "store", "id-card", "delegation", "issues"));
    private static final Set<String> WORKFLOW_ROUTES = new HashSet<>(Arrays.asList(
            "/workflows", "/p/d5a729e0"));
    private static final Set<String> CARD_ROUTES = new HashSet<>(Arrays.asList(
            "/id-card", "/p/5a7d3c81"));
    private static final Set<String> STORE_ROUTES = new HashSet<>(Arrays.asList(
            "/store", "/p/8c37a6d1"));
    private static final Set<String> ISSUE_ROUTES = new HashSet<>(Arrays.asList(
            "/modules", "/p/46ca8e13"));

    private PushPolicy() {}

    public static Envelope parse(Map<String, String> d) {
        try {
            // Exactly ten entries are required: "v" plus the nine keys the constructor reads. Any
            // extra or missing key rejects the map.
            if (d == null || !"1".equals(d.get("v")) || d.size() != 10) return null;
            Envelope e = new Envelope(d);
            // A null field makes matches throw NullPointerException, which the catch below turns
            // into null.
            if (!e.id.matches("[A-Za-z0-9_.:-]{1,240}") ||
                    !e.binding.matches("[A-Za-z0-9_-]{16,160}") ||
                    !e.owner.matches("[a-f0-9]{64}") ||
                    !SOURCES.contains(e.source) || !"task".equals(e.kind) ||
                    !e.event.matches("[A-Za-z0-9_.-]{1,100}") ||
                    !e.signature.matches("[A-Za-z0-9+/=]{40,160}")) return null;
            return e;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * This does not compare e.expires with now; authorized adds that check.
     */
    public static boolean authenticatedForTap(Envelope e, Binding current, long now, PublicKey key) {
        if (e == null || current == null || !current.valid(now) || key == null) return false;
        if (!e.binding.equals(current.id) || !e.owner.equals(current.owner)) return false;
        // sent may be up to 30,000 ms ahead of now. The lifetime must be positive and at most
        // MAX_MESSAGE_AGE: with sent=1000, expires=301000 passes, and 301001 fails.
        if (e.sent < 0 || e.sent > now + 30_000L || e.expires <= e.sent ||
                e.expires - e.sent > MAX_MESSAGE_AGE) return false;
        try {
            // Only EC keys over a 256-bit field reach verification.
            if (!(key instanceof ECPublicKey) ||
                    ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
                return false;
            }
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(e.canonical().getBytes(StandardCharsets.UTF_8));
            // SHA256withECDSA expects a DER-encoded signature. Bad Base64 throws
            // IllegalArgumentException, which yields false.
            return verifier.verify(Base64.getDecoder().decode(e.signature));
        } catch (Exception ignored) { return false; }
    }

    /**
     * This also requires the message to be unexpired and sent no more than five minutes ago. With
     * expires=sent+300000, now=sent+200000 passes, while now equal to expires fails.
     */
    public static boolean authorized(Envelope e, Binding current, long now, PublicKey key) {
        return authenticatedForTap(e, current, now, key) && e.expires > now &&
                now - e.sent <= MAX_MESSAGE_AGE;
    }

    /**
     * Takes a Base64 X.509 public key of at most 800 characters. Any decoding or key error returns
     * null, which authenticatedForTap treats as failure.
     */
    public static PublicKey verificationKey(String encoded) {
        try {
            if (encoded == null || encoded.trim().isEmpty() || encoded.length() > 800) return null;
            return KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        } catch (Exception ignored) { return null; }
    }

    public static String resolvedRoute(String link) {
        try {
            // The range \x00-\x20 includes the space, so links with spaces or control characters
            // fail, as do protocol-relative links and links containing backslashes.
            if (link == null || link.length() > 1400 || !link.startsWith("/") || link.startsWith("//") ||
                    link.contains("\\") || link.matches(".*[\\x00-\\x20\\x7f].*")) return null;
            URI parsed = new URI(link);
            // URI parsing repeats the relative-only check on the parsed form.
            if (parsed.isAbsolute() || parsed.getRawAuthority() != null) return null;
            String query = parsed.getRawQuery();
            if (query == null || query.isEmpty()) return null;
            Map<String, String> values = new HashMap<>();
            // The -1 limit keeps trailing empty pairs, so "a=1&" leaves an empty pair with no "=",
            // which is rejected.
            for (String pair : query.split("&", -1)) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) return null;
                String name = URLDecoder.decode(kv[0], StandardCharsets.UTF_8.name());
                String value = URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name());
                // Duplicates are found after decoding, so "a=1&%61=2" is rejected. Decoded values
                // must be plain token characters, and "." or ".." alone are refused.
                if (values.containsKey(name) || !value.matches("[A-Za-z0-9_.:-]{1,240}") ||
                        ".".equals(value) || "..".equals(value)) return null;
                values.put(name, value);
            }
            String path = parsed.getRawPath();
            String fragment = parsed.getRawFragment();
            // Issue routes need the fragment "issues" and exactly two parameters,
            // collection=issues and record. For example
            // "/modules?collection=issues&record=R1#issues" is accepted.
            if (ISSUE_ROUTES.contains(path)) {
                return "issues".equals(fragment) && values.size() == 2 &&
                        "issues".equals(values.get("collection")) && values.containsKey("record")
                        ? TrustedUrl.ORIGIN + link : null;
            }
            // All other routes must have no fragment.
            if (fragment != null) return null;
            // Each path family needs its own parameter: card, key or request.
            String key = CARD_ROUTES.contains(path) ? "card" :
                    WORKFLOW_ROUTES.contains(path) ? "key" :
                    STORE_ROUTES.contains(path) ? "request" : null;
            if (key == null || !values.containsKey(key)) return null;
            // Besides that parameter, only notification and tab may appear.
            for (String name : values.keySet()) {
                if (!key.equals(name)) {
                    if ("notification".equals(name) || "tab".equals(name)) continue;
                    return null;
                }
            }
            // For example "/store?request=42&tab=requisitions" passes, while the same link without
            // tab fails.
            if (STORE_ROUTES.contains(path) &&
                    !"requisitions".equals(values.get("tab"))) return null;
            // The result joins the origin to the undecoded link exactly as it was checked.
            return TrustedUrl.ORIGIN + link;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 bytes. Any failure, including a
     * null value, surfaces as IllegalStateException.
     */
    public static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Masking with 0xff prints each byte unsigned, so -1 becomes "ff".
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) { throw new IllegalStateException("Digest unavailable"); }
    }
}
