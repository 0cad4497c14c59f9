/*
 * Shows the wash code for a car wash purchase, with an optional barcode image, the program name
 * and extras, a free vacuum code and the code's creation time, and closes the flow when the user
 * confirms they are done. onViewCreated merges defaults, the argument map and any purchase saved
 * in shared preferences, then either reuses a saved code or requests one from a web service.
 * refreshView redraws every code-related view from the fields those steps fill. For a
 * pre-authorized purchase a Timer polls a transaction-status service until it reports completion.
 * Confirming finish may activate a light show, then clears the saved purchase and returns to the
 * services screen.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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
import com.zenvemex.AllPaws.utilities.CarWashExtraItem;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments bundle to hold a HashMap under BUNDLE_PARAMETERS_MAP whose String values
 * carry service, program, order, transaction, POS, barcode, time-charge and light-show settings.
 * The fields below hold the merged state that refreshView renders and that the web-service
 * callbacks update and save.
 */
public class CarWashServicesWashCodeFragment extends Fragment {

    /**
     * Top-of-screen barcode image. Its visibility comes from the displayWashBarcode style, and one
     * POS type forces it visible whatever that style says.
     */
    ImageView barcodeImageViewTopScreen;
    /**
     * Thank-you label, hidden by checkSmallScreenLayout when the wash code and timestamp labels
     * overlap.
     */
    TextView thankYou;
    TextView programName;
    TextView washCodeValue;
    TextView freeVacuumCodeValue;
    TextView washCodeTimestamp;
    Button finishedButton;
    /**
     * Host context stored on attach and cleared in onDetach, so code running later from network or
     * timer callbacks can find it null.
     */
    Context context;
    /**
     * Starts empty so refreshView can call isEmpty before any extras are deserialized from the
     * arguments or from preferences.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();
    /**
     * Service id, program id and program name come from the arguments or from preferences. The
     * program id is checked against vacuum in the finish dialog and before the review counters are
     * bumped.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Wash code text. It holds a row of dots as a placeholder until a saved or fetched code
     * replaces it.
     */
    String sWashCode;
    String sFreeVacuumCode;
    /**
     * Text encoded into the barcode image. While it is empty, no barcode image is requested.
     */
    String sBarcodeValue;
    /**
     * POS type string that selects the instruction text and the wash code text size. An empty
     * value keeps the layout's defaults.
     */
    String sPosType;
    /**
     * Barcode symbology passed to the image service. The value qrcode switches to a separate image
     * endpoint and makes the resized image square.
     */
    String sBarcodeType;
    /**
     * Fraction of screen width, kept as a string, for the loaded barcode image. Only values below
     * 0.9 cause a resize.
     */
    String sBarcodePercentWidth;
    /**
     * Creation time of the wash code in epoch milliseconds. The value 0 means unknown and hides
     * the timestamp label.
     */
    long washCodeTimestampUTC;
    /**
     * Status polling timer. It is non-null only between setupStatusCheckTimer and
     * stopStatusCheckTimer, and the completion handler checks it so that it acts only once.
     */
    Timer timer;
    /**
     * Window brightness captured in onStart, so that onStop can put it back after it was forced to
     * full.
     */
    float currentScreenBrightness;

    /**
     * Both onAttach overloads route to the same setter, so the context is stored whichever variant
     * the platform calls. If both run for one attach, the field is simply assigned twice.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    /**
     * Single place that records the host context later used for dialogs, image loading and
     * animations.
     */
    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to parent
        // itself.
        View v = inflater.inflate(R.layout.fragment_car_wash_services_wash_code, parent, false);

