/*
 * Runs the member check-in step, which confirms that the device is at one of the configured wash
 * locations before the member's wash flow continues. On view creation it first looks in
 * SharedPreferences for an automatic QR order or a running QR timer and, if it finds one, jumps
 * straight to that screen without building the check-in UI. Otherwise Check In gates on
 * permission, Location Services and high-accuracy mode, then registers one listener with both
 * network and GPS providers. The first fix picks a location and may save a new location id,
 * setting locationChanged. Yes then either calls the menu web service (whose result is kept in the
 * two menuCheck flags) or goes straight to displayNextView, which routes by extras and activation
 * method.
 */
package com.zenvemex.AllPaws.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.CarWashExtraItem;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the check-in views, the location manager and listener, and the flags passed between the
 * location callback, the button handlers and the web-service callbacks, so those callbacks must
 * all run on the main thread.
 */
public class CarWashMemberClubPostCheckInFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach; every dialog is built from it, so a callback that
     * arrives after detach sees null here.
     */
    Context context;
    /**
     * The views from here to infoMessageText are bound only in the normal check-in branch of
     * onViewCreated, and refreshView and the location listener use them without null checks.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Created together in onViewCreated, registered in requestCurrentLocation, and unregistered
     * after the first fix or in onDestroyView.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Filled from the matched location entry inside the listener; the local variables of the same
     * names there shadow these fields.
     */
    String locationName;
    String locationImageUrl;
    /**
     * Set to true only when the matched location id differs from the saved one, and never reset in
     * this class. It decides whether Yes calls the menu web service first.
     */
    boolean locationChanged = false;

    /**
     * Built by displayLocationChangeStatusDialog; the web-service listeners write into
     * responseMessage, progressBar and closeDialogButton, so the dialog must exist before the
     * request is sent.
     */
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    FrameLayout frameLayout;

    /**
     * Copied from the web-service response and read by the Close button. They start as
     * false/false, and the error listener leaves them unchanged, so a network failure on the first
     * attempt leads Close to CarWashServices.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Kept for older platform versions that call only the Activity overload.
     */
    @SuppressWarnings("deprecation")
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Shared by both onAttach overloads so the context is stored in one place.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");
        // Passes the container only for layout parameters; the fragment manager attaches the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");

        // Same preference file that the location listener, processCarWashMenuLocationChangeExtras
        // and the QR screens use.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // An empty default means no automatic QR order is pending.
        String qrCodeAutomaticDiscountClubOrderReferenceId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

        // A pending automatic order skips check-in entirely, so none of the check-in views or the
        // location listener are created on this path.
        if (!qrCodeAutomaticDiscountClubOrderReferenceId.isEmpty()) {
            String programId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String programName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String planId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String vehicleId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String posType = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // Uses the same keys that displayNextView passes to the QR screens. The discount club
            // flag is fixed at "Y" because an order reference exists.
            HashMap<String, Serializable> qrCodeAutomaticParametersMap = new HashMap<>();
            qrCodeAutomaticParametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", programId);
            qrCodeAutomaticParametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", programName);
            qrCodeAutomaticParametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID", planId);
            qrCodeAutomaticParametersMap.put("com.zenvemex.AllPaws.KEY_VEHICLE_ID", vehicleId);
            qrCodeAutomaticParametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            qrCodeAutomaticParametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeAutomaticDiscountClubOrderReferenceId);
            qrCodeAutomaticParametersMap.put("com.zenvemex.AllPaws.KEY_POS_TYPE", posType);

            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, qrCodeAutomaticParametersMap);
        }
        else {
            // Check the "Safety Net": a QR Code timer may still be in progress, in which case resume that view.

            String qrCodeTimerProgramId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
            // A stored timer program id means a timer screen was left running; its saved values
            // are rebuilt into the parameters that screen expects.
            if (!qrCodeTimerProgramId.isEmpty()) {

                String qrCodeTimerProgramName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
                String qrCodeTimerPlanId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
                String qrCodeTimerVehicleId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
                String qrCodeTimerDiscountClubOrderReferenceId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
                String qrCodeTimerTransactionId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                // Picks which timer screen to resume: true shows the count-up screen, false shows
                // the countdown timer.
                boolean qrCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

                HashMap<String, Serializable> qrCodeTimerParametersMap = new HashMap<>();

                // Derived from the reference id. For example, an empty reference gives "N", and a
                // reference such as "R12" gives "Y".
                String qrCodeTimerDiscountClub = "N";
                if (!qrCodeTimerDiscountClubOrderReferenceId.isEmpty()) {
                    qrCodeTimerDiscountClub = "Y";
                }

                qrCodeTimerParametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId);
                qrCodeTimerParametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerProgramName);
                qrCodeTimerParametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID", qrCodeTimerPlanId);
                qrCodeTimerParametersMap.put("com.zenvemex.AllPaws.KEY_VEHICLE_ID", qrCodeTimerVehicleId);
                qrCodeTimerParametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", qrCodeTimerDiscountClub);
                qrCodeTimerParametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", qrCodeTimerDiscountClubOrderReferenceId);
                qrCodeTimerParametersMap.put("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", qrCodeTimerTransactionId);

                if (qrCodeTimerCountUpStarted) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, qrCodeTimerParametersMap);
                }
                else {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, qrCodeTimerParametersMap);
                }
            }
            else {
                // No "Safety Net" detected. Continue as normal.

                // Get the wash club logo image URL.
                String washClubLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

                // The logo URL comes from the "carwashmembership" section of the app content;
                // Picasso loads it asynchronously into the view.
                ImageView washClubLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
                Picasso.with(context).load(washClubLogoImageUrl).into(washClubLogoImageView);

                // Binds the fields that refreshView and the listener toggle between the Check In
                // state and the Yes/No confirmation state.
                locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
                locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
                userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
                checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
                yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
                noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
                infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

                // Add a location listener that determines which location the user is currently near based on the lat/long from the location manager and if it is near a wash location.
                locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

                // Handles only the first fix: both providers share this listener, so whichever
                // delivers first decides the outcome, and updates are removed at the end whatever
                // the result.
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                        // The first pass only builds the failure report. It keeps the smallest
                        // distance seen and stops at the first location within its radius.
                        boolean validLocation = false;

                        // Starts at Float.MAX_VALUE so the first measured distance always replaces
                        // it; if the locations array is empty, that starting value is what the
                        // report shows.
                        float closestDistance = Float.MAX_VALUE;

                        for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                            JSONObject locationObj = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);

                            String latitude = locationObj.optString("latitude");
                            String longitude = locationObj.optString("longitude");
                            String detectionRadiusMeters = locationObj.optString("detectionRadiusMeters");

                            if ((latitude != null) && (longitude != null)) {
                                Location centerLocation = new Location("");
                                centerLocation.setLatitude(Double.valueOf(latitude).doubleValue());
                                centerLocation.setLongitude(Double.valueOf(longitude).doubleValue());

                                // distanceTo gives the distance in meters, so it is compared
                                // directly with each entry's detectionRadiusMeters.
                                float distanceMeters = location.distanceTo(centerLocation);

                                if (distanceMeters < closestDistance) {
                                    closestDistance = distanceMeters;
                                }

                                float radiusMeters = Float.valueOf(detectionRadiusMeters).floatValue();

                                // For example, a fix 42.5 m from a center whose
                                // detectionRadiusMeters is "50" counts as valid, while one 60 m
                                // away does not.
                                if (distanceMeters <= radiusMeters) {
                                    validLocation = true;
                                    break;
                                }
                            }
                        }

                        // A debug message is sent only when no location matched. It carries the
                        // saved location id, the stored email, the raw coordinates and the closest
                        // distance found.
                        if (!validLocation) {
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                            String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
                            String emailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

                            String messageBody = "Member Check In Failed:<br /><br />App ID [" + AppManager.getInstance().getAppId() + "]<br /><br />Location ID [" + locationId + "]<br /><br />Email [" + emailAddress + "]<br /><br />Current Latitude [" + location.getLatitude() + "]<br /><br />Current Longitude [" + location.getLongitude() + "]<br /><br />Closest Distance to Car Wash Location [" + closestDistance + " Meters]";

                            AppManager.getInstance().sendDebugMessage(messageBody);
                        }

                        // When both override values in styles are non-empty, they replace the
                        // fix's coordinates. This happens after the report pass, so the report
                        // shows the device's own fix while the matching below uses the override.
                        String latitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                        String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");

                        if (!latitudeOverrideMember.isEmpty() && !longitudeOverrideMember.isEmpty()) {
                            Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember + "], Longitude Override Member [" + longitudeOverrideMember + "]");

                            location.setLatitude(Double.valueOf(latitudeOverrideMember).doubleValue());
                            location.setLongitude(Double.valueOf(longitudeOverrideMember).doubleValue());
                        }

                        // The second pass repeats the distance test, this time to choose the
                        // location and switch the UI to the confirmation state.
                        JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

                        // Check the lat/long received from the location manager and determine which location we are near.
                        String selectedLocationId = null;
                        // Overwritten on every iteration, so after a break it holds the matched
                        // entry's value; it is read only when a match exists.
                        String comingSoon = "N";

                        for (int i = 0; i < locationsArray.length(); i++) {
                            JSONObject locationObj = locationsArray.optJSONObject(i);

                            String latitude = locationObj.optString("latitude");
                            String longitude = locationObj.optString("longitude");
                            String locationImageUrl = locationObj.optString("locationImageUrl");
                            String locationId = locationObj.optString("locationId");
                            String locationName = locationObj.optString("locationName");
                            comingSoon = locationObj.optString("comingSoon");
                            String detectionRadiusMeters = locationObj.optString("detectionRadiusMeters");

                            if ((latitude != null) && (longitude != null)) {
                                Location centerLocation = new Location("");
                                centerLocation.setLatitude(Double.valueOf(latitude).doubleValue());
                                centerLocation.setLongitude(Double.valueOf(longitude).doubleValue());

                                float distanceMeters = location.distanceTo(centerLocation);
                                Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                                float radiusMeters = Float.valueOf(detectionRadiusMeters).floatValue();

                                // The first entry within its radius wins, in array order, not the
                                // nearest one. If two radii overlap, the earlier entry is chosen.
                                if (distanceMeters <= radiusMeters) {
                                    selectedLocationId = locationId;
                                    // The qualified this is needed because the locals declared in
                                    // this loop shadow the fields.
                                    CarWashMemberClubPostCheckInFragment.this.locationName = locationName;
                                    CarWashMemberClubPostCheckInFragment.this.locationImageUrl = locationImageUrl;
                                    Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                                    // Change visibility of views
                                    locationNoticeText.setVisibility(View.VISIBLE);
                                    // Switches to the confirmation state; refreshView reverses
                                    // exactly this set of visibility changes.
                                    locationImage.setVisibility(View.VISIBLE);
                                    userConfirmationText.setVisibility(View.VISIBLE);
                                    yesButton.setVisibility(View.VISIBLE);
                                    noButton.setVisibility(View.VISIBLE);
                                    checkInButton.setVisibility(View.GONE);
                                    infoMessageText.setVisibility(View.GONE);

                                    // The placeholder stays visible until Picasso finishes the
                                    // asynchronous load.
                                    Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);

                                    break;
                                }
                            }
                        }

                        // A null id means the second pass found no location within range, which
                        // leads to the not-near alert below.
                        if (selectedLocationId != null) {
                            // A coming-soon location shows an alert and returns to the Check In
                            // state; the saved location id and locationChanged stay as they were.
                            if (comingSoon.equals("Y")) {
                                AlertDialog comingSoonLocationAlert = new AlertDialog.Builder(context).create();
                                comingSoonLocationAlert.setTitle("Sorry!");
                                comingSoonLocationAlert.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                                comingSoonLocationAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                comingSoonLocationAlert.show();
                                // Hides the Yes/No views that the match loop just showed and
                                // re-enables Check In.
                                refreshView();
                            } else {
                                // Compare current saved location ID in SharedPreferences to determine if we have changed locations since the user was last here.
                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
                                // An empty default means no location was saved before, so the
                                // first successful check-in always counts as a location change.
                                String currentLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

                                // Compare the current location ID with the selected new location ID.
                                if (currentLocationId.equals(selectedLocationId) == false) {
                                    // Location changed... save the new location ID.
                                    locationChanged = true;

                                    // commit writes synchronously, so the new id is stored before
                                    // the Stripe, OneSignal and BaseActivity refresh calls below
                                    // run. Those activity calls need the host to be a
                                    // BaseActivity.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("com.zenvemex.AllPaws.KEY_LOCATION_ID", selectedLocationId);
                                    editor.commit();

                                    // Create/Get Stripe Customer ID
                                    if (AppManager.getInstance().getStripePublishableKey().isEmpty() == false) {
                                        // A customer id is created only when a publishable key is
                                        // configured.
                                        AppManager.getInstance().createStripeCustomerId();
                                    }

                                    // Set tag "locationId" to the current location ID in OneSignal.
                                    try {
                                        // Tags the push subscription with the new location id; a
                                        // JSONException from building the map is only logged and
                                        // does not stop the activity refresh calls.
                                        JSONObject contentMap = new JSONObject();
                                        contentMap.put("locationId", selectedLocationId);
                                        OneSignal.sendTags(contentMap);
                                    } catch (JSONException e) {
                                        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                    }

                                    ((BaseActivity) getActivity()).saveLocationId(selectedLocationId);
                                    ((BaseActivity) getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                    ((BaseActivity) getActivity()).getMenuItems("com.zenvemex.AllPaws.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                    ((BaseActivity) getActivity()).getPushNotificationHistory();
                                }
                            }
                        } else {
                            // Falls back to the activity because context is cleared in onDetach
                            // while this callback may still run.
                            Context theContext = context != null ? context : getActivity();

                            AlertDialog checkInFailedAlert = new AlertDialog.Builder(theContext).create();
                            checkInFailedAlert.setTitle("Sorry!");
                            checkInFailedAlert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                            checkInFailedAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            checkInFailedAlert.show();
                            // Resets to the Check In state and re-enables the button that
                            // requestCurrentLocation disabled.
                            refreshView();
                        }

                        // Remove the location listener updates after this point.
                        locationManager.removeUpdates(locationListener);
                    }

                    // These callbacks are required by the LocationListener interface on older API
                    // levels; provider changes are not acted on here.
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };

                checkInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CHECK IN...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // The button stays disabled while a request is pending, which prevents
                        // registering the listener twice.
                        requestCurrentLocation();
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed YES...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // After a location change, the menu web service must confirm or adjust the
                        // extras for the new location before continuing; otherwise the flow
                        // continues directly.
                        if (locationChanged) {
                            processCarWashMenuLocationChangeExtras();
                        } else {
                            displayNextView();
                        }
                    }
                });

                // Declining shows the same not-near message and resets the view; a location id
                // saved by the listener stays saved.
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed NO...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        AlertDialog checkInFailedAlert = new AlertDialog.Builder(context).create();
                        checkInFailedAlert.setTitle("Sorry!");
                        checkInFailedAlert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        checkInFailedAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        checkInFailedAlert.show();
                        refreshView();
                    }
                });

                // Sets the initial Check In state and applies the style colors before the user
                // interacts.
                refreshView();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops location updates so a fix arriving after the view is gone cannot touch the
        // released views.
        if ((locationManager != null) && (locationListener != null)) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDetach...");
        super.onDetach();
        // Cleared after super so any later dialog code sees null; the not-near alert falls back to
        // getActivity for that reason.
        context = null;
    }
    /**
     * Restores the Check In state and reapplies text and colors from the styles section on every
     * call, so changes to the app content show up on the next reset.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Change visibility of views
        locationNoticeText.setVisibility(View.GONE);
        // Hides the confirmation views shown on a match and brings back the Check In button and
        // the info message.
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Check button text
        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");

        // An empty style value falls back to the built-in title; optString returns "" for a
        // missing key.
        if (checkInButtonTitle.isEmpty()) {
            checkInButtonTitle = "Check In";
        }

        // Re-enables the button after requestCurrentLocation disabled it while waiting for a fix.
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        // Check info message
        String washClubCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");

        if (washClubCheckInMessage.isEmpty()) {
            washClubCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }

        infoMessageText.setText(washClubCheckInMessage);

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Only values containing "rgb" are passed to getColorWithRGB; any other value leaves the
        // layout's text color unchanged.
        if ((carWashMembershipTextColor.isEmpty() == false) && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {
            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(textColor);
            userConfirmationText.setTextColor(textColor);
        }

        // Message background color
        String washClubCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");

        // Same "rgb" test; a valid color becomes a rounded rectangle behind the info message.
        if ((washClubCheckInMessageBackgroundColor.isEmpty() == false) && (washClubCheckInMessageBackgroundColor.indexOf("rgb") >= 0)) {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(washClubCheckInMessageBackgroundColor);

            GradientDrawable shape = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels so the rounding looks the same across
            // screen densities.
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(backgroundColor);

            infoMessageText.setBackground(shape);
        }

        // Get the gradient button colors.
        String buttonEnabledTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        // The two gradient ends are read together because the gradient is used only when both are
        // valid.
        String buttonEnabledBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // Get the solid button colors.
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        boolean buttonEnabledTopColorValid = false;
        // Besides the empty and "rgb" tests, this also rejects the literal text "null", which
        // optString can return for a JSON null value.
        if ((buttonEnabledTopColor != null) && (!"null".equals(buttonEnabledTopColor)) && (buttonEnabledTopColor.isEmpty() == false) && (buttonEnabledTopColor.indexOf("rgb") >= 0)) {
            buttonEnabledTopColorValid = true;
        }

        boolean buttonEnabledBottomColorValid = false;
        if ((buttonEnabledBottomColor != null) && (!"null".equals(buttonEnabledBottomColor)) && (buttonEnabledBottomColor.isEmpty() == false) && (buttonEnabledBottomColor.indexOf("rgb") >= 0)) {
            buttonEnabledBottomColorValid = true;
        }

        // Use the gradient colors if both are valid, otherwise fall back to the solid button colors.
        if ((buttonEnabledTopColorValid) && (buttonEnabledBottomColorValid)) {
            // Top-left and bottom-right colors are drawn top to bottom. If either end is invalid,
            // the solid colors are tried, action color first, then the plain button color; if none
            // is valid, the backgrounds stay as they are.
            int[] intArray = new int[]{AppManager.getInstance().getColorWithRGB(buttonEnabledTopColor), AppManager.getInstance().getColorWithRGB(buttonEnabledBottomColor)};
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArray);
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(shape);
            // The Yes button shares the Check In style; the No button keeps its layout background.
            yesButton.setBackground(shape);
        }
        else {
            if ((carWashMembershipActionButtonColor.isEmpty() == false) && (carWashMembershipActionButtonColor.indexOf("rgb") >= 0)) {
                int checkInActionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(checkInActionButtonColor);

                checkInButton.setBackground(shape);
                yesButton.setBackground(shape);
            } else if ((carWashMembershipButtonColor.isEmpty() == false) && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                int checkInButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(checkInButtonColor);

                checkInButton.setBackground(shape);
                yesButton.setBackground(shape);
            }
        }
    }

    /**
     * Checks in this order: runtime permission, then Location Services, then high-accuracy mode.
     * Updates are requested only when all three pass; each failure shows its own prompt instead.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");

        boolean accessFineLocationGranted = true;

        // Runtime permissions exist only from API 23; below that, the flag stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                accessFineLocationGranted = false;
            }
        }

        // Both checks run even when the permission is missing, only so the log line below can
        // report all three values.
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        if (accessFineLocationGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Start requesting location updates.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    // A zero interval and zero distance ask for fixes as soon as possible; the
                    // listener removes itself after handling the first one.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // This text shows until the listener either switches to confirmation or calls
                    // refreshView, which restores the message.
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                }
                else {
                    // Prompt user to change their Location Mode settings to "High Accuracy" in the phone's settings app.

                    displayLocationModeHighAccuracyAlert();
                }
            }
            else {
                // Prompt user to turn on their phone's Location Services by taking them to the Location Settings screen in the phone's settings app.

                displayLocationServicesAvailableAlert();
            }
        }
        else {
            // The fragment's own requestPermissions sends the result to onRequestPermissionsResult
            // below, which matches on the same request code.
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 10000);
        }
    }

    /**
     * Reports whether any location source is on, using the platform setting that exists on this
     * API level.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;
        boolean permissionsEnabled = false;

        // From KitKat on, LOCATION_MODE is read; a missing setting keeps the OFF default, so the
        // result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            permissionsEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        else {
            // Before KitKat, a non-empty allowed-providers list counts as available.
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            permissionsEnabled = !TextUtils.isEmpty(locationProviders);
        }

        if (permissionsEnabled) {
            locationServicesAvailable = true;
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * Same lookups as isLocationServicesAvailable, but from KitKat on only the high-accuracy mode
     * passes.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;
        boolean permissionsEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            // The != OFF term is already implied by the equality test; battery-saving and
            // device-only modes both return false here.
            permissionsEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
        else {
            // Before KitKat there is no mode setting, so any enabled provider counts as high
            // accuracy and this returns the same as isLocationServicesAvailable.
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            permissionsEnabled = !TextUtils.isEmpty(locationProviders);
        }

        if (permissionsEnabled) {
            highAccuracyLocationModeEnabled = true;
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * OK dismisses the alert and opens the system location settings; the user must press Check In
     * again after returning.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog locationServicesAvailableAlert = new AlertDialog.Builder(context).create();
        locationServicesAvailableAlert.setTitle("Turn on Location Services");
        locationServicesAvailableAlert.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        locationServicesAvailableAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Go to the Settings screen for Location so the customer can enable the high accuracy location setting.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        locationServicesAvailableAlert.show();
    }

    /**
     * Shown when Location Services are on but not in high-accuracy mode; OK opens the same
     * settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog locationModeHighAccuracyAlert = new AlertDialog.Builder(context).create();
        locationModeHighAccuracyAlert.setTitle("Set Location Mode to High Accuracy");
        locationModeHighAccuracyAlert.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        locationModeHighAccuracyAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Go to the Settings screen for Location so the customer can enable the high accuracy location setting.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        locationModeHighAccuracyAlert.show();
    }

    /**
     * Shows a progress dialog whose Close button appears only after the web service answers or
     * fails; it is not cancelable, so Close or the no-adjustment path are the only ways out.
     */
    private void displayLocationChangeStatusDialog() {
        Log.i("INFO", "Display Location Change Status Dialog");

        // Called from the Yes handler while the view exists, so getView returns the fragment's
        // root here.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        locationChangeStatusDialog = new AlertDialog.Builder(context).create();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // A null root is used because the dialog supplies the parent.
        View locationChangeStatusDialogView = layoutInflater.inflate(R.layout.dialog_location_change_status, null);
        locationChangeStatusDialog.setView(locationChangeStatusDialogView);

        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) locationChangeStatusDialogView.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar) locationChangeStatusDialogView.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) locationChangeStatusDialogView.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                locationChangeStatusDialog.dismiss();

                // Continue on to the next view if able, else display Car Wash Services view.
                if (!menuCheckError) {
                    // When menuCheckError is true, Close only dismisses, leaving the user on the
                    // confirmation view to retry Yes.
                    if (menuCheckCanProceed) {
                        displayNextView();
                    } else {
                        // Display Car Wash Services View.
                        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                    }
                }
            }
        });

        locationChangeStatusDialog.show();
    }

    /**
     * Routes to the next wash screen. It requires the arguments to carry BUNDLE_PARAMETERS_MAP,
     * including an activation method when there are no extras.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");

        // Re-reads the parameter map from the arguments on each call rather than caching it in a
        // field.
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Determine if there are any "Extras" for the member that need to be purchased.
        String selectedProgramExtras = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");

        // Extras count only when the serialized string deserializes to at least one item; a null
        // or empty result goes to the activation-method routing.
        boolean processExtrasOrder = false;
        if ((selectedProgramExtras != null) && (!AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras).isEmpty())) {
            processExtrasOrder = true;
        }

        if (processExtrasOrder) {
            // Display the STRIPE EXTRAS View.
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubExtrasStripe", "", false, parametersMap);
        }
        else {
            // Display the next view based off the activation method.
            // No Extras are purchased, so force the Extras Order Reference ID to an empty string.
            parametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

            // With no extras, the activation method decides the screen; an empty extras reference
            // id is passed along with it.
            String activationMethod = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");

            // "qrcodeautomatic", "qrcodetimer" and "attendant" each have their own screen; any
            // other value falls through to the wash code screen.
            if (activationMethod.equals("qrcodeautomatic")) {
                // Display the CAR WASH MEMBER CLUB QR CODE AUTOMATIC View.
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            } else if (activationMethod.equals("qrcodetimer")) {
                // Display the CAR WASH MEMBER CLUB QR CODE TIMER View.
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            } else if (activationMethod.equals("attendant")) {
                // Display the CAR WASH SCAN QR CODE View.
                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
            } else {
                // Display the CAR WASH MEMBER CLUB WASH CODE View.
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {
            // An empty results array, as when the request is interrupted, is treated as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Runs the whole check again, so the Location Services and high-accuracy gates
                // still apply after the grant.
                requestCurrentLocation();
            }
            else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                AlertDialog locationPermissionDeniedAlert = new AlertDialog.Builder(context).create();
                locationPermissionDeniedAlert.setTitle("Cannot Access Your Location");
                locationPermissionDeniedAlert.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                locationPermissionDeniedAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Go to the Settings screen for Location so the customer can enable the high accuracy location setting.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                locationPermissionDeniedAlert.show();
            }
        }
    }

    // Process the POST call to processcarwashmenulocationchangeextras.php.
    private void processCarWashMenuLocationChangeExtras() {
        // Calls the menu location-change service with the member's program, extras and activation
        // method for the newly saved location. It then updates the parameter map and moves on, or
        // leaves the decision to the Close button.
        Log.i("INFO", "Process Car Wash Menu Location Change Extras");

        // Must come first: both response listeners write into the dialog's views.
        displayLocationChangeStatusDialog();

        // Grab the parameters from the view's bundle.
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get the member parameters.
        String programId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        // Extras may be absent from the map; the null check below then sends an empty string.
        String programExtras = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");
        String activationMethod = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");
        String posType = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // Stays empty when no extras were selected, so the "extras" parameter is still sent.
        String programExtraIds = "";

        if (programExtras != null) {
            ArrayList<CarWashExtraItem> carWashExtrasList = AppManager.getInstance().deserializeCarWashExtras(programExtras);

            // Each extra is sent as "extraId|price|salesTaxAmount".
            ArrayList<String> carWashExtrasStringsList = new ArrayList<String>();
            // Price and tax come from each item's own getters, so the server sees the amounts the
            // member selected.
            for (CarWashExtraItem item : carWashExtrasList) {
                String extrasItemString = item.getExtraId() + "|" + item.getPrice() + "|" + item.getSalesTaxAmount();
                carWashExtrasStringsList.add(extrasItemString);
            }

            // For example, items 7 (4.00, tax 0.32) and 9 (2.50, tax 0.20) become
            // "7|4.00|0.32,9|2.50|0.20".
            programExtraIds = TextUtils.join(",", carWashExtrasStringsList);
        }

        // locationid is read from preferences, so it is the id the location listener just
        // committed.
        Map<String, String> webServiceParameters = new HashMap<String, String>();
        webServiceParameters.put("appid", AppManager.getInstance().getAppId());
        webServiceParameters.put("locationid", locationId);
        webServiceParameters.put("programid", programId);
        webServiceParameters.put("extras", programExtraIds);
        webServiceParameters.put("method", activationMethod);
        webServiceParameters.put("postype", posType);

        // There are three outcomes: error, proceed (with or without a price adjustment), or cannot
        // proceed. Only proceed without an adjustment continues without user input.
        Response.Listener webServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + json.toString() + "]");

                try {
                    // getBoolean and getString throw when a key is missing, so any absent field
                    // sends control to the catch block's generic message.
                    boolean error = json.getBoolean("error");
                    boolean canProceed = json.getBoolean("canProceed");
                    boolean isAdjusted = json.getBoolean("priceAdjustment");
                    String carWashExtras = json.getString("extras");
                    String responseMessageText = json.getString("responseMessage");
                    String responseActivationMethod = json.getString("activationMethod");
                    String responsePosType = json.getString("posType");

                    // Stored so the Close button can decide where to go after this callback has
                    // returned.
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;

                    responseMessage.setText(responseMessageText);

                    // An error shows the message and the Close button; Close then only dismisses
                    // the dialog.
                    if (error) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    } else if (canProceed) {
                        // The server's activation method and POS type replace the ones in the map,
                        // so displayNextView routes by the new location's settings.
                        parametersMap.put("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD", responseActivationMethod);
                        parametersMap.put("com.zenvemex.AllPaws.KEY_POS_TYPE", responsePosType);

                        // With a price adjustment, the extras are rebuilt at the server's prices
                        // and the user must read the message and press Close, which then calls
                        // displayNextView.
                        if (isAdjusted) {
                            if (!carWashExtras.isEmpty()) {
                                ArrayList<CarWashExtraItem> carWashExtrasList = new ArrayList<CarWashExtraItem>();
                                // For example, "7|5.00,9|2.75|0.22" yields item 7 at 5.00 with tax
                                // "0.00" by default, and item 9 at 2.75 with tax 0.22.
                                String[] carWashExtrasArray = carWashExtras.split(",");
                                for (String item : carWashExtrasArray) {
                                    String[] carWashExtrasItemArray = item.split("\\|");
                                    String extraId = carWashExtrasItemArray[0];
                                    String extraPrice = carWashExtrasItemArray[1];
                                    String salesTaxAmount = "0.00";
                                    if (carWashExtrasItemArray.length > 2) {
                                        salesTaxAmount = carWashExtrasItemArray[2];
                                    }

                                    // Each server item is matched by id against the currently
                                    // selected extras, keeping name, colors and flags but taking
                                    // the new price and tax. Items the server omits, or ids not
                                    // selected, end up absent from the rebuilt list.
                                    String parametersProgramExtras = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");

                                    if (parametersProgramExtras != null) {
                                        ArrayList<CarWashExtraItem> deserializedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(parametersProgramExtras);

                                        for (int i = 0; i < deserializedCarWashExtras.size(); i++) {
                                            CarWashExtraItem extraItem = deserializedCarWashExtras.get(i);
                                            if (extraItem.getExtraId().equals(extraId)) {
                                                CarWashExtraItem updatedExtraItem = new CarWashExtraItem(extraId, extraItem.getExtraName(), extraItem.getExtraDescription(), extraPrice, extraItem.getTextColor(), extraItem.getGradientTopColor(), extraItem.getGradientBottomColor(), extraItem.getDowngrade(), extraItem.getTagIds(), extraItem.getApplySalesTax(), salesTaxAmount);
                                                carWashExtrasList.add(updatedExtraItem);
                                            }
                                        }
                                    }
                                }

                                // If no ids matched, the map keeps its previous extras instead of
                                // being emptied.
                                if (!carWashExtrasList.isEmpty()) {
                                    String serializedCarWashExtras = AppManager.getInstance().serializeCarWashExtras(carWashExtrasList);
                                    parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", serializedCarWashExtras);
                                }
                            }

                            // Keeps the dialog open with the adjustment message until the user
                            // presses Close.
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        } else {
                            // With no adjustment there is nothing to show, so the dialog closes
                            // and the flow continues at once.
                            locationChangeStatusDialog.dismiss();

                            displayNextView();
                        }
                    } else {
                        // Cannot proceed: Close will open CarWashServices, because menuCheckError
                        // is false and menuCheckCanProceed is false.
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A malformed response shows the generic message and the Close button; the
                    // flags keep whatever values the assignments above already stored.
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message [" + e.getMessage() + "]");

                    String responseMessageText = "An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.";

                    responseMessage.setText(responseMessageText);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // A network or server failure shows the generic message without touching the flags, so
        // Close acts on their previous values.
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");

                String responseMessageText = "An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.";

                responseMessage.setText(responseMessageText);

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        String url = "https://www.appservice.example/ws/mobile/processcarwashmenulocationchangeextras.php";
        // The string map becomes the JSON request body, so every value is sent as a JSON string.
        JSONObject parameters = new JSONObject(webServiceParameters);
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, parameters, webServiceResponseListener, webServiceErrorListener);
        // Caching is off so each check-in asks the server again.
        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the app-wide queue; Volley delivers both listeners on the main
        // thread, where they may touch the dialog views.
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + webServiceParameters.toString() + "]");
    }
}
