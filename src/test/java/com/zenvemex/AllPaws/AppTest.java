package com.zenvemex.AllPaws;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.zenvemex.AllPaws.activities.NetworkAppLocationsActivity;
import com.zenvemex.AllPaws.activities.NetworkAppSummaryActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.server.ReplacementServer;
import com.zenvemex.AllPaws.utilities.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the replacement server in this process on the port the build reserved (the
 * setting com.zenvemex.AllPaws.WEB_SERVICES_URL points the app at it), seeded anew for each test,
 * and the few steps that every job starts with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ReplacementServer server;
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

    @Before
    public void seedServer() throws Exception {
        if (server == null) {
            server = ReplacementServer.start(Integer.getInteger("allpaws.server.port"));
        }
        server.reset();
        // The host's user allows location and camera, and the device's location is on (high accuracy).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
    }

    @After
    public void releaseApp() throws Exception {
        controllers.clear();
        Stripe.tokenIssuer = null;
        AppManager.getInstance().httpRequestQueue.stop();
        // Picasso keeps its singleton in a static field; the next test's app sets its own.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Runs the main looper until the condition holds; Volley and Picasso answer through it. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    /** The activity the given one started last, created and shown. */
    protected static <T extends Activity> T next(Activity from, final Class<T> type) throws Exception {
        final Intent[] intent = new Intent[1];
        waitFor("the start of " + type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                intent[0] = shadowOf(from).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        assertNotNull(type.getSimpleName(), intent[0]);
        if (!intent[0].getComponent().getClassName().equals(type.getName())) {
            fail("Started " + intent[0].getComponent().getClassName() + " instead of " + type.getName());
        }
        // As on a device, the activity that started another one is stopped under it.
        controllers.get(from).pause().stop();
        return show(type, intent[0]);
    }

    /** Creates and shows the activity as Android would for the intent. */
    protected static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Starts the app at its launcher and waits for the car washes to be listed. */
    protected static NetworkAppLocationsActivity launch() throws Exception {
        return show(NetworkAppLocationsActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Picks the car wash of that name in the list and returns its summary screen. */
    protected static NetworkAppSummaryActivity pick(NetworkAppLocationsActivity locations, String name) throws Exception {
        final ListView list = locations.findViewById(R.id.listview_network_app_locations);
        waitFor("the car washes", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.text_network_app_location_name)).getText().toString())) {
                list.performItemClick(row, i, i);
                return next(locations, NetworkAppSummaryActivity.class);
            }
        }
        throw new AssertionError("No car wash named " + name);
    }

    /** Presses "Start Washing" and returns the tabs it opens. */
    protected static TabsActivity startWashing(NetworkAppSummaryActivity summary) throws Exception {
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        return next(summary, TabsActivity.class);
    }

    /** Starts the app at the named car wash and opens its tabs. */
    protected static TabsActivity startAt(String carWashName) throws Exception {
        NetworkAppLocationsActivity locations = launch();
        if (!AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0)
                .getString("com.zenvemex.AllPaws.KEY_LOCATION_ID_SELECTED", "").isEmpty()) {
            // The launcher goes on to the car wash chosen before: change it there.
            NetworkAppSummaryActivity summary = next(locations, NetworkAppSummaryActivity.class);
            summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
            locations = next(summary, NetworkAppLocationsActivity.class);
        }
        return startWashing(pick(locations, carWashName));
    }

    /** The fragment the tabs show, once the main looper has run. */
    protected static Fragment shown(TabsActivity tabs) {
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getFragmentManager().findFragmentById(R.id.tabs_content);
    }

    /** How many entries the More tab lists. */
    protected static int moreEntries(TabsActivity tabs) {
        LinearLayout bar = tabs.getBottomButtonBar();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        return ((ListView) shown(tabs).getView().findViewById(R.id.listview_more)).getAdapter().getCount();
    }

    /** Opens the More tab's entry of that title and returns its screen. */
    protected static Fragment openMoreEntry(TabsActivity tabs, String title) {
        LinearLayout bar = tabs.getBottomButtonBar();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ListView more = shown(tabs).getView().findViewById(R.id.listview_more);
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            if (title.equals(more.getAdapter().getItem(i))) {
                more.performItemClick(more.getAdapter().getView(i, null, more), i, i);
                return shown(tabs);
            }
        }
        throw new AssertionError("No More entry " + title);
    }

    /** Fills in the sign-in screen shown and waits for the screen that sent it to come back. */
    protected static Fragment submitAccount(TabsActivity tabs, String email, String password) throws Exception {
        final Fragment account = shown(tabs);
        View view = account.getView();
        ((EditText) view.findViewById(R.id.edit_account_overview_email)).setText(email);
        ((EditText) view.findViewById(R.id.edit_account_overview_password)).setText(password);
        view.findViewById(R.id.button_account_overview_action).performClick();
        final TextView message = view.findViewById(R.id.text_account_overview_message);
        waitFor("the account answer", () -> shown(tabs) != account
                || (message.getText().length() > 0 && !message.getText().toString().equals(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PROCESSING"))));
        return shown(tabs);
    }

    /** Signs in through Settings (More), as a user would. */
    protected static void signIn(TabsActivity tabs, String email, String password) throws Exception {
        openMoreEntry(tabs, "Settings").getView().findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();
        submitAccount(tabs, email, password);
        assertTrue("signed in", AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", 0)
                .getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false));
    }

    /** The device reports its position (after a screen has asked for location updates). */
    protected static void reportLocation(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).setProviderEnabled(provider, true);
            shadowOf(locationManager).simulateLocation(location);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera preview of the scan screen starts, and the user holds the code up to it. */
    protected static void showToCamera(Fragment scanScreen, String code) {
        SurfaceView preview = findView(scanScreen.getView(), SurfaceView.class);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        CameraSource.showBarcode(code);
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Test code only: card payments go through (Stripe issues tokens, the server's charges pass). */
    protected static void switchBillingToPaid() {
        Stripe.tokenIssuer = new Stripe.TokenIssuer() {
            public Token issueToken(Card card) {
                return new Token("tok_" + UUID.randomUUID().toString().replace("-", ""));
            }
        };
        server.biller = new ReplacementServer.Biller() {
            public boolean charge(String email, double amount) {
                return true;
            }
        };
    }

    /** Every text shown under the view, joined by new lines. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

}
