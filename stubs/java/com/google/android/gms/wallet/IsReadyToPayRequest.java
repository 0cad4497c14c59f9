/* Stand-in for Google Pay's ready-to-pay request (see Wallet.java): the card networks allowed. */
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class IsReadyToPayRequest {

    final List<Integer> allowedCardNetworks = new ArrayList<Integer>();

    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public final class Builder {

        public Builder addAllowedCardNetwork(int cardNetwork) {
            allowedCardNetworks.add(cardNetwork);
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }

    }

}
