/*
 * Fetches the app content for the stored app, device, location id and e-mail with a blocking
 * Volley request. It then registers one LocationManager proximity alert per returned location, and
 * each alert fires a package-scoped GEOFENCE_TRANSITION broadcast carrying that location's id. The
 * single shared instance holds no state of its own.
 */
package com.zenvemex.AllPaws.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arms a proximity alert around each car wash location of the stored app (latitude, longitude
 * and detection radius from the app content the server gives for the stored app and location),
 * as after a reboot. It waits for the server, so it must run off the main thread.
 */
public class GeofenceConfigurationManager {

    private static GeofenceConfigurationManager instance;

    public static synchronized GeofenceConfigurationManager getInstance() {

        // getInstance is synchronized, so concurrent first calls still create just one instance.
        if (instance == null) { instance = new GeofenceConfigurationManager(); }
        return instance;

    } // getInstance

    public void configureGeofence() {

        AppManager appManager = AppManager.getInstance();
        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", appManager.getAppId());
        postParameters.put("deviceid", appManager.getDeviceId_2());
        postParameters.put("locationid", sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", ""));
        postParameters.put("email", sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", ""));

        try {

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // The future serves as both the listener and the error listener, so get returns the
            // response or throws the request's failure.
            JsonObjectRequest wsr = new JsonObjectRequest("https://www.backend.example/ws/mobile/getappcontent.php", new JSONObject(postParameters), future, future);
            // Not cached, so each run asks the server for the current locations.
            wsr.setShouldCache(false);
            appManager.httpRequestQueue.add(wsr);
            // Blocks for up to 60 seconds. A timeout, a request error, or a response without a
            // locations array (null here, then a NullPointerException below) all end in the catch.
            JSONArray locations = future.get(60, TimeUnit.SECONDS).optJSONArray("locations");

            LocationManager locationManager = (LocationManager) appManager.getSystemService(Context.LOCATION_SERVICE);
            // From API 31 a PendingIntent must state its mutability; mutable lets LocationManager
            // add its entering or exiting extra to the broadcast.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);

            for (int x = 0; x < locations.length(); x++) {

                JSONObject location = locations.optJSONObject(x);
                Intent intent = new Intent("com.zenvemex.AllPaws.GEOFENCE_TRANSITION").setPackage(appManager.getPackageName());
                intent.putExtra("com.zenvemex.AllPaws.KEY_LOCATION_ID", location.optString("locationId"));
                // The request code x keeps each location's PendingIntent distinct. With one shared
                // code, FLAG_UPDATE_CURRENT would make every alert reuse a single intent carrying
                // the last location's id.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appManager, x, intent, flags);
                // An expiration of -1 keeps the alert armed with no time limit.
                locationManager.addProximityAlert(location.optDouble("latitude"), location.optDouble("longitude"), (float) location.optDouble("detectionRadiusMeters"), -1, pendingIntent);
                Log.i("INFO", "Armed Geofence for Location [" + location.optString("locationId") + "]");

            } // for

        } catch (Exception exception) {

            // No answer from the server, or no location permission: nothing is armed.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Configuring Geofence... Message [" + exception.getMessage() + "]");

        } // try

    } // configureGeofence

}
