/*
 * Shows the fleet company's check-in, leading to CarWashFleetRestrictions, but only for a
 * signed-in user. Otherwise it opens AccountOverview with the fleet account texts and this
 * screen's id, title and back-button flag, and stops. A user with no company name sees a message
 * in place of the check-in, and its button is disabled. checkInParameters adds nothing.
 */
package com.zenvemex.AllPaws.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;

/**
 * The driver's fleet account: the company it belongs to and a check-in at the chosen car wash,
 * which leads to the vehicle restrictions question. Signed-out users sign in first.
 */
public class CarWashFleetCheckInFragment extends CheckInLinkFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetCheckInFragment onViewCreated...");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // A missing preference reads as false, so a user who never signed in takes the sign-in
        // branch.
        if (!AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false)) {

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", getArguments().getString("FRAGMENT_ID"));
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
            // The back-button flag is stored as Y or N because the map holds only strings.
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Fleet Account");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign in to wash on\nyour company's fleet account.");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
            // Returning here keeps showCheckIn from running on this view.
            return;

        } // if

        String companyName = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("companyName");
        showCheckIn(view, "Fleet Account", companyName, "CarWashFleetRestrictions");
        // showCheckIn runs first, so for an empty name this message and the disabled button
        // replace what it set. optString also gives an empty string when companyName is absent.
        if (companyName.isEmpty()) {

            ((TextView) view.findViewById(R.id.text_check_in_link_message)).setText("Your account is not part of a fleet account.");
            view.findViewById(R.id.button_check_in_link).setEnabled(false);

        } // if

    } // onViewCreated

    @Override
    HashMap<String, String> checkInParameters() {

        // An empty map: the fleet check-in passes no parameters on.
        return new HashMap<String, String>();

    } // checkInParameters

}
