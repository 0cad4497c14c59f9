/*
 * Runs one form in two modes: sign-in with email and password, and sign-up with a first name and
 * phone number as well. Every title and description comes from the parameter map passed in the
 * fragment arguments. submit posts the form to the sign-in or sign-up script; on success it stores
 * the returned user values and access token and asks TabsActivity for an app content reload tagged
 * with the signed-in source. The receiver registered in onStart waits for that reload's broadcast
 * and only then returns to the screen named by the map's pre-login keys. The host activity must be
 * a TabsActivity.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign in, or sign up, with the texts the sending screen gives; on success the user's keys are
 * stored, the app content is reloaded for the user and the sending screen comes back.
 */
public class AccountOverviewFragment extends Fragment {

    HashMap<String, String> parametersMap;
    /**
     * Set only by showMode; submit reads it to choose the script and the extra fields.
     */
    boolean signUp = false;
    BroadcastReceiver broadcastReceiver;
    TextView title;
    TextView description;
    TextView message;
    EditText firstName;
    EditText phoneNumber;
    EditText emailAddress;
    EditText password;
    Button actionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_account_overview, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside AccountOverviewFragment onViewCreated...");
        // The caller must supply this map; showMode reads it as soon as the view is created, and
        // any key the map lacks reads as null.
        parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        title = view.findViewById(R.id.top_toolbar_account_overview_title);
        description = view.findViewById(R.id.text_account_overview_description);
        message = view.findViewById(R.id.text_account_overview_message);
        firstName = view.findViewById(R.id.edit_account_overview_first_name);
        phoneNumber = view.findViewById(R.id.edit_account_overview_phone_number);
        emailAddress = view.findViewById(R.id.edit_account_overview_email);
        password = view.findViewById(R.id.edit_account_overview_password);
        actionButton = view.findViewById(R.id.button_account_overview_action);
        AppManager.getInstance().configureNavigationBarAppearance(getActivity(), (RelativeLayout) view.findViewById(R.id.top_toolbar_account_overview), title, null);
        AppManager.getInstance().configureActionButtonFont(getActivity(), actionButton);

