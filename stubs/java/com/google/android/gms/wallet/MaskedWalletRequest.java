/* Stand-in for Google Pay's masked-wallet request (see Wallet.java). */
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {

    PaymentMethodTokenizationParameters paymentMethodTokenizationParameters;
    String merchantName;
    boolean shippingAddressRequired;
    boolean phoneNumberRequired;
    String estimatedTotalPrice;
    String currencyCode;

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public final class Builder {

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters value) {
            paymentMethodTokenizationParameters = value;
            return this;
        }

        public Builder setMerchantName(String value) {
            merchantName = value;
            return this;
        }

        public Builder setShippingAddressRequired(boolean value) {
            shippingAddressRequired = value;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean value) {
            phoneNumberRequired = value;
            return this;
        }

        public Builder setEstimatedTotalPrice(String value) {
            estimatedTotalPrice = value;
            return this;
        }

        public Builder setCurrencyCode(String value) {
            currencyCode = value;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }

    }

}
