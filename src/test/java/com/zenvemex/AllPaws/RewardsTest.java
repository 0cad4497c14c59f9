/*
 * Robolectric tests cover the signed-in member's points, events, referral code, balance reloads
 * and the pet wash club, each starting from startAt. The helpers find tabs by the title of the
 * MenuItem tagged on each bottom-bar child, and build list rows fresh from their adapters. They
 * also read the latest AlertDialog through its shadow and fetch records from the server's JSON
 * data, most of it kept per user under a "SPARKLE" object. Several tests change the server data
 * mid-test, so what the app already shows and what the server decides can differ.
 */
package com.zenvemex.AllPaws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.AccountOverviewFragment;
import com.zenvemex.AllPaws.fragments.EventsFragment;
import com.zenvemex.AllPaws.fragments.PetWashMemberClubFragment;
import com.zenvemex.AllPaws.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loyalty points, events, the referral code, the account balance and the pet wash club. */
public class RewardsTest extends AppTest {

    /**
     * The message the app shows for screens outside this app, checked for both the card screen and
     * the pet wash club.
     */
    private static final String NOT_IN_APP = "This screen is not part of this app.";

    /** Opens the bottom bar's tab of that title and returns its screen. */
    private static Fragment openTab(TabsActivity tabs, String title) {
        LinearLayout bar = tabs.getBottomButtonBar();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each bottom-bar child's tag is expected to be a TabsActivity.MenuItem. A child
            // tagged otherwise would throw ClassCastException.
            if (((TabsActivity.MenuItem) bar.getChildAt(i).getTag()).getTitle().equals(title)) {
                bar.getChildAt(i).performClick();
                return shown(tabs);
            }
        }
        // Reached when no tab has the title, including an empty bar.
        throw new AssertionError("No tab " + title);
    }

    private static View row(Fragment screen, int listId, int position) {
        ListView list = screen.getView().findViewById(listId);
        // A fresh view from the adapter rather than the one on screen, so each call reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no dialog has been shown, so waitFor conditions can poll it before the
        // first dialog appears.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static JSONObject member() throws Exception {
        return server.data().getJSONArray("users").getJSONObject(0);
    }

    /**
     * Reads the per-user map stored under "SPARKLE" in the given server data section.
     */
    private static JSONObject ofSparkle(String key) throws Exception {
        return server.data().getJSONObject(key).getJSONObject("SPARKLE");
    }

    @Test
    public void redeemingARewardLowersThePointsAndATooDearRewardIsRefused() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        Fragment points = openTab(tabs, "Points");
        // The member starts with 120 points.
        assertEquals("120", text(points.getView(), R.id.text_loyalty_points_balance));
        assertEquals("Free Express Wash", text(row(points, R.id.listview_loyalty_points_rewards, 1), R.id.text_loyalty_points_reward_item_title));

        // Above the balance: the app refuses at once.
        row(points, R.id.listview_loyalty_points_rewards, 1).findViewById(R.id.button_loyalty_points_reward_redeem).performClick();
        assertEquals("Oops!", dialogTitle());
        assertTrue(dialogMessage(), dialogMessage().contains("30"));

        // The server refuses a reward the points it holds don't cover.
        ofSparkle("loyaltyPoints").put("member@example.com", 60);
        row(points, R.id.listview_loyalty_points_rewards, 0).findViewById(R.id.button_loyalty_points_reward_redeem).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server asks for 40 more, so reward 0 costs 60 + 40 = 100 points.
        waitFor("the refusal", () -> dialogMessage().equals("You need 40 more points to redeem this reward."));
        // The refused redemption left the points at 60.
        assertEquals(60, ofSparkle("loyaltyPoints").getInt("member@example.com"));

        // The $5 wallet credit: 100 points spent, the balance raised.
        ofSparkle("loyaltyPoints").put("member@example.com", 120);
        row(points, R.id.listview_loyalty_points_rewards, 0).findViewById(R.id.button_loyalty_points_reward_redeem).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the new points balance", () -> text(points.getView(), R.id.text_loyalty_points_balance).equals("20"));
        assertEquals("Congratulations, Morgan!", dialogTitle());
        assertEquals(20, ofSparkle("loyaltyPoints").getInt("member@example.com"));
        // The balance rises from 25.00 to 30.00.
        assertEquals("30.00", member().getString("balance"));
    }

    @Test
    public void registeringSignedOutSignsInFirstThenTheEventShowsRegistered() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        Fragment events = openMoreEntry(tabs, "Events");
        assertEquals("Charity Car Wash Day", text(row(events, R.id.listview_events, 0), R.id.text_event_title));
        row(events, R.id.listview_events, 0).findViewById(R.id.button_event_register).performClick();
        // Confirming registration while signed out opens the account screen first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shown(tabs) instanceof AccountOverviewFragment);

        // After sign-in the app returns to Events and completes the registration it had pending.
        final Fragment back = submitAccount(tabs, "member@example.com", "wash1234");
        assertTrue(back instanceof EventsFragment);
        waitFor("the registered event", () -> text(row(back, R.id.listview_events, 0), R.id.button_event_register).equals("You've Registered!"));
        assertEquals("Registration Successful", dialogTitle());
        assertFalse(row(back, R.id.listview_events, 0).findViewById(R.id.button_event_register).isEnabled());
        // Only the chosen event changes; the second row still offers Register.
        assertEquals("Register", text(row(back, R.id.listview_events, 1), R.id.button_event_register));
        assertEquals("[\"SPK-E1\"]", ofSparkle("eventRegistrations").getJSONArray("member@example.com").toString());
    }

    @Test
    public void theReferralScreenShowsTheUsersOwnCodeAndSharesIt() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        Fragment referral = openMoreEntry(tabs, "Tell a Friend");
        String code = ofSparkle("referralCodes").getString("member@example.com");
        // The server's code is the first name in capitals followed by four digits, and the screen
        // must show that same code.
        assertTrue(code, code.matches("MORGAN\\d{4}"));
        assertEquals(code, text(referral.getView(), R.id.text_referral_code));

        // Tapping the code copies it to the clipboard, checked as the clip's first item.
        referral.getView().findViewById(R.id.text_referral_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        referral.getView().findViewById(R.id.button_referral_email_invite).performClick();
        // Email invites go through a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'" + code + "'"));

        referral.getView().findViewById(R.id.button_referral_facebook_invite).performClick();
        // The share link carries the car wash's page URL in encoded form. The two message links
        // below must include the code in encoded quotes (%27).
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fsparkle.example%2Fmain-street", shadowOf(tabs).getNextStartedActivity().getDataString());
        referral.getView().findViewById(R.id.button_referral_twitter_invite).performClick();
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().matches("https://twitter\\.com/intent/tweet\\?text=.*%27" + code + "%27.*"));
        referral.getView().findViewById(R.id.button_referral_whatsapp_invite).performClick();
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().matches("https://wa\\.me/\\?text=.*%27" + code + "%27.*"));
        // With an SMS app present, a granted SMS permission opens it on the invite.
        IntentFilter smsApp = new IntentFilter(Intent.ACTION_SENDTO);
        smsApp.addCategory(Intent.CATEGORY_DEFAULT);
        smsApp.addDataScheme("smsto");
        ComponentName smsCompose = new ComponentName("org.example.sms", "org.example.sms.Compose");
        shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(smsCompose);
        shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(smsCompose, smsApp);
        // The permission result is passed to the screen directly with the request code 40000 and a
        // granted SEND_SMS.
        referral.onRequestPermissionsResult(40000, new String[] {"android.permission.SEND_SMS"}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent sms = shadowOf(tabs).getNextStartedActivity();
        // The SMS intent has no recipient, and its body quotes the code.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("'" + code + "'"));

        // Content held from before the code was made shows the placeholder and asks again.
        AppManager.getInstance().appContent.getJSONObject("referralcode").put("referralCode", ".....");
        final Fragment again = openMoreEntry(tabs, "Tell a Friend");
        waitFor("the code", () -> text(again.getView(), R.id.text_referral_code).equals(code));
    }

    @Test
    public void aReloadIsDeclinedUnlessBillingIsPaidThenTheBalanceRisesWithItsBonus() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        final Fragment balance = openTab(tabs, "Balance");
        assertEquals("$25.00", text(balance.getView(), R.id.text_virtual_card_balance));
        final Button pay = balance.getView().findViewById(R.id.button_balance_openedge_pay);
        // Waits for the saved card to load, which the pay button shows as its label.
        waitFor("the saved card", () -> pay.getText().toString().endsWith("Visa (**** 4242)"));
        final LinearLayout reloads = balance.getView().findViewById(R.id.reload_buttons_container);
        // Reload button 1 is $25 with a $2.50 bonus.
        assertEquals("$25\n+ $2.50 BONUS\n", textOf(reloads.getChildAt(1)));

        reloads.getChildAt(1).performClick();
        pay.performClick();
        waitFor("the decline", () -> dialogMessage().equals("Your card was declined."));
        // After the decline the balance stays at 25.00 and no charge is recorded.
        assertEquals("25.00", member().getString("balance"));
        assertEquals(0, server.data().getJSONArray("charges").length());

        // switchBillingToPaid changes the billing state, after which the same reload is paid.
        switchBillingToPaid();
        reloads.getChildAt(1).performClick();
        pay.performClick();
        // The new balance is 25.00 + 25.00 + 2.50 = 52.50.
        waitFor("the reloaded balance", () -> text(balance.getView(), R.id.text_virtual_card_balance).equals("$52.50")
                && dialogTitle().equals("Order Complete!"));
        assertEquals("52.50", member().getString("balance"));
        JSONObject order = server.data().getJSONArray("balanceOrders").getJSONObject(0);
        // Only the $25 is charged, since the bonus is credited without a charge. The order's
        // charge id must match the recorded charge.
        assertEquals("25.00", order.getString("chargeAmount"));
        assertEquals(server.data().getJSONArray("charges").getJSONObject(0).getString("stripeChargeId"), order.getString("stripeChargeId"));
    }

    @Test
    public void withNoSavedCardTheReloadCantBePaidAndTheCardScreenIsNotInThisApp() throws Exception {
        // The member's saved-card customer is removed before start, so the app finds no saved
        // card.
        ofSparkle("openEdgeCustomers").remove("member@example.com");
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        Fragment balance = openTab(tabs, "Balance");
        // Waits until the app holds its customer record, so the pay button's state below is the
        // settled one.
        waitFor("the customer", () -> AppManager.getInstance().openEdgeCustomer != null);
        ((LinearLayout) balance.getView().findViewById(R.id.reload_buttons_container)).getChildAt(0).performClick();
        assertFalse(balance.getView().findViewById(R.id.button_balance_openedge_pay).isEnabled());

        balance.getView().findViewById(R.id.text_balance_openedge_payment_method).performClick();
        assertEquals(NOT_IN_APP, dialogMessage());
        // The notice leaves the balance screen in place.
        assertEquals(balance, shown(tabs));
    }

    @Test
    public void thePetWashClubInvitesAfterSignInAndAMemberGoesOnToTheSummary() throws Exception {
        TabsActivity tabs = startAt("Paws & Suds Riverside");
        // The pet wash app opens on the account screen, and signing in there leads to the club
        // screen.
        assertTrue(shown(tabs) instanceof AccountOverviewFragment);
        Fragment club = submitAccount(tabs, "pat@example.com", "suds1234");
        assertTrue(club instanceof PetWashMemberClubFragment);
        assertEquals("Join the Pet Wash Club and wash your pet as often as you like.", text(club.getView(), R.id.text_pet_wash_member_club_overview));
        final Button next = club.getView().findViewById(R.id.button_pet_wash_member_club_continue);
        // Continue stays disabled until the membership refresh finishes.
        waitFor("the membership refresh", () -> next.isEnabled());
        next.performClick();
        assertEquals(NOT_IN_APP, dialogMessage());
        // This notice is kept so the wait below can tell a new dialog from it.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();

        // The server now holds an active membership for the user, so reopening the tab takes the
        // member path.
        server.data().getJSONObject("petWashClub").getJSONObject("PAWS").put("pat@example.com", new JSONObject().put("status", "active"));
        openTab(tabs, "Pet Wash");
        waitFor("the summary's notice", () -> ShadowAlertDialog.getLatestAlertDialog() != notice);
        assertEquals(NOT_IN_APP, dialogMessage());
        // The content now marks the membership as purchased with "Y".
        assertEquals("Y", AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("purchased"));
    }

}
