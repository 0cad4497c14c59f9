/*
 * Shows the signed-in user's car wash book washes, fetched from a web service, and lets the user
 * pick one unredeemed wash to pass on to check-in. onViewCreated first sends signed-out users to
 * the account screen and users with a stored wash code to the wash code screen. Otherwise it wires
 * the toolbar, the buttons and the optional background image, then calls refreshRedeemButton and
 * getUserWashBookWashes. The response lands in jsonWashBookWashes, and refreshView rebuilds
 * washBookWashes and the adapter from it. A row tap stores the selected ids and calls refreshView
 * again, which redraws the checkmarks; the Redeem button hands those ids to the check-in screen.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.ExpandableHeightListView;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields are null until onViewCreated finds them, and refreshView, refreshRedeemButton
 * and getUserWashBookWashes all use them, so none of those methods may run before the views are
 * wired.
 */
public class CarWashBooksFragment extends Fragment {

    /**
     * Set while attached and cleared in onDetach; refreshView and the adapter fall back to the
     * activity, or the application from AppManager, whenever this is null.
     */
    Context context = null;
    /**
     * Kept so the Picasso callback can put the loaded image on the container as its background.
     */
    FrameLayout frameLayout = null;
    ExpandableHeightListView listView = null;
    Button redeemButton = null;
    TextView infoMessage = null;
    TextView viewAvailableWashBooksButton = null;

    /**
     * Holds the last successful web service response; it stays null until the first response, and
     * refreshView then treats it as an empty list.
     */
    JSONArray jsonWashBookWashes = null;

    /**
     * Set together with selectedWashBookId only by tapping a row whose redeemed flag is "N"; the
     * Redeem button moves on only when both are non-null, and a reload leaves both as they were.
     */
    String selectedWashId = null;
    String selectedWashBookId = null;

    /**
     * One list instance, cleared and refilled by refreshView and shared with each new adapter;
     * refreshRedeemButton counts its unredeemed entries.
     */
    ArrayList<WashBookWash> washBookWashes = new ArrayList<WashBookWash>();

    //-----------------------------------------------------------------------------------------------------------
    // Attach to Context
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        // Both overloads store the context through onAttachToContext, so the field is set
        // whichever overload the platform calls, and calling both just stores the host again.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashBooksFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    //-----------------------------------------------------------------------------------------------------------
    // Attach to Activity
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashBooksFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    //-----------------------------------------------------------------------------------------------------------
    // Extend Attach to Context
    //-----------------------------------------------------------------------------------------------------------

    private void onAttachToContext(Context context) {
        // This is the only place the field gets a value, and onDetach is the only place that
        // clears it.
        this.context = context;
    }

