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

import org.json.JSONArray;

/**
 * Runs the two-step rating prompt of AppStoreReviewManager for Yelp: a positive answer opens a
 * Yelp search for the current location's name in the browser.
 */
public class YelpReviewManager {

    Fragment fragment;
    Context context;

    public YelpReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating Yelp Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayYelpRatingsPrompt() {

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        int interactionCount = preferences.getInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        boolean userResponded = preferences.getBoolean("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false);

        Log.i("INFO", "Check Display Yelp Ratings Prompt... Current Interaction Count [" + interactionCount + "], Threshold [4], User Responded [" + userResponded + "]");

        // prompt on every 4th interaction until the user has responded
        if (interactionCount > 0 && interactionCount % 4 == 0 && !userResponded) {
            displayYelpRatingsPrompt();
        }
    }

    private void displayYelpRatingsPrompt() {
        Log.i("INFO", "Display Yelp Ratings Prompt...");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String firstName = preferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");

        String dialogTitle = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_RATE_APP_HOW_DO_YOU_LIKE") + (firstName.isEmpty() ? "?" : ", " + firstName + "?");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(dialogTitle);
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
                setUserResponded();

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppManager.getInstance().getSupportEmailAddress() });
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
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
                displayYelpPage();
            }
        });
        alertDialog.show();
    }

    private void displayYelpPage() {
        String locationId = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String locationName = "";
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int x = 0; locations != null && x < locations.length(); x++) {
            if (locations.optJSONObject(x).optString("locationId").equals(locationId)) { locationName = locations.optJSONObject(x).optString("locationName"); }
        }
        String yelpUrl = "https://www.yelp.com/search?find_desc=" + Uri.encode(locationName);
        Log.i("INFO", "Display Yelp Page [" + yelpUrl + "]");

        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(yelpUrl)));
            setUserResponded();
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Unable to open Yelp. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setUserResponded() {
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
        editor.commit();
    }
}
