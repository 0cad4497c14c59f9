/*
 * Two Robolectric tests, each starting the app with startAt. The first waits for the device record
 * in the server data to receive a push player id and checks it matches the one kept in shared
 * preferences. It then checks that opening a OneSignal notification sets AppManager's
 * openedPushNotification flag. The second sends a boot-completed broadcast and checks the
 * proximity alerts recorded by ShadowGeofencingLocationManager.
 */
package com.zenvemex.AllPaws;

import android.content.Intent;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.zenvemex.AllPaws.host.ShadowGeofencingLocationManager;
import com.zenvemex.AllPaws.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PushAndRebootTest extends AppTest {

    @Test
    public void theServerGetsTheDevicesPushIdsAndAnOpenedNotificationSetsTheFlag() throws Exception {
        startAt("Sparkle Wash Main Street");
        final JSONObject device = server.data().getJSONArray("devices").getJSONObject(0);
        // Polls until the server's first device record has a playerId, since the id is sent after
        // start-up.
        waitFor("the saved push ids", () -> device.has("playerId"));
        assertEquals(AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0)
                .getString("com.zenvemex.AllPaws.KEY_ONESIGNAL_PLAYER_ID", ""), device.getString("playerId"));
        assertTrue(device.getString("deviceToken").length() > 0);

        OneSignal.openNotification(new OSNotification("20% off every wash this week"));
        assertTrue(AppManager.getInstance().openedPushNotification);
    }

    @Test
    public void aRebootArmsOneProximityAlertPerCarWashOfTheChosenApp() throws Exception {
        startAt("Sparkle Wash Lakeside");
        final List<double[]> alerts = ShadowGeofencingLocationManager.proximityAlerts;
        // The shared list is cleared first, so only alerts armed after the broadcast are counted.
        alerts.clear();
        // setPackage delivers the boot broadcast only to this app's receivers.
        AppManager.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppManager.getInstance().getPackageName()));
        // Two alerts are expected for the Lakeside app's car washes. Each is then compared in
        // order, field by field, within 1e-6.
        waitFor("the proximity alerts", () -> alerts.size() == 2);
        assertArrayEquals(new double[] {39.7990, -89.6440, 300}, alerts.get(0), 1e-6);
        assertArrayEquals(new double[] {39.7700, -89.6000, 250}, alerts.get(1), 1e-6);
    }

}