    //-----------------------------------------------------------------------------------------------------------
    // Create
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashBooksFragment onCreate...");
    }

    //-----------------------------------------------------------------------------------------------------------
    // Create View
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_car_wash_books, container, false);
        return rootView;
    }

    //-----------------------------------------------------------------------------------------------------------
    // View Created
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashBooksFragment onViewCreated...");

        // Get Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Parameters
        boolean bUserIsLoggedIn = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
        // The fragment must have been created with arguments; a missing key gives null for the
        // strings and false for the flag.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Check if User is Logged In
        if (!bUserIsLoggedIn)
        {
            // Display Login Screen
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            // Passes this screen's id, title and back button flag to the account screen under
            // pre-login keys; the flag is stored as "Y" or "N" because the map holds only strings.
            parametersMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            parametersMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
            parametersMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_YOUR_MEMBERSHIP_AWAITS"));
            parametersMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_MEMBER_SIGN_UP"));
            parametersMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);
            // Returning here leaves every view unwired and sends no request, so nothing below runs
            // for a signed-out user.
            return;
        }

        // Wash Code
        String washCode = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_WASH_BOOK", "");

        // A stored wash code sends the user to the wash code screen instead of the list; the
        // return skips the rest of setup, including the request.
        if (!washCode.isEmpty())
        {
            // Redirect
            ((TabsActivity)getActivity()).displayFragment("CarWashBooksWashCode", "", false, null);
            return;
        }

        // Get Background Image URL from app Content
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // Display View Background Image with Picasso
        final ImageView            backgroundImage = new ImageView(view.getContext());
        // The container is both the target of the background image and the field that keeps it for
        // later use.
        final FrameLayout          frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_books_container);

        // Store
        this.frameLayout = frameLayout;

        // The if has no braces, so it guards only this Picasso call; with an empty URL nothing is
        // loaded and the container keeps the background set in its layout.
        if (!backgroundImageUrl.isEmpty())
        Picasso.with(view.getContext())
                .load(backgroundImageUrl)
                .into(backgroundImage, new Callback() {
                    // Picasso loads into an ImageView that is never added to the layout; onSuccess
                    // then copies its drawable onto the container, so the image becomes the
                    // background rather than a child view.
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        // Runs only after a successful load; on failure the container's background
                        // stays unchanged.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

        // ListView
        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_wash_book_washes);

        // Info Message
        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_books_info_message);

        // Variables
        final String sToolbarTitle;
        // Default title, used when neither the arguments nor the parameter map give a non-empty
        // one.
        String        sTemp        = "My Wash Books";
        TextView      toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_books_title);
        // Map supplied by whoever opened this screen; it may be null, for example when no map was
        // passed at all.
        HashMap<String, String> parametersMap    = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Get Toolbar Title
        if (getArguments().getString("MENU_ITEM_TITLE") != null && !getArguments().getString("MENU_ITEM_TITLE").isEmpty())
        {
            // Use Menu Item Title Provided
            sTemp = getArguments().getString("MENU_ITEM_TITLE");
        }
        else
        {
            // Without a menu title, the title comes from the previous-title key, which
            // viewWashBooksButtonPressed puts into the map it sends to the select book screen.
            if (parametersMap != null)
            {
                sTemp = parametersMap.get("com.zenvemex.AllPaws.KEY_PREVIOUS_TOOLBAR_TITLE");
            }
        }

        // Toolbar Title
        if (sTemp.isEmpty())
        {
            // Default
            sTemp = "My Wash Books";
        }

        // Set Toolbar Title
        toolbarTitle.setText(sTemp);

        // Store
        sToolbarTitle = sTemp;

        // Top Toolbar - View Wash Books
        TextView addWashBook = (TextView)view.findViewById(R.id.top_toolbar_car_wash_books_add_book);

        // Opens the same select book screen as the "view available" link below, carrying the
        // current title along.
        addWashBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ADD WASH BOOK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // sToolbarTitle is final so the click listener can capture it; the select book
                // screen receives it as the previous title.
                viewWashBooksButtonPressed(sToolbarTitle);
            }
        });

        // View Available Wash Books Button
        viewAvailableWashBooksButton = (TextView)view.findViewById(R.id.text_view_available_wash_books);

        // Unlike the toolbar item and the Redeem button, this link plays no click sound before
        // navigating.
        viewAvailableWashBooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed VIEW AVAILABLE WASH BOOKS");
                viewWashBooksButtonPressed(sToolbarTitle);
            }
        });

        // Redeem Button
        redeemButton = (Button)view.findViewById(R.id.button_wash_book_wash_redeem);
        // refreshRedeemButton disables this button when no entry has redeemed "N", so a click can
        // only happen while at least one unredeemed wash is listed.
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed REDEEM");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Both ids are set together by the row click handler, so checking both confirms a
                // wash has been picked.
                if (selectedWashId != null && selectedWashBookId != null) {
                    // Display Check-In Fragment
                    HashMap<String, String> parametersMap = new HashMap<String, String>();
                    parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_WASH_BOOK_ID", selectedWashBookId);
                    parametersMap.put("com.zenvemex.AllPaws.KEY_SELECTED_WASH_BOOK_WASH_ID", selectedWashId);
                    ((TabsActivity)getActivity()).displayFragment("CarWashBooksCheckIn", "", true, parametersMap);
                } else {
                    // Show Error Message
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // The dialog is built on the context field, which holds the host while the
                    // fragment is attached.
                    alertDialog.setTitle("Oops!");
                    alertDialog.setMessage("Please tap on and select an available wash to redeem first before tapping the Redeem button.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        //-----------------------------------------------------------------------------------------------------------
        // Refresh Wash Book Wash Select Button
        //-----------------------------------------------------------------------------------------------------------

        refreshRedeemButton();

        //-----------------------------------------------------------------------------------------------------------
        // Get User Wash Book Washes
        //-----------------------------------------------------------------------------------------------------------

        getUserWashBookWashes();
    }

    //-----------------------------------------------------------------------------------------------------------
    // Start
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        // Only logs and defers to the framework; this fragment keeps no state that depends on
        // start or stop.
        Log.i("INFO","Inside CarWashBooksFragment onStart...");
        super.onStart();
    }

    //-----------------------------------------------------------------------------------------------------------
    // Stop
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashBooksFragment onStop...");
        super.onStop();
    }

    //-----------------------------------------------------------------------------------------------------------
    // Detach
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public void onDetach() {
        // Clearing the context lets refreshView and the adapter switch to their fallbacks if a
        // late network response arrives after detach.
        Log.i("INFO","Inside CarWashBooksFragment onDetach...");
        super.onDetach();
        context = null;
    }

    //-----------------------------------------------------------------------------------------------------------
    // View Wash Books Button Pressed
    //-----------------------------------------------------------------------------------------------------------

    private void viewWashBooksButtonPressed(String pToolbarTitle)
    {
        // Also called by refreshView to redirect automatically when the list comes back empty.
        Log.i("INFO","View Wash Books Button Pressed");
        HashMap<String, String> parametersMap = new HashMap<String, String>();
        // Marks the map with "Y" under the skipped-once key, which is the value refreshView reads
        // to decide whether to redirect; a screen that passes it back stops the redirect from
        // repeating.
        parametersMap.put("com.zenvemex.AllPaws.KEY_CAR_WASH_BOOKS_SKIPPED_ONCE", "Y");
        // The title travels on so this screen can reuse it through the previous-title key when it
        // is opened again with this map.
        parametersMap.put("com.zenvemex.AllPaws.KEY_PREVIOUS_TOOLBAR_TITLE", pToolbarTitle);
        ((TabsActivity)getActivity()).displayFragment("CarWashBooksSelectBook", "", false, parametersMap);
    }

    //-----------------------------------------------------------------------------------------------------------
    // Refresh View
    //-----------------------------------------------------------------------------------------------------------

    private void refreshView()
    {
        // Runs after each successful response and after each row selection, so it must rebuild the
        // whole list from jsonWashBookWashes every time.
        Log.i("INFO","Refresh View");

        // Clear Collection
        washBookWashes.clear();

        // Wash Book Wash JSONObjects
        if (jsonWashBookWashes != null)
        {
            // Parse Collection of Wash Book Wash JSONObjects
            for (int i=0; i<jsonWashBookWashes.length(); i++)
            {
                // optString returns an empty string for a missing key and the text "null" for a
                // JSON null, which is why the adapter and refreshRedeemButton compare against
                // literal strings.
                JSONObject jsonWashBookWash = jsonWashBookWashes.optJSONObject(i);

                // Parameters
                String washId             = jsonWashBookWash.optString("washId");
                // Every field is kept as a string; the redeemed flag is compared later against "Y"
                // and "N".
                String washBookId         = jsonWashBookWash.optString("washBookId");
                String washBookItemName   = jsonWashBookWash.optString("washBookItemName");
                String washIndex          = jsonWashBookWash.optString("washIndex");
                String totalWashes        = jsonWashBookWash.optString("totalWashes");
                String redeemed           = jsonWashBookWash.optString("redeemed");
                String redeemedDateTimeUTC= jsonWashBookWash.optString("redeemedDateTimeUTC");
                String orderReferenceId   = jsonWashBookWash.optString("orderReferenceId");
                String purchaseDateTimeUTC= jsonWashBookWash.optString("purchaseDateTimeUTC");

                // Create Wash Object and Add to Collection
                washBookWashes.add(new WashBookWash(washId, washBookId, washBookItemName, washIndex, totalWashes, redeemed, redeemedDateTimeUTC, orderReferenceId, purchaseDateTimeUTC));
            }
        }

        // Scroll Position - Get
        int  index = listView.getFirstVisiblePosition();
        // Records the first visible row and its pixel offset so the scroll position survives
        // replacing the adapter.
        View v     = listView.getChildAt(0);
        // The offset is measured from inside the top padding: with the first child at top -12 and
        // padding 8, top is -20, and setSelectionFromTop(index, -20) puts that row back in the
        // same place.
        int  top   = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();

        // Variables
        Context context = this.context;

        // The network callback can run after onDetach has cleared the field, so the context comes
        // from the activity if there is one, and from the application otherwise.
        if (context == null)
        {
            // Get Context from Activity or Application
            if (getActivity() == null)
            {
                // AppManager's instance is used as a Context here, so it must be the application
                // object.
                context = AppManager.getInstance();
            }
            else
            {
                context = getActivity();
            }
        }

        //-----------------------------------------------------------------------------------------------------------
        // Adapter
        //-----------------------------------------------------------------------------------------------------------

        final UserWashBookWashArrayAdapter adapter = new UserWashBookWashArrayAdapter(context, R.layout.list_row_user_wash_book_wash, washBookWashes);

        // Assign Adapter
        listView.setAdapter(adapter);

        // Notify Adapter that data has changed
        adapter.notifyDataSetChanged();

        // Expand Height of Table based on its Content
        listView.setExpanded(true);

        // Scroll Position - Set
        listView.setSelectionFromTop(index, top);

        // Check if No Wash Books Were Returned
        if (washBookWashes.isEmpty())
        {
            // Empty Message from App Content
            String emptyMessage = AppManager.getInstance().appContent.optJSONObject("carwashbooks").optString("carWashBooksEmptyMessage");

            // Check if Message is NULL or Blank
            if (emptyMessage.isEmpty() || emptyMessage.equals("null"))
            {
                // Default Message
                emptyMessage = "No Washes Available";
            }

            // Display Message
            listView.setVisibility(View.GONE);
            // An empty response hides the list and shows a message from app content, or the
            // default if the content gives a blank or "null" value.
            infoMessage.setVisibility(View.VISIBLE);
            // The message is set before any redirect, so it is what shows if the user returns to
            // this screen after the redirect.
            infoMessage.setText(emptyMessage);

            // Get Bundle Parameters
            HashMap<String, String> bundleParameters = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            //-----------------------------------------------------------------------------------------------------------
            // View Wash Books Once
            //-----------------------------------------------------------------------------------------------------------

            // Get Value
            String sValue = "N"; // Default Value

            // Parameters Parsed?
            if (bundleParameters != null)
            {
                // Value Present?
                if (bundleParameters.get("com.zenvemex.AllPaws.KEY_CAR_WASH_BOOKS_SKIPPED_ONCE") != null)
                {
                    // Yes - Set Value
                    sValue = bundleParameters.get("com.zenvemex.AllPaws.KEY_CAR_WASH_BOOKS_SKIPPED_ONCE");
                }
            }

            //-----------------------------------------------------------------------------------------------------------

            // Wash Books Viewed Once? Redirect?
            if (sValue.equals("N") && getActivity() != null)
            {
                // Variables
                String        sTemp;

                // Get Toolbar Title
                if (getArguments().getString("MENU_ITEM_TITLE") != null && !getArguments().getString("MENU_ITEM_TITLE").isEmpty())
                {
                    // Use Menu Item Title Provided
                    sTemp = getArguments().getString("MENU_ITEM_TITLE");
                }
                else
                {
                    // The forwarded title follows the same order as the toolbar: the menu title
                    // first, otherwise the previous title carried in the parameter map, if any
                    // (the wash code screen comes back here with none).
                    sTemp = (bundleParameters == null) ? "" : bundleParameters.get("com.zenvemex.AllPaws.KEY_PREVIOUS_TOOLBAR_TITLE");
                }

                // Redirect
                viewWashBooksButtonPressed(sTemp);
            }
        }
        else
        {
            // Hide Message
            listView.setVisibility(View.VISIBLE);
            // A non-empty list reverses the empty-state visibility in case an earlier refresh had
            // hidden the list.
            infoMessage.setVisibility(View.GONE);
        }

        //-----------------------------------------------------------------------------------------------------------
        // Refresh Wash Book Wash Select Button
        //-----------------------------------------------------------------------------------------------------------

        refreshRedeemButton();
    }

    //-----------------------------------------------------------------------------------------------------------
    // Refresh Redeem Button
    //-----------------------------------------------------------------------------------------------------------

    private void refreshRedeemButton()
    {
        // Only entries whose flag is exactly "N" count; with flags Y, N, N the count is 2 and the
        // button is enabled, while a blank flag counts toward neither state.
        Log.i("INFO","Refresh Redeem Button");
        // Wash Available?
        int iCount = 0;

        // Count the Non-Redeemed Washes in the Collection
        for (WashBookWash washBookWash : washBookWashes)
        {
            // Wash Redeemed?
            if (washBookWash.getRedeemed().equals("N"))
            {
                // Found a Non-Redeemed Wash
                iCount++;
            }
        }

        // Default Button Background - Disabled
        Drawable background = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // Washes Available?
        boolean bEnabled = false;
        // getDrawable with a theme argument exists only from Lollipop (API 21), hence the version
        // check in both branches.
        if (iCount > 0)
        {
            // Enabled
            bEnabled = true;

            // Background Colors
            background = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Both colors must be non-blank, not the text "null", and contain "rgb" before they
            // replace the enabled drawable; if either fails, the enabled drawable resource stays.
            String rgbValueTopLeft     = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String rgbValueBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Check Colour Values
            boolean bValidRGBTopLeft     = (rgbValueTopLeft != null && !"null".equals(rgbValueTopLeft) && !rgbValueTopLeft.isEmpty() && rgbValueTopLeft.indexOf("rgb") >= 0);
            // The first color fills the top and the second the bottom, because the gradient runs
            // TOP_BOTTOM.
            boolean bValidRGBBottomRight = (rgbValueBottomRight != null && !"null".equals(rgbValueBottomRight) && !rgbValueBottomRight.isEmpty() && rgbValueBottomRight.indexOf("rgb") >= 0);

            // Convert Values
            if (bValidRGBTopLeft && bValidRGBBottomRight)
            {
                // Gradient Values
                int[] colorsArray = new int[2];
                // getColorWithRGB on AppManager turns each style string into the color int that
                // GradientDrawable takes.
                colorsArray[0] = AppManager.getInstance().getColorWithRGB(rgbValueTopLeft);
                colorsArray[1] = AppManager.getInstance().getColorWithRGB(rgbValueBottomRight);

                // GradientDrawable
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsArray);

                // Return Result
                background = gradientDrawable;

                // Corner Radius
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // 8 dp for all corners.
                // The radius passes through AppManager's dp-to-pixel helper, so the rounding looks
                // the same across screen densities.
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
        }

        // Set Button
        redeemButton.setEnabled(bEnabled);
        // The background is replaced on every call, so a disabled state always gets the disabled
        // drawable back even after a gradient was set.
        redeemButton.setBackground(background);
    }

    //-----------------------------------------------------------------------------------------------------------
    // Get User Wash Book Washes
    //-----------------------------------------------------------------------------------------------------------

    private void getUserWashBookWashes()
    {
        // Disables Redeem and shows "Loading..." until the response arrives, because the list on
        // screen may not match the server yet.
        Log.i("INFO","Get User Wash Book Washes...");

        // Default Button Background - Disabled
        Drawable background = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // Assign to Button
        redeemButton.setEnabled(false);
        // This repeats the disabled state set by refreshRedeemButton, so the button cannot be used
        // while the request is in flight.
        redeemButton.setBackground(background);

        // List View
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        // The message stays on screen until the response or error listener replaces it.
        infoMessage.setText("Loading...");

        // User Email Address
        String emailAddress = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        // Web Service URL
        String url = "https://www.washapp.example/ws/mobile/getuserwashbookwashes.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress);

        // Web Service Response Listener
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Log.i("INFO","Web Service Response (Get User Wash Book Washes) = [" + jsonArray.toString() + "]");
                // The raw array is kept so each later refreshView, including those triggered by
                // row taps, can rebuild the list without a new request.
                jsonWashBookWashes = jsonArray;

                // refreshView sets these visibilities again based on whether the list is empty, so
                // this is only the starting state.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Refresh
                refreshView();
            }
        };

        // Web Service Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // On error the list stays hidden and Redeem stays disabled, and nothing retries
                // the request.
                Log.i("INFO","Error in Web Service Response (Get User Wash Book Washes)... Error Message [" + volleyError.getMessage() + "]");
                infoMessage.setText("Loading Error");
            }
        };

        // Web Service Request
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(com.android.volley.Request.Method.GET, url, null, responseListener, errorListener) {
            // Volley calls getHeaders when it sends the request, so the access token is read at
            // send time rather than when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Parameters
                Map<String, String> parameters = new HashMap<String, String>();
                // The token from AppManager goes in a custom header on each call.
                parameters.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                // Return Parameters
                return parameters;
            }
        };

        // Set
        jsonArrayRequest.setShouldCache(false);

        // Web Service Enqueue
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        // The email in the query is passed through Uri.encode, so characters such as "@" and "+"
        // arrive as %40 and %2B instead of changing the query.
        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    //-----------------------------------------------------------------------------------------------------------
    // Wash Book Wash Class
    //-----------------------------------------------------------------------------------------------------------

    public class WashBookWash
    {
        // Variables
        private String washId             = "";
        /**
         * The empty defaults are always overwritten by the constructor; entries built in
         * refreshView hold optString results, so they are never null.
         */
        private String washBookId         = "";
        private String washBookItemName   = "";
        private String washIndex          = "";
        private String totalWashes        = "";
        private String redeemed           = "";
        private String redeemedDateTimeUTC= "";
        private String orderReferenceId   = "";
        private String purchaseDateTimeUTC= "";

        /**
         * Plain holder with no parsing: the numeric and date fields stay strings until the adapter
         * formats them.
         */
        public WashBookWash(String pWashId, String pWashBookId, String pWashBookItemName, String pWashIndex, String pTotalWashes, String pRedeemed, String pRedeemedDateTimeUTC, String pOrderReferenceId, String pPurchaseDateTimeUTC) {
            this.washId              = pWashId;
            this.washBookId          = pWashBookId;
            this.washBookItemName    = pWashBookItemName;
            this.washIndex           = pWashIndex;
            this.totalWashes         = pTotalWashes;
            this.redeemed            = pRedeemed;
            this.redeemedDateTimeUTC = pRedeemedDateTimeUTC;
            this.orderReferenceId    = pOrderReferenceId;
            this.purchaseDateTimeUTC = pPurchaseDateTimeUTC;
        }

        public String getWashId() {
            return washId;
        }

        public String getWashBookId() {
            return washBookId;
        }

        public String getWashBookItemName() {
            return washBookItemName;
        }

        public String getWashIndex() {
            return washIndex;
        }

        public String getTotalWashes() {
            return totalWashes;
        }

        /**
         * Read by refreshRedeemButton and the adapter, which treat "N" as available to redeem and
         * "Y" as redeemed.
         */
        public String getRedeemed() {
            return redeemed;
        }

        public String getRedeemedDateTimeUTC() {
            return redeemedDateTimeUTC;
        }

        public String getOrderReferenceId() {
            return orderReferenceId;
        }

        public String getPurchaseDateTimeUTC() {
            return purchaseDateTimeUTC;
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // Wash Book Wash Adapter Class
    //-----------------------------------------------------------------------------------------------------------

    public class UserWashBookWashArrayAdapter extends ArrayAdapter<WashBookWash>
    {
        /**
         * Kept separately so getView can fall back to the activity or application when it is null.
         */
        private final Context context;
        private final int resourceId;
        /**
         * The same list object as washBookWashes, so a later clear in refreshView also changes
         * what this adapter shows.
         */
        private final List<WashBookWash> values;

        // Constructor
        public UserWashBookWashArrayAdapter(Context context, int resourceId, List<WashBookWash> values) {
            super(context, resourceId, values);
            this.context      = context;
            this.resourceId   = resourceId;
            this.values       = values;
        }

        /**
         * Builds a new row from resourceId for every position, setting background, checkmark,
         * cross, text and click handler from that entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Variables
            Context context = this.context;

            // Same fallback order as refreshView: the given context, then the activity, then the
            // application.
            if (context == null)
            {
                // Get Context from Activity or Application
                if (getActivity() == null)
                {
                    context = AppManager.getInstance();
                }
                else
                {
                    context = getActivity();
                }
            }

            LayoutInflater      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list view adds the row to its parent itself.
            View                rowView  = inflater.inflate(resourceId, parent, false);

            // Wash Book Wash
            WashBookWash washBookWash      = values.get(position);
            final String        sWashId               = washBookWash.getWashId();
            final String        sWashBookId           = washBookWash.getWashBookId();
            String        sWashBookItemName     = washBookWash.getWashBookItemName();
            String        sWashIndex            = washBookWash.getWashIndex();
            String        sTotalWashes          = washBookWash.getTotalWashes();
            final String        sRedeemed             = washBookWash.getRedeemed();
            String        sRedeemedDateTimeUTC  = washBookWash.getRedeemedDateTimeUTC();
            String        sOrderReferenceId     = washBookWash.getOrderReferenceId();
            String        sPurchaseDateTimeUTC  = washBookWash.getPurchaseDateTimeUTC();

            //-----------------------------------------------------------------------------------------------------------
            // Background - List Row
            //-----------------------------------------------------------------------------------------------------------

            // Default Colours
            Drawable drawable = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected) : getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);

            // Redeemed? Use a Different Background
            if (sRedeemed.equals("Y"))
            {
                // Redeemed
                drawable = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled) : getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
            }

            // Set Background
            rowView.setBackground(drawable);

            //-----------------------------------------------------------------------------------------------------------
            // Wash Book Item Name
            //-----------------------------------------------------------------------------------------------------------

            String sWashBookItemNameFull = sWashBookItemName + " " + sWashIndex + " of " + sTotalWashes;

            // The row title reads name, index and total: "Gold Book", "2" and "5" give "Gold Book
            // 2 of 5".
            TextView vehicleMake = (TextView)rowView.findViewById(R.id.text_wash_book_wash_item_name);
            vehicleMake.setText(sWashBookItemNameFull);

            //-----------------------------------------------------------------------------------------------------------
            // Wash Book Wash Selected Checkmark
            //-----------------------------------------------------------------------------------------------------------

            ImageView imageView = (ImageView)rowView.findViewById(R.id.image_selected_checkmark);

            // Selected or Not
            int iVisibility = View.GONE;
            // A selected id whose flag is no longer "N" shows no checkmark, so a redeemed row
            // never looks selected.
            if (selectedWashId != null && selectedWashId.equals(sWashId) && sRedeemed.equals("N"))
            {
                // Selected and Not Redeemed
                iVisibility = View.VISIBLE;
            }
            imageView.setVisibility(iVisibility);

            //-----------------------------------------------------------------------------------------------------------
            // Wash Book Wash Cancelled X
            //-----------------------------------------------------------------------------------------------------------

            imageView = (ImageView)rowView.findViewById(R.id.image_cancelled_x);

            // Redeemed or Not
            iVisibility = View.GONE;
            // The cross and the redeemed background both depend on the flag being exactly "Y"; any
            // other value gets the normal look.
            if (sRedeemed.equals("Y"))
            {
                // Redeemed
                iVisibility = View.VISIBLE;
            }
            imageView.setVisibility(iVisibility);

            //-----------------------------------------------------------------------------------------------------------
            // Wash Order ID
            //-----------------------------------------------------------------------------------------------------------

            TextView orderID = (TextView)rowView.findViewById(R.id.text_wash_book_wash_order_id);
            // An empty order reference still shows the label, followed by nothing.
            orderID.setText("Order ID - " + sOrderReferenceId);

            //-----------------------------------------------------------------------------------------------------------
            // Wash Purchase Date Time UTC
            //-----------------------------------------------------------------------------------------------------------

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM yyyy");
            // The purchase value must be a decimal count of milliseconds since the epoch, as
            // Long.valueOf and Date require; the pattern gives an unpadded day, the full month
            // name and a four-digit year, in the device's default time zone.
            Date             date             = new Date(Long.valueOf(sPurchaseDateTimeUTC));
            String           sPurchaseDate    = simpleDateFormat.format(date);

            TextView purchaseDate = (TextView)rowView.findViewById(R.id.text_wash_book_wash_purchase_date);
            purchaseDate.setText("Purchase Date - " + sPurchaseDate);

            //-----------------------------------------------------------------------------------------------------------
            // Wash Redemption Date Time UTC
            //-----------------------------------------------------------------------------------------------------------

            TextView redemptionDate = (TextView)rowView.findViewById(R.id.text_wash_book_wash_redemption_date);

            // NULL Redemption Date/Time? Redeemed?
            if (sRedeemed.equals("Y") && sRedeemedDateTimeUTC != null && !"null".equals(sRedeemedDateTimeUTC) && !sRedeemedDateTimeUTC.isEmpty())
            {
                // Redeemed
                simpleDateFormat = new SimpleDateFormat("d MMMM yyyy");
                // Runs only when the flag is "Y" and the value is neither blank nor the text
                // "null", which are the forms optString returns for a missing or null redemption
                // time.
                date             = new Date(Long.valueOf(sRedeemedDateTimeUTC));
                String sRedemptionDate    = simpleDateFormat.format(date);

                // Without a usable redemption time the date line is hidden instead of showing a
                // placeholder.
                redemptionDate.setText("Redemption Date - " + sRedemptionDate);

                // Set Visibility
                redemptionDate.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hide View
                redemptionDate.setVisibility(View.GONE);
            }

            //-----------------------------------------------------------------------------------------------------------
            // OnClick - List Row
            //-----------------------------------------------------------------------------------------------------------

            rowView.setOnClickListener(new View.OnClickListener() {
                // Taps on rows whose flag is not "N" are ignored, so only an unredeemed wash can
                // be selected; tapping the selected row again keeps it selected.
                @Override
                public void onClick(View v) {
                    Log.i("INFO","Selected Wash ID [" + sWashId + "]");

                    // Redeemed?
                    if (sRedeemed.equals("N"))
                    {
                        // Both ids are written together so the Redeem button sees a matching pair.
                        selectedWashId     = sWashId;
                        // The wash book id passed to check-in comes from the tapped row, not from
                        // any book-level selection.
                        selectedWashBookId = sWashBookId;

                        // Refresh View
                        refreshView();
                    }
                }
            });

            // Return
            return rowView;
        }
    }
}
