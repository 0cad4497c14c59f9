/*
 * Builds and runs a settings screen hosted by TabsActivity. onViewCreated sets labels from
 * AppManager's localized strings, styles the toolbar, stores handles to each row and then calls
 * refreshView. refreshView chooses which rows appear from the logged-in flag in shared preferences
 * and from the "styles" and "settings" objects in AppManager's appContent, and wires the rows to
 * open other fragments through displayFragment. Flipping the push switch posts the new value
 * through AppManager's Volley queue, and a reply whose "error" is false makes the activity reload
 * app content. Signing out clears the stored user keys, reruns refreshView and also asks the
 * activity to reload content.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.Constants;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds view handles as fields because refreshView runs both from onViewCreated and again after
 * sign-out, and needs the same views each time.
 */
public class SettingsFragment extends Fragment {

    /**
     * Host context stored on attach and cleared on detach. The dialog builder and the AppManager
     * styling calls use it, so it is null outside the attached period.
     */
    Context context;
    /**
     * This field and the view fields below it are assigned only in onViewCreated. Any method that
     * touches them, refreshView above all, has to run after that point.
     */
    TextView emailAddress;
    TextView firstName;
    TextView phoneNumber;
    /**
     * Reflects the "enablePushNotifications" value from appContent's "settings". Its change
     * listener posts every flip to the server.
     */
    Switch pushNotificationsSwitch;
    /**
     * Assigned, but refreshView hides the text-message row that contains it.
     */
    Switch textMessagesSwitch;
    FrameLayout frameLayout;
    RelativeLayout accountHeaderContainer;
    /**
     * Shown only when no user is logged in. It replaces the account-specific rows in that state.
     */
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowDeleteAccount;
    RelativeLayout rowManageDevices;
    RelativeLayout rowTextMessages;
    RelativeLayout rowContactSupport;
    Button signOutButton;

