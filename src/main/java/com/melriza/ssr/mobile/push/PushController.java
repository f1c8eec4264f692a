/*
 * Bridges a trusted WebView page and the Firebase push stack. Messages arrive through a web
 * message listener named ssrPush, and Java answers either through its reply proxy or by calling
 * window functions that the push-session.js document-start script defines. A hello issues a fresh
 * nonce, and every later command except logout must echo that nonce with the store generation. A
 * challenge either starts provider registration, whose success later calls ready so the page
 * resyncs, or replies with a signed register payload. A binding saves the server binding and then
 * resolves any pending notification tap, which navigates only after the page confirms it. The
 * fields web, nonce and pendingTap are shared by the listener, intent handling and dialog
 * callbacks, and attach must run first for any of them to reach the page.
 */
package com.melriza.ssr.mobile.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melriza.ssr.mobile.R;
import com.melriza.ssr.mobile.TrustedUrl;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class PushController {
    /**
     * Broadcast action that makes the rotation receiver resync the page. It is only accepted from
     * senders holding the package's INTERNAL_PUSH permission.
     */
    public static final String TRANSPORT_CHANGED = "com.melriza.ssr.mobile.PRIVATE_TRANSPORT_CHANGED";
    /**
     * Request code that permissionResult matches to pick out the answer to the notification
     * permission request made in menu.
     */
    public static final int PERMISSION = 3103;
    /**
     * Receives a resolved route plus the binding generation it was approved under; stillBound
     * takes that same generation.
     */
    public interface Navigation { void open(String url, int generation); }
    private final Activity activity; private final PushStore store; private final Navigation navigation;
    /**
     * nonce is replaced on each hello and emptied on each navigation call. awaitingPermission is
     * true only while a POST_NOTIFICATIONS request started from menu is outstanding.
     */
    private WebView web; private String nonce = ""; private boolean awaitingPermission;
    /**
     * Data from a tap that passed authentication, kept until the page's resolved answer, a
     * clearLocal, a dispose or a failed recheck in resolvePending drops it.
     */
    private Map<String, String> pendingTap;
    /**
     * Any TRANSPORT_CHANGED broadcast re-runs ready on the attached WebView, if there is one.
     */
    private final BroadcastReceiver rotation = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { if (web != null) ready(web); } };

    /**
     * Channels are created up front because permitted() needs CHANNEL to exist. The receiver is
     * registered unexported and stays registered until dispose.
     */
    public PushController(Activity activity, Navigation navigation) {
        this.activity = activity; this.navigation = navigation; this.store = new PushStore(activity);
        PushNotifications.channels(activity);
        ContextCompat.registerReceiver(activity, rotation, new IntentFilter(TRANSPORT_CHANGED),
                activity.getPackageName() + ".INTERNAL_PUSH", null, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Returns early, leaving web null, when the WebView lacks either web message listeners or
     * document-start scripts; ready and resolvePending then never reach the page. An IOException
     * from the asset read surfaces after the listener is already installed.
     */
    public void attach(WebView webView) throws java.io.IOException {
        boolean webMessages = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        boolean documentScript = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (!webMessages || !documentScript) return;
        this.web = webView;
        WebViewCompat.addWebMessageListener(webView, "ssrPush", Collections.singleton(TrustedUrl.ORIGIN), (view, message, origin, mainFrame, reply) -> {
            // Only the trusted main frame of the attached WebView may talk to the bridge.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
                    !mainFrame || view != web || !TrustedUrl.isTrusted(origin.toString()) || !TrustedUrl.isTrusted(view.getUrl())) return;
            try {
                // Messages over 9000 characters are dropped before parsing. Any JSON or signing
                // exception below falls into the ignoring catch, so no reply is sent.
                String data = message.getData(); if (data == null || data.length() > 9000) return;
                JSONObject in = new JSONObject(data); String type = in.optString("type");
                // Logout is handled before the nonce check, so a page can tear down local push
                // state without a hello.
                if ("logout".equals(type)) { ended(); reply.postMessage("{\"type\":\"logout-ok\"}"); return; }
                if ("hello".equals(type)) {
                    nonce = UUID.randomUUID().toString();
                    // The enabled flag the page sees is true only when the store flag is set and
                    // configured() passes.
                    reply.postMessage(new JSONObject().put("type", type).put("nonce", nonce).put("generation", store.generation()).put("enabled", store.enabled() && configured()).put("installation", store.installation()).put("revoke", store.revoke()).toString());
                    return;
                }
                // Every branch below needs the current nonce and a generation equal to the
                // store's; a missing generation defaults to -1.
                if (!nonce.equals(in.optString("nonce")) || in.optInt("generation", -1) != store.generation()) return;
                if ("unavailable".equals(type)) { clearLocal(); return; }
                if ("challenge".equals(type)) {
                    String owner = in.optString("owner"), challenge = in.optString("challenge"), session = in.optString("session");
                    // Owner and session must be 64 lowercase hex characters and challenge 16 to
                    // 160 URL-safe characters. These are the same patterns PushIdentity.sign
                    // enforces on owner and nonce.
                    if (!owner.matches("[a-f0-9]{64}") || !session.matches("[a-f0-9]{64}") || !challenge.matches("[A-Za-z0-9_-]{16,160}")) return;
                    if (!acceptAuthenticatedIdentity(owner, session)) { reply.postMessage("{\"type\":\"reset\"}"); return; }
                    if (!store.enabled() || !configured()) return;
                    // sessionReady is set before registration because the registerProvider
                    // callbacks and acceptRegisteredFid both require it. With no transport stored
                    // yet, nothing is replied; a stored FID later triggers ready.
                    store.sessionReady(true); String transport = store.transport();
                    if (transport.isEmpty()) { registerProvider(); return; }
                    reply.postMessage(new JSONObject().put("type", "register").put("nonce", nonce)
                            .put("generation", store.generation()).put("installation", store.installation())
                            .put("transportKind", store.transportKind()).put("transport", transport)
                            .put("challenge", challenge).put("owner", owner)
                            .put("previousBinding", store.revoke())
                            .put("publicKey", PushIdentity.publicKey())
                            .put("proof", PushIdentity.sign(store.installation(), owner, challenge, store.transportKind(), transport)).toString());
                    return;
                }
                if ("binding".equals(type)) {
                    // The binding takes the store generation, while bind receives the message
                    // generation and the current time and may refuse it.
                    PushPolicy.Binding next = new PushPolicy.Binding(in.optString("binding"), in.optString("owner"), in.optLong("expiry"), store.generation());
                    PushPolicy.Binding old = store.binding();
                    if (!store.bind(next, in.optInt("generation"), System.currentTimeMillis())) return;
                    // Every posted notification is cancelled when the binding id or owner changes.
                    if (!old.id.equals(next.id) || !old.owner.equals(next.owner)) PushNotifications.clear(activity);
                    store.revocationAcknowledged(in.optString("revoked"));
                    resolvePending();
                    return;
                }
                // The page's answer to __ssrPushResolve. pendingTap is dropped on every outcome.
                // Navigation happens only when allowed is true, id, binding and owner all match,
                // the url resolves, and the tap still authenticates now.
                if ("resolved".equals(type) && pendingTap != null) {
                    PushPolicy.Envelope envelope = PushPolicy.parse(pendingTap);
                    PushPolicy.Binding binding = store.binding();
                    if (!in.optBoolean("allowed") || envelope == null || !envelope.id.equals(in.optString("id")) ||
                            !binding.id.equals(in.optString("binding")) || !binding.owner.equals(in.optString("owner"))) { pendingTap = null; return; }
                    String resolved = PushPolicy.resolvedRoute(in.optString("url"));
                    if (resolved != null && PushPolicy.authenticatedForTap(envelope, binding, System.currentTimeMillis(), SsrMessagingService.keys.get(activity))) {
                        pendingTap = null; navigation.open(resolved, binding.generation);
                    } else pendingTap = null;
                }
            } catch (Exception ignored) {}
        });
        // Reads the whole asset in 4096-byte chunks and injects it as UTF-8, limited to the
        // trusted origin.
        try (java.io.InputStream input = activity.getAssets().open("push-session.js"); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int size;
            while ((size = input.read(buffer)) != -1) out.write(buffer, 0, size);
            WebViewCompat.addDocumentStartJavaScript(webView, out.toString(java.nio.charset.StandardCharsets.UTF_8.name()), Collections.singleton(TrustedUrl.ORIGIN));
        }
    }

    /**
     * getIdentifier returns 0 for a missing resource, so both Firebase strings must exist and be
     * non-blank, and push_verification_key must parse.
     */
    private boolean configured() {
        int id = activity.getResources().getIdentifier("google_app_id", "string", activity.getPackageName());
        int key = activity.getResources().getIdentifier("google_api_key", "string", activity.getPackageName());
        return id != 0 && key != 0 && !activity.getString(id).trim().isEmpty() &&
                !activity.getString(key).trim().isEmpty() &&
                PushPolicy.verificationKey(activity.getString(R.string.push_verification_key)) != null;
    }

    /**
     * Skips registration when push is not configured, not enabled or not permitted, or when Play
     * services reports anything other than 0, which means available.
     */
    private void registerProvider() {
        if (!configured() || !store.enabled() || !PushNotifications.permitted(activity) ||
                GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity) != 0) return;
        try {
        if (FirebaseApp.getApps(activity).isEmpty() && FirebaseApp.initializeApp(activity) == null) return;
        // The generation is captured so that callbacks arriving after the store generation changed
        // are ignored.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false); final int gen = store.generation();
        FirebaseMessaging.getInstance().register().addOnSuccessListener(ignored -> {
            if (gen == store.generation() && store.enabled() && store.sessionReady()) {
                FirebaseInstallations.getInstance().getId().addOnSuccessListener(fid -> acceptRegisteredFid(gen, fid));
            }
        }).addOnFailureListener(error -> { if (gen == store.generation()) clearLocal(); });
        } catch (RuntimeException e) { clearLocal(); }
    }

    /**
     * Repeats every precondition because it runs asynchronously after registration. The FID must
     * be exactly 22 URL-safe characters and is stored as kind firebase_installation_id_v1, one of
     * the kinds sign accepts.
     */
    boolean acceptRegisteredFid(int generation, String fid) {
        if (!configured() || generation != store.generation() || !store.enabled() || !store.sessionReady() ||
                !PushNotifications.permitted(activity) || fid == null || !fid.matches("[A-Za-z0-9_-]{22}")) return false;
        store.transport("firebase_installation_id_v1", fid); PushNotifications.clear(activity);
        if (web != null) ready(web); return true;
    }

    /**
     * Every page navigation voids the nonce, so the new page must send hello again. Reaching the
     * login page ends the push session.
     */
    public void navigation(String url) { nonce = ""; if (TrustedUrl.isLogin(url)) ended(); }
    public void ready(WebView view) {
        // Only the attached view on a trusted, non-login page is asked to sync; the window check
        // makes the call a no-op when the script is absent.
        if (view != web || !TrustedUrl.isTrusted(view.getUrl()) || TrustedUrl.isLogin(view.getUrl())) return;
        view.evaluateJavascript("window.__ssrPushSync && window.__ssrPushSync()", null);
    }
    private void resolvePending() {
        if (pendingTap == null || web == null) return;
        PushPolicy.Envelope envelope = PushPolicy.parse(pendingTap);
        // Re-authenticates the tap against the binding just stored before handing id, binding,
        // nonce and generation to the page; the listener's resolved branch handles the answer.
        if (!PushPolicy.authenticatedForTap(envelope, store.binding(), System.currentTimeMillis(), SsrMessagingService.keys.get(activity))) { pendingTap = null; return; }
        JSONObject command = new JSONObject();
        try { command.put("id", envelope.id).put("binding", envelope.binding).put("nonce", nonce).put("generation", store.generation()); }
        catch (Exception e) { pendingTap = null; return; }
        web.evaluateJavascript("window.__ssrPushResolve && window.__ssrPushResolve(" + command + ")", null);
    }
    public void tap(Intent intent) {
        if (intent == null || !PushNotifications.TAP.equals(intent.getAction())) return;
        // Only TAP intents count, and extras longer than 5000 characters are ignored. The finally
        // removes the extra so the same intent is not processed twice.
        try { String raw = intent.getStringExtra(PushNotifications.EXTRA); if (raw == null || raw.length() > 5000) return;
            JSONObject in = new JSONObject(raw); Map<String, String> values = new java.util.HashMap<>();
            Iterator<String> keys = in.keys();
            while (keys.hasNext()) { String key = keys.next(); values.put(key, in.getString(key)); }
            // The tap is only kept and the page only nudged when the notice authenticates against
            // the current binding and keys.
            if (PushPolicy.authenticatedForTap(PushPolicy.parse(values), store.binding(), System.currentTimeMillis(), SsrMessagingService.keys.get(activity))) { pendingTap = values; if (web != null) ready(web); }
        } catch (Exception ignored) { pendingTap = null; }
        finally { intent.removeExtra(PushNotifications.EXTRA); }
    }
    /**
     * True only while push is enabled, the generation still matches, and the stored binding is
     * valid at this moment.
     */
    public boolean stillBound(int generation) { return store.enabled() && generation == store.generation() && store.binding().valid(System.currentTimeMillis()); }

    /**
     * Shows one of three dialogs: not configured, disable when enabled, or allow when disabled.
     */
    public void menu() {
        if (!configured()) { new AlertDialog.Builder(activity).setTitle(R.string.push_menu).setMessage(R.string.push_not_ready).setPositiveButton(R.string.close, null).show(); return; }
        if (store.enabled()) {
            new AlertDialog.Builder(activity).setTitle(R.string.push_menu).setMessage(R.string.push_permission_body)
                    .setNegativeButton(R.string.close, null).setPositiveButton(R.string.push_disable, (d, w) -> {
                        if (web != null) web.evaluateJavascript("window.__ssrPushDisable && window.__ssrPushDisable()", null);
                        store.enabled(false); ended();
                    }).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.push_menu).setMessage(R.string.push_permission_body)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.push_allow, (d, w) -> {
                    // On API 33 and above, enabling waits for permissionResult when
                    // POST_NOTIFICATIONS has not been granted yet.
                    if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        awaitingPermission = true;
                        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
                    } else { store.enabled(true); if (web != null) ready(web); }
                }).show();
    }
    /**
     * Ignores other request codes and answers with no request pending. Exactly one granted result
     * enables push; anything else disables it and clears the binding.
     */
    public void permissionResult(int code, int[] result){ if(code!=PERMISSION||!awaitingPermission)return; awaitingPermission=false; boolean ok=result.length==1&&result[0]==PackageManager.PERMISSION_GRANTED; store.enabled(ok); if(ok&&web!=null){ready(web);} else clearLocal(); }
    /**
     * Keeps the identity epoch and transport, unlike ended, which also clears those.
     */
    private void clearLocal(){ store.clearBinding(); PushNotifications.clear(activity); pendingTap=null; }
    // A different owner or session epoch drops the local binding before continuing.
    boolean acceptAuthenticatedIdentity(String owner, String session) {
        PushPolicy.Binding binding = store.binding();
        // An empty stored owner or epoch never counts as a change. Example: stored owner A with
        // incoming owner B clears the binding, saves the new session and returns false, so the
        // listener replies reset.
        boolean reentry = (!binding.owner.isEmpty() && !binding.owner.equals(owner)) ||
                (!store.identityEpoch().isEmpty() && !store.identityEpoch().equals(session));
        if (reentry) { clearLocal(); store.identityEpoch(session); return false; }
        store.identityEpoch(session); return true;
    }
    /**
     * Full teardown. The Firebase installation is deleted only when a FirebaseApp already exists,
     * so logout never initializes Firebase.
     */
    public void ended(){ clearLocal(); store.identityEpoch(""); store.forgetTransport(); if(!FirebaseApp.getApps(activity).isEmpty()){FirebaseMessaging.getInstance().setAutoInitEnabled(false); FirebaseInstallations.getInstance().delete();} }
    /**
     * Unregister exceptions are swallowed, so a repeated dispose does not throw.
     */
    public void dispose(){ web=null; pendingTap=null; try{activity.unregisterReceiver(rotation);}catch(RuntimeException ignored){} }
}
