/*
 * Builds a row of tab views from AppManager.menuItems and swaps fragments into the content area by
 * loading a class named from each item's fragment id. The tab views are the shared state.
 * displayFragment reads the first one to resolve the home screen and scans them all to pick the
 * highlighted tab, so the bar must be built before any fragment is shown, as onCreate does. While
 * started, the activity rebuilds the bar on each menu items broadcast and restores the remembered
 * highlight.
 */
package com.zenvemex.AllPaws.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The app's main screen: the shown fragment above a bottom bar built from AppManager.menuItems.
 * The bar holds the first BAR_ITEM_COUNT menu items and a "More" tab for the rest.
 */
public class TabsActivity extends BaseActivity {

    /**
     * With 6 menu items the bar shows items 0 to 3 plus More, five tabs in all; with 2 items it
     * shows both plus More.
     */
    public static final int BAR_ITEM_COUNT = 4;

    LinearLayout bottomButtonBar;
    BroadcastReceiver broadcastReceiver;
    /**
     * The last id given to highlightSelectedTab, kept so a rebuilt bar can be highlighted again.
     */
    String selectedMenuItemId = "";

    /**
     * One tab of the bottom bar; each tab view carries its MenuItem as its tag.
     */
    public static class MenuItem {

        private final String menuItemId;
        private final String fragmentId;
        private final String title;

        public MenuItem(String menuItemId, String fragmentId, String title) {

            this.menuItemId = menuItemId;
            this.fragmentId = fragmentId;
            this.title = title;

        }

        public String getMenuItemId() { return menuItemId; }

        public String getFragmentId() { return fragmentId; }

        public String getTitle() { return title; }

    } // MenuItem

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        Log.i("INFO", "Inside TabsActivity onCreate...");

