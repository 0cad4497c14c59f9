/* Stand-in for Google Pay's payment token (see Wallet.java): the gateway's token as JSON text. */
package com.google.android.gms.wallet;

public final class PaymentMethodToken {

    private String token;

    public String getToken() {
        return token;
    }

}
