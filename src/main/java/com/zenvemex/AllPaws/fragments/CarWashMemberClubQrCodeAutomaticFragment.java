/*
 * Shows the screen that tells a member how to start a wash by scanning a kiosk QR code, and hands
 * its argument map on to the scan screen. Either onAttach overload stores the context that
 * onViewCreated later uses for image loading and animations, and onDetach clears it. onViewCreated
 * reads the "BUNDLE_PARAMETERS_MAP" argument and saves the discount-club selection and any extras
 * order reference to shared preferences. It then fills the logo, program name, instructions,
 * button gradient and spoken prompt from the app content JSON. The scan button passes the same
 * map, now carrying the stored extras reference, to TabsActivity.displayFragment.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {
    /**
     * Set by either onAttach overload and set to null in onDetach, so it is only non-null while
     * the fragment is attached; Picasso and AnimationUtils in onViewCreated read it.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    /**
     * Platform levels before onAttach(Context) existed call only this overload; on newer ones the
     * framework's onAttach(Context) may also reach it, so the context can be assigned twice to the
     * same object.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    /**
     * Shared by both attach overloads so the field is set the same way whichever one the platform
     * calls.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        // This same map instance is changed below and then passed to the scan screen, so anything
        // written into it here travels with the navigation.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String programId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String programName = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");

        String planId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");

        String orderReferenceId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        String discountClub = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String posType = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");
        // Starts empty so that a missing extras key leaves nothing to save, and the later read
        // falls back on whatever was stored before.
        String carWashMemberExtrasOrderReferenceId = "";
        if (parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID")!=null) {
            carWashMemberExtrasOrderReferenceId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        }

        // Only the exact string "Y" saves the selection; any other value leaves the previously
        // stored discount-club values in place.
        if (discountClub.equals("Y")) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", programId);
            sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", programName);
            sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", planId);
            sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", vehicleId);
            sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);
            // commit writes synchronously, so the values are stored before the view setup
            // continues.
            sharedPreferencesEditor.commit();
        }

        // Only a non-empty reference overwrites the stored one, so a visit without the key never
        // erases a reference saved earlier.
        if (!carWashMemberExtrasOrderReferenceId.isEmpty()) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", carWashMemberExtrasOrderReferenceId);
            sharedPreferencesEditor.commit();
        }

        // Read back so the map always holds a string here: with "ABC" in the arguments it is
        // stored and read back as "ABC"; without the key, the earlier stored value or "" is used.
        carWashMemberExtrasOrderReferenceId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

        parametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", carWashMemberExtrasOrderReferenceId);

        // optString returns "" when the key is absent, so the load then receives an empty URL.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);

        TextView programNameText = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        programNameText.setText(programName);

        final Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        // The click handler captures parametersMap, so it sends the map with the extras reference
        // written above.
        scanQrCodeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        boolean colorTopLeftFound = false;
        boolean colorBottomRightFound = false;

        // A colour counts as found only when it is non-empty, not the literal text "null" and
        // contains "rgb" somewhere, for example "rgb(0,120,255)".
        if (buttonEnabledBackgroundColorTopLeft!=null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty()) {
            int colorIndex = buttonEnabledBackgroundColorTopLeft.indexOf("rgb");
            if (colorIndex>=0) colorTopLeftFound = true;
        }

        if (buttonEnabledBackgroundColorBottomRight!=null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty()) {
            int colorIndex = buttonEnabledBackgroundColorBottomRight.indexOf("rgb");
            if (colorIndex>=0) colorBottomRightFound = true;
        }

        // Both colours must be found; if either is missing, the button keeps the background from
        // its layout.
        if (colorTopLeftFound && colorBottomRightFound) {
            int[] linearGradientColors = {
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)
            };

            // TOP_BOTTOM places the first colour at the top and the second at the bottom. The 8 dp
            // corner radius is converted to pixels for the current screen density.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, linearGradientColors);
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            scanQrCodeButton.setBackground(drawable);
        }

        // Loaded from the attached context, which is why the context field must be set before the
        // view is created.
        Animation slideInTopFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouText = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        String qrCodeActivationInstructionsWashClub = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub");
        String instructionsString = "Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk";
        // A non-empty content string replaces the built-in instructions completely.
        if (!qrCodeActivationInstructionsWashClub.isEmpty()) instructionsString = qrCodeActivationInstructionsWashClub;

        instructionsText.setText(instructionsString);

        // The three text views share one Animation instance, so they slide in from the left
        // together while the logo drops from the top and the button rises from the bottom.
        appLogoImage.startAnimation(slideInTopFadeInAnim);
        thankYouText.startAnimation(slideInLeftFadeInAnim);
        programNameText.startAnimation(slideInLeftFadeInAnim);
        instructionsText.startAnimation(slideInLeftFadeInAnim);
        scanQrCodeButton.startAnimation(slideInBottomFadeInAnim);

        String speakTextMemberWashRedemptionQrCodeAutomatic = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionQrCodeAutomatic");
        // Speech is requested only when the content supplies text, so an absent key keeps the
        // screen silent.
        if (!speakTextMemberWashRedemptionQrCodeAutomatic.isEmpty()) {
            AppManager.getInstance().speakText(speakTextMemberWashRedemptionQrCodeAutomatic);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");

        super.onDetach();
        // Cleared after super.onDetach so the fragment keeps no reference to the host once
        // detached.
        context = null;
    }
}
