/* Stand-in for Google Pay's buy-button start values (see com.google.android.gms.wallet.Wallet). */
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {

    MaskedWalletRequest maskedWalletRequest;
    int maskedWalletRequestCode;
    String accountName;

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {

        public Builder setMaskedWalletRequest(MaskedWalletRequest value) {
            maskedWalletRequest = value;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int value) {
            maskedWalletRequestCode = value;
            return this;
        }

        public Builder setAccountName(String value) {
            accountName = value;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }

    }

}
