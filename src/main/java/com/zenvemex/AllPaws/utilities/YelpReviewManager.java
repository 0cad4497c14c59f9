/*
 * Supplies the Yelp form of the review prompt. It hands the shared prompt logic in
 * ReviewPromptManager the name "Yelp" and two preference key strings. As the review address it
 * returns a Yelp search for the name of the location whose id is stored in the app's preferences.
 */
package com.zenvemex.AllPaws.utilities;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;

/**
 * The rating prompt for Yelp: a positive answer opens a Yelp search for the current location's
 * name (the app content names no Yelp page).
 */
public class YelpReviewManager extends ReviewPromptManager {

    public YelpReviewManager(Fragment fragment, Context context) {
        super(fragment, context, "Yelp", "com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", "com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED");
    }

    public void checkDisplayYelpRatingsPrompt() {
        checkDisplayPrompt();
    }

    @Override
    String reviewPageUrl() {
        String locationId = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String locationName = "";
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        // Walks each entry of appContent's locations array, and a missing array skips the loop. If
        // several entries share the id, the last one's name wins.
        for (int x = 0; locations != null && x < locations.length(); x++) {
            if (locations.optJSONObject(x).optString("locationId").equals(locationId)) { locationName = locations.optJSONObject(x).optString("locationName"); }
        }
        // With no matching entry the name stays empty, so the search carries an empty find_desc.
        // Uri.encode escapes spaces and reserved characters; for example "Main St" becomes
        // Main%20St.
        return "https://www.yelp.com/search?find_desc=" + Uri.encode(locationName);
    }
}
