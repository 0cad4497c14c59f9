/*
 * Stand-in for Google Play services' connection result (Play services is a host program that
 * isn't here; see GoogleApiAvailability.java). The stand-in client never fails to connect, so no
 * failed result is ever made.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

}
