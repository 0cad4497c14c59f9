/*
 * Stand-in for Google Pay's entry point (Google Pay is billing in Google Play services, a host
 * program that isn't here). Google Pay is not ready to pay: isReadyToPay answers false, later, on
 * the main thread. No wallet can be loaded, so loadFullWallet delivers nothing. The other wallet
 * classes only hold the values the app builds them with.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;

public final class Wallet {

    public static final class WalletOptions {

        int environment;
        int theme;

        public static final class Builder {

            private final WalletOptions options = new WalletOptions();

            public Builder setEnvironment(int environment) {
                options.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                options.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return options;
            }

        }

    }

    public static final Api<WalletOptions> API = new Api<WalletOptions>("Wallet.API");

    public static final Payments Payments = new Payments();

    private Wallet() {
    }

}
