/*
 * Robolectric tests cover single purchases paid from the balance that lead to a QR screen. buy
 * signs in, pays and returns the screen the purchase opens. scan presses the scan button, shows a
 * bay code to the scanner and returns closeStatus's final dialog message. MemberQrTest reuses
 * closeStatus as well. Tests check screen types, dialog texts and the orders, washes and
 * transactions in the server data, and some write shared preferences directly to set up a stored
 * order or an old check-in.
 */
package com.zenvemex.AllPaws;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.TextView;

import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.fragments.CarWashServicesFragment;
import com.zenvemex.AllPaws.fragments.CarWashServicesQrCodeAutomaticFragment;
import com.zenvemex.AllPaws.fragments.CarWashServicesQrCodeAutomaticScanFragment;
import com.zenvemex.AllPaws.fragments.CarWashServicesQrCodeTimerFragment;
import com.zenvemex.AllPaws.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.zenvemex.AllPaws.SingleWashTest.MAIN_STREET_LATITUDE;
import static com.zenvemex.AllPaws.SingleWashTest.MAIN_STREET_LONGITUDE;
import static com.zenvemex.AllPaws.SingleWashTest.alert;
import static com.zenvemex.AllPaws.SingleWashTest.checkIn;
import static com.zenvemex.AllPaws.SingleWashTest.choose;
import static com.zenvemex.AllPaws.SingleWashTest.pay;
import static com.zenvemex.AllPaws.SingleWashTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrWashTest extends AppTest {

    /** Signs the member in and buys the program with the balance: the screen it leads to. */
    static Fragment buy(TabsActivity tabs, String programName) throws Exception {
        signIn(tabs, "member@example.com", "wash1234");
        pay(choose(tabs, programName));
        // Two dialogs follow the payment, each closed with its neutral button. The message alert()
        // reads between them is not checked.
        press(AlertDialog.BUTTON_NEUTRAL);
        alert();
        press(AlertDialog.BUTTON_NEUTRAL);
        return shown(tabs);
    }

    /** Scans the code at the bay from the QR automatic screen: the status dialog's message once it is final. */
    static String scan(final TabsActivity tabs, String code) throws Exception {
        final Fragment automatic = shown(tabs);
        // The scan button may start disabled, so the click waits until it is enabled.
        waitFor("the scan button", () -> automatic.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());
        automatic.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        Fragment scanner = shown(tabs);
        // In this flow the scan opens its own scanner screen, and the code is shown to that screen
        // rather than to the automatic screen.
        assertTrue(scanner instanceof CarWashServicesQrCodeAutomaticScanFragment);
        showToCamera(scanner, "https://sparkle.example/carwashqrcode_" + code);
        return closeStatus();
    }

    /** Waits for the scan's status dialog to give its final message, closes it and returns the message. */
    static String closeStatus() throws Exception {
        // The dialog counts as final only once its close button is shown. The null check lets the
        // polling run before any dialog exists.
        waitFor("the activation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_qr_code_status_close).isShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is kept in a local before the reset, so its message can still be read. The
        // reset stops the next closeStatus from picking up this dialog.
        ShadowAlertDialog.reset();
        String message = ((TextView) dialog.findViewById(R.id.qr_code_status_description)).getText().toString();
        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        return message;
    }

    /**
     * Returns the first order. These tests buy once, so it is the purchase under test.
     */
    static JSONObject order() throws Exception {
        return server.data().getJSONArray("orders").getJSONObject(0);
    }

    @Test
    public void anAutomaticBayStartsOnceForItsOrderAndAnUnknownCodeIsRefused() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        assertTrue(buy(tabs, "Touchless Automatic") instanceof CarWashServicesQrCodeAutomaticFragment);

        // Away and back: the check-in brings back the order that is waiting for its bay.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        tabs.getBottomButtonBar().getChildAt(0).performClick();
        checkIn(tabs, MAIN_STREET_LATITUDE, MAIN_STREET_LONGITUDE);
        assertEquals("Touchless Automatic", ((TextView) shown(tabs).getView().findViewById(R.id.text_car_wash_services_program_name)).getText().toString());

        assertEquals("This QR code is not one of our wash bays. Please scan the QR code on the wash bay.", scan(tabs, "9999"));
        assertTrue(shown(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);
        assertEquals("Your wash has started in Touchless Bay 2. Enjoy!", scan(tabs, "1002"));
        assertTrue(shown(tabs) instanceof CarWashServicesFragment);
        // The order keeps the bay code of the successful scan. The wash record's code matches the
        // order's washCode.
        assertEquals("1002", order().getJSONObject("activation").getString("qrCodeId"));
        assertEquals(order().getString("washCode"), server.data().getJSONArray("washes").getJSONObject(0).getString("code"));

        // The same order can't start another wash, even when the phone still has it.
        AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0).edit()
                .putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", order().getString("orderid"))
                .putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "touchless").commit();
        checkIn(tabs, MAIN_STREET_LATITUDE, MAIN_STREET_LONGITUDE);
        assertEquals("This order has already been used for a wash.", scan(tabs, "1001"));
    }

    @Test
    public void aTunnelStartsWhenItsBayReportsAndAnOldCheckInMustBeRenewed() throws Exception {
        server.data().getJSONObject("washBay").put("washSeconds", 0);
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        buy(tabs, "Tunnel Wash");
        AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0).edit()
                .putLong("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() - 61000).commit();
        // The scan is done by hand here because a plain alert is expected, not the status dialog
        // that scan() waits for.
        shown(tabs).getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        showToCamera(shown(tabs), "https://sparkle.example/carwashqrcode_1101");
        assertTrue(alert().contains("you will need to check in again"));
        press(AlertDialog.BUTTON_NEUTRAL);

        // A fresh check-in renews the timestamp, and the same tunnel code then starts the wash.
        checkIn(tabs, MAIN_STREET_LATITUDE, MAIN_STREET_LONGITUDE);
        assertEquals("Your wash has started in the tunnel. Enjoy!", scan(tabs, "1101"));
        assertEquals("complete", server.data().getJSONArray("transactions").getJSONObject(0).getString("status"));
        // The order's activation records the bay by name, here the tunnel.
        assertEquals("the tunnel", order().getJSONObject("activation").getString("bayName"));
    }

    @Test
    public void aTimedBayProgramShowsItsTimerScreenWhoseScanIsNotInThisApp() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        Fragment timer = buy(tabs, "Bay Timer");
        assertTrue(timer instanceof CarWashServicesQrCodeTimerFragment);
        assertEquals("Bay Timer", ((TextView) timer.getView().findViewById(R.id.text_car_wash_services_program_name)).getText().toString());
        // The timed program's scan button opens only the not-in-app notice.
        timer.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        assertEquals("This screen is not part of this app.", alert());
        press(AlertDialog.BUTTON_NEUTRAL);

        // Going away and back lands on the timer screen again, which shows the purchase is still
        // held.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        tabs.getBottomButtonBar().getChildAt(0).performClick();
        assertTrue(shown(tabs) instanceof CarWashServicesQrCodeTimerFragment);
    }

}
