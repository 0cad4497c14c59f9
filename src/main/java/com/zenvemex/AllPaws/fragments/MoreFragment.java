/*
 * Shows a list of the menu items from index TabsActivity.BAR_ITEM_COUNT onward, followed by a Rate
 * This App row. Tapping a menu row opens that item's fragment with its title, and tapping the last
 * row starts the app store rating prompt.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.AppStoreReviewManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "More" tab: the menu items the bottom bar has no room for, then "Rate This App".
 */
public class MoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_more, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside MoreFragment onViewCreated...");
        ((TextView) view.findViewById(R.id.top_toolbar_more_title)).setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_MENU_ITEM_MORE"));

        final ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
        ArrayList<String> titles = new ArrayList<String>();
        JSONArray menuItems = AppManager.getInstance().menuItems;
        // Items before BAR_ITEM_COUNT are skipped. If menuItems has no more than that many, the
        // loop adds nothing and only the rate row appears.
        for (int x = TabsActivity.BAR_ITEM_COUNT; x < menuItems.length(); x++) {

            entries.add(menuItems.optJSONObject(x));
            titles.add(menuItems.optJSONObject(x).optString("title"));

        } // for
        // Added after all entries, so the rate row always sits at position entries.size(); with
        // three listed items it is position 3.
        titles.add(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_MENU_ITEM_RATE_THIS_APP"));

        ListView listView = (ListView) view.findViewById(R.id.listview_more);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_row_more, R.id.text_more_title, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Any position below entries.size() is a menu item, and the only other position is
                // the rate row.
                if (position < entries.size()) {

                    JSONObject menuItem = entries.get(position);
                    ((TabsActivity) getActivity()).displayFragment(menuItem.optString("fragmentId"), menuItem.optString("title"), true, null);

                } else {

                    // MoreFragment.this is needed because a plain this here would be the click
                    // listener.
                    new AppStoreReviewManager(MoreFragment.this, getActivity()).displayAppStoreRatingsPrompt();

                } // if

            } // onItemClick

        });

    } // onViewCreated

}
