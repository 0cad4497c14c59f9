/* Stand-in for Google Pay's buy-button options (see com.google.android.gms.wallet.Wallet). */
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {

    int environment;
    WalletFragmentStyle fragmentStyle;
    int theme;
    int mode;

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {

        public Builder setEnvironment(int value) {
            environment = value;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle value) {
            fragmentStyle = value;
            return this;
        }

        public Builder setTheme(int value) {
            theme = value;
            return this;
        }

        public Builder setMode(int value) {
            mode = value;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }

    }

}
