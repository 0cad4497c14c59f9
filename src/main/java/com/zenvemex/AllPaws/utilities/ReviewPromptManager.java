/*
 * Reads an interaction count and a responded flag from shared preferences, under keys each
 * subclass supplies. When the count is a positive multiple of 4 and the flag is unset, it shows a
 * dialog chain: a like or dislike question, then either a feedback e-mail offer or a rating offer.
 * Only Give Feedback and a successfully opened review page set the responded flag, which stops all
 * later prompts; the count is only read here. Subclasses supply the site name, the two preference
 * keys and the review page URL.
 */
package com.zenvemex.AllPaws.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * The two-step rating prompt of AppStoreReviewManager for a review site: shown on every 4th
 * interaction counted under countKey until the user has responded; a positive answer opens the
 * site's review page in the browser.
 */
abstract class ReviewPromptManager {

    Fragment fragment;
    /**
     * Used to build the dialogs, so it must be able to show a window, such as an activity.
     */
    Context context;
    private final String siteName;
    private final String countKey;
    /**
     * A boolean preference that, once true, stops the prompt for good.
     */
    private final String respondedKey;

    ReviewPromptManager(Fragment fragment, Context context, String siteName, String countKey, String respondedKey) {
        Log.i("INFO", "Creating " + siteName + " Review Manager...");
        this.fragment = fragment;
        this.context = context;
        this.siteName = siteName;
        this.countKey = countKey;
        this.respondedKey = respondedKey;
    }

    /** The URL of the site's review page. */
    abstract String reviewPageUrl();

    void checkDisplayPrompt() {

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // A count that was never stored reads as 0. The > 0 test keeps that from prompting, since
        // 0 % 4 is also 0. Counts 4, 8 and 12 prompt, while 5 does not.
        int interactionCount = preferences.getInt(countKey, 0);
        boolean userResponded = preferences.getBoolean(respondedKey, false);

        Log.i("INFO", "Check Display " + siteName + " Ratings Prompt... Current Interaction Count [" + interactionCount + "], Threshold [4], User Responded [" + userResponded + "]");

        // prompt on every 4th interaction until the user has responded
        if (interactionCount > 0 && interactionCount % 4 == 0 && !userResponded) {
            displayRatingsPrompt();
        }
    }

    private void displayRatingsPrompt() {
        Log.i("INFO", "Display " + siteName + " Ratings Prompt...");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String firstName = preferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");

        // With a stored first name, the title ends in a comma, the name and ?; otherwise it ends
        // in just ?.
        String dialogTitle = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_RATE_APP_HOW_DO_YOU_LIKE") + (firstName.isEmpty() ? "?" : ", " + firstName + "?");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(dialogTitle);
        // The negative answer leads to the feedback offer and the positive one to the rating
        // offer; each first dismisses this dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ITS_OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNegativeRatingPrompt();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ITS_GREAT"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayPositiveRatingPrompt();
            }
        });
        alertDialog.show();
    }

    private void displayNegativeRatingPrompt() {
        Log.i("INFO", "Display Negative Rating Prompt...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_RATE_LOVE_TO_HEAR_MORE"));
        alertDialog.setMessage(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NEGATIVE_RATING_PROMPT_BODY"));
        // Not Now leaves the responded flag unset, so the prompt can come back at the next
        // multiple of 4.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_GIVE_FEEDBACK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Set before the e-mail app opens, so the flag holds even if the user then sends
                // nothing.
                setUserResponded();

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppManager.getInstance().getSupportEmailAddress() });
                // The blank lines leave room for the user's message above the device make, model
                // and Android release.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
                // The chooser lets the user pick a mail app. It is started from the fragment,
                // which must still be attached to its activity.
                fragment.startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });
        alertDialog.show();
    }

    private void displayPositiveRatingPrompt() {
        Log.i("INFO", "Display Positive Rating Prompt...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_EXCELLENT") + "!");
        alertDialog.setMessage(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_POSITIVE_RATING_PROMPT_BODY"));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NOT_NOW"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_GIVE_RATING"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayReviewPage();
            }
        });
        alertDialog.show();
    }

    private void displayReviewPage() {
        String reviewPageUrl = reviewPageUrl();
        Log.i("INFO", "Display " + siteName + " Page [" + reviewPageUrl + "]");

        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewPageUrl)));
            // Reached only if startActivity did not throw, so a failed launch leaves the flag
            // unset and the prompt can return.
            setUserResponded();
        }
        catch (ActivityNotFoundException e) {
            // When no app can open the URL, a short toast tells the user and nothing else changes.
            Toast.makeText(context, "Unable to open " + siteName + ". Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setUserResponded() {
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean(respondedKey, true);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }
}
