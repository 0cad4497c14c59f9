/*
 * Exercises the membership, wash book and fleet account flows through TabsActivity against the
 * shared test server, checking both what the screens show and what the server's data holds
 * afterwards. Each test edits server.data() as needed, signs in as the seeded member, opens an
 * entry of the More menu and clicks through the fragments that follow. The private helpers handle
 * the asynchronous parts: washCode waits for a code, rows waits for list contents, answer and
 * notice work with the latest dialog, and ask sends a direct HTTP request as the signed-in user.
 * The main looper is idled after dialog clicks and while waiting for images, so that work posted
 * by those steps runs before the next assertion.
 */
package com.zenvemex.AllPaws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.CarWashBooksCheckInFragment;
import com.zenvemex.AllPaws.fragments.CarWashBooksFragment;
import com.zenvemex.AllPaws.fragments.CarWashBooksWashCodeFragment;
import com.zenvemex.AllPaws.fragments.CarWashFleetCheckInFragment;
import com.zenvemex.AllPaws.fragments.CarWashFleetQrCodeTimerFragment;
import com.zenvemex.AllPaws.fragments.CarWashFleetRestrictionsFragment;
import com.zenvemex.AllPaws.fragments.CarWashFleetWashCodeFragment;
import com.zenvemex.AllPaws.fragments.CarWashMembershipCheckInFragment;
import com.zenvemex.AllPaws.fragments.CarWashMembershipFragment;
import com.zenvemex.AllPaws.fragments.CarWashMembershipWashCodeFragment;
import com.zenvemex.AllPaws.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * startAt, signIn, openMoreEntry, shown, waitFor, textOf and server are called unqualified and
 * come from the AppTest superclass.
 */
public class BooksFleetTest extends AppTest {

