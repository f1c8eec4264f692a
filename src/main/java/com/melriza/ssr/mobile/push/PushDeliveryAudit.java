/*
 * Declares a delivery hook taking a context, a push envelope and an accepted flag.
 */
package com.melriza.ssr.mobile.push;

import android.content.Context;

final class PushDeliveryAudit {
    static void event(Context context, PushPolicy.Envelope envelope, boolean accepted) {
        // Records nothing.
    }
}
