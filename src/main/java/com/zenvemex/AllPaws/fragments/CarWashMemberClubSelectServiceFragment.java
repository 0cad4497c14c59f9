/*
 * Loads from the server the services for the member's plan at the checked-in location and lists
 * them by program name. onViewCreated keeps the check-in parameters and views in fields, shows
 * Loading... and calls getServices. Its response listener calls showServices, whose row tap calls
 * selectService. selectService copies the parameters and adds the service's fields, then opens
 * CarWashMemberClubNayax for activation method nayax, else CarWashMemberClubPostCheckIn.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services the member's plan includes at the car wash the member has checked in at, from the
 * server. A tap hands the service on to CarWashMemberClubPostCheckIn, or, for a service paid at a
 * Nayax machine, to CarWashMemberClubNayax.
 */
public class CarWashMemberClubSelectServiceFragment extends Fragment {

    /**
     * Common prefix of the preference and parameter keys: KEY plus "KEY_LOCATION_NAME" gives
     * com.zenvemex.AllPaws.KEY_LOCATION_NAME.
     */
    static final String KEY = "com.zenvemex.AllPaws.";

    /**
     * The check-in parameters. selectService copies them for each tap, so this map stays as it
     * arrived.
     */
    HashMap<String, String> parametersMap;
    /**
     * message and listView are fields because the network callbacks fill them after onViewCreated
     * has returned.
     */
    TextView message;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");
        parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        ((TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_select_service_title)).setText(parametersMap.get(KEY + "KEY_LOCATION_NAME"));
        message = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_service_message);
        // Stays until a reply or an error replaces it.
        message.setText("Loading...");
        listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_services);
        getServices();

    } // onViewCreated

    /**
     * Posts the app id, the location id and email from shared preferences (empty string if unset),
     * and the plan and vehicle plan ids from the parameters. The request goes through
     * BaseActivity.addAccessTokenRequest with the two listeners below.
     */
    void getServices() {

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(KEY + "SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sharedPreferences.getString(KEY + "KEY_LOCATION_ID", ""));
        postParameters.put("email", sharedPreferences.getString(KEY + "KEY_USER_EMAIL_ADDRESS", ""));
        postParameters.put("planid", parametersMap.get(KEY + "KEY_SELECTED_PLAN_ID"));
        postParameters.put("vehicleplanid", parametersMap.get(KEY + "KEY_VEHICLE_PLAN_ID"));
        String url = "https://www.backend.example/ws/mobile/getcarwashmemberservices.php";

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Car Wash Member Services) = [" + response.toString() + "]");
                // The reply can come after the fragment has left its activity; then nothing is
                // shown.
                if (getActivity() == null) { return; }

                JSONArray services = response.optJSONArray("services");
                // An error flag or a missing services array shows the server's errorMessage, or
                // the default text when it sends none.
                if (response.optBoolean("error") || services == null) {

                    message.setText(response.optString("errorMessage", "Error Retrieving\nCar Wash Services"));
                    return;

                } // if

                showServices(services);

            } // onResponse

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Member Services)... Error Message [" + error.getMessage() + "]");
                // Shows the same default text as a failed reply, again only while attached.
                if (getActivity() != null) { message.setText("Error Retrieving\nCar Wash Services"); }

            } // onErrorResponse

        };

        BaseActivity.addAccessTokenRequest(url, new JSONObject(postParameters), listener, errorListener);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");

    } // getServices

    /**
     * final so the click listener can read the array the names came from.
     */
    void showServices(final JSONArray services) {

        ArrayList<String> names = new ArrayList<String>();
        // names follows the order of services, so a row's position is also its index in services.
        for (int x = 0; x < services.length(); x++) { names.add(services.optJSONObject(x).optString("programName")); }

        // An empty array leaves an empty list under No Services Available.
        message.setText(names.isEmpty() ? "No Services Available" : "Choose Your Wash");
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_row_car_wash_member_club_service, R.id.text_car_wash_member_club_service_name, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                selectService(services.optJSONObject(position));

            } // onItemClick

        });

    } // showServices

    /**
     * Adds the service to the parameters that came from the check in, as the next screens read it.
     */
    void selectService(JSONObject service) {

        // A fresh copy per tap, so going back and picking another service starts from the check-in
        // parameters, without the Nayax keys of an earlier pick.
        HashMap<String, String> nextParameters = new HashMap<String, String>(parametersMap);
        nextParameters.put(KEY + "KEY_SELECTED_SERVICE_ID", service.optString("serviceId"));
        nextParameters.put(KEY + "KEY_SELECTED_PROGRAM_ID", service.optString("programId"));
        nextParameters.put(KEY + "KEY_SELECTED_PROGRAM_NAME", service.optString("programName"));
        nextParameters.put(KEY + "KEY_ACTIVATION_METHOD", service.optString("activationMethod"));
        nextParameters.put(KEY + "KEY_POS_TYPE", service.optString("posType"));

        // Only the exact value nayax takes this branch. It returns before the discount, barcode
        // and light show keys are added.
        if (service.optString("activationMethod").equals("nayax")) {

            nextParameters.put(KEY + "KEY_NAYAX_MACHINE_ID", service.optString("nayaxMachineId"));
            nextParameters.put(KEY + "KEY_SELECTED_PROGRAM_PRICE", service.optString("programPrice"));
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubNayax", "", false, nextParameters);
            return;

        } // if

        // This path always marks the wash as not a discount club order, with an empty order
        // reference.
        nextParameters.put(KEY + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        nextParameters.put(KEY + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        nextParameters.put(KEY + "KEY_BARCODE_TYPE", service.optString("barcodeType", "code39"));
        // The light show key is added only when the service names one, so the service adds no
        // empty id.
        if (!service.optString("lightShowId").isEmpty()) { nextParameters.put(KEY + "KEY_LIGHT_SHOW_ID", service.optString("lightShowId")); }
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubPostCheckIn", "", false, nextParameters);

    } // selectService

}
