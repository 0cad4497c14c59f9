/*
 * Checks a car wash member in at a configured wash location and then opens the service-selection
 * screen, or skips ahead to another screen when stored state calls for it. onViewCreated first
 * checks SharedPreferences for a pending QR-code discount-club order or an active QR-code timer
 * and redirects to the matching fragment. It also jumps straight to the next step when the "check
 * in after menu" style is "Y" and the stored location id matches a configured location. Otherwise
 * it builds the check-in screen from AppManager's appContent JSON. The check-in button leads
 * through permission and location-settings checks to a LocationListener, whose first fix is
 * matched against each location's detection radius; the Yes button then calls displayNextView,
 * which reads the locationName and locationImageUrl fields the listener filled in.
 */
package com.zenvemex.AllPaws.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.GoogleReviewsManager;
import com.zenvemex.AllPaws.utilities.YelpReviewManager;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubCheckInFragment extends Fragment {
    /**
     * Set by onAttachToContext and set back to null in onDetach; Picasso requests and most alert
     * dialogs in this class are built from it.
     */
    Context context;
    /**
     * These view fields are assigned only on the full check-in path of onViewCreated; the three
     * early-return paths leave them null and never reach refreshView or the listener.
     */
    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Created in onViewCreated; requestCurrentLocation registers the listener with two providers,
     * and it is unregistered either by the listener itself after handling one fix or by
     * onDestroyView.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Filled either by the after-menu match in onViewCreated or by the listener when a fix falls
     * inside a location's radius, then read by displayNextView when it builds the next screen's
     * parameters.
     */
    String locationImageUrl;
    String locationName;

    /**
     * From API 23 the framework's onAttach(Context) also calls onAttach(Activity), so both
     * overrides run and store the same object; on older levels only the Activity overload is
     * called. Either way, context ends up set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Kept for API levels below 23, where only this overload exists; it is deprecated on newer
     * ones, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place where both attach paths store the host context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        // Inflated with attachToRoot false because the fragment machinery adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);

        return view;
    }
    
    /**
     * The order below matters: the QR-code order redirect wins over the timer redirect, which wins
     * over the after-menu shortcut, and each returns before any view is looked up or any listener
     * is created.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // Every check-in setting and stored id in this class is read from this one private
        // preferences file, which the listener also writes the new location id into.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // First check if we arrived here via a scanned QR Code
        String discountClubOrderReferenceId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        // A non-empty stored order reference means a scanned QR code is still pending, so the
        // automatic QR-code screen is shown with the stored program, plan, vehicle and POS type.
        // Any missing key is passed on as an empty string.
        if (!discountClubOrderReferenceId.isEmpty()) {
            String selectedProgramId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String selectedProgramName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String selectedPlanId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String vehicleId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String posType = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            HashMap<String, String> parametersMap = new HashMap<>();
            parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
            parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
            parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID", selectedPlanId);
            parametersMap.put("com.zenvemex.AllPaws.KEY_VEHICLE_ID", vehicleId);
            // In this branch the member flag is always "Y", because reaching it already requires a
            // non-empty order reference.
            parametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId);
            parametersMap.put("com.zenvemex.AllPaws.KEY_POS_TYPE", posType);
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            // Returning here skips the whole check-in UI, so the views, the location manager and
            // the review prompt are never set up on this path.
            return;
        }

        // Second check if we arrived here while, there is still an active QR Code Timer...
        String selectedProgramId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        // A non-empty timer program id means a QR-code timer is still running; its stored values
        // are forwarded so the timer screen can resume.
        if (!selectedProgramId.isEmpty()) {
            String selectedProgramName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String selectedPlanId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String vehicleId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String discountClubOrderRefId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String transactionId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            boolean countUpStarted = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

            HashMap<String, String> parametersMap = new HashMap<>();
            // Here the member flag is derived rather than fixed: a stored order reference such as
            // "A1" gives "Y", while an empty one gives "N".
            String carWashDiscountMember = "N";
            if (!discountClubOrderRefId.isEmpty()) {
                carWashDiscountMember = "Y";
            }
            parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
            parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
            parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID", selectedPlanId);
            parametersMap.put("com.zenvemex.AllPaws.KEY_VEHICLE_ID", vehicleId);
            parametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", carWashDiscountMember);
            parametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderRefId);
            parametersMap.put("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);
            // The stored count-up flag decides which timer screen resumes; it defaults to false,
            // which selects the countdown screen.
            if (countUpStarted) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
            return;
        }

        // The shortcut applies only when the style value is exactly "Y". The locations array is
        // read here because the stored location id is looked up in it.
        String checkInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu");
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        if (!checkInAfterMenu.isEmpty() && checkInAfterMenu.equals("Y")) {
            String locationIdFromPrefs = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
            // The first location whose locationId equals the stored id wins. If none matches, the
            // loop ends without returning and the normal check-in screen is built.
            for (int index=0; index<locations.length(); ++index) {
                JSONObject location = locations.optJSONObject(index);
                String locationId = location.optString("locationId");
                String locationName = location.optString("locationName");
                String locationImageUrl = location.optString("locationImageUrl");
                if (locationIdFromPrefs.equals(locationId)) {
                    this.locationName = locationName;
                    this.locationImageUrl = locationImageUrl;
                    // The two fields are set just before this call because displayNextView puts
                    // them into the parameters it forwards; the return then skips the check-in UI.
                    displayNextView();
                    return;
                }
            }
        }

        // Final so the Picasso callback can read it. The image is loaded into an ImageView that is
        // never added to the layout, and only its drawable is reused as the container's
        // background.
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_check_in_container);
        // This unbraced if guards only the Picasso statement, so an empty URL leaves the
        // container's background as it is.
        if (!backgroundImageUrl.isEmpty())
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        // Loaded with the context field, which onAttach has already set by the time the view is
        // created.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView carWashLogoImageImg = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageImg);

        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // The LocationManager is fetched through AppManager's getSystemService, not through this
        // fragment's context.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Handles a fix in several steps. It first checks whether the raw fix is within any radius
        // and, if not, sends a debug report. It then applies the optional override coordinates and
        // matches the fix again to choose the location. Finally it either shows the confirmation
        // views or an alert, and it unregisters itself.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                // Float.MAX_VALUE starts the minimum so the first real distance always replaces
                // it. If the locations array is empty, the report below states MAX_VALUE as the
                // closest distance.
                boolean isWithinOneOfDetactionRadius = false;
                float smallestDistanceInMeters = Float.MAX_VALUE;
                for (int i=0; i<AppManager.getInstance().appContent.optJSONArray("locations").length(); ++i) {
                    JSONObject location2 = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                    String latitude = location2.optString("latitude");
                    String longitude = location2.optString("longitude");
                    String detectionRadiusInMeters = location2.optString("detectionRadiusMeters");
                    // Each location entry needs latitude, longitude and detectionRadiusMeters
                    // strings in numeric form, because they are parsed with Double.valueOf and
                    // Float.valueOf.
                    if (latitude != null && longitude != null) {
                        Location location2Loc = new Location("");
                        location2Loc.setLatitude(Double.valueOf(latitude));
                        location2Loc.setLongitude(Double.valueOf(longitude));
                        float distanceToLocation2 = location.distanceTo(location2Loc);
                        if (distanceToLocation2 < smallestDistanceInMeters) {
                            smallestDistanceInMeters = distanceToLocation2;
                        }
                        // Stops at the first location inside its radius. The debug report below is
                        // only sent when no break happened, so in that case every location was
                        // measured and the minimum is exact.
                        if (distanceToLocation2 <= Float.valueOf(detectionRadiusInMeters)) {
                            isWithinOneOfDetactionRadius = true;
                            break;
                        }
                    }
                }
                // The report is built from the unmodified fix, because the override coordinates
                // are applied only after this point. It includes the stored location id and email
                // and uses HTML line breaks.
                if (!isWithinOneOfDetactionRadius) {
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
                    String email = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
                    String message =
                            "Member Check In Failed:<br /><br />" +
                                    "App ID [" + AppManager.getInstance().getAppId() + "]<br /><br />" +
                                    "Location ID [" + locationId + "]<br /><br />" +
                                    "Email [" + email + "]<br /><br />" +
                                    "Current Latitude [" + location.getLatitude() + "]<br /><br />" +
                                    "Current Longitude [" + location.getLongitude() + "]<br /><br />" +
                                    "Closest Distance to Car Wash Location [" + smallestDistanceInMeters + " Meters]";
                    AppManager.getInstance().sendDebugMessage(message);
                }

                // When both override strings are non-empty, they replace the fix's coordinates, so
                // the matching below uses them. The report above has already been sent with the
                // real position.
                String latitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                if (!latitudeOverrideMember.isEmpty() && !longitudeOverrideMember.isEmpty()) {
                    Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember + "], Longitude Override Member [" + longitudeOverrideMember + "]");
                    location.setLatitude(Double.valueOf(latitudeOverrideMember));
                    location.setLongitude(Double.valueOf(longitudeOverrideMember));
                }

                // locationId and comingSoon are overwritten on every pass of the loop below, so
                // after the loop they hold the matched entry's values or, without a match, the
                // last entry's.
                String locationId = null;
                String comingSoon = "N";
                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                int index;
                // index is declared outside the loop so the check below can tell a break from a
                // completed loop.
                for (index=0; index<locations.length(); ++index) {
                    JSONObject location2 = locations.optJSONObject(index);
                    String latitude = location2.optString("latitude");
                    String longitude = location2.optString("longitude");
                    String locationImageUrl = location2.optString("locationImageUrl");
                    locationId = location2.optString("locationId");
                    String locationName = location2.optString("locationName");
                    comingSoon = location2.optString("comingSoon");
                    String detectionRadiusInMeters = location2.optString("detectionRadiusMeters");
                    if (latitude != null && longitude != null) {
                        Location location2Loc = new Location("");
                        location2Loc.setLatitude(Double.valueOf(latitude));
                        location2Loc.setLongitude(Double.valueOf(longitude));
                        float distance = location.distanceTo(location2Loc);
                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distance + "] Meters, Detection Radius Meters [" + detectionRadiusInMeters + "]");
                        // Example: with detectionRadiusMeters "150" and a distance of 120.5 m,
                        // 120.5 <= 150, so this location is chosen and the loop breaks; at 151 m
                        // it would be skipped.
                        if (distance <= Float.valueOf(detectionRadiusInMeters)) {
                            CarWashMemberClubCheckInFragment.this.locationName = locationName;
                            CarWashMemberClubCheckInFragment.this.locationImageUrl = locationImageUrl;
                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                            // Switches to the confirmation state: location notice, image and
                            // yes/no shown, check-in button and info text hidden. refreshView
                            // reverses exactly this set.
                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);
                            checkInButton.setVisibility(View.GONE);
                            infoMessageText.setVisibility(View.GONE);

                            // The placeholder drawable is shown until the location image arrives.
                            Picasso.with(CarWashMemberClubCheckInFragment.this.context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(CarWashMemberClubCheckInFragment.this.locationImage);
                            break;
                        }
                    }
                }
                // No location within its detection radius
                if (index >= locations.length()) {
                    // index equals the length only when no break occurred; locationId then still
                    // holds the last entry's id and must be cleared, or the failure branch below
                    // would be skipped.
                    locationId = null;
                    comingSoon = "N";
                }
                // A non-null id here means a location matched within its radius.
                if (locationId != null) {
                    // A location flagged "Y" for coming soon is matched but not usable, so the
                    // alert's refreshView hides the confirmation views that were just shown.
                    if (comingSoon.equals("Y")) {
                        // onDetach clears the stored context, so this falls back to the activity,
                        // and then to the application instance.
                        Context context = CarWashMemberClubCheckInFragment.this.context == null ? (CarWashMemberClubCheckInFragment.this.getActivity() == null ? AppManager.getInstance() : CarWashMemberClubCheckInFragment.this.getActivity()) : CarWashMemberClubCheckInFragment.this.context;
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        refreshView();
                    } else {
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String locationIdFromPrefs = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
                        // Side effects run only when the matched location differs from the stored
                        // one. Checking in again at the same wash leaves preferences, the Stripe
                        // customer, the OneSignal tags and the activity reloads untouched.
                        if (!locationIdFromPrefs.equals(locationId)) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("com.zenvemex.AllPaws.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is on disk before the
                            // activity reloads that follow.
                            editor.commit();

                            // A Stripe customer id is created only when a publishable key is
                            // configured.
                            String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();
                            if (!stripePublishableKey.isEmpty()) {
                                AppManager.getInstance().createStripeCustomerId();
                            }
                            // JSONObject.put declares JSONException; it is logged, and the
                            // activity calls after the catch still run.
                            try {
                                JSONObject jsonObjectForOneSignal = new JSONObject();
                                jsonObjectForOneSignal.put("locationId", locationId);
                                OneSignal.sendTags(jsonObjectForOneSignal);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).saveLocationId(locationId);

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getMenuItems("com.zenvemex.AllPaws.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // The configured GPS message is used when present; otherwise this default text
                    // is shown.
                    String gpsErrorMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInGpsErrorMessage");
                    if (gpsErrorMessage.isEmpty()) {
                        gpsErrorMessage = "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.";
                    }
                    // This branch falls back only to the activity, not to the application
                    // instance.
                    Context context = CarWashMemberClubCheckInFragment.this.context != null ? CarWashMemberClubCheckInFragment.this.context : CarWashMemberClubCheckInFragment.this.getActivity();
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage(gpsErrorMessage);
                    alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    refreshView();
                }
                // Unregistering after the first handled fix makes each check-in single-shot. The
                // one call removes the listener from both the network and GPS providers.
                locationManager.removeUpdates(locationListener);
            }

            // Provider status changes are ignored; only location fixes drive the check-in.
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

        // Starts the check-in; the button stays disabled until refreshView runs, once
        // requestCurrentLocation has registered for updates.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CHECK IN...");

                // Play Button Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                requestCurrentLocation();
            }
        });

        // Confirms the matched location and moves on, using the name and image URL the listener
        // stored.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed YES...");

                // Play Button Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                displayNextView();
            }
        });

        // The user denies being at the shown location, so the same "not close enough" text is
        // shown and the screen returns to its initial state.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed NO...");

                // Play Button Click Sound
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Builds the dialog from the context field directly, with no fallback.
                AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                refreshView();
            }
        });

        // Puts the freshly looked-up views into the initial state: only the check-in button and
        // info message are visible.
        refreshView();


        // The Google review prompt is used when a Google reviews URL is configured; otherwise the
        // Yelp prompt is checked instead.
        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        if (!googleReviewsUrl.isEmpty()) {
            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        } else {
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }

    }

    @Override
    public void onDestroyView() {
        // A pending check-in ends with the views, so no later fix reaches the listener.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    /**
     * After this point the listener's alert code falls back to the activity or application
     * instance, as its own comment notes.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");
        super.onDetach();

        context = null;
    }

    /**
     * Resets the screen to the initial check-in state and reapplies text and colours from the
     * styles JSON. It is called on first display, after the No button and after a failed or
     * coming-soon check-in.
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

        // The configured button title is used when present; otherwise it is "Check In".
        String checkInButtonTitleText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        if (checkInButtonTitleText.isEmpty()) {
            checkInButtonTitleText = "Check In";
        }
        // Re-enables the button that requestCurrentLocation disabled, so a failed attempt can be
        // retried.
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitleText);

        String infoMessageTextString = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        if (infoMessageTextString.isEmpty()) {
            infoMessageTextString = "Tap below when\nyou are ready\nto start your wash!";
        }
        infoMessageText.setText(infoMessageTextString);

        // Only values containing "rgb" are parsed by getColorWithRGB; any other format is ignored,
        // and these two texts keep the layout colour.
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        if (!carWashMembershipTextColor.isEmpty()) {
            if (carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int carWashMembershipTextColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                locationNoticeText.setTextColor(carWashMembershipTextColorValue);
                userConfirmationText.setTextColor(carWashMembershipTextColorValue);
            }
        }

        // The info message gets a rounded 8 dp background only for an "rgb" value.
        String messageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if (!messageBackgroundColor.isEmpty()) {
            if (messageBackgroundColor.indexOf("rgb") >= 0) {
                int backgroundColorValue = AppManager.getInstance().getColorWithRGB(messageBackgroundColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(backgroundColorValue);
                infoMessageText.setBackground(gradientDrawable);
            }
        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Button background precedence: a two-colour gradient if both gradient colours contain
        // "rgb", else the action button colour, else the membership button colour. Only the
        // check-in and Yes buttons are restyled.
        boolean hasGradient = true;
        // Missing, empty, the literal text "null" or anything without "rgb" counts as absent, and
        // any one absent colour disables the gradient.
        if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") == -1) {
            hasGradient = false;
        }
        if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") == -1) {
            hasGradient = false;
        }
        if (hasGradient) {
            // Create gradient for button background
            int buttonEnabledBackgroundColorTopLeftValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int buttonEnabledBackgroundColorBottomRightValue = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
            // TOP_BOTTOM puts the first colour at the top and blends into the second at the
            // bottom. The same drawable instance is set on both buttons.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{buttonEnabledBackgroundColorTopLeftValue, buttonEnabledBackgroundColorBottomRightValue});
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int carWashActionButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(carWashActionButtonColorValue);
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if (!carWashMembershipButtonColor.isEmpty()) {
            if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int carWashMembershipButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(carWashMembershipButtonColorValue);
                checkInButton.setBackground(gradientDrawable);
                yesButton.setBackground(gradientDrawable);
            }
        }
    }

    /**
     * Registers the listener only when three conditions hold in order: fine-location permission,
     * location services on, and high-accuracy mode. Each failing condition shows its own prompt
     * instead.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");

        // Check permissions
        boolean accessFineLocationPermissionGranted = true;
        // Runtime permissions exist only from API 23, so below that the manifest grant is assumed
        // and the flag stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                accessFineLocationPermissionGranted = false;
            }
        }

        boolean isLocationServicesAvailable = isLocationServicesAvailable();
        boolean isHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted + "], Location Services Available [" + isLocationServicesAvailable + "], High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");

        // When permission is missing, the request goes out first; the settings checks run only
        // after onRequestPermissionsResult calls back into this method.
        if (accessFineLocationPermissionGranted) {
            if (!isLocationServicesAvailable) {
                displayLocationServicesAvailableAlert();
            } else {
                if (!isHighAccuracyLocationModeEnabled) {
                    displayLocationModeHighAccuracyAlert();
                } else {
                    // Permission granted
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    // Both providers feed the same listener with 0 ms and 0 m thresholds, so
                    // whichever fix comes first is handled, and the listener then removes itself
                    // from both.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,     0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");
                    // Disabling the button stops repeated taps from registering again while a fix
                    // is pending.
                    checkInButton.setEnabled(false);
                }
            }
        } else {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            // 10000 is the request code that onRequestPermissionsResult checks for.
            requestPermissions(permissions, 10000);
        }
    }

    /**
     * On KitKat and later, reads the LOCATION_MODE setting. If the setting is missing, the mode
     * stays 0, which equals LOCATION_MODE_OFF, so it reports unavailable. Older versions count
     * services as on when the allowed-providers string is non-empty.
     */
    private boolean isLocationServicesAvailable() {
        boolean isLocationServicesAvailable = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            isLocationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        else{
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            isLocationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + isLocationServicesAvailable + "]");
        return isLocationServicesAvailable;
    }

    /**
     * Same setting read as isLocationServicesAvailable, but stricter on KitKat and later. Before
     * KitKat it repeats the same non-empty providers test, so any enabled provider passes.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean isHighAccuracyLocationModeEnabled = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            // 3 is the value of Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, so only that mode
            // passes. The non-zero test is already implied by the equality.
            isHighAccuracyLocationModeEnabled = ((locationMode != 0) && (locationMode == 3));
        }
        else{
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            isHighAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");
        return isHighAccuracyLocationModeEnabled;
    }

    /**
     * OK opens the system location settings. Nothing here repeats the request on return, so the
     * user taps check in again afterwards.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when services are on but the mode is not high accuracy; OK likewise opens the location
     * settings.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * The fragment's arguments must hold a HashMap under "BUNDLE_PARAMETERS_MAP"; the location
     * name and image URL are added to that map before it is passed to the service-selection
     * screen.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.zenvemex.AllPaws.KEY_LOCATION_NAME", locationName);
        parametersMap.put("com.zenvemex.AllPaws.KEY_LOCATION_IMAGE_URL", locationImageUrl);
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parametersMap);
    }

    /**
     * Only request code 10000 is handled. A grant re-enters requestCurrentLocation, which now
     * passes the permission check and continues with the settings checks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {
            // An empty results array, as when the request is interrupted, is treated the same as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                requestCurrentLocation();
            } else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the location source settings screen, which is where this dialog's
                        // message points the user.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                alertDialog.show();
            }
        }
    }

}