        return v;

    }

    /**
     * Order matters here. Defaults are set first, then the argument map overwrites them, then any
     * purchase saved in preferences overwrites those, and only after that are views configured and
     * a fetch started. A saved wash code therefore wins over fresh arguments, which lets the
     * screen come back after a restart without fetching a new code.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

        // Retrieve values passed into fragment's argument bundle
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        JSONObject appContent = AppManager.getInstance().appContent;
        // Reads the logo URL from the app content's carwashservices object. optString yields an
        // empty string when the key is absent.
        String carWashLogoImageUrl = appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        ImageView logoImageView = view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_services_barcode_top_screen);

        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // 8 and 0 are View.GONE and View.VISIBLE, so the barcode view stays hidden unless the
        // displayWashBarcode style is exactly Y.
        int iDisplayWashBarcode = 8;
        if( !sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") ) {
            iDisplayWashBarcode = 0;
        }
        barcodeImageViewTopScreen.setVisibility(iDisplayWashBarcode);

        washCodeValue = view.findViewById(R.id.text_car_wash_services_wash_code);

        // Defaults used when neither the arguments nor preferences supply a value. code39 and 0.9
        // match the fallbacks used for missing argument keys and preference keys.
        sWashCode = ".....";
        sFreeVacuumCode = "";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        String sOrderReferenceId = "";
        String sTransactionId = "";

        // Read values passed in the parameters map
        if(parametersMap != null) {
            sCarWashServiceId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
            sOrderReferenceId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID");
            sTransactionId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_TRANSACTION_ID");
            // For POS type, barcode type and barcode width, a missing key falls back to the
            // default. The ids, name and order and transaction values are taken as they are and
            // may be null.
            sPosType = parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE") == null ? "" : (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");
            sBarcodeType = parametersMap.get("com.zenvemex.AllPaws.KEY_BARCODE_TYPE") == null ? "code39" : (String) parametersMap.get("com.zenvemex.AllPaws.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parametersMap.get("com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String) parametersMap.get("com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH");
            String sSelectedProgramExtras = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");
            if (sSelectedProgramExtras != null) {
                // Extras arrive serialized as one string and are turned back into item objects by
                // the app manager.
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sSelectedProgramExtras);
            }

        }

        // Reads the last saved purchase. getString and getLong return the given defaults for
        // absent keys, so an empty wash code means nothing was saved or the purchase was reset.
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sStoredWashCode = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE", "");
        String sStoredFreeVacuumCode = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String sStoredBarcodeValue = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_PURCHASE", "");
        long lStoredWashCodeTimestampUTC = sharedPrefs.getLong("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        String sStoredCarWashServiceId = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", "");
        String sStoredCarWashProgramId = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", "");
        String sStoredCarWashProgramName = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", "");
        String sStoredPosType = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        String sStoredBarcodeType = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39");
        String sStoredBarcodePercentWidth = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9");
        String sStoredSelectedProgramExtras = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // A non-empty saved wash code replaces every field at once, including the ids and barcode
        // settings, so the restored screen matches what was saved instead of mixing in new
        // arguments. Extras are replaced only when a non-empty string was saved; otherwise the
        // argument extras remain.
        if( !sStoredWashCode.isEmpty() ) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sStoredWashCode + "], Barcode Value [" + sStoredBarcodeValue + "], Program ID [" + sStoredCarWashProgramId + "], Program Name [" + sStoredCarWashProgramName + "]");

            // Apply stored values
            sWashCode = sStoredWashCode;
            sFreeVacuumCode = sStoredFreeVacuumCode;
            sBarcodeValue = sStoredBarcodeValue;
            washCodeTimestampUTC = lStoredWashCodeTimestampUTC;
            sCarWashServiceId = sStoredCarWashServiceId;
            sCarWashProgramId = sStoredCarWashProgramId;
            sCarWashProgramName = sStoredCarWashProgramName;
            sPosType = sStoredPosType;
            sBarcodeType = sStoredBarcodeType;
            sBarcodePercentWidth = sStoredBarcodePercentWidth;
            if( !sStoredSelectedProgramExtras.isEmpty() ) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sStoredSelectedProgramExtras);
            }

        }

        TextView instructions = view.findViewById(R.id.text_car_wash_services_instructions);

        // Configure instructions for time based charge if applicable
        if(parametersMap != null) {
            // Time-charge purchases are paid at a cashier, so the text asks for the cashier to
            // scan. A POS-type branch below can still overwrite this text.
            boolean isTimeCharge = ((String) parametersMap.get("com.zenvemex.AllPaws.KEY_TIME_CHARGE")).equals("Y");
            if( isTimeCharge ) {
                // Change instructions to cashier
                instructions.setText("Please have the cashier scan this code");
            }
        }

        // Branches are tested in order and at most one runs. Five of the six recognized POS types
        // enlarge the wash code to 30dp, converted to pixels because COMPLEX_UNIT_PX is used; the
        // third instead forces the top barcode visible. The second branch takes its instruction
        // text from the washCodeInstructionsIcs style when that is non-empty. An empty or
        // unrecognized POS type leaves the instruction text and size as they were.
        if( !sPosType.isEmpty() && "drb".equals(sPosType) ) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30) );
        } else if( !sPosType.isEmpty() && "ics".equals(sPosType) ) {
            String sWashCodeInstructionsIcs = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText( sWashCodeInstructionsIcs.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : sWashCodeInstructionsIcs );
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30) );
        } else if( !sPosType.isEmpty() && "sonnys".equals(sPosType) ) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        } else if( !sPosType.isEmpty() && "washify".equals(sPosType) ) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30) );
        } else if( !sPosType.isEmpty() && "unitec".equals(sPosType) ) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30) );
        } else if( !sPosType.isEmpty() && "hamilton".equals(sPosType) ) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30) );
        }

        thankYou = view.findViewById(R.id.text_car_wash_services_thank_you);
        programName = view.findViewById(R.id.text_car_wash_services_program_name);
        freeVacuumCodeValue = view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
        washCodeTimestamp = view.findViewById(R.id.text_car_wash_services_wash_code_timestamp);

        // The light-show id is read once here and captured in a final copy for the click listener.
        // An empty value means there is no light show.
        String sLightShowId = "";
        if(parametersMap != null) {
            sLightShowId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID") != null ? (String) parametersMap.get("com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID") : "";
        }

        finishedButton = view.findViewById(R.id.button_car_wash_services_finished);
        final String sLightShowIdFinal = sLightShowId;
        // Finishing always asks for confirmation first, because the next step clears the saved
        // code and leaves this screen.
        finishedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed FINISHED...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Display confirm alert
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String sDefaultConfirmAlertTitle = "Finished Your Wash?";
                String sDefaultConfirmAlertMessage = "Have you already entered or scanned your wash code? "
                        + "Tap \"Yes\" if your wash is complete and you have used your code.";
                // Default wording is chosen by priority: time charge first, then a program id
                // equal to vacuum, then a configured light show, and otherwise the generic wash
                // text.
                if( parametersMap != null && ((String) parametersMap.get("com.zenvemex.AllPaws.KEY_TIME_CHARGE")).equals("Y") ) {
                    sDefaultConfirmAlertTitle = "Cashier Finished?";
                    sDefaultConfirmAlertMessage = "Has the cashier already scanned your app to finalize the payment? "
                            + "Tap \"Yes\" if the cashier already scanned or entered the code on this screen.";
                } else if( sCarWashProgramId.equals("vacuum") ) {
                    sDefaultConfirmAlertTitle = "Finished Your Vacuum?";
                    sDefaultConfirmAlertMessage = "Have you already entered your vacuum code into the kiosk? "
                            + "Tap \"Yes\" if your vacuum is complete and you have used your code.";
                } else if( !sLightShowIdFinal.isEmpty() ) {
                    sDefaultConfirmAlertTitle = "Start Your Light Show?";
                    sDefaultConfirmAlertMessage = "Have you already entered or scanned your wash code? "
                            + "Tap \"Yes\" if your wash is queued and you are now ready to start your light show inside the car wash.";
                }

                // Non-empty style strings override the chosen defaults, so a configured title or
                // message applies to every case above.
                JSONObject stylesObj = AppManager.getInstance().appContent.optJSONObject("styles");
                String sWashCodeAlertTitle = stylesObj.optString("washCodeFinishedAlertTitle");
                sWashCodeAlertTitle = sWashCodeAlertTitle.isEmpty() ? sDefaultConfirmAlertTitle : sWashCodeAlertTitle;
                String sWashCodeAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                sWashCodeAlertMessage = sWashCodeAlertMessage.isEmpty() ? sDefaultConfirmAlertMessage : sWashCodeAlertMessage;

                alertDialog.setTitle(sWashCodeAlertTitle);
                alertDialog.setMessage(sWashCodeAlertMessage);
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                });
                // Only Yes moves on. No just closes the dialog and leaves the code on screen.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        displayNextView();

                    }

                });
                alertDialog.show();

            }

        });

        // If a transaction ID already exists, disable finished button
        boolean isPreAuth = sTransactionId != null && !sTransactionId.isEmpty();
        // A transaction id marks a pre-authorized purchase, whose button label depends on time
        // charge. A light show changes the label only when there is no transaction.
        if(isPreAuth) {
            if(parametersMap != null && ((String) parametersMap.get("com.zenvemex.AllPaws.KEY_TIME_CHARGE")).equals("Y") ) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        } else if( !sLightShowIdFinal.isEmpty() ) {
            finishedButton.setText("Start Light Show");
        }
        // Pre-authorized purchases keep the button disabled until processTransactionStatusUpdate
        // sees the transaction complete and enables it.
        finishedButton.setEnabled( !isPreAuth );

        // Refresh view
        refreshView();

        // If no existing saved values, invoke web service to get wash code
        if( sStoredWashCode.isEmpty() ) {

            // Determine if wash code was purchased pre-authorized and invoke web service
            if(sTransactionId != null && !sTransactionId.isEmpty() ) {
                // A transaction id selects the pre-authorization endpoint, which also starts
                // status polling on success. Otherwise the order reference id is sent to the plain
                // purchase endpoint.
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, sTransactionId);
            } else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, sOrderReferenceId);
            }

        } else if( isPreAuth ) {
            // A restored pre-authorized code still needs polling, so the timer is restarted
            // without fetching the code again.
            setupStatusCheckTimer();
        }

        // Customize finished button background color (either gradient or solid)
        String sButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // Each gradient end must be non-null, not the literal text null, non-empty and contain
        // rgb. A gradient is drawn only when both ends pass; otherwise the solid membership color
        // is tried. If that also lacks rgb, the button keeps its layout background. Both drawables
        // use an 8dp corner radius.
        boolean displayGradient = sButtonEnabledBackgroundColorTopLeft != null && !"null".equals(sButtonEnabledBackgroundColorTopLeft)
                && !sButtonEnabledBackgroundColorTopLeft.isEmpty() && sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0;
        boolean displayGradientEnd = sButtonEnabledBackgroundColorBottomRight != null && !"null".equals(sButtonEnabledBackgroundColorBottomRight)
                && !sButtonEnabledBackgroundColorBottomRight.isEmpty() && sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;
        if(displayGradient && displayGradientEnd) {
            int[] gradientColors = new int[]{
                    AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight)
            };
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gd);
        } else if(!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(color);
            finishedButton.setBackground(gd);
        }

        // Configure font for action button
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // Load animations
        Animation animSlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animSlideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Start animations
        logoImageView.startAnimation(animSlideInTop);
        thankYou.startAnimation(animSlideInLeft);
        programName.startAnimation(animSlideInLeft);
        instructions.startAnimation(animSlideInLeft);
        finishedButton.startAnimation(animSlideInBottom);

        // View positions are known only after layout, so the small-screen check waits for the
        // first global layout pass of the content container.
        final RelativeLayout contentContainer = view.findViewById(R.id.container_car_wash_services_wash_code);
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                checkSmallScreenLayout();

                // Removing the listener inside its own callback keeps later layouts, such as the
                // one caused by hiding the thank-you label, from running the check again.
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }

        });

    }

    /**
     * refreshView runs again on every start. That redraws the code, and on returning to the screen
     * it can show the old-code alert again.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");

        super.onStart();

        refreshView();

        // The current brightness is captured before any change so onStop can restore it.
        WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();

        // Set current screen brightness
        currentScreenBrightness = lp.screenBrightness;

        // Set screen brightness to maximum if the wash barcode is displayed
        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if( !sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") ) {

            // 1 is full brightness for this window only, so the on-screen barcode is as bright as
            // possible; the system brightness setting itself is not changed.
            lp.screenBrightness = 1;

            this.getActivity().getWindow().setAttributes(lp);

        }

    }

    /**
     * Restores the value captured in onStart. Because onStart always records it, this puts back
     * whatever the window had, whether or not it was forced.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");

        super.onStop();

        WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();

        lp.screenBrightness = currentScreenBrightness;

        this.getActivity().getWindow().setAttributes(lp);

    }

    /**
     * Clearing context and stopping the timer here ends polling once the fragment leaves its
     * activity. Callbacks still in flight then see a null context.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");

        super.onDetach();

        context = null;

        stopStatusCheckTimer();

    }

    /**
     * Rebuilds every data-driven view from the fields. It is called from onViewCreated, from
     * onStart and from the fetch callbacks after they store a new code. Besides setting text it
     * may start a barcode image download and show the old-code alert, so each call can have those
     * side effects.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Determine extras and update program name
        String sCarWashExtrasNames = "";
        // Extras are appended in parentheses after the program name. For example, program Deluxe
        // with extras A and B shows Deluxe (+ A, B).
        if( !selectedCarWashExtras.isEmpty() ) {
            ArrayList<String> selectedCarWashExtrasNames = new ArrayList<String>();
            for (CarWashExtraItem carWashExtraItem : selectedCarWashExtras) {
                selectedCarWashExtrasNames.add(carWashExtraItem.getExtraName());
            }
            sCarWashExtrasNames = TextUtils.join(", ", selectedCarWashExtrasNames);
        }
        String sCarWashProgramName = sCarWashExtrasNames.isEmpty() ? this.sCarWashProgramName : this.sCarWashProgramName + " (+ " + sCarWashExtrasNames + ")";
        programName.setText(sCarWashProgramName);

        // Update wash code value
        washCodeValue.setText(sWashCode);

        // Update free vacuum code
        if( sFreeVacuumCode.isEmpty() ) {
            // An empty free vacuum code hides the label entirely instead of showing the prefix
            // with nothing after it.
            freeVacuumCodeValue.setVisibility(View.GONE);
        } else {
            freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
        }

        // Get barcode settings
        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // Download barcode image if required
        if( !sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty() ) {

            try {

                // The barcode text is URL-encoded as UTF-8 because it becomes a query parameter.
                // The barcode type is appended without encoding.
                String sBarcodeValueURLEncoded = URLEncoder.encode(sBarcodeValue, "UTF-8");
                String barcodeImageUrl = "https://www.washapp.example/lib/barcode/barcode.php" + "?text=" + sBarcodeValueURLEncoded + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                // A qrcode type switches to a separate image service keyed by app id and code,
                // dropping the size, orientation and type parameters.
                if( sBarcodeType.equals("qrcode") ) {
                    barcodeImageUrl = "https://www.washapp.example/lib/qrcode/getqrcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValueURLEncoded;
                }

                Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");

                // Picasso shows a loading placeholder until the image arrives. The callback
                // adjusts size only after a successful load.
                Picasso.with(context)
                        .load(barcodeImageUrl)
                        .placeholder(R.drawable.barcode_image_loading)
                        .into(barcodeImageViewTopScreen, new Callback() {

                            @Override
                            public void onSuccess() {

                                Log.i("INFO", "Barcode Image Load Callback Success");

                                // Widths of 0.9 or more keep the layout's own width. Below that,
                                // the image is sized to that fraction of the screen width. For
                                // example, 0.6 on a display 1080 pixels wide gives 648 pixels, and
                                // a qrcode also gets a 648-pixel height so it stays square.
                                if( Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9") ) {

                                    DisplayMetrics dm = new DisplayMetrics();
                                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                                    int width = dm.widthPixels;
                                    int updatedWidth = (int)(width * Double.valueOf(sBarcodePercentWidth));

                                    Log.i("INFO", "Barcode Image... Window Width [" + width + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");

                                    // Set width
                                    barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;

                                    // If qrcode, set height to same as width
                                    if( sBarcodeType.equals("qrcode") ) {
                                        barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                                    }

                                    // Changing the existing layout params does not by itself
                                    // trigger a new measure, so requestLayout is needed.
                                    barcodeImageViewTopScreen.requestLayout();

                                }

                            }

                            @Override
                            public void onError() {

                                Log.i("INFO", "Barcode Image Load Callback Error");

                            }

                        });

            } catch(Exception e) {

                // Encoding or image setup failures are only logged, and the barcode view keeps
                // whatever it was showing.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

            }

        }
        Log.i("INFO", "Display Barcode [" + sDisplayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // Configure wash code timestamp
        if( washCodeTimestampUTC > 0 ) {

            washCodeTimestamp.setVisibility(View.VISIBLE);

            // Formats the stored epoch milliseconds as day, short month, year and 12-hour time,
            // using the device's default time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String dateFormatted = sdf.format(new Date( Long.valueOf(washCodeTimestampUTC) ));
            washCodeTimestamp.setText("Created on " + dateFormatted);

            // If wash code was created over 6 hours ago, prompt user to generate a new code
            double utcTimestampDouble = System.currentTimeMillis();
            // Six hours is 6*60*60*1000 = 21,600,000 ms. A code created at time T triggers the
            // alert on any refresh after T plus 21,600,000, such as seven hours later, but not
            // five hours later.
            double sixHoursInMsDouble = 6 * 60 * 60 * 1000;
            if( utcTimestampDouble > washCodeTimestampUTC + sixHoursInMsDouble ) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + dateFormatted + "."
                        + "\n\n" + "If this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();

            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + utcTimestampDouble + "]");
        } else {
            // A timestamp of 0, as before any code is fetched or restored, hides the label.
            washCodeTimestamp.setVisibility(View.GONE);
        }

    }

    /**
     * Compares the wash code label's bottom with the timestamp label's top, as returned by
     * getBottom and getTop relative to each view's parent. If they overlap while the timestamp is
     * visible, the thank-you label is dropped to free vertical space.
     */
    private void checkSmallScreenLayout() {

        Log.i("INFO", "Check Small Screen Layout...");

        int thankYouTop = washCodeTimestamp.getTop();
        int washCodeBottom = washCodeValue.getBottom();

        Log.i("INFO", "Global Layout Complete... Wash Code Timestamp Label Top Y [" + thankYouTop +"], Wash Code Bottom Y [" + washCodeBottom +"]");

        // If bottom of wash code text label is below top of timestamp label, remove thank you label to conserve on-screen vertical space
        if( washCodeBottom > thankYouTop && washCodeTimestamp.getVisibility() == View.VISIBLE ) {
            thankYou.setVisibility(View.GONE);
        }

    }

    /**
     * Ends the wash code flow. The light-show id is re-read, then the saved purchase is cleared
     * before switching to the services screen, so a later visit to this fragment does not restore
     * the finished code.
     */
    private void displayNextView() {

        Log.i("INFO", "Display Next View...");

        // Arguments are read again instead of reusing onViewCreated's local map, because this runs
        // later from a dialog button.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sLightShowId = "";
        if(parametersMap != null) {
            sLightShowId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID") != null ? (String) parametersMap.get("com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID") : "";
        }

        // If light show is configured, send web service update
        if( !sLightShowId.isEmpty() ) {
            // The activation request is queued and not awaited, so navigation goes ahead whatever
            // its result.
            activateLightShow();
        }

        // Reset stored parameters
        resetStoredParameters();

        // Display car wash services view
        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);

    }

    /**
     * Overwrites each saved purchase key with an empty value or 0 instead of removing it. Because
     * the wash code key becomes empty, onViewCreated skips its restore branch, so the blank
     * barcode type and width written here are never read back into the fields.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_PURCHASE", "");
        editor.putLong("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", "");
        // commit writes synchronously, so the cleared values are stored before the caller
        // navigates away.
        editor.commit();

    }

    /**
     * Shared by both fetch paths, for server-reported errors and network failures.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Display error alert
        Context alertContext = context == null ? getActivity() : context;
        // Falls back from the attached context to the activity, because this can run from a
        // network callback after onDetach has cleared context; without either nothing is shown.
        if( alertContext == null ) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        // Cancel leaves for the services screen instead of retrying, so a new attempt starts from
        // there.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                // Display car wash services view
                ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);

            }

        });
        // Contact Support opens an external app through contactSupport while this fragment stays
        // in place.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                contactSupport();

            }

        });
        alertDialog.show();

    }

    /**
     * Chooses the contact channel from the contactUsMethod style. Exactly email opens an email
     * chooser; any other value, including empty, opens the dialer.
     */
    private void contactSupport() {

        String sContactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support [" + sContactUsMethod + "]");

        if( !sContactUsMethod.isEmpty() && sContactUsMethod.equals("email") ) {

            // Open email chooser addressed to the support email address configured for this app
            JSONObject contactObj = AppManager.getInstance().appContent.optJSONObject("contact");
            String sEmailAddress = contactObj.optString("emailAddress");
            // Leading blank lines leave room for the user's message above a divider, followed by
            // the device maker, model, Android release and a fixed app version label.
            String sDeviceDescription = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\n"
                    + "To help us debug issues:\n"
                    + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android OS " + Build.VERSION.RELEASE
                    + ", v1.2";
            // ACTION_SEND with the recipient in EXTRA_EMAIL lets the user pick any app that
            // handles the type, and createChooser makes the picker appear every time.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sEmailAddress});
            intent.putExtra(Intent.EXTRA_TEXT, sDeviceDescription);
            this.startActivity(Intent.createChooser(intent, "Send Email"));

        } else {

            // Open dialer, using the phone number configured for this app
            JSONObject contactObj = AppManager.getInstance().appContent.optJSONObject("contact");
            String sPhoneNumber = contactObj.optString("phoneNumber");
            // ACTION_DIAL only pre-fills the dialer with the tel: URI, so no call is placed until
            // the user starts it.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + sPhoneNumber));
            this.startActivity(dialIntent);

        }

    }

    /**
     * The null check keeps a second call from starting another timer. The first poll runs 1500 ms
     * after scheduling and then every 1500 ms, on the Timer's own background thread.
     */
    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        if(timer == null) {

            timer = new Timer();

            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {

                    getTransactionStatus();

                }

            };
            timer.schedule(timerTask, 1500, 1500);

        }

    }

    /**
     * Cancelling and nulling the timer together let setupStatusCheckTimer start a new one later
     * and tell processTransactionStatusUpdate that polling has ended.
     */
    private void stopStatusCheckTimer() {

        Log.i("INFO", "Stop Status Check Timer");

        if(timer != null) {

            timer.cancel();

            timer = null;

        }

    }

    /**
     * Handles each polling response on the UI thread, and does nothing when the fragment has no
     * activity. Only a transactionComplete of Y while the timer still exists is acted on. Since
     * the timer is stopped in that same step, responses already in flight are then ignored and the
     * alert appears once.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        if( getActivity() != null ) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // Check transaction status
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    if( sTransactionComplete.equals("Y") && timer != null ) {

                        String sTotalAmount = jsonResponse.optString("totalAmount");
                        String sChargeAmount = jsonResponse.optString("chargeAmount");
                        String sAccountBalance = jsonResponse.optString("accountBalance");
                        String sAccountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                        String sCouponAmount = jsonResponse.optString("couponAmount");

                        // Get purchase description to display
                        String sStatusDescription = getPurchaseDescription(sTotalAmount, sChargeAmount, sAccountBalance, sAccountBalanceUpdated, sCouponAmount);

                        // The alert's OK button finishes the flow the same way a confirmed
                        // Finished press does.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage( sStatusDescription );

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                displayNextView();

                            }
                        });

                        // After the alert is shown, the host activity is asked to reload app
                        // content with a source tag for an account balance refresh, because the
                        // completed transaction may have changed the balance.
                        alertDialog.show();

                        ((TabsActivity) getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop status check
                        stopStatusCheckTimer();

                        // Enable finished button
                        finishedButton.setText("Finished");
                        // The button is relabelled and enabled so the user can also finish from
                        // the screen after dismissing the alert.
                        finishedButton.setEnabled(true);

                    }

                }

            });
        }

    }

    /**
     * Builds the completion message from amounts sent as decimal strings. Each is parsed with
     * Double.valueOf, so each must hold a number. A positive chargeAmount means money remained to
     * be paid; otherwise the order was fully covered. Within each case, the text depends on
     * whether the balance changed and whether a coupon above zero is present.
     */
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated, String couponAmount) {

        Log.i("INFO", "Get Purchase Description... Total ["+totalAmount+"], Charge ["+chargeAmount+"], Balance ["+accountBalance+"], Balance Updated ["+accountBalanceUpdated+"]");

        double balanceUsedThisTimeDbl = 0.0;
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // The balance counts as used when the old and new balance strings parse to different
        // values. For example, 10.00 and 10 compare as equal.
        boolean accountBalanceUpdatedBln = Double.valueOf(accountBalance).doubleValue() != Double.valueOf(accountBalanceUpdated).doubleValue();
        boolean couponPresent = Double.valueOf(couponAmount) > 0;
        String sTransactionStatusDescription = "";

        boolean fullChargeNeeded = Double.valueOf(chargeAmount) > 0;

        if( fullChargeNeeded ) {
            if( accountBalanceUpdatedBln && couponPresent ) {
                // Balance used is the drop in balance; for example, a balance of 10.00 updated to
                // 3.00 gives 7.00. It is reported with the coupon and the remaining charge, each
                // formatted to two decimals in US format.
                balanceUsedThisTimeDbl = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                sTransactionStatusDescription = "We were able to apply " + currencySymbol
                        + String.format(Locale.US, "%.2f", balanceUsedThisTimeDbl) + " from your account balance to this order plus "
                        + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon."
                        + " The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is "
                        + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else if( accountBalanceUpdatedBln ) {
                balanceUsedThisTimeDbl = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                sTransactionStatusDescription = "We were able to apply " + currencySymbol
                        + String.format(Locale.US, "%.2f", balanceUsedThisTimeDbl) + " from your account balance to this order."
                        + " The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is "
                        + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else {
                // With a charge and no balance change, the text mentions the coupon only when it
                // is above zero; otherwise it states the charged total.
                if( couponPresent ) {
                    sTransactionStatusDescription = "We were able to apply " + currencySymbol
                            + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon to this order."
                            + " The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
                } else {
                    sTransactionStatusDescription = "Thank you for your purchase! Total amount charged is "
                            + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
                }
            }
        } else {
            // No charge means balance, coupon or both covered the order. In the balance-only case,
            // accountBalance 10, totalAmount 8 and accountBalanceUpdated 2 produce three lines
            // showing 10.00, 8.00 and 2.00.
            if( accountBalanceUpdatedBln && couponPresent ) {
                sTransactionStatusDescription = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance))
                        + " plus the coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount))
                        + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount))
                        + " order, so no additional payment is needed."
                        + " Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else if( accountBalanceUpdatedBln ) {
                sTransactionStatusDescription = "Starting Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance))
                        + "\n" + "Balance Used Today: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount))
                        + "\n" + "Current Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated));
            } else {
                // With no charge, no balance change and no coupon, no branch assigns text, so the
                // method returns an empty string.
                if( couponPresent ) {
                    sTransactionStatusDescription = "Your coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount))
                            + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount))
                            + " order, so no additional payment is needed.";
                }
            }
        }

        return sTransactionStatusDescription;

    }

    /**
     * Requests a wash code for an ordinary purchase with a GET carrying the app id, location,
     * email, program and order reference, plus the local date. serviceId appears only in the log
     * line. On success the fields are updated and redrawn, and the purchase is saved so that a
     * restart restores it.
     */
    private void getCarWashCode(final String programId, final String serviceId, String sOrderReferenceId) {

        Log.i("INFO", "Get Car Wash Code... Program ID ["+programId+"], Service ID ["+serviceId+"], Order Reference ID ["+sOrderReferenceId+"]");

        // Get user email address and location from shared preferences
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // Get local date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only the date, in yyyy-MM-dd form, is sent, taken from the device's default time zone.
        String sLocalTimeISO8601 = sdf.format(new Date());

        // Each stored or passed value goes through Uri.encode, so characters such as & or spaces
        // cannot split the query. The formatted date has no characters that need encoding.
        String url = "https://www.washapp.example/ws/mobile/getcarwashcodepurchase.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId)
                + "&email=" + Uri.encode(sUserEmailAddress)
                + "&programid=" + Uri.encode(programId)
                + "&orderid=" + Uri.encode(sOrderReferenceId)
                + "&localtime=" + sLocalTimeISO8601;

        // Setup request to web service
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");

                try {

                    // Check for error from server
                    boolean isError = jsonResponse.getBoolean("error");

                    // getBoolean throws JSONException when error is missing or not boolean-like.
                    // That lands in the catch below, which only logs, and the screen keeps its
                    // placeholder code.
                    if( isError ) {

                        String errorMessage = jsonResponse.getString("errorMessage");

                        displayWashCodeErrorAlert( errorMessage );

                    } else {

                        // Parse values from server response
                        final String washCode = jsonResponse.getString("washCode");
                        final String freeVacuumCode = jsonResponse.getString("freeVacuumCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        // Both branches apply the same update. The UI-thread hop is used when an
                        // activity is present; without one, the fields are still set and
                        // refreshView runs directly.
                        if( getActivity() != null ) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");

                                    // Update local cache
                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;
                                    // The creation time is the device clock when the reply
                                    // arrives, not a server time, and it drives the six-hour
                                    // old-code check.
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();

                                }

                            });
                        } else {

                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            // Update local cache
                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();

                        }

                        // Save to shared preferences in case app suspends before user enters app again
                        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // A missing extras key is saved as an empty string, which the restore step
                        // in onViewCreated treats as no extras.
                        String sSelectedProgramExtras = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");
                        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        // The saved keys mirror those read in onViewCreated, so a later start can
                        // rebuild this exact screen.
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE", washCode);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        editor.putLong("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", sSelectedProgramExtras);

                        // Increment the Yelp and Google review prompt interaction count if program is not vacuum
                        if( !sCarWashProgramId.contains("vacuum") ) {

                            // Yelp Review Prompt
                            int iYelpInteractionCount = sharedPrefs.getInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            // Both review-prompt counters go up by one for each fetched code,
                            // unless the program id contains vacuum. For example, a stored count
                            // of 2 becomes 3.
                            iYelpInteractionCount += 1;
                            editor.putInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", iYelpInteractionCount);

                            // Google Reviews Prompt
                            int iGoogleReviewsPromptInteractionCount = sharedPrefs.getInt("com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            iGoogleReviewsPromptInteractionCount += 1;
                            editor.putInt("com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", iGoogleReviewsPromptInteractionCount);
                        }

                        // One commit writes the purchase and the counters together, synchronously.
                        editor.commit();

                    }

                } catch (JSONException e) {

                    // A reply missing any expected key ends here; the error is logged and no alert
                    // is shown.
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                }

            }

        };

        // Any Volley failure, such as a missing connection, shows the same generic message through
        // the shared error alert.
        Response.ErrorListener errListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                String sGenericErrorAlertMessage = "An unexpected error occurred when retrieving your wash code."
                        + " Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

                displayWashCodeErrorAlert(sGenericErrorAlertMessage);

            }

        };

        // With a null body, Volley's JsonObjectRequest issues a GET. getHeaders adds the access
        // token header to each attempt.
        JsonObjectRequest jsonObjectRequestPatch = new JsonObjectRequest(url, null, listener, errListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsonObjectRequestPatch.setShouldCache(false);
        // A timeout of 0 and a retry count of -1 leave Volley no retry attempts, so the request is
        // sent once. Caching is off, so each call reaches the server.
        jsonObjectRequestPatch.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The app manager's shared queue dispatches the request asynchronously, and the listeners
        // above run when it completes.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequestPatch);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * Like getCarWashCode, but for a pre-authorized purchase. It sends the transaction id instead
     * of an order reference, reads no free vacuum code, starts status polling after a successful
     * reply and saves a smaller set of keys.
     */
    private void getCarWashCodePreAuthorization(final String programId, final String serviceId, String sTransactionId) {

        Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID ["+programId+"], Service ID ["+serviceId+"], Transaction ID ["+sTransactionId+"]");

        // Get user email address and location from shared preferences
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // Get local date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTimeISO8601 = sdf.format(new Date());

        String url = "https://www.washapp.example/ws/mobile/getcarwashcodepurchasepreauthorize.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId)
                + "&email=" + Uri.encode(sUserEmailAddress)
                + "&programid=" + Uri.encode(programId)
                + "&transactionid=" + Uri.encode(sTransactionId)
                + "&localtime=" + sLocalTimeISO8601;

        // Setup request to web service
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + jsonResponse.toString() + "]");

                try {

                    // Check for error from server
                    boolean isError = jsonResponse.getBoolean("error");

                    if( isError ) {

                        String errorMessage = jsonResponse.getString("errorMessage");

                        displayWashCodeErrorAlert( errorMessage );

                    } else {

                        // Parse values from server response
                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        if( getActivity() != null ) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    // Update local cache
                                    sWashCode = washCode;
                                    // Only the wash code, barcode and time change here; the free
                                    // vacuum code keeps its earlier value.
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();

                                }

                            });
                        } else {

                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            // Update local cache
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();

                        }

                        // Initialize check for status updated timer
                        if( context != null ) {
                            // Polling starts only while attached. A null context means onDetach
                            // has already run and would not stop a new timer.
                            setupStatusCheckTimer();
                        }

                        // Save to shared preferences in case app suspends before user enters app again
                        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // On this path only one of the two review-prompt counters is incremented,
                        // and neither extras nor a free vacuum code is saved.
                        int iYelpInteractionCount = sharedPrefs.getInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                        iYelpInteractionCount += 1;
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE", washCode);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        editor.putLong("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", iYelpInteractionCount);
                        editor.commit();

                    }

                } catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                }

            }

        };

        Response.ErrorListener errListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + error.getMessage() + "]");

                String sGenericErrorAlertMessage = "An unexpected error occurred when retrieving your wash code."
                        + " Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

                displayWashCodeErrorAlert(sGenericErrorAlertMessage);

            }

        };

        JsonObjectRequest jsonObjectRequestPatch = new JsonObjectRequest(url, null, listener, errListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsonObjectRequestPatch.setShouldCache(false);
        jsonObjectRequestPatch.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequestPatch);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * Runs on the timer thread for each poll. It re-reads the transaction id from the arguments
     * and POSTs it as a JSON body under the key id. The reply goes to
     * processTransactionStatusUpdate, and failures are only logged, so the next tick simply tries
     * again.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        // Determine transaction ID from arguments
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sTransactionId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_TRANSACTION_ID");

        // Send request to web service to get latest status for specified transaction
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("id", sTransactionId);

        // Configure success listener
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // processTransactionStatusUpdate moves its work to the UI thread before touching
                // any views.
                processTransactionStatusUpdate(jsonResponse);

            }

        };

        // Configure error listener
        Response.ErrorListener errListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");

            }

        };

        // Setup request to web service for getting transaction status
        String getTransactionStatusURL = "https://www.washapp.example/ws/exacta/gettransactionstatus.php";
        // Passing a JSON body makes Volley send the request as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(getTransactionStatusURL, new JSONObject(jsonParams), listener, errListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }

        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Make web service request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + getTransactionStatusURL + "], Post Parameters [" + jsonParams.toString() + "]");

    }

    /**
     * POSTs the app id, email, order reference id and light-show id as JSON to activate the light
     * show. The reply and any error are only logged.
     */
    private void activateLightShow() {

        Log.i("INFO", "Activate Light Show");

        // Get order reference ID and light show ID from parameters
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sOrderReferenceId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID");
        String sLightShowId = "";
        if(parametersMap != null) {
            sLightShowId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID") != null ? (String) parametersMap.get("com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID") : "";
        }

        // Get user email address from shared preferences
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", getActivity().MODE_PRIVATE);
        // The email comes from the same preferences file the fetch requests use, and is empty when
        // none is stored.
        String sUserEmailAddress = sharedPrefs.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        // Send request to web service to activate the light show
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("appid", AppManager.getInstance().getAppId());
        jsonParams.put("email", sUserEmailAddress);
        jsonParams.put("orderid", sOrderReferenceId);
        jsonParams.put("lightshowid", sLightShowId);

        // Configure success listener
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonResponse) {

                // The activation reply is not inspected beyond logging, because the caller has
                // already moved on to the services screen.
                Log.i("INFO", "Web Service Response (Activate Light Show) = [" + jsonResponse.toString() + "]");

            }

        };

        // Configure error listener
        Response.ErrorListener errListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Activate Light Show)... Error Message [" + error.getMessage() + "]");

            }

        };

        // Setup request to web service for activating the light show
        String activateLightShowURL = "https://www.washapp.example/ws/mobile/activatelightshow.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(activateLightShowURL, new JSONObject(jsonParams), listener, errListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }

        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Make web service request
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + activateLightShowURL + "], Post Parameters [" + jsonParams.toString() + "]");

    }

}
