/* Stand-in for Google Play services' pending result (see GoogleApiClient.java): a call's answer to come. */
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    /** The callback hears the answer later, on the main thread. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);

}
