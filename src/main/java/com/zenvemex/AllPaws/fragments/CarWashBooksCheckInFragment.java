/*
 * Finds the wash book chosen earlier in the app content and shows a check-in for it through the
 * parent's showCheckIn, titled with the book's item name and leading to CarWashBooksWashCode.
 * onViewCreated fills the selection and washBook fields, and checkInParameters builds the next
 * screen's parameters from both.
 */
package com.zenvemex.AllPaws.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user checks in at the chosen car wash with the wash picked from a wash book, and gets its
 * wash code for the book's program.
 */
public class CarWashBooksCheckInFragment extends CheckInLinkFragment {

    HashMap<String, String> selection;
    /**
     * Starts as an empty object, so when no wash book matches, the optString calls below return
     * empty strings or their defaults.
     */
    JSONObject washBook = new JSONObject();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashBooksCheckInFragment onViewCreated...");
        selection = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        JSONArray washBooks = AppManager.getInstance().appContent.optJSONObject("carwashbooks").optJSONArray("washBooks");
        // A null washBooks array skips the loop. If several books share the id, the last match
        // wins.
        for (int x = 0; washBooks != null && x < washBooks.length(); x++) {

            if (washBooks.optJSONObject(x).optString("washBookId").equals(selection.get("com.zenvemex.AllPaws.KEY_SELECTED_WASH_BOOK_ID"))) { washBook = washBooks.optJSONObject(x); }

        } // for
        showCheckIn(view, "My Wash Books", washBook.optString("washBookItemName"), "CarWashBooksWashCode");

    } // onViewCreated

    @Override
    HashMap<String, String> checkInParameters() {

        HashMap<String, String> parameters = new HashMap<String, String>();
        // The wash id comes straight from the arguments, not from the wash book.
        parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_WASH_BOOK_WASH_ID", selection.get("com.zenvemex.AllPaws.KEY_SELECTED_WASH_BOOK_WASH_ID"));
        parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", washBook.optString("programId"));
        parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", washBook.optString("programName"));
        parameters.put("com.zenvemex.AllPaws.KEY_POS_TYPE", washBook.optString("posType"));
        // A book without barcode fields gets code39 and a width of 0.9.
        parameters.put("com.zenvemex.AllPaws.KEY_BARCODE_TYPE", washBook.optString("barcodeType", "code39"));
        parameters.put("com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH", washBook.optString("barcodePercentWidth", "0.9"));
        return parameters;

    } // checkInParameters

}