    /**
     * Platform callback for newer API levels. It funnels into onAttachToContext so that the
     * context field is set the same way as in the Activity overload.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);                                                                                                                                                          Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older API levels deliver the attach event only through this overload, so both overloads are
     * kept. Whichever one the platform calls, the same field ends up holding the host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);                                                                                                                                                       Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is set. Both onAttach overloads route here.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                                                                                                                                                    Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    /**
     * Only inflates the layout. Every lookup and label happens in onViewCreated, once the view
     * exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_settings, container, /* attachToRoot= */ false);
        return view;
    }

    /**
     * Runs once per view creation. The order matters: toolbar, then view handles, then labels,
     * then refreshView, because refreshView relies on the handles assigned above it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {                                           Log.i("INFO", "Inside SettingsFragment onViewCreated...");
        // set the text for the top toolbar title
        TextView topToolbarTitle = view.findViewById(R.id.top_toolbar_settings_title);
        // Every visible label is looked up by key from AppManager's localized strings rather than
        // taken from layout resources.
        topToolbarTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_MENU_ITEM_SETTINGS"));

        // manage the back button
        ImageView imgBackButton = view.findViewById(R.id.img_settings_back_button);
        // Back returns to the "More" fragment with no back button and no extra arguments, whatever
        // screen opened this one.
        imgBackButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed BACK");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        TabsActivity activity = (TabsActivity) getActivity();
                        activity.displayFragment("More", "More", false, null);
                    }
                }
        );
        // Requires this fragment to have arguments. getBoolean gives false when the key is absent,
        // which hides the back arrow.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        imgBackButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);
        // Styling runs after the visibility is set, and it uses the attached context.
        AppManager.getInstance().configureBackButtonImage(context, imgBackButton);

        // configure the navigation bar appearance
        RelativeLayout topToolbarSettings = view.findViewById(R.id.top_toolbar_settings);
        // Toolbar, title and back arrow are styled together so that their colours match.
        AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarSettings, topToolbarTitle, imgBackButton);

        // get handles to the rest of the UI elements
        accountHeaderContainer = view.findViewById(R.id.settings_account_header_container);
        firstName = view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = view.findViewById(R.id.text_settings_account_header_email);

        rowSignUpSignIn = view.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber = view.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = view.findViewById(R.id.settings_row_update_card);
        rowChangePassword = view.findViewById(R.id.settings_row_change_password);
        rowDeleteAccount = view.findViewById(R.id.settings_row_delete_account);
        rowManageDevices = view.findViewById(R.id.settings_row_manage_devices);
        phoneNumber = view.findViewById(R.id.text_settings_account_phone_number);
        pushNotificationsSwitch = view.findViewById(R.id.switch_settings_row_push_notifications);
        rowTextMessages = view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = view.findViewById(R.id.switch_settings_row_text_messages);
        rowContactSupport = view.findViewById(R.id.settings_row_contact_support);
        signOutButton = view.findViewById(R.id.button_settings_sign_out);

        // Show the version/build info at the bottom of the page
        String fragmentVersion = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_VERSION");
        TextView versionTextView = view.findViewById(R.id.text_settings_version);
        // Fixed version text: the localized prefix followed by " 1.2", then a second line of
        // credit text.
        String versionString = fragmentVersion + " 1.2\nPowered by Harbor Apps";
        versionTextView.setText(versionString);

        TextView accountSectionTitle = view.findViewById(R.id.text_settings_account_section_title);
        // Looks up the same view id as the phoneNumber field. The prompt set here is overwritten
        // by refreshView whenever the phone row is shown.
        TextView accountSectionPhoneNumberRowLabel = view.findViewById(R.id.text_settings_account_phone_number);
        TextView updateCardRowLabel = view.findViewById(R.id.text_settings_update_card);
        TextView changePasswordRowLabel = view.findViewById(R.id.text_settings_change_password);
        TextView manageDevicesRowLabel = view.findViewById(R.id.text_settings_manage_devices);
        TextView notificationsSectionTitle = view.findViewById(R.id.text_settings_notifications_section_title);
        TextView pushNotificationsRowLabel = view.findViewById(R.id.text_settings_push_notifications);
        TextView helpSectionTitle = view.findViewById(R.id.text_settings_help_section_title);
        TextView contactSupportRowLabel = view.findViewById(R.id.text_settings_contact_support);
        TextView signUpSignInLabel = view.findViewById(R.id.text_settings_account_sign_up_sign_in);

        // These labels are set once per view creation. refreshView changes only visibility,
        // listeners and the phone text.
        accountSectionTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
        accountSectionPhoneNumberRowLabel.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        updateCardRowLabel.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
        changePasswordRowLabel.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
        manageDevicesRowLabel.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));
        notificationsSectionTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
        pushNotificationsRowLabel.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));
        helpSectionTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_HELP"));
        contactSupportRowLabel.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));
        signUpSignInLabel.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SIGN_UP_OR_SIGN_IN"));
        // The sign-out label is set here, and the same key is reused below as the confirmation
        // dialog title.
        signOutButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));

        // Action Buttons
        AppManager.getInstance().configureActionButtonFont(context, signOutButton);

        // refresh the view
        refreshView();
    }

    /**
     * Clearing context here means callbacks that arrive after detach see null instead of a stale
     * host.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside SettingsFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Runs only from the confirmed sign-out dialog. It clears login state, redraws this screen,
     * then asks the host activity to reload app content, tagged with a sign-out source.
     */
    private void signOut() {
        Log.i("INFO", "Sign Out...");
        // Uses the same preferences file and keys that refreshView reads, so the cleared values
        // decide the next refresh.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
        // The device-manager login flag is cleared together with the user flag, so both sessions
        // end at once.
        editor.putBoolean("com.zenvemex.AllPaws.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        editor.putString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");
        // commit writes synchronously before refreshView reads the same keys back.
        editor.commit();
        // Redraws right away: the header, account rows and sign-out button hide, and the sign-up
        // row appears.
        refreshView();
        // Requires the host to be a BaseActivity. A different host throws ClassCastException here.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getAppContent("com.zenvemex.AllPaws.SOURCE_SIGN_OUT_REFRESH");
    }

    /**
     * Sets visibility and click handlers for each row from three inputs: the logged-in flag,
     * appContent "styles" and appContent "settings". Handlers set here replace any set by an
     * earlier run, so calling it again is how the screen follows login changes.
     */
    private void refreshView() {
        // manage the account header visibility
        Log.i("INFO", "Refresh View...");
        // Any JSONException in this block, such as a missing "settings" object, ends the
        // refresh at that point. Steps already run stay applied, and later rows keep whatever
        // state they had before.
        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag reads as false, so a fresh install shows the logged-out layout.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
            String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
            if (userLoggedIn) {
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // Falls back to "Welcome" only when the key was never written. After sign-out the
                // stored value is "", which shows as blank.
                String firstNameStr = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(firstNameStr);
                emailAddress.setText(userEmailAddress);
            } else {
                accountHeaderContainer.setVisibility(View.GONE);
            }

            // Sign Up/Sign In Controls
            if (userLoggedIn) {
                rowSignUpSignIn.setVisibility(View.GONE);

                // manage the visibility of the Phone Number row
                String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                // Both flags come from "styles" through optJSONObject, which returns null when the
                // object is absent. A missing "styles" therefore stops this block with a
                // NullPointerException, which the JSONException catch below does not handle.
                String hideSettingsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");
                // Either flag set to exactly "Y" hides the row. For example,
                // includeSmsVerification "Y" with hideSettingsPhoneNumber "N" hides it, while "y"
                // or "" counts as not set.
                if ((!includeSmsVerification.isEmpty() && includeSmsVerification.equals("Y")) || (!hideSettingsPhoneNumber.isEmpty() && hideSettingsPhoneNumber.equals("Y"))) {
                    rowPhoneNumber.setVisibility(View.GONE);
                } else {
                    rowPhoneNumber.setVisibility(View.VISIBLE);
                    String enterPhoneNumberString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");
                    // getJSONObject throws JSONException when "settings" is missing, and that ends
                    // the refresh before the later rows are set.
                    String strPhoneNumber = AppManager.getInstance().appContent.getJSONObject("settings").optString("phoneNumber");
                    // org.json's optString returns the text "null" for a JSON null and "" for a
                    // missing key, so both show the enter-number prompt. Any other value is prefixed, e.g.
                    // "5551234" becomes "Phone 5551234".
                    String strDisplay = (strPhoneNumber.isEmpty() || "null".equals(strPhoneNumber)) ? enterPhoneNumberString : "Phone " + strPhoneNumber;
                    phoneNumber.setText(strDisplay);
                    rowPhoneNumber.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.i("INFO", "Pressed PHONE NUMBER");
                                    view.playSoundEffect(SoundEffectConstants.CLICK);
                                    TabsActivity activity = (TabsActivity) getActivity();
                                    // Opens the phone number editor with a back button and no
                                    // extra arguments.
                                    activity.displayFragment("PhoneNumber", "Update Phone Number", true, null);
                                }
                            }
                    );
                }

                // manage the visibility of the Update Card row
                int updateCardVisibility = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE ?
                        View.VISIBLE :
                        View.GONE);
                // Visible only when the build's payment processor constant is STRIPE. The listener
                // is attached either way, but a GONE view receives no clicks.
                rowUpdateCard.setVisibility(updateCardVisibility);
                rowUpdateCard.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("INFO", "Pressed UPDATE CARD");
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                TabsActivity activity = (TabsActivity) getActivity();
                                // Always opens the Stripe card fragment. That matches the
                                // visibility rule above, which shows the row only for Stripe.
                                activity.displayFragment("UpdateCardStripe", "Update Card", true, null);
                            }
                        }
                );

                // manage the visibility of the Change Password row
                rowChangePassword.setVisibility(View.VISIBLE);
                // Change Password and Delete Account are shown for every logged-in user, with no
                // flag in appContent.
                rowChangePassword.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("INFO", "Pressed CHANGE PASSWORD");
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                TabsActivity activity = (TabsActivity) getActivity();
                                activity.displayFragment("ChangePassword", "Change Password", true, null);
                            }
                        }
                );

                // manage the visibility of the Delete Account row
                rowDeleteAccount.setVisibility(View.VISIBLE);
                rowDeleteAccount.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("INFO", "Pressed DELETE ACCOUNT");
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                TabsActivity activity = (TabsActivity) getActivity();
                                activity.displayFragment("DeleteAccount", "Delete Account", true, null);
                            }
                        }
                );
            } else {                                                                                        // User is not logged in
                // Logged-out state: only the sign-up row is shown. Clicks on the hidden rows are
                // ignored even if handlers remain from an earlier logged-in refresh.
                rowSignUpSignIn.setVisibility(View.VISIBLE);
                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);
                rowDeleteAccount.setVisibility(View.GONE);

                rowSignUpSignIn.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("INFO", "Pressed SIGN UP or SIGN IN");
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                TabsActivity activity = (TabsActivity) getActivity();
                                // Reads this fragment's own FRAGMENT_ID, MENU_ITEM_TITLE and
                                // INCLUDE_BACK_BUTTON arguments at click time and passes them on
                                // under the pre-login keys.
                                String fragmentID = getArguments().getString("FRAGMENT_ID");
                                String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                                boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
                                // The map holds only strings, so the back-button flag is sent as
                                // "Y" or "N": true becomes "Y".
                                HashMap<String, String> bundle = new HashMap<String, String>();
                                bundle.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentID);
                                bundle.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                                bundle.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
                                bundle.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_YOUR_ACCOUNT"));
                                bundle.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));
                                bundle.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SIGN_UP"));
                                bundle.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));
                                bundle.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));
                                // Opens AccountOverview using this fragment's own back-button
                                // setting, and supplies the settings-specific titles and
                                // descriptions for the sign-in and sign-up screens.
                                activity.displayFragment("AccountOverview", "Welcome", includeBackButton, bundle);
                            }
                        }
                );
            }

            // manage the visibility of the Manage Devices row
            String includeDeviceManager = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // Shown for any login state, but only when "includeDeviceManager" is exactly "Y". The
            // isEmpty test adds nothing beyond the equals check.
            int manageDevicesVisibility = (!includeDeviceManager.isEmpty() && includeDeviceManager.equals("Y") ?
                    View.VISIBLE :
                    View.GONE);
            rowManageDevices.setVisibility(manageDevicesVisibility);
            rowManageDevices.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed MANAGE DEVICES");
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            TabsActivity activity = (TabsActivity) getActivity();
                            // Opens the device list with a back button.
                            activity.displayFragment("Devices", "Manage Devices", true, null);
                        }
                    }
            );

            // manage the Push Notification toggle
            String enablePushNotifications = AppManager.getInstance().appContent.getJSONObject("settings").optString("enablePushNotifications");
            // Any value other than exactly "Y", including a missing key (""), shows the switch
            // off.
            pushNotificationsSwitch.setChecked("Y".equals(enablePushNotifications));
            // The checked state is set before this listener is attached, so the first refresh does
            // not post to the server. On a later refresh the previous run's listener is still
            // attached when setChecked runs, so a changed value fires it.
            pushNotificationsSwitch.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");
                            // The server expects "Y" or "N", not a boolean.
                            String strIsChecked = (isChecked ? "Y" : "N");
                            updatePushNotificationSetting(strIsChecked);
                        }
                    }
            );

            // hide the Text Message row
            rowTextMessages.setVisibility(View.GONE);

            // manage the 'Contact Support' row
            rowContactSupport.setOnClickListener(
                    new View.OnClickListener() {
                        // The destination is decided at click time from the current appContent, so
                        // a reload after opening this screen takes effect without a refresh.
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed CONTACT SUPPORT");
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                            // optString gives "" when the key is absent, which leads to the email
                            // branch. As above, a missing "styles" object throws here.
                            String strURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");
                            // Any value without "http" anywhere in it counts as not a web address.
                            // For example, "" or "help" sends an email, while a value starting
                            // with "https" opens the browser.
                            if (strURL.isEmpty() || strURL.indexOf("http") < 0) {
                                // Sending Email
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                // The type "text/email" sets which apps the chooser below offers.
                                emailIntent.setType("text/email");
                                // The recipient comes from AppManager. EXTRA_EMAIL expects an
                                // array, even for one address.
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{AppManager.getInstance().getSupportEmailAddress()});
                                // The blank lines leave space for the user to write above a footer
                                // that reports the device maker, model, Android release and the
                                // fixed app version 1.2.
                                String strAdditionalInfo = "\n\n\n\n\n\n\n\n\n\n\n\n" +
                                        "-------------------------------------\nTo help us debug issues:\n" +
                                        Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2";
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strAdditionalInfo);
                                // A chooser is used so that the user picks the mail app each time.
                                startActivity(Intent.createChooser(emailIntent, "Send Email"));
                            } else {
                                // Opening a web page
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                                // Parses the configured value as given. No check is made that an
                                // app exists to handle it.
                                startActivity(browserIntent);
                            }
                        }
                    }
            );

            // manage the 'Sign Out' button
            if (userLoggedIn) {
                // The sign-out button appears only for a logged-in user, and the handler is
                // attached only in that case.
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("INFO", "Pressed SIGN OUT");
                                v.playSoundEffect(SoundEffectConstants.CLICK);
                                String signOutString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_SIGN_OUT");
                                // Builds the dialog on the stored context, which is set only while
                                // the fragment is attached.
                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle(signOutString + "?");
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CANCEL"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Only the positive button signs out. Cancel just dismisses the
                                // dialog.
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_YES"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Dismisses the dialog before signOut runs, so it does not
                                        // remain over the redrawn screen.
                                        signOut();
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                );
            } else {
                // Hidden when logged out. Any handler from an earlier logged-in refresh stays
                // attached but cannot be clicked while GONE.
                signOutButton.setVisibility(View.GONE);
            }

        }
        catch (JSONException e) {
            // Logs the failure only. The screen keeps whatever partial state the try block
            // reached.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Called only by the push switch listener. It sends a JSON body of appid, deviceid and "Y"/"N"
     * to the push-setting service and refreshes app content when the reply's "error" is false.
     */
    private void updatePushNotificationSetting(String enabled) {
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + enabled + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The device id, not the email, identifies the target, so the switch works without a
        // logged-in user.
        String deviceId = AppManager.getInstance().getDeviceId_2();

        // Request Post Parameters
        Map<String, String> postParams = new HashMap<String, String>();
        // Built as a string map and then wrapped in a JSONObject, so the body is a flat JSON
        // object of strings.
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("enabled", enabled);

        // Runs on the main thread once Volley has a parsed reply. getBoolean throws JSONException
        // when "error" is missing or not a boolean, and that case is only logged.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");

                // Parse the JSON Response
                try {
                    boolean errorOccurred = response.getBoolean("error");
                    if (!errorOccurred) {
                        // refresh the app content
                        TabsActivity activity = (TabsActivity) getActivity();
                        // The reply can arrive after the fragment has detached. getActivity then
                        // returns null and the reload is skipped.
                        if (activity != null) {
                            // Reloads app content so that "settings.enablePushNotifications"
                            // matches the value just sent.
                            activity.getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                        }
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };
        // Network or HTTP failures are only logged. The switch keeps the user's new position even
        // though the server was not updated.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Passing a JSONObject body makes Volley send the request as a POST.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                ("https://services.example/ws/mobile/updatepushnotificationsetting.php", new JSONObject(postParams), responseListener, errorListener)
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String,String> params = new HashMap<String, String>();
                        // The access token is read from AppManager each time headers are built, so
                        // a token that changes between creating the request and sending it is
                        // still current.
                        params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return params;
                    }
                };
        // Caching is off, so each toggle reaches the server instead of being served a stored
        // reply.
        jsObjRequest.setShouldCache(false);
        // The request is queued on AppManager's shared Volley queue and runs asynchronously. This
        // method returns before any reply arrives.
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://services.example/ws/mobile/updatepushnotificationsetting.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Same request pattern as the push update, but keyed by the stored email address and sent to
     * the text-message service. An unset email is sent as "".
     */
    private void updateTextMessageSetting(String enabled) {
        Log.i("INFO", "Update Text Message Setting... Enabled [" + enabled + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Reads the address that signOut clears, so after sign-out this sends an empty email.
        String emailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        // Request Post Parameters
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", emailAddress);
        postParams.put("enabled", enabled);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");

                // Parse the JSON Response
                try {
                    // Any reply lacking a boolean "error" ends in the catch below and is only
                    // logged.
                    boolean errorOccurred = response.getBoolean("error");
                    if (!errorOccurred) {
                        // refresh the app content
                        TabsActivity activity = (TabsActivity) getActivity();
                        // Asks the host TabsActivity to reload app content so that the settings
                        // reflect the new text-message value.
                        activity.getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Built like the push request: a JSON body sent as a POST, the same token header, and no
        // caching.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                ("https://services.example/ws/mobile/updatetextmessagesetting.php", new JSONObject(postParams), responseListener, errorListener)
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String,String> params = new HashMap<String, String>();
                        params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                        return params;
                    }
                };
        // Caching is off so each update reaches the server, and the request is then queued on
        // AppManager's shared Volley queue.
        jsObjRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://services.example/ws/mobile/updatetextmessagesetting.php], Post Parameters [" + postParams.toString() + "]");
    }
}
