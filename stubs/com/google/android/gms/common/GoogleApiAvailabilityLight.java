/*
 * Stand-in for Google Play services' availability check: the device's services are present.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return INSTANCE;
    }

    /** 0 is the connection result SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
