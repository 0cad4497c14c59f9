/* Stand-in for Google Pay's payments calls (see Wallet.java): not ready to pay, no wallet to load. */
package com.google.android.gms.wallet;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Payments {

    Payments() {
    }

    /** Answers false (not ready to pay), later, on the main thread. */
    public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
        return new PendingResult<BooleanResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super BooleanResult> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(new BooleanResult(new Status(0), false));
                    }
                });
            }
        };
    }

    /** No wallet can be loaded here: nothing is delivered to the activity. */
    public void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
    }

}
