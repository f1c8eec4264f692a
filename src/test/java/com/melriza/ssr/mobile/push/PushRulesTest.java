/*
 * Tests push-notification rules through PushPolicy and PushStore under Robolectric: envelope
 * parsing, signature and time checks against the key shipped as an app string resource, route
 * resolution onto the portal origin, and the store's binding, de-duplication and transport
 * handling. The envelope helper builds a ten-field string map, signs the canonical text that
 * PushPolicy derives from parsing that map, and writes the signature back, so every signed
 * envelope first has to pass parse with a placeholder signature. Store tests drive one PushStore
 * per test, and bind succeeds only after enabled and sessionReady have both been set.
 */
package com.melriza.ssr.mobile.push;

import static org.junit.Assert.*;

import android.content.Context;

import com.melriza.ssr.mobile.R;
import com.melriza.ssr.mobile.TrustedUrl;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    /**
     * OWNER is 64 lowercase hex characters, and its uppercase form is among the values parse must
     * refuse, so case matters; BID is long enough to parse, while "short" is refused.
     */
    static final String OWNER = "ab".repeat(32), BID = "binding-0123456789";
    /**
     * NOW is read once when the class loads, so every envelope and check shares one clock reading;
     * HOUR is in milliseconds.
     */
    static final long NOW = System.currentTimeMillis(), HOUR = 3_600_000;

    /** The portal server's envelope, signed with the project's push key (test data). */
    static Map<String, String> envelope(String binding, String owner, long sent, long exp) throws Exception {
        // The placeholder sig of 64 'A' characters lets parse accept the map before a real
        // signature exists; sent and exp are epoch milliseconds written as decimal strings.
        Map<String, String> d = new HashMap<>(Map.of("v", "1", "id", "task:42", "binding", binding, "owner", owner, "source", "workflow",
                "kind", "task", "event", "assigned", "sent", "" + sent, "exp", "" + exp, "sig", "A".repeat(64)));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        // The signing key is a base64 text resource holding a PKCS#8 encoding; trim drops a
        // trailing newline before decoding.
        byte[] pk8 = Base64.getDecoder().decode(new String(PushRulesTest.class.getResourceAsStream("/push-signing-key.pk8.b64").readAllBytes()).trim());
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pk8)));
        // The signed bytes come from PushPolicy's own canonical form, so they match whatever
        // verification recomputes; the authorization test passes after sig is replaced, which
        // shows that swapping sig leaves the signed text unchanged.
        signer.update(PushPolicy.parse(d).canonical().getBytes(StandardCharsets.UTF_8));
        // SHA256withECDSA in the JDK yields a DER-encoded signature, stored here as standard
        // padded base64.
        d.put("sig", Base64.getEncoder().encodeToString(signer.sign()));
        return d;
    }

    static PushPolicy.Envelope parsed(String binding, String owner, long sent, long exp) throws Exception {
        return PushPolicy.parse(envelope(binding, owner, sent, exp));
    }

    /**
     * Reads the verification key from the app's string resource, so signatures are checked against
     * the key the app ships, which must pair with the test signing key.
     */
    static PublicKey shippedKey() {
        return PushPolicy.verificationKey(RuntimeEnvironment.getApplication().getString(R.string.push_verification_key));
    }

    @Test
    public void parseTakesOnlyTheTenFieldShape() throws Exception {
        Map<String, String> ok = envelope(BID, OWNER, NOW, NOW + 60_000);
        assertNotNull(PushPolicy.parse(ok));
        // Each pair either replaces one field's value or, when the value is null, moves that field
        // to the unknown name "x", which drops a required field and adds an extra one in a single
        // step.
        String[][] bad = {{"v", "2"}, {"extra", "x"}, {"sent", "soon"}, {"exp", null}, {"id", "a b"}, {"binding", "short"},
                {"owner", "AB".repeat(32)}, {"source", "mail"}, {"kind", "note"}, {"event", ""}, {"sig", "not base64!"}};
        for (String[] change : bad) {
            Map<String, String> d = new HashMap<>(ok);
            // remove returns the old value, which is then stored under "x", so the map keeps ten
            // entries.
            if (change[1] == null) d.put("x", d.remove(change[0]));
            else d.put(change[0], change[1]);
            // The field name is the assertion message, so a failure names the field that was
            // changed.
            assertNull(change[0], PushPolicy.parse(d));
        }
    }

    @Test
    public void authorizationNeedsBindingSignatureAndTimes() throws Exception {
        PublicKey key = shippedKey();
        PushPolicy.Binding bound = new PushPolicy.Binding(BID, OWNER, NOW + HOUR, 0);
        // fresh is valid for one minute from now; expired lived for one minute and ended one
        // minute ago.
        PushPolicy.Envelope fresh = parsed(BID, OWNER, NOW, NOW + 60_000), expired = parsed(BID, OWNER, NOW - 120_000, NOW - 60_000);
        assertTrue(PushPolicy.authorized(fresh, bound, NOW, key));
        // A send time 20 seconds ahead is accepted, while 40 seconds ahead is refused below, so
        // the allowed clock skew lies between those two values.
        assertTrue(PushPolicy.authorized(parsed(BID, OWNER, NOW + 20_000, NOW + 60_000), bound, NOW, key));
        // A tap may come after the message expired; delivery may not.
        assertTrue(PushPolicy.authenticatedForTap(expired, bound, NOW, key));
        // authorized also rejects an expired message, which authenticatedForTap lets through.
        assertFalse(PushPolicy.authorized(expired, bound, NOW, key));
        Map<String, String> forged = envelope(BID, OWNER, NOW, NOW + 60_000);
        // Changing event after signing keeps the old signature, which no longer matches the
        // canonical text.
        forged.put("event", "approved");
        // Refused in turn: no envelope, sent 40 s ahead, a lifetime of 300001 ms (one more than
        // five minutes), exp equal to sent, another binding id, another owner, and the altered
        // event.
        PushPolicy.Envelope[] refused = {null, parsed(BID, OWNER, NOW + 40_000, NOW + 60_000), parsed(BID, OWNER, NOW, NOW + 300_001),
                parsed(BID, OWNER, NOW, NOW), parsed("other-binding-0123", OWNER, NOW, NOW + 60_000),
                parsed(BID, "ef".repeat(32), NOW, NOW + 60_000), PushPolicy.parse(forged)};
        for (PushPolicy.Envelope e : refused) assertFalse(PushPolicy.authenticatedForTap(e, bound, NOW, key));
        KeyPairGenerator other = KeyPairGenerator.getInstance("EC");
        other.initialize(256);
        // Both a null key and a freshly generated P-256 key refuse an otherwise good envelope.
        for (PublicKey k : new PublicKey[]{null, other.generateKeyPair().getPublic()}) assertFalse(PushPolicy.authenticatedForTap(fresh, bound, NOW, k));
        // A binding that expires exactly at NOW counts as expired, and one that expires 25 hours
        // ahead is refused too, just as bind refuses it.
        for (long expiry : new long[]{NOW, NOW + 25 * HOUR}) {
            assertFalse(PushPolicy.authenticatedForTap(fresh, new PushPolicy.Binding(BID, OWNER, expiry, 0), NOW, key));
        }
    }

    @Test
    public void resolvedRouteKeepsToKnownPortalRoutes() {
        // Each accepted route maps to ORIGIN plus the route unchanged; percent escapes such as %2D
        // are kept, and the modules route carries its #issues fragment.
        String[] ok = {"/workflows?key=k1", "/p/d5a729e0?key=k.1&notification=n:1&tab=t", "/id-card?card=c1", "/p/5a7d3c81?card=a%2Db",
                "/store?request=r1&tab=requisitions", "/modules?collection=issues&record=r1#issues"};
        for (String route : ok) assertEquals(TrustedUrl.ORIGIN + route, PushPolicy.resolvedRoute(route));
        // Refused: a missing leading slash, protocol-relative or absolute URLs, missing, repeated,
        // trailing or unknown parameters, "..", an encoded slash, other fragments, unknown paths,
        // a store route without tab=requisitions, a modules route with the wrong collection or an
        // extra tab, a backslash, a space, and a key with no value.
        String[] bad = {null, "workflows?key=k", "//evil.example/workflows?key=k", "https://portal.example/workflows?key=k", "/workflows",
                "/workflows?key=k&", "/workflows?key=k&key=j", "/workflows?key=..", "/workflows?key=a%2Fb", "/workflows?key=k&other=1",
                "/workflows?key=k#top", "/workflows?card=c", "/admin?key=k", "/store?request=r", "/store?request=r&tab=other",
                "/modules?collection=issues&record=r", "/modules?collection=docs&record=r#issues", "/modules?collection=issues&record=r&tab=t#issues",
                "/workflows?key=k\\", "/workflows?key= k", "/workflows?key"};
        for (String route : bad) assertNull(route, PushPolicy.resolvedRoute(route));
    }

    @Test
    public void verificationKeyIsTheShippedP256KeyOrNothing() {
        // A field size of 256 bits shows that the shipped key lies on a 256-bit curve.
        assertEquals(256, ((ECPublicKey) shippedKey()).getParams().getCurve().getField().getFieldSize());
        // Null, blank and a short base64 string that holds no key all give null instead of
        // throwing.
        for (String encoded : new String[]{null, " ", "QUJD"}) assertNull(PushPolicy.verificationKey(encoded));
    }

    @Test
    public void bindNeedsLiveStateAndClearingQueuesRevocation() throws Exception {
        PushStore store = new PushStore(RuntimeEnvironment.getApplication());
        PushPolicy.Binding first = new PushPolicy.Binding(BID, OWNER, NOW + HOUR, 0);
        // The refusals go in order: bind is refused while disabled, then while no session is
        // ready, then for a stale generation (1 against the current 0), then for a binding that
        // expires 25 hours out; bind succeeds only once all four are satisfied.
        assertFalse(store.bind(first, 0, NOW));
        store.enabled(true);
        assertFalse(store.bind(first, 0, NOW));
        store.sessionReady(true);
        assertFalse(store.bind(first, 1, NOW));
        assertFalse(store.bind(new PushPolicy.Binding(BID, OWNER, NOW + 25 * HOUR, 0), 0, NOW));
        assertTrue(store.bind(first, 0, NOW));
        // The generation captured here lets the next bind show that it was made against the
        // current state.
        int generation = store.generation();
        PushPolicy.Envelope e = parsed(BID, OWNER, NOW, NOW + 60_000);
        assertTrue(store.firstDelivery(e, NOW));
        // Another binding replaces it: generation moves on, the old id waits for revocation, seen is dropped.
        assertTrue(store.bind(new PushPolicy.Binding("second-binding-0123", OWNER, NOW + HOUR, 0), generation, NOW));
        assertEquals("second-binding-0123", store.binding().id);
        assertEquals(generation + 1, store.generation());
        // revoke returns the queued old id; acknowledging a different id leaves it queued, as the
        // next call shows.
        assertEquals(BID, store.revoke());
        // The same envelope counts as new again because the record of seen deliveries was dropped
        // when the binding changed.
        assertTrue(store.firstDelivery(e, NOW));
        store.revocationAcknowledged("older-binding-0123");
        assertEquals(BID, store.revoke());
        // Clearing empties the binding, queues its id for revocation, drops session readiness and
        // advances the generation again.
        store.clearBinding();
        assertEquals("", store.binding().id);
        assertEquals("second-binding-0123", store.revoke());
        assertFalse(store.sessionReady());
        assertEquals(generation + 2, store.generation());
    }

    @Test
    public void firstDeliveryOncePerBindingAndIdInBoundedMemory() throws Exception {
        PushStore store = new PushStore(RuntimeEnvironment.getApplication());
        Map<String, String> d = envelope(BID, OWNER, NOW, NOW + 60_000);
        PushPolicy.Envelope e = PushPolicy.parse(d);
        assertTrue(store.firstDelivery(e, NOW));
        assertFalse(store.firstDelivery(e, NOW + 1));
        // The same id under another binding is still a first delivery, so duplicates are keyed by
        // binding and id together.
        assertTrue(store.firstDelivery(parsed("other-binding-0123", OWNER, NOW, NOW + 60_000), NOW + 1));
        // These 255 new ids, plus the two entries above, make 257 entries, which pushes the first
        // one out of a 256-entry memory so that e counts as new again.
        for (int i = 0; i < 255; i++) {
            d.put("id", "n" + i);
            assertTrue(store.firstDelivery(PushPolicy.parse(d), NOW + 2 + i));
        }
        assertTrue("oldest entry evicted at 256", store.firstDelivery(e, NOW + 300));
    }

    @Test
    public void transportKeptEncryptedAndAChangeDropsTheBinding() throws Exception {
        // Installs the keystore package's provider before the store encrypts the transport token.
        keystore.AndroidKeyStoreProvider.install();
        Context app = RuntimeEnvironment.getApplication();
        PushStore store = new PushStore(app);
        store.enabled(true);
        store.sessionReady(true);
        store.bind(new PushPolicy.Binding(BID, OWNER, NOW + HOUR, 0), 0, NOW);
        // Three writes are ignored: an unknown kind, a blank token and a 4097-character token;
        // none of them changes the transport or drops the binding.
        store.transport("apns_v1", "t");
        store.transport("firebase_token_v1", " ");
        store.transport("firebase_token_v1", "t".repeat(4097));
        assertEquals("", store.transport());
        assertEquals(BID, store.binding().id);
        // An accepted new token is readable in plain form, is absent in plain form from the stored
        // preference, and clears the binding while the session stays ready.
        store.transport("firebase_token_v1", "token-1");
        assertEquals("token-1", store.transport());
        assertEquals("firebase_token_v1", store.transportKind());
        assertFalse(app.getSharedPreferences("ssrg_push_v1", 0).getString("transport", "").contains("token-1"));
        assertEquals("", store.binding().id);
        assertTrue(store.sessionReady());
        assertTrue(store.bind(new PushPolicy.Binding(BID, OWNER, NOW + HOUR, 0), store.generation(), NOW));
        // Writing the same token again is not a change, so the fresh binding stays.
        store.transport("firebase_token_v1", "token-1");
        assertEquals(BID, store.binding().id);
        // A colon-separated value that the store did not write makes transport() return empty
        // instead of failing.
        app.getSharedPreferences("ssrg_push_v1", 0).edit().putString("transport", "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertEquals("", store.transport());
    }
}
