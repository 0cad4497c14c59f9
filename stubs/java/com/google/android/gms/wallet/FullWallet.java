/*
 * Stand-in for Google Pay's full wallet (see Wallet.java): the payment token. Google Pay is never
 * ready here, so no wallet is ever handed to the app.
 */
package com.google.android.gms.wallet;

public class FullWallet {

    private PaymentMethodToken paymentMethodToken;

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }

}
