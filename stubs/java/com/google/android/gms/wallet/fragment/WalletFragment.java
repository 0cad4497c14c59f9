/*
 * Stand-in for Google Pay's buy button (see com.google.android.gms.wallet.Wallet): a Fragment that
 * holds its options and start values. As Google Pay is never ready here, the app never shows it.
 */
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;

public class WalletFragment extends Fragment {

    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;

    public static WalletFragment newInstance(WalletFragmentOptions options) {
        WalletFragment fragment = new WalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        this.initParams = initParams;
    }

}
