/*
 * Shows the screen that starts a QR-code car wash for an order, saves that order's details, and
 * controls when the scan button can be used. onViewCreated reads the order, program and POS type
 * from the fragment arguments and writes them to shared preferences. It enables the button at once
 * only when no order reference was stored before. Otherwise it asks a web service for the POS type
 * and enables the button once a valid answer arrives. refreshView draws the button from
 * scanQrCodeButtonEnabled, and a press hands the argument map to the scan screen through
 * TabsActivity.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

    // Members
    Context context;
    private Button scanQrCodeButton;
    /**
     * Starts false and is set true in only two places: a first-time purchase in onViewCreated, or
     * a successful POS type response. refreshView reads it to choose the button's state and
     * background.
     */
    private boolean scanQrCodeButtonEnabled = false;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // Get Arguments
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // All four values are cast straight from the serializable argument map, so each entry must
        // be a String or absent (which gives null).
        String orderId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID");
        String programId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String programName = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
        String posType = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");
        Log.i("INFO", "Order ID [" + orderId + "], POS Type [" + posType + "]");

        // Check for Order ID
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String orderReferenceId = prefs.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        // An empty stored reference means no earlier order is saved, so this is treated as a first
        // purchase. The check runs before the new order ID is written below, so it sees the
        // previous order's state.
        if (orderReferenceId.isEmpty()) {

            // New Persistent Order ID
            editor.putLong("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
            scanQrCodeButtonEnabled = true;
            Log.i("INFO", "First Time Purchase");
        }
        // Update Preferences
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderId);
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", programId);
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", programName);
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posType);
        // commit() writes synchronously, so the new order details are on disk before the screen
        // goes on. It also commits the timestamp added above.
        editor.commit();

        // Setup View
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView logoImageView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

        TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
        programNameTextView.setText(programName);

        // SCAN QR CODE Button
        scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);

            }
        });

        // Animations
        Animation topSlideInFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One animation object is shared by four views (thank-you, program name, instructions and
        // button share left or bottom), so the three left-slide views move together.
        Animation leftSlideInFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomSlideInFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);
        String qrCodeActivationInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsSinglePurchase");
        // optString gives "" when the style key is missing, so an absent or blank setting falls
        // back to the built-in text below.
        if (qrCodeActivationInstructions.isEmpty()) {

            qrCodeActivationInstructions = "Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk";
        }
        instructionsTextView.setText(qrCodeActivationInstructions);

        logoImageView.startAnimation(topSlideInFadeAnimation);
        thankYouTextView.startAnimation(leftSlideInFadeAnimation);
        programNameTextView.startAnimation(leftSlideInFadeAnimation);
        instructionsTextView.startAnimation(leftSlideInFadeAnimation);
        scanQrCodeButton.startAnimation(bottomSlideInFadeAnimation);

        // Only a repeat visit reaches the web call. Until it succeeds, the refreshView call below
        // draws the button disabled.
        if (!scanQrCodeButtonEnabled) {
            getCarWashPosType();
        }
        refreshView();
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // Cleared on detach so the fragment does not keep the old Activity after it is gone. Code
        // that runs later must not rely on context.
        context = null;
    }

    private void refreshView() {

        Log.i("INFO", "Refresh View...");
        // Starts from the disabled drawable and replaces it only when the button is enabled. The
        // SDK check uses the one-argument getDrawable below API 21, where the overload with a
        // theme does not exist.
        Drawable buttonBackgroundDrawable = (android.os.Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (scanQrCodeButtonEnabled) {

            buttonBackgroundDrawable = (android.os.Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A color counts as valid only if it is non-null, not the text "null", non-empty, and
            // contains "rgb". For example, "rgb(0,128,255)" passes, but "#0080FF" fails and leaves
            // the plain enabled drawable in place.
            boolean validButtonEnabledBackgroundColorTopLeft = ((buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) ? true : false);
            boolean validButtonEnabledBackgroundColorBottomRight = ((buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) ? true : false);
            // Both colors must be valid. If only one passes, the enabled resource drawable is used
            // instead of a half-styled gradient.
            if (validButtonEnabledBackgroundColorTopLeft && validButtonEnabledBackgroundColorBottomRight) {

                int colorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int colorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                int colorGradient[] = {colorTopLeft, colorBottomRight};
                // Even with TopLeft and BottomRight in the key names, the gradient runs top to
                // bottom, from the first color to the second.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorGradient);
                // Converts 8 dp to pixels so the corner radius looks the same size on screens of
                // every density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonBackgroundDrawable = gradientDrawable;
            }
        }
        // Sets the enabled state and the background together, so a disabled button never shows the
        // enabled look.
        scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
        scanQrCodeButton.setBackground(buttonBackgroundDrawable);
    }

    private void getCarWashPosType() {

        Log.i("INFO", "Get Car Wash POS Type");
        // Falls back to "" when no location has been saved, and that empty value is still sent in
        // the request.
        String locationId = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");

        // Builds the JSON body with the app, location and program IDs. The response must contain a
        // "posType" field.
        Map postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", locationId);
        postParameters.put("programid", programId);

        // Listeners
        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = [" + response.toString() + "]");

                try {

                    // getString throws if "posType" is missing, so the catch below leaves the
                    // button disabled instead of enabling it with no POS type.
                    String posType = response.getString("posType");
                    // Puts the POS type into the argument map read in this method, so the map
                    // passed to the scan screen can carry the value the server returned.
                    parametersMap.put("com.zenvemex.AllPaws.KEY_POS_TYPE", posType);
                    scanQrCodeButtonEnabled = true;
                    refreshView();
                }
                catch (JSONException jsonException) {

                    Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message [" + jsonException.getMessage() + "]");
                }
            }

        };

        // A failed request is only logged. The button stays disabled, and this screen does not
        // request the POS type again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message [" + volleyError.getMessage() + "]");
            }
        };


        // Invoke Web Service
        String url = "https://www.appvendor.example/ws/mobile/getcarwashpostype.php";
        JSONObject postParametersJSON = new JSONObject(postParameters);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, postParametersJSON, responseListener, errorListener);
        // Caching is turned off so each visit asks the server again instead of reusing an earlier
        // answer.
        jsonObjectRequest.setShouldCache(false);
        // A negative retry count means Volley makes no further attempt after the first one fails.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs on the app's shared Volley queue. Volley sends the result back to the
        // main thread, where the listeners can call refreshView.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
