/*
 * Decides when to ask the user to rate the app, then runs the chain of dialogs that follows.
 * checkDisplayAppStoreRatingsPrompt reads an interaction count and a responded flag from shared
 * preferences and opens a sentiment dialog on every fourth interaction. Choosing "great" leads to
 * a rating prompt that opens the Play Store listing. Choosing "it's ok" leads to a feedback prompt
 * that opens a configured web address or a support email. The responded flag is written when the
 * store page or the email chooser is launched, and it stops later prompts. Dialogs are built on
 * the given context, while every external activity is started through the fragment.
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

public class AppStoreReviewManager {

    /**
     * Host fragment that starts the store page, browser and email chooser activities.
     */
    Fragment fragment;
    /**
     * Context used to build the dialogs and the toast, and to supply the package name for the
     * store links.
     */
    Context context;

    public AppStoreReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating App Store Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    /**
     * Reads the interaction count but never changes it. The prompt appears only for a positive
     * multiple of four with no recorded response: counts 4 and 8 prompt, while 0, 3 and 6 do not.
     */
    public void checkDisplayAppStoreRatingsPrompt() {

        SharedPreferences perferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        int interactionCount = perferences.getInt("com.zenvemex.AllPaws.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        boolean userResponded = perferences.getBoolean("com.zenvemex.AllPaws.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false);

        Log.i("INFO", "Check Display App Store Ratings Prompt... Current Interaction Count [" + interactionCount + "], Threshold [4], User Responded [" + userResponded + "]");

        // prompt on every 4th interaction until the user has responded
        if (interactionCount > 0 && interactionCount % 4 == 0 && !userResponded) {
            displayAppStoreRatingsPrompt();
        }
    }

    /**
     * Shows the prompt without checking the count or the responded flag. The title includes the
     * user's first name when one is stored.
     */
    public void displayAppStoreRatingsPrompt() {
        Log.i("INFO", "Display App Store Ratings Prompt...");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String firstName = preferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");

        String dialogTitle = "";

        // A missing name reads back as the "" default, giving the phrase plus "?". Otherwise a
        // comma, a space, the name and "?" follow the phrase.
        if (firstName.isEmpty()) {
            dialogTitle = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?";
        }
        else {
            dialogTitle = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_RATE_APP_HOW_DO_YOU_LIKE") + ", " + firstName + "?";
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setTitle(dialogTitle);
        // Each button dismisses this dialog before opening its follow-up, so only one prompt is on
        // screen at a time.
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

    /**
     * Neither this dialog nor its "Not now" button writes the responded flag, so declining here
     * leaves the user eligible at the next multiple of four.
     */
    private void displayNegativeRatingPrompt() {
        Log.i("INFO", "Display Negative Rating Prompt...");

        // Read once when the dialog is built and captured by the button listener, which is why it
        // is final.
        final String sAppStoreReviewFeedbackUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("appStoreReviewFeedbackUrl");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_RATE_LOVE_TO_HEAR_MORE"));
        alertDialog.setMessage(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NEGATIVE_RATING_PROMPT_BODY"));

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

                // load feedback URL in external browser or feedback email
                if (sAppStoreReviewFeedbackUrl.isEmpty() || sAppStoreReviewFeedbackUrl.indexOf("http") < 0) {
                    // Taken when the URL is empty or contains "http" nowhere. The check looks
                    // anywhere in the string, not only at its start, so a value like "example.com"
                    // lands here.
                    displayFeedbackEmail();
                }
                else {
                    // Unlike the email path, this branch writes no preference before opening the
                    // address.
                    openWebAddressExternally(sAppStoreReviewFeedbackUrl);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * The "Not now" button here also leaves the responded flag unset.
     */
    private void displayPositiveRatingPrompt() {
        Log.i("INFO", "Display Positive Rating Prompt...");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = alertBuilder.create();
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
                displayAppStoreReviewPage();
            }
        });

        alertDialog.show();
    }

    /**
     * The flag is recorded before the chooser opens, so prompting stops even if the user cancels
     * the email.
     */
    private void displayFeedbackEmail() {
        Log.i("INFO", "Display Feedback Email...");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("com.zenvemex.AllPaws.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
        // commit() writes synchronously, so the flag is stored before the chooser launches.
        editor.commit();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppManager.getInstance().getSupportEmailAddress() });
        // The leading blank lines leave room for the user's message above a divider. Below it come
        // the device manufacturer, the model and the OS release.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
        fragment.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    /**
     * Hands the address to whichever activity handles ACTION_VIEW for the parsed URI.
     */
    private void openWebAddressExternally(String webAddress) {
        Log.i("INFO", "Open Web Address [" + webAddress +"]");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(webAddress));
        fragment.startActivity(intent);
    }

    public void displayAppStoreReviewPage() {
        Log.i("INFO", "Display App Store Review Page...");
        final SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        try {
            //Open the Google Play app StoreListing page
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            // Placed after startActivity, so the flag is written only when the launch did not
            // throw.
            editor.putBoolean("com.zenvemex.AllPaws.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
            editor.commit();
        }
        catch (ActivityNotFoundException e) {
            try {
                //Open the web browser Google Play page
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                editor.putBoolean("com.zenvemex.AllPaws.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
                editor.commit();
            } catch (ActivityNotFoundException anfe) {
                // Both launches failed, so the flag stays unset and the prompt can return at the
                // next qualifying count.
                Toast.makeText(context, "Unable to access Google Play store. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