    /**
     * Every test in this class starts here, so each one begins signed in with the same seeded
     * account at the same location.
     */
    private static TabsActivity signedInMember() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        return tabs;
    }

    /** Waits for the code the screen asked the server for and returns it. */
    private static String washCode(Fragment screen, int id) throws Exception {
        TextView code = screen.getView().findViewById(id);
        // "....." is the text the code view holds before the server answers, and waitFor polls
        // until it changes.
        waitFor("the wash code", () -> !code.getText().toString().equals("....."));
        JSONArray washes = server.data().getJSONArray("washes");
        // The shown code must equal the newest entry of the server's washes array, so this also
        // proves that the code came from a wash just created on the server.
        assertEquals(code.getText().toString(), washes.getJSONObject(washes.length() - 1).getString("code"));
        return code.getText().toString();
    }

    private static void answer(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is checked before clicking, so the test fails on an unexpected dialog instead
        // of dismissing it.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work posted by the click, such as replacing the
        // fragment, before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String notice() {
        // This reads the latest dialog even if it has been dismissed, so callers use it right
        // after the step that shows the message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The texts of each row of the list, once it has rows. */
    private static String rows(ListView list) throws Exception {
        // An empty list never satisfies this wait, so a test that expects an empty list waits on
        // the info message instead.
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, and every
            // row's text ends with '|'. Two rows "A" and "B" therefore give "A|B|".
            rows.append(textOf(list.getAdapter().getView(i, null, list))).append('|');
        }
        return rows.toString();
    }

    /** The server's answer to the signed-in user's request. */
    private static JSONObject ask(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + pathAndQuery).openConnection();
        // The header carries the access token AppManager holds after sign-in, so the server treats
        // the request as coming from the signed-in user.
        connection.setRequestProperty("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
        // The whole body is read as UTF-8 and parsed as one JSON object.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void aMemberChecksInAndKeepsTheWashCodeUntilFinished() throws Exception {
        TabsActivity tabs = signedInMember();
        Fragment checkIn = openMoreEntry(tabs, "Membership");
        assertTrue(checkIn instanceof CarWashMembershipCheckInFragment);
        // The message is the plan name, a blank line, then the location name.
        assertEquals("Wash Club Unlimited\n\nSparkle Wash Main Street", textOf(checkIn.getView().findViewById(R.id.text_check_in_link_message)).trim());
        checkIn.getView().findViewById(R.id.button_check_in_link).performClick();

        Fragment codeScreen = shown(tabs);
        assertTrue(codeScreen instanceof CarWashMembershipWashCodeFragment);
        String code = washCode(codeScreen, R.id.text_car_wash_membership_wash_code);
        assertTrue(textOf(codeScreen.getView()).contains("Unlimited Deluxe Wash"));
        ImageView barcode = codeScreen.getView().findViewById(R.id.img_car_wash_membership_barcode);
        // Picasso hands decoded images on in batches after a delay of the (host's) clock.
        waitFor("the barcode", () -> {
            // Each poll advances the main looper's clock by 250 ms, which lets delayed image
            // deliveries run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return barcode.getDrawable() != null;
        });

        // Opened again, the membership shows the same code.
        codeScreen = openMoreEntry(tabs, "Membership");
        assertEquals(code, textOf(codeScreen.getView().findViewById(R.id.text_car_wash_membership_wash_code)).trim());
        // Reopening the screen showed the stored code without the server creating a second wash.
        assertEquals(1, server.data().getJSONArray("washes").length());
        codeScreen.getView().findViewById(R.id.button_car_wash_membership_finished).performClick();
        answer("Finished Your Wash?", AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(tabs) instanceof CarWashMembershipCheckInFragment);

        String history = rows(openMoreEntry(tabs, "Wash History").getView().findViewById(R.id.listview_car_wash_usage));
        // The wash just finished is the first, and therefore newest, row of the history.
        assertTrue(history, history.startsWith("Unlimited Deluxe Wash\nSparkle Wash Main Street\nMembership Use\n"));
    }

    @Test
    public void aMembershipEndedOnTheServerGivesNoCodeButItsMessageAndTheSupportLine() throws Exception {
        TabsActivity tabs = signedInMember();
        Fragment checkIn = openMoreEntry(tabs, "Membership");
        // The membership is removed after the check-in screen has opened but before the tap, so
        // the server refuses the check-in request.
        server.data().getJSONArray("memberships").remove(0);
        checkIn.getView().findViewById(R.id.button_check_in_link).performClick();
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You don't have an active membership at this car wash.", notice());
        answer("Oops!", AlertDialog.BUTTON_POSITIVE);
        // The positive button of the "Oops!" dialog starts a dial intent, which is the support
        // line.
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The refusal created no wash.
        assertEquals(0, server.data().getJSONArray("washes").length());
    }

    @Test
    public void aWashOfABookGivesOneCodeAndThenLeavesTheList() throws Exception {
        JSONArray bookWashes = server.data().getJSONArray("washBooks").getJSONObject(0).getJSONArray("washes");
        for (int i = 3; i < 5; i++) {
            // Marking the fourth and fifth washes of the first book as redeemed leaves only "2 of
            // 5" and "3 of 5" in the list.
            bookWashes.getJSONObject(i).put("redeemedAt", 1768478400000L);
        }
        TabsActivity tabs = signedInMember();
        Fragment books = openMoreEntry(tabs, "Wash Books");
        ListView list = books.getView().findViewById(R.id.listview_wash_book_washes);
        assertEquals("Deluxe Wash Book 2 of 5\nOrder ID - ORD-20417\nPurchase Date - 1 January 2026\n|"
                + "Deluxe Wash Book 3 of 5\nOrder ID - ORD-20417\nPurchase Date - 1 January 2026\n|", rows(list));

        // Tapping the first row selects it before the redeem button is pressed.
        list.getAdapter().getView(0, null, list).performClick();
        books.getView().findViewById(R.id.button_wash_book_wash_redeem).performClick();
        Fragment checkIn = shown(tabs);
        assertTrue(checkIn instanceof CarWashBooksCheckInFragment);
        assertTrue(textOf(checkIn.getView()).contains("Deluxe Wash Book\n\nSparkle Wash Main Street"));
        checkIn.getView().findViewById(R.id.button_check_in_link).performClick();

        Fragment codeScreen = shown(tabs);
        assertTrue(codeScreen instanceof CarWashBooksWashCodeFragment);
        washCode(codeScreen, R.id.text_car_wash_books_wash_code);
        assertTrue(textOf(codeScreen.getView()).contains("Deluxe Wash"));
        // While the code screen is still open, a second request for wash WBW-2 already gets the
        // "already used" error. The wash counts as used once its code has been issued.
        assertEquals("This wash of your wash book has already been used.",
                ask("/ws/mobile/getcarwashcodewashbook.php?appid=SPARKLE&locationid=SPK-1&washid=WBW-2").getString("errorMessage"));

        codeScreen.getView().findViewById(R.id.button_car_wash_books_finished).performClick();
        answer("Finished?", AlertDialog.BUTTON_POSITIVE);
        books = shown(tabs);
        assertTrue(books instanceof CarWashBooksFragment);
        list = books.getView().findViewById(R.id.listview_wash_book_washes);
        // After finishing, only the remaining unredeemed wash is listed.
        assertEquals("Deluxe Wash Book 3 of 5\nOrder ID - ORD-20417\nPurchase Date - 1 January 2026\n|", rows(list));

        // Once the last wash is used, the list is empty and says so.
        list.getAdapter().getView(0, null, list).performClick();
        books.getView().findViewById(R.id.button_wash_book_wash_redeem).performClick();
        shown(tabs).getView().findViewById(R.id.button_check_in_link).performClick();
        codeScreen = shown(tabs);
        washCode(codeScreen, R.id.text_car_wash_books_wash_code);
        codeScreen.getView().findViewById(R.id.button_car_wash_books_finished).performClick();
        answer("Finished?", AlertDialog.BUTTON_POSITIVE);
        TextView message = shown(tabs).getView().findViewById(R.id.text_car_wash_books_info_message);
        // The empty state shows as the info message, because rows() would wait forever on an empty
        // list.
        waitFor("the empty list", () -> message.getText().toString().equals("You have no wash book washes."));
    }

    @Test
    public void aFleetDriverGetsACodeTheCompanyPaysTheBaysTotalForAndAVehicleWithAccessoriesOnlyTheBay() throws Exception {
        // The test later waits for the bay's completion report, so the bay's wash time on the
        // server is set to zero.
        server.data().getJSONObject("washBay").put("washSeconds", 0);
        TabsActivity tabs = signedInMember();
        Fragment checkIn = openMoreEntry(tabs, "Fleet Account");
        assertTrue(checkIn instanceof CarWashFleetCheckInFragment);
        assertTrue(textOf(checkIn.getView()).contains("Prairie Plumbing Co.\n\nSparkle Wash Main Street"));
        checkIn.getView().findViewById(R.id.button_check_in_link).performClick();

        Fragment restrictions = shown(tabs);
        assertTrue(restrictions instanceof CarWashFleetRestrictionsFragment);
        restrictions.getView().findViewById(R.id.text_car_wash_fleet_restrictions_help).performClick();
        // The help dialog's custom view is an ImageView, and its resource id is checked to confirm
        // that the 6-inch ruler picture is shown.
        ImageView ruler = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(R.drawable.ruler_6_inches, shadowOf(ruler.getDrawable()).getCreatedFromResId());
        answer("Vehicle Accessories Warning", AlertDialog.BUTTON_NEUTRAL);
        // Answering "no" to the accessories question lists both the wash program and the bay.
        restrictions.getView().findViewById(R.id.button_car_wash_fleet_restrictions_no).performClick();

        ListView programs = shown(tabs).getView().findViewById(R.id.listview_car_wash_fleet_programs);
        assertEquals("Fleet Express Wash\n|Self-Serve Bay\n|", rows(programs));
        // performItemClick with a freshly built row view fires the list's item listener for
        // position 0.
        programs.performItemClick(programs.getAdapter().getView(0, null, programs), 0, 0);
        Fragment codeScreen = shown(tabs);
        assertTrue(codeScreen instanceof CarWashFleetWashCodeFragment);
        washCode(codeScreen, R.id.text_car_wash_fleet_wash_code);
        assertTrue(textOf(codeScreen.getView()).contains("Fleet Account (Prairie Plumbing Co.)"));
        // The finished button stays disabled while the bay is in use.
        assertFalse(codeScreen.getView().findViewById(R.id.button_car_wash_fleet_finished).isEnabled());

        waitFor("the bay's total", () -> "Transaction Complete!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The charge reported in the dialog must match the company's balance and its single charge
        // on the server.
        assertEquals("Your company's fleet account has been charged $12.00 for your total wash time. Thank you for your visit!", notice());
        JSONObject company = server.data().getJSONArray("fleetCompanies").getJSONObject(0);
        assertEquals("12.00", company.getString("balanceDue"));
        assertEquals(1, company.getJSONArray("charges").length());
        answer("Transaction Complete!", AlertDialog.BUTTON_NEUTRAL);

        checkIn = shown(tabs);
        assertTrue(checkIn instanceof CarWashFleetCheckInFragment);
        checkIn.getView().findViewById(R.id.button_check_in_link).performClick();
        // Answering "yes" to accessories leaves only the self-serve bay, which leads to a QR code
        // timer screen instead of a wash code.
        shown(tabs).getView().findViewById(R.id.button_car_wash_fleet_restrictions_yes).performClick();
        programs = shown(tabs).getView().findViewById(R.id.listview_car_wash_fleet_programs);
        assertEquals("Self-Serve Bay\n|", rows(programs));
        programs.performItemClick(programs.getAdapter().getView(0, null, programs), 0, 0);
        Fragment timer = shown(tabs);
        assertTrue(timer instanceof CarWashFleetQrCodeTimerFragment);
        assertTrue(textOf(timer.getView()).contains("Self-Serve Bay"));
        timer.getView().findViewById(R.id.button_car_wash_fleet_scan_qr_code).performClick();
        // Scanning opens a screen that this build doesn't include, which is reported as a notice.
        assertEquals("This screen is not part of this app.", notice());
    }

    @Test
    public void theUsageHistoryListsTheUsersWashesNewestFirstByTheirSource() throws Exception {
        JSONArray washes = server.data().getJSONArray("washes");
        // The columns are kind, programName, amount and locationId. Only the purchase row has an
        // amount, and only it is at SPK-2.
        String[][] given = {{"purchase", "Basic Wash", "9.00", "SPK-2"}, {"book", "Deluxe Wash", "", "SPK-1"}, {"member", "Club Wash", "", "SPK-1"},
                {"fleet", "Fleet Express Wash", "", "SPK-1"}};
        for (int i = 0; i < given.length; i++) {
            // Codes run "100000" to "100003", and createdAt grows by 3,600,000 ms (one hour) per
            // row, so the fleet row at i = 3 is the newest.
            washes.put(new JSONObject().put("kind", given[i][0]).put("programName", given[i][1]).put("amount", given[i][2]).put("locationId", given[i][3])
                    .put("appId", "SPARKLE").put("email", "member@example.com").put("code", "10000" + i).put("createdAt", 1767268800000L + i * 3600000L));
        }
        // A copy of the purchase row under another email must not appear in this user's history.
        washes.put(new JSONObject(washes.getJSONObject(0).toString()).put("email", "someone@example.com"));
        TabsActivity tabs = signedInMember();
        String history = rows(openMoreEntry(tabs, "Wash History").getView().findViewById(R.id.listview_car_wash_usage));
        // The pattern expects exactly four rows, newest first. Each row shows a source label, with
        // "One-Time Purchase" expected for the book row too. Only the purchase row shows its
        // amount "($9.00)" and the Lakeside location name for SPK-2.
        assertTrue(history, history.matches("Fleet Express Wash\nSparkle Wash Main Street\nFleet Account Use\n[^|]*\\|Club Wash\n[^|]*\nMembership Use\n[^|]*\\|"
                + "Deluxe Wash\n[^|]*\nOne-Time Purchase\n[^|]*\\|Basic Wash\nSparkle Wash Lakeside\nOne-Time Purchase \\(\\$9.00\\)\n1 Jan 2026\n[^|]*\\|"));
    }

    @Test
    public void aUserWithoutMembershipBooksFleetAccountOrWashesIsToldSo() throws Exception {
        for (String key : new String[] {"memberships", "washBooks", "fleetCompanies"}) {
            // The membership, wash book and fleet company lists are emptied before sign-in, so
            // every screen reaches its empty state.
            server.data().put(key, new JSONArray());
        }
        server.data().getJSONObject("memberClub").put("members", new JSONObject());
        TabsActivity tabs = signedInMember();
        Fragment membership = openMoreEntry(tabs, "Membership");
        assertTrue(membership instanceof CarWashMembershipFragment);
        assertTrue(textOf(membership.getView()).contains("Just $29.99 Per Month"));
        // The continue button is enabled only after the membership screen has refreshed from the
        // server.
        waitFor("the refreshed membership", () -> membership.getView().findViewById(R.id.button_car_wash_membership_continue).isEnabled());
        membership.getView().findViewById(R.id.button_car_wash_membership_continue).performClick();
        assertEquals("This screen is not part of this app.", notice());

        Fragment books = openMoreEntry(tabs, "Wash Books");
        TextView booksMessage = books.getView().findViewById(R.id.text_car_wash_books_info_message);
        waitFor("the wash books", () -> booksMessage.getText().toString().equals("You have no wash book washes."));

        Fragment fleet = openMoreEntry(tabs, "Fleet Account");
        assertEquals("Your account is not part of a fleet account.", textOf(fleet.getView().findViewById(R.id.text_check_in_link_message)).trim());
        // Without a fleet company, the check-in button is disabled and the message says why.
        assertFalse(fleet.getView().findViewById(R.id.button_check_in_link).isEnabled());

        TextView usageMessage = openMoreEntry(tabs, "Wash History").getView().findViewById(R.id.text_car_wash_usage_info_message);
        // There are no washes in the seed data for this user, so the history shows its empty
        // message.
        waitFor("the usage history", () -> usageMessage.getText().toString().equals("You have no washes yet."));
    }

}
