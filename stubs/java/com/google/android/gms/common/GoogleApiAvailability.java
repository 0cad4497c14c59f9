/*
 * Stand-in for Google Play services' availability check (Play services is a host program that
 * isn't here). The stand-ins in com.google.android.gms do the services' work in this process, so
 * the services count as available: SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

}
