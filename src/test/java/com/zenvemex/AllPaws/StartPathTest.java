/*
 * Drives the app's start path through its screens: a car wash is picked from the location list,
 * its summary is checked, and Start Washing opens the tab screen whose bottom bar belongs to that
 * car wash's brand. The tests read the app's shared preferences and the test server's data to
 * check what each start stores. A sign-in survives a restart of the same brand and is cleared by
 * another brand, and one device is kept across starts. Further tests cover the More list, a screen
 * the app lacks, a launcher jump to a stored car wash and a failed load.
 */
package com.zenvemex.AllPaws;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.zenvemex.AllPaws.activities.NetworkAppLocationsActivity;
import com.zenvemex.AllPaws.activities.NetworkAppSummaryActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartPathTest extends AppTest {

    /**
     * Opens the same private preferences file through the AppManager singleton, so a test can seed
     * keys before a start and check what the start wrote.
     */
    private static SharedPreferences preferences() {
        return AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    /**
     * Joins each bar button's title with a trailing '|', e.g. buttons Wash and More give
     * "Wash|More|", so a whole bar is compared in one assertEquals.
     */
    private static String tabTitles(TabsActivity tabs) {
        LinearLayout bar = tabs.getBottomButtonBar();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Every child of the bar must carry a TabsActivity.MenuItem tag; a child without one
            // makes getTitle throw.
            titles.append(((TabsActivity.MenuItem) bar.getChildAt(i).getTag()).getTitle()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void pickingACarWashOpensItsBrandsTabsAndChangingBrandClearsTheSignIn() throws Exception {
        NetworkAppSummaryActivity summary = pick(launch(), "Sparkle Wash Main Street");
        assertTrue(textOf(summary.getWindow().getDecorView()).contains("Sparkle Wash Main Street"));
        assertTrue(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());

        TabsActivity tabs = startWashing(summary);
        assertEquals("Wash|Wash Club|Points|Balance|More|", tabTitles(tabs));
        // The loaded app content has switched to the brand of the picked car wash.
        assertEquals("Sparkle Wash", AppManager.getInstance().appContent.getJSONObject("app").getString("appName"));
        assertEquals(1, server.data().getJSONArray("devices").length());

        // A user signed in at this brand stays signed in when the same brand starts again.
        preferences().edit().putBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", true)
                .putString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "ann@example.com").commit();
        // The summary's select button reopens the location list, so another car wash can be picked
        // without relaunching.
        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        NetworkAppLocationsActivity locations = next(summary, NetworkAppLocationsActivity.class);
        summary = pick(locations, "Sparkle Wash Lakeside");
        startWashing(summary);
        assertTrue(preferences().getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false));
        // The sign-in seeded above survived, while the stored location id moved to the newly
        // picked Lakeside car wash.
        assertEquals("SPK-2", preferences().getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", ""));

        // Another brand's car wash loads that brand's tabs and clears the sign-in.
        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        summary = pick(next(summary, NetworkAppLocationsActivity.class), "Paws & Suds Riverside");
        tabs = startWashing(summary);
        assertEquals("Pet Wash|Car Wash|Membership|Points|More|", tabTitles(tabs));
        // The defaults true and "x" make these checks pass only if the keys were written as false
        // and empty, not merely left absent.
        assertFalse(preferences().getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", true));
        assertEquals("", preferences().getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "x"));
        assertEquals("PAWS", AppManager.getInstance().getAppId());
        // The device is made once and then only logs its accesses.
        assertEquals(1, server.data().getJSONArray("devices").length());
        // Of the three starts above, the two after the first each add one entry here.
        assertEquals(2, server.data().getJSONArray("accessLog").length());
    }

    @Test
    public void moreListsTheMenuItemsBeyondTheBarAndAScreenNotInTheAppSaysSo() throws Exception {
        TabsActivity tabs = startWashing(pick(launch(), "Sparkle Wash Main Street"));
        // Child 4 is the fifth bar button, More, as the titles checked in the first test show.
        tabs.getBottomButtonBar().getChildAt(4).performClick();
        // Idling the main looper runs the work the click posted, so the More list exists before it
        // is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.ListView more = tabs.findViewById(R.id.listview_more);
        assertEquals(9, more.getAdapter().getCount());
        assertEquals("Rate This App", more.getAdapter().getItem(8));
        more.performItemClick(more.getAdapter().getView(8, null, more), 8, 8);
        assertEquals("How do you like this app so far?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // ChangePassword is not among this brand's screens, so the app shows an alert and the More
        // fragment stays in the content area.
        tabs.displayFragment("ChangePassword", "Change Password", true, null);
        assertEquals("This screen is not part of this app.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.tabs_content) instanceof com.zenvemex.AllPaws.fragments.MoreFragment);
    }

    @Test
    public void theLauncherGoesStraightToTheStoredCarWash() throws Exception {
        // With a selected app and location stored before launch, the launcher skips the list and
        // opens that car wash's summary directly.
        preferences().edit().putString("com.zenvemex.AllPaws.KEY_APP_ID_SELECTED", "PAWS")
                .putString("com.zenvemex.AllPaws.KEY_LOCATION_ID_SELECTED", "PAW-1").commit();
        NetworkAppSummaryActivity summary = next(launch(), NetworkAppSummaryActivity.class);
        assertTrue(textOf(summary.getWindow().getDecorView()).contains("Paws & Suds Riverside"));
    }

    @Test
    public void aFailedLoadSaysSoAndOpensNoTabs() throws Exception {
        NetworkAppSummaryActivity summary = pick(launch(), "Sparkle Wash Main Street");
        // Removing the brand's entry from the server data makes the load started by the next click
        // fail.
        server.data().getJSONObject("apps").remove("SPARKLE");
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        // Polled for, since the failure surfaces some time after the click rather than within
        // performClick.
        waitFor("the error alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NO_INTERNET_CONNECTION_TITLE"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No activity was started from the summary, so the tab screen never opened.
        assertNull(shadowOf(summary).getNextStartedActivity());
    }

}
