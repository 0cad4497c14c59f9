/*
 * Confirms the user is at one of the configured wash locations before moving on to payment. The
 * check-in button checks permission and location settings, then registers one listener with both
 * the network and GPS providers. The first fix is compared in order against the "locations"
 * entries, and then the listener's updates are removed. A match shows the location with yes and no
 * buttons, and a matched location that differs from the stored one is saved and flagged in
 * locationChanged. On yes, a stored QR code order, a server menu recheck or the payment fragment
 * follows; the recheck dialog's views and result flags are shared between the web response
 * listeners and the dialog's close button.
 */
package com.zenvemex.AllPaws.fragments;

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
import com.zenvemex.AllPaws.utilities.Constants;
import com.zenvemex.AllPaws.utilities.GoogleReviewsManager;
import com.zenvemex.AllPaws.utilities.YelpReviewManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be both a TabsActivity and a BaseActivity, since getActivity() is cast to
 * each. The arguments must carry a serializable HashMap under "BUNDLE_PARAMETERS_MAP" with the
 * selected program's id, price, extras, sales tax amount, activation method and POS type.
 */
public class CarWashServicesCheckInFragment extends Fragment{

    /**
     * Set from onAttach and cleared in onDetach; every dialog builder and Picasso call here uses
     * it, so they need the fragment attached.
     */
    Context context;

    /**
     * Created by displayLocationChangeStatusDialog. The three views below are bound from its
     * layout each time it is shown and are then updated by the menu recheck response listeners, so
     * they are only valid after that dialog has been shown.
     */
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;
    Button closeDialogButton;
    ProgressBar progressBar;

    /**
     * Set when a detected location differs from the stored location id; the yes button then runs
     * the server menu recheck instead of going straight to payment. Nothing here sets it back to
     * false, so it stays true for this fragment instance.
     */
    boolean locationChanged;
    /**
     * Name and image URL of the last matched location, written by the location listener on a match
     * and left unchanged when nothing matches.
     */
    String locationName;
    String locationImageUrl;
    /**
     * Result of the menu recheck. The error flag becomes true on a server error flag, a JSON parse
     * failure or a network error, and canProceed mirrors the server's canProceed; the close button
     * reads both to decide where to go.
     */
    boolean menuCheckError;
    boolean menuCheckCanProceed;

