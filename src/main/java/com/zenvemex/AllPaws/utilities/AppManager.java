/*
 * Keeps the app's process-wide state and helpers in its Application subclass, which any code
 * reaches through the static instance that onCreate stores. At start-up it builds the single
 * Volley queue and wires up OneSignal push handling. When both push identifiers are known, it
 * stores them in shared preferences and, if a device ID is already saved, posts them to the
 * backend; it then starts a text-to-speech engine. Most helpers read the server-supplied
 * appContent JSON (its "app", "styles", "locations" and "balance" objects) together with keys in
 * one shared preferences file, so appContent must be loaded before they run. Web service calls are
 * fire-and-forget JSON posts whose replies are logged, and only the customer-creation reply writes
 * a flag back. The rest is a static two-language string table, a bitmap cache filled by background
 * downloads, style and font lookups, string encodings for cart options and extras, and relative
 * date text.
 */
package com.zenvemex.AllPaws.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Application subclass lives for the whole process, so its public fields act as shared state
 * for the rest of the app. Every reader that goes through getInstance sees the same JSON, request
 * queue, cart list and caches. Anything stored here survives activity changes but not process
 * death.
 */
public class AppManager extends Application {

    /**
     * Null until onCreate runs. Static helpers such as getLocalizedString reach appContent through
     * getInstance, so a call that comes before onCreate finds no instance to read from.
     */
    private static AppManager instance;
    /**
     * Parsed app configuration. Helpers read nested keys such as app.languageCode, styles.* and
     * the locations array, mostly through opt* accessors that turn an absent string into "". The
     * objects returned by optJSONObject are dereferenced directly, so "app" and "styles" must
     * exist whenever appContent is set. Only some helpers test appContent for null first.
     */
    public JSONObject appContent = null;
    public JSONObject networkAppContent = null;
    public JSONArray menuItems = null;
    public JSONArray pushNotificationHistory = null;
    public JSONObject stripeCustomer = null;
    public JSONObject openEdgeCustomer = null;
    public JSONObject monerisCustomer = null;
    /**
     * Created in onCreate, with or without the URL-rewriting stack, and shared by every request in
     * this class. Requests run on Volley's worker threads, and their listeners are delivered back
     * on the main thread.
     */
    public RequestQueue httpRequestQueue = null;
    public Card creditDebitCard = null;
    /**
     * Shared cart list. ArrayList is not synchronized, so any use from more than one thread needs
     * outside locking.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();
    /**
     * Built in onCreate. Its initialization finishes asynchronously, and the engine is only used
     * once textToSpeechReady records a successful start.
     */
    public TextToSpeech textToSpeech = null;
    /**
     * Turns true inside onInit only on SUCCESS. speakText checks it, so text passed in before
     * initialization, or after a failed one, is dropped without error.
     */
    private boolean textToSpeechReady = false;
    /**
     * Set true by PushNotificationOpenedHandler when the user taps a notification. Nothing in this
     * class sets it back to false.
     */
    public boolean openedPushNotification = false;
    /**
     * Maps an image URL to its decoded bitmap. A ConcurrentHashMap lets lookups run from any
     * thread while downloads add entries. It keeps strong references with no size limit, so
     * bitmaps stay in memory until removed.
     */
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();

    /**
     * Returns the object stored by onCreate, or null before that. Helpers throughout call it
     * instead of holding their own Context.
     */
    public static AppManager getInstance() {

        return instance;

    }

