/*
 * Robolectric tests of the account and settings screens, run against the replacement server that
 * AppTest seeds before each test. Each test opens a car wash's tabs with startAt, reaches Settings
 * through the More tab and drives the views by clicks and typed text. It then checks both what the
 * screens show and what the server holds in its users and devices data. Answers that arrive
 * through Volley are awaited with waitFor, which runs the main looper until the condition holds or
 * fails the test after thirty seconds.
 */
package com.zenvemex.AllPaws;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.AccountOverviewFragment;
import com.zenvemex.AllPaws.fragments.SettingsFragment;
import com.zenvemex.AllPaws.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Reads a TextView's current text from the fragment's view, so it is only called on a fragment
     * that shown has returned with its view created.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static int accounts(String email) throws Exception {
        int count = 0;
        for (int i = 0; i < server.data().getJSONArray("users").length(); i++) {
            count += server.data().getJSONArray("users").getJSONObject(i).getString("email").equalsIgnoreCase(email) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void signUpSignOutAndSignInAgainLandBackOnTheScreenThatAsked() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        Fragment settings = openMoreEntry(tabs, "Settings");
        // The sign-up/sign-in row replaces Settings in the tabs' content area; shown idles the
        // looper first so the replacement has taken effect.
        settings.getView().findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();
        Fragment account = shown(tabs);
        assertTrue(account instanceof AccountOverviewFragment);
        assertEquals("Your Account", text(account, R.id.top_toolbar_account_overview_title));

        // Sign-up mode is chosen before the extra fields are filled, because submitAccount only
        // fills e-mail and password, presses the action button and waits for the next screen or a
        // message.
        account.getView().findViewById(R.id.button_account_overview_sign_up).performClick();
        ((TextView) account.getView().findViewById(R.id.edit_account_overview_first_name)).setText("Riley");
        ((TextView) account.getView().findViewById(R.id.edit_account_overview_phone_number)).setText("5550199");
        settings = submitAccount(tabs, "riley@example.com", "bubbles1");
        assertTrue(settings instanceof SettingsFragment);
        assertEquals("Riley", text(settings, R.id.text_settings_account_header_firstname));
        assertEquals("riley@example.com", text(settings, R.id.text_settings_account_header_email));
        assertEquals("Phone 5550199", text(settings, R.id.text_settings_account_phone_number));
        // Exactly one server record shows that the sign-up stored the account once.
        assertEquals(1, accounts("riley@example.com"));

        // A row whose screen this app doesn't have says so.
        settings.getView().findViewById(R.id.settings_row_change_password).performClick();
        assertEquals("This screen is not part of this app.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        settings.getView().findViewById(R.id.button_settings_sign_out).performClick();
        // Sign-out waits for confirmation in a dialog. The flag is then read with a default of
        // true, so a missing flag fails the test just as a set one would.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shown(tabs);
        assertFalse(AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0).getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", true));
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());
        assertEquals(View.GONE, settings.getView().findViewById(R.id.button_settings_sign_out).getVisibility());

        settings.getView().findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();
        // Signing in with the address in different case checks that the server matches e-mails
        // regardless of case and that the stored first name comes back.
        settings = submitAccount(tabs, "Riley@Example.com", "bubbles1");
        assertTrue(settings instanceof SettingsFragment);
        assertEquals("Riley", text(settings, R.id.text_settings_account_header_firstname));
    }

    @Test
    public void aWrongPasswordOrATakenEmailIsRefusedWithTheServersMessage() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        openMoreEntry(tabs, "Settings").getView().findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();
        // A refused sign-in keeps the account screen shown with the server's message, an empty
        // access token and the logged-in flag false.
        Fragment account = submitAccount(tabs, "member@example.com", "wrong-password");
        assertTrue(account instanceof AccountOverviewFragment);
        assertEquals("The e-mail address or password is incorrect.", text(account, R.id.text_account_overview_message));
        assertEquals("", AppManager.getInstance().getAccessToken());
        assertFalse(AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0).getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false));

        account.getView().findViewById(R.id.button_account_overview_sign_up).performClick();
        ((TextView) account.getView().findViewById(R.id.edit_account_overview_first_name)).setText("Morgan");
        // The taken address is sent in upper case, and the count below proves that no second user
        // was added.
        account = submitAccount(tabs, "MEMBER@example.com", "another1");
        assertEquals("An account already exists for this e-mail address.", text(account, R.id.text_account_overview_message));
        assertEquals(1, accounts("member@example.com"));
    }

    @Test
    public void thePushSwitchTurnedOffStaysOffOnTheServerAndAfterTheReload() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        // The switch starts checked. After one click the test waits until both the server's first
        // device and the app's loaded settings hold N. It then opens Settings anew and expects the
        // new switch unchecked.
        final Switch push = openMoreEntry(tabs, "Settings").getView().findViewById(R.id.switch_settings_row_push_notifications);
        assertTrue(push.isChecked());
        push.performClick();
        final JSONObject device = server.data().getJSONArray("devices").getJSONObject(0);
        waitFor("the stored setting", () -> "N".equals(device.optString("pushNotifications"))
                && "N".equals(AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications")));
        Switch shownAgain = openMoreEntry(tabs, "Settings").getView().findViewById(R.id.switch_settings_row_push_notifications);
        assertFalse(shownAgain.isChecked());
    }

    @Test
    public void answersThatComeAfterTheUserLeftTheScreenStillCount() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        openMoreEntry(tabs, "Settings").getView().findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();
        View account = shown(tabs).getView();
        ((TextView) account.findViewById(R.id.edit_account_overview_email)).setText("member@example.com");
        ((TextView) account.findViewById(R.id.edit_account_overview_password)).setText("wash1234");
        // The user leaves at once by tapping the second bottom button. executePendingTransactions
        // swaps the fragment before the answer arrives, so the wait shows that a late answer still
        // sets the logged-in flag.
        account.findViewById(R.id.button_account_overview_action).performClick();
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        tabs.getFragmentManager().executePendingTransactions();
        waitFor("the sign-in", () -> AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0).getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false));

        // The same check for the push switch: the change is sent, the screen is left, and the
        // server must still record N.
        openMoreEntry(tabs, "Settings").getView().findViewById(R.id.switch_settings_row_push_notifications).performClick();
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        tabs.getFragmentManager().executePendingTransactions();
        final JSONObject device = server.data().getJSONArray("devices").getJSONObject(0);
        waitFor("the stored setting", () -> "N".equals(device.optString("pushNotifications")));
        // Runs whatever the main looper still holds before the test ends and releaseApp stops the
        // request queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactSupportWritesToTheCarWashOrOpensTheSupportPage() throws Exception {
        // Before the test sets a settingsContactSupportUrl, the row starts an ACTION_CHOOSER
        // wrapping an e-mail intent whose first recipient is this car wash's address.
        TabsActivity tabs = startAt("Sparkle Wash Lakeside");
        openMoreEntry(tabs, "Settings").getView().findViewById(R.id.settings_row_contact_support).performClick();
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lakeside@sparkle.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The URL is put straight into the loaded styles, so reopening Settings is enough for the
        // same row to open that page with ACTION_VIEW.
        AppManager.getInstance().appContent.getJSONObject("styles").put("settingsContactSupportUrl", "https://sparkle.example/support");
        openMoreEntry(tabs, "Settings").getView().findViewById(R.id.settings_row_contact_support).performClick();
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://sparkle.example/support", browser.getDataString());
    }

}
