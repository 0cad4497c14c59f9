/*
 * Asks the server for the network app content, keeps it in AppManager.networkAppContent and fills
 * a list from its locations, whose raw objects sit in the locations field. A tap stores the chosen
 * app id and location id under the _SELECTED keys, then moves on to the summary and finishes this
 * screen. The list is filled only from a successful response; a failed request brings up the
 * connection alert and leaves the list empty.
 */
package com.zenvemex.AllPaws.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.squareup.picasso.Picasso;
import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: loads the network app content, lists its car washes and stores the one chosen,
 * then brings up NetworkAppSummaryActivity anew. Started as the launcher with a car wash already
 * chosen, it goes on to the summary at once.
 */
public class NetworkAppLocationsActivity extends BaseActivity {

    ListView listView;
    /**
     * Filled by refreshView in array order, so the adapter's row position and the click handler's
     * position name the same location.
     */
    ArrayList<JSONObject> locations = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations);
        Log.i("INFO", "Inside NetworkAppLocationsActivity onCreate...");

        listView = (ListView) findViewById(R.id.listview_network_app_locations);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                JSONObject location = locations.get(position);
                Log.i("INFO", "Selected Car Wash [" + location.optString("locationName") + "]");
                // commit writes at once, so the summary can read the new selection as soon as it
                // starts.
                getPreferences().edit()
                        .putString("com.zenvemex.AllPaws.KEY_APP_ID_SELECTED", location.optString("appId"))
                        .putString("com.zenvemex.AllPaws.KEY_LOCATION_ID_SELECTED", location.optString("locationId"))
                        .commit();
                displayNetworkAppSummary();

            } // onItemClick

        });

        postWebService("getnetworkappcontent.php", "Get Network App Content", null, true, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AppManager.getInstance().networkAppContent = response;
                // A non-empty stored location id means a car wash was chosen before.
                boolean selected = !getPreferences().getString("com.zenvemex.AllPaws.KEY_LOCATION_ID_SELECTED", "").isEmpty();

                // Only a launch with ACTION_MAIN skips the list; any other start shows the list
                // even when a selection exists.
                if (selected && Intent.ACTION_MAIN.equals(getIntent().getAction())) {

                    displayNetworkAppSummary();

                } else {

                    refreshView();

                } // if

            } // onResponse

        });

    } // onCreate

    /**
     * Expects networkAppContent to hold a networkapp object and a locations array.
     */
    void refreshView() {

        ((TextView) findViewById(R.id.top_toolbar_network_app_locations_title)).setText(AppManager.getInstance().networkAppContent.optJSONObject("networkapp").optString("networkAppName"));

        // Cleared first so that a second refresh does not double the rows.
        locations.clear();
        JSONArray locationsArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        // An entry that is not a JSON object is added as null.
        for (int x = 0; x < locationsArray.length(); x++) { locations.add(locationsArray.optJSONObject(x)); }

        listView.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.list_row_network_app_location, locations) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View row = LayoutInflater.from(getContext()).inflate(R.layout.list_row_network_app_location, parent, false);
                JSONObject location = getItem(position);
                Picasso.with(getContext()).load(location.optString("imageUrl")).placeholder(R.drawable.networkapp_location_loading).into((ImageView) row.findViewById(R.id.img_network_app_location_image));
                ((TextView) row.findViewById(R.id.text_network_app_location_name)).setText(location.optString("locationName"));
                ((TextView) row.findViewById(R.id.text_network_app_location_address)).setText(location.optString("address"));
                ((TextView) row.findViewById(R.id.text_network_app_location_city_state)).setText(location.optString("city") + ", " + location.optString("state"));
                return row;

            } // getView

        });

    } // refreshView

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, a summary already in the task has the activities above it
     * closed instead of a second copy stacking up. finish() then takes this list off the stack, so
     * Back from the summary does not come here.
     */
    void displayNetworkAppSummary() {

        Intent intent = new Intent(this, NetworkAppSummaryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    } // displayNetworkAppSummary

}
