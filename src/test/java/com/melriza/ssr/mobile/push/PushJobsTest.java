/*
 * Robolectric tests for push: enabling it from the menu, registering with the page over the
 * ssrPush channel, delivering messages through SsrMessagingService and opening a tapped
 * notification's route. The helpers build on each other. enabled grants the permission, loads home
 * and allows push. send wraps each page message with the nonce and generation of a fresh hello.
 * register runs a challenge and then a binding. notified delivers a signed envelope and returns
 * its tap intent. PushStore instances made on the activity read the same stored state the app
 * writes, so tests check that state directly.
 */
package com.melriza.ssr.mobile.push;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.melriza.ssr.mobile.push.PushRulesTest.BID;
import static com.melriza.ssr.mobile.push.PushRulesTest.OWNER;
import static com.melriza.ssr.mobile.Page.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;

import androidx.webkit.JavaScriptReplyProxy;

import com.google.firebase.messaging.RemoteMessage;
import com.melriza.ssr.mobile.MainActivity;
import com.melriza.ssr.mobile.Page;
import com.melriza.ssr.mobile.R;
import com.melriza.ssr.mobile.TrustedUrl;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Jobs 12-15 as MainActivity and SsrMessagingService join them; the test plays page, portal, user and system. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Challenge for the shared test owner with a fixed 64-hex session; it holds no nonce or
     * generation, which send adds.
     */
    static final String CHALLENGE = "{\"type\":\"challenge\",\"owner\":\"" + OWNER + "\",\"session\":\"" + "cd".repeat(32) + "\",\"challenge\":\"challenge_0123456789\"}";
    /**
     * Left open after "expiry": callers append a millisecond timestamp and the closing brace;
     * revoked is empty.
     */
    static final String BINDING = "{\"type\":\"binding\",\"binding\":\"" + BID + "\",\"owner\":\"" + OWNER + "\",\"revoked\":\"\",\"expiry\":";

    /** The user opens the top-bar menu and picks Push; returns the dialog shown. */
    static AlertDialog pushItem(Page p) {
        p.menu(4);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Notifications permitted, portal home loaded, push allowed through the menu. */
    static Page enabled() {
        // Granted before the page starts, so Allow is pressed with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        Page p = Page.start().load(TrustedUrl.HOME);
        pushItem(p);
        press(BUTTON_POSITIVE);
        return p;
    }

    /** Enabled, the provider registered on a first challenge, then the page's round bound it. */
    static Page registered() throws Exception {
        Page p = enabled();
        send(p, CHALLENGE);
        register(p);
        return p;
    }

    /** The page sends hello, then json with that hello's nonce and generation; returns the app's reply or null. */
    static JSONObject send(Page p, String json) throws Exception {
        // A fresh hello before every message, because each hello hands out a new nonce, which
        // job13 checks.
        JavaScriptReplyProxy r = p.post("ssrPush", TrustedUrl.ORIGIN, "{\"type\":\"hello\"}");
        JSONObject hello = new JSONObject(r.replies().get(r.replies().size() - 1));
        int n = r.replies().size();
        p.post("ssrPush", TrustedUrl.ORIGIN, new JSONObject(json).put("nonce", hello.get("nonce")).put("generation", hello.get("generation")).toString());
        // Replies collect on the same proxy, so comparing the count before and after the post
        // tells whether this message was answered; an unanswered one, such as the first challenge,
        // gives null.
        return r.replies().size() > n ? new JSONObject(r.replies().get(n)) : null;
    }

    /** The page's sync round: challenge, the app's register goes to the portal, its binding comes back. */
    static JSONObject register(Page p) throws Exception {
        JSONObject reg = send(p, CHALLENGE);
        // Expiry one hour ahead, in epoch milliseconds.
        send(p, BINDING + (System.currentTimeMillis() + 3_600_000) + "}");
        return reg;
    }

    static List<Notification> shown() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static void deliver(Map<String, String> data, RemoteMessage.Notification payload) {
        // Each delivery uses a new service instance, so the single notification seen after
        // duplicate deliveries shows that suppression does not depend on one instance.
        Robolectric.buildService(SsrMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data, payload));
    }

    /** The portal sends a fresh signed message for the binding; returns its notification's tap intent. */
    static Intent notified() throws Exception {
        long now = System.currentTimeMillis();
        // The envelope is valid for one minute from now.
        deliver(PushRulesTest.envelope(BID, OWNER, now, now + 60_000), null);
        // Expects the shade to be empty beforehand and reads the saved intent of the first
        // notification's PendingIntent.
        return shadowOf(shown().get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void job12MenuAllowAsksPermissionThenDisable() {
        Page p = Page.start().load(TrustedUrl.HOME);
        PushStore store = new PushStore(p.activity);
        // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED. Allow is offered both times, and
        // only the granted round enables push.
        for (int result : new int[]{-1, 0}) {
            AlertDialog allow = pushItem(p);
            assertEquals("Allow", allow.getButton(BUTTON_POSITIVE).getText().toString());
            press(BUTTON_POSITIVE);
            assertEquals(POST_NOTIFICATIONS, shadowOf(p.activity).getLastRequestedPermission().requestedPermissions[0]);
            if (result == 0) shadowOf(p.activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
            // The system answers the request as it does on a device: through the activity's result dispatch.
            shadowOf(p.activity).receiveResult(shadowOf(p.activity).getNextStartedActivityForResult().intent, -1, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{POST_NOTIFICATIONS})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
            // The outer result code -1 is RESULT_OK; the verdict lies in the per-permission
            // results extra.
            assertEquals(result == 0, store.enabled());
        }
        AlertDialog disable = pushItem(p);
        assertEquals("Disable", disable.getButton(BUTTON_POSITIVE).getText().toString());
        press(BUTTON_POSITIVE);
        // Disable calls the page's disable hook and clears the stored flag.
        assertTrue(p.evaluated().contains("__ssrPushDisable()"));
        assertFalse(store.enabled());
    }

    @Implements(Resources.class)
    public static class NoApiKey extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected int getIdentifier(String name, String type, String pkg) {
            return name.equals("google_api_key") ? 0 : reflector(Real.class, real).getIdentifier(name, type, pkg);
        }

        @ForType(Resources.class)
        interface Real { @Direct int getIdentifier(String name, String type, String pkg); }
    }

    @Test
    @Config(shadows = NoApiKey.class)
    public void job12WithoutFirebaseSettingIsNotReady() {
        AlertDialog dialog = pushItem(Page.start());
        // With the key missing, the dialog shows push_not_ready even though no page has been
        // loaded.
        assertEquals(dialog.getContext().getString(R.string.push_not_ready), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void job13RegistrationBindingLogoutAndRotation() throws Exception {
        Page p = enabled();
        PushStore store = new PushStore(p.activity);
        JavaScriptReplyProxy r = p.post("ssrPush", TrustedUrl.ORIGIN, "{\"type\":\"hello\"}");
        JSONObject hello = new JSONObject(r.replies().get(0));
        assertTrue(hello.getBoolean("enabled"));
        // hello reports the enabled flag, the stored generation and the installation id.
        assertEquals(store.generation(), hello.getInt("generation"));
        assertEquals(store.installation(), hello.getString("installation"));
        p.post("ssrPush", TrustedUrl.ORIGIN, "{\"type\":\"hello\"}");
        assertNotEquals(hello.getString("nonce"), new JSONObject(r.replies().get(1)).getString("nonce"));

        // The first challenge gets no reply. It stores a 22-character URL-safe provider id of kind
        // firebase_installation_id_v1 and asks the page to sync.
        assertNull(send(p, CHALLENGE));
        String fid = store.transport();
        assertTrue(fid.matches("[A-Za-z0-9_-]{22}"));
        assertEquals("firebase_installation_id_v1", store.transportKind());
        assertTrue(p.evaluated().contains("__ssrPushSync()"));

        JSONObject reg = register(p);
        assertEquals(fid, reg.getString("transport"));
        // Rebuilds the signed text as newline-separated UTF-8 lines: "1", installation, owner,
        // challenge, transport kind and the digest of the id. It then checks the proof against the
        // returned public key.
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(reg.getString("publicKey")))));
        verify.update(("1\n" + store.installation() + "\n" + OWNER + "\nchallenge_0123456789\nfirebase_installation_id_v1\n" + PushPolicy.digest(fid)).getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(Base64.getDecoder().decode(reg.getString("proof"))));
        assertEquals(BID, store.binding().id);

        // The provider rotates the id: stored, and the broadcast reaches the page's controller.
        p.web().evaluateJavascript("renderer-idle", null);
        SsrMessagingService service = Robolectric.buildService(SsrMessagingService.class).create().get();
        service.onRegistered("rotated_0123456789abcd");
        // A token callback after an id is stored leaves that id unchanged.
        service.onNewToken("token-ignored-once-an-id-is-stored");
        Page.idle();
        assertEquals("rotated_0123456789abcd", store.transport());
        assertTrue(p.evaluated().contains("__ssrPushSync()"));

        register(p);
        // A challenge for another owner answers reset and clears the binding; after a fresh round,
        // logout clears both the binding and the transport.
        assertEquals("reset", send(p, CHALLENGE.replace(OWNER, "ef".repeat(32))).getString("type"));
        assertEquals("", store.binding().id);
        register(p);
        assertEquals(BID, store.binding().id);
        assertEquals("logout-ok", send(p, "{\"type\":\"logout\"}").getString("type"));
        assertEquals("", store.binding().id);
        assertEquals("", store.transport());
    }

    @Test
    public void job14SignedDataMessageShowsOnePrivateNotification() throws Exception {
        Page p = registered();
        long now = System.currentTimeMillis();
        Map<String, String> data = PushRulesTest.envelope(BID, OWNER, now, now + 60_000);
        // Delivered twice, it shows one notification, on the app channel, with private visibility,
        // and opening MainActivity.
        deliver(data, null);
        deliver(data, null);
        List<Notification> all = shown();
        assertEquals(1, all.size());
        assertEquals(PushNotifications.CHANNEL, all.get(0).getChannelId());
        assertEquals(Notification.VISIBILITY_PRIVATE, all.get(0).visibility);
        assertEquals(MainActivity.class.getName(), shadowOf(all.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void deliveryDropsPayloadForgedUnpermittedAndDisabled() throws Exception {
        Page p = registered();
        long now = System.currentTimeMillis();
        // The forged copy differs only in its event field.
        Map<String, String> data = PushRulesTest.envelope(BID, OWNER, now, now + 60_000), forged = new HashMap<>(data);
        forged.put("event", "approved");
        // Each of these is dropped: a message with a notification payload, a forged field, no
        // permission, and push disabled.
        deliver(data, new RemoteMessage.Notification());
        deliver(forged, null);
        shadowOf(p.activity.getApplication()).denyPermissions(POST_NOTIFICATIONS);
        deliver(data, null);
        shadowOf(p.activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        PushStore store = new PushStore(p.activity);
        store.enabled(false);
        deliver(data, null);
        assertTrue(shown().isEmpty());
        // The same valid message shows once push is enabled again, so the earlier rejections did
        // not mark it seen.
        store.enabled(true);
        deliver(data, null);
        assertEquals("rejected messages take no seen slot", 1, shown().size());
    }

    @Test
    public void job15TapResolvesAndOpensRouteThroughDraftGuard() throws Exception {
        Page p = registered();
        Intent tap = notified();
        // Marks the page dirty, so opening the route must pass the draft dialog.
        p.post("{\"type\":\"dirty\"}");
        // The tap arrives through newIntent; the next round lets the app send its resolve command,
        // which resolved answers.
        p.controller.newIntent(tap);
        register(p);
        resolved(p, "/workflows?key=k1&notification=n1", null);
        // The page stays on home until the draft dialog's positive button is pressed.
        assertEquals(TrustedUrl.HOME, shadowOf(p.web()).getLastLoadedUrl());
        press(BUTTON_POSITIVE);
        assertEquals(TrustedUrl.ORIGIN + "/workflows?key=k1&notification=n1", shadowOf(p.web()).getLastLoadedUrl());
    }

    /** The page answers the app's resolve command (optionally with one field changed) through the portal. */
    static void resolved(Page p, String url, String[] changed) throws Exception {
        String script = p.evaluated();
        // Takes the JSON argument between the last '(' and the final character of the last script,
        // so for cmd({...}) it parses {...}.
        JSONObject c = new JSONObject(script.substring(script.lastIndexOf('(') + 1, script.length() - 1));
        JSONObject answer = new JSONObject().put("type", "resolved").put("allowed", true).put("id", c.get("id")).put("binding", c.get("binding"))
                .put("owner", OWNER).put("url", url).put("nonce", c.get("nonce")).put("generation", c.get("generation"));
        // changed overrides one field, for example setting id to task:43.
        if (changed != null) answer.put(changed[0], changed[1]);
        p.post("ssrPush", TrustedUrl.ORIGIN, answer.toString());
    }

    @Test
    public void tapOpensNothingForWrongAnswersOrLostBinding() throws Exception {
        Page p = registered();
        Intent tap = notified();
        // A different id, a different binding or a different URL each open nothing.
        String[][] wrong = {{"id", "task:43"}, {"binding", "other-binding-0123"}, {"url", "/admin?key=k1"}};
        for (String[] change : wrong) {
            // A copy each round, so every iteration gets its own tap.
            p.controller.newIntent(new Intent(tap));
            register(p);
            resolved(p, "/workflows?key=k1", change);
            assertEquals(TrustedUrl.HOME, shadowOf(p.web()).getLastLoadedUrl());
        }
        // Approved after the binding was lost (logout while the draft dialog was open).
        p.controller.newIntent(new Intent(tap));
        register(p);
        // The page is dirtied after the round, so the approval waits behind the draft dialog while
        // logout drops the binding, and confirming then loads nothing.
        p.post("{\"type\":\"dirty\"}");
        resolved(p, "/workflows?key=k1", null);
        send(p, "{\"type\":\"logout\"}");
        press(BUTTON_POSITIVE);
        assertEquals(TrustedUrl.HOME, shadowOf(p.web()).getLastLoadedUrl());
    }
}
