package com.zenvemex.AllPaws.host;

import android.app.PendingIntent;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's location service, with the proximity alerts (geofences) that Robolectric's own
 * shadow doesn't keep: each armed alert is recorded.
 */
@Implements(LocationManager.class)
public class ShadowGeofencingLocationManager extends ShadowLocationManager {

    public static final List<double[]> proximityAlerts = new ArrayList<double[]>();

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
        synchronized (proximityAlerts) {
            proximityAlerts.add(new double[] {latitude, longitude, radius});
        }
    }

}
