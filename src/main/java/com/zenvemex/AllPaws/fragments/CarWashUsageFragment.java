/*
 * Shows the signed-in user's car wash usage history as a list fetched from a web service. When the
 * saved login flag is false, onViewCreated hands off to the account overview screen with the
 * arguments needed to come back here, and stops. Otherwise it styles the background and toolbar,
 * then calls getCarWashUsage. That method queues a GET request whose success listener stores the
 * JSON array and calls refreshUsage, which rebuilds carWashUsageList, binds it to the list through
 * CarWashUsageItemArrayAdapter, and shows a message instead when there are no rows. The attached
 * context is kept from onAttach until onDetach clears it.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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

//=========================================================================================================
public class CarWashUsageFragment extends Fragment {

    //-----------------------------------------------------------------------------------------------------
    Context context;
    
    /**
     * Raw array from the last successful usage response; the response listener sets it just before
     * calling refreshUsage, which reads it, so refreshUsage depends on a response having arrived.
     */
    JSONArray jsonCarWashUsage;

    /**
     * Row models shared with the adapter: refreshUsage clears and refills this same list object,
     * and the adapter keeps a reference to it.
     */
    ArrayList<CarWashUsageItem> carWashUsageList = new ArrayList<CarWashUsageFragment.CarWashUsageItem>();

    /**
     * listView and infoMessage are toggled so one of them shows at a time: loading, error and
     * empty-history states show the text, and a response with rows shows the list.
     */
    ListView listView;
    TextView infoMessage;
    /**
     * Container whose background is replaced by the remote image once Picasso loads it.
     */
    FrameLayout frameLayout;

    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Context)...");

        // Both attach overloads route through onAttachToContext, so context is set whichever one
        // the platform calls; if both run, the same object is just stored twice.
        onAttachToContext(context);
    }

    //-----------------------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    //-----------------------------------------------------------------------------------------------------
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_car_wash_usage, container, false);

        return view;
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");

        // Login state comes from the app's private shared preferences; a missing key counts as
        // logged out.
        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);

        // These three arguments are passed on under the pre-login keys below, so the account flow
        // can reopen this screen with the same title and back-button setting.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!userLoggedIn) {
            HashMap<String, String> parameters = new HashMap<String, String>();

            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the boolean is encoded as "Y" or "N".
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

            // The remaining entries supply the text shown on the account overview, sign-up and
            // sign-in screens for this entry point.
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Usage History");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\nhistory of all your usage\nin the app.");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);

            // Returning here skips all view setup and the usage request, so nothing is fetched for
            // a logged-out user.
            return;
        }

        // The background URL comes from the styles object of the app content; optString yields an
        // empty string when the key is absent, which skips the image load below.
        JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        final String viewBackgroundImageUrl = jsonStyles.optString("viewBackgroundImageUrl");

        // Off-screen ImageView used only as the Picasso target; on success its drawable is copied
        // onto the container's background, behind the other views.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_usage_container);

        // The if has no braces but covers the whole Picasso statement below, so no load starts for
        // an empty URL.
        if (!viewBackgroundImageUrl.isEmpty())
        Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                // On failure the container keeps the background from its layout.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_usage_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");

                // Plays the standard click sound explicitly, then opens the More screen with no
                // back button and no parameters.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
            }
        });

        // Back-arrow image and toolbar styling are delegated to AppManager, using the context
        // captured at attach time.
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        listView = (ListView) view.findViewById(R.id.listview_car_wash_usage);

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_usage_info_message);

        TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_car_wash_usage_title);
        titleTextView.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_MENU_ITEM_USAGE_HISTORY"));

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_car_wash_usage);

        AppManager.getInstance().configureNavigationBarAppearance(context, relativeLayout, titleTextView, backButton);

        // The fetch starts only after listView and infoMessage are assigned, because
        // getCarWashUsage and its listeners use both at once.
        getCarWashUsage();
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashUsageFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment holds no reference to the detached host; later code that needs a
        // context falls back to getActivity() and then AppManager, as in getView and refreshUsage.
        context = null;
    }

    //-----------------------------------------------------------------------------------------------------
    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageFragment.CarWashUsageItem> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashUsageFragment.CarWashUsageItem> values;

        public CarWashUsageItemArrayAdapter(Context context, int resourceId, List<CarWashUsageFragment.CarWashUsageItem> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fallback chain: the constructor's context, then the host activity, then the
            // AppManager instance; the later branches matter only if the adapter was built with a
            // null context.
            Context c = context == null ? (getActivity() == null ? AppManager.getInstance() : getActivity()) : context;

            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(resourceId, parent, false);

            CarWashUsageFragment.CarWashUsageItem carWashUsageItem = values.get(position);

            TextView textView;

            textView = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textView.setText(carWashUsageItem.getProgramName());

            // The location name shows only when the app content lists more than one location; with
            // zero or one, the view is GONE and takes no layout space. The check runs again for
            // every row.
            boolean shouldShowLocationName = AppManager.getInstance().appContent.optJSONArray("locations").length() > 1;

            textView = (TextView) rowView.findViewById(R.id.text_car_wash_location_name);
            textView.setText(carWashUsageItem.getLocationName());
            textView.setVisibility(shouldShowLocationName ? View.VISIBLE : View.GONE);

            //---------------------------------------------------------------------------------------------
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            // An empty price gives "One-Time Purchase"; a price of "5.00" with symbol "$" gives
            // "One-Time Purchase ($5.00)". The sources MEMBER and FLEET replace this title, and
            // any other source, including an empty one, keeps the purchase title.
            String sourceTitle = carWashUsageItem.getPrice().equals("") ? "One-Time Purchase" : ("One-Time Purchase (" + currencySymbol + carWashUsageItem.getPrice() + ")");

            if (carWashUsageItem.getSource().equals("MEMBER"))
                sourceTitle = "Membership Use";

            if (carWashUsageItem.getSource().equals("FLEET"))
                sourceTitle = "Fleet Account Use";

            textView = (TextView) rowView.findViewById(R.id.text_car_wash_usage_source);
            textView.setText(sourceTitle);

            String createDateTimeUTC = carWashUsageItem.getCreateDateTimeUTC();

            // The stored text is parsed as a count of milliseconds since the epoch, which is what
            // the Date constructor takes.
            Date createDateTime = new Date(Long.valueOf(createDateTimeUTC));

            // The formatter uses the device's default time zone and locale, so the UTC instant
            // appears as local time on two lines: day without a leading zero, abbreviated month
            // and year, then 12-hour time with an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy\nh:mm a");

            textView = (TextView) rowView.findViewById(R.id.text_car_wash_usage_date_time);
            textView.setText(sdf.format(createDateTime));

            return rowView;
        }
    }

    //-----------------------------------------------------------------------------------------------------
    public class CarWashUsageItem {
        private String programName;
        private String source;
        private String locationName;
        private String price;
        private String createDateTimeUTC;

        //-------------------------------------------------------------------------------------------------
        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC) {
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        //-------------------------------------------------------------------------------------------------
        public String getProgramName() {
            return programName;
        }

        //-------------------------------------------------------------------------------------------------
        public String getSource() {
            return source;
        }

        //-------------------------------------------------------------------------------------------------
        public String getLocationName() {
            return locationName;
        }

        //-------------------------------------------------------------------------------------------------
        public String getPrice() {
            return price;
        }

        //-------------------------------------------------------------------------------------------------
        public String getCreateDateTimeUTC() {
            return createDateTimeUTC;
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void refreshUsage() {
        Log.i("INFO", "Refresh Usage");

        // Clearing first makes each response replace the rows rather than add to them; the list
        // object itself is reused.
        carWashUsageList.clear();

        // Each array element becomes one item, in array order; optString gives an empty string for
        // a missing key, which the adapter treats as no price or an unrecognized source.
        for (int index = 0; index < jsonCarWashUsage.length(); index++) {
            JSONObject jsonCarWashUsageItem = jsonCarWashUsage.optJSONObject(index);

            String programName = jsonCarWashUsageItem.optString("programName");
            String source = jsonCarWashUsageItem.optString("source");
            String locationName = jsonCarWashUsageItem.optString("locationName");
            String price = jsonCarWashUsageItem.optString("price");
            String createDateTimeUTC = jsonCarWashUsageItem.optString("createDateTimeUTC");

            CarWashUsageItem carWashUsageItem = new CarWashUsageItem(programName, source, locationName, price, createDateTimeUTC);

            carWashUsageList.add(carWashUsageItem);
        }

        // Same context fallback as in getView, so an adapter can still be built after onDetach has
        // cleared the field.
        Context c = context == null ? (getActivity() == null ? AppManager.getInstance() : getActivity()) : context;

        // Each refresh builds a new adapter over the same carWashUsageList and attaches it to the
        // list.
        CarWashUsageItemArrayAdapter carWashUsageItemArrayAdapter = new CarWashUsageItemArrayAdapter(c, R.layout.list_row_car_wash_usage_item, carWashUsageList);
        listView.setAdapter(carWashUsageItemArrayAdapter);
        carWashUsageItemArrayAdapter.notifyDataSetChanged();
        
        // For an empty result this hides the list that the response listener has just made
        // visible.
        if (carWashUsageList.isEmpty()) {
        	String defaultMessage = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NO_USAGE_YET");
        	
    		String carWashUsageHistoryEmptyMessage = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashUsageHistoryEmptyMessage");
    		
			// The configured message is used unless it is empty or the literal text "null", which
			// the org.json optString bundled with Android returns for a JSON null value; either
			// case falls back to the localized default.
			String message = (carWashUsageHistoryEmptyMessage.isEmpty() || carWashUsageHistoryEmptyMessage.equals("null")) ? defaultMessage : carWashUsageHistoryEmptyMessage;

	        listView.setVisibility(View.GONE);
	        infoMessage.setVisibility(View.VISIBLE);
	        infoMessage.setText(message);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void getCarWashUsage() {

        Log.i("INFO", "Get Car Wash Usage");

        // The list stays hidden behind "Loading..." until a response arrives. The error listener
        // replaces the loading text with an error message.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The user is identified by the saved email; if the key is absent, an empty email
        // parameter is sent.
        String email = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        String urlString = "https://api.example/ws/mobile/getcarwashusage.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray> () {
            @Override
            public void onResponse(JSONArray jsonArrayResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + jsonArrayResponse.toString() + "]");

                // Volley delivers listeners on the main thread, so views are updated here
                // directly; the list is shown before refreshUsage, which may hide it again for an
                // empty result.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                CarWashUsageFragment.this.jsonCarWashUsage = jsonArrayResponse;
                CarWashUsageFragment.this.refreshUsage();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any failure, including a timeout or a non-success HTTP status, ends in the fixed
                // error text below.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + volleyError.getMessage() + "]");

                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("Unable to load usage history.");
            }
        };

        // The body is null for this GET; the anonymous subclass overrides getHeaders to attach the
        // access token.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, urlString, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                // The token is read when Volley builds headers for sending, not when the request
                // object is created.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Caching is off, so each visit fetches the current history rather than a stored response.
        jsonArrayRequest.setShouldCache(false);
        // The library's default timeout bounds each attempt. A retry count below zero means a
        // failed attempt is never resent.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the app-wide request queue; it runs asynchronously and this method returns at
        // once, leaving the loading text in place until a listener fires.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "]");
    }
}