    /**
     * The manager comes from AppManager's system service lookup; the listener is created in
     * onViewCreated and registered only by requestCurrentLocation.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    Timer timer;

    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Flags start false so a fresh fragment treats the location as unchanged and the recheck as
     * neither failed nor cleared.
     */
    public CarWashServicesCheckInFragment() {
        locationChanged = false;
        menuCheckError = false;
        menuCheckCanProceed = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onAttach(Context)...");
        // Both overloads funnel into one setter so the context field is filled whichever one the
        // platform calls; filling it twice with the same host changes nothing.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle activity) {
        // Inflates without attaching to the container; the views are looked up later in
        // onViewCreated.
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_services_check_in, container, false);
    }

    /**
     * Binds views, builds the location listener and button handlers, applies fonts and styles,
     * then may show a review prompt. It expects AppManager's appContent to hold "carwashservices",
     * "locations", "styles" and "googlereviews", because the results of those lookups are used
     * directly.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onViewCreated...");

        // The logo URL comes from the "carwashservices" content object; Picasso loads it
        // asynchronously into the header image.
        JSONObject carWashServicesJSONObject = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        String carWashLogoImageUrl = carWashServicesJSONObject.optString("carWashLogoImageUrl");

        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);

        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);

        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // The listener handles a single fix. It searches for the first configured location whose
        // detection radius contains the fix, updates the screen and the stored location id, then
        // unregisters itself from both providers.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                // Now compare the current location with the pre-defined locations.
                JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
                // Stays null when no location is in range, which selects the not-close dialog
                // below; comingSoon keeps "N" in that case.
                String locationIdSelected = null;
                String comingSoon = "N";

                // Entries are checked in array order and the loop breaks at the first match, so
                // when radii overlap the earlier entry wins and later entries are not measured.
                for (int i = 0; i < locationsJSONArray.length(); i++) {
                    JSONObject currentJson = locationsJSONArray.optJSONObject(i);

                    String currentLatitude = currentJson.optString("latitude");
                    String currentLongitude = currentJson.optString("longitude");
                    String currentLocationId = currentJson.optString("locationId");
                    String currentLocationName = currentJson.optString("locationName");
                    String currentComingSoon = currentJson.optString("comingSoon");
                    String currentDetectionRadiusInMeters = currentJson.optString("detectionRadiusMeters");
                    final String locationImageUrl = currentJson.optString("locationImageUrl");

                    if (currentLatitude != null && currentLongitude != null) {
                        // Builds a Location from the configured coordinates so distanceTo can give
                        // the distance in meters. The coordinate and radius strings are parsed
                        // with Double.valueOf and Float.valueOf.
                        Location currentLoc = new Location("");
                        currentLoc.setLatitude(Double.valueOf(currentLatitude));
                        currentLoc.setLongitude(Double.valueOf(currentLongitude));

                        float distanceMeters = location.distanceTo(currentLoc);
                        Log.i("INFO", "Distance from Current Location to Location [" + currentLocationName + "] at Latitude [" + currentLatitude + "], Longitude [" + currentLongitude + "] is [" + distanceMeters + "] Meters, Detection Radius Meters [" + currentDetectionRadiusInMeters + "]");

                        // For a fix 42.5 meters away and a "detectionRadiusMeters" of "50", 42.5
                        // <= 50.0 selects this entry; at 50.1 meters it is skipped. A fix exactly
                        // on the radius counts as inside.
                        if (distanceMeters <= Float.valueOf(currentDetectionRadiusInMeters)) {
                            // This is the one! We are close to the pre-defined location.
                            locationIdSelected = currentLocationId;
                            comingSoon = currentComingSoon;
                            locationName = currentLocationName;
                            // Qualified with the outer class name because the loop's local
                            // locationImageUrl hides the field.
                            CarWashServicesCheckInFragment.this.locationImageUrl = locationImageUrl;
                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                            if (getActivity() != null) {
                                // Updates were requested from a click handler on the main thread,
                                // so callbacks arrive there and runOnUiThread runs the task at
                                // once. In the coming-soon branch below, refreshView therefore
                                // replaces these details right after they are shown.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO", "Inside Run Method...");
                                        displayLocationDetails(locationImageUrl);
                                    }
                                });
                            } else {
                                displayLocationDetails(locationImageUrl);
                            }

                            break;
                        }
                    }
                }

                // A match marked coming soon gets an apology and a reset screen. Any other match
                // is compared with the stored location id.
                if (locationIdSelected != null) {
                    // We are close to a wash.
                    if (comingSoon.equals("Y")) {
                        // Coming soon.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        // Returns the screen to its check-in state, hiding the location details
                        // just displayed.
                        refreshView();
                    } else if (locationIdSelected != null) {
                        // Able to read location.
                        final SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // Defaults to an empty string, so on a first check-in with nothing stored
                        // any matched id counts as a change.
                        String currentLocationId = sharedPref.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

                        if (!currentLocationId.equals(locationIdSelected)) {
                            // Read by the yes button, which then asks the server to recheck the
                            // selected program against this location.
                            locationChanged = true;

                            /* Now save the locationId. */
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("com.zenvemex.AllPaws.KEY_LOCATION_ID", locationIdSelected);
                            // commit writes synchronously. processCarWashMenuLocationChange later
                            // reads this key and sends it as the locationid parameter, so the new
                            // id is stored before the user can press yes.
                            editor.commit();

                            // A Stripe customer is created only when a publishable key is
                            // configured, and only on a location change, not on every check-in.
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // After the push notification user is tagged with the new id, the host
                            // activity saves the id and reloads app content, menu items and
                            // notification history for the new location. A host that is not a
                            // BaseActivity makes these casts fail.
                            String locationId = locationIdSelected;
                            try {
                                JSONObject jsonTags = new JSONObject();
                                jsonTags.put("locationId", locationId);
                                OneSignal.sendTags(jsonTags);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            ((BaseActivity) getActivity()).saveLocationId(locationId);

                            ((BaseActivity) getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                            ((BaseActivity) getActivity()).getMenuItems("com.zenvemex.AllPaws.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                            ((BaseActivity) getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // We are not close to any one wash.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // Reached when no entry's radius contains the fix; the no button shows the
                    // same message.
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Re-enables the check-in button, which requestCurrentLocation disabled while
                    // waiting for the fix, so the user can try again.
                    refreshView();
                }

                // Stop listening for locations.
                locationManager.removeUpdates(locationListener);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle b) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }
        };

        // Each press starts the permission, settings and location request chain in
        // requestCurrentLocation.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                Log.i("INFO", "Pressed CHECK IN...");

                // Play click sound.
                btn.playSoundEffect(SoundEffectConstants.CLICK);

                // Request for the current location and verify the location is close to the wash.
                requestCurrentLocation();
            }
        });

        // Yes confirms the shown location. A stored QR code order reference takes priority over
        // both the recheck and the payment paths.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                Log.i("INFO", "Pressed YES...");

                // Play click sound.
                btn.playSoundEffect(SoundEffectConstants.CLICK);

                final SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // An empty default means no automatic QR code order is pending.
                String qrCodeOrderReferenceId = sharedPref.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                if(!qrCodeOrderReferenceId.isEmpty()) {

                    // Save the current timestamp as the "check-in" timestamp.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Records the check-in time in the same preferences that hold the pending
                    // order. The program id, name and POS type passed on below also come from
                    // there, and each defaults to empty.
                    editor.putLong("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                    editor.commit();

                    // Display the auto verification (QR Code) fragment and pass in the
                    // existing order reference id.
                    String programId = sharedPref.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                    String programName = sharedPref.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                    String posType = sharedPref.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                    // Unlike the payment path, these parameters are built from stored preferences,
                    // not from this fragment's arguments.
                    HashMap<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID", qrCodeOrderReferenceId);
                    paramsMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", programId);
                    paramsMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", programName);
                    paramsMap.put("com.zenvemex.AllPaws.KEY_POS_TYPE", posType);

                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic",
                            "",
                            false,
                            paramsMap);
                } else {
                    /* Check if the location has changed, and if it has,
                     * refresh the menu now. */
                    if(locationChanged) {
                        // A changed location first goes through the server recheck, which may
                        // alter price, extras, activation method and POS type before payment.
                        processCarWashMenuLocationChange();
                    } else {
                        // The location is unchanged from the stored one, so the program chosen
                        // earlier goes straight to payment.
                        displayCarWashServicesPaymentView();
                    }
                }
            }
        });

        // No means the shown location is wrong. It shows the not-close dialog and resets the
        // screen, leaving the stored location id and locationChanged as they are.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                Log.i("INFO", "Pressed NO...");

                // Play click sound.
                btn.playSoundEffect(SoundEffectConstants.CLICK);

                // Retry to check in.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                refreshView();
            }
        });

        // Fonts are applied once here, while refreshView reapplies visibility, texts and colours
        // on every reset.
        AppManager.getInstance().configureActionButtonFont(context, checkInButton);
        AppManager.getInstance().configureActionButtonFont(context, yesButton);
        AppManager.getInstance().configureActionButtonFont(context, noButton);

        // Starts in the check-in state, with location details hidden and the check-in button
        // enabled.
        refreshView();

        /* Display review ratings prompt if appropriate. */
        if (!AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl").isEmpty()) {
            // Chosen when a Google reviews URL is configured; otherwise the Yelp manager decides
            // whether to prompt.
            new GoogleReviewsManager(this, context).checkDisplayGoogleReviewsRatingsPrompt();
        } else {
            new YelpReviewManager(this, context).checkDisplayYelpRatingsPrompt();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onDetach...");
        super.onDetach();
        // Callbacks that arrive after detach, such as web responses, see a null context.
        if (locationManager != null && locationListener != null) {
            // Stops a pending location request so the listener does not fire into a fragment that
            // has left its activity.
            locationManager.removeUpdates(locationListener);
        }
        context = null;
    }

    /**
     * Puts the screen back into its check-in state and reapplies texts and colours from the
     * "styles" object, with fixed fallbacks for empty texts. Called at start-up and after every
     * failed or declined check-in.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        String singleWashCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        // optString yields an empty string for a missing key, so an absent or empty style falls
        // back to the built-in title.
        if (singleWashCheckInButtonTitle.isEmpty()) {
            singleWashCheckInButtonTitle = "Check In";
        }

        checkInButton.setEnabled(true);
        checkInButton.setText(singleWashCheckInButtonTitle);

        String singleWashCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        if (singleWashCheckInMessage.isEmpty()) {
            singleWashCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }
        infoMessageText.setText(singleWashCheckInMessage);

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Colour styles are used only when they contain "rgb", so any other format leaves the
        // layout's colour in place. getColorWithRGB turns the accepted string into the colour int.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int carWashMembershipTextColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(carWashMembershipTextColorInt);
            userConfirmationText.setTextColor(carWashMembershipTextColorInt);
        }

        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");

        if (!singleWashCheckInMessageBackgroundColor.isEmpty() && singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int singleWashCheckInMessageBackgroundColorInt = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);
            GradientDrawable backgroundColorShape = new GradientDrawable();
            // Rounded rectangle whose radius comes from getPixelValueFromDpValue(8), the same
            // radius the button backgrounds use.
            backgroundColorShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundColorShape.setShape(GradientDrawable.RECTANGLE);
            backgroundColorShape.setColor(singleWashCheckInMessageBackgroundColorInt);
            infoMessageText.setBackground(backgroundColorShape);
        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        boolean bGotTopLeftColor = false;
        // Beyond the empty and "rgb" tests, this also rejects the literal text "null", which
        // optString can return for a JSON null.
        if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
            bGotTopLeftColor = true;
        }

        boolean bGotBottomRightColor = false;
        if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
            bGotBottomRightColor = true;
        }

        // Priority is both gradient colours, then the action button colour, then the membership
        // button colour. If none qualifies, the buttons keep their existing background. One
        // drawable is shared by the check-in and yes buttons, and the no button is not restyled
        // here.
        if (bGotTopLeftColor && bGotBottomRightColor) {
            // Found gradient color for the button.
            int[] gradientColors = new int[2];
            gradientColors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            gradientColors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            // TOP_BOTTOM puts the top-left colour at the top edge and the bottom-right colour at
            // the bottom edge, so the fade is vertical, not diagonal.
            GradientDrawable buttonShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            buttonShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonShape.setShape(GradientDrawable.RECTANGLE);
            checkInButton.setBackground(buttonShape);
            yesButton.setBackground(buttonShape);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int carWashMembershipActionButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable backgroundColorShape = new GradientDrawable();
            backgroundColorShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundColorShape.setShape(GradientDrawable.RECTANGLE);
            backgroundColorShape.setColor(carWashMembershipActionButtonColorInt);
            checkInButton.setBackground(backgroundColorShape);
            yesButton.setBackground(backgroundColorShape);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int carWashMembershipButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable backgroundColorShape = new GradientDrawable();
            backgroundColorShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundColorShape.setShape(GradientDrawable.RECTANGLE);
            backgroundColorShape.setColor(carWashMembershipButtonColorInt);
            checkInButton.setBackground(backgroundColorShape);
            yesButton.setBackground(backgroundColorShape);
        }
    }

    /**
     * Shows a blocking progress dialog for the menu recheck and binds responseMessage, progressBar
     * and closeDialogButton, which the web response listeners later update. It must run before the
     * request is queued, otherwise those listeners would touch unbound views.
     */
    private void displayLocationChangeStatusDialog() {

        Log.i("INFO", "Display Location Change Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create dialog.
        locationChangeStatusDialog = new AlertDialog.Builder(context)
                .create();

        // Load view and add it to the dialog.
        View locationChangeStatusView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_location_change_status, null);

        locationChangeStatusDialog.setView(locationChangeStatusView);
        // Neither back nor an outside touch dismisses it. It closes only through the close button
        // or the success path that goes straight to payment.
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        // Extract the views from the view.
        responseMessage = (TextView) locationChangeStatusView.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar) locationChangeStatusView.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) locationChangeStatusView.findViewById(R.id.button_location_change_status_close);
        // The close button stays hidden while the request is in flight. Every outcome shows it
        // except a clean proceed, which dismisses the dialog instead.
        closeDialogButton.setVisibility(View.GONE);

        // Set onclick listeners for the button.
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View btn) {
                Log.i("INFO", "Pressed CLOSE");

                // Play click sound.
                btn.playSoundEffect(SoundEffectConstants.CLICK);

                locationChangeStatusDialog.dismiss();

                // After an error the user stays on this screen. Without an error, canProceed leads
                // to payment; otherwise the flow goes to the car wash menus fragment.
                if (!menuCheckError) {
                    if (menuCheckCanProceed) {
                        displayCarWashServicesPaymentView();
                    } else {
                        /* Cannot proceed, go to car wash menus page. */
                        ((TabsActivity) getActivity()).displayFragment("CarWashServices",
                                "",
                                false,
                                null);
                    }
                }
            }
        });

        // Display the location change status dialog we just created.
        locationChangeStatusDialog.show();
    }

    /**
     * Chooses the payment fragment from Constants.PAYMENT_PROCESSOR and passes it the parameter
     * map read from this fragment's arguments. Stripe is used when the processor is neither REALEX
     * nor MONERIS.
     */
    private void displayCarWashServicesPaymentView() {

        Log.i("INFO", "Display Car Wash Services Payment View...");

        // Display the relevant app payment fragment.
        HashMap<String, Object> paramsMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String viewToDisplay = "CarWashServicesPaymentStripe";
        // The two checks are independent, but a single processor value can match at most one of
        // them.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            viewToDisplay = "CarWashServicesPaymentRealex";
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
            viewToDisplay = "CarWashServicesPaymentMoneris";
        }

        ((TabsActivity) getActivity()).displayFragment(viewToDisplay,
                "",
                false,
                paramsMap);
    }

    /**
     * Switches to the confirmation state: location notice, image and yes/no buttons shown,
     * check-in button and info text hidden. This mirrors the visibility part of refreshView.
     */
    private void displayLocationDetails(final String locationImageUrl) {
        Log.i("INFO", "Display Location Details...");
        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);
        // A placeholder image fills the view while Picasso loads the location image.
        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Checks the preconditions in order: fine location permission, location services on, then high
     * accuracy mode. Updates are requested only when all three hold; each failing step shows its
     * own alert or the permission prompt instead.
     */
    @SuppressWarnings({"ResourceType"})
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");

        // Check if the device has been granted permission for ACCESS_FINE_LOCATION.
        boolean isFineLocationGranted;
        // Below API 23, permissions are granted at install, so the flag is true there; 0 is
        // PackageManager.PERMISSION_GRANTED. As a result, requestPermissions below is only reached
        // on API 23 or later.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
            isFineLocationGranted = false;
        } else {
            isFineLocationGranted = true;
        }

        boolean isLocationServicesAvailable = isLocationServicesAvailable();
        boolean isHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + isFineLocationGranted + "], Location Services Available [" + isLocationServicesAvailable + "], High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");

        if (isFineLocationGranted) {
            // We already have the permission to read the current location.
            if (isLocationServicesAvailable) {
                if (isHighAccuracyLocationModeEnabled) {
                    // The same listener is registered with both providers with zero minimum time
                    // and distance, so the first fix from either one is judged; the listener then
                    // removes itself from both.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");
                    // Disabled while waiting for the fix; refreshView re-enables it after a failed
                    // or declined check-in.
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {

            // Request code 10000 is matched in onRequestPermissionsResult, which restarts this
            // method when the permission is granted.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On API 19 and later, any location mode other than off counts as available; a missing setting
     * leaves the mode at off and so reports unavailable. Earlier versions count any non-empty list
     * of allowed providers.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationServicesAvailable = true;
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * On API 19 and later, only LOCATION_MODE_HIGH_ACCURACY passes, so battery-saving and
     * device-only modes fail. Before API 19 it applies the same non-empty provider test as
     * isLocationServicesAvailable, so any enabled provider passes.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        // The app really requests and expects the high accuracy location mode to be enabled.
        boolean highAccuracyModeEnabled = false;

        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    highAccuracyModeEnabled = true;
                }
            }
        } else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            highAccuracyModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyModeEnabled + "]");

        return highAccuracyModeEnabled;
    }

    /**
     * Shown when location services are off. OK dismisses the alert and opens the system location
     * settings; nothing restarts the check-in, so the user must press check in again on return.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        // Alert the user to turn on Location Services.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Bring the user to the device's Settings screen.
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(settingsIntent);
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when services are on but the mode is not high accuracy; its OK button also opens the
     * location settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        // Alert the user to enable the High Accuracy Location Mode.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Bring the user to the device's Settings screen.
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(settingsIntent);
            }
        });
        alertDialog.show();
    }

    /**
     * Handles only request code 10000 from requestCurrentLocation. A grant restarts that method,
     * which re-checks the settings before requesting updates. A denial, including an empty result
     * array, shows an alert that leads to location settings.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                requestCurrentLocation();
            } else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
                // Alert the user to turn on Location Services.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Bring the user to the device's Settings screen.
                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(settingsIntent);
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Asks the server whether the selected program, price, extras and tax still hold at the newly
     * stored location, while a blocking dialog shows progress. The response sets menuCheckError
     * and menuCheckCanProceed and may rewrite entries of the parameter map. It then either goes
     * straight to payment or leaves the outcome to the dialog's close button.
     */
    private void processCarWashMenuLocationChange() {

        Log.i("INFO", "Process Car Wash Menu Location Change");

        // Shown first because it binds the views the listeners below update.
        displayLocationChangeStatusDialog();

        /* Fetch the parameters that were passed into this fragment. */
        HashMap<String, Object> paramsMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The argument map is expected to hold these entries as strings; programExtras may be
        // absent, which is handled below.
        final String programId = (String) paramsMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        final String programPrice = (String) paramsMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_PRICE");
        String programExtras = (String) paramsMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");
        String programSalesTaxAmount = (String) paramsMap.get("com.zenvemex.AllPaws.KEY_SALES_TAX_AMOUNT");

        String selectedProgramActivationMethod = (String) paramsMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");
        String selectedProgramPosType = (String) paramsMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Reads the id committed by the location listener, so the request carries the location
        // just detected.
        final String locationId = sharedPref.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        String carWashExtras = "";

        // Without extras, the parameter is sent as an empty string.
        if (programExtras != null) {
            /* Convert the extras object into something we can
                use in the web service request. The web service
                expects extras as extraId|price|salesTaxAmount entries
                separated by commas. */
            ArrayList<CarWashExtraItem> extrasArrayList = AppManager.getInstance().deserializeCarWashExtras(programExtras);
            ArrayList<String> extrasArrayListProcessed = new ArrayList<String>();

            for (CarWashExtraItem extraItem : extrasArrayList) {
                // For an extra with id "12", price "2.50" and sales tax amount "0.20", this yields
                // "12|2.50|0.20"; with a second extra the join gives "12|2.50|0.20,15|1.00|0.08".
                String extraItemProcessed = extraItem.getExtraId() + "|" + extraItem.getPrice() + "|" + extraItem.getSalesTaxAmount();
                extrasArrayListProcessed.add(extraItemProcessed);
            }

            carWashExtras = TextUtils.join(",", extrasArrayListProcessed);
        }

        // All parameters are sent together as one JSON object body through JsonObjectRequest.
        Map<String, String> webServiceParams = new HashMap<>();
        webServiceParams.put("appid", AppManager.getInstance().getAppId());
        webServiceParams.put("locationid", locationId);
        webServiceParams.put("programid", programId);
        webServiceParams.put("price", programPrice);
        webServiceParams.put("extras", carWashExtras);
        webServiceParams.put("salestaxamount", programSalesTaxAmount);
        webServiceParams.put("method", selectedProgramActivationMethod);
        webServiceParams.put("postype", selectedProgramPosType);

        /* Define a listener for the response from the web service. */
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw when a key is missing or cannot be coerced,
                    // so any incomplete response goes to the catch block and counts as an error.
                    boolean error = response.getBoolean("error");
                    boolean canProceed = response.getBoolean("canProceed");
                    boolean priceAdjustment = response.getBoolean("priceAdjustment");
                    String newProgramPrice = response.getString("programPrice");
                    String newProgramExtras = response.getString("extras");
                    String newResponseMessage = response.getString("responseMessage");
                    String newProgramSalesTaxAmount = response.getString("programSalesTaxAmount");

                    String newActivationMethod = response.getString("activationMethod");
                    String newPosType = response.getString("posType");

                    /* Take note of the error and canProceed status for later processing. */
                    menuCheckError = error;
                    // Both flags are stored before branching so the close button, pressed later,
                    // sees this response's outcome.
                    menuCheckCanProceed = canProceed;

                    /* Display the new message. */
                    responseMessage.setText(newResponseMessage);

                    // There are three outcomes. An error or a refusal leaves the dialog open with
                    // the message and the close button. A proceed without a price change dismisses
                    // the dialog and opens payment directly. A proceed with a price change updates
                    // the map and waits for the user to close.
                    if (error) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    } else if (canProceed) {

                        /* Update the activation method and pos type. */
                        paramsMap.put("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD", newActivationMethod);
                        // Activation method and POS type are replaced whenever the server allows
                        // proceeding, with or without a price adjustment.
                        paramsMap.put("com.zenvemex.AllPaws.KEY_POS_TYPE", newPosType);

                        if (priceAdjustment) {
                            /* Update the sale price, extras and inform the user. */
                            paramsMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_PRICE", newProgramPrice);
                            paramsMap.put("com.zenvemex.AllPaws.KEY_SALES_TAX_AMOUNT", newProgramSalesTaxAmount);

                            // An empty extras string leaves the stored extras untouched even
                            // though price and tax were replaced.
                            if (!newProgramExtras.isEmpty()) {
                                ArrayList<CarWashExtraItem> newExtrasArrayList = new ArrayList<CarWashExtraItem>();
                                String[] extraParts = newProgramExtras.split(",");

                                /* Create a new extras arraylist. */
                                for (String newExtraString : extraParts) {
                                    // For "12|2.75|0.22,15|1.10", the second entry has only two
                                    // parts, so its sales tax amount becomes "0.00".
                                    String[] extraDetails = newExtraString.split("\\|");
                                    String currentExtraId = extraDetails[0];
                                    String currentExtraPrice = extraDetails[1];
                                    String currentExtraSalesTaxAmount = extraDetails.length > 2 ? extraDetails[2] : "0.00";

                                    /* Get the existing extras and search for the matching extra. */
                                    String programExtras = (String) paramsMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");
                                    // This programExtras is a local that shadows the method's
                                    // variable. It re-reads the current map entry for each server
                                    // entry and deserializes it each time to find the matching
                                    // extra.
                                    if (programExtras != null) {
                                        ArrayList<CarWashExtraItem> extrasArrayList = AppManager.getInstance().deserializeCarWashExtras(programExtras);

                                        for (int i = 0; i < extrasArrayList.size(); i++) {
                                            CarWashExtraItem existingExtra = extrasArrayList.get(i);
                                            // A match keeps the existing extra's name,
                                            // description, colours, downgrade, tag ids and
                                            // apply-sales-tax setting, and replaces only price and
                                            // sales tax amount. Server entries with no matching id
                                            // are dropped, and existing extras the server omits
                                            // are left out of the new list.
                                            if (existingExtra.getExtraId().equals(currentExtraId)) {
                                                /* Add to the new extras arraylist. */
                                                CarWashExtraItem newExtra = new CarWashExtraItem(currentExtraId, existingExtra.getExtraName(), existingExtra.getExtraDescription(), currentExtraPrice, existingExtra.getTextColor(), existingExtra.getGradientTopColor(), existingExtra.getGradientBottomColor(), existingExtra.getDowngrade(), existingExtra.getTagIds(), existingExtra.getApplySalesTax(), currentExtraSalesTaxAmount);
                                                newExtrasArrayList.add(newExtra);
                                            }
                                        }
                                    }
                                }

                                // If no server entry matched, the previous extras string stays in
                                // the map.
                                if (!newExtrasArrayList.isEmpty()) {
                                    String newExtrasArrayListString = AppManager.getInstance().serializeCarWashExtras(newExtrasArrayList);
                                    paramsMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", newExtrasArrayListString);
                                }
                            }

                            // The user reads the price change message and closes the dialog; with
                            // no error and canProceed true, the close button then opens payment.
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        } else {
                            /* Proceed with payment screen. */
                            locationChangeStatusDialog.dismiss();
                            // With no price change, the dialog closes at once and payment opens
                            // without waiting for the close button.
                            displayCarWashServicesPaymentView();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change)... Message [" + e.getMessage() + "]");
                    // Marked as an error so the close button only dismisses the dialog and keeps
                    // the user on this screen.
                    menuCheckError = true;

                    /* Display standard error message. */
                    responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        /* Define an error listener for error response from the web service. */
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change)... Error Message [" + error.getMessage() + "]");
                // Network or server failures take the same path as a parse failure: the error flag
                // is set, a generic message is shown and the close button appears.
                menuCheckError = true;

                /* Display standard error message. */
                responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Now create a request object and execute it.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.carwash-services.example/ws/mobile/processcarwashmenulocationchange.php",
                new JSONObject(webServiceParams),
                successListener,
                errorListener);

        // If this is set to true the web service response will be fetched from the cache.
        jsonObjectRequest.setShouldCache(false);

        // Disable the default timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to our global queue.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // The request runs asynchronously on the shared queue, so this line is logged before
        // either listener fires. A maximum retry count of -1 leaves no retry after a failed
        // attempt.
        Log.i("INFO", "Invoked Web Service at URL [https://www.carwash-services.example/ws/mobile/processcarwashmenulocationchange.php], Post Parameters [" + webServiceParams.toString() + "]");
    }
}
