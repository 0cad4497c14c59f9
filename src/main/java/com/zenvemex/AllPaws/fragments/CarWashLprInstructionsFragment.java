/*
 * Shows license-plate-recognition instructions for car-wash members, but only to logged-in users.
 * onViewCreated first checks the login flag in the app's private shared preferences. Without it,
 * it asks TabsActivity to open the account overview, passing this fragment's id, menu title and
 * back-button flag so the user can be brought back here, and it stops there. Logged-in users get a
 * back button to the member club summary, a heading that greets them by first name when one is
 * stored, and instruction text from the "carwashmembership" app content.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;

public class CarWashLprInstructionsFragment extends Fragment {

    /**
     * Set from whichever onAttach overload the platform calls; it is used to style the back button
     * and cleared in onDetach.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashLprInstructionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashLprInstructionsFragment onCreate...");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashLprInstructionsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_lpr_instructions, container, false);
        return(view);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashLprInstructionsFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean bIsLoggedIn = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
        // These three arguments are read before the login check because the redirect passes them
        // on as the place to return to after sign-in; getArguments must be non-null here.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        // Not logged in: redirect to the account overview, remembering where to return afterwards
        if (bIsLoggedIn == false) {
            HashMap<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID",fragmentId);
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE",menuItemTitle);
            // The back-button flag is passed as a "Y"/"N" string rather than a boolean, although
            // the map holds Objects.
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",includeBackButton ? "Y" : "N");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE","Your Benefits Await");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION","Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE","Account Sign Up");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION","Just enter your info below so you\ncan start making in-app purchases.");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION","Just enter your login info below\nto access your account.");
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
            // Returning here skips all view setup, so the back button, heading and instructions
            // are never filled in for a logged-out user.
            return;
        }

        ImageView backButton = view.findViewById(R.id.img_car_wash_lpr_back_button);
        // Back always opens the member club summary with no parameters, whichever screen came
        // before.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "",false, null);
            }
        });
        // AppManager applies the app's back-button image to this view using the stored context.
        AppManager.getInstance().configureBackButtonImage(this.context,backButton);

        String strHeading = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME");
        String firstName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");
        // The heading is built from the localized greeting: with no stored first name it becomes
        // "Hello!", and with the name N it becomes "Hello, N!".
        if (firstName.isEmpty()) {
            strHeading = strHeading+"!";
        } else {
            strHeading = strHeading+", "+firstName+"!";
        }
        TextView textHeading = view.findViewById(R.id.text_car_wash_lpr_instructions_welcome);
        textHeading.setText(strHeading);

        // optString yields an empty string when the key is missing, so the instructions view is
        // then left blank.
        String strInstructionsPrompt = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLprInstructions");
        TextView textInstructions = view.findViewById(R.id.text_car_wash_lpr_instructions_description);
        textInstructions.setText(strInstructionsPrompt);

        TextView textTitle = view.findViewById(R.id.top_toolbar_car_wash_lpr_instructions_title);
        textTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE"));

    }

    /**
     * onStart and onStop only log and defer to the platform.
     */
    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashLprInstructionsFragment onStart...");
        super.onStart();
    }
    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashLprInstructionsFragment onStop...");
        super.onStop();
    }
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashLprInstructionsFragment onDetach...");
        super.onDetach();
        // Cleared so that nothing keeps the detached host context.
        context = null;
    }
}