        firstName.setHint(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_FIRST_NAME"));
        phoneNumber.setHint(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        emailAddress.setHint(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_EMAIL_ADDRESS"));
        password.setHint(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PASSWORD"));
        ((Button) view.findViewById(R.id.button_account_overview_sign_in)).setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SIGN_IN"));
        ((Button) view.findViewById(R.id.button_account_overview_sign_up)).setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SIGN_UP"));

        view.findViewById(R.id.button_account_overview_sign_in).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Switching mode clears the status line but keeps what was typed.
                showMode(false);

            } // onClick

        });
        view.findViewById(R.id.button_account_overview_sign_up).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                showMode(true);

            } // onClick

        });
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                submit();

            } // onClick

        });

        ImageView backButton = view.findViewById(R.id.img_account_overview_back_button);
        // The arrow shows only when the opener asked for one, and it leads back without signing
        // in.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
        AppManager.getInstance().configureBackButtonImage(getActivity(), backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                returnToPreLoginScreen();

            } // onClick

        });

        // Every new view starts in sign-in mode.
        showMode(false);

    } // onViewCreated

    @Override
    public void onStart() {

        super.onStart();

        // The sending screen comes back once the app content has been reloaded for the user.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Other app content reloads send the same action; only the one that submit starts
                // carries this source.
                if ("com.zenvemex.AllPaws.SOURCE_ACCOUNT_SIGNED_IN".equals(intent.getStringExtra("com.zenvemex.AllPaws.SOURCE"))) { returnToPreLoginScreen(); }

            } // onReceive

        };
        // Registered on the host activity, so onStop unregisters from that same activity.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED"));

    } // onStart

    @Override
    public void onStop() {

        getActivity().unregisterReceiver(broadcastReceiver);
        super.onStop();

    } // onStop

    void showMode(boolean signUpMode) {

        signUp = signUpMode;
        // Sign-up has its own toolbar title key; sign-in uses the overview title.
        title.setText(parametersMap.get(signUp ? "com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE" : "com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE"));
        // For sign-up the text is the overview description, a blank line, then the sign-up
        // description.
        description.setText(parametersMap.get("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION") + "\n\n"
                + parametersMap.get(signUp ? "com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION" : "com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION"));
        firstName.setVisibility(signUp ? View.VISIBLE : View.GONE);
        phoneNumber.setVisibility(signUp ? View.VISIBLE : View.GONE);
        actionButton.setText(AppManager.getLocalizedString(signUp ? "com.zenvemex.AllPaws.STRING_SIGN_ME_UP" : "com.zenvemex.AllPaws.STRING_SIGN_IN"));
        // Clears any status text left from an earlier submit.
        message.setText("");

    } // showMode

    void submit() {

        // The email is trimmed, but the password is sent exactly as typed.
        final String email = emailAddress.getText().toString().trim();
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Unlike BaseActivity.postWebService, this sends the email just typed rather than the
        // stored one, and shows failures in the message line rather than as an alert.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("deviceid", AppManager.getInstance().getDeviceId_2());
        postParameters.put("locationid", sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", ""));
        postParameters.put("email", email);
        postParameters.put("password", password.getText().toString());
        if (signUp) {

            postParameters.put("firstname", firstName.getText().toString().trim());
            postParameters.put("phonenumber", phoneNumber.getText().toString().trim());

        } // if

        // signUp picks the script, which sits under the same base address as
        // BaseActivity.WEB_SERVICES_BASE_URL.
        final String url = "https://www.backend.example/ws/mobile/" + (signUp ? "signup.php" : "signin.php");
        // Stays disabled until the response or the error arrives, so a second tap cannot send
        // another request in the meantime.
        actionButton.setEnabled(false);
        message.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PROCESSING"));

        Response.Listener<JSONObject> rl = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Account) = [" + response.toString() + "]");
                actionButton.setEnabled(true);

                // A reply without an error flag counts as an error, so only an explicit false
                // signs in; otherwise the server's message is shown as is.
                if (response.optBoolean("error", true)) {

                    message.setText(response.optString("message"));

                } else {

                    // This is the same preferences file that BaseActivity.getPreferences opens.
                    SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                    // Stores what the server returns, not what was typed.
                    editor.putBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", true);
                    editor.putString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", response.optString("email"));
                    editor.putString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", response.optString("firstName"));
                    editor.putString("com.zenvemex.AllPaws.KEY_USER_PHONE_NUMBER", response.optString("phoneNumber"));
                    editor.putString("com.zenvemex.AllPaws.KEY_ACCESS_TOKEN", response.optString("accessToken"));
                    // commit writes at once, so the reload below already posts the new email.
                    editor.commit();
                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    // If the fragment has left its activity before the reply, getActivity() is
                    // null and no reload starts, so no return follows either.
                    if (tabsActivity != null) { tabsActivity.getAppContent("com.zenvemex.AllPaws.SOURCE_ACCOUNT_SIGNED_IN"); }

                } // if

            } // onResponse

        };

        Response.ErrorListener ehl = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Account)... Error Message [" + error.getMessage() + "]");
                actionButton.setEnabled(true);
                // Any failure, whatever its cause, shows the no-connection text.
                message.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NO_INTERNET_CONNECTION_MESSAGE"));

            } // onErrorResponse

        };

        // Queued with the access token header and no caching, like the calls
        // BaseActivity.postWebService makes.
        BaseActivity.addAccessTokenRequest(url, new JSONObject(postParameters), rl, ehl);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Email [" + email + "]");

    } // submit

    /**
     * The earlier screen gets a back button only when the map holds exactly "Y" for it, and it
     * reopens with no parameters.
     */
    void returnToPreLoginScreen() {

        ((TabsActivity) getActivity()).displayFragment(parametersMap.get("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID"),
                parametersMap.get("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE"),
                "Y".equals(parametersMap.get("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON")), null);

    } // returnToPreLoginScreen

}
