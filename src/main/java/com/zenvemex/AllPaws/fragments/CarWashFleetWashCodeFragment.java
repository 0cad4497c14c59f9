/*
 * Shows a fleet-account wash code (and optionally a barcode image) and follows the pre-authorized
 * transaction until the server reports it complete. onViewCreated merges the fragment arguments
 * with the state saved in SharedPreferences, builds the UI and, when no saved code exists, asks
 * the server for a new one through getCarWashCodeFleet. A successful response sets the shared
 * fields, redraws through refreshView, saves the same fields to preferences and starts a
 * 1.5-second polling Timer when a transaction id came back. Each poll goes through
 * getTransactionStatus to processTransactionStatusUpdate, which stops the timer and re-enables the
 * Finished button once the server reports "transactionComplete" as "Y". Finishing clears the saved
 * state and returns to the check-in fragment.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the framework android.app.Fragment, so lifecycle callbacks come from the platform Fragment
 * class and not from a support library. The s-prefixed String fields hold the current session:
 * they are filled from arguments, then from preferences, then from the server response, and
 * refreshView only draws whatever they currently hold.
 */
public class CarWashFleetWashCodeFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; dialogs, Picasso and animations use it, and the
     * status-timer start after a server response requires it to be non-null.
     */
    Context context;
    TextView programName;
    TextView thankYou;
    TextView companyNameText;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;
    /**
     * Non-null exactly while status polling is active; processTransactionStatusUpdate tests it so
     * that responses arriving after stopStatusCheckTimer are ignored.
     */
    Timer timer;
    /**
     * Milliseconds since the epoch when the code was generated; 0 means unknown, which hides the
     * "Created on" label in refreshView.
     */
    long washCodeTimestampUTC;

    /**
     * Brightness read in onStart before it may be raised to full, so that onStop can put the
     * window back to it.
     */
    float currentScreenBrightness;
    /**
     * Shows the placeholder "....." until a stored or freshly fetched code replaces it.
     */
    String sWashCode;
    String sBarcodeValue; // -> Use this barcode value for top screen barcode
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * A non-empty value means a transaction is pending: the Finished button stays disabled and the
     * status timer runs until the transaction completes.
     */
    String sPreAuthorizationTransactionId;
    String sPosType; // -> POS Type (i.e., if display a barcode, treat differently for DRB, ICS, Washify, etc.)
    String sBarcodeType; // -> Barcode Type (i.e., code39, qrcode, etc.)
    String sBarcodePercentWidth; // -> Barcode percent width (i.e. 0.9 = 90% of screen width)

    /**
     * Both attach overloads route to onAttachToContext because older platform levels call only the
     * Activity form and newer ones call the Context form, which may itself call the Activity form;
     * setting the same field twice does no harm.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is set, shared by both attach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
    }

    /**
     * Builds the screen in a fixed order: defaults, then argument values, then saved values (which
     * win when a saved code exists), then the UI, then refreshView, then a network fetch only if
     * nothing was saved. Moving refreshView above the field setup would draw stale or null values.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        // Logo
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        // The logo URL comes from the "carwashfleet" block of the app content JSON; Picasso loads
        // it asynchronously into the header image.
        ImageView appLogoImageView = (ImageView)v.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageView);

        programName = (TextView)v.findViewById(R.id.text_car_wash_fleet_program_name);
        // Placeholder shown until a real code is known; onViewCreated overwrites it only when a
        // saved code exists.
        sWashCode = ".....";

        // Defaults apply when the argument map is missing or lacks a key: no POS type, Code39
        // barcodes and 90% of screen width.
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // The arguments carry a HashMap under "BUNDLE_PARAMETERS_MAP". For the three optional keys
        // a null lookup keeps the default; for example, a map without KEY_BARCODE_TYPE leaves
        // sBarcodeType as "code39".
        HashMap<String,String> hmapBundleParameters = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (hmapBundleParameters != null) {
            sCarWashServiceId = hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
            sPosType = hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_POS_TYPE") == null ? "" : hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_POS_TYPE");
            sBarcodeType = hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_BARCODE_TYPE") == null ? "code39" : hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH");
        }
        // Reads every value a previous session may have saved. The defaults used here ("" for the
        // code, 0 for the timestamp, "code39" and "0.9") match the defaults set above.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String sStoredWashCode = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET", "");
        String sStoredBarcodeValue = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_FLEET", "");
        long storedWashCodeTimestampUTC = sharedPreferences.getLong("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        String sStoredCarWashServiceId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", "");
        String sStoredCarWashProgramId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", "");
        String sStoredCarWashProgramName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", "");
        String sStoredPreAuthorizationTransactionId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_TRANSACTION_ID", "");
        String sStoredPosType = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        String sStoredBarcodeType = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
        String sStoredBarcodePercentWidth = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");
        // A non-empty saved code means a session is being resumed, so every saved value replaces
        // its argument counterpart, even where the argument map held a different program. An empty
        // saved code leaves the argument values and triggers a fresh fetch further below.
        if (!sStoredWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sStoredWashCode + "], Program ID [" + sStoredCarWashProgramId + "], Program Name [" + sStoredCarWashProgramName + "]");
            sWashCode = sStoredWashCode;
            sBarcodeValue = sStoredBarcodeValue;
            washCodeTimestampUTC = storedWashCodeTimestampUTC;
            sCarWashServiceId = sStoredCarWashServiceId;
            sCarWashProgramId = sStoredCarWashProgramId;
            sCarWashProgramName = sStoredCarWashProgramName;
            sPreAuthorizationTransactionId = sStoredPreAuthorizationTransactionId;
            sPosType = sStoredPosType;
            sBarcodeType = sStoredBarcodeType;
            sBarcodePercentWidth = sStoredBarcodePercentWidth;

            // A resumed session with a saved transaction id resumes polling immediately, before
            // the UI has been drawn.
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        // Update UI
        thankYou = (TextView)v.findViewById(R.id.text_car_wash_fleet_thank_you);
        washCodeValue = (TextView)v.findViewById(R.id.text_car_wash_fleet_wash_code);
        washCodeTimestamp = (TextView)v.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);
        barcodeImageViewTopScreen = (ImageView)v.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);
        // The barcode image is shown only when the styles flag "displayWashBarcode" is exactly
        // "Y"; any other value, including a missing one, collapses the view with GONE so it takes
        // no space.
        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int displayBarcodeVisibility = !sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y") ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(displayBarcodeVisibility);

        // For ICS/DRB/??? integration, barcode image may not display if mobile device can't access barcode printer... Default instructions to have cashier enter barcode manually on ICS
        TextView instructionsTextView = (TextView)v.findViewById(R.id.text_car_wash_fleet_instructions);
        // The time-charge instruction is set first, so a matching POS-type branch below replaces
        // it; for example, time charge "Y" with POS type "drb" ends with the drb text.
        if (hmapBundleParameters != null && "Y".equals(hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_TIME_CHARGE"))) {
            instructionsTextView.setText("Please have the cashier scan this code");
        }
        // Each known POS type gets its own instruction text plus a wash code font of 30 dp,
        // converted to pixels and applied with COMPLEX_UNIT_PX. An empty or unknown POS type keeps
        // the layout's instruction text and font size.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructionsTextView.setText("Scan or enter this wash code");
            // Increase wash code font size
            float fontSizeInSp = AppManager.getInstance().getPixelValueFromDpValue(30);
            // The size was already converted to pixels, so the unit must be PX; passing it as SP
            // would scale it a second time.
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInSp);
        }
        else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // Check custom instructions style
            String icsInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            // A custom ICS instruction from the styles JSON wins; an empty value falls back to the
            // built-in sentence.
            if (icsInstructions.isEmpty()) {
                icsInstructions = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            }
            instructionsTextView.setText(icsInstructions);
            float fontSizeInSp = AppManager.getInstance().getPixelValueFromDpValue(30);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInSp);
        }
        else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructionsTextView.setText("Scan barcode at top of screen or enter this wash code");
            // Increase wash code font size
            float fontSizeInSp = AppManager.getInstance().getPixelValueFromDpValue(30);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInSp);
        }
        else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructionsTextView.setText("Scan barcode at top of screen");
            float fontSizeInSp = AppManager.getInstance().getPixelValueFromDpValue(30);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInSp);
        }
        else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructionsTextView.setText("Please scan or enter code at kiosk");
            float fontSizeInSp = AppManager.getInstance().getPixelValueFromDpValue(30);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInSp);
        }

        // Company name
        String companyName = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("companyName");
        companyNameText = (TextView)v.findViewById(R.id.text_car_wash_fleet_company_name);
        // An empty company name gives "Fleet Account"; a name such as "Acme" gives "Fleet Account
        // (Acme)".
        String companyNameTitle = companyName.isEmpty() ? "Fleet Account" : "Fleet Account (" + companyName + ")";
        companyNameText.setText(companyNameTitle);

        finishedButton = (Button)v.findViewById(R.id.button_car_wash_fleet_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                // Play select button sound
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Program id "vacuum" skips the confirmation dialog and goes straight to check-in
                // after clearing the saved state; every other program asks first. This is an exact
                // equals, unlike the contains test used for the review counters.
                if (sCarWashProgramId.equals("vacuum")) {
                    resetStoredParameters();
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                }
                else {
                    // Display alert to confirm the user has used the wash code
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // The title and message can be overridden through the styles JSON; an empty
                    // value falls back to the built-in text.
                    String alertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    if (alertTitle.isEmpty()) {
                        alertTitle = "Finished Your Wash?";
                    }
                    String alertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    if (alertMessage.isEmpty()) {
                        alertMessage = "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.";
                    }

                    // Setup the alert to display the message
                    alertDialog.setTitle(alertTitle);
                    alertDialog.setMessage(alertMessage);

                    // "No" only dismisses, so the code and saved state stay and the user can
                    // reopen this screen later.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // "Yes" clears the saved state and navigates away through displayNextView.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Go to next page
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Refresh view to display code and barcode(if available)
        refreshView();

        // If there is no wash code, then invoke web service to generate one
        if (sStoredWashCode.isEmpty()) {
            // Only a fresh session fetches a code; a resumed one relies on the values restored
            // above, so reopening the screen does not create a second code.
            getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
        }

        // Customize action button colors
        TextView bottomGreetingsLabel = (TextView)v.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView instructionsLabel = (TextView)v.findViewById(R.id.text_car_wash_fleet_instructions);
        String sActionButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sActionButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String sMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // A gradient color counts as valid only if it is non-null, not the literal text "null",
        // non-empty and contains "rgb". Both corner colors must pass, otherwise the single
        // membership color is tried, and if that also lacks "rgb" the layout background stays.
        boolean isCorrectlyFormattedButtonEnabledBackgroundColorTopLeft = sActionButtonEnabledBackgroundColorTopLeft != null && !"null".equals(sActionButtonEnabledBackgroundColorTopLeft) && !sActionButtonEnabledBackgroundColorTopLeft.isEmpty() && sActionButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0;
        boolean isCorrectlyFormattedButtonEnabledBackgroundColorBottomRight = sActionButtonEnabledBackgroundColorBottomRight != null && !"null".equals(sActionButtonEnabledBackgroundColorBottomRight) && !sActionButtonEnabledBackgroundColorBottomRight.isEmpty() && sActionButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;
        // Two valid colors become a top-to-bottom gradient with 8 dp rounded corners.
        if (isCorrectlyFormattedButtonEnabledBackgroundColorTopLeft && isCorrectlyFormattedButtonEnabledBackgroundColorBottomRight) {
            int colorTopLeft = AppManager.getInstance().getColorWithRGB(sActionButtonEnabledBackgroundColorTopLeft);
            int colorBottomRight = AppManager.getInstance().getColorWithRGB(sActionButtonEnabledBackgroundColorBottomRight);

            int[] selectButtonBackgroundColors = new int[]{colorTopLeft, colorBottomRight};
            GradientDrawable selectButtonGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, selectButtonBackgroundColors);
            selectButtonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // Set rounded corners
            selectButtonGradient.setShape(GradientDrawable.RECTANGLE); // Set default Shape type
            finishedButton.setBackground(selectButtonGradient); // Update background
        }
        else if(!sMembershipButtonColor.isEmpty() && sMembershipButtonColor.indexOf("rgb") >= 0) {
            // Fallback: one solid color with the same 8 dp corners.
            int membershipTieredColor = AppManager.getInstance().getColorWithRGB(sMembershipButtonColor);

            GradientDrawable gradient = new GradientDrawable();
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // Set rounded corners
            gradient.setShape(GradientDrawable.RECTANGLE); // Set default Shape type
            gradient.setColor(membershipTieredColor); // Set default enabled color
            finishedButton.setBackground(gradient); // Update background
        }

        // Initialize animation variables
        final Animation animationLogoZoomIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // The logo slides in from the top, the labels from the left and the Finished button from
        // the bottom; the three animations start together.
        final Animation animationSlideInFromLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation animationBottomButtonZoomIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        // Add animations to elements on Main screen
        appLogoImageView.startAnimation(animationLogoZoomIn);
        bottomGreetingsLabel.startAnimation(animationSlideInFromLeft);
        programName.startAnimation(animationSlideInFromLeft);
        instructionsLabel.startAnimation(animationSlideInFromLeft);
        finishedButton.startAnimation(animationBottomButtonZoomIn);
        // Update action buttons with appropriate font
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // This code added to handle small screens when wash code is very large
        final RelativeLayout layoutCarWashFleetWashCode = (RelativeLayout)v.findViewById(R.id.container_car_wash_fleet_wash_code);
        // View sizes are only known after layout, so the overlap check waits for the first global
        // layout pass.
        ViewTreeObserver viewTreeObserver = layoutCarWashFleetWashCode.getViewTreeObserver();
        // The listener removes itself after its first call, so checkSmallScreenLayout runs once
        // per created view and later layout passes do not repeat it.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                layoutCarWashFleetWashCode.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Raises the window to full brightness while a barcode is shown, which helps scanners read the
     * screen.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");
        super.onStart();

        // Increase the screen brightness
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // The current value is saved whether or not brightness is changed, so onStop always has a
        // value to restore.
        currentScreenBrightness = layoutParams.screenBrightness;
        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Same "Y" test as the barcode visibility, so brightness changes only when the barcode can
        // appear.
        if (!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y")) {
            layoutParams.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Restores the brightness saved in onStart each time the fragment stops, so leaving the screen
     * returns the window to its previous setting.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");
        super.onStop();

        // Reset screen brightness to current value
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Stops polling here, so timer ticks while detached are ended; the later null check on the
     * timer also drops responses already in flight.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");
        super.onDetach();
        context = null;
        stopStatusCheckTimer();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void refreshView() {
        // Redraws everything that depends on session fields, and is called both at setup and after
        // each successful fetch. It may show an old-code alert each time it runs with an old
        // enough timestamp.
        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        // Display barcode (if enabled)
        String sDisplayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // A barcode is requested only when the styles flag is "Y" and a barcode value is known, so
        // the first draw before the server answers loads nothing.
        if (!sDisplayBarcode.isEmpty() && sDisplayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // URLEncoder.encode declares UnsupportedEncodingException, and the catch below also
            // absorbs other runtime errors, so a failure only logs and leaves the image view as it
            // was.
            try {
                // Use Code39 barcode by default
                String sBarcodeImageUrl = "https://www.washservice.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue,"UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                // QR codes come from a different endpoint that takes the app id and the encoded
                // barcode value. Every other barcode type uses the generic URL with codetype set
                // to sBarcodeType.
                if (sBarcodeType.equals("qrcode")) {
                    sBarcodeImageUrl = "https://www.washservice.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + URLEncoder.encode(sBarcodeValue,"UTF-8");
                }
                Log.i("INFO", "Barcode Image URL [" + sBarcodeImageUrl + "]");
                // Picasso shows the loading drawable until the image arrives; the callback runs on
                // the main thread, so view sizes can be changed directly.
                Picasso.with(context).load(sBarcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");
                        // Only widths below 0.9 shrink the image. For example, "0.5" on a
                        // 1080-pixel-wide screen gives (int)(0.5 × 1080) = 540 pixels wide; "0.9"
                        // or larger keeps the layout's width.
                        if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int screenWidth = displayMetrics.widthPixels;
                            int adjustedBarcodeImageWidth = (int)(Double.valueOf(sBarcodePercentWidth) * screenWidth);

                            Log.i("INFO", "Barcode Image... Window Width [" + screenWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + adjustedBarcodeImageWidth + "]");
                            // QR codes are square, so their height is set to the same 540 in the
                            // example above; linear barcodes keep their layout height.
                            barcodeImageViewTopScreen.getLayoutParams().width = adjustedBarcodeImageWidth;
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = adjustedBarcodeImageWidth;
                            }
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }
                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });
            }
            catch (Exception e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }
        Log.i("INFO", "Display Barcode [" + sDisplayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // If pre-authorization was successful for the current wash code... User must alert cashier when wash complete to transfer funds to top-up code account
        boolean canCreateTransaction = true;
        // A pending transaction disables the button: the label becomes "Show Phone to Cashier"
        // when the arguments mark a time charge, otherwise "Start Cleaning". The button is
        // re-enabled only by processTransactionStatusUpdate.
        if (!sPreAuthorizationTransactionId.isEmpty()) {
            // Check if time charge or program charge
            HashMap<String,String> hmapBundleParameters = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // The arguments are read again here, not from a field, so a resumed session takes the
            // time-charge flag from the current arguments and not from preferences.
            if (hmapBundleParameters != null && "Y".equals(hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_TIME_CHARGE"))) {
                finishedButton.setText("Show Phone to Cashier");
            }
            else {
                finishedButton.setText("Start Cleaning");
            }
            canCreateTransaction = false;
        }
        // With no transaction id the button stays enabled and keeps its layout label.
        finishedButton.setEnabled(canCreateTransaction);

        // Zero means no timestamp was ever saved, so the label is hidden; any positive value is
        // shown and checked for age.
        if (washCodeTimestampUTC > 0) {
            // Display last updated timestamp if set (i.e. saved from previous activity and restored on this activity)
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // The pattern gives the day without a leading zero, an abbreviated month, a four-digit
            // year, the literal word "at", then 12-hour time with an AM/PM marker, in the device's
            // default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String sDateTime = sdf.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + sDateTime);

            // Display alert if wash code timestamp is older than 6 hours
            double currentTimestampInSeconds = System.currentTimeMillis();
            // Both sides are milliseconds: 1000 × 60 × 60 × 6 = 21,600,000, which fits in an int
            // before widening to double.
            double sixHoursInSeconds = 1000 * 60 * 60 * 6;
            // A code generated at time T triggers the alert once the clock passes T + 21,600,000
            // ms. Because a fresh fetch stores the current time first, this fires only for
            // restored codes.
            if (currentTimestampInSeconds > (washCodeTimestampUTC + sixHoursInSeconds)) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + sDateTime + "." + "\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampInSeconds + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the bottom edge of the wash code with the top edge of the company name, both
     * relative to their parent, and hides the company name and thank-you text when the code
     * reaches past it.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");
        int yPositionCompanyNameText = companyNameText.getTop();
        int offsetWashCodeText = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Company Name Text Top Y [" + yPositionCompanyNameText + "], Wash Code Bottom Y [" + offsetWashCodeText + "]");
        // The visibility test makes repeated calls harmless; a long code that wraps to extra lines
        // is the case that pushes the bottom edge down.
        if (offsetWashCodeText > yPositionCompanyNameText && companyNameText.getVisibility() == View.VISIBLE) {
            // Overlap... Hide company name text
            thankYou.setVisibility(View.GONE);
            companyNameText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every saved session value with a synchronous commit, so the next onViewCreated sees
     * an empty code and fetches a new one. The review-prompt counters are not touched.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        // Reset Car Wash Parameters
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_FLEET", "");
        editor.putLong("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.zenvemex.AllPaws.KEY_TRANSACTION_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        // The barcode type and width are saved as empty strings, not their defaults; they are only
        // read back while a saved code exists, which never happens after a reset.
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
        editor.commit();
    }

    /**
     * Error dialog with two exits: Cancel returns to check-in and Contact Support opens email or
     * the dialer. Dismissing it in another way leaves the screen as it is.
     */
    private void displayWashCodeErrorAlert(final String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");
        // Fall back to the activity when no context is attached, and show nothing without either
        Context contextToPass = context != null ? context : getActivity();
        if (contextToPass == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(contextToPass).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        // Leaving for check-in does not clear the saved state, but an error response also never
        // saves any, so a fetch error leaves nothing to restore.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Go back to check in view
                ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Open contact option (email or call)
                contactSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * Chooses the channel from the styles "contactUsMethod": exactly "email" opens a send chooser
     * addressed to the configured email, and any other value, including empty, opens the dialer
     * with the configured phone number.
     */
    private void contactSupport() {
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            // Contact via email
            final String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress } );
            // The body starts with blank lines for the user's message, followed by a separator and
            // the device maker, model and OS release to help support.
            String phoneSpecs = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2";
            intent.putExtra(Intent.EXTRA_TEXT, phoneSpecs);
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
        else {
            // Contact via phone call
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    /**
     * Does nothing when a timer already exists, so calls from both the restore path and the fetch
     * path cannot start two pollers.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if (timer == null) {
            timer = new Timer();
            // The task runs on the Timer's own background thread every 1.5 s after a first 1.5 s
            // delay; it only queues a network request, and the response handling moves to the UI
            // thread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // Schedule with Initial delay... (1.5 sec)
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Cancel stops future ticks, and nulling the field turns the processTransactionStatusUpdate
     * guard off for responses still in flight.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Acts only on a completion response; any other reply is ignored and polling continues.
     */
    private void processTransactionStatusUpdate(final JSONObject responseObject) {
        Log.i("INFO", "Process Transaction Status Update");

        // A detached fragment has no activity, so the update is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // The timer check keeps a late response from showing a second dialog after
                    // completion has already stopped polling.
                    if (timer != null && responseObject.optString("transactionComplete").equals("Y")) {
                        String totalAmount = responseObject.optString("totalAmount");
                        // For example, a currency symbol "$" and totalAmount "12.50" produce
                        // "charged $12.50". optString returns an empty string when the field is
                        // missing, so only the symbol would appear.
                        String msg = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount + " for your total wash time. Thank you for your visit!";
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(msg);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Go to next screen
                                displayNextView();
                            }
                        });
                        alertDialog.show();

                        // Stop the timer
                        stopStatusCheckTimer();

                        // Update Finished button
                        finishedButton.setText("Finished");
                        // Re-enables the button that refreshView disabled for the pending
                        // transaction; tapping it now goes through the normal confirmation flow.
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Clears the saved session before switching fragments, so returning to this screen starts a
     * new fetch.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        resetStoredParameters();
        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
    }

    /**
     * Requests a new fleet wash code with a GET whose query string carries app id, location,
     * email, program, service, the local date and the pre-authorization amount from the arguments
     * (empty when absent).
     */
    private void getCarWashCodeFleet(final String programId, String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        // Format date to yyyy-MM-dd
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String userEmail = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        // The date is formatted in the device's time zone, so the server receives the local
        // calendar day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateString = sdf.format(new Date());

        // Stays empty when the arguments lack the amount, which sends "preauthamount=" with no
        // value.
        String preAuthorizationAmount = "";
        HashMap<String,String> hmapBundleParameters = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (hmapBundleParameters != null && hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_PRE_AUTHORIZATION_AMOUNT") != null) {
            preAuthorizationAmount = hmapBundleParameters.get("com.zenvemex.AllPaws.KEY_PRE_AUTHORIZATION_AMOUNT");
        }

        // Only the email is URI-encoded; the other values are appended exactly as stored.
        String URL = "https://www.washservice.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmail) + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + currentDateString + "&preauthamount=" + preAuthorizationAmount;
        Response.Listener<JSONObject> webServiceRequestSuccessfulListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Handle the JSON object in the response
                Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + response.toString() + "]");
                try {
                    // getBoolean and getString throw JSONException when a field is missing or has
                    // the wrong type; the catch below only logs, so no error dialog and no saved
                    // state follow.
                    boolean isError = response.getBoolean("error");
                    if (isError) {
                        // Display error message
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        // All three fields are required; a response lacking "transactionId" fails
                        // here before any field is updated.
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        final String transactionId = response.getString("transactionId");

                        // Update the view on the UI thread
                        if (getActivity() != null) {
                            // Volley delivers responses on the main thread, and runOnUiThread runs
                            // immediately when already there, so the fields are set before the
                            // timer check and the preference writes below.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Transaction ID [" + transactionId + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        }
                        else {
                            // Without an activity the fields are still updated, so the timer check
                            // and the saved values below use the new code.
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // If pre-authorization was successful for the current wash code... Setup a timer to check status of the transaction
                        if (!sPreAuthorizationTransactionId.isEmpty() && context != null) {
                            // Polling starts only while attached; a detached fragment still saves
                            // the transaction id, and a later restore restarts polling.
                            setupStatusCheckTimer();
                        }

                        // Save wash code and current timestamp (will be used to restore current wash code status if app was temporarily closed)
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // Saves the whole session, including values that came from the arguments,
                        // so onViewCreated can restore it after the app is closed. The timestamp
                        // saved is the one just set above.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET", washCode);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_FLEET", barcodeValue);
                        editor.putLong("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.zenvemex.AllPaws.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        // Increment interaction count for both Yelp and Google Ratings prompts
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Both review-prompt counters go up by one per fetched code, except
                            // when the program id contains "vacuum"; missing counters start from
                            // 0, so the first fetch stores 1.
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (yelpReviewPromptInteractionCount+1));
                            int googleReviewPromptInteractionCount = sharedPreferences.getInt("com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (googleReviewPromptInteractionCount+1));
                        }

                        // commit writes synchronously, so the saved code is on disk before this
                        // callback returns.
                        editor.commit();
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        // Network and HTTP failures show the generic error dialog; nothing is saved and no timer
        // starts.
        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");

                // Display alert
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Passing null as the body makes Volley's JsonObjectRequest send a GET; the access token
        // from AppManager is added as a header on each send.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URL, null, webServiceRequestSuccessfulListener, webServiceRequestErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is turned off so each call reaches the server; the retry policy passed here
        // replaces Volley's default.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    /**
     * One poll: posts the transaction id as JSON and hands any response to
     * processTransactionStatusUpdate. It runs on the Timer thread and reads the transaction id
     * field at that moment.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // POST
        final Map<String,String> postParams = new HashMap<String, String>();
        // The transaction id is read when each poll is built, so polls always use the current
        // session's id.
        postParams.put("id", sPreAuthorizationTransactionId);

        String URL = "https://www.washservice.example/ws/exacta/gettransactionstatus.php";
        Response.Listener<JSONObject> webServiceRequestSuccessfulListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Handle the JSON object in the response
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                // Process update
                processTransactionStatusUpdate(response);
            }
        };
        // Poll failures are only logged; the timer keeps running and the next tick tries again.
        Response.ErrorListener webServiceRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        JSONObject obj = new JSONObject(postParams);
        // A non-null JSON body makes JsonObjectRequest send a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URL, obj, webServiceRequestSuccessfulListener, webServiceRequestErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley's request queue runs the request on its own network threads, so the Timer thread
        // only enqueues it and returns.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParams.toString() + "]");
    }
}
