/*
 * Lists the wash programs stored in the app content under the current location's id. On a tap, it
 * copies that program's fields and any extras into navigation values and opens the
 * CarWashServicesCheckIn screen with them. The toolbar title comes from the location name in the
 * arguments' parameter map, and the location id comes from shared preferences. entries and titles
 * are filled in the same order, so a row's position picks out its program object.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.content.Context;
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

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.CarWashExtraItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The wash programs of the checked-in location (app content carwashservices.programs), each with
 * its name and price; a tap opens CarWashServicesCheckIn with the program's parameters.
 */
public class CarWashServicesSelectServiceFragment extends Fragment {

    /** Each program field and the parameter key it is handed on as. */
    static final String[][] PARAMETERS = {
            {"programId", "KEY_SELECTED_PROGRAM_ID"}, {"programName", "KEY_SELECTED_PROGRAM_NAME"}, {"price", "KEY_SELECTED_PROGRAM_PRICE"},
            {"salesTaxAmount", "KEY_SALES_TAX_AMOUNT"}, {"applySalesTax", "KEY_APPLY_SALES_TAX"}, {"activationMethod", "KEY_ACTIVATION_METHOD"},
            {"posType", "KEY_POS_TYPE"}, {"timeCharge", "KEY_TIME_CHARGE"}, {"hidePrice", "KEY_HIDE_PRICE"},
            {"vehicleRequired", "KEY_VEHICLE_REQUIRED"}, {"checkOutOfService", "KEY_CHECK_OUT_OF_SERVICE"}, {"applyDiscount", "KEY_APPLY_DISCOUNT"},
            {"discountPrice", "KEY_DISCOUNT_PRICE"}, {"perMinute", "KEY_SELECTED_PROGRAM_PER_MINUTE"},
            {"preAuthorizationAmount", "KEY_PRE_AUTHORIZATION_AMOUNT"}, {"lightShowId", "KEY_LIGHT_SHOW_ID"},
            {"rainCheckEnabled", "KEY_RAIN_CHECK_ENABLED"}, {"barcodeType", "KEY_BARCODE_TYPE"}, {"barcodePercentWidth", "KEY_BARCODE_PERCENT_WIDTH"}};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_select_service, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onViewCreated...");
        // The arguments must hold this serializable map under BUNDLE_PARAMETERS_MAP; without it
        // the next line fails with a NullPointerException.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ((TextView) view.findViewById(R.id.top_toolbar_car_wash_services_select_service_title)).setText(parametersMap.get("com.zenvemex.AllPaws.KEY_LOCATION_NAME"));

        String locationId = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        // Programs are grouped by location id, and optJSONArray gives null when the stored id has
        // no entry. Both optJSONObject steps must find an object, or the chain throws.
        JSONArray programs = AppManager.getInstance().appContent.optJSONObject("carwashservices").optJSONObject("programs").optJSONArray(locationId);
        final ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
        ArrayList<String> titles = new ArrayList<String>();
        // The null test sits in the loop condition, so a location with no programs gets an empty
        // list rather than a crash.
        for (int x = 0; programs != null && x < programs.length(); x++) {

            JSONObject program = programs.optJSONObject(x);
            entries.add(program);
            // For example, programName Basic, price 2.50 and perMinute Y, with a currency symbol
            // of $, give the row "Basic  $2.50 per minute". A perMinute other than exactly Y adds
            // nothing.
            titles.add(program.optString("programName") + "  " + AppManager.getInstance().getCurrencySymbol() + program.optString("price")
                    + (program.optString("perMinute").equals("Y") ? " per minute" : ""));

        } // for

        ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_services_select_service);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_row_more, R.id.text_more_title, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                // position indexes entries directly because each title was added at the same index
                // as its program.
                JSONObject program = entries.get(position);
                HashMap<String, Object> navigationValues = new HashMap<String, Object>();

                for (String[] parameter : PARAMETERS) {

                    // Only fields the program actually has are passed on, so a screen reading an
                    // absent key finds no entry rather than an empty string. optString turns
                    // booleans and numbers into their text, such as true or 4.5, and every key
                    // gets the com.zenvemex.AllPaws. prefix.
                    if (program.has(parameter[0])) { navigationValues.put("com.zenvemex.AllPaws." + parameter[1], program.optString(parameter[0])); }

                } // for

                // Extras are optional; without the array, no KEY_SELECTED_PROGRAM_EXTRAS value is
                // set at all.
                JSONArray extras = program.optJSONArray("extras");
                if (extras != null) {

                    ArrayList<CarWashExtraItem> extraItems = new ArrayList<CarWashExtraItem>();
                    for (int x = 0; x < extras.length(); x++) {

                        JSONObject extra = extras.optJSONObject(x);
                        // Every extra field is read with optString, so an absent one becomes an
                        // empty string in the item.
                        extraItems.add(new CarWashExtraItem(extra.optString("extraId"), extra.optString("extraName"), extra.optString("extraDescription"), extra.optString("price"),
                                extra.optString("textColor"), extra.optString("gradientTopColor"), extra.optString("gradientBottomColor"), extra.optString("downgrade"),
                                extra.optString("tagIds"), extra.optString("applySalesTax"), extra.optString("salesTaxAmount")));

                    } // for
                    // The list is passed on in the form that AppManager's serializeCarWashExtras
                    // gives it.
                    navigationValues.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", AppManager.getInstance().serializeCarWashExtras(extraItems));

                } // if

                ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, navigationValues);

            } // onItemClick

        });

    } // onViewCreated

}