        bottomButtonBar = (LinearLayout) findViewById(R.id.tabs_bottom_button_bar);
        // AppManager.menuItems must be loaded before this activity is created, since the bar is
        // built from it here.
        buildBottomButtonBar();
        // Opens on the first tab's screen; with no menu items the first tab is More, so More is
        // shown.
        displayFragment("HomeDashboard", "", false, null);

    } // onCreate

    @Override
    protected void onStart() {

        super.onStart();

        // Menu items reload when the user checks in at another location; the bar follows them.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                buildBottomButtonBar();
                // New tab views start unhighlighted, so the remembered selection is applied again;
                // if no tab keeps that id, none is highlighted.
                highlightSelectedTab(selectedMenuItemId);

            } // onReceive

        };
        // Only broadcasts that arrive between onStart and onStop rebuild the bar.
        registerReceiver(broadcastReceiver, new IntentFilter("com.zenvemex.AllPaws.WEB_SERVICE_MENU_ITEMS_RECEIVED"));

    } // onStart

    @Override
    protected void onStop() {

        unregisterReceiver(broadcastReceiver);
        super.onStop();

    } // onStop

    void buildBottomButtonBar() {

        bottomButtonBar.removeAllViews();
        int count = AppManager.getInstance().menuItems.length();

        for (int x = 0; x < Math.min(count, BAR_ITEM_COUNT); x++) {

            JSONObject menuItem = AppManager.getInstance().menuItems.optJSONObject(x);
            addTab(new MenuItem(menuItem.optString("menuItemId"), menuItem.optString("fragmentId"), menuItem.optString("title")), menuItem.optString("iconUrl"));

        } // for

        // More is added on every build, even when all the items fit; its empty icon url loads no
        // image.
        addTab(new MenuItem("more", "More", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_MENU_ITEM_MORE")), "");

    } // buildBottomButtonBar

    void addTab(final MenuItem menuItem, String iconUrl) {

        View tab = LayoutInflater.from(this).inflate(R.layout.tab_menu_item, bottomButtonBar, false);
        // highlightSelectedTab and displayFragment find each tab's MenuItem through this tag.
        tab.setTag(menuItem);
        ((TextView) tab.findViewById(R.id.text_tab_menu_item_title)).setText(menuItem.getTitle());
        ImageView icon = (ImageView) tab.findViewById(R.id.img_tab_menu_item_icon);
        // Only a url containing http is loaded; otherwise the icon stays as the layout sets it.
        if (iconUrl.indexOf("http") >= 0) { Picasso.with(this).load(iconUrl).into(icon); }
        tab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                displayFragment(menuItem.getFragmentId(), menuItem.getTitle(), false, null);

            } // onClick

        });
        bottomButtonBar.addView(tab);

    } // addTab

    public LinearLayout getBottomButtonBar() {

        return bottomButtonBar;

    } // getBottomButtonBar

    public void highlightSelectedTab(String menuItemId) {

        selectedMenuItemId = menuItemId;

        for (int x = 0; x < bottomButtonBar.getChildCount(); x++) {

            View tab = bottomButtonBar.getChildAt(x);
            boolean selected = ((MenuItem) tab.getTag()).getMenuItemId().equals(menuItemId);
            tab.setBackgroundColor(selected ? Color.rgb(210, 225, 240) : Color.WHITE);

        } // for

    } // highlightSelectedTab

    /**
     * Shows the fragment of class fragments.[fragmentId]Fragment with the arguments every screen
     * reads. "HomeDashboard" is the first menu item. An id with no screen in this app leaves the
     * current screen and says so.
     */
    public void displayFragment(String fragmentId, String title, boolean includeBackButton, HashMap params) {

        Log.i("INFO", "Display Fragment [" + fragmentId + "], Title [" + title + "], Parameters [" + params + "]");

        // HomeDashboard never names a class itself: it becomes the first tab's fragment id and
        // title before the lookup.
        if (fragmentId.equals("HomeDashboard")) {

            MenuItem home = (MenuItem) bottomButtonBar.getChildAt(0).getTag();
            fragmentId = home.getFragmentId();
            title = home.getTitle();

        } // if

        Fragment fragment;

        try {

            // For the More tab this loads com.zenvemex.AllPaws.fragments.MoreFragment; newInstance
            // needs a public no-argument constructor.
            fragment = (Fragment) Class.forName("com.zenvemex.AllPaws.fragments." + fragmentId + "Fragment").newInstance();

        } catch (Exception exception) {

            // Any failure to find, create or cast the class lands here, and the current fragment
            // and highlight stay as they were.
            Log.i("INFO", "No Screen for Fragment [" + fragmentId + "]... " + exception);
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage("This screen is not part of this app.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
            alertDialog.show();
            return;

        } // try

        Bundle arguments = new Bundle();
        arguments.putString("FRAGMENT_ID", fragmentId);
        arguments.putString("MENU_ITEM_TITLE", title);
        arguments.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
        arguments.putSerializable("BUNDLE_PARAMETERS_MAP", params);
        fragment.setArguments(arguments);
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, as from a late network response, though the change may then not be kept on
        // restore.
        getFragmentManager().beginTransaction().replace(R.id.tabs_content, fragment).commitAllowingStateLoss();

        // The tab of a screen the bar holds is shown as selected; other screens keep the last one.
        for (int x = 0; x < bottomButtonBar.getChildCount(); x++) {

            MenuItem menuItem = (MenuItem) bottomButtonBar.getChildAt(x).getTag();
            // If several tabs share the fragment id, the last one ends up highlighted.
            if (menuItem.getFragmentId().equals(fragmentId)) { highlightSelectedTab(menuItem.getMenuItemId()); }

        } // for

    } // displayFragment

    /**
     * Hands back to the shown fragment's own onBackPressed() where it has one.
     */
    @Override
    public void onBackPressed() {

        Fragment fragment = getFragmentManager().findFragmentById(R.id.tabs_content);
        Method method = null;

        try {

            method = fragment.getClass().getMethod("onBackPressed");

        } catch (NoSuchMethodException exception) {

            super.onBackPressed();
            return;

        } // try

        try {

            method.invoke(fragment);

        } catch (Exception exception) {

            // Any exception from invoking the handler, or thrown inside it, is rethrown unchecked.
            throw new RuntimeException(exception);

        } // try

    } // onBackPressed

}
