/*
 * Takes the order, program, transaction and POS values passed in the fragment arguments and saves
 * them to the app's private shared preferences under timer-specific keys. It then loads a remote
 * logo, shows the program name and slides the widgets in. The scan button hands the same parameter
 * map to the hosting TabsActivity. The context stored at attach time is needed for loading the
 * logo and the animations, and it is cleared on detach.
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

/**
 * This is the fragment that shows the selected program and lets the user go on to scan the QR code.
 */
public class CarWashServicesQrCodeTimerFragment extends Fragment
{
    /**
     * Set by whichever onAttach overload the framework calls and reset to null in onDetach;
     * onViewCreated relies on it being set.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Both overloads route through onAttachToContext, so the field is filled on old and new
     * platform levels alike.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this deprecated overload. If both overloads run, the field
     * is just assigned the same context twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");

        // Inflate the layout for this fragment.
        View view = layoutInflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // The map is final because the click listener below captures it and forwards it unchanged
        // to the scan screen. Any key missing from the map yields a null value, which is then
        // stored as-is.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String orderReferenceIdString = parametersMap.get("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID");
        String selectedProgramIdString = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramNameString = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
        String transactionIdString = parametersMap.get("com.zenvemex.AllPaws.KEY_TRANSACTION_ID");
        String posTypeString = parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

        // Save parameters in shared preferences so that any activity can obtain them in the future.
        SharedPreferences appSharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // All five values go into one editor so that a single commit writes them together.
        SharedPreferences.Editor sharedPreferencesEditor = appSharedPreferences.edit();
        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceIdString);
        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_PROGRAM_ID", selectedProgramIdString);
        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_PROGRAM_NAME", selectedProgramNameString);
        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", transactionIdString);
        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_TIMER_POS_TYPE", posTypeString);
        // commit writes synchronously, so the values are persisted before the user can press scan
        // and move on.
        sharedPreferencesEditor.commit();

        // Get the car wash logo image URL from the AppContent.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        // Retrieve the app logo image view from the layout.
        ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);

        // Picasso fetches the image asynchronously and fills the view when it arrives, so the logo
        // may still be empty while its slide-in animation plays.
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageView);

        final TextView selectedProgramNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
        selectedProgramNameTextView.setText(selectedProgramNameString);

        Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                // The sound is played explicitly. The cast on the next line requires the host
                // activity to be a TabsActivity; the scan screen is chosen by its name key.
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
            }
        });

        // Animations.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // Each Animation instance is shared. The left slide-in drives three views together, so
        // they move in step.
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);

        // The logo drops in from the top, the texts slide in from the left, and the button rises
        // from the bottom.
        appLogoImageView.startAnimation(slideInTopFadeInAnimation);
        thankYouTextView.startAnimation(slideInLeftFadeInAnimation);
        selectedProgramNameTextView.startAnimation(slideInLeftFadeInAnimation);
        instructionsTextView.startAnimation(slideInLeftFadeInAnimation);
        scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
        super.onDetach();
        // Dropping the context after super.onDetach means the fragment holds no reference to the
        // departed activity. The next attach sets the field again before the view is rebuilt.
        context = null;
    }
}
