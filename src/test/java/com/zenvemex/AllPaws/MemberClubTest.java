package com.zenvemex.AllPaws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubCheckInFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubNayaxFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubPostCheckInFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubSelectServiceFragment;
import com.zenvemex.AllPaws.fragments.CarWashMemberClubSummaryFragment;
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

    static final double[] MAIN_STREET = {39.7990, -89.6440};
    static final double[] LAKESIDE = {39.7700, -89.6000};

    /** Opens the Wash Club tab, signs in on the screen it sends to and returns the screen that follows. */
    static Fragment openWashClubAs(TabsActivity tabs, String email, String password) throws Exception {
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        shown(tabs);
        submitAccount(tabs, email, password);
        return shown(tabs);
    }

    static Fragment waitForScreen(final TabsActivity tabs, final Class<? extends Fragment> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(shown(tabs)));
        return shown(tabs);
    }

    /** Checks in on a (post) check-in screen at the given place and confirms the car wash found there. */
    static void checkIn(Fragment screen, double[] place) {
        screen.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        reportLocation(place[0], place[1]);
        screen.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
    }

    /** From the summary: starts washing the vehicle of that row, checks in and returns the services listed. */
    static ListView chooseWash(TabsActivity tabs, int row, double[] place) throws Exception {
        LinearLayout rows = shown(tabs).getView().findViewById(R.id.container_car_wash_member_club_vehicle_plans);
        rows.getChildAt(row).findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        checkIn(waitForScreen(tabs, CarWashMemberClubCheckInFragment.class), place);
        final ListView services = waitForScreen(tabs, CarWashMemberClubSelectServiceFragment.class).getView().findViewById(R.id.listview_car_wash_member_club_services);
        waitFor("the services", () -> services.getAdapter() != null);
        return services;
    }

    /** Taps the service, checks in again at the place and returns the wash code screen. */
    static Fragment washCode(TabsActivity tabs, ListView services, int position, double[] place) throws Exception {
        services.performItemClick(services.getAdapter().getView(position, null, services), position, position);
        checkIn(waitForScreen(tabs, CarWashMemberClubPostCheckInFragment.class), place);
        return waitForScreen(tabs, CarWashMemberClubWashCodeFragment.class);
    }

    static JSONObject lastWash() throws Exception {
        JSONArray washes = server.data().getJSONArray("washes");
        return washes.getJSONObject(washes.length() - 1);
    }

    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void theMemberChecksInChoosesAServiceAndGetsANewWashCodeThenFinishes() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        Fragment summary = openWashClubAs(tabs, "member@example.com", "wash1234");
        summary = waitForScreen(tabs, CarWashMemberClubSummaryFragment.class);
        String shownText = textOf(summary.getView());
        assertTrue(shownText, shownText.contains("Honda Civic Blue\nPlate ABC1234 (IL)\nBasic Club"));
        assertTrue(shownText, shownText.contains("Ford Escape Red\nPlate XYZ9876 (IL)\nUltimate Club"));

        ListView services = chooseWash(tabs, 0, MAIN_STREET);
        assertEquals(2, services.getAdapter().getCount());
        assertEquals("Express Wash", services.getAdapter().getItem(0));
        assertEquals("Vacuum", services.getAdapter().getItem(1));

        Fragment washCode = washCode(tabs, services, 0, MAIN_STREET);
        final TextView code = washCode.getView().findViewById(R.id.text_car_wash_member_club_wash_code);
        waitFor("the wash code", () -> !code.getText().toString().equals("....."));
        JSONObject wash = lastWash();
        assertEquals("member", wash.getString("kind"));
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
        assertEquals("", AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0).getString("com.zenvemex.AllPaws.KEY_WASH_CODE", "x"));
    }


    @Test
    public void aCheckInAwayFromTheWashIsRefusedAndTheLastWashOfThePlanSaysSoBeforeTheNextIsRefused() throws Exception {
        server.data().getJSONObject("memberClub").getJSONArray("plans").getJSONObject(0).put("washesPerMonth", 1);
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        openWashClubAs(tabs, "member@example.com", "wash1234");
        waitForScreen(tabs, CarWashMemberClubSummaryFragment.class);
        LinearLayout rows = shown(tabs).getView().findViewById(R.id.container_car_wash_member_club_vehicle_plans);
        rows.getChildAt(0).findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        Fragment checkIn = waitForScreen(tabs, CarWashMemberClubCheckInFragment.class);
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        reportLocation(40.0, -89.0);
        assertEquals("You need to be at the car wash to check in.", dialogMessage());
        assertEquals(View.VISIBLE, checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).getVisibility());
        checkIn(checkIn, MAIN_STREET);
        ListView services = (ListView) waitForScreen(tabs, CarWashMemberClubSelectServiceFragment.class).getView().findViewById(R.id.listview_car_wash_member_club_services);
        waitFor("the services", () -> services.getAdapter() != null);

        Fragment washCode = washCode(tabs, services, 0, MAIN_STREET);
        waitFor("the limit alert", () -> "Wash Code Alert".equals(dialogTitle()));
        assertEquals("You have used every wash your plan allows this month.", dialogMessage());
        washCode.getView().findViewById(R.id.button_car_wash_member_club_finished).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        washCode(tabs, chooseWash(tabs, 0, MAIN_STREET), 0, MAIN_STREET);
        waitFor("the refusal", () -> "Oops!".equals(dialogTitle()));
        assertEquals("Your plan's washes for this month are used up.", dialogMessage());
        assertEquals(1, server.data().getJSONArray("washes").length());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void aBayWashEndsWhenTheBayReportsItAndStartsTheLightShowAndAMachineServiceOpensItsNayaxScreen() throws Exception {
        server.data().getJSONObject("washBay").put("washSeconds", 0);
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        openWashClubAs(tabs, "member@example.com", "wash1234");
        waitForScreen(tabs, CarWashMemberClubSummaryFragment.class);
        ListView services = chooseWash(tabs, 1, MAIN_STREET);
        assertEquals(3, services.getAdapter().getCount());
        assertEquals("Ultimate Wash", services.getAdapter().getItem(1));

        Fragment washCode = washCode(tabs, services, 1, MAIN_STREET);
        final TextView finished = washCode.getView().findViewById(R.id.button_car_wash_member_club_finished);
        waitFor("the wash code", () -> finished.getText().toString().equals("Start Cleaning"));
        assertTrue(!finished.isEnabled());
        waitFor("the bay's report", () -> "Transaction Complete!".equals(dialogTitle()));
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(tabs) instanceof CarWashMemberClubSummaryFragment);
        waitFor("the light show", () -> server.data().getJSONArray("lightShows").length() == 1);
        assertEquals("LS-RAINBOW", server.data().getJSONArray("lightShows").getJSONObject(0).getString("lightShowId"));

        services = chooseWash(tabs, 1, MAIN_STREET);
        services.performItemClick(services.getAdapter().getView(2, null, services), 2, 2);
        Fragment nayax = shown(tabs);
        assertTrue(nayax instanceof CarWashMemberClubNayaxFragment);
        assertEquals("NAYAX-0107", ((HashMap<?, ?>) nayax.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.zenvemex.AllPaws.KEY_NAYAX_MACHINE_ID"));
    }

    @Test
    public void aCheckInAtAnotherWashAfterChoosingAsksThatWashHowItStartsTheServiceOrWhetherItHasIt() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        openWashClubAs(tabs, "member@example.com", "wash1234");
        waitForScreen(tabs, CarWashMemberClubSummaryFragment.class);
        Fragment washCode = washCode(tabs, chooseWash(tabs, 0, MAIN_STREET), 0, LAKESIDE);
        final TextView code = washCode.getView().findViewById(R.id.text_car_wash_member_club_wash_code);
        waitFor("the wash code", () -> !code.getText().toString().equals("....."));
        assertEquals("SPK-2", lastWash().getString("locationId"));
        assertEquals("Scan or enter this wash code", ((TextView) washCode.getView().findViewById(R.id.text_car_wash_member_club_instructions)).getText().toString());
        washCode.getView().findViewById(R.id.button_car_wash_member_club_finished).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        ListView services = chooseWash(tabs, 1, MAIN_STREET);
        services.performItemClick(services.getAdapter().getView(1, null, services), 1, 1);
        checkIn(waitForScreen(tabs, CarWashMemberClubPostCheckInFragment.class), LAKESIDE);
        final AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        final View close = status.findViewById(R.id.button_location_change_status_close);
        waitFor("the answer", () -> close.getVisibility() == View.VISIBLE);
        assertEquals("This wash is not offered at Sparkle Wash Lakeside. Please choose one of its services.",
                ((TextView) status.findViewById(R.id.location_change_status_description)).getText().toString());
        close.performClick();
        assertTrue(shown(tabs) instanceof CarWashServicesFragment);
    }

    @Test
    public void aSignedInUserWithoutAPlanSeesTheInvitation() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        Fragment club = openWashClubAs(tabs, "casey@example.com", "bubbles12");
        assertTrue(club instanceof CarWashMemberClubFragment);
        assertEquals("Join the Wash Club and wash as often as you like.", ((TextView) club.getView().findViewById(R.id.text_car_wash_member_club_overview)).getText().toString());
        final View join = club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        waitFor("the membership refresh", () -> join.isEnabled());
        join.performClick();
        assertEquals("This screen is not part of this app.", dialogMessage());
    }

}
