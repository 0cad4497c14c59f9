package com.zenvemex.AllPaws.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every activity: the web service loaders the screens call. Each loader posts the app id,
 * device id, location id and email with the access token header; a loader that fills an
 * AppManager field sets it before it broadcasts its RECEIVED action with the caller's SOURCE.
 */
public class BaseActivity extends Activity {

    static final String WEB_SERVICES_BASE_URL = "https://www.backend.example/ws/mobile/";

    /**
     * Loads the app content of the stored app, location and user into AppManager.appContent.
     */
    public void getAppContent(final String source) {

        postWebService("getappcontent.php", "Get App Content", null, true, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AppManager.getInstance().appContent = response;
                broadcast("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED", source);

            } // onResponse

        });

    } // getAppContent

    /**
     * Loads the tab bar's menu items into AppManager.menuItems.
     */
    public void getMenuItems(final String source) {

        postWebService("getmenuitems.php", "Get Menu Items", null, true, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AppManager.getInstance().menuItems = response.optJSONArray("menuItems");
                broadcast("com.zenvemex.AllPaws.WEB_SERVICE_MENU_ITEMS_RECEIVED", source);

            } // onResponse

        });

    } // getMenuItems

    public void getPushNotificationHistory() {

        postWebService("getpushnotificationhistory.php", "Get Push Notification History", null, false, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AppManager.getInstance().pushNotificationHistory = response.optJSONArray("pushNotifications");
                broadcast("com.zenvemex.AllPaws.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED", "");

            } // onResponse

        });

    } // getPushNotificationHistory

    /**
     * Registers this device with the server and stores the device id it gives; the push token and
     * player id, when OneSignal has given them, are then saved against it.
     */
    public void createAppUserDevice() {

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("devicemodel", android.os.Build.MODEL);
        postParameters.put("osversion", android.os.Build.VERSION.RELEASE);

        postWebService("createappuserdevice.php", "Create App User Device", postParameters, false, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                String deviceId = response.optString("deviceId");

                if (!deviceId.isEmpty()) {

                    SharedPreferences sharedPreferences = getPreferences();
                    sharedPreferences.edit().putString("com.zenvemex.AllPaws.KEY_DEVICE_ID", deviceId).commit();

                    String playerId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_ONESIGNAL_PLAYER_ID", "");
                    String deviceToken = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                    if (!playerId.isEmpty() && !deviceToken.isEmpty()) { AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId); }

                } // if

            } // onResponse

        });

    } // createAppUserDevice

    public void logAccess() {

        postWebService("logaccess.php", "Log Access", null, false, null);

    } // logAccess

    /**
     * Tells the server the location the user checked in at; the caller has already stored it.
     */
    public void saveLocationId(String locationId) {

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("locationid", locationId);
        postWebService("savelocationid.php", "Save Location ID", postParameters, false, null);

    } // saveLocationId

    public void stripeGetCustomer() {

        stripeGetCustomer(getPreferences().getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", ""));

    } // stripeGetCustomer

    /**
     * Loads the user's Stripe customer (saved cards) at the given location into
     * AppManager.stripeCustomer.
     */
    public void stripeGetCustomer(String locationId) {

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("locationid", locationId);

        postWebService("stripegetcustomer.php", "Stripe Get Customer", postParameters, false, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AppManager.getInstance().stripeCustomer = response;
                broadcast("com.zenvemex.AllPaws.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED", "");

            } // onResponse

        });

    } // stripeGetCustomer

    public void openEdgeGetCustomer() {

        postWebService("openedgegetcustomer.php", "OpenEdge Get Customer", null, false, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                AppManager.getInstance().openEdgeCustomer = response;
                broadcast("com.zenvemex.AllPaws.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED", "");

            } // onResponse

        });

    } // openEdgeGetCustomer

    /**
     * Stores the user's new account balance on the server, then in appContent.balance.
     */
    public void updateAccountBalance(final String balanceAmount) {

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("balanceamount", balanceAmount);

        postWebService("updateaccountbalance.php", "Update Account Balance", postParameters, false, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    AppManager.getInstance().appContent.optJSONObject("balance").put("balanceAmount", response.optString("balanceAmount", balanceAmount));

                } catch (JSONException exception) {

                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + exception.getMessage() + "]");

                } // try

                broadcast("com.zenvemex.AllPaws.WEB_SERVICE_ACCOUNT_BALANCE_RECEIVED", "");

            } // onResponse

        });

    } // updateAccountBalance

    public void recordUserActionId(String actionId) {

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("actionid", actionId);
        postWebService("recorduseractionid.php", "Record User Action ID", postParameters, false, null);

    } // recordUserActionId

    public boolean isValidEmail(String email) {

        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();

    } // isValidEmail

    SharedPreferences getPreferences() {

        return AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

    } // getPreferences

    void broadcast(String action, String source) {

        Intent intent = new Intent(action);
        intent.putExtra("com.zenvemex.AllPaws.SOURCE", source);
        AppManager.getInstance().sendBroadcast(intent);

    } // broadcast

    /**
     * Posts the parameters with the app id, device id, location id and email (the caller's values
     * win) and the access token header. A load that the screen waits for tells the user when it
     * fails; the others only log.
     */
    void postWebService(String fileName, final String name, Map<String, String> parameters, final boolean alertOnError, final Response.Listener<JSONObject> listener) {

        SharedPreferences sharedPreferences = getPreferences();
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("deviceid", AppManager.getInstance().getDeviceId_2());
        postParameters.put("locationid", sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", ""));
        postParameters.put("email", sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", ""));
        if (parameters != null) { postParameters.putAll(parameters); }

        final String url = WEB_SERVICES_BASE_URL + fileName;

        Response.Listener<JSONObject> rl = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (" + name + ") = [" + response.toString() + "]");
                if (listener != null) { listener.onResponse(response); }

            } // onResponse

        };

        Response.ErrorListener ehl = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (" + name + ")... Error Message [" + error.getMessage() + "]");
                if (alertOnError) { displayConnectionErrorAlert(); }

            } // onErrorResponse

        };

        addAccessTokenRequest(url, new JSONObject(postParameters), rl, ehl);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");

    } // postWebService

    /**
     * Queues a JSON web service request that carries the access token header and is never
     * answered from the cache.
     */
    public static void addAccessTokenRequest(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        JsonObjectRequest wsr = new JsonObjectRequest(url, body, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;

            } // getHeaders

        };
        wsr.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(wsr);

    } // addAccessTokenRequest

    void displayConnectionErrorAlert() {

        if (isFinishing()) { return; }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NO_INTERNET_CONNECTION_TITLE"));
        alertDialog.setMessage(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NO_INTERNET_CONNECTION_MESSAGE"));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
        alertDialog.show();

    } // displayConnectionErrorAlert

}
