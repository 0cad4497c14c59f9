/* Stand-in for Google Pay's cart (see Wallet.java). */
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class Cart {

    final List<LineItem> lineItems = new ArrayList<LineItem>();
    String currencyCode;
    String totalPrice;

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {

        public Builder addLineItem(LineItem lineItem) {
            lineItems.add(lineItem);
            return this;
        }

        public Builder setCurrencyCode(String value) {
            currencyCode = value;
            return this;
        }

        public Builder setTotalPrice(String value) {
            totalPrice = value;
            return this;
        }

        public Cart build() {
            return Cart.this;
        }

    }

}
