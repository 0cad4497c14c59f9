/* Stand-in for Google Pay's buy-button style (see com.google.android.gms.wallet.Wallet). */
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {

    public static final class Dimension {

        public static final int MATCH_PARENT = -1;

        private Dimension() {
        }

    }

    int buyButtonText;
    int buyButtonAppearance;
    int buyButtonWidth;

    public WalletFragmentStyle setBuyButtonText(int value) {
        buyButtonText = value;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int value) {
        buyButtonAppearance = value;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int value) {
        buyButtonWidth = value;
        return this;
    }

}
