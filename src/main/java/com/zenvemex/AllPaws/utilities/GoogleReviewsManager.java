/*
 * Fills in ReviewPromptManager with the Google Reviews site name and its own count and responded
 * keys, so this prompt's state is kept apart from other sites' prompts.
 */
package com.zenvemex.AllPaws.utilities;

import android.app.Fragment;
import android.content.Context;

/**
 * The rating prompt for Google reviews: a positive answer opens the app content's
 * googlereviews.googleReviewsUrl.
 */
public class GoogleReviewsManager extends ReviewPromptManager {

    public GoogleReviewsManager(Fragment fragment, Context context) {
        super(fragment, context, "Google Reviews", "com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", "com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED");
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        // Shows the prompt only when the stored count and responded flag allow it.
        checkDisplayPrompt();
    }

    @Override
    String reviewPageUrl() {
        return AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
    }
}