    @Override
    public void onCreate() {

        // The framework's own Application setup runs first, so the context is fully set up before
        // this class uses it for preferences, Volley and the SDKs.
        super.onCreate();

        // Published before any other step because later lines in onCreate, including the
        // getDeviceId_2 check, go through getInstance.
        instance = this;

        // One shared Volley queue for the process; every web service call in this class is added
        // to it.
        // The setting com.zenvemex.AllPaws.WEB_SERVICES_URL, when given, points every web service
        // and image URL at that base instead of the hosts the code names.
        String webServicesUrl = System.getProperty("com.zenvemex.AllPaws.WEB_SERVICES_URL");
        if (webServicesUrl == null) {
            // Default queue using the platform HTTP stack; requests go to the hosts written in
            // each URL.
            httpRequestQueue = Volley.newRequestQueue(this.getApplicationContext());
        } else {
            WebServicesUrlRewriter urlRewriter = new WebServicesUrlRewriter(webServicesUrl);
            httpRequestQueue = Volley.newRequestQueue(this.getApplicationContext(), new HurlStack(urlRewriter));
            // Picasso.setSingletonInstance may be set only once per process and must come before
            // the first Picasso.with call, so it belongs here at start-up.
            // configureBackButtonImage later loads through this rewriting instance.
            Picasso.setSingletonInstance(new Picasso.Builder(this).requestTransformer(urlRewriter).build());
        } // if

        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // Registers logging-only callbacks that trace each activity's lifecycle by its class name,
        // without touching any state.
        this.registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // Initialize OneSignal
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        // The SDK gets its context first. The app ID and the opened-notification handler are
        // applied next, and that handler sets openedPushNotification when a notification is
        // tapped.
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        OneSignal.setNotificationOpenedHandler(new PushNotificationOpenedHandler());

        // Get OneSignal Player ID and Firebase Messaging Device Token (May Not Be Registered Yet)
        OSDeviceState deviceState = OneSignal.getDeviceState();
        // Both values are read only once per process start. If registration completes later during
        // this run, this method does not see the new values, so the stored pair is refreshed on a
        // later start.
        String oneSignalPlayerId = deviceState.getUserId();
        String firebaseMessagingDeviceToken = deviceState.getPushToken();
        Log.i("INFO", "----------------------------------------------------------------");
        Log.i("INFO", "OneSignal Player ID [" + oneSignalPlayerId + "], Device Token [" + firebaseMessagingDeviceToken + "]");
        Log.i("INFO", "----------------------------------------------------------------");

        // Both identifiers must be non-null and non-empty. With only one of them, nothing is
        // stored or sent, so this path never leaves a half pair in preferences.
        if (oneSignalPlayerId != null && !oneSignalPlayerId.isEmpty() && firebaseMessagingDeviceToken != null && !firebaseMessagingDeviceToken.isEmpty()) {

            // Store Both OneSignal Player ID and Firebase Messaging Device Token in the Shared Preferences For Future Reference
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putString("com.zenvemex.AllPaws.KEY_ONESIGNAL_PLAYER_ID", oneSignalPlayerId);
            spe.putString("com.zenvemex.AllPaws.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", firebaseMessagingDeviceToken);
            // commit writes to disk synchronously before the server step below, so the pair is
            // saved locally even if the network call fails.
            spe.commit();

            // getDeviceId_2 returns "" until KEY_DEVICE_ID is stored, and nothing in this class
            // writes that key. On a fresh install the server save is therefore skipped and only
            // the local copy exists. saveDeviceTokenPlayerId is public, so the stored pair can be
            // posted once an ID exists.
            if (this.getInstance().getDeviceId_2().equals("")) {

                Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");

            } else {

                // Save Device Token and OneSignal Player ID on the Server
                this.saveDeviceTokenPlayerId(firebaseMessagingDeviceToken, oneSignalPlayerId);

            } // if

        } // if

        // Initialize Text-to-Speech Engine
        textToSpeech = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                // Every status is logged. Any value other than SUCCESS leaves textToSpeechReady
                // false, so speakText stays silent for the rest of the process.
                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");

                if (status == TextToSpeech.SUCCESS) {

                    // Set Text-to-Speech Language to US English
                    textToSpeech.setLanguage(Locale.US);
                    // Raised only after the SUCCESS check and the language request. speakText uses
                    // it as its only gate before speaking.
                    textToSpeechReady = true;

                } // if

            } // onInit

        });

    } // onCreate

    /**
     * A static nested class, so it holds no reference to the AppManager. Each callback writes one
     * log line with the activity's local class name and changes nothing else.
     */
    private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");

        } // onActivityCreated

        @Override
        public void onActivityDestroyed(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");

        } // onActivityDestroyed

        @Override
        public void onActivityPaused(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");

        } // onActivityPaused

        @Override
        public void onActivityResumed(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");

        } // onActivityResumed

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");

        } // onActivitySaveInstanceState

        @Override
        public void onActivityStarted(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");

        } // onActivityStarted

        @Override
        public void onActivityStopped(Activity activity) {

            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");

        } // onActivityStopped

    } // AppManagerActivityLifecycleCallbacks

    /**
     * Only logs. The bitmap cache and the JSON fields are kept as they are when the system reports
     * low memory.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
        Log.i("INFO", "Inside Application onLowMemory()...");

    } // onLowMemory

    /**
     * Only logs. The platform calls onTerminate in emulated process environments and not on
     * production devices, so this is not a dependable shutdown point.
     */
    @Override
    public void onTerminate() {

        super.onTerminate();
        Log.i("INFO", "Inside Application onTerminate()...");

    } // onTerminate

    /**
     * Reads KEY_APP_ID from the shared preferences file and falls back to the built-in default
     * literal when the key was never written. The device, customer and NFC calls below send this
     * value as "appid".
     */
    public String getAppId() {

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return sharedPreferences.getString("com.zenvemex.AllPaws.KEY_APP_ID", "YOUR_APP_ID");

    } // getAppId

    /**
     * Posts the app ID, the stored device ID, the push token and the player ID to the backend as a
     * JSON body; Volley sends it as a POST because a body object is given. The reply and any error
     * are only logged. A failed call is not retried or recorded, so the server only gets the pair
     * when this runs again.
     */
    public void saveDeviceTokenPlayerId(String deviceToken, String playerId) {

        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId +  "]");

        this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The device ID is read fresh from preferences and not checked here. A caller that skips
        // the guard used in onCreate sends "deviceid" as "".
        String deviceId = this.getInstance().getDeviceId_2();

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", this.getInstance().getAppId());
        postParameters.put("deviceid", deviceId);
        postParameters.put("devicetoken", deviceToken);
        postParameters.put("playerid", playerId);

        // Create Web Service Request
        Response.Listener<JSONObject> rl = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Volley delivers this on the main thread. The reply body is only logged, and
                // nothing is parsed or stored from it.
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");

            } // onResponse

        };

        Response.ErrorListener ehl = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Volley reports timeouts, missing connections and HTTP error statuses through
                // this same callback, so the log line is the only trace of a failure.
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");

            } // onErrorResponse

        };

        JsonObjectRequest wsr = new JsonObjectRequest("https://www.backend.example/ws/mobile/savedevicetokenplayerid.php", new JSONObject(postParameters), rl, ehl);
        // Keeps the reply out of Volley's response cache, so every call reaches the server instead
        // of reusing an earlier answer.
        wsr.setShouldCache(false);
        httpRequestQueue.add(wsr);
        Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/mobile/savedevicetokenplayerid.php], Post Parameters [" + postParameters.toString() + "]");

    } // saveDeviceTokenPlayerId

    /**
     * Sends a free-text debug message to the backend only when styles.sendDebugEmailEnabled is
     * exactly "Y". Any other value, or a missing key (which optString reads as ""), makes the call
     * a no-op. appContent and its "styles" object must already be loaded, because they are read
     * before the flag is known. Unlike the other calls, no app or device ID is attached.
     */
    public void sendDebugMessage(String debugMessage) {

        boolean sendDebugEmailEnabled = false;
        String newValue = getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        // The comparison is exact and case-sensitive. For example, "Y" sends, while "y", "YES" or
        // an absent key do not.
        if (!newValue.isEmpty() && newValue.equals("Y")) { sendDebugEmailEnabled = true; }

        if (sendDebugEmailEnabled) {

            Log.i("INFO", "Send Debug Message [" + debugMessage + "]");
            Map<String, String> postParameters = new HashMap<String, String>();
            postParameters.put("debugmessage", debugMessage);

            // Create Web Service Request
            Response.Listener<JSONObject> rl = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");

                } // onResponse

            };

            Response.ErrorListener ehl = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");

                } // onErrorResponse

            };

            JsonObjectRequest wsr = new JsonObjectRequest("https://www.backend.example/ws/mobile/senddebugmessage.php", new JSONObject(postParameters), rl, ehl);
            wsr.setShouldCache(false);
            // Uses this instance's queue directly; after onCreate it is the same object that
            // getInstance returns.
            httpRequestQueue.add(wsr);
            Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/mobile/senddebugmessage.php], Post Parameters [" + postParameters.toString() + "]");

        } // if

    } // sendDebugMessage

    /**
     * Asks the backend to create a payment customer for the stored location and email, and records
     * success in KEY_STRIPE_CUSTOMER_ID_CREATED. This method never reads that flag, so calling it
     * twice sends two requests. Any caller that wants one request per user has to check the flag
     * first.
     */
    public void createStripeCustomerId() {

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        Log.i("INFO", "Create Stripe Customer ID... Email [" + emailAddress + "], Location ID [" + locationId + "]");

        // Both values must be non-empty or nothing is sent. For example, a stored email with no
        // chosen location gives locationId "", and the request waits until both exist.
        if (!locationId.isEmpty() && !emailAddress.isEmpty()) {

            Map<String, String> postParameters = new HashMap<String, String>();
            postParameters.put("appid", this.getInstance().getAppId());
            postParameters.put("locationid", locationId);
            postParameters.put("email", emailAddress);

            // Create Web Service Request
            Response.Listener<JSONObject> rl = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");

                    try {

                        // getBoolean throws JSONException when "error" is absent or cannot be read
                        // as a boolean. That case lands in the catch below, is logged, and leaves
                        // the flag unset.
                        boolean error = response.getBoolean("error");

                        // Only an explicit false counts as success. A true value leaves the flag
                        // as it was, so a later call can try again.
                        if (!error) {

                            // AppManager.this is required because a plain this inside the
                            // anonymous listener would mean the listener, which has no
                            // getApplicationContext.
                            SharedPreferences sharedPreferences = AppManager.this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor spe = sharedPreferences.edit();
                            spe.putBoolean("com.zenvemex.AllPaws.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            // commit makes the flag durable before the listener returns, so a
                            // check right after the response sees it.
                            spe.commit();

                        } // if

                    } catch (JSONException exception) {

                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + exception.getMessage() + "]");

                    } // try

                } // onResponse

            };

            Response.ErrorListener ehl = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");

                } // onErrorResponse

            };

            JsonObjectRequest wsr = new JsonObjectRequest("https://www.backend.example/ws/mobile/stripecreatecustomerid.php", new JSONObject(postParameters), rl, ehl);
            wsr.setShouldCache(false);
            // Goes through getInstance(), which is this same object once onCreate has run.
            this.getInstance().httpRequestQueue.add(wsr);
            Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/mobile/stripecreatecustomerid.php], Post Parameters [" + postParameters.toString() + "]");

        } // if

    } // createStripeCustomerId

    /**
     * Reports a scanned NFC tag to the backend along with the app, device and location IDs. None
     * of the values is checked: an unset device or location ID is sent as "", and nfcId goes out
     * as given. The reply is only logged, so the caller gets no result from this method.
     */
    public void processNfcTag(String nfcId) {

        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");

        // This preferences handle supplies only the location ID. The device ID comes separately
        // through getDeviceId_2 from the same file.
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = this.getInstance().getDeviceId_2();
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", this.getInstance().getAppId());
        postParameters.put("deviceid", deviceId);
        postParameters.put("locationid", locationId);
        postParameters.put("nfcid", nfcId);

        // Create Web Service Request
        Response.Listener<JSONObject> rl = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");

            } // onResponse

        };

        Response.ErrorListener ehl = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");

            } // onErrorResponse

        };

        JsonObjectRequest wsr = new JsonObjectRequest("https://www.backend.example/ws/mobile/processnfctag.php", new JSONObject(postParameters), rl, ehl);
        wsr.setShouldCache(false);
        getInstance().httpRequestQueue.add(wsr);
        Log.i("INFO", "Invoked Web Service at URL [https://www.backend.example/ws/mobile/processnfctag.php], Post Parameters [" + postParameters.toString() + "]");

    } // processNfcTag

    /**
     * Returns KEY_ACCESS_TOKEN, or "" when it was never stored, so callers can use isEmpty to tell
     * whether a token exists.
     */
    public String getAccessToken() {

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return sharedPreferences.getString("com.zenvemex.AllPaws.KEY_ACCESS_TOKEN", "");

    } // getAccessToken

    /**
     * Same file and lookup pattern as getAccessToken. An empty result means no device ID yet,
     * which onCreate treats as the signal to skip the server save.
     */
    public String getDeviceId_2() {

        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return sharedPreferences.getString("com.zenvemex.AllPaws.KEY_DEVICE_ID", "");

    } // getDeviceId_2

    /**
     * Finds the publishable key of the location whose locationId equals the stored
     * KEY_LOCATION_ID. The loop has no break, so with duplicate IDs the last match wins: entries
     * A:"k1", B:"k2", A:"k3" and stored "A" give "k3". Without appContent, without a stored
     * location, or with no match, the result is "". A matched entry lacking the key also yields ""
     * through optString.
     */
    public String getStripePublishableKey() {

        String stripePublishableKey = "";

        if (getInstance().appContent != null) {

            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
            JSONArray locations = getInstance().appContent.optJSONArray("locations");
            for (int x = 0; x < locations.length(); x++) {
                JSONObject location = locations.optJSONObject(x);
                if (location.optString("locationId").equals(locationId)) { stripePublishableKey = location.optString("stripeApiPublishableKey"); }
            } // for

        } // if

        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");

        return stripePublishableKey;

    } // getStripePublishableKey

    /**
     * Uses the emailAddress of the stored location and falls back to app.supportEmailAddress when
     * that is empty. The fallback applies both when nothing matched and when the matched entry has
     * no address. As in getStripePublishableKey, a later duplicate match overwrites an earlier
     * one. For example, stored location "7" whose entry has emailAddress "" returns the app-wide
     * address.
     */
    public String getSupportEmailAddress() {

        String emailAddress = "";

        if (getInstance().appContent != null) {

            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String localLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
            JSONArray locations = getInstance().appContent.optJSONArray("locations");
            for (int x = 0; x < locations.length(); x++) {
                JSONObject currentLocation = locations.optJSONObject(x);
                if (currentLocation.optString("locationId").equals(localLocationId)) { emailAddress = currentLocation.optString("emailAddress"); }
            } // for

        } // if

        if (emailAddress.isEmpty()) { emailAddress = getInstance().appContent.optJSONObject("app").optString("supportEmailAddress"); }

        Log.i("INFO", "Support Email Address [" + emailAddress + "]");

        return emailAddress;

    } // getSupportEmailAddress

    /**
     * Counts distinct groupId strings across all locations. Entries without a groupId add "" once,
     * so together they count as one group: groups "A", "A", "B" plus one missing give
     * {"A","B",""}, a count of 3. An empty locations array gives 0. appContent and its locations
     * array must be present before this is called.
     */
    public int getLocationGroupCount() {

        // Raw HashSet holding Strings; only its size is used, and set semantics remove repeats.
        HashSet groupIds = new HashSet();
        JSONArray locations = getInstance().appContent.optJSONArray("locations");
        for (int x = 0; x < locations.length(); x++) {

            JSONObject currentLocation = locations.optJSONObject(x);
            groupIds.add(currentLocation.optString("groupId"));

        } // for

        Log.i("INFO", "Get Location Group Count [" + groupIds.size() + "]");

        return groupIds.size();

    } // getLocationGroupCount

    /**
     * Converts dp to physical pixels using the 160 dpi baseline that Android uses for dp, and the
     * cast truncates toward zero. On a 480 dpi screen the density is 3.0, so 16 dp becomes 48 px.
     * At 420 dpi the density is 2.625, so 10 dp becomes 26.25 and is cut to 26. A negative input
     * also truncates toward zero: -10 dp gives -26 at that density.
     */
    public int getPixelValueFromDpValue(int dpValue) {

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        double density = densityDpi / 160.0;
        int result = (int)(dpValue * density);
        return result;

    } // getPixelValueFromDpValue

    /**
     * Returns a blurred image for a non-null source and null for null input. The blur uses
     * RenderScript's ScriptIntrinsicBlur at radius 25, the largest radius that intrinsic accepts.
     * Element.U8_4 describes four 8-bit channels, matching ARGB_8888 bitmaps. A new RenderScript
     * context is created on every call.
     */
    public Bitmap blurImage(Bitmap source) {

        Bitmap blurredBitmap = null;

        if (source != null) {

            // Gives a bitmap with the source's width and height to receive the blurred pixels, so
            // the result has the same dimensions as the input.
            blurredBitmap = Bitmap.createBitmap(source);
            RenderScript rs = RenderScript.create(this);
            Allocation input = Allocation.createFromBitmap(rs, source);
            Allocation output = Allocation.createFromBitmap(rs, blurredBitmap);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(25.f);
            script.setInput(input);
            script.forEach(output);
            // The script writes into the output allocation; copyTo then moves those pixels into
            // blurredBitmap, which is what the caller receives.
            output.copyTo(blurredBitmap);

        } // if

        return blurredBitmap;

    } // blurImage

    /**
     * Shows a one-time dialog when balance.downloadCreditReceived is above zero and the alert has
     * not been shown before. The shown flag is written right after show(), whether or not the user
     * taps OK, so the alert does not appear again unless the key is cleared. context must be able
     * to host a dialog, such as an Activity. For example, credit "5.00" with currency code USD
     * produces "You earned a FREE $5.00 credit on your" followed by balance.virtualCardName.
     */
    public void checkDisplayDownloadCreditPrompt(Context context) {

        SharedPreferences sharedPreferences = getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String downloadCreditReceived = getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");

        // Double.valueOf parses the server string, so "0", "0.00" or a negative amount skips the
        // dialog. The message shows the original string rather than the parsed number, so its
        // formatting comes straight from the server.
        if ((Double.valueOf(downloadCreditReceived) > 0) && !downloadCreditAlertDisplayed) {

            String userFirstName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");
            String alertTitle = "";
            // Without a stored first name, the title comes from the string table in the current
            // language. With a name, the title is composed from it directly.
            if (userFirstName.isEmpty()) { alertTitle = getLocalizedString("com.zenvemex.AllPaws.STRING_CONGRATULATIONS"); } else { alertTitle = "Congratulations, " + userFirstName + "!"; }
            String virtualCardName = getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            String message = "You earned a FREE " + getInstance().getCurrencySymbol() + downloadCreditReceived + " credit on your " + virtualCardName + " for signing up and being a valued customer!";
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(message);
            // The neutral button only dismisses the dialog. The flag below is written either way,
            // so closing the dialog by other means does not bring it back.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
            alertDialog.show();

            SharedPreferences.Editor spe = sharedPreferences.edit();
            spe.putBoolean("com.zenvemex.AllPaws.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            spe.commit();

        } // if

    } // checkDisplayDownloadCreditPrompt

    /**
     * Starts from app.currencySymbol and overrides it for five known codes, so the server's symbol
     * only shows for other codes. For example, code "CAD" with symbol "C$" yields "$", and code
     * "JPY" with symbol "¥" keeps "¥". An unknown code with no configured symbol gives "". Code
     * matching is exact and case-sensitive, so "usd" is not recognized.
     */
    public String getCurrencySymbol() {

        String currencySymbol = getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String currencyCode = getInstance().appContent.optJSONObject("app").optString("currencyCode");
        if (currencyCode.equals("USD")) { currencySymbol = "$"; }
        if (currencyCode.equals("CAD")) { currencySymbol = "$"; }
        if (currencyCode.equals("AUD")) { currencySymbol = "$"; }
        if (currencyCode.equals("GBP")) { currencySymbol = "£"; }
        if (currencyCode.equals("EUR")) { currencySymbol = "€"; }
        return currencySymbol;

    } // getCurrencySymbol

    /**
     * Same five mappings without the configured fallback: any other code, including lowercase
     * versions of these, returns "". currencyCode must not be null because equals is called on it.
     */
    public String getCurrencySymbol(String currencyCode) {

        String currencySymbol = "";
        if (currencyCode.equals("USD")) { currencySymbol = "$"; }
        if (currencyCode.equals("CAD")) { currencySymbol = "$"; }
        if (currencyCode.equals("AUD")) { currencySymbol = "$"; }
        if (currencyCode.equals("GBP")) { currencySymbol = "£"; }
        if (currencyCode.equals("EUR")) { currencySymbol = "€"; }
        return currencySymbol;

    } // getCurrencySymbol

    /**
     * Looks up stringName in the static table and returns the text for the app's language code.
     * "en" is used only while appContent is null. Once it is loaded, app.languageCode is used as
     * is, so a code with no entry returns null instead of English: "fr", or a missing key read as
     * "". stringName must be one of the keys added in the static block below, or languageMap is
     * null.
     */
    public static String getLocalizedString(String stringName) {

        String localizedString = "";
        String languageCode = "en";
        if (getInstance().appContent != null) { languageCode = getInstance().appContent.optJSONObject("app").optString("languageCode"); }
        Map<String, String> languageMap = localizedStrings.get(stringName);
        localizedString = languageMap.get(languageCode);
        return localizedString;

    } // getLocalizedString

    /**
     * Key is a string identifier, and the value maps a language code ("en" or "it" in every entry
     * below) to its text. It is filled once during class initialization and only read afterwards.
     * Class initialization makes the finished table visible to every thread, although HashMap
     * itself is not synchronized.
     */
    private static Map<String, Map<String, String>> localizedStrings = new HashMap<String, Map<String, String>>();

    static {
        // Runs once when the class is initialized, before any static method can use the table. The
        // field initializer above runs first, and this block replaces that empty map with a new
        // one.
        Log.i("INFO", "Inside Static Initializer for App Manager");

        localizedStrings = new HashMap<String, Map<String, String>>();
        // Each key gets a fresh HashMap before its puts. Reusing a single map would make every key
        // share the last pair of texts. Putting the same key twice would keep only the later map.
        Map<String, String> map = null;

        map = new HashMap<String, String>();
        map.put("en", "Welcome");
        map.put("it", "Benvenuto");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_WELCOME", map);

        map = new HashMap<String, String>();
        map.put("en", "Ready to experience the");
        map.put("it", "Pronto a sperimentare");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", map);

        map = new HashMap<String, String>();
        map.put("en", "future of car washing?");
        map.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", map);

        map = new HashMap<String, String>();
        map.put("en", "Get Started");
        map.put("it", "Iniziamo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_WELCOME_FRAGMENT_GET_STARTED", map);

        map = new HashMap<String, String>();
        map.put("en", "Location Verification");
        map.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", map);

        map = new HashMap<String, String>();
        // The "\n" sequences set the line breaks in the English label. The Italian text has none,
        // so it wraps only at the view's width.
        map.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        map.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", map);

        map = new HashMap<String, String>();
        map.put("en", "No Thanks");
        map.put("it", "No Grazie");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", map);

        map = new HashMap<String, String>();
        map.put("en", "Yes, Confirm My Location");
        map.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", map);

        map = new HashMap<String, String>();
        map.put("en", "Wallet Balance");
        map.put("it", "Saldo Disponibile");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", map);

        map = new HashMap<String, String>();
        map.put("en", "Reward Points");
        map.put("it", "Punti Premio");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", map);

        map = new HashMap<String, String>();
        map.put("en", "Welcome");
        map.put("it", "Benvenuto");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", map);

        map = new HashMap<String, String>();
        map.put("en", "More");
        map.put("it", "Altro");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_MENU_ITEM_MORE", map);

        map = new HashMap<String, String>();
        map.put("en", "Member Summary");
        map.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Vehicle and Plan");
        map.put("it", "Veicolo e Piano");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Your membership summary");
        map.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", map);

        map = new HashMap<String, String>();
        map.put("en", "Welcome");
        map.put("it", "Benvenuto");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", map);

        map = new HashMap<String, String>();
        map.put("en", "Change Plan");
        map.put("it", "Cambia Piano");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", map);

        map = new HashMap<String, String>();
        map.put("en", "License Plate Scanning");
        map.put("it", "Scansione Targa");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Welcome");
        map.put("it", "Benvenuto");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", map);

        map = new HashMap<String, String>();
        map.put("en", "Update Plan");
        map.put("it", "Aggiorna Piano");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", map);

        map = new HashMap<String, String>();
        map.put("en", "Cancel\nPlan");
        map.put("it", "Cancella\nPiano");
        // Both texts break onto two lines, which fits a narrow button; the entry for the
        // cancel-plan screen has the same words without the break.
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", map);

        map = new HashMap<String, String>();
        map.put("en", "Continue");
        map.put("it", "Continua");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", map);

        map = new HashMap<String, String>();
        map.put("en", "Cancel Plan");
        map.put("it", "Cancella Piano");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", map);

        map = new HashMap<String, String>();
        map.put("en", "EMAIL");
        map.put("it", "EMAIL");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", map);

        map = new HashMap<String, String>();
        map.put("en", "VEHICLE");
        map.put("it", "VEICOLO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", map);

        map = new HashMap<String, String>();
        map.put("en", "PLAN");
        map.put("it", "PIANO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", map);

        map = new HashMap<String, String>();
        map.put("en", "Cancel My Plan");
        map.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", map);

        map = new HashMap<String, String>();
        map.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        map.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", map);

        map = new HashMap<String, String>();
        map.put("en", "Update Billing");
        map.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", map);

        map = new HashMap<String, String>();
        map.put("en", "Update Plan");
        map.put("it", "Registra");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", map);

        map = new HashMap<String, String>();
        map.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        map.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", map);

        map = new HashMap<String, String>();
        map.put("en", "CARD");
        map.put("it", "CARTA");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "VEHICLE");
        map.put("it", "VEICOLO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", map);

        map = new HashMap<String, String>();
        map.put("en", "PLAN");
        map.put("it", "PIANO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", map);

        map = new HashMap<String, String>();
        map.put("en", "TOTAL");
        map.put("it", "TOTALE");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", map);

        map = new HashMap<String, String>();
        map.put("en", "Select reload amount above");
        map.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", map);

        map = new HashMap<String, String>();
        map.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        map.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", map);

        map = new HashMap<String, String>();
        map.put("en", "Select your wash type below");
        map.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", map);

        map = new HashMap<String, String>();
        map.put("en", "My Reward Points");
        map.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Reward Chart");
        map.put("it", "Tabella Premi");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Ready to Redeem?");
        map.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", map);

        map = new HashMap<String, String>();
        map.put("en", "eGift Cards");
        map.put("it", "eGift Cards");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Select your gift amount and pay!");
        map.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", map);

        map = new HashMap<String, String>();
        map.put("en", "RECIPIENT");
        map.put("it", "DESTINATARIO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", map);

        map = new HashMap<String, String>();
        map.put("en", "CARD");
        map.put("it", "CARTA");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "DELIVERY DATE");
        map.put("it", "DATA DI CONSEGNA");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_DELIVERY_DATE", map);

        map = new HashMap<String, String>();
        map.put("en", "Choose date");
        map.put("it", "Scegli la data");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", map);

        map = new HashMap<String, String>();
        map.put("en", "TOTAL");
        map.put("it", "TOTALE");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", map);

        map = new HashMap<String, String>();
        map.put("en", "Select gift amount above");
        map.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter gift recipient email");
        map.put("it", "Inserisci l'indirizzo email");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter Recipient Email");
        map.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Recipient Email Address");
        map.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", map);

        map = new HashMap<String, String>();
        map.put("en", "Earn Free Money");
        map.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REFERRAL_CODE_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "View My Completed Referrals");
        map.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", map);

        map = new HashMap<String, String>();
        map.put("en", "SEND YOUR PROMO CODE");
        map.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", map);

        map = new HashMap<String, String>();
        map.put("en", "Address");
        map.put("it", "Indirizzo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_ADDRESS", map);

        map = new HashMap<String, String>();
        map.put("en", "Get Directions");
        map.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", map);

        map = new HashMap<String, String>();
        map.put("en", "Phone");
        map.put("it", "Telefono");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_PHONE", map);

        map = new HashMap<String, String>();
        map.put("en", "Call Us");
        map.put("it", "Chiamaci");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_CALL_US", map);

        map = new HashMap<String, String>();
        map.put("en", "Hours");
        map.put("it", "Ore");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_HOURS", map);

        map = new HashMap<String, String>();
        map.put("en", "Email");
        map.put("it", "Email");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_EMAIL", map);

        map = new HashMap<String, String>();
        map.put("en", "Email Us");
        map.put("it", "Inviaci Una Email");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_EMAIL_US", map);

        map = new HashMap<String, String>();
        map.put("en", "Website");
        map.put("it", "Website");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_WEBSITE", map);

        map = new HashMap<String, String>();
        map.put("en", "Open");
        map.put("it", "Apri");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONTACT_FRAGMENT_OPEN", map);

        map = new HashMap<String, String>();
        map.put("en", "Fleet Wash Program");
        map.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Contact Us");
        map.put("it", "Contattaci");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", map);

        map = new HashMap<String, String>();
        map.put("en", "Wash History");
        map.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_MENU_ITEM_USAGE_HISTORY", map);

        map = new HashMap<String, String>();
        map.put("en", "Messages");
        map.put("it", "Messaggi");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_MENU_ITEM_MESSAGES", map);

        map = new HashMap<String, String>();
        map.put("en", "Rate This App");
        map.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_MENU_ITEM_RATE_THIS_APP", map);

        map = new HashMap<String, String>();
        map.put("en", "Tell a Friend");
        map.put("it", "Condividi con un Amico");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_MENU_ITEM_TELL_FRIEND", map);

        map = new HashMap<String, String>();
        map.put("en", "Settings");
        map.put("it", "Impostazioni");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_MENU_ITEM_SETTINGS", map);

        map = new HashMap<String, String>();
        map.put("en", "ACCOUNT");
        map.put("it", "ACCOUNT");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_ACCOUNT", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter Your Phone Number");
        map.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", map);

        map = new HashMap<String, String>();
        map.put("en", "Update Phone Number");
        map.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", map);

        map = new HashMap<String, String>();
        map.put("en", "Update Your Card");
        map.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Update Card");
        map.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Change Your Password");
        map.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Change Password");
        map.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Redeem");
        map.put("it", "Riscatta");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", map);

        map = new HashMap<String, String>();
        map.put("en", "Start Washing");
        // Keys are looked up by exact string. Texts under one key need not match word for word
        // across languages, and each pair is returned exactly as written here.
        map.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", map);

        map = new HashMap<String, String>();
        map.put("en", "Points");
        map.put("it", "Punti");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", map);

        map = new HashMap<String, String>();
        map.put("en", "BONUS");
        map.put("it", "BONUS");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", map);

        map = new HashMap<String, String>();
        map.put("en", "BONUS for You");
        map.put("it", "BONUS per Te");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", map);

        map = new HashMap<String, String>();
        map.put("en", "BONUS");
        map.put("it", "BONUS");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", map);

        map = new HashMap<String, String>();
        map.put("en", "CARD");
        map.put("it", "CARTA");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "TOTAL");
        map.put("it", "TOTALE");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", map);

        map = new HashMap<String, String>();
        map.put("en", "Manage Devices");
        map.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", map);

        map = new HashMap<String, String>();
        map.put("en", "NOTIFICATIONS");
        map.put("it", "NOTIFICHE");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", map);

        map = new HashMap<String, String>();
        map.put("en", "Push Notifications");
        map.put("it", "Notifiche Push");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", map);

        map = new HashMap<String, String>();
        map.put("en", "HELP");
        map.put("it", "AIUTO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_HELP", map);

        map = new HashMap<String, String>();
        map.put("en", "Contact Support");
        map.put("it", "Contatto di Supporto");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", map);

        map = new HashMap<String, String>();
        map.put("en", "Version");
        map.put("it", "Versione");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_VERSION", map);

        map = new HashMap<String, String>();
        map.put("en", "Sign Out");
        map.put("it", "Disconnettiti");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SETTINGS_FRAGMENT_SIGN_OUT", map);

        map = new HashMap<String, String>();
        map.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        map.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", map);

        map = new HashMap<String, String>();
        map.put("en", "CARD");
        map.put("it", "CARTA");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "SERVICE");
        map.put("it", "SERVIZIO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", map);

        map = new HashMap<String, String>();
        map.put("en", "TOTAL");
        map.put("it", "TOTALE");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", map);

        map = new HashMap<String, String>();
        map.put("en", "REFERRAL CODE");
        map.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", map);

        map = new HashMap<String, String>();
        map.put("en", "COUPON CODE");
        map.put("it", "CODICE COUPON");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", map);

        map = new HashMap<String, String>();
        map.put("en", "VEHICLE");
        map.put("it", "VEICOLO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter Referral Code");
        map.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Please enter your friend's referral code below and you will both save money");
        map.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter Coupon Code");
        map.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Please enter a valid coupon code below to save money on your wash program");
        map.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", map);

        map = new HashMap<String, String>();
        map.put("en", "My Vehicles");
        map.put("it", "I Miei Veicoli");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Done");
        map.put("it", "Fatto");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", map);

        map = new HashMap<String, String>();
        map.put("en", "Select or add a vehicle");
        map.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", map);

        map = new HashMap<String, String>();
        map.put("en", "Vehicle");
        map.put("it", "VEICOLO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Add Vehicle");
        map.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Add New Plan");
        map.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Select Plan");
        map.put("it", "Seleziona Piano");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Continue");
        map.put("it", "Continua");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", map);

        map = new HashMap<String, String>();
        map.put("en", "Add Billing");
        map.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        map.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", map);

        map = new HashMap<String, String>();
        map.put("en", "CARD");
        map.put("it", "CARTA");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "VEHICLE");
        map.put("it", "VEICOLO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", map);

        map = new HashMap<String, String>();
        map.put("en", "PLAN");
        map.put("it", "PIANO");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", map);

        map = new HashMap<String, String>();
        map.put("en", "TOTAL");
        map.put("it", "TOTALE");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", map);

        map = new HashMap<String, String>();
        map.put("en", "COUPON CODE");
        map.put("it", "CODICE COUPON");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", map);

        map = new HashMap<String, String>();
        map.put("en", "REFERRAL CODE");
        map.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", map);

        map = new HashMap<String, String>();
        map.put("en", "Select your vehicle");
        map.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter to save");
        map.put("it", "Invio per salvare");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", map);

        map = new HashMap<String, String>();
        map.put("en", "Purchase Plan");
        map.put("it", "Registrati");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", map);

        map = new HashMap<String, String>();
        map.put("en", "Per Month");
        map.put("it", "Al Mese");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter Referral Code");
        map.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Please enter your friend's referral code below and you will both save money");
        map.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter Coupon Code");
        map.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Please enter a valid coupon code below to save money on your wash program");
        map.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", map);

        map = new HashMap<String, String>();
        map.put("en", "Per Month");
        map.put("it", "Per Mese");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", map);

        map = new HashMap<String, String>();
        map.put("en", "Completed Referrals");
        map.put("it", "Referral Completati");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "No Completed\nReferrals Yet");
        map.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter to save");
        map.put("it", "Invio per salvare");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", map);

        map = new HashMap<String, String>();
        map.put("en", "Select your vehicle");
        map.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter account email");
        map.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", map);

        map = new HashMap<String, String>();
        map.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        map.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", map);

        map = new HashMap<String, String>();
        map.put("en", "Add New Vehicle");
        map.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter the details of your vehicle below");
        map.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", map);

        map = new HashMap<String, String>();
        map.put("en", "Save");
        map.put("it", "Salva");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", map);

        map = new HashMap<String, String>();
        map.put("en", "Select Make");
        map.put("it", "Seleziona Marca");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", map);

        map = new HashMap<String, String>();
        map.put("en", "Select Model");
        map.put("it", "Seleziona il Modello");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", map);

        map = new HashMap<String, String>();
        map.put("en", "Select Color");
        map.put("it", "Seleziona il Colore");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", map);

        map = new HashMap<String, String>();
        map.put("en", "Enter License Plate Number");
        map.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", map);

        map = new HashMap<String, String>();
        // The _1 text ends with a space and the _2 text starts with a period, so the two halves
        // are meant to surround a value, namely the order reference ID named in the sentence.
        map.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        map.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", map);

        map = new HashMap<String, String>();
        map.put("en", ". The attendant will scan your phone to verify your purchase.");
        map.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", map);

        map = new HashMap<String, String>();
        map.put("en", "Order Complete!");
        map.put("it", "Ordine Completato!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", map);

        map = new HashMap<String, String>();
        map.put("en", "Plate");
        map.put("it", "Targa");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", map);

        map = new HashMap<String, String>();
        map.put("en", "Next Billing Date");
        map.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", map);

        map = new HashMap<String, String>();
        map.put("en", "Cancellation Date");
        map.put("it", "Data di Annullamento");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", map);

        map = new HashMap<String, String>();
        // Another split sentence: the _1 text ends with a space and the _2 text starts with one,
        // leaving room for a points number between them.
        map.put("en", "Not enough points yet! You need ");
        map.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", map);

        map = new HashMap<String, String>();
        map.put("en", " more points to redeem.");
        map.put("it", " punti in piu.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", map);

        map = new HashMap<String, String>();
        // Split like the points message: the _1 text ends with a space and the _2 text starts with
        // one, leaving room for an amount to be placed between them.
        map.put("en", "Just click 'Yes' below if you would like to add ");
        map.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", map);

        map = new HashMap<String, String>();
        map.put("en", " to your account balance (wallet).");
        map.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", map);

        map = new HashMap<String, String>();
        map.put("en", "Please select a card");
        map.put("it", "Seleziona una carta");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", map);

        map = new HashMap<String, String>();
        // The trailing space lets a payment method name be appended directly.
        map.put("en", "Pay with ");
        map.put("it", "Paga con ");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", map);

        map = new HashMap<String, String>();
        map.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        map.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", map);

        map = new HashMap<String, String>();
        map.put("en", "Your Account Balance");
        map.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        map.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", map);

        map = new HashMap<String, String>();
        map.put("en", "Pay with ");
        map.put("it", "Paga con ");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_PAY_WITH", map);

        map = new HashMap<String, String>();
        map.put("en", "Please select a card");
        map.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_PLEASE_SELECT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Processing...");
        map.put("it", "In Lavorazione...");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_PROCESSING", map);

        map = new HashMap<String, String>();
        map.put("en", "Payment Successful");
        map.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_PAYMENT_SUCCESSFUL", map);

        map = new HashMap<String, String>();
        map.put("en", "Pay");
        map.put("it", "Pagare");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_PAY", map);

        map = new HashMap<String, String>();
        map.put("en", "Buy Using Wallet");
        map.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BUY_USING_BALANCE", map);

        map = new HashMap<String, String>();
        map.put("en", "Buy Using Coupon");
        map.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BUY_USING_COUPON", map);

        map = new HashMap<String, String>();
        map.put("en", "Use Coupon & Balance");
        map.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BUY_USING_BALANCE_COUPON", map);

        map = new HashMap<String, String>();
        map.put("en", "Use");
        map.put("it", "Usa");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_USE", map);

        map = new HashMap<String, String>();
        map.put("en", "Balance");
        map.put("it", "Prepagato");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE", map);

        map = new HashMap<String, String>();
        map.put("en", "Coupon");
        map.put("it", "Coupon");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_COUPON", map);

        map = new HashMap<String, String>();
        map.put("en", "Please be sure to enter a referral code in order to save it.");
        map.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REFERRAL_CODE_ERROR", map);

        map = new HashMap<String, String>();
        map.put("en", "Congratulations!");
        map.put("it", "Congratulazioni!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONGRATULATIONS", map);

        map = new HashMap<String, String>();
        map.put("en", "Congratulations, ");
        map.put("it", "Congratulazioni, ");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONGRATULATIONS_COMMA", map);

        map = new HashMap<String, String>();
        map.put("en", "Is This Email Correct?");
        map.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_IS_THIS_EMAIL_CORRECT", map);

        map = new HashMap<String, String>();
        map.put("en", "No");
        map.put("it", "No");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_NO", map);

        map = new HashMap<String, String>();
        map.put("en", "Yes");
        map.put("it", "Si");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_YES", map);

        map = new HashMap<String, String>();
        map.put("en", "Change Password");
        map.put("it", "Cambia la Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CHANGE_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Current Password");
        map.put("it", "Password Attuale");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CURRENT_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "New Password");
        map.put("it", "Nuova Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_NEW_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Confirm New Password");
        map.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONFIRM_NEW_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Change Your Password");
        map.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CHANGE_YOUR_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Update Card");
        map.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_UPDATE_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Add New Card Details");
        map.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ADD_NEW_CARD_DETAILS", map);

        map = new HashMap<String, String>();
        map.put("en", "No Usage Yet");
        map.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_NO_USAGE_YET", map);

        map = new HashMap<String, String>();
        map.put("en", "Tap Here\nto Continue");
        map.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_TAP_HERE_TO_CONTINUE", map);

        map = new HashMap<String, String>();
        map.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        map.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CAMERA_PERMISSION_ERROR", map);

        map = new HashMap<String, String>();
        map.put("en", "No Internet Connection");
        map.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_NO_INTERNET_CONNECTION_TITLE", map);

        map = new HashMap<String, String>();
        map.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        map.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_NO_INTERNET_CONNECTION_MESSAGE", map);

        map = new HashMap<String, String>();
        // The trailing space allows a following name, such as the app or card name, to be appended
        // without extra spacing.
        map.put("en", "Here's a free credit on ");
        map.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", map);

        map = new HashMap<String, String>();
        map.put("en", "Error");
        map.put("it", "Errore");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ERROR", map);

        map = new HashMap<String, String>();
        map.put("en", "Referral Code");
        map.put("it", "Codice Passaparola");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_REFERRAL_CODE", map);

        map = new HashMap<String, String>();
        map.put("en", "Done");
        map.put("it", "Fatto");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_DONE", map);

        map = new HashMap<String, String>();
        map.put("en", "Cancel");
        map.put("it", "Cancella");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CANCEL", map);

        map = new HashMap<String, String>();
        map.put("en", "Save Card");
        map.put("it", "Salva Carta");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SAVE_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Order Complete!");
        map.put("it", "Ordine Completato!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ORDER_COMPLETE", map);

        map = new HashMap<String, String>();
        map.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        map.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", map);

        map = new HashMap<String, String>();
        map.put("en", "Loading vehicles... please wait a second and try again.");
        map.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_LOADING_VEHICLES_ERROR_MESSAGE", map);

        map = new HashMap<String, String>();
        map.put("en", "Is This Email Correct?");
        map.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_IS_EMAIL_CORRECT", map);

        map = new HashMap<String, String>();
        map.put("en", "Current Stored Card");
        map.put("it", "Carta Memorizzata");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CURRENT_STORED_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Sign Up or Sign Into Your Account");
        map.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SIGN_UP_OR_SIGN_IN", map);

        map = new HashMap<String, String>();
        map.put("en", "Check out this great new app I'm using");
        map.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SHARE_EMAIL_BODY", map);

        map = new HashMap<String, String>();
        map.put("en", "How do you like this app so far");
        map.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_RATE_APP_HOW_DO_YOU_LIKE", map);

        map = new HashMap<String, String>();
        map.put("en", "It's OK");
        map.put("it", "E' OK");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ITS_OK", map);

        map = new HashMap<String, String>();
        map.put("en", "It's Great!");
        map.put("it", "E' GRANDE!");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ITS_GREAT", map);

        map = new HashMap<String, String>();
        map.put("en", "We'd love to hear more");
        map.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_RATE_LOVE_TO_HEAR_MORE", map);

        map = new HashMap<String, String>();
        map.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        map.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_NEGATIVE_RATING_PROMPT_BODY", map);

        map = new HashMap<String, String>();
        map.put("en", "Not Now");
        map.put("it", "Non Adesso");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_NOT_NOW", map);

        map = new HashMap<String, String>();
        map.put("en", "Give Feedback");
        map.put("it", "Scrivici");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIVE_FEEDBACK", map);

        map = new HashMap<String, String>();
        map.put("en", "Excellent");
        map.put("it", "Eccellente");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_EXCELLENT", map);

        map = new HashMap<String, String>();
        map.put("en", "Give Rating");
        map.put("it", "Scrivi Recensione");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_GIVE_RATING", map);

        map = new HashMap<String, String>();
        map.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        map.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_POSITIVE_RATING_PROMPT_BODY", map);

        map = new HashMap<String, String>();
        map.put("en", "Cancellation Complete");
        map.put("it", "Cancellazione Completata");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CANCELLATION_COMPLETE", map);

        map = new HashMap<String, String>();
        map.put("en", "Reset Your Password");
        map.put("it", "Resetta la tua Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_RESET_YOUR_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        map.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", map);

        map = new HashMap<String, String>();
        map.put("en", "Email Address");
        map.put("it", "Indirizzo Email");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_EMAIL_ADDRESS", map);

        map = new HashMap<String, String>();
        map.put("en", "Confirm Email Address");
        map.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONFIRM_EMAIL_ADDRESS", map);

        map = new HashMap<String, String>();
        map.put("en", "Password");
        map.put("it", "Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Confirm Password");
        map.put("it", "Conferma Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_CONFIRM_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Reset My Password");
        map.put("it", "Resetta la Password");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_RESET_MY_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Your Password is Reset");
        map.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_YOUR_PASSWORD_IS_RESET", map);

        map = new HashMap<String, String>();
        map.put("en", "Forgot Your Password?");
        map.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_FORGOT_YOUR_PASSWORD", map);

        map = new HashMap<String, String>();
        map.put("en", "Sign In");
        map.put("it", "Accedi");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SIGN_IN", map);

        map = new HashMap<String, String>();
        map.put("en", "Sign Up");
        map.put("it", "Iscriviti");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SIGN_UP", map);

        map = new HashMap<String, String>();
        map.put("en", "Create New Account");
        map.put("it", "Crea Account");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_JOIN_NOW", map);

        map = new HashMap<String, String>();
        map.put("en", "Your Membership Awaits");
        map.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_YOUR_MEMBERSHIP_AWAITS", map);

        map = new HashMap<String, String>();
        map.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        map.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", map);

        map = new HashMap<String, String>();
        map.put("en", "Member Sign Up");
        map.put("it", "Iscrizione Membro");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_MEMBER_SIGN_UP", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        map.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your login info below\nto access your member perks.");
        map.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", map);

        map = new HashMap<String, String>();
        map.put("en", "Start Washing Now");
        map.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_START_WASHING_NOW", map);

        map = new HashMap<String, String>();
        map.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        map.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", map);

        map = new HashMap<String, String>();
        // Entries hold plain text without markup. The only formatting characters in the table are
        // "\n" line breaks.
        map.put("en", "Sign Up Now");
        map.put("it", "Iscriviti Ora");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SIGN_UP_NOW", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your login info below\nto access your wash account.");
        map.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", map);

        map = new HashMap<String, String>();
        map.put("en", "Your eGift Account");
        map.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_YOUR_EGIFT_ACCOUNT", map);

        map = new HashMap<String, String>();
        map.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        map.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Account Sign Up");
        map.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        map.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your login info below\nto send a gift card now.");
        map.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", map);

        map = new HashMap<String, String>();
        map.put("en", "Your Bonus Awaits");
        map.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_YOUR_BONUS_AWAITS", map);

        map = new HashMap<String, String>();
        map.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        map.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        map.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        map.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your login info below\nto access your rewards.");
        map.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", map);

        map = new HashMap<String, String>();
        map.put("en", "Your Points Balance");
        map.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_YOUR_POINTS_BALANCE", map);

        map = new HashMap<String, String>();
        map.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        map.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your login info below\nto access your reward points.");
        map.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        map.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", map);

        map = new HashMap<String, String>();
        map.put("en", "Your Account");
        map.put("it", "Il Tuo Account");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_YOUR_ACCOUNT", map);

        map = new HashMap<String, String>();
        map.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        map.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your info below to\ncreate your account.");
        map.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", map);

        map = new HashMap<String, String>();
        map.put("en", "Just enter your login info below\nto access your account.");
        map.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", map);

        map = new HashMap<String, String>();
        map.put("en", "First Name");
        map.put("it", "Nome di Battesimo");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_FIRST_NAME", map);

        map = new HashMap<String, String>();
        map.put("en", "Sign Me Up");
        map.put("it", "Iscrivimi");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_SIGN_ME_UP", map);

        map = new HashMap<String, String>();
        map.put("en", "How to Redeem");
        map.put("it", "Come Riscattare");
        localizedStrings.put("com.zenvemex.AllPaws.STRING_HOW_TO_REDEEM", map);

        map = new HashMap<String, String>();
        map.put("en", "Coupon Details");
        map.put("it", "Dettagli del Coupon");
        // Last entry. Any new key needs its own map with both "en" and "it" texts, or
        // getLocalizedString returns null for the missing language.
        localizedStrings.put("com.zenvemex.AllPaws.STRING_COUPON_DETAILS", map);

    } // static initializer

    /**
     * Handler for OneSignal's remote-notification-received callback. Each arrival becomes a
     * broadcast with action PUSH_NOTIFICATION_RECEIVED and no extras, so receivers only learn that
     * a notification arrived. It is an inner class so it can call sendBroadcast on
     * AppManager.this.
     */
    class PushNotificationReceivedHandler implements OneSignal.OSRemoteNotificationReceivedHandler {

        @Override
        public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {

            OSNotification notification = notificationReceivedEvent.getNotification();
            Log.i("INFO", "Received OneSignal Push Notification... Raw [" + notification.toString() + "], Payload Body [" + notification.getBody() + "]");

            Intent intent = new Intent();
            intent.setAction("com.zenvemex.AllPaws.PUSH_NOTIFICATION_RECEIVED");
            // Only the action string is set on the Intent. The notification body goes to the log
            // and is not carried in the broadcast.
            AppManager.this.sendBroadcast(intent);

        } // remoteNotificationReceived

    } // PushNotificationReceivedHandler

    /**
     * Registered in onCreate. On each tap it logs the payload and sets openedPushNotification,
     * which then stays true. The payload itself is not stored, only the fact that a notification
     * was opened.
     */
    class PushNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenedResult notificationOpenedResult) {

            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + notificationOpenedResult.getNotification().getBody() + "], Raw Payload [" + notificationOpenedResult.getNotification().toString() + "]");
            // Writes the outer instance's field, which is why this is an inner class rather than a
            // static one.
            openedPushNotification = true;

        } // notificationOpened

    } // PushNotificationOpenedHandler

    /**
     * Queues text behind anything already being spoken (QUEUE_ADD) once the engine is ready.
     * Before that, or after a failed start, the call only logs. No utterance ID is passed, so no
     * completion callback can be matched to this text.
     */
    public void speakText(String text) {

        Log.i("INFO", "Speak Text [" + text + "]");

        if (textToSpeechReady) {

            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);

        } // if

    } // speakText

    public boolean bitmapCacheContainsImage(String imageUrl) {

        boolean bitmapCacheContainsImage = false;

        if (!imageUrl.isEmpty() && imageUrl.indexOf("http") >= 0) {

            if (bitmapCache.get(imageUrl) != null) { bitmapCacheContainsImage = true; }

        } // if

        Log.i("INFO", "Bitmap Cache Contains [" + imageUrl + "] ... [" + bitmapCacheContainsImage + "]");
        return bitmapCacheContainsImage;

    } // bitmapCacheContainsImage

    /**
     * Downloads one image URL per instance. doInBackground fetches and decodes off the main
     * thread; onPostExecute then runs on the main thread and adds a non-null bitmap to bitmapCache
     * under that URL. AsyncTask makes fields set in doInBackground visible in onPostExecute, so
     * imageUrl is safe to read there. Any I/O or decode problem yields null, which is not cached,
     * so a later preloadImages call tries again.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        private String imageUrl;

        @Override
        protected Bitmap doInBackground(String... params) {

            // Only the first argument is used; any further URLs passed to execute are ignored.
            imageUrl = params[0];
            Bitmap bitmap = null;

            try {

                InputStream inputStream = new URL(imageUrl).openStream();
                try {
                    // decodeStream returns null for data it cannot decode, such as an HTML error
                    // page, and a null bitmap is not cached.
                    bitmap = BitmapFactory.decodeStream(inputStream); // Decode Bitmap
                } finally {
                    // The finally block closes the stream whether decoding succeeds or throws.
                    inputStream.close();
                }

            } catch (Exception exception) {

                // Catches every exception, including a malformed URL, so nothing escapes the
                // worker thread and the task still finishes with null.
                Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

            } // try

            return bitmap;

        } // doInBackground

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            Log.i("INFO", "Saving Bitmap to Cache from URL [" + imageUrl + "]");

            if (bitmap != null) {

                // Only decoded bitmaps are cached. A failed URL leaves no entry, so
                // bitmapCacheContainsImage keeps returning false for it.
                bitmapCache.put(imageUrl, bitmap);

            } // if

        } // onPostExecute

    } // DownloadBitmapTask

    /**
     * Starts background downloads for the puzzle game images named in styles. A URL is fetched
     * only if it is non-empty, contains "http" and is not yet cached. The cache check does not see
     * downloads still running, so two quick calls can fetch the same URL twice, and the later
     * result replaces the earlier entry. appContent and its "styles" object must be loaded.
     */
    public void preloadImages() {

        Log.i("INFO", "Preload Images...");

        String puzzleGameBackgroundImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        // AsyncTask.execute runs tasks one at a time on a shared background executor, so these
        // downloads happen in sequence rather than in parallel.
        if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGameBackgroundImageUrl) == null) { new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl); }
        if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGameTitleImageUrl) == null) { new DownloadBitmapTask().execute(puzzleGameTitleImageUrl); }
        if (!puzzleGamePiece1RetinaImageUrl.isEmpty() && puzzleGamePiece1RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece1RetinaImageUrl) == null) { new DownloadBitmapTask().execute(puzzleGamePiece1RetinaImageUrl); }
        if (!puzzleGamePiece2RetinaImageUrl.isEmpty() && puzzleGamePiece2RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece2RetinaImageUrl) == null) { new DownloadBitmapTask().execute(puzzleGamePiece2RetinaImageUrl); }
        if (!puzzleGamePiece3RetinaImageUrl.isEmpty() && puzzleGamePiece3RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece3RetinaImageUrl) == null) { new DownloadBitmapTask().execute(puzzleGamePiece3RetinaImageUrl); }
        if (!puzzleGamePiece4RetinaImageUrl.isEmpty() && puzzleGamePiece4RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece4RetinaImageUrl) == null) { new DownloadBitmapTask().execute(puzzleGamePiece4RetinaImageUrl); }
        if (!puzzleGamePiece5RetinaImageUrl.isEmpty() && puzzleGamePiece5RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece5RetinaImageUrl) == null) { new DownloadBitmapTask().execute(puzzleGamePiece5RetinaImageUrl); }
        if (!puzzleGamePiece6RetinaImageUrl.isEmpty() && puzzleGamePiece6RetinaImageUrl.indexOf("http") >= 0 && bitmapCache.get(puzzleGamePiece6RetinaImageUrl) == null) { new DownloadBitmapTask().execute(puzzleGamePiece6RetinaImageUrl); }

    } // preloadImages

    /**
     * Maps a style font family name to a file under assets/fonts and returns null for an unknown
     * name; each configure helper below then keeps its current typeface. The table is rebuilt on
     * every call. Names match exactly and case-sensitively: "OpenSansBold" gives
     * "OpenSans-Bold.ttf", while "opensansbold" gives null.
     */
    public String getFontFileName(String fontFamily) {

        HashMap<String, String> fontFileNames = new HashMap<String, String>();
        fontFileNames.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontFileNames.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontFileNames.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontFileNames.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontFileNames.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontFileNames.put("OpenSansLight", "OpenSans-Light.ttf");
        fontFileNames.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontFileNames.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontFileNames.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontFileNames.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        fontFileNames.put("RussoOne", "RussoOne.ttf");
        fontFileNames.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        fontFileNames.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        String fileName = fontFileNames.get(fontFamily);

        Log.i("INFO", "Got Font File Name [" + fileName + "] for Font Family [" + fontFamily + "]");

        return fileName;

    } // getFontFileName

    /**
     * Applies navigation bar styles from appContent. Each setting is independent, and a missing
     * one leaves the layout's default in place. Colors must be written as "rgb(r,g,b)", and only
     * the presence of "rgb" is checked before parsing. backImageView may be null for bars without
     * a back arrow.
     */
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBar, TextView titleTextView, ImageView backImageView) {

        String textColor = getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // A color that lacks "rgb" is skipped. One that has it is handed to getColorWithRGB, which
        // expects exactly the rgb(r,g,b) layout.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) { titleTextView.setTextColor(getInstance().getColorWithRGB(textColor)); }

        String fontFamily = getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        if (!fontFamily.isEmpty()) { String fontFileName = getInstance().getFontFileName(fontFamily); if (fontFileName != null) { Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName); titleTextView.setTypeface(typeFace); } } // if

        String backgroundClear = getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        // "Y" sets a fully transparent background (alpha 0); any other value keeps the layout's
        // color.
        if (!backgroundClear.isEmpty() && backgroundClear.equals("Y")) { navigationBar.setBackgroundColor(Color.argb(0, 255, 255, 255)); }

        if (backImageView != null) {

            String arrowColor = getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            // setColorFilter tints the arrow image with the parsed color and leaves the image's
            // shape unchanged.
            if (!arrowColor.isEmpty() && arrowColor.indexOf("rgb") >= 0) { backImageView.setColorFilter(getInstance().getColorWithRGB(arrowColor)); }

        } // if

    } // configureNavigationBarAppearance

    /**
     * Sets the button's typeface from styles.actionButtonFont through the same lookup as the
     * navigation bar. An empty or unknown family leaves the button's font untouched.
     */
    public void configureActionButtonFont(Context context, Button actionButton) {

        String fontFamily = getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        if (!fontFamily.isEmpty()) { String fontFileName = getInstance().getFontFileName(fontFamily); if (fontFileName != null) { Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName); actionButton.setTypeface(typeFace); } } // if

    } // configureActionButtonFont

    /**
     * Same lookup for headers using styles.headerFont; an empty or unknown family keeps the view's
     * font.
     */
    public void configureHeaderFont(Context context, TextView headerTextView) {

        String fontFamily = getInstance().appContent.optJSONObject("styles").optString("headerFont");
        if (!fontFamily.isEmpty()) { String fontFileName = getInstance().getFontFileName(fontFamily); if (fontFileName != null) { Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName); headerTextView.setTypeface(typeFace); } } // if

    } // configureHeaderFont

    /**
     * Loads styles.leftArrowImageUrl into the view through Picasso when the URL contains "http";
     * otherwise the view keeps its own drawable. Picasso loads off the main thread and sets the
     * image when done. If onCreate installed the URL rewriter, the same rewriting applies here.
     */
    public void configureBackButtonImage(Context context, ImageView backImageView) {

        String backImageUrl = getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        if (!backImageUrl.isEmpty() && backImageUrl.indexOf("http") >= 0) { Picasso.with(context).load(backImageUrl).into(backImageView); }

    } // configureBackButtonImage

    /**
     * Parses "rgb(r,g,b)" into a packed color int. After "rgb(" and ")" are removed, the remainder
     * is split on commas and each part goes to Integer.parseInt, which does not accept spaces. So
     * "rgb(255,128,0)" gives Color.rgb(255,128,0), while "rgb(255, 128, 0)" throws
     * NumberFormatException. Fewer than three parts throws ArrayIndexOutOfBoundsException. Each
     * value must already lie within 0 to 255.
     */
    public int getColorWithRGB(String rgbString) {

        Log.i("INFO", "Get Color from RGB [" + rgbString + "]");
        String newString = rgbString.replace("rgb(", "").replace(")", "");
        String[] parts = newString.split(",");
        int redValue = Integer.parseInt(parts[0]);
        int greenValue = Integer.parseInt(parts[1]);
        int blueValue = Integer.parseInt(parts[2]);
        int color = Color.rgb(redValue, greenValue, blueValue);
        return color;

    } // getColorWithRGB

    /**
     * Logs a JSONObject pretty-printed with a 4-space indent, split into 4000-character pieces
     * because logcat cuts off longer messages. For example, a 9500-character text is logged as
     * 4000, 4000 and 1500. If indenting fails, the compact form is logged instead.
     */
    public void printFormattedJsonObject(JSONObject json) {

        String logTag = "INFO";
        String s = json.toString();
        try { s = json.toString(4); } catch (JSONException exception) { } // Print With Indent
        // Pieces are cut by character count alone, so a split can fall in the middle of a line or
        // a value.
        while (s.length() > 4000) { Log.i(logTag, s.substring(0, 4000)); s = s.substring(4000); }
        if (s.length() > 0) { Log.i(logTag, s); }

    } // printFormattedJsonObject

    /**
     * Same chunked logging for a JSONArray, with the same 4000-character pieces and compact
     * fallback.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) {

        String logTag = "INFO";
        String s = jsonArray.toString();
        try { s = jsonArray.toString(4); } catch (JSONException exception) { } // Print With Indent
        while (s.length() > 4000) { Log.i(logTag, s.substring(0, 4000)); s = s.substring(4000); }
        if (s.length() > 0) { Log.i(logTag, s); }

    } // printFormattedJsonArray

    /**
     * Picks the smallest charge for the payment processor set in Constants: 0.50 for STRIPE, 0.10
     * for REALEX or MONERIS, and 0.00 for any other setting.
     */
    public double getMinimumChargeAmount() {

        double minimumChargeAmount = 0.00;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) { minimumChargeAmount = 0.50; }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) { minimumChargeAmount = 0.10; }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) { minimumChargeAmount = 0.10; }
        return minimumChargeAmount;

    } // getMinimumChargeAmount

    /**
     * Returns the locationName for the stored location ID, or "" when appContent is missing or
     * nothing matches. It returns on the first match, so with duplicate IDs the first entry wins.
     * getStripePublishableKey and getSupportEmailAddress, by contrast, keep the last match.
     */
    public String getFavoriteLocationName() {

        String favoriteLocationName = "";

        if (getInstance().appContent != null) {

            // Reaches preferences through the static instance rather than this; after onCreate
            // both refer to the same Application.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String localLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
            JSONArray locations = getInstance().appContent.optJSONArray("locations");
            for (int x = 0; x < locations.length(); x++) {
                JSONObject currentLocation = locations.optJSONObject(x);
                if (currentLocation.optString("locationId").equals(localLocationId)) { favoriteLocationName = currentLocation.optString("locationName"); return favoriteLocationName; }
            } // for

        } // if

        return favoriteLocationName;

    } // getFavoriteLocationName

    /**
     * Parses the string written by serializeMenuItemOptionValues: items are separated by
     * "<VALUES>", fields within an item by "<PARAMS>", and each field reads "name:value". An item
     * is kept only when all six fields are non-empty, and the first occurrence of each field wins.
     * For example,
     * "categoryId:1<PARAMS>itemId:2<PARAMS>optionId:3<PARAMS>valueId:4<PARAMS>title:Large<PARAMS>price:1.50"
     * gives one value titled "Large" priced "1.50". An empty string gives an empty list.
     */
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String value) {

        ArrayList<MenuItemOptionValue> values = new ArrayList<MenuItemOptionValue>();

        String[] items = null;

        if (value.contains("<VALUES>")) {

            // split takes a regex, but "<VALUES>" has no special characters, so it matches
            // literally. Trailing empty items are dropped by split.
            items = value.split("<VALUES>");

        } else {

            // A string without the item separator is treated as a single item.
            items = new String[1];
            items[0] = value;

        } // if

        for (String item : items) {

            // An item with no "<PARAMS>" becomes one property and can fill at most one field, so
            // it is dropped by the check below.
            String[] properties = item.split("<PARAMS>");

            String categoryId = "";
            String itemId = "";
            String optionId = "";
            String valueId = "";
            String title = "";
            String price = "";

            for (String property : properties) {

                // replace removes every occurrence of the prefix, not only the leading one. So a
                // property "title:a title:b" yields the title "a b".
                if (property.startsWith("categoryId:") && categoryId.isEmpty()) { categoryId = property.replace("categoryId:", ""); }
                if (property.startsWith("itemId:") && itemId.isEmpty()) { itemId = property.replace("itemId:", ""); }
                if (property.startsWith("optionId:") && optionId.isEmpty()) { optionId = property.replace("optionId:", ""); }
                if (property.startsWith("valueId:") && valueId.isEmpty()) { valueId = property.replace("valueId:", ""); }
                if (property.startsWith("title:") && title.isEmpty()) { title = property.replace("title:", ""); }
                if (property.startsWith("price:") && price.isEmpty()) { price = property.replace("price:", ""); }

            } // for

            // An item missing any field, or with one left empty, is skipped silently, so the list
            // can hold fewer values than the input had items.
            if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty()) {

                values.add(new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price));

            } // if

        } // for

        return values;

    } // deserializeMenuItemOptionValues

    /**
     * Writes each value's fields in the fixed order categoryId, itemId, optionId, valueId, title,
     * price, and joins items with "<VALUES>". A round trip through deserializeMenuItemOptionValues
     * needs every field non-empty and free of "<PARAMS>" and "<VALUES>"; a value that breaks this
     * is dropped or split on the way back. An empty list gives "".
     */
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> values) {

        ArrayList<String> strings = new ArrayList<String>();

        for (MenuItemOptionValue value : values) {

            // String concatenation turns a null field into the text "null", which then reads back
            // as a non-empty value.
            String nextString = "categoryId:" + value.getCategoryId() + "<PARAMS>itemId:" + value.getItemId() + "<PARAMS>optionId:" + value.getOptionId() + "<PARAMS>valueId:" + value.getValueId() + "<PARAMS>title:" + value.getTitle() + "<PARAMS>price:" + value.getPrice();
            strings.add(nextString);

        } // for

        return TextUtils.join("<VALUES>", strings);

    } // serializeMenuItemOptionValues

    /**
     * Same format for car wash extras, with eleven fields. Nine are required; extraDescription and
     * tagIds may be empty and the item is still kept. For example, an item with every field but
     * tagIds comes back with tagIds "".
     */
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String value) {

        ArrayList<CarWashExtraItem> values = new ArrayList<CarWashExtraItem>();

        String[] items = null;

        // As in the menu option parser, a string without "<VALUES>" is read as one item and ""
        // gives an empty list.
        if (value.contains("<VALUES>")) {

            items = value.split("<VALUES>");

        } else {

            items = new String[1];
            items[0] = value;

        } // if

        for (String item : items) {

            String[] properties = item.split("<PARAMS>");

            String extraId = "";
            String extraName = "";
            String extraDescription = "";
            String price = "";
            String textColor = "";
            String gradientTopColor = "";
            String gradientBottomColor = "";
            String downgrade = "";
            String tagIds = "";
            String applySalesTax = "";
            String salesTaxAmount = "";

            for (String property : properties) {

                // None of these field names, with its colon, is a prefix of another, so each
                // property fills at most one field. The first-wins and replace-all rules of the
                // menu option parser apply here too.
                if (property.startsWith("extraId:") && extraId.isEmpty()) { extraId = property.replace("extraId:", ""); }
                if (property.startsWith("extraName:") && extraName.isEmpty()) { extraName = property.replace("extraName:", ""); }
                if (property.startsWith("extraDescription:") && extraDescription.isEmpty()) { extraDescription = property.replace("extraDescription:", ""); }
                if (property.startsWith("price:") && price.isEmpty()) { price = property.replace("price:", ""); }
                if (property.startsWith("textColor:") && textColor.isEmpty()) { textColor = property.replace("textColor:", ""); }
                if (property.startsWith("gradientTopColor:") && gradientTopColor.isEmpty()) { gradientTopColor = property.replace("gradientTopColor:", ""); }
                if (property.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty()) { gradientBottomColor = property.replace("gradientBottomColor:", ""); }
                if (property.startsWith("downgrade:") && downgrade.isEmpty()) { downgrade = property.replace("downgrade:", ""); }
                if (property.startsWith("tagIds:") && tagIds.isEmpty()) { tagIds = property.replace("tagIds:", ""); }
                if (property.startsWith("applySalesTax:") && applySalesTax.isEmpty()) { applySalesTax = property.replace("applySalesTax:", ""); }
                if (property.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty()) { salesTaxAmount = property.replace("salesTaxAmount:", ""); }

            } // for

            // The required fields are checked here; the two optional ones are missing from this
            // condition, which is why items without them are kept.
            if (!extraId.isEmpty() && !extraName.isEmpty() && !price.isEmpty() && !textColor.isEmpty() && !gradientTopColor.isEmpty() && !gradientBottomColor.isEmpty() && !downgrade.isEmpty() && !applySalesTax.isEmpty() && !salesTaxAmount.isEmpty()) {

                values.add(new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount));

            } // if

        } // for

        return values;

    } // deserializeCarWashExtras

    /**
     * Writes all eleven fields in a fixed order and joins items with "<VALUES>". The round-trip
     * rules of serializeMenuItemOptionValues apply, except that extraDescription and tagIds may be
     * empty.
     */
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> values) {

        ArrayList<String> strings = new ArrayList<String>();

        for (CarWashExtraItem value : values) {

            String nextString = "extraId:" + value.getExtraId() + "<PARAMS>extraName:" + value.getExtraName() + "<PARAMS>extraDescription:" + value.getExtraDescription() + "<PARAMS>price:" + value.getPrice() + "<PARAMS>textColor:" + value.getTextColor() + "<PARAMS>gradientTopColor:" + value.getGradientTopColor() + "<PARAMS>gradientBottomColor:" + value.getGradientBottomColor() + "<PARAMS>downgrade:" + value.getDowngrade() + "<PARAMS>tagIds:" + value.getTagIds() + "<PARAMS>applySalesTax:" + value.getApplySalesTax() + "<PARAMS>salesTaxAmount:" + value.getSalesTaxAmount();
            strings.add(nextString);

        } // for

        return TextUtils.join("<VALUES>", strings);

    } // serializeCarWashExtras

    /**
     * Turns a date string into relative English text based on elapsed seconds. The input layout is
     * the one described at the pattern below. Input that does not parse is returned unchanged. A
     * date in the future gives a negative elapsed time and falls into "just now".
     */
    public String getTwitterDisplayDate(String twitterDate) {

        String displayDate = twitterDate;
        // Layout is day name, month name, day, 24-hour time, numeric zone offset, year. Day and
        // month names are matched in English, whatever the device's default locale.
        String TWITTER = "EEE MMM dd HH:mm:ss Z yyyy";
        SimpleDateFormat sf = new SimpleDateFormat(TWITTER, Locale.ENGLISH);

        try {

            Date date = sf.parse(twitterDate);
            Date now_date = new Date();
            // Elapsed whole seconds. Both instants are absolute times, so the device time zone
            // does not affect this value.
            long time = (now_date.getTime() - date.getTime()) / 1000;

            if (time <= 1) {

                displayDate = "just now";

            } else if (time < 20) {

                displayDate = time + " seconds ago";

            } else if (time < 40) {

                displayDate = "half a minute ago";

            } else if (time < 60) {

                displayDate = "less than a minute ago";

            } else if (time <= 90) {

                displayDate = "one minute ago";

            } else if (time <= 3540) {

                // Integer division by 60 after the cast: 150 seconds gives 2.5, cut to "2 minutes
                // ago". The largest value in this branch, 3540, gives 59.
                int val = (int)((double)time / 60);
                displayDate = val + " minutes ago";

            } else if (time <= 5400) {

                displayDate = "1 hour ago";

            } else if (time <= 86400) {

                // For example, 7200 seconds shows "2 hours ago", and 86400 shows "24 hours ago".
                int val = (int)((double)time / 3600);
                displayDate = val + " hours ago";

            } else if (time <= 129600) {

                displayDate = "1 day ago";

            } else if (time < 604800) {

                // For example, 200000 seconds is 2.31 days, shown as "2 days ago".
                int val = (int)((double)time / 86400);
                displayDate = val + " days ago";

            } else if (time <= 777600) {

                // 604800 to 777600 seconds, seven to nine days, shows "1 week ago"; anything older
                // shows a calendar date.
                displayDate = "1 week ago";

            } else {

                // Formatted with the device's default locale and time zone, so the month name
                // follows the device language, unlike the English-only parsing above.
                displayDate = new SimpleDateFormat("MMMM d, yyyy").format(date);

            } // if

        } catch (ParseException exception) {

            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

        } // try

        return displayDate;

    } // getTwitterDisplayDate

    /**
     * Takes a Unix time in seconds as a decimal string and returns compact age text in seconds,
     * minutes, hours, days or weeks, each truncated. For example, 7200 seconds old gives "2h", and
     * 1300000 seconds gives 1300000/604800 = 2.15, shown as "2w". Non-numeric input makes
     * Long.valueOf throw NumberFormatException, which is caught and logged, so the result is "".
     */
    public String getInstagramDisplayDate(String instagramDate) {

        String displayDate = "";

        try {

            Date now_date = new Date();
            // Multiplying by 1000 turns seconds into the milliseconds Date expects.
            Date date = new Date(Long.valueOf(instagramDate) * 1000);
            long time = (now_date.getTime() - date.getTime()) / 1000;

            // Each branch divides by the unit size and truncates. For example, 3599 seconds gives
            // "59m", one second later 3600 gives "1h", and 86399 gives "23h".
            if (time < 60) { displayDate = time + "s"; }
            else if (time < 3600) { int val = (int)((double)time / 60); displayDate = val + "m"; }
            else if (time < 86400) { int val = (int)((double)time / 3600); displayDate = val + "h"; }
            else if (time < 604800) { int val = (int)((double)time / 86400); displayDate = val + "d"; }
            else { int val = (int)((double)time / 604800); displayDate = val + "w"; }

        } catch (Exception exception) {

            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

        } // try

        return displayDate;

    } // getInstagramDisplayDate

} // AppManager
