/*
 * Lists each active vehicle plan from the membership section of the app content, one inflated row
 * per plan with Start Washing and Update Plan buttons. onViewCreated draws the rows from the
 * content already held, then asks BaseActivity for app content under the refresh source key. While
 * the screen is started, a receiver for the content-received broadcast redraws the rows.
 * showButton wires each button to open its screen with a parameter map built for that row.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The wash club member's summary: each vehicle with its active plan, from the app content (which
 * is reloaded on open). "Start Washing" checks the vehicle in for a wash; "Update Plan" changes
 * its plan.
 */
public class CarWashMemberClubSummaryFragment extends Fragment {

    static final String KEY = "com.zenvemex.AllPaws.";

    /**
     * Holds the rows; showVehiclePlans empties it before each redraw.
     */
    LinearLayout vehiclePlansContainer;
    /**
     * Created in onStart and unregistered in onStop, so the broadcast is heard only while the
     * screen is started.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");
        ((TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_summary_title)).setText(AppManager.getLocalizedString(KEY + "STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE"));
        vehiclePlansContainer = (LinearLayout) view.findViewById(R.id.container_car_wash_member_club_vehicle_plans);
        // Drawing first shows the plans already held while new content is fetched.
        showVehiclePlans();
        ((BaseActivity) getActivity()).getAppContent(KEY + "SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

    } // onViewCreated

    @Override
    public void onStart() {

        super.onStart();

        // A new receiver each onStart pairs with the unregister in onStop, so a start and stop
        // never leave two registered.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast already under way may arrive after the screen has gone.
                if (getActivity() != null) { showVehiclePlans(); }

            } // onReceive

        };
        // Registered on the activity, so onStop unregisters through getActivity as well.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(KEY + "WEB_SERVICE_APP_CONTENT_RECEIVED"));

    } // onStart

    @Override
    public void onStop() {

        getActivity().unregisterReceiver(broadcastReceiver);
        super.onStop();

    } // onStop

    void showVehiclePlans() {

        // Without this, each broadcast would add the rows again below the old ones.
        vehiclePlansContainer.removeAllViews();
        // A missing vehiclePlans array draws no rows; the loop condition checks it for null.
        JSONArray vehiclePlans = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optJSONArray("vehiclePlans");

        for (int x = 0; vehiclePlans != null && x < vehiclePlans.length(); x++) {

            JSONObject vehiclePlan = vehiclePlans.optJSONObject(x);
            // Plans whose status is not exactly active get no row.
            if (!vehiclePlan.optString("status").equals("active")) { continue; }

            // Inflated against the container without attaching, so the addView at the end adds
            // each row once.
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_row_car_wash_member_club_vehicle_plan, vehiclePlansContainer, false);
            // ABC123 with state TX gives ABC123 (TX); with no state code it gives just ABC123.
            String plate = vehiclePlan.optString("licensePlateNumber") + (vehiclePlan.optString("licensePlateStateCode").isEmpty() ? "" : " (" + vehiclePlan.optString("licensePlateStateCode") + ")");
            ((TextView) row.findViewById(R.id.text_car_wash_member_club_vehicle_plan_title)).setText(AppManager.getLocalizedString(KEY + "STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE"));
            ((TextView) row.findViewById(R.id.text_car_wash_member_club_vehicle_description)).setText(vehiclePlan.optString("make") + " " + vehiclePlan.optString("model") + " " + vehiclePlan.optString("color"));
            ((TextView) row.findViewById(R.id.text_car_wash_member_club_vehicle_plate)).setText(AppManager.getLocalizedString(KEY + "STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE") + " " + plate);
            ((TextView) row.findViewById(R.id.text_car_wash_member_club_plan_name)).setText(vehiclePlan.optString("planName"));

            // The wash screens read the plan and vehicle (CheckIn hands them on).
            HashMap<String, String> washParameters = new HashMap<String, String>();
            washParameters.put(KEY + "KEY_SELECTED_PLAN_ID", vehiclePlan.optString("planId"));
            washParameters.put(KEY + "KEY_VEHICLE_ID", vehiclePlan.optString("vehicleId"));
            washParameters.put(KEY + "KEY_VEHICLE_PLAN_ID", vehiclePlan.optString("vehiclePlanId"));
            // The email on the vehicle plan goes only to the wash screens.
            washParameters.put(KEY + "KEY_VEHICLE_PLAN_EMAIL_ADDRESS", vehiclePlan.optString("emailAddress"));

            // The plan screens also show the vehicle and plan, and look plans up at the plan's location.
            HashMap<String, String> planParameters = new HashMap<String, String>(washParameters);
            // planParameters is a copy, so removing the email address here leaves it in
            // washParameters for Start Washing.
            planParameters.remove(KEY + "KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
            planParameters.put(KEY + "KEY_VEHICLE_MAKE", vehiclePlan.optString("make"));
            planParameters.put(KEY + "KEY_VEHICLE_MODEL", vehiclePlan.optString("model"));
            planParameters.put(KEY + "KEY_VEHICLE_COLOR", vehiclePlan.optString("color"));
            planParameters.put(KEY + "KEY_LICENSE_PLATE_NUMBER", vehiclePlan.optString("licensePlateNumber"));
            planParameters.put(KEY + "KEY_SELECTED_PLAN_NAME", vehiclePlan.optString("planName"));
            planParameters.put(KEY + "KEY_SELECTED_PLAN_LOCATION_ID", vehiclePlan.optString("planLocationId"));
            // Always set to N when Update Plan is opened from here.
            planParameters.put(KEY + "KEY_DISCOUNTED_PLANS", "N");

            // Each row gets its own two maps, so a tap opens the screen with that row's vehicle
            // and plan.
            showButton(row, R.id.button_car_wash_member_club_start_washing, "STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", "CarWashMemberClubCheckIn", washParameters);
            showButton(row, R.id.button_car_wash_member_club_update_plan, "STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", "CarWashMemberClubUpdatePlan", planParameters);
            vehiclePlansContainer.addView(row);

        } // for

    } // showVehiclePlans

    /**
     * Sets the button's localized text from KEY plus textKey. A tap opens fragmentId with
     * parameters, passing false for the back-button argument.
     */
    void showButton(View row, int buttonId, String textKey, final String fragmentId, final HashMap<String, String> parameters) {

        Button button = (Button) row.findViewById(buttonId);
        button.setText(AppManager.getLocalizedString(KEY + textKey));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment(fragmentId, "", false, parameters);

            } // onClick

        });

    } // showButton

}
