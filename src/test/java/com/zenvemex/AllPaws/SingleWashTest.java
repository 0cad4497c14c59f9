/*
 * Drives the single-wash purchase flow through the UI and then checks the replacement server's
 * JSON data. select goes to the Wash tab, checks in and taps a program, and choose checks in again
 * to reach the payment screen. pay, enterCode and enterCard act on that screen, and alert and
 * press read and dismiss the dialogs that follow. ShadowAlertDialog's latest dialog is shared
 * state: press and enterCode reset it, so the next alert() waits for a newly shown dialog. Some
 * server changes arrive asynchronously, so those checks poll with waitFor.
 */
package com.zenvemex.AllPaws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.CarWashLprInstructionsFragment;
import com.zenvemex.AllPaws.fragments.CarWashServicesPaymentStripeFragment;
import com.zenvemex.AllPaws.fragments.CarWashServicesWashCodeFragment;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SingleWashTest extends AppTest {

    /**
     * The position at which select and choose check in by default, which the flow accepts as being
     * at the Main Street wash.
     */
    static final double MAIN_STREET_LATITUDE = 39.7990;
    static final double MAIN_STREET_LONGITUDE = -89.6440;

    /** The message of the dialog shown last, once one with a message is up. */
    static String alert() throws Exception {
        // Waits for both a dialog and that it is showing; after a reset there is no latest dialog,
        // so this blocks until the app opens the next one.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Presses the dialog's button of that kind and forgets the dialog. */
    static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Without the reset, the next alert() would return this dismissed dialog's message at
        // once.
        ShadowAlertDialog.reset();
    }

    /** Checks in on the shown check-in screen at the position and answers YES. */
    static void checkIn(TabsActivity tabs, double latitude, double longitude) {
        View view = shown(tabs).getView();
        view.findViewById(R.id.button_car_wash_services_check_in).performClick();
        reportLocation(latitude, longitude);
        view.findViewById(R.id.button_car_wash_services_check_in_yes).performClick();
    }

    /** From the Wash tab: checks in at Main Street and chooses the program. */
    static void select(TabsActivity tabs, String programName) {
        // Child 0 of the bottom bar is the Wash tab, where the check-in button lives.
        tabs.getBottomButtonBar().getChildAt(0).performClick();
        checkIn(tabs, MAIN_STREET_LATITUDE, MAIN_STREET_LONGITUDE);
        ListView programs = shown(tabs).getView().findViewById(R.id.listview_car_wash_services_select_service);
        for (int i = 0; i < programs.getAdapter().getCount(); i++) {
            // Matching the name plus a space keeps one program's name from matching another that
            // merely begins with it; the loop does not stop, so every matching row is clicked.
            if (((String) programs.getAdapter().getItem(i)).startsWith(programName + " ")) {
                programs.performItemClick(programs.getAdapter().getView(i, null, programs), i, i);
            }
        }
    }

    /** ... and checks in again at Main Street: the payment screen. */
    static Fragment choose(TabsActivity tabs, String programName) throws Exception {
        select(tabs, programName);
        // The second check-in, after the program is chosen, is what leads to the payment screen
        // asserted below.
        checkIn(tabs, MAIN_STREET_LATITUDE, MAIN_STREET_LONGITUDE);
        Fragment payment = shown(tabs);
        assertTrue(payment instanceof CarWashServicesPaymentStripeFragment);
        return payment;
    }

    /** Presses the pay button once it can be pressed. */
    static void pay(final Fragment payment) throws Exception {
        // The pay button stays disabled until the payment screen is ready, so clicking at once
        // could do nothing.
        waitFor("the pay button", () -> payment.getView().findViewById(R.id.button_car_wash_services_pay).isEnabled());
        payment.getView().findViewById(R.id.button_car_wash_services_pay).performClick();
    }

    /** Taps the code row of the payment screen and enters the code in its dialog. */
    static void enterCode(Fragment payment, int row, int input, int done, String code) {
        payment.getView().findViewById(row).performClick();
        // The coupon and referral dialogs use different view ids, so the caller passes the input
        // and done ids for the row it taps.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(input)).setText(code);
        dialog.findViewById(done).performClick();
        // Reset so that the alert() after entering a code sees only the answer dialog.
        ShadowAlertDialog.reset();
    }

    /** Enters a new card in the card widget and keeps it. */
    static void enterCard(Fragment payment) {
        payment.getView().findViewById(R.id.text_car_wash_services_payment_method).performClick();
        // The widget's first three children are taken as card number, expiry and CVC, in that
        // order.
        ViewGroup widget = payment.getView().findViewById(R.id.card_input_widget);
        ((EditText) widget.getChildAt(0)).setText("4242424242424242");
        ((EditText) widget.getChildAt(1)).setText("12/34");
        ((EditText) widget.getChildAt(2)).setText("123");
        payment.getView().findViewById(R.id.text_stripe_card_widget_done).performClick();
    }

    /** The wash code screen shown, once its code has come. */
    static TextView washCode(final TabsActivity tabs) throws Exception {
        // The code view shows a placeholder starting with "....." until the server's code arrives,
        // so the text is checked as well as the screen type.
        waitFor("the wash code", () -> shown(tabs) instanceof CarWashServicesWashCodeFragment
                && !textOf(shown(tabs).getView().findViewById(R.id.text_car_wash_services_wash_code)).startsWith("....."));
        return shown(tabs).getView().findViewById(R.id.text_car_wash_services_wash_code);
    }

    /**
     * Finds a user record in the server's live data by exact email; an unknown email fails the
     * test with an AssertionError naming it.
     */
    static JSONObject user(String email) throws Exception {
        JSONArray users = server.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email)) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError(email);
    }

    @Test
    public void payingWithTheBalanceGivesANewWashCodeKeptUntilFinished() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        // Sets the review-prompt interaction count to 3, so finishing this wash is the fourth
        // interaction and brings up the review prompt checked at the end.
        AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0).edit()
                .putInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 3).commit();
        Fragment payment = choose(tabs, "Basic Wash");
        // $8.00 for Basic Wash plus $0.64 tax gives $8.64, all of it covered by the $25.00
        // balance.
        assertEquals("$8.64 (Use $8.64 Balance) (Includes $0.64 Tax)", textOf(payment.getView().findViewById(R.id.text_car_wash_services_payment_amount)).trim());

        pay(payment);
        assertTrue(alert().startsWith("Your account balance of $25.00 was enough to fully cover this $8.64 order"));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(alert().startsWith("Thank you for your purchase!"));
        press(AlertDialog.BUTTON_NEUTRAL);
        String code = textOf(washCode(tabs)).trim();
        final ImageView barcode = shown(tabs).getView().findViewById(R.id.img_car_wash_services_barcode_top_screen);
        // Picasso hands its results over in batches after a delay on the device's clock.
        waitFor("the barcode", () -> {
            // Each poll advances the main looper's clock by 200 ms so that the delayed image batch
            // can be delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Checks the bitmap's width so the wait stops on the loaded barcode image rather than
            // on any drawable.
            return barcode.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth() == 400;
        });

        JSONObject wash = server.data().getJSONArray("washes").getJSONObject(0);
        assertEquals(code, wash.getString("code"));
        assertEquals("basic", wash.getString("programId"));
        // The balance falls from $25.00 by $8.64 to $16.36.
        assertEquals("16.36", user("member@example.com").getString("balance"));
        assertEquals(code, server.data().getJSONArray("orders").getJSONObject(0).getString("washCode"));

        // The code stays until the wash is finished, also when the Wash tab is opened again.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        // Leaves the Wash tab for tab 1 and comes back, so the code must survive the screen being
        // reopened.
        tabs.getBottomButtonBar().getChildAt(0).performClick();
        assertEquals(code, textOf(washCode(tabs)).trim());
        shown(tabs).getView().findViewById(R.id.button_car_wash_services_finished).performClick();
        // The positive button confirms that the wash is finished.
        press(AlertDialog.BUTTON_POSITIVE);
        // Back at the check-in, the fourth wash asks for a review.
        assertTrue(shown(tabs).getView().findViewById(R.id.button_car_wash_services_check_in).isShown());
        assertEquals("How do you like this app so far, Morgan?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void aFullCouponPaysOnceAndUnknownOrOwnCodesAreRefused() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        final Fragment payment = choose(tabs, "Basic Wash");
        enterCode(payment, R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "NOPE");
        assertEquals("The coupon code NOPE is not valid.", alert());
        press(AlertDialog.BUTTON_NEUTRAL);
        // morgan1234 is the signed-in member's own referral code, which is refused.
        enterCode(payment, R.id.text_referral_code_value, R.id.input_referral_code, R.id.button_referral_code_done, "morgan1234");
        assertEquals("You can't use your own referral code.", alert());
        press(AlertDialog.BUTTON_NEUTRAL);

        enterCode(payment, R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "freewash");
        // The pay button's label changes to "Buy Using Coupon" once the server has accepted the
        // coupon.
        waitFor("the coupon", () -> textOf(payment.getView().findViewById(R.id.button_car_wash_services_pay)).trim().equals("Buy Using Coupon"));
        pay(payment);
        assertEquals("The cost of this $8.64 order is fully covered by your $8.64 coupon, so no additional payment is needed.", alert());
        press(AlertDialog.BUTTON_NEUTRAL);
        // The second dialog, the purchase thank-you, is read only so that it can be dismissed.
        alert();
        press(AlertDialog.BUTTON_NEUTRAL);
        washCode(tabs);
        assertEquals("freewash", server.data().getJSONArray("orders").getJSONObject(0).getString("couponcode"));
        // The coupon covered the whole $8.64, so the $25.00 balance is untouched.
        assertEquals("25.00", user("member@example.com").getString("balance"));
        // The coupon's use is recorded asynchronously, so this polls until usedBy holds one entry.
        waitFor("the coupon's use", () -> server.data().getJSONArray("couponCodes").getJSONObject(0).getJSONArray("usedBy").length() == 1);

        shown(tabs).getView().findViewById(R.id.button_car_wash_services_finished).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // FREEWASH is refused as already used, even though it was first entered as "freewash".
        enterCode(choose(tabs, "Basic Wash"), R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "FREEWASH");
        assertEquals("You have already used the coupon code FREEWASH.", alert());
    }

    @Test
    public void anAutoAppliedCouponCountsTheWholeOrderAndTheBalancePaysTheTaxACouponLeaves() throws Exception {
        // Makes the server auto-apply FREEWASH to single washes, so a coupon is already on the
        // order when the payment screen opens.
        server.data().getJSONObject("apps").getJSONObject("SPARKLE").getJSONObject("appContent").getJSONObject("coupons").put("couponCodeAutoApplySingle", "FREEWASH");
        // Adds EIGHT, a reusable coupon worth $8.00, which cannot cover the whole $8.64 order.
        server.data().getJSONArray("couponCodes").put(new JSONObject().put("appId", "SPARKLE").put("couponCode", "EIGHT").put("amountOff", "8.00").put("singleUse", "N").put("usedBy", new JSONArray()));
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        final Fragment payment = choose(tabs, "Basic Wash");
        waitFor("the auto-applied coupon", () -> textOf(payment.getView().findViewById(R.id.button_car_wash_services_pay)).trim().equals("Buy Using Coupon"));

        enterCode(payment, R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "EIGHT");
        // Waits until EIGHT has replaced the auto-applied coupon on the code row before paying.
        waitFor("the coupon", () -> textOf(payment.getView().findViewById(R.id.text_coupon_code_value)).contains("EIGHT"));
        pay(payment);
        assertEquals("The cost of this $8.64 order is fully covered by your $8.00 coupon and $0.64 from your wallet balance, so no additional payment is needed.", alert());
        press(AlertDialog.BUTTON_NEUTRAL);
        alert();
        press(AlertDialog.BUTTON_NEUTRAL);
        washCode(tabs);
        // Only the $0.64 of tax left over after the coupon comes from the balance: $25.00 − $0.64
        // = $24.36.
        waitFor("the balance", () -> user("member@example.com").getString("balance").equals("24.36"));
    }

    @Test
    public void aNewCardIsDeclinedUntilBillingIsPaidAndTheReferrerGetsTheBonus() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "sam@example.com", "rinse1234");
        Fragment payment = choose(tabs, "Deluxe Wash");
        // Deluxe Wash includes the Tire Shine extra, which later shows up as the order's extraids.
        assertEquals("Deluxe Wash (+ Tire Shine)", textOf(payment.getView().findViewById(R.id.text_car_wash_services_item_description)).trim());
        enterCode(payment, R.id.text_referral_code_value, R.id.input_referral_code, R.id.button_referral_code_done, "MORGAN1234");
        final View referral = payment.getView().findViewById(R.id.text_referral_code_value);
        waitFor("the accepted referral code", () -> textOf(referral).contains("MORGAN1234"));
        enterCard(payment);
        pay(payment);
        assertTrue(alert().contains("Your card was declined."));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, server.data().getJSONArray("charges").length());

        // After billing is switched to paid, the same card and order are paid again without
        // re-entering anything.
        switchBillingToPaid();
        pay(payment);
        alert();
        press(AlertDialog.BUTTON_NEUTRAL);
        washCode(tabs);
        JSONObject charge = server.data().getJSONArray("charges").getJSONObject(0);
        assertEquals("sam@example.com 16.20", charge.getString("email") + " " + charge.getString("amount"));
        assertEquals("tire-shine", server.data().getJSONArray("orders").getJSONObject(0).getString("extraids"));
        // The referrer's balance rises from $25.00 to $30.00 once the referred user's paid order
        // goes through; it is updated asynchronously, hence the wait.
        waitFor("the referral bonus", () -> user("member@example.com").getString("balance").equals("30.00"));
    }

    @Test
    public void aPreAuthorizedTimedWashChargesTheTimeUsedWhenTheBayIsDone() throws Exception {
        // Sets the server's bay wash time to zero, so the final charge comes while the test waits
        // for the wash code.
        server.data().getJSONObject("washBay").put("washSeconds", 0);
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "sam@example.com", "rinse1234");
        switchBillingToPaid();
        Fragment payment = choose(tabs, "Self-Serve Bay");
        enterCard(payment);
        pay(payment);
        // A timed program first pre-authorizes up to $20.00; the actual charge of $2.16 is only
        // known once the bay is done.
        assertTrue(alert().startsWith("You will be pre-authorized up to $20.00"));
        press(AlertDialog.BUTTON_NEUTRAL);
        washCode(tabs);
        assertEquals("Thank you for your purchase! Total amount charged is $2.16.", alert());
        assertEquals("2.16", server.data().getJSONArray("charges").getJSONObject(0).getString("amount"));
        assertEquals("2.16", server.data().getJSONArray("washes").getJSONObject(0).getString("amount"));
    }

    @Test
    public void anLprProgramPaidWithTheSavedCardEndsAtTheLprInstructions() throws Exception {
        // With a zero balance, the saved card must pay the whole order.
        user("member@example.com").put("balance", "0.00");
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        switchBillingToPaid();
        Fragment payment = choose(tabs, "Express Lane");
        pay(payment);
        // The payment method row shows the member's saved card, so no card is entered.
        assertEquals("Visa (**** 4242)", textOf(payment.getView().findViewById(R.id.text_car_wash_services_payment_method)).trim());
        assertTrue(alert().contains("your order reference ID is"));
        press(AlertDialog.BUTTON_NEUTRAL);
        // The Express Lane program ends on the LPR instructions screen instead of a wash code.
        assertTrue(shown(tabs) instanceof CarWashLprInstructionsFragment);
        assertEquals("10.80", server.data().getJSONArray("charges").getJSONObject(0).getString("amount"));
        assertEquals("express-lane", server.data().getJSONArray("orders").getJSONObject(0).getString("programid"));
    }

    @Test
    public void farFromEveryWashOrAtAWashOutOfServiceNothingCanBeBought() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        tabs.getBottomButtonBar().getChildAt(0).performClick();
        shown(tabs).getView().findViewById(R.id.button_car_wash_services_check_in).performClick();
        // This position is far from every wash, so the check-in is refused and the user stays on
        // the check-in screen.
        reportLocation(40.1, -89.2);
        assertTrue(alert().startsWith("It looks like you are not close enough to the wash."));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(tabs).getView().findViewById(R.id.button_car_wash_services_check_in).isShown());

        // Marking Main Street's program as not open makes choose reach a payment screen whose pay
        // button stays disabled.
        server.data().getJSONObject("servicePrograms").getJSONObject("SPK-1").put("washOpen", "N");
        Fragment payment = choose(tabs, "Basic Wash");
        assertTrue(alert().startsWith("Sorry! The car wash machine(s) at this site are temporarily out of service."));
        assertFalse(payment.getView().findViewById(R.id.button_car_wash_services_pay).isEnabled());
    }

    /** On the check-in after the menu, the user is at Lakeside: the menu check's dialog once its answer has come. */
    static AlertDialog checkInAtLakeside(TabsActivity tabs, String programName) throws Exception {
        select(tabs, programName);
        // Checks in at Lakeside after choosing the program at Main Street, which makes the app
        // check the menu of the new wash.
        checkIn(tabs, 39.7700, -89.6000);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's close button becomes visible only after the menu check has answered.
        waitFor("the menu check", () -> dialog.findViewById(R.id.button_location_change_status_close).isShown());
        return dialog;
    }

    @Test
    public void checkingInAtAnotherWashUsesItsPriceOrSendsBackWhenItHasNoSuchService() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        signIn(tabs, "member@example.com", "wash1234");
        AlertDialog dialog = checkInAtLakeside(tabs, "Basic Wash");
        assertEquals("At Sparkle Wash Lakeside Basic Wash costs 9.00 plus 0.72 tax.", textOf(dialog.findViewById(R.id.location_change_status_description)).trim());
        dialog.findViewById(R.id.button_location_change_status_close).performClick();
        // Lakeside's price is used: $9.00 plus $0.72 tax gives $9.72.
        assertEquals("$9.72 (Use $9.72 Balance) (Includes $0.72 Tax)", textOf(shown(tabs).getView().findViewById(R.id.text_car_wash_services_payment_amount)).trim());

        dialog = checkInAtLakeside(tabs, "Deluxe Wash");
        assertEquals("This service is not offered at this car wash. Please choose your service again.",
                textOf(dialog.findViewById(R.id.location_change_status_description)).trim());
        dialog.findViewById(R.id.button_location_change_status_close).performClick();
        // Closing the dialog for a service Lakeside lacks returns to the check-in screen to choose
        // again.
        assertTrue(shown(tabs).getView().findViewById(R.id.button_car_wash_services_check_in).isShown());
    }

}
