/*
 * Runs the single-wash check-in screen. On view creation it first routes a signed-out user to the
 * account screen, then resumes a saved wash code or QR-code timer, then goes straight to service
 * selection when the location can be taken from app content and saved preferences. Only when none
 * of these apply does it build the check-in view: the button checks permission and location
 * settings, then listens on the network and GPS providers. The first update is compared against
 * each configured location's radius. A match shows that location's image with YES/NO buttons and
 * may save a new location ID and reload content through the activity. The name and image URL
 * fields carry the chosen location to displayCarWashServicesView.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class CarWashServicesFragment extends Fragment {

    /**
     * Set on attach and set back to null in onDetach. Dialogs, Picasso and font setup all read it,
     * so they depend on the fragment still being attached when they run.
     */
    Context context;
    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;
    /**
     * Filled just before each displayCarWashServicesView call, either from app content or by the
     * location listener on a match. That method forwards them unchanged as navigation data.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Both stay null unless onViewCreated reaches the check-in branch, which is why onDestroyView
     * tests them before unregistering.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );

        Log.i( "INFO", "Inside CarWashServicesFragment onAttach(Context)..." );

        // super.onAttach(Context) also runs the Activity overload when there is a host activity,
        // so this store may happen twice with the same object; the second simply overwrites the
        // first.
        onAttachToContext( context );
    }

    /**
     * Before API 23 the framework only calls this overload, so both overrides feed the same helper
     * to keep the context field set on every platform level.
     */
    @SuppressWarnings( "deprecation" )
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        Log.i( "INFO", "Inside CarWashServicesFragment onAttach(Activity)..." );

        onAttachToContext( activity );
    }

    private void onAttachToContext( Context context )
    {
        this.context = context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Log.i( "INFO", "Inside CarWashServicesFragment onCreate..." );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        Log.i( "INFO", "Inside CarWashServicesFragment onCreateView..." );

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would attach it twice.
        return inflater.inflate( R.layout.fragment_car_wash_services, container, false );
    }

    @Override
    public void onViewCreated( final View view, Bundle savedInstanceState ) {
        Log.i( "INFO", "Inside CarWashServicesFragment onViewCreated..." );

        // Only JSONException is caught, which comes from the getJSONObject/getString calls on
        // required content. A null from getArguments, optJSONObject or optJSONArray is not caught
        // here, so the Bundle, "styles" and "locations" must all exist.
        try {


            final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
            boolean isUserLoggedIn = sharedPreferences.getBoolean( "com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false );
            String fragmentId = getArguments().getString( "FRAGMENT_ID" );
            String menuItemTitle = getArguments().getString( "MENU_ITEM_TITLE" );
            boolean includeBackButton = getArguments().getBoolean( "INCLUDE_BACK_BUTTON" );

            // The branches are ordered by priority: login first, then a pending wash code, then a
            // running QR-code timer, then automatic location choice, and finally the manual
            // check-in view.
            if( !isUserLoggedIn )
            {
                // User Not Logged In... Navigate Back to Account View for Login...
                HashMap<String,String> accountNavigationValues = new HashMap<>();
                // Records the requested fragment, title and back-button flag under pre-login keys.
                // The boolean is stored as "Y" or "N" because the map holds only strings.
                accountNavigationValues.put( "com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId );
                accountNavigationValues.put( "com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle );
                accountNavigationValues.put( "com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", ( includeBackButton ? "Y" : "N" ) );
                accountNavigationValues.put( "com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString( "com.zenvemex.AllPaws.STRING_START_WASHING_NOW" ) );
                accountNavigationValues.put( "com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString( "com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH" ) );
                accountNavigationValues.put( "com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString( "com.zenvemex.AllPaws.STRING_SIGN_UP_NOW" ) );
                accountNavigationValues.put( "com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString( "com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB" ) );
                accountNavigationValues.put( "com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString( "com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH" ) );
                ((TabsActivity) getActivity()).displayFragment( "AccountOverview", "Welcome", includeBackButton, accountNavigationValues );

            } else {

                // A missing key reads as "", so only a non-empty stored purchase diverts to the
                // wash code screen.
                String washCodePurchase = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE", "" );

                if( !washCodePurchase.isEmpty() )
                {
                    // A Wash Code Purchase Exists... Display Wash Code...
                    ( (TabsActivity)getActivity() ).displayFragment( "CarWashServicesWashCode", "", false, null );

                } else {

                    // The stored program ID alone decides whether a timer is resumed. The
                    // companion values read below fall back to "" if they were never saved.
                    String qrCodeTimerProgramId = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_PROGRAM_ID", "" );

                    if( !qrCodeTimerProgramId.isEmpty() )
                    {
                        String qrCodeTimerProgramName = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_PROGRAM_NAME", "" );
                        String qrCodeTimerOrderReferenceId = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "" );
                        String qrCodeTimerPreauthorizationTransactionId = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "" );
                        boolean qrCodeTimerCountUpStarted = sharedPreferences.getBoolean( "com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false );
                        String qrCodeTimerPosType = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_POS_TYPE", "" );

                        HashMap<String,String> navigationValues = new HashMap<>();
                        navigationValues.put( "com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID", qrCodeTimerOrderReferenceId );
                        navigationValues.put( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId );
                        navigationValues.put( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerProgramName );
                        navigationValues.put( "com.zenvemex.AllPaws.KEY_TRANSACTION_ID", qrCodeTimerPreauthorizationTransactionId );
                        navigationValues.put( "com.zenvemex.AllPaws.KEY_POS_TYPE", qrCodeTimerPosType );

                        // The count-up flag picks which of the two timer screens receives the same
                        // navigation values.
                        if( qrCodeTimerCountUpStarted ) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, navigationValues );
                        } else {
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, navigationValues);
                        }
                    } else {

                        // If Car Wash Services Setting "enforceSingleWashLocationCheck" is Enabled, Skip Automatic Location Selection and Always Require the Check In...
                        String enforceSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "enforceSingleWashLocationCheck" );

                        // Any value other than exactly "Y" lets automatic selection run. For
                        // example, "" or "N" try the shortcuts below, while "Y" skips straight to
                        // building the check-in view.
                        if( enforceSingleWashLocationCheck.isEmpty() || !enforceSingleWashLocationCheck.equals("Y") )
                        {
                            // A pending automatic QR order blocks the one-location shortcut. The
                            // user then reaches the check-in view, where YES continues that order.
                            String qrCodeAutomaticOrderReferenceId = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "" );
                            JSONArray locations = AppManager.getInstance().appContent.optJSONArray( "locations" );

                            // With exactly one configured location and no pending automatic order,
                            // there is nothing to choose. Its name and image go straight to
                            // service selection, and return stops the check-in view from being
                            // built.
                            if (locations.length() == 1 && qrCodeAutomaticOrderReferenceId.isEmpty()) {
                                JSONObject locationObject = locations.optJSONObject(0);
                                String locationName = locationObject.optString("locationName");
                                String locationImageUrl = locationObject.optString("locationImageUrl");
                                this.locationName = locationName;
                                this.locationImageUrl = locationImageUrl;
                                displayCarWashServicesView();
                                return;
                            }
                            // If Car Wash Services Setting "skipSingleWashLocationCheck" is Enabled and the Saved Location is Known, Skip Showing the Check In Location Screen...
                            String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");
                            // Equivalent to equals("Y"), since an empty string can never equal
                            // "Y".
                            if (!skipSingleWashLocationCheck.isEmpty() && skipSingleWashLocationCheck.equals("Y")) {
                                // optString returns "" for a missing locationId. A location
                                // without one therefore matches when no location ID has been saved
                                // yet.
                                String selectedLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
                                for (int i = 0; i < locations.length(); i++) {
                                    JSONObject locationObject = locations.optJSONObject(i);
                                    String locationId = locationObject.optString("locationId");
                                    String locationName = locationObject.optString("locationName");
                                    String locationImageUrl = locationObject.optString("locationImageUrl");
                                    // The first location whose ID equals the saved one wins. If
                                    // none matches, control falls through to the next setting.
                                    if (selectedLocationId.equals(locationId)) {
                                        this.locationName = locationName;
                                        this.locationImageUrl = locationImageUrl;
                                        displayCarWashServicesView();
                                        return;
                                    }
                                }
                            }
                            // If Car Wash Services Setting "singleWashCheckInAfterMenu" is Enabled and the Saved Location is Known, Skip Showing/Requiring the Car Wash Services Check In Location Screen...
                            String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "singleWashCheckInAfterMenu" );
                            // This repeats the search above with the same saved ID. It can only
                            // change the outcome when skipSingleWashLocationCheck is not "Y",
                            // because otherwise the identical loop has already failed.
                            if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y"))
                            {
                                String selectedLocationId = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_LOCATION_ID", "" );
                                for (int i = 0; i < locations.length(); i++) {
                                    JSONObject locationObject = locations.optJSONObject(i);
                                    String locationId = locationObject.optString("locationId");
                                    String locationName = locationObject.optString("locationName");
                                    String locationImageUrl = locationObject.optString("locationImageUrl");
                                    if (selectedLocationId.equals(locationId)) {
                                        this.locationName = locationName;
                                        this.locationImageUrl = locationImageUrl;
                                        displayCarWashServicesView();
                                        return;
                                    }
                                }
                            }
                        }
                        // If we reached this point, we weren't able to automatically detect the location of the car wash, or we are required to select the location to continue...
                        String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                        // This image view is never added to the layout. It only serves as a
                        // Picasso target, so the loaded drawable can then become the container's
                        // background.
                        final ImageView backgroundImage = new ImageView(view.getContext());
                        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_container);

                        // Wait Until The Background Image View is Ready Before Manipulating it to Display Blur Effect...
                        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage,
                                new Callback() {
                                    @Override
                                    public void onSuccess() {

                                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString( "viewBackgroundImageBlur" );
                                        // True when the setting is empty or "Y", so blurring is on
                                        // by default. Only another value such as "N" uses the
                                        // image as loaded.
                                        if( viewBackgroundImageBlur.isEmpty() || ( !viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y") ) ){

                                            try {

                                                // Convert To Bitmap
                                                Bitmap bitmap = ( (BitmapDrawable) backgroundImage.getDrawable() ).getBitmap();
                                                // Shrink Height and Width
                                                int shrunkWidth = (int) ( bitmap.getWidth() * 0.25 );
                                                // Blurring a quarter-size copy is cheaper and blurs
                                                // more strongly relative to the image. For example,
                                                // a 1000x800 bitmap becomes 250x200. The (int) cast
                                                // truncates, so 1001 wide gives 250.
                                                int shrunkHeight = (int) ( bitmap.getHeight() * 0.25 );
                                                bitmap = Bitmap.createScaledBitmap( bitmap, shrunkWidth, shrunkHeight, false );
                                                // Blur Image
                                                bitmap = AppManager.getInstance().blurImage( bitmap );
                                                // Enlarge Height and Width
                                                int expandedWidth = (int) ( bitmap.getWidth() * 4.0 );
                                                // Scaling by 4 restores roughly the original size:
                                                // 250x200 returns to 1000x800. A 1001-pixel width
                                                // comes back as 1000, because of the earlier
                                                // truncation.
                                                int expandedHeight = (int) ( bitmap.getHeight() * 4.0 );
                                                // The filter flag is false, so the enlargement uses
                                                // nearest-neighbour sampling.
                                                bitmap = Bitmap.createScaledBitmap( bitmap, expandedWidth, expandedHeight, false );
                                                backgroundImage.setImageBitmap( bitmap );
                                                frameLayout.setBackground( backgroundImage.getDrawable() );

                                            } catch ( OutOfMemoryError oome ){
                                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                                                // setImageBitmap only runs after every allocation
                                                // succeeds. If memory runs out partway, the view
                                                // still holds Picasso's unblurred drawable, and that
                                                // is used instead.
                                                frameLayout.setBackground( backgroundImage.getDrawable() );
                                            }

                                        } else {

                                            frameLayout.setBackground( backgroundImage.getDrawable() );
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        Log.i("INFO", "Failed to Load Background Image with Picasso..." );
                                    }
                                });

                        // Unlike most lookups here, this one is required: a missing
                        // "carwashservices" object or logo URL throws the caught JSONException
                        // before any button is wired.
                        String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject( "carwashservices" ).getString( "carWashLogoImageUrl" );
                        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
                        Picasso.with( context ).load( carWashLogoImageUrl ).into( appLogoImage );

                        locationNoticeText = (TextView) view.findViewById( R.id.text_car_wash_services_check_in_location_notice );
                        locationImage = (ImageView) view.findViewById( R.id.img_car_wash_services_location );
                        userConfirmationText = (TextView) view.findViewById( R.id.text_car_wash_services_check_in_user_confirmation );
                        checkInButton = (Button) view.findViewById( R.id.button_car_wash_services_check_in );
                        yesButton = (Button) view.findViewById( R.id.button_car_wash_services_check_in_yes );
                        noButton = (Button) view.findViewById( R.id.button_car_wash_services_check_in_no );
                        infoMessageText = (TextView) view.findViewById( R.id.text_car_wash_services_check_in_info_message );

                        // Obtained through the application singleton rather than the activity, so
                        // it does not depend on the fragment being attached.
                        locationManager = (LocationManager) AppManager.getInstance().getSystemService( Context.LOCATION_SERVICE );
                        // Built here but registered only by requestCurrentLocation. It handles the
                        // first update it receives, then unregisters itself.
                        locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                Log.i( "INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]" );

                                // Determine If We Are Close to Any Wash Locations in Our List of Stored Locations

                                final JSONArray locations = AppManager.getInstance().appContent.optJSONArray( "locations" );
                                // These hold the values of the location being examined. Because
                                // the loop breaks right after a match, they end up describing the
                                // matching location; without a match they describe the last one
                                // examined.
                                String bestLocationId = null;
                                String comingSoon = "N";
                                String detectionRadiusMeters = "";
                                boolean locationFound = false;
                                for( int i = 0; i < locations.length(); i++ )
                                {
                                    JSONObject locationObject = locations.optJSONObject( i );
                                    String latitude = locationObject.optString( "latitude" );
                                    String longitude = locationObject.optString( "longitude" );
                                    bestLocationId = locationObject.optString( "locationId" );
                                    String locationName = locationObject.optString( "locationName" );
                                    comingSoon = locationObject.optString( "comingSoon" );
                                    detectionRadiusMeters = locationObject.optString( "detectionRadiusMeters" );
                                    final String locationImageUrl = locationObject.optString( "locationImageUrl" );

                                    // Locations missing latitude, longitude or radius are skipped.
                                    // The present values must be numeric text, since
                                    // Double.valueOf and Float.valueOf throw NumberFormatException
                                    // otherwise.
                                    if( !latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty() ) {

                                        // The provider name is irrelevant; only the coordinates
                                        // are used by distanceTo.
                                        Location destinationLocation = new Location("");
                                        destinationLocation.setLatitude(Double.valueOf(latitude));
                                        destinationLocation.setLongitude(Double.valueOf(longitude));

                                        // distanceTo returns the distance in meters between the
                                        // two coordinates on the WGS84 ellipsoid.
                                        float distanceInMeters = location.distanceTo(destinationLocation);

                                        Log.i( "INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceInMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]" );

                                        // The first location in array order within its own radius
                                        // wins, not the nearest one. For example, with a radius of
                                        // "150" and a distance of 120.4 this matches, while 150.1
                                        // does not.
                                        if (distanceInMeters <= Float.valueOf(detectionRadiusMeters)) {

                                            CarWashServicesFragment.this.locationName = locationName;
                                            CarWashServicesFragment.this.locationImageUrl = locationImageUrl;
                                            Log.i( "INFO", "Success! We Are Close to Location [" + locationName + "]..." );
                                            // runOnUiThread runs the block at once when already on
                                            // the main thread, or posts it there otherwise.
                                            // Without an activity the method is called directly.
                                            // locationImageUrl is final so the Runnable can
                                            // capture it.
                                            if( getActivity() != null ) {

                                                getActivity().runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // This Code Block Will Run Only if We Are Close to a Location
                                                        Log.i("INFO", "Inside Run Method...");

                                                        // Display Location Image for Matching Location
                                                        displayLocationDetails(locationImageUrl);
                                                    }
                                                });

                                            } else {
                                                // Display Location Image for Matching Location
                                                displayLocationDetails(locationImageUrl);
                                            }
                                            // We Found the Location, So Break Out of Loop...
                                            locationFound = true;
                                            break;
                                        }
                                    }
                                }

                                // No Location Was Within Its Detection Radius
                                if( !locationFound )
                                {
                                    // Clears the values left over from the last location examined.
                                    // Without this, a failed search would be treated as a match on
                                    // that location.
                                    bestLocationId = null;
                                    comingSoon = "N";
                                }

                                if( bestLocationId != null )
                                {
                                    // A "coming soon" match shows the notice and calls
                                    // refreshView. That hides the details just displayed and
                                    // leaves the saved location ID unchanged.
                                    if( comingSoon.equals("Y") )
                                    {
                                        AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
                                        alertDialog.setTitle( "Sorry!" );
                                        alertDialog.setMessage( "This location is not yet available in the app but it will be soon. Please stay tuned!" );
                                        alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick( DialogInterface dialog, int which ) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();

                                        // Return to Original View
                                        refreshView();

                                    } else {

                                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
                                        String existingLocationId = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_LOCATION_ID", "" );

                                        // Only a location that differs from the saved one, with an
                                        // activity still attached, triggers the save and reloads.
                                        // Checking in again at the same location leaves the YES/NO
                                        // view up with nothing reloaded.
                                        if( getActivity() != null && !existingLocationId.equals( bestLocationId ) )
                                        {
                                            // Save Location ID in Shared Preferences
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString( "com.zenvemex.AllPaws.KEY_LOCATION_ID", bestLocationId );
                                            // commit writes synchronously and returns, so the new
                                            // ID is stored before the activity calls below run.
                                            editor.commit();

                                            // A Stripe customer is created only when a publishable
                                            // key is configured; an empty key skips it.
                                            if( !AppManager.getInstance().getStripePublishableKey().isEmpty() )
                                            {
                                                AppManager.getInstance().createStripeCustomerId();
                                            }

                                            // Set the New Location ID in the OneSignal Tags...
                                            try {
                                                // The OneSignal tag "locationId" is overwritten with
                                                // the new value. A JSON error here is only logged
                                                // and does not stop the activity updates that
                                                // follow.
                                                JSONObject tags = new JSONObject();
                                                tags.put( "locationId", bestLocationId );
                                                OneSignal.sendTags( tags );
                                            } catch( JSONException jsonException ){

                                                Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
                                            }

                                            // Save the Location ID
                                            ((BaseActivity) getActivity()).saveLocationId( bestLocationId );

                                            // Retrieve the Latest App Content for the New Location ID...
                                            ((BaseActivity) getActivity()).getAppContent( "com.zenvemex.AllPaws.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES" );

                                            // Retrieve the Latest Menu Items for the New Location ID...
                                            ((BaseActivity) getActivity()).getMenuItems( "com.zenvemex.AllPaws.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES" );

                                            // Retrieve the Latest Push Notification History...
                                            ((BaseActivity) getActivity()).getPushNotificationHistory();
                                        }
                                    }

                                } else {

                                    // The context field is cleared in onDetach, so a fix that
                                    // arrives after detaching falls back first to the activity and
                                    // then to the application, in which case the alert is skipped.
                                    Context alertContext = CarWashServicesFragment.this.context;
                                    if( alertContext == null )
                                    {
                                        if( getActivity() == null ) {
                                            alertContext = AppManager.getInstance();
                                        } else {
                                            alertContext = getActivity();
                                        }
                                    }
                                    AlertDialog alertDialog = new AlertDialog.Builder( alertContext ).create();
                                    alertDialog.setTitle( "Sorry!" );
                                    alertDialog.setMessage( "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app." );
                                    alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    // Showing a dialog needs an activity window. If only the
                                    // application context is available, the dialog is created but
                                    // never shown, while the view is still reset below.
                                    if( alertContext instanceof Activity ) {
                                        alertDialog.show();
                                    }

                                    // Return to Original View
                                    refreshView();
                                }

                                // No Need to Continue Updating The Location Since We Already Have the Result...
                                locationManager.removeUpdates( locationListener );
                            }

                            // Provider state changes are not acted on. The view stays in its
                            // "Requesting Location..." state until an update arrives.
                            @Override
                            public void onProviderDisabled( String provider ) {
                                // Ignore
                            }

                            @Override
                            public void onProviderEnabled( String provider ) {
                                // Ignore
                            }

                            @Override
                            public void onStatusChanged( String provider, int status, Bundle extras ) {
                                // Ignore
                            }
                        };

                        // Each tap repeats the permission and settings checks, so changes made in
                        // system settings take effect on the next tap.
                        checkInButton.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {

                                // User Tapped on "CHECK IN" Button...

                                Log.i("INFO", "Pressed CHECK IN...");

                                // Pressed Button Sound
                                v.playSoundEffect( SoundEffectConstants.CLICK );

                                // Get Current Location Coordinates
                                requestCurrentLocation();
                            }
                        } );

                        // YES confirms the detected location. A pending automatic QR-code order is
                        // continued; otherwise the flow goes to service selection with the name
                        // and image URL saved by the listener's match.
                        yesButton.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {

                                // User Tapped on "YES" Button...

                                Log.i("INFO", "Pressed YES...");

                                // Pressed Button Sound
                                v.playSoundEffect( SoundEffectConstants.CLICK );

                                // Continue the QR Code Automatic Order after User Check-In
                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
                                String qrCodeAutomaticOrderReferenceId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                                // Safety Check to Ensure Automatic QR Code Information Exists Before Proceeding...
                                if( !qrCodeAutomaticOrderReferenceId.isEmpty() ) {

                                    // Save Purchase Check-In time to SharedPreferences
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // A wall-clock check-in time in milliseconds since the epoch,
                                    // written synchronously before navigating away.
                                    editor.putLong( "com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() );
                                    editor.commit();

                                    String qrCodeAutomaticProgramId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                                    String qrCodeAutomaticProgramName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                                    String qrCodeAutomaticPosType = sharedPreferences.getString( "com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "" );

                                    HashMap<String,String> navigationValues = new HashMap<>();
                                    // Unlike the timer path in onViewCreated, no transaction ID is
                                    // passed; only the order reference, program and POS type.
                                    navigationValues.put( "com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID", qrCodeAutomaticOrderReferenceId );
                                    navigationValues.put( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", qrCodeAutomaticProgramId );
                                    navigationValues.put( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", qrCodeAutomaticProgramName );
                                    navigationValues.put( "com.zenvemex.AllPaws.KEY_POS_TYPE", qrCodeAutomaticPosType );
                                    ((TabsActivity) getActivity()).displayFragment( "CarWashServicesQrCodeAutomatic", "", false, navigationValues );

                                } else {
                                    // QR Code Automatic Information does Not Exist, so let's continue to display the Single Wash Car Wash Services Screen...
                                    displayCarWashServicesView();
                                }
                            }
                        } );

                        // NO shows the not-close-enough alert and resets to the Check In button. A
                        // location ID already saved by the listener for this match is kept.
                        noButton.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {

                                // User Tapped on "NO" Button...

                                Log.i("INFO", "Pressed NO...");

                                // Pressed Button Sound
                                v.playSoundEffect( SoundEffectConstants.CLICK );

                                AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
                                alertDialog.setTitle( "Sorry!" );
                                alertDialog.setMessage( "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app." );
                                alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();

                                // Return to Original View
                                refreshView();
                            }
                        } );

                        // Fonts are applied first, then refreshView sets the initial visibility,
                        // texts and colors of the check-in state.
                        AppManager.getInstance().configureActionButtonFont( context, checkInButton );
                        AppManager.getInstance().configureActionButtonFont( context, yesButton );
                        AppManager.getInstance().configureActionButtonFont( context, noButton );
                        refreshView();

                        // optJSONObject returns null if "googlereviews" is absent, so that object
                        // must exist. A non-empty Google URL selects the Google prompt; otherwise
                        // the Yelp prompt is used.
                        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
                        if( !googleReviewsUrl.isEmpty() )
                        {
                            GoogleReviewsManager grm = new GoogleReviewsManager( this, context );
                            grm.checkDisplayGoogleReviewsRatingsPrompt();

                        } else {

                            YelpReviewManager yrm = new YelpReviewManager( this, context );
                            yrm.checkDisplayYelpRatingsPrompt();
                        }
                    }
                }
            }

        } catch( JSONException jsonException ){

            // JSON Exception Occurred... Stop Function Execution...
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops location callbacks once the views they update are gone. The null check covers
        // every branch that never built the listener.
        if( locationManager != null && locationListener != null ) {
            locationManager.removeUpdates( locationListener );
        }
    }

    @Override
    public void onDetach() {

        Log.i( "INFO", "Inside CarWashServicesFragment onDetach..." );

        super.onDetach();

        // Cleared after super.onDetach. Callbacks that arrive later see null, which the no-match
        // branch of the listener falls back from.
        context = null;
    }

    /**
     * android.app.Fragment has no back-press callback of its own, so a host must call this public
     * method. getView must be non-null at that point.
     */
    public void onBackPressed() {

        Log.i( "INFO", "On Back Pressed... [" + this.toString() + "]" );

        // Play Back Button Sound
        getView().playSoundEffect( SoundEffectConstants.CLICK );

        ( (TabsActivity)getActivity() ).displayFragment( "HomeDashboard", "", false, null );
    }

    /**
     * Returns the screen to its initial check-in state and re-reads the styles each time. It runs
     * at setup, after a coming-soon or no-match result, and after NO.
     */
    private void refreshView()
    {
        Log.i( "INFO", "Refresh View..." );

        locationNoticeText.setVisibility( View.GONE );
        locationImage.setVisibility( View.GONE );
        userConfirmationText.setVisibility( View.GONE );
        yesButton.setVisibility( View.GONE );
        noButton.setVisibility( View.GONE );

        checkInButton.setVisibility( View.VISIBLE );
        infoMessageText.setVisibility( View.VISIBLE );

        String checkInText = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "singleWashCheckInButtonTitle" );
        // An empty setting falls back to the built-in title, and the button is re-enabled after
        // requestCurrentLocation disabled it.
        if( checkInText.isEmpty() )
        {
            checkInText = "Check In";
        }
        checkInButton.setEnabled( true );
        checkInButton.setText( checkInText );

        String infoMessage = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "singleWashCheckInMessage" );
        if( infoMessage.isEmpty() )
        {
            infoMessage = "Tap below when\nyou are ready\nto start your wash!";
        }

        // Set Check In Info Message Text
        infoMessageText.setText( infoMessage );

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "carWashMembershipTextColor" );
        // Only values containing "rgb" are parsed by getColorWithRGB; any other format is ignored
        // and the layout colors stay.
        if( !carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf( "rgb" ) >= 0 )
        {
            int carWashMembershipTextRgbColor = AppManager.getInstance().getColorWithRGB( carWashMembershipTextColor );
            // Set Message Text Color
            locationNoticeText.setTextColor( carWashMembershipTextRgbColor );
            userConfirmationText.setTextColor( carWashMembershipTextRgbColor );
        }

        // Set Check In Info Message Background Color
        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "singleWashCheckInMessageBackgroundColor" );
        if( !singleWashCheckInMessageBackgroundColor.isEmpty() && singleWashCheckInMessageBackgroundColor.indexOf( "rgb" ) >= 0 )
        {
            int messageBackgroundRgbColor = AppManager.getInstance().getColorWithRGB( singleWashCheckInMessageBackgroundColor );

            // Set Message Background Color
            GradientDrawable messageBackgroundDrawable = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels for the current screen density.
            messageBackgroundDrawable.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue( 8 ) );
            messageBackgroundDrawable.setShape( GradientDrawable.RECTANGLE );
            messageBackgroundDrawable.setColor( messageBackgroundRgbColor );
            infoMessageText.setBackground( messageBackgroundDrawable );
        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "buttonEnabledBackgroundColorTopLeft" );
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "buttonEnabledBackgroundColorBottomRight" );

        // Determine if Car Wash Membership Button Color Exists...
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "carWashMembershipButtonColor" );
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "carWashMembershipActionButtonColor" );

        boolean buttonCustomColorTopLeftExists = false;
        boolean buttonCustomColorBottomRightExists = false;

        // A value counts only if it contains "rgb". The extra checks also reject a literal "null"
        // string, which a JSON null can come back as.
        if( buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && ( buttonEnabledBackgroundColorTopLeft.indexOf( "rgb" ) >= 0 ) ) {

            buttonCustomColorTopLeftExists = true;
        }

        if( buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && ( buttonEnabledBackgroundColorBottomRight.indexOf( "rgb" ) >= 0 ) ) {

            buttonCustomColorBottomRightExists = true;
        }

        // Set Custom Car Wash Membership Button Colors if Supplied...
        if( buttonCustomColorTopLeftExists && buttonCustomColorBottomRightExists )
        {
            int buttonRgbTopLeftEnabledColor = AppManager.getInstance().getColorWithRGB( buttonEnabledBackgroundColorTopLeft );
            int buttonRgbBottomRightEnabledColor = AppManager.getInstance().getColorWithRGB( buttonEnabledBackgroundColorBottomRight );

            // Set Button Background Color
            GradientDrawable.Orientation buttonEnabledOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
            int[] buttonEnabledColors = { buttonRgbTopLeftEnabledColor, buttonRgbBottomRightEnabledColor };
            GradientDrawable buttonEnabledDrawable = new GradientDrawable( buttonEnabledOrientation, buttonEnabledColors );
            buttonEnabledDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonEnabledDrawable.setShape(GradientDrawable.RECTANGLE);

            // Both buttons share this one drawable instance.
            checkInButton.setBackground( buttonEnabledDrawable );
            yesButton.setBackground( buttonEnabledDrawable );

        } else if( !carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf( "rgb" ) >= 0 ) {

            int buttonRgbColor = AppManager.getInstance().getColorWithRGB( carWashMembershipActionButtonColor );

            // Set Button Background Color
            GradientDrawable buttonDrawable = new GradientDrawable();
            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonDrawable.setColor( buttonRgbColor );

            checkInButton.setBackground( buttonDrawable );
            yesButton.setBackground( buttonDrawable );

        } else if( !carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf( "rgb" ) >= 0 ) {

            int buttonRgbColor = AppManager.getInstance().getColorWithRGB( carWashMembershipButtonColor );

            // Set Button Background Color
            GradientDrawable buttonDrawable = new GradientDrawable();
            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonDrawable.setColor( buttonRgbColor );

            checkInButton.setBackground( buttonDrawable );
            yesButton.setBackground( buttonDrawable );
        }
    }

    /**
     * Passes the current name and image URL fields as navigation data. Each caller sets them just
     * before calling, from content, the saved ID or a radius match.
     */
    private void displayCarWashServicesView()
    {
        Log.i( "INFO", "Display Car Wash Services View..." );
        HashMap<String,String> navigationData = new HashMap<>();
        navigationData.put( "com.zenvemex.AllPaws.KEY_LOCATION_NAME", locationName );
        navigationData.put( "com.zenvemex.AllPaws.KEY_LOCATION_IMAGE_URL", locationImageUrl );
        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectService", "", false, navigationData );
    }

    /**
     * Exactly the reverse of refreshView's visibility settings. The placeholder drawable shows
     * until Picasso finishes loading the image.
     */
    private void displayLocationDetails( String locationImageUrl )
    {
        Log.i( "INFO", "Display Location Details..." );

        locationNoticeText.setVisibility( View.VISIBLE );
        locationImage.setVisibility( View.VISIBLE );
        userConfirmationText.setVisibility( View.VISIBLE );
        yesButton.setVisibility( View.VISIBLE );
        noButton.setVisibility( View.VISIBLE );

        checkInButton.setVisibility( View.GONE );
        infoMessageText.setVisibility( View.GONE );

        Picasso.with( context ).load( locationImageUrl ).placeholder( R.drawable.car_wash_location_loading ).into( locationImage );
    }

    /**
     * Checks run in order: permission, then location services, then high-accuracy mode. Only when
     * all pass are updates requested; each failure leads to its own prompt, and a granted
     * permission re-enters this method from onRequestPermissionsResult.
     */
    private void requestCurrentLocation()
    {
        Log.i( "INFO", "Request Current Location..." );

        // Verify Permissions and Location Services Enabled
        boolean grantedAccessFineLocationPermission = false;
        // Check for GPS Permission
        if( Build.VERSION.SDK_INT < 23 ) {
            // No Need to Check for Manifest Permissions
            grantedAccessFineLocationPermission = true;

        } else if( ContextCompat.checkSelfPermission( AppManager.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {

            grantedAccessFineLocationPermission = true;

        } else {
            // No permission given.
            grantedAccessFineLocationPermission = false;
        }

        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i( "INFO", "ACCESS_FINE_LOCATION Permission Granted [" + grantedAccessFineLocationPermission + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]" );

        if( grantedAccessFineLocationPermission ) {

            if( locationServicesAvailable ) {

                if( highAccuracyLocationModeEnabled ) {

                    // Start Updating Current Location
                    locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, locationListener );
                    locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener );

                    infoMessageText.setText( "Requesting Location..." );
                    // Disabling the button prevents repeated registration while waiting;
                    // refreshView re-enables it.
                    checkInButton.setEnabled( false );

                } else {

                    displayLocationModeHighAccuracyAlert();
                }

            } else {

                displayLocationServicesAvailableAlert();
            }

        } else {

            String[] permissions = new String[1];
            permissions[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;
            // The result arrives in this fragment's onRequestPermissionsResult, which matches on
            // the same request code 10000.
            requestPermissions( permissions, 10000 );
        }
    }

    /**
     * From API 19 it reads LOCATION_MODE, and any mode other than off counts. If the setting
     * cannot be read, the mode stays off and the result is false. Older versions count any
     * non-empty allowed-provider list.
     */
    private boolean isLocationServicesAvailable()
    {
        boolean locationServicesAvailable = false;
        if( Build.VERSION.SDK_INT >= 19 ) {

            int locationMode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = android.provider.Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (android.provider.Settings.SettingNotFoundException se) {
                Log.e("ERROR", "Error Getting Location Mode [" + se.getMessage() + "]");
            }
            if( locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF ) {

                // At least one location setting has been enabled (we are not concerned with having both enabled)
                locationServicesAvailable = true;
            }

        } else {

            String locationProviders = android.provider.Settings.Secure.getString( AppManager.getInstance().getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
            Log.i( "INFO", "Location Providers Found [" + locationProviders + "]" );

            if( !TextUtils.isEmpty( locationProviders ) )
            {
                locationServicesAvailable = true;
            }
        }

        Log.i( "INFO", "Location Services Available [" + locationServicesAvailable + "]" );
        return locationServicesAvailable;
    }

    /**
     * From API 19 only LOCATION_MODE_HIGH_ACCURACY passes, so battery-saving or device-only modes
     * lead to the settings alert. Below 19 any allowed provider counts, the same test as
     * isLocationServicesAvailable.
     */
    private boolean isHighAccuracyLocationModeEnabled()
    {
        boolean highLocationMode = false;
        if( Build.VERSION.SDK_INT >= 19 ) {

            int locationMode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = android.provider.Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (android.provider.Settings.SettingNotFoundException se) {
                Log.e("ERROR", "Error Getting Location Mode [" + se.getMessage() + "]");
            }

            // The first comparison adds nothing, since HIGH_ACCURACY already differs from OFF.
            if( ( locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF ) && ( locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ) ) {

                // High Accuracy (GPS + Network) Location Mode is Enabled
                highLocationMode = true;
            }

        } else {

            String locationProviders = android.provider.Settings.Secure.getString( AppManager.getInstance().getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
            Log.i( "INFO", "Location Providers Found [" + locationProviders + "]" );

            if( !TextUtils.isEmpty( locationProviders ) )
            {
                highLocationMode = true;
            }
        }

        Log.i( "INFO", "High Accuracy Location Mode Enabled [" + highLocationMode + "]" );
        return highLocationMode;
    }

    /**
     * Dismissing opens the system location settings screen; startActivity needs the fragment to
     * still be attached.
     */
    private void displayLocationServicesAvailableAlert()
    {
        Log.i( "INFO", "Display Location Services Available Alert..." );

        AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity( new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
                    }
                });
        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode. Like the services alert, its button
     * opens location settings.
     */
    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i( "INFO", "Display Location Mode High Accuracy Alert..." );

        AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity( new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        Log.i( "INFO", "Got Request Permission Result" );

        // Only request code 10000, sent by requestCurrentLocation, is handled; other codes are
        // passed to super and otherwise ignored.
        if( requestCode == 10000 ) {

            // An empty results array counts as denied, as does any result other than
            // PERMISSION_GRANTED.
            if( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {

                // Permission Was Granted
                Log.i( "INFO", "Permission for ACCESS_FINE_LOCATION Granted" );

                // Re-runs the whole check chain, so location services and high-accuracy mode are
                // still verified before updates start.
                requestCurrentLocation();

            } else {

                // If It was Denied, We Display an Alert and Provide a Link to Open System Settings
                Log.i( "INFO", "Permission for ACCESS_FINE_LOCATION Denied" );

                // The denial alert's button opens the system location settings screen.
                AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
                alertDialog.setTitle( "Cannot Access Your Location" );
                alertDialog.setMessage( "We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry." );
                alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                dialog.dismiss();
                                startActivity( new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
                            }
                        } );
                alertDialog.show();
            }
        }
    }
}
