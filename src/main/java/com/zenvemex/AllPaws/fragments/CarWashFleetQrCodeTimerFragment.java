/*
 * Shows the car-wash fleet screen that comes before QR scanning. The context is stored when the
 * fragment attaches and cleared when it detaches. In between, onViewCreated reads the selected
 * program's id, name and POS type from the arguments map and writes them to shared preferences. It
 * then loads the logo URL from the app content with Picasso, shows the program name and slides the
 * views in. The scan button hands the same parameters map to TabsActivity, which displays the scan
 * fragment.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

public class CarWashFleetQrCodeTimerFragment extends Fragment {

    /**
     * Set on attach and nulled on detach; onViewCreated uses it for Picasso and animation loading,
     * so it is only valid between those callbacks.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Both attach overloads feed onAttachToContext, so the context is stored whichever one the
     * platform calls; if both run, the second assigns the same host again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onCreateView...");
        View rootView = null;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; true would add it twice.
        rootView = inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_timer, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onViewCreated...");

        // The arguments carry the selected program's details
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // A missing key gives null here, and putString with null removes that preference instead
        // of storing a value.
        final String programId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        final String programName = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
        final String posType = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_PROGRAM_ID", programId);
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_PROGRAM_NAME", programName);
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_POS_TYPE", posType);
        // commit writes synchronously and returns before the screen is built, unlike apply, which
        // writes in the background.
        editor.commit();

        // The carwashfleet object must be present: optJSONObject returns null when it is missing,
        // whereas optString returns an empty string for a missing URL.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");

        ImageView appLogoImg = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
        // Picasso fetches and sets the image asynchronously, so the animation below may start
        // before the logo appears.
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImg);

        TextView programNameText = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_name);
        programNameText.setText(programName);

        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_fleet_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashFleetQrCodeTimerScan", "", false, parametersMap);
            }
        });

        Animation slideTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // This one Animation instance is shared by the thank-you text, program name and
        // instructions, so all three slide in together with identical timing.
        Animation slideLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouText = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView pressToBeginText = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);

        appLogoImg.startAnimation(slideTopFadeIn);
        thankYouText.startAnimation(slideLeftFadeIn);
        programNameText.startAnimation(slideLeftFadeIn);
        pressToBeginText.startAnimation(slideLeftFadeIn);
        scanQrCodeButton.startAnimation(slideBottomFadeIn);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetQrCodeTimerFragment onDetach...");
        super.onDetach();
        // Dropping the reference after detach keeps the fragment from holding onto its former
        // host.
        context = null;
    }
}
