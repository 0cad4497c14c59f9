/*
 * Shows the car wash location chosen within a network app and lets the user change it or start
 * with it. onCreate reads the selected app and location ids from shared preferences and opens the
 * locations screen at once if both are empty; otherwise refreshView matches them against the
 * "locations" array of the shared networkAppContent JSON. START WASHING copies the selection into
 * the active app and location keys, disables both buttons, clears appContent and menuItems and
 * requests them again under one source tag. The receiver, registered only between onStart and
 * onStop, calls checkLoadingCompletion on each reply, and that method opens the tabs once both
 * values are set. networkAppContent is saved to the instance state as JSON text and parsed back in
 * onCreate only if the singleton has lost it.
 */
package com.zenvemex.AllPaws.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.ExpandableHeightListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppSummaryActivity extends BaseActivity {

    /**
     * Created anew in each onStart and unregistered in onStop, so replies arriving while the
     * activity is stopped are not seen here.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Set to this in onCreate and used as the launch context by displayLocationsView.
     */
    Context context;

    ExpandableHeightListView listView;
    TextView infoMessage;
    Button selectCarWashButton;
    Button startWashingButton;

    /**
     * Rebuilt by refreshView from the saved selection. The adapter is handed this same list, so it
     * must be cleared and refilled rather than replaced.
     */
    ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_summary);
        Log.i("", "Inside NetworkAppSummaryActivity onCreate...");

        context = this;
        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY" ,Context.MODE_PRIVATE);

        // The bundle copy is parsed only when the singleton field is null and the bundle holds the
        // string, so content already in memory wins over the saved copy. Unparsable text is logged
        // and leaves the field null.
        if (savedInstanceState != null) {
            try {
                Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "], JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) + "]");
                if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null) {
                    AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Exception Occurred... Message [" +e.getMessage()+ "]");
            }
        }

        String appIdSelected = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_APP_ID_SELECTED", "");
        String locationIdSelected = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID_SELECTED", "");

        // Both ids must be empty for this branch, and in it none of the views below are wired and
        // refreshView is not called. If only one id is empty, the summary branch runs and simply
        // finds no matching location.
        if (appIdSelected.isEmpty() && locationIdSelected.isEmpty()){
            displayLocationsView();
        }
        else {
            // This branch reads networkAppContent directly, so the content must already be loaded
            // or restored above.
            JSONObject networkAppObject = AppManager.getInstance().networkAppContent.optJSONObject("networkapp");
            String networkAppName = networkAppObject.optString("networkAppName");
            ((TextView) findViewById(R.id.top_toolbar_network_app_summary_title)).setText(networkAppName);

            String userFirstName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");
            String welcomeText = "Welcome!";
            // For example, a stored first name "Sam" gives "Welcome, Sam!", while an empty one
            // keeps "Welcome!".
            if (!userFirstName.isEmpty()) {
                welcomeText = "Welcome, " + userFirstName + "!";
            }
            ((TextView) findViewById(R.id.text_network_app_summary_welcome)).setText(welcomeText);

            listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);
            infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);

            selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);
            selectCarWashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT CAR WASH");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    displayLocationsView();
                }
            });

            startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);
            startWashingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed START WASHING");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Reset the User Login Settings when switching to a different app
                    SharedPreferences sharedPreferences =
                            AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The app id AppManager currently reports is compared with the newly selected
                    // one to decide whether the stored login state still belongs to the same app.
                    String savedAppId = AppManager.getInstance().getAppId();
                    String newAppId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_APP_ID_SELECTED", "");
                    String newLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID_SELECTED", "");

                    // On a change of app, both logged-in flags and the stored user email and first
                    // name are cleared and committed before the new ids are written. The same
                    // editor is reused, and the second commit below writes the ids.
                    if (!savedAppId.equals(newAppId)){
                        editor.putBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
                        editor.putBoolean("com.zenvemex.AllPaws.KEY_DEVICE_MANAGER_LOGGED_IN", false);
                        editor.putString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
                        editor.putString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");
                        editor.commit();
                    }

                    // The active ids are written on every press, whether or not the app changed,
                    // and the loads below run after this commit.
                    editor.putString("com.zenvemex.AllPaws.KEY_APP_ID", newAppId);
                    editor.putString("com.zenvemex.AllPaws.KEY_LOCATION_ID", newLocationId);
                    editor.commit();

                    // Both buttons stay disabled while the loads below run, so they are not
                    // started twice; checkLoadingCompletion enables them again.
                    selectCarWashButton.setEnabled(false);
                    startWashingButton.setEnabled(false);

                    // Content of an earlier start is dropped, so the tabs open only on this
                    // app's content and menu items. The source tag must match the one the
                    // receiver filters on, or the reply never reaches checkLoadingCompletion.
                    AppManager.getInstance().appContent = null;
                    AppManager.getInstance().menuItems = null;
                    getAppContent("com.zenvemex.AllPaws.SOURCE_LOAD_NETWORK_APP");
                    getMenuItems("com.zenvemex.AllPaws.SOURCE_LOAD_NETWORK_APP");
                    // This request is not tracked by checkLoadingCompletion, so the tabs can open
                    // before it finishes.
                    getPushNotificationHistory();

                    String deviceManagerUserId = AppManager.getInstance().getDeviceId_2();
                    // An empty id from getDeviceId_2 leads to createAppUserDevice; any other value
                    // is logged and logAccess runs instead.
                    if (deviceManagerUserId.isEmpty()){
                        createAppUserDevice();
                    }
                    else{
                        Log.i("INFO", "Loaded Device ID [" +deviceManagerUserId+ "]");
                        logAccess();
                    }

                }
            });

            // Runs last because it needs listView, infoMessage and both buttons assigned above.
            refreshView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");
        // Nothing is saved when the content is null, and onCreate then has nothing to restore.
        if (AppManager.getInstance().networkAppContent != null) {
            outState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside NetworkAppSummaryActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStart(){
        super.onStart();
        Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");

        // Only the two replies that checkLoadingCompletion needs are listened for; the receiver
        // also filters each by its source tag.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        broadcastReceiver = new NetworkAppSummaryActivity.NetworkAppSummaryActivityReceiver(this);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");

    }

    @Override
    protected void onStop(){
        Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");
        // Unregistering here pairs with the registration in onStart.
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    /**
     * Rebuilds the list of selected locations, restores the scroll position, then sets the text,
     * enabled state and background of both buttons depending on whether any location matched.
     */
    private void refreshView(){
        Log.i("INFO", "Refresh View");
        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String savedAppId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_APP_ID_SELECTED", "");
        String savedLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID_SELECTED", "");

        infoMessage.setVisibility(View.GONE);
        // The list is emptied before the scan so repeated calls do not add the same location
        // twice.
        selectedCarWashes.clear();

        JSONArray locationsArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        for (int i = 0; i < locationsArray.length(); i++){
            JSONObject location = locationsArray.optJSONObject(i);
            String _appId = location.optString("appId");
            String _locationId = location.optString("locationId");
            String _locationImageUrl = location.optString("imageUrl");
            String _locationName = location.optString("locationName");
            String _address = location.optString("address");
            String _city = location.optString("city");
            String _state = location.optString("state");

            // A location is added only when both its appId and its locationId equal the saved
            // ones. Every matching entry is added, so duplicates in the JSON show as duplicate
            // rows.
            if (savedAppId.equals(_appId) && savedLocationId.equals(_locationId)) {
                // 1E07 marks a location without a known distance
                selectedCarWashes.add(new NetworkAppLocation(_appId, _locationId, _locationImageUrl, _locationName, _address, _city, _state, 1E07));
            }
        }

        // Scroll position is read before the adapter is replaced: the first visible row index and
        // that row's top offset minus the top padding. With no child view the offset is 0, and
        // setSelectionFromTop puts the list back at the same place.
        int index = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        int top = (view == null ? 0 : (view.getTop() - listView.getPaddingTop()));

        NetworkAppLocationArrayAdapter adapter = new NetworkAppLocationArrayAdapter(this, R.layout.list_row_network_app_location, selectedCarWashes);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setExpanded(true);
        listView.setSelectionFromTop(index, top);

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().networkAppContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().networkAppContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean isValid_buttonEnabledBackgroundColorTopLeftValue = true;
        boolean isValid_buttonEnabledBackgroundColorBottomRightValue = true;
        // A colour counts only when it is not null, not the text "null", not empty and contains
        // "rgb". optString gives "" for a missing key, so a missing colour fails. For example
        // "rgb(10,20,30)" passes and "#0A141E" fails.
        if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || !(buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)) {
            isValid_buttonEnabledBackgroundColorTopLeftValue = false;
        }
        if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || !(buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)) {
            isValid_buttonEnabledBackgroundColorBottomRightValue = false;
        }

        // With no match, select is offered in the enabled style and start is disabled in the
        // disabled style, so a start cannot begin without a location.
        if (selectedCarWashes.isEmpty()){
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");

            Drawable networkAppLocationStartWashing = null;
            // Below API 21 the single-argument getDrawable is used; from 21 the overload taking a
            // theme is called with null.
            if (Build.VERSION.SDK_INT < 21){
                networkAppLocationStartWashing = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                networkAppLocationStartWashing = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // The gradient replaces the resource drawable only when both colours are valid; one
            // bad colour keeps the resource background. It runs top to bottom with an 8 dp corner
            // radius.
            if (isValid_buttonEnabledBackgroundColorTopLeftValue && isValid_buttonEnabledBackgroundColorBottomRightValue) {
                int buttonEnabledBackgroundColorTopLeftValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int buttonEnabledBackgroundColorBottomRightValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                GradientDrawable buttonDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonEnabledBackgroundColorTopLeftValue, buttonEnabledBackgroundColorBottomRightValue});
                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                networkAppLocationStartWashing = buttonDrawable;
            }


            selectCarWashButton.setText("Select Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(networkAppLocationStartWashing);

            Drawable startWash = null;
            if (Build.VERSION.SDK_INT < 21){
                startWash = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                startWash = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

            startWashingButton.setEnabled(false);
            startWashingButton.setBackground(startWash);
        }
        else{
            // With a match, the list is shown, select becomes "Change Your Car Wash" and start is
            // enabled.
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);
            Drawable networkAppLocationChangeCarWash = null;
            if (Build.VERSION.SDK_INT < 21){
                networkAppLocationChangeCarWash = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash);
            }
            else {
                networkAppLocationChangeCarWash = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null);
            }

            selectCarWashButton.setText("Change Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(networkAppLocationChangeCarWash);

            Drawable startWash = null;
            if (Build.VERSION.SDK_INT < 21){
                startWash = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                startWash = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            if (isValid_buttonEnabledBackgroundColorTopLeftValue && isValid_buttonEnabledBackgroundColorBottomRightValue) {
                int buttonEnabledBackgroundColorTopLeftValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int buttonEnabledBackgroundColorBottomRightValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                GradientDrawable buttonDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonEnabledBackgroundColorTopLeftValue, buttonEnabledBackgroundColorBottomRightValue});
                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                startWash = buttonDrawable;
            }

            // Enabling start here matters to checkLoadingCompletion, which only navigates while
            // start is disabled.
            startWashingButton.setEnabled(true);
            startWashingButton.setBackground(startWash);
        }
    }

    /**
     * Opens the locations screen without finishing this activity.
     */
    private void displayLocationsView(){
        Log.i("INFO", "Display Locations View...");
        Intent intentNetworkAppLocationsActivity = new Intent(context, NetworkAppLocationsActivity.class);
        startActivity(intentNetworkAppLocationsActivity);
    }

    private void checkLoadingCompletion(){
        Log.i("INFO", "Check Loading Completion for NetworkAppSummaryFragment...");

        // Completion is judged only by whether each singleton field is non-null; no error or
        // timeout path is handled here.
        boolean appContentComplete = false;
        boolean menuItemsComplete = false;

        if (AppManager.getInstance().appContent != null){
            appContentComplete = true;
        }

        if (AppManager.getInstance().menuItems != null) {
            menuItemsComplete = true;
        }

        // TabsActivity opens only once both app content and menu items are set; each broadcast
        // calls this check, so whichever reply comes second does the navigation. It opens once
        // for each press of START WASHING (the buttons are disabled until then), and the buttons
        // are enabled again for the user's return from the tabs.
        if (appContentComplete && menuItemsComplete && !startWashingButton.isEnabled()){
            selectCarWashButton.setEnabled(true);
            startWashingButton.setEnabled(true);

            Intent intentTabsActivity = new Intent(this, TabsActivity.class);
            startActivity(intentTabsActivity);

        }

    }


    /**
     * Holds the activity passed in and forwards both reply actions to its checkLoadingCompletion,
     * ignoring replies carrying any other source tag.
     */
    public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {

        private NetworkAppSummaryActivity activity = null;

        public NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity _activity){
            activity = _activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]");
            // The two actions are tested with separate ifs, and both lead to the same completion
            // check.
            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED")){
                String source = intent.getExtras().getString("com.zenvemex.AllPaws.SOURCE");
                if (source.equals("com.zenvemex.AllPaws.SOURCE_LOAD_NETWORK_APP")) {
                    activity.checkLoadingCompletion();
                }
            }

            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_MENU_ITEMS_RECEIVED")){
                String source = intent.getExtras().getString("com.zenvemex.AllPaws.SOURCE");
                if (source.equals("com.zenvemex.AllPaws.SOURCE_LOAD_NETWORK_APP")) {
                    activity.checkLoadingCompletion();
                }
            }
        }

    }

    /**
     * Builds one row per selected location from the given layout, loading its image and showing
     * name, address and a city, state and distance line.
     */
    public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {

        private final Context context;
        private final int resourceId;
        private final List<NetworkAppLocation> values;

        public NetworkAppLocationArrayAdapter(Context context, int resourceId, List<NetworkAppLocation> values){
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View theView = inflater.inflate(resourceId, parent, false);

            NetworkAppLocation location = values.get(position);

            final String locationImageUrl = location.getLocationImageUrl();
            final String locationName = location.getLocationName();
            final String address = location.getAddress();
            final String city = location.getCity();
            final String state = location.getState();
            final double distanceMeters = location.getDistanceMeters();

            ImageView locationImageView = (ImageView) theView.findViewById(R.id.img_network_app_location_image);
            // Picasso loads the image asynchronously and shows the placeholder drawable until it
            // arrives.
            Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.networkapp_location_loading).into(locationImageView);
            ((TextView) theView.findViewById(R.id.text_network_app_location_name)).setText(locationName);
            ((TextView) theView.findViewById(R.id.text_network_app_location_address)).setText(address);

            JSONObject networkAppObject = AppManager.getInstance().networkAppContent.optJSONObject("networkapp");
            // Only the exact value "km" selects kilometres; any other value, including a missing
            // key that gives "", falls back to miles.
            String distanceUnit = networkAppObject.optString("distanceUnit");

            String milesDetailLabel = ""; // Valid value examples: "6.7 Miles" or "0.5 Miles" or "0.0 Miles"
            String kilometersDetailLabel = ""; // Valid value examples: "6.7 Kilometers" or "0.5 Kilometers" or "0.0 Kilometers"

            // Locale.US keeps a period as the decimal mark. For example 10000 metres gives 6.21371
            // miles, shown as "6.2 Miles", and "10.0 Kilometers".
            milesDetailLabel = String.format(Locale.US, "%.1f", Double.valueOf(0.000621371 * distanceMeters)) + " Miles";
            kilometersDetailLabel = String.format(Locale.US, "%.1f", Double.valueOf(0.001 * distanceMeters)) + " Kilometers";

            String distanceDetail = milesDetailLabel; // Default to miles
            if (distanceUnit.equals("km")){
                distanceDetail = kilometersDetailLabel;
            }

            String cityStateDistance = "";
            // An exact comparison with the 1E07 marker, so such rows show only city and state.
            // refreshView builds every location with that marker, so its rows never show a
            // distance.
            if (distanceMeters == 1E07){
                cityStateDistance = city + ", " + state;
            }
            else{
                cityStateDistance = city + ", " + state + " \u2022 " + distanceDetail; // Valid value examples: "Spearmans, TX • 6.7 Miles" or "Spearmans, TX • 0.5 Miles"
            }

            ((TextView) theView.findViewById(R.id.text_network_app_location_city_state)).setText(cityStateDistance);

            return theView;
        }
    }

    /**
     * A value holder whose fields are set only in the constructor and read through getters.
     */
    public class NetworkAppLocation {

        private String appId;
        private String locationId;
        private String locationImageUrl;
        private String locationName;
        private String address;
        private String city;
        private String state;
        /**
         * Distance in metres; 1E07 is the value the adapter treats as having no distance to show.
         */
        private double distanceMeters;

        public NetworkAppLocation(String _appId, String _locationId, String _locationImageUrl, String _locationName, String _address, String _city, String _state, double _distanceMeters){
            this.appId = _appId;
            this.locationId = _locationId;
            this.locationImageUrl = _locationImageUrl;
            this.locationName = _locationName;
            this.address = _address;
            this.city = _city;
            this.state = _state;
            this.distanceMeters = _distanceMeters;
        }

        public String getAppId() {
            return appId;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getLocationImageUrl() {
            return locationImageUrl;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public double getDistanceMeters() {
            return distanceMeters;
        }

    }

}
