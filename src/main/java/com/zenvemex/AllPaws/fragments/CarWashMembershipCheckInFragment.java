package com.zenvemex.AllPaws.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The member checks in at the chosen car wash and gets a wash code for the membership's program.
 */
public class CarWashMembershipCheckInFragment extends CheckInLinkFragment {

    JSONObject membership;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onViewCreated...");
        // A membership the server doesn't know of gets no code: the wash code screen says so.
        membership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optJSONObject("membership");
        if (membership == null) { membership = new JSONObject(); }
        showCheckIn(view, "Membership", membership.optString("planName"), "CarWashMembershipWashCode");

    } // onViewCreated

    @Override
    HashMap<String, String> checkInParameters() {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", membership.optString("serviceId"));
        parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", membership.optString("programId"));
        parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", membership.optString("programName"));
        return parameters;

    } // checkInParameters

}
