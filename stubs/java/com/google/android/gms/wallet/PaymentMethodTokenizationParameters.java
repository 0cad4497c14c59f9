/* Stand-in for Google Pay's tokenization parameters (see Wallet.java). */
package com.google.android.gms.wallet;

import java.util.HashMap;
import java.util.Map;

public final class PaymentMethodTokenizationParameters {

    int paymentMethodTokenizationType;
    final Map<String, String> parameters = new HashMap<String, String>();

    public static Builder newBuilder() {
        return new PaymentMethodTokenizationParameters().new Builder();
    }

    public final class Builder {

        public Builder setPaymentMethodTokenizationType(int value) {
            paymentMethodTokenizationType = value;
            return this;
        }

        public Builder addParameter(String name, String value) {
            // Takes any name and value, unlike Google Pay, which rejects an empty name or value.
            parameters.put(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return PaymentMethodTokenizationParameters.this;
        }

    }

}
