/*
 * Receives data-only push messages and credential rotation callbacks. receive parses the data,
 * authorizes it against the stored binding and verification key, and deduplicates it, all while
 * holding PushStore.LOCK; only then does it show and audit the message. Rotation stores the new
 * credential, clears notifications and broadcasts the change within the app.
 */
package com.melriza.ssr.mobile.push;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melriza.ssr.mobile.R;

import java.security.PublicKey;
import java.util.Map;

public final class SsrMessagingService extends FirebaseMessagingService {
    interface KeySource { PublicKey get(Context context); }
    /**
     * The key is read from a string resource, and keys can be reassigned. A null key fails
     * authorization.
     */
    static KeySource keys = c -> PushPolicy.verificationKey(c.getString(R.string.push_verification_key));

    @Override public void onMessageReceived(RemoteMessage message) {
        // Messages with a notification payload are skipped; only data messages go on to receive.
        if (message.getNotification() != null) return;
        receive(this, message.getData());
    }

    public static boolean receive(Context c, Map<String,String> data) {
        synchronized (PushStore.LOCK) {
            PushStore store = new PushStore(c);
            PushPolicy.Envelope envelope = PushPolicy.parse(data);
            // The && chain stops at the first failure, and firstDelivery comes last. A message is
            // therefore recorded as seen only after every other check passes, so a rejected
            // message does not use up its id.
            boolean allowed = store.enabled() && PushNotifications.permitted(c) &&
                    PushPolicy.authorized(envelope, store.binding(), System.currentTimeMillis(), keys.get(c)) &&
                    store.firstDelivery(envelope, System.currentTimeMillis());
            // Rejections are audited too, possibly with a null envelope.
            if (!allowed) { PushDeliveryAudit.event(c, envelope, false); return false; }
            boolean displayed = PushNotifications.show(c, data, envelope);
            PushDeliveryAudit.event(c, envelope, displayed);
            return displayed;
        }
    }

    @Override public void onRegistered(String installationId) { rotated("firebase_installation_id_v1", installationId); }
    @Override public void onNewToken(String token) { rotated("firebase_token_v1", token); }

    private void rotated(String kind, String value) {
        PushStore store = new PushStore(this);
        if (!store.enabled() || !store.sessionReady()) return;
        // A token does not replace an installation id already stored as the transport.
        if ("firebase_token_v1".equals(kind) && "firebase_installation_id_v1".equals(store.transportKind())) return;
        store.transport(kind, value);
        PushNotifications.clear(this);
        // setPackage limits the broadcast to this app.
        sendBroadcast(new Intent(PushController.TRANSPORT_CHANGED).setPackage(getPackageName()));
    }

    /**
     * Notifications are cleared when the service reports deleted messages.
     */
    @Override public void onDeletedMessages() { PushNotifications.clear(this); }
}
