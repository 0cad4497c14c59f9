/*
 * Stand-in for the OneSignal push SDK (it needs Google's messaging service and OneSignal's
 * servers, neither of which can be had here). Only the members the app calls. The device gets a
 * player id and a push token made once per install and kept in the stand-in's own preferences.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

public class OneSignal {

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static Context appContext;
    private static OSNotificationOpenedHandler notificationOpenedHandler;
    private static String appId;
    private static final JSONObject tags = new JSONObject();

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    /** The device's ids, made on the first call after install; null before initWithContext. */
    public static OSDeviceState getDeviceState() {
        if (appContext == null) {
            return null;
        }
        SharedPreferences preferences = appContext.getSharedPreferences("com.onesignal.STAND_IN", Context.MODE_PRIVATE);
        if (preferences.getString("playerId", null) == null) {
            preferences.edit().putString("playerId", UUID.randomUUID().toString())
                    .putString("pushToken", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return new OSDeviceState(preferences.getString("playerId", null), preferences.getString("pushToken", null));
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    /**
     * The host's input: the user opens a delivered notification (a device and the push service
     * would do this). Hands it to the registered opened handler.
     */
    public static void openNotification(OSNotification notification) {
        if (notificationOpenedHandler != null) {
            notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
        }
    }

    /** Keeps the tags; a later call with the same key replaces the value. */
    public static void sendTags(JSONObject keyValues) {
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                tags.put(key, keyValues.opt(key));
            } catch (JSONException exception) {
                throw new IllegalArgumentException(exception);
            }
        }
    }

}
