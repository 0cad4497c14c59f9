/*
 * Stand-in for Google Pay's masked wallet (see Wallet.java): Google's transaction id. Google Pay
 * is never ready here, so no wallet is ever handed to the app.
 */
package com.google.android.gms.wallet;

public class MaskedWallet {

    private String googleTransactionId;

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

}
