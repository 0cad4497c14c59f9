/*
 * Robolectric tests drive the member club from the vehicle summary through three kinds of service,
 * checking both the screens and the records left in the test server's JSON data. startService
 * picks a service from a vehicle row's menu, checks in at Lakeside and waits for the screen that
 * service leads to. Scan-based services then go through scan, which takes its result from
 * QrWashTest.closeStatus. The machine service goes through activate and the dialog it returns
 * instead. Each test edits the server data before calling startAt, and some edit it again between
 * steps to make the next request succeed or fail.
 */
package com.zenvemex.AllPaws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubNayaxFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubPostCheckInFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubQrCodeTimerCountUpFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubQrCodeTimerFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubSummaryFragment;
import com.zenvemex.AllPaws.utilities.AppManager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.zenvemex.AllPaws.MemberClubTest.LAKESIDE;
import static com.zenvemex.AllPaws.MemberClubTest.MAIN_STREET;
import static com.zenvemex.AllPaws.MemberClubTest.checkIn;
import static com.zenvemex.AllPaws.MemberClubTest.chooseWash;
import static com.zenvemex.AllPaws.MemberClubTest.dialogMessage;
import static com.zenvemex.AllPaws.MemberClubTest.lastWash;
import static com.zenvemex.AllPaws.MemberClubTest.memberSummary;
import static com.zenvemex.AllPaws.MemberClubTest.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MemberQrTest extends AppTest {

    /**
     * Clicks the first adapter item equal to name, using the position as both position and id. The
     * row view is built fresh with getView, so the click does not depend on what is on screen.
     * With no match, including an empty adapter, it throws AssertionError.
     */
    static void select(ListView services, String name) {
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (name.equals(services.getAdapter().getItem(i))) {
                services.performItemClick(services.getAdapter().getView(i, null, services), i, i);
                return;
            }
        }
        throw new AssertionError("No service " + name);
    }

    /** From the summary: chooses the named service for the vehicle of that row at Lakeside, which the check-in after the menu shows on a screen of that type. */
    static void startService(TabsActivity tabs, int row, String service, Class<? extends Fragment> type) throws Exception {
        select(chooseWash(tabs, row, LAKESIDE), service);
        // The service menu leads to the post-check-in screen first, and only the check-in there
        // opens the service's own screen.
        checkIn(waitForScreen(tabs, CarWashMemberClubPostCheckInFragment.class), LAKESIDE);
        Fragment screen = waitForScreen(tabs, type);
        // The program name must match the chosen service, so a screen of the right type but for
        // another service still fails.
        assertEquals(service, ((TextView) screen.getView().findViewById(R.id.text_car_wash_member_club_program_name)).getText().toString());
    }

    /** Presses Scan on the screen shown, holds the bay's code up to the camera and closes the status dialog: its message. */
    static String scan(TabsActivity tabs, String code) throws Exception {
        // The reset is needed because closeStatus waits for the latest dialog with its close
        // button shown. Without it, a closed dialog from an earlier scan could satisfy that wait
        // at once and return the old message.
        ShadowAlertDialog.reset();
        shown(tabs).getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        // The bay code is appended to the fixed URL prefix, so "2001" becomes
        // ".../carwashqrcode_2001".
        showToCamera(shown(tabs), "https://sparkle.example/carwashqrcode_" + code);
        return QrWashTest.closeStatus();
    }

    @Test
    public void aQrAutomaticServiceStartsTheBayWhoseCodeTheCameraSeesAndAnUnknownCodeIsRefused() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        memberSummary(tabs);
        startService(tabs, 0, "Touchless Automatic", CarWashMemberClubQrCodeAutomaticFragment.class);

        // An unknown code is refused and leaves the automatic screen up, so the valid scan that
        // follows starts from the same screen.
        assertEquals("This QR code is not one of our wash bays. Please scan the QR code on the wash bay.", scan(tabs, "9999"));
        assertTrue(shown(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        assertEquals("Your wash has started in Touchless Bay 1. Enjoy!", scan(tabs, "2001"));
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
        // Exactly one wash is expected, which shows the refused scan recorded nothing.
        assertEquals(1, server.data().getJSONArray("washes").length());
        JSONObject wash = lastWash();
        assertEquals("member", wash.getString("kind"));
        assertEquals("VP-1001", wash.getString("vehiclePlanId"));
        assertEquals("touchless", wash.getString("programId"));
        assertEquals("2001", wash.getString("qrCodeId"));
    }

    @Test
    public void aTunnelStartsWhenItsBayReportsAndCountsAsAWashOfThePlansMonth() throws Exception {
        // Both edits come before startAt. The plan at index 1 is limited to one wash a month, so
        // the second tunnel attempt below runs into that limit.
        server.data().getJSONObject("washBay").put("washSeconds", 0);
        server.data().getJSONObject("memberClub").getJSONArray("plans").getJSONObject(1).put("washesPerMonth", 1);
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        memberSummary(tabs);
        startService(tabs, 1, "Tunnel Wash", CarWashMemberClubQrCodeAutomaticFragment.class);
        assertEquals("Your wash has started in the tunnel. Enjoy!", scan(tabs, "2101"));
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
        // The one completed transaction carries the scanned bay code.
        JSONObject transaction = server.data().getJSONArray("transactions").getJSONObject(0);
        assertEquals("complete", transaction.getString("status"));
        assertEquals("2101", transaction.getString("qrCodeId"));
        assertEquals("VP-1002", lastWash().getString("vehiclePlanId"));

        // Vehicle row 1 is used again for the same service. Its single monthly wash is already
        // spent, so this scan is refused.
        startService(tabs, 1, "Tunnel Wash", CarWashMemberClubQrCodeAutomaticFragment.class);
        assertEquals("Your plan's washes for this month are used up.", scan(tabs, "2101"));
        assertTrue(shown(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        // Still one transaction: the refused scan added none.
        assertEquals(1, server.data().getJSONArray("transactions").length());
    }

    @Test
    public void aTimedServiceScanStartsItsTimerOnTheServerAndKeepsItsTransactionAndABayOfAnotherCarWashIsRefused() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        memberSummary(tabs);
        startService(tabs, 0, "Self Serve Bay", CarWashMemberClubQrCodeTimerFragment.class);

        // Code 1201 belongs to a bay of another car wash, so it is refused and the timer screen
        // stays up.
        assertEquals("This wash bay is at another car wash. Please check in at the car wash you are at.", scan(tabs, "1201"));
        assertTrue(shown(tabs) instanceof CarWashMemberClubQrCodeTimerFragment);
        assertEquals("Timer Bay 1 is on: your 10 minutes have started.", scan(tabs, "2201"));
        Fragment countUp = shown(tabs);
        assertTrue(countUp instanceof CarWashMemberClubQrCodeTimerCountUpFragment);
        // Idling the main looper for 65 seconds advances the count-up. 65 s is 1 minute 5 seconds,
        // which shows as "01:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", ((TextView) countUp.getView().findViewById(R.id.text_car_wash_member_club_timer_count_up)).getText().toString());

        JSONObject started = server.data().getJSONArray("memberTimers").getJSONObject(0);
        assertEquals("2201", started.getString("qrCodeId"));
        assertEquals("VP-1001", started.getString("vehiclePlanId"));
        // The server timer spans 10 × 60000 = 600000 ms, the 10 minutes promised in the scan
        // message.
        assertEquals(10 * 60000, started.getLong("endsAt") - started.getLong("startedAt"));
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0);
        // The phone keeps the server timer's transaction id and the count-up flag, and later
        // screens depend on these values.
        assertEquals(started.getString("transactionId"), preferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", ""));
        assertTrue(preferences.getBoolean("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false));
        assertEquals("2201", lastWash().getString("qrCodeId"));

        // While the timer runs a check-in comes back to it; Finished ends it.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        // The return to the summary is waited for, since the summary's vehicle rows are read
        // straight after it.
        LinearLayout rows = waitForScreen(tabs, CarWashMemberClubSummaryFragment.class).getView().findViewById(R.id.container_car_wash_member_club_vehicle_plans);
        // Start washing on row 0, the vehicle with the running timer, leads back to the count-up
        // screen rather than the service menu.
        rows.getChildAt(0).findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        waitForScreen(tabs, CarWashMemberClubQrCodeTimerCountUpFragment.class);
        shown(tabs).getView().findViewById(R.id.button_car_wash_member_club_timer_finished).performClick();
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
        // The default "x" means the key must still exist and hold "". A removed key would return
        // "x" and fail the test.
        assertEquals("", preferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "x"));
    }

    /** Presses Activate on the Nayax screen shown: the status dialog. */
    static AlertDialog activate(TabsActivity tabs) {
        Fragment nayax = shown(tabs);
        assertTrue(nayax instanceof CarWashMemberClubNayaxFragment);
        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        // The latest dialog is returned as soon as the click lands, before its status text is
        // final. Callers wait on its views.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNayaxServiceNotifiesTheMachineWhoseStepsGoOnToTheEndAndAServiceLeftOutOfThePlanIsRefused() throws Exception {
        // The machine moves on a step in the 1.5 s the app waits between its questions.
        server.data().getJSONObject("nayaxMachines").getJSONObject("NAYAX-0107").put("stepSeconds", 1.5);
        // Service index 2 is the vacuum. Its original planIds are saved so they can be put back
        // after the refusal.
        JSONObject vacuum = server.data().getJSONObject("memberClub").getJSONArray("services").getJSONObject(2);
        JSONArray planIds = vacuum.getJSONArray("planIds");
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        memberSummary(tabs);
        select(chooseWash(tabs, 0, MAIN_STREET), "Vacuum");
        // The plan list is narrowed after the service is chosen but before Activate, so the
        // refusal comes from the activation request itself.
        vacuum.put("planIds", new JSONArray().put("SPK-ULTIMATE"));
        AlertDialog dialog = activate(tabs);
        final View close = dialog.findViewById(R.id.button_nayax_transaction_status_close);
        // The close button appears only once the dialog has its final message.
        waitFor("the refusal", () -> close.isShown());
        assertEquals("Your plan does not include this service at this car wash.",
                ((TextView) dialog.findViewById(R.id.nayax_transaction_status_description)).getText().toString());
        // The original plan ids are restored before the retry, so the second activation is
        // allowed.
        vacuum.put("planIds", planIds);
        close.performClick();
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);

        select(chooseWash(tabs, 0, MAIN_STREET), "Vacuum");
        dialog = activate(tabs);
        final TextView status = dialog.findViewById(R.id.nayax_transaction_status_description);
        final View end = dialog.findViewById(R.id.button_nayax_transaction_status_close);
        // The intermediate authorization text is awaited first, to show the machine passed through
        // that step before the sale ended.
        waitFor("the machine's authorization", () -> status.getText().toString().equals("Vacuum 7 is ready. Please select your item(s) on the machine."));
        waitFor("the end of the sale", () -> end.isShown());
        assertEquals("Thank you for stopping by today. We look forward to seeing you soon!", status.getText().toString());
        JSONObject transaction = server.data().getJSONArray("nayaxTransactions").getJSONObject(0);
        // The server transaction must have reached the sale-end step and be tied to the first
        // vehicle's plan.
        assertEquals("SALE_END_NOTIFICATION_RECEIVED", transaction.getString("currentStep"));
        assertEquals("VP-1001", transaction.getString("vehiclePlanId"));
        end.performClick();
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

}
