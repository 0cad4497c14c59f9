/* Stand-in for Google Play services' call status (see GoogleApiClient.java): 0 or less is success. */
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

}
