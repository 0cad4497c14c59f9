/*
 * Exercises the Wash Club flows for vehicle plans: checking in by reported location, choosing a
 * service, getting and finishing a wash code, bay completion with its light show, a machine
 * service's Nayax screen, a taxed plan change with card declines, cancellation by email and
 * linking an RFID tag. The static helpers build on each other: openWashClubAs signs in from the
 * tab, memberSummary waits for the summary, chooseWash checks in and returns the services, and
 * washCode picks one, checks in again and returns the code screen. Screens change asynchronously,
 * so each step waits with waitForScreen for the expected fragment type before touching it.
 * MAIN_STREET and LAKESIDE are the coordinates reported during check-in, and lastWash and
 * vehiclePlan read the server's data to check what each action changed.
 */
package com.zenvemex.AllPaws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubCancelPlanFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubCheckInFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubNayaxFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubPostCheckInFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubRfidQuestionFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubRfidTagEntryFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubSelectServiceFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubSummaryFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubUpdateBillingStripeFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubUpdatePlanFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubWashCodeFragment;
import com.zenvemex.AllPaws.fragments.CarWashServicesFragment;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MemberClubTest extends AppTest {

    /**
     * Check-ins reported at LAKESIDE produce washes at SPK-2, as the test at the other wash shows.
     */
    static final double[] MAIN_STREET = {39.7990, -89.6440};
    static final double[] LAKESIDE = {39.7700, -89.6000};

    /** Opens the Wash Club tab, signs in on the screen it sends to and returns the screen that follows. */
    static Fragment openWashClubAs(TabsActivity tabs, String email, String password) throws Exception {
        // Child 1 of the bottom button bar is the Wash Club tab. It first shows an account screen
        // that submitAccount fills in.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        shown(tabs);
        submitAccount(tabs, email, password);
        return shown(tabs);
    }

    /** Opens the Wash Club as the seeded member, which shows the member's summary. */
    static Fragment memberSummary(TabsActivity tabs) throws Exception {
        openWashClubAs(tabs, "member@example.com", "wash1234");
        // The summary appears only after the member's plans load, so the first fragment shown
        // after sign-in is not used directly.
        return waitForScreen(tabs, CarWashMemberClubSummaryFragment.class);
    }

    static Fragment waitForScreen(final TabsActivity tabs, final Class<? extends Fragment> type) throws Exception {
        // The type's simple name labels the wait. The shown fragment is polled until it is an
        // instance of the type, then returned.
        waitFor(type.getSimpleName(), () -> type.isInstance(shown(tabs)));
        return shown(tabs);
    }

    /** Checks in on a (post) check-in screen at the given place and confirms the car wash found there. */
    static void checkIn(Fragment screen, double[] place) {
        // The order matters: tapping check-in starts the location request, the reported place
        // answers it, and only then is the "yes" confirmation for the wash found there tapped.
        screen.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        reportLocation(place[0], place[1]);
        screen.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
    }

    /** From the summary: starts washing the vehicle of that row, checks in and returns the services listed. */
    static ListView chooseWash(TabsActivity tabs, int row, double[] place) throws Exception {
        LinearLayout rows = shown(tabs).getView().findViewById(R.id.container_car_wash_member_club_vehicle_plans);
        // Row indexes follow the summary's vehicle order: row 0 is the Honda Civic on Basic Club,
        // and row 1 is the Ford Escape on Ultimate Club.
        rows.getChildAt(row).findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        checkIn(waitForScreen(tabs, CarWashMemberClubCheckInFragment.class), place);
        final ListView services = waitForScreen(tabs, CarWashMemberClubSelectServiceFragment.class).getView().findViewById(R.id.listview_car_wash_member_club_services);
        // The adapter is set only once the services have loaded.
        waitFor("the services", () -> services.getAdapter() != null);
        return services;
    }

    /** Taps the service, checks in again at the place and returns the wash code screen. */
    static Fragment washCode(TabsActivity tabs, ListView services, int position, double[] place) throws Exception {
        services.performItemClick(services.getAdapter().getView(position, null, services), position, position);
        // A chosen service leads to a post check-in screen, which needs a second check-in before
        // the code is issued.
        checkIn(waitForScreen(tabs, CarWashMemberClubPostCheckInFragment.class), place);
        return waitForScreen(tabs, CarWashMemberClubWashCodeFragment.class);
    }

    static JSONObject lastWash() throws Exception {
        JSONArray washes = server.data().getJSONArray("washes");
        // New washes are expected to be appended, so the last entry is the one created most
        // recently.
        return washes.getJSONObject(washes.length() - 1);
    }

    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returning "" when no dialog exists lets waitFor predicates compare titles before any
        // dialog has appeared.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void answer(int button) {
        // Unlike the answer helper in the books and fleet tests, this one neither checks the title
        // nor idles the looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void theMemberChecksInChoosesAServiceAndGetsANewWashCodeThenFinishes() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        Fragment summary = memberSummary(tabs);
        String shownText = textOf(summary.getView());
        assertTrue(shownText, shownText.contains("Honda Civic Blue\nPlate ABC1234 (IL)\nBasic Club"));
        assertTrue(shownText, shownText.contains("Ford Escape Red\nPlate XYZ9876 (IL)\nUltimate Club"));

        ListView services = chooseWash(tabs, 0, MAIN_STREET);
        // The Basic Club plan offers exactly two services in this order.
        assertEquals(2, services.getAdapter().getCount());
        assertEquals("Express Wash", services.getAdapter().getItem(0));
        assertEquals("Vacuum", services.getAdapter().getItem(1));

        Fragment washCode = washCode(tabs, services, 0, MAIN_STREET);
        final TextView code = washCode.getView().findViewById(R.id.text_car_wash_member_club_wash_code);
        waitFor("the wash code", () -> !code.getText().toString().equals("....."));
        JSONObject wash = lastWash();
        assertEquals("member", wash.getString("kind"));
        // The wash is recorded as a member wash for VP-1001, the plan of the first row.
        assertEquals("VP-1001", wash.getString("vehiclePlanId"));
        assertEquals(wash.getString("code"), code.getText().toString());
        final TextView vehicle = washCode.getView().findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        waitFor("the vehicle", () -> vehicle.getText().toString().equals("Honda Civic Blue"));

        // The code is kept until the wash is finished: the Wash Club tab shows it again.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        washCode = waitForScreen(tabs, CarWashMemberClubWashCodeFragment.class);
        assertEquals(wash.getString("code"), ((TextView) washCode.getView().findViewById(R.id.text_car_wash_member_club_wash_code)).getText().toString());
        washCode.getView().findViewById(R.id.button_car_wash_member_club_finished).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
        // The default "x" makes this assertion require the key to be present with an empty value,
        // since a missing key would return "x".
        assertEquals("", AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0).getString("com.zenvemex.AllPaws.KEY_WASH_CODE", "x"));
    }

    @Test
    public void aCheckInAwayFromTheWashIsRefusedAndTheLastWashOfThePlanSaysSoBeforeTheNextIsRefused() throws Exception {
        // The first plan allows one wash a month, so the first wash uses it up and the second is
        // refused.
        server.data().getJSONObject("memberClub").getJSONArray("plans").getJSONObject(0).put("washesPerMonth", 1);
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        LinearLayout rows = memberSummary(tabs).getView().findViewById(R.id.container_car_wash_member_club_vehicle_plans);
        rows.getChildAt(0).findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        Fragment checkIn = waitForScreen(tabs, CarWashMemberClubCheckInFragment.class);
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        // These coordinates are near neither wash, so the check-in is refused with a message.
        reportLocation(40.0, -89.0);
        assertEquals("You need to be at the car wash to check in.", dialogMessage());
        // The check-in button stays visible after the refusal, so the member can retry from the
        // same screen.
        assertEquals(View.VISIBLE, checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).getVisibility());
        checkIn(checkIn, MAIN_STREET);
        ListView services = (ListView) waitForScreen(tabs, CarWashMemberClubSelectServiceFragment.class).getView().findViewById(R.id.listview_car_wash_member_club_services);
        waitFor("the services", () -> services.getAdapter() != null);

        Fragment washCode = washCode(tabs, services, 0, MAIN_STREET);
        // The last allowed wash still gets its code, with an alert saying that the limit is now
        // reached.
        waitFor("the limit alert", () -> "Wash Code Alert".equals(dialogTitle()));
        assertEquals("You have used every wash your plan allows this month.", dialogMessage());
        washCode.getView().findViewById(R.id.button_car_wash_member_club_finished).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        washCode(tabs, chooseWash(tabs, 0, MAIN_STREET), 0, MAIN_STREET);
        waitFor("the refusal", () -> "Oops!".equals(dialogTitle()));
        assertEquals("Your plan's washes for this month are used up.", dialogMessage());
        // The refused second attempt created no wash on the server.
        assertEquals(1, server.data().getJSONArray("washes").length());
        // The negative button of the refusal returns to the summary.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void aBayWashEndsWhenTheBayReportsItAndStartsTheLightShowAndAMachineServiceOpensItsNayaxScreen() throws Exception {
        server.data().getJSONObject("washBay").put("washSeconds", 0);
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        memberSummary(tabs);
        ListView services = chooseWash(tabs, 1, MAIN_STREET);
        // The Ultimate Club plan offers three services. Index 1 is the bay wash, and index 2 is a
        // machine service.
        assertEquals(3, services.getAdapter().getCount());
        assertEquals("Ultimate Wash", services.getAdapter().getItem(1));

        Fragment washCode = washCode(tabs, services, 1, MAIN_STREET);
        final TextView finished = washCode.getView().findViewById(R.id.button_car_wash_member_club_finished);
        // Once the code arrives, the finished button reads "Start Cleaning" and stays disabled
        // until the bay reports completion.
        waitFor("the wash code", () -> finished.getText().toString().equals("Start Cleaning"));
        assertTrue(!finished.isEnabled());
        waitFor("the bay's report", () -> "Transaction Complete!".equals(dialogTitle()));
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
        // After the bay's report, a light show is recorded on the server, with its id checked
        // below.
        waitFor("the light show", () -> server.data().getJSONArray("lightShows").length() == 1);
        assertEquals("LS-RAINBOW", server.data().getJSONArray("lightShows").getJSONObject(0).getString("lightShowId"));

        services = chooseWash(tabs, 1, MAIN_STREET);
        // Choosing the machine service opens the Nayax screen directly, without a post check-in.
        services.performItemClick(services.getAdapter().getView(2, null, services), 2, 2);
        Fragment nayax = shown(tabs);
        assertTrue(nayax instanceof CarWashMemberClubNayaxFragment);
        // The machine id travels in the serializable map stored under BUNDLE_PARAMETERS_MAP in the
        // fragment's arguments.
        assertEquals("NAYAX-0107", ((HashMap<?, ?>) nayax.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.zenvemex.AllPaws.KEY_NAYAX_MACHINE_ID"));
    }

    @Test
    public void aCheckInAtAnotherWashAfterChoosingAsksThatWashHowItStartsTheServiceOrWhetherItHasIt() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        memberSummary(tabs);
        // The service is chosen after checking in at Main Street, but the second check-in is at
        // Lakeside, so the code is issued there.
        Fragment washCode = washCode(tabs, chooseWash(tabs, 0, MAIN_STREET), 0, LAKESIDE);
        final TextView code = washCode.getView().findViewById(R.id.text_car_wash_member_club_wash_code);
        waitFor("the wash code", () -> !code.getText().toString().equals("....."));
        assertEquals("SPK-2", lastWash().getString("locationId"));
        // At the other wash, the instructions ask the member to scan or enter the code.
        assertEquals("Scan or enter this wash code", ((TextView) washCode.getView().findViewById(R.id.text_car_wash_member_club_instructions)).getText().toString());
        washCode.getView().findViewById(R.id.button_car_wash_member_club_finished).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        ListView services = chooseWash(tabs, 1, MAIN_STREET);
        services.performItemClick(services.getAdapter().getView(1, null, services), 1, 1);
        // Here the second check-in at Lakeside concerns a service that wash doesn't offer, and a
        // status dialog asks that wash about it.
        checkIn(waitForScreen(tabs, CarWashMemberClubPostCheckInFragment.class), LAKESIDE);
        final AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        final View close = status.findViewById(R.id.button_location_change_status_close);
        // The close button becomes visible only once that wash's answer has arrived.
        waitFor("the answer", () -> close.getVisibility() == View.VISIBLE);
        assertEquals("This wash is not offered at Sparkle Wash Lakeside. Please choose one of its services.",
                ((TextView) status.findViewById(R.id.location_change_status_description)).getText().toString());
        close.performClick();
        // Closing the dialog leads to that wash's service list so another service can be chosen.
        assertTrue(shown(tabs) instanceof CarWashServicesFragment);
    }

    /** The vehicle plan of that id on the server. */
    static JSONObject vehiclePlan(String email, String vehiclePlanId) throws Exception {
        // Vehicle plans are stored under memberClub.members, keyed by app id and then by email.
        JSONArray vehiclePlans = server.data().getJSONObject("memberClub").getJSONObject("members").getJSONObject("SPARKLE").getJSONArray(email);
        for (int i = 0; i < vehiclePlans.length(); i++) {
            if (vehiclePlans.getJSONObject(i).getString("vehiclePlanId").equals(vehiclePlanId)) {
                return vehiclePlans.getJSONObject(i);
            }
        }
        // A missing plan fails the test instead of returning null.
        throw new AssertionError("No vehicle plan " + vehiclePlanId);
    }

    /** Answers the billing ZIP code question once it is asked. */
    static void enterZipCode(String zipCode) throws Exception {
        // The latest dialog may still be an earlier one, so the wait requires a showing dialog
        // that contains the ZIP input.
        waitFor("the ZIP code question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_zip_code) != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) question.findViewById(R.id.input_zip_code)).setText(zipCode);
        question.findViewById(R.id.button_zip_code_done).performClick();
    }

    /** Opens the member's summary and its Update Plan for the vehicle of the first row. */
    static Fragment updatePlan(TabsActivity tabs) throws Exception {
        LinearLayout rows = memberSummary(tabs).getView().findViewById(R.id.container_car_wash_member_club_vehicle_plans);
        // The first row's Update Plan button opens the plan screen for the Honda Civic plan,
        // VP-1001.
        rows.getChildAt(0).findViewById(R.id.button_car_wash_member_club_update_plan).performClick();
        return waitForScreen(tabs, CarWashMemberClubUpdatePlanFragment.class);
    }

    @Test
    public void aPlanChangeIsTaxedByTheZipCodeAndMadeOnlyOnceTheCardIsCharged() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        Fragment updatePlan = updatePlan(tabs);
        final ListView plans = updatePlan.getView().findViewById(R.id.listview_membership_plans);
        waitFor("the plans", () -> plans.getAdapter() != null);
        // The plan list has two entries, and the second is Ultimate Club.
        assertEquals(2, plans.getAdapter().getCount());
        View ultimate = plans.getAdapter().getView(1, null, plans);
        assertEquals("Ultimate Club", ((TextView) ultimate.findViewById(R.id.text_car_wash_program_name)).getText().toString());
        ultimate.performClick();
        updatePlan.getView().findViewById(R.id.button_update_plan_continue).performClick();

        Fragment billing = waitForScreen(tabs, CarWashMemberClubUpdateBillingStripeFragment.class);
        enterZipCode("62704");
        final TextView price = billing.getView().findViewById(R.id.text_car_wash_membership_plan_amount);
        // The price shows the plan amount with the sales tax for ZIP 62704: $34.99 plus $3.06.
        waitFor("the tax", () -> price.getText().toString().equals("$34.99 per month (+ $3.06 Sales Tax)"));
        // The stored card is shown with its brand and last four digits.
        assertEquals("Visa (**** 4242)", ((TextView) billing.getView().findViewById(R.id.text_car_wash_membership_payment_method)).getText().toString());

        final View register = billing.getView().findViewById(R.id.button_car_wash_member_club_register);
        register.performClick();
        waitFor("the decline", () -> "Error".equals(dialogTitle()));
        assertEquals("Your card was declined. Please use another card.", dialogMessage());
        answer(AlertDialog.BUTTON_NEUTRAL);
        // After the decline, the vehicle plan on the server is unchanged.
        assertEquals("SPK-BASIC", vehiclePlan("member@example.com", "VP-1001").getString("planId"));

        // A new card: the billing ZIP code is asked again, and the card service declines it.
        billing.getView().findViewById(R.id.text_car_wash_membership_payment_method).performClick();
        ViewGroup card = billing.getView().findViewById(R.id.card_input_widget);
        ((TextView) card.getChildAt(0)).setText("5555555555554444");
        ((TextView) card.getChildAt(1)).setText("12/30");
        ((TextView) card.getChildAt(2)).setText("123");
        billing.getView().findViewById(R.id.text_stripe_card_widget_done).performClick();
        enterZipCode("62704");
        // Registering is disabled until the new card is accepted and the ZIP code is answered.
        waitFor("the card", () -> register.isEnabled());
        assertEquals("MasterCard (**** 4444)", ((TextView) billing.getView().findViewById(R.id.text_car_wash_membership_payment_method)).getText().toString());
        register.performClick();
        waitFor("the decline", () -> "Error".equals(dialogTitle()));
        assertTrue(dialogMessage(), dialogMessage().contains("Your card was declined."));
        answer(AlertDialog.BUTTON_NEUTRAL);

        // Only after this switch is the next register expected to succeed.
        switchBillingToPaid();
        register.performClick();
        waitFor("the subscription", () -> "Update Complete!".equals(dialogTitle()));
        // The charged amount 38.05 is the plan price plus tax, 34.99 + 3.06.
        assertEquals("38.05", server.data().getJSONArray("charges").getJSONObject(0).getString("amount"));
        answer(AlertDialog.BUTTON_NEUTRAL);
        final Fragment summary = waitForScreen(tabs, CarWashMemberClubSummaryFragment.class);
        // The summary reloads asynchronously, so this waits until it shows the new plan for the
        // same vehicle.
        waitFor("the new plan", () -> textOf(summary.getView()).contains("Honda Civic Blue\nPlate ABC1234 (IL)\nUltimate Club"));
        assertEquals("SPK-ULTIMATE", vehiclePlan("member@example.com", "VP-1001").getString("planId"));
    }

    @Test
    public void cancellingAfterTypingTheMembersEmailEndsThePlanAndAnotherEmailIsRefused() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        updatePlan(tabs).getView().findViewById(R.id.button_cancel_plan).performClick();
        Fragment cancelPlan = waitForScreen(tabs, CarWashMemberClubCancelPlanFragment.class);
        View cancel = cancelPlan.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan);
        // Cancelling stays disabled until the member's email has been typed and confirmed.
        assertTrue(!cancel.isEnabled());

        cancelPlan.getView().findViewById(R.id.text_car_wash_membership_email).performClick();
        AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        TextView typed = email.findViewById(R.id.input_cancel_plan_member_email);
        typed.setText("someone@example.com");
        email.findViewById(R.id.button_cancel_plan_member_done).performClick();
        // An email other than the member's is refused with an "Oops!" dialog, and the button stays
        // disabled.
        assertEquals("Oops!", dialogTitle());
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(!cancel.isEnabled());
        // The same email with different capitals is accepted, so the comparison ignores case.
        typed.setText("Member@Example.com");
        email.findViewById(R.id.button_cancel_plan_member_done).performClick();
        assertEquals("Is This Email Correct?", dialogTitle());
        // Confirming the email enables the cancel button.
        answer(AlertDialog.BUTTON_POSITIVE);

        cancel.performClick();
        waitFor("the cancellation", () -> "Cancellation Complete!".equals(dialogTitle()));
        // Cancelling sets the vehicle plan's status to cancelled on the server, and the summary
        // then drops that vehicle.
        assertEquals("cancelled", vehiclePlan("member@example.com", "VP-1001").getString("status"));
        answer(AlertDialog.BUTTON_NEUTRAL);
        final Fragment summary = waitForScreen(tabs, CarWashMemberClubSummaryFragment.class);
        waitFor("the summary without the plan", () -> !textOf(summary.getView()).contains("Honda Civic Blue"));
        assertTrue(textOf(summary.getView()).contains("Ford Escape Red"));
    }

    @Test
    public void aUserWithoutAPlanSeesTheInvitationAndLinksTheMembershipOfAnRfidTagButNotAnUnknownTag() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        // This user has no plan, so the Wash Club shows the invitation screen instead of a
        // summary.
        Fragment club = openWashClubAs(tabs, "casey@example.com", "bubbles12");
        assertTrue(club instanceof CarWashMemberClubFragment);
        assertEquals("Join the Wash Club and wash as often as you like.", ((TextView) club.getView().findViewById(R.id.text_car_wash_member_club_overview)).getText().toString());
        final View join = club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        // The continue button is enabled only after the membership refresh has finished.
        waitFor("the membership refresh", () -> join.isEnabled());
        join.performClick();
        Fragment question = shown(tabs);
        assertTrue(question instanceof CarWashMemberClubRfidQuestionFragment);
        question.getView().findViewById(R.id.button_car_wash_member_club_rfid_question_no).performClick();
        // Answering that there is no tag leads to a screen this build doesn't include, which is
        // reported as a message.
        assertEquals("This screen is not part of this app.", dialogMessage());
        question.getView().findViewById(R.id.button_car_wash_member_club_rfid_question_yes).performClick();

        Fragment tagEntry = shown(tabs);
        assertTrue(tagEntry instanceof CarWashMemberClubRfidTagEntryFragment);
        TextView tag = tagEntry.getView().findViewById(R.id.input_rfid_tag_number);
        ((TextView) tagEntry.getView().findViewById(R.id.input_credit_card_last_four)).setText("1881");
        // An unknown tag with the card's last four digits is refused.
        tag.setText("SW99999");
        tagEntry.getView().findViewById(R.id.button_car_wash_member_club_rfid_tag_number_continue).performClick();
        waitFor("the refusal", () -> "Error".equals(dialogTitle()));
        assertEquals("We could not find a membership with this tag number and card.", dialogMessage());
        answer(AlertDialog.BUTTON_NEUTRAL);

        // The known tag typed in lower case is accepted, which links its membership.
        tag.setText("sw20417");
        tagEntry.getView().findViewById(R.id.button_car_wash_member_club_rfid_tag_number_continue).performClick();
        waitFor("the link", () -> "Success!".equals(dialogTitle()));
        answer(AlertDialog.BUTTON_NEUTRAL);
        final Fragment summary = waitForScreen(tabs, CarWashMemberClubSummaryFragment.class);
        // The linked membership's vehicle and plan appear on the summary once it has reloaded.
        waitFor("the linked membership", () -> textOf(summary.getView()).contains("Toyota Camry Silver\nPlate TAG4410 (IL)\nBasic Club"));
    }

}
