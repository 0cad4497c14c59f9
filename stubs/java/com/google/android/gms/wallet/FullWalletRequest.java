/* Stand-in for Google Pay's full-wallet request (see Wallet.java). */
package com.google.android.gms.wallet;

public final class FullWalletRequest {

    Cart cart;
    String googleTransactionId;

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {

        public Builder setCart(Cart value) {
            cart = value;
            return this;
        }

        public Builder setGoogleTransactionId(String value) {
            googleTransactionId = value;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }

    }

    @Override
    public String toString() {
        return "FullWalletRequest{googleTransactionId=" + googleTransactionId + ", totalPrice=" + (cart == null ? null : cart.totalPrice) + "}";
    }

}
