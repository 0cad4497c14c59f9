/*
 * Shows the car wash membership plans available to the user so they can move their vehicle to a
 * different plan, continue to the billing screen, or ask to cancel. onViewCreated reads the
 * vehicle details from the arguments map, styles the screen from the app content, wires the
 * buttons and queues a GET request for the plans. The response listener stores the JSON array, and
 * loadMembershipPlans turns it into MembershipPlan rows for the adapter. Tapping a row records the
 * choice in the selected* fields and calls refreshMembershipPlans, which redraws the rows and
 * enables Continue only for a plan other than the original one. The arguments map is the shared
 * state: it is read on every redraw and passed on to the next screens.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.Constants;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selected* fields start null and are set only by a row tap. While they are null, the row
 * matching the original plan id in the arguments is the one drawn as selected.
 */
public class CarWashMemberClubUpdatePlanFragment extends Fragment
{
	// Parent Activity
	Context context;
	
	FrameLayout frameLayout;
	TextView infoMessage;
	ListView listView;
	MembershipPlanArrayAdapter membershipPlanArrayAdapter;
	/**
	 * Refilled by loadMembershipPlans on each response and shared by reference with the adapter,
	 * so clearing and refilling it changes what the list shows.
	 */
	ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
	/**
	 * Plan id chosen by tapping a row; null means no tap yet. refreshMembershipPlans compares it
	 * with the original plan id from the arguments to decide whether Continue is enabled.
	 */
	String selectedPlanId = null;
	String selectedPlanName = null;
	String selectedPlanMonthlyPrice = null;
	String selectedPlanBillingFrequency = null;
	String selectedPlanApplySalesTax = null;
	/**
	 * Last plans array received from the web service; loadMembershipPlans reads it.
	 */
	JSONArray jsonCarWashMembershipPlans;

	Button continueButton;
	
	/**
	 * Kept public and empty so the framework can re-create the fragment; all inputs arrive through
	 * the arguments bundle instead.
	 */
	public CarWashMemberClubUpdatePlanFragment()
	{
		
	}
	
	/**
	 * Both onAttach overloads store the host. Where both run, the second call stores the same host
	 * again, which is harmless.
	 */
	@Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The stored context builds the adapter and is cleared in onDetach. The response listener uses
     * that null as a sign that the screen is gone.
     */
    private void onAttachToContext(final Context context)
    {
        this.context = context;
    }
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");

		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
	}

	/**
	 * Every vehicle string read below must be present in the arguments map. sLicensePlateNumber in
	 * particular is checked with isEmpty before anything else is done with it.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");
		
		// Extract Car Information
		final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sVehicleMake = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_MAKE");
		final String sVehicleModel = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_MODEL");
		final String sVehicleColor = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_COLOR");
		final String sLicensePlateNumber = parametersMap.get("com.zenvemex.AllPaws.KEY_LICENSE_PLATE_NUMBER");
		
		// Configure Background Image of Screen
		final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // This ImageView is never added to the layout. It only receives Picasso's download so that
        // the bitmap can be copied onto the frame as its background.
        final ImageView backgroundImage = new ImageView(view.getContext());
		frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_member_club_update_plan_container);
		// With no configured URL, no download is made and the layout's own background stays.
		if(!backgroundImageUrl.isEmpty())
		Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
			@Override
			public void onSuccess()
			{
				Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
				// Runs only after a successful load, so the drawable copied here is never the
				// empty placeholder.
				frameLayout.setBackground(backgroundImage.getDrawable());				
			}
			
			@Override
			public void onError()
			{
				Log.i("INFO", "Failed to Load Background Image with Picasso...");
			}
		});		
		
		// Text Color
		int textColor = Constants.COLOR_BLACK;
		String textColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
		// Only values containing "rgb" are handed to getColorWithRGB. Anything else, including an
		// empty value, leaves the text black.
		if(textColorString.isEmpty() == false && textColorString.indexOf("rgb") >= 0) {
			textColor = AppManager.getInstance().getColorWithRGB(textColorString);
		}
		
		// Return Button onClick Listener
		final ImageView backButton = (ImageView)view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
		// Goes back to the summary screen without passing any parameters, so any plan tapped here
		// is dropped.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Log.i("INFO", "Pressed BACK");
		        v.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
			}
		});

        TextView textView = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        // The plate is appended in parentheses only when present. For example, make "Ford", model
        // "Focus", colour "Red" and plate "XYZ1" give "Ford Focus Red (XYZ1)", while an empty
        // plate gives "Ford Focus Red".
        if(sLicensePlateNumber.isEmpty()) {
        	textView.setText(sVehicleMake + " " + sVehicleModel + " " + sVehicleColor);
        } else {
        	textView.setText(sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")");        	
        }
        textView.setTextColor(textColor);

        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_info_message);
        
        // listView and infoMessage must be assigned before the request is made, because
        // getCarWashMemberPlans changes their visibility straight away.
        listView = (ListView)view.findViewById(R.id.listview_membership_plans);

		// GET Web Service to Retrieve Car Wash Membership Plans
        getCarWashMemberPlans();
		
		// Display Continue Button
		continueButton = (Button)view.findViewById(R.id.button_update_plan_continue);
		// continueButton is assigned after the request is queued. The response path reaches it
		// later through refreshMembershipPlans, which sets its enabled state and background.
		continueButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE"));
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Log.i("INFO", "Pressed CONTINUE!");
		        v.playSoundEffect(SoundEffectConstants.CLICK);

		        // refreshMembershipPlans enables Continue only once a tapped plan differs from the
		        // original one. The values copied here therefore come from that tap, and are added
		        // to the same arguments map that is handed to the billing screen.
		        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		        parametersMap.put("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_ID", selectedPlanId);
		        parametersMap.put("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_NAME", selectedPlanName);
		        parametersMap.put("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
		        parametersMap.put("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
		        parametersMap.put("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);
		        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, parametersMap);
			}
		});
		
		// A missing or empty enableCancelMembership value is treated as "N", so the cancel button
		// is hidden unless the styles set it to exactly "Y".
		final JSONObject jsonAppContent = AppManager.getInstance().appContent;
		final JSONObject jsonAppStyles = jsonAppContent.optJSONObject("styles");
		String enableCancelMembership = jsonAppStyles.optString("enableCancelMembership");
		if(enableCancelMembership == null || enableCancelMembership.isEmpty()) {
			enableCancelMembership = "N";
		}
		
		// Display Cancel Plan Button
		int visibility = View.VISIBLE;
		// The comparison is case-sensitive: "y" or "Yes" also hide the button.
		if(enableCancelMembership.equals("Y")) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		
		final String cancelPlanString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
		final Button cancelPlanButton = (Button)view.findViewById(R.id.button_cancel_plan);
		cancelPlanButton.setVisibility(visibility);
		cancelPlanButton.setText(cancelPlanString);
		// The cancel action depends on cancelMembershipMethod. Exactly "email" opens an email
		// composer; any other value, including empty, opens the in-app cancel screen with the
		// current arguments.
		cancelPlanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Log.i("INFO", "Pressed CANCEL PLAN!");
		        v.playSoundEffect(SoundEffectConstants.CLICK);
		        
		        final String method = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
		        Log.i("INFO", "Cancel Membership Method [" + method + "]");
		        
		        if(method.isEmpty() == false && method.equals("email") == true) {		        	
		        	
		        	// Open Email Application
		        	final String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
		        	// User details come from the shared preferences. Email and phone default to
		        	// empty, and the first name defaults to "App User", which then appears in both
		        	// the subject and the signature.
		        	final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		        	final String sUserEmail = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
		        	final String sUserPhoneNumber = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_PHONE_NUMBER", "");
		        	final String sUserFirstName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "App User");
			        String carInfo = ""; 
			        
			        if(sLicensePlateNumber.isEmpty()) {
			        	carInfo = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
			        } else {
			        	carInfo = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
			        }
			        
			        // The plan named in the cancellation email is the original plan from the
			        // arguments, not one tapped on this screen.
			        final String sPlanName = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_NAME");
			        final String SUBJECT = "Cancellation Request from " + sUserFirstName;
			        // The body is HTML so that the labels can be bold and the line breaks kept.
			        // Html.fromHtml later turns it into styled text for the email extra.
			        String BODY = "Please cancel my wash club membership which has the following information:" + "<br /><br />" + 
			        			  "<strong>Plan Name</strong>: " + sPlanName + "<br /><br />" + 
						  	  	  "<strong>Vehicle</strong>: " + carInfo + "<br /><br />" + 
						  	  	  "<strong>Email</strong>: " + sUserEmail + "<br /><br />" + 
						  	  	  "<strong>Phone Number</strong>: " + sUserPhoneNumber + "<br /><br />" + 
						  	  	  "Thank you," + "<br />" + sUserFirstName;
			        // With no stored phone number, the body is rebuilt without the phone line
			        // instead of sending an empty field.
			        if(sUserPhoneNumber.isEmpty() == true) {
						 BODY =   "Please cancel my wash club membership which has the following information:" + "<br /><br />" + 
    			  	  	  	  	  "<strong>Plan Name</strong>: " + sPlanName + "<br /><br />" + 
								  "<strong>Vehicle</strong>: " + carInfo + "<br /><br />" + 
								  "<strong>Email</strong>: " + sUserEmail + "<br /><br />" + 
								  "Thank you," + "<br />" + sUserFirstName;
			        }
					// ACTION_SEND with a chooser lets the user pick any app that accepts the
					// intent. The recipient is the contact address from the app content.
					Intent Email = new Intent(Intent.ACTION_SEND);
					Email.setType("text/email");
					Email.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
					Email.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
					Email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(BODY));
					startActivity(Intent.createChooser(Email, "Send Email"));
		        	
		        } else {
		        	// Cancel Membership From App
		        	final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
			        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubCancelPlan", "", true, parametersMap);
		        }
			}
		});	
		
		// Title
		final TextView title = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
		// A non-empty washClubUpdatePlanToolbarTitle in the styles overrides the localized default
		// title.
		final String summaryUpdatePlanTitle = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
		final String washClubUpdatePlanToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
		if(washClubUpdatePlanToolbarTitle.isEmpty() == false) {
			title.setText(washClubUpdatePlanToolbarTitle);
		} else {
			title.setText(summaryUpdatePlanTitle);			
		}
	}

	@Override
	public void onStart()
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
		super.onStop();
	}

	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
		super.onDetach();
        // Clearing the context here is what makes the pending plans response return early if it
        // arrives after the user has left.
        context = null;
	}
	
	/**
	 * Rebuilds the row list from jsonCarWashMembershipPlans, installs a new adapter, keeps the
	 * scroll position, and then hands off to refreshMembershipPlans. It needs listView,
	 * infoMessage and context to be set.
	 */
	private void loadMembershipPlans()
	{
		Log.i("INFO", "Load Membership Plans...");
		
		// The list is cleared first so that a repeated load replaces the plans instead of
		// appending duplicates.
		membershipPlans.clear();
		
		for(int i = 0; i < jsonCarWashMembershipPlans.length(); i++) {
			
			final JSONObject eachPlan = jsonCarWashMembershipPlans.optJSONObject(i);
			
			// optString returns an empty string for a missing key, so every MembershipPlan field
			// is non-null text even when the service leaves a field out.
			final String planId = eachPlan.optString("planId");
			final String planName = eachPlan.optString("planName");
			final String planMonthlyPrice = eachPlan.optString("planMonthlyPrice");
			final String planDescription = eachPlan.optString("planDescription");
			final String gradientTopColor = eachPlan.optString("gradientTopColor");
			final String gradientBottomColor = eachPlan.optString("gradientBottomColor");
			final String textColor = eachPlan.optString("textColor");
			final String applySalesTax = eachPlan.optString("applySalesTax");
			final String frequency = eachPlan.optString("frequency");	
			final String imageUrl = eachPlan.optString("imageUrl");												
			
			MembershipPlan plan = new MembershipPlan(planId,
					                                 planName,
					                                 planMonthlyPrice,
								                     planDescription,
								                     gradientTopColor,
								                     gradientBottomColor,
								                     textColor,
								                     applySalesTax,
								                     frequency,
								                     imageUrl);
			membershipPlans.add(plan);
		}
		
		// The scroll position is captured before the adapter is replaced and restored afterwards.
		// For example, if row 3 is the first visible row and its top is 20 px above the list's
		// padding, then pos is 3 and dist is -20, and setSelectionFromTop(3, -20) puts it back in
		// the same spot.
		final int pos = listView.getFirstVisiblePosition();
	    final View view = listView.getChildAt(0);
	    final int dist = view == null ? 0 : (view.getTop() - listView.getPaddingTop());
		
		// The adapter wraps membershipPlans itself, so later changes to that list show up after
		// notifyDataSetChanged.
		membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
		listView.setAdapter(membershipPlanArrayAdapter);
		membershipPlanArrayAdapter.notifyDataSetChanged();
        listView.setSelectionFromTop(pos, dist);
    
		// An empty response shows the message in place of the list. The non-empty case needs no
		// else branch, because the response listener has already made the list visible.
		if(membershipPlans.isEmpty() == true) {
			listView.setVisibility(View.GONE);
			infoMessage.setVisibility(View.VISIBLE);	
			infoMessage.setText("No Plans Available");
		}
		
		// Run on every load so that the Continue button reflects the new data; it also relies on
		// the adapter just created.
		refreshMembershipPlans();
	}
	
	/**
	 * Redraws all rows so that the selection border moves to the tapped plan, then sets the
	 * Continue button's enabled state and background. It must run after loadMembershipPlans has
	 * created the adapter.
	 */
	private void refreshMembershipPlans()
	{
		Log.i("INFO", "Refresh Membership Plans...");
		
		membershipPlanArrayAdapter.notifyDataSetChanged();

		HashMap<String, String> bundle = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// This local variable holds the original plan id and shadows the field; the check below
		// uses this.selectedPlanId for the tapped plan.
		final String selectedPlanId = bundle.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID");
		
		// Display Continue Button (Enabled if Selected Plan is Different from Original Plan)
		boolean enabled = false;
		// Example: if the original plan is "12", tapping "15" enables Continue, while tapping "12"
		// again or not tapping at all keeps it disabled.
		if(this.selectedPlanId != null && this.selectedPlanId.equals(selectedPlanId) == false) {
			enabled = true;
		}
		
		// Button Background Drawable
		Drawable backgroundDrawable;
		// Below API 21, the getDrawable overload without a theme is used; newer versions pass a
		// null theme.
		if(Build.VERSION.SDK_INT < 21) {
			backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		} else {
			backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		}
		if(enabled == true) {
			GradientDrawable gradient = null;
			if(Build.VERSION.SDK_INT < 21) {
				backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			} else {
				backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			}
			
			// The enabled drawable is replaced by a gradient only when both corner colours are set
			// and contain "rgb". If only one is valid, hasGradient is true but the inner check
			// fails, so the stock enabled drawable is kept.
			String enabledButtonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
			String enabledButtonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
			
			boolean hasGradient = false;
			boolean hasTopLeftColor = false;
			boolean hasBottomRightColor = false;
			if(enabledButtonBackgroundColorTopLeft != null && "null".equals(enabledButtonBackgroundColorTopLeft) == false && enabledButtonBackgroundColorTopLeft.isEmpty() == false && enabledButtonBackgroundColorTopLeft.indexOf("rgb") >= 0) {
				hasGradient = true;
				hasTopLeftColor = true;
			}
			if(enabledButtonBackgroundColorBottomRight != null && "null".equals(enabledButtonBackgroundColorBottomRight) == false && enabledButtonBackgroundColorBottomRight.isEmpty() == false && enabledButtonBackgroundColorBottomRight.indexOf("rgb") >= 0) {
				hasGradient = true;
				hasBottomRightColor = true;
			}					
			
			if(hasGradient == true) {
				if(hasTopLeftColor == true && hasBottomRightColor == true) {
					GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
					// The top-left colour becomes the top of the gradient and the bottom-right
					// colour the bottom. The corners are rounded by 8 dp converted to pixels.
					int[] colors = { 0, 0 };
					colors[0] = AppManager.getInstance().getColorWithRGB(enabledButtonBackgroundColorTopLeft);
					colors[1] = AppManager.getInstance().getColorWithRGB(enabledButtonBackgroundColorBottomRight);
					gradient = new GradientDrawable(orientation, colors);
					backgroundDrawable = gradient;
					gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					gradient.setShape(GradientDrawable.RECTANGLE);
				} 
			}							
		}					
		// The background is set on every refresh, so the button switches between the disabled and
		// enabled look as the selection changes.
		continueButton.setEnabled(enabled);					
		continueButton.setBackground(backgroundDrawable);									
	}
	
	/**
	 * Puts the screen into a loading state and queues the plans request. On success the plans are
	 * loaded; on error only the message changes.
	 */
	private void getCarWashMemberPlans()
	{
		Log.i("INFO", "Get Car Wash Membership Plans...");

		// The list stays hidden until a response arrives, so the user sees "Loading..." in its
		// place.
		listView.setVisibility(View.GONE);
		infoMessage.setVisibility(View.VISIBLE);	
		infoMessage.setText("Loading...");

		final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		final String sEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
		String sEncodedEmailAddress;
		try {
			sEncodedEmailAddress = URLEncoder.encode(sEmailAddress, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			sEncodedEmailAddress = sEmailAddress;
		}
		
		HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The discount flag and location id come from the arguments and are appended to the query
		// without encoding. The groupid parameter is always sent empty.
		final String sDiscountedPlans = parametersMap.get("com.zenvemex.AllPaws.KEY_DISCOUNTED_PLANS");	
		final String sSelectedPlanLocationId = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_LOCATION_ID");	
				
		String url = "https://www.mobile-backend.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sSelectedPlanLocationId + "&email=" + sEncodedEmailAddress + "&discount=" + sDiscountedPlans + "&groupid=";
				
		Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) 
			{
				Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");
				
				// The user may have left the screen (onDetach clears context) before the plans arrive.
				if(context == null) { return; }
				
				// The array is stored before loadMembershipPlans runs, because that method reads
				// the field rather than taking a parameter.
				jsonCarWashMembershipPlans = response;
				
				// The list is made visible before loading. loadMembershipPlans hides it again if
				// the array turns out to be empty.
				listView.setVisibility(View.VISIBLE);
				infoMessage.setVisibility(View.GONE);		
				
		    	loadMembershipPlans();  
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
				
				// On error the list stays hidden and the loading text is replaced. No retry is
				// made from this screen.
				infoMessage.setText("Error Retrieving\nCar Wash Services");
			}
		};
		
		JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener) {
					
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						HashMap<String, String> headers = new HashMap<String, String>();
						// Each request carries the app's access token in a custom header.
						headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
						return headers;
					}	
				};
	
	    // Caching is turned off so that each visit fetches the current plans instead of reusing an
	    // earlier response.
	    jsonObjectRequest.setShouldCache(false);   
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
	
	/**
	 * Builds each plan row. Its look comes from the plan's own colours or image, and its selection
	 * border comes from the fragment's selectedPlanId and arguments map. Tapping a row writes back
	 * into the fragment's selected* fields.
	 */
	public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> 
	{
		private final Context context;
		private final int resourceId;
		private final List<MembershipPlan> values;

		public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) 
		{
			super(context, resourceId, values);
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// If the adapter's context is null, the host activity is used, and then the app-wide
			// instance, so that an inflater can always be found.
			Context c = context;
			if(c == null) {
	        	if(getActivity() == null) {
	        		c = AppManager.getInstance();
	        	} else {
	        		c = getActivity();
	        	}
			}			
			LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is never reused, so nothing from
			// an earlier plan's row carries over.
			final View rowView = inflater.inflate(resourceId, parent, false);
		
			// Row text defaults to white and is replaced only by a plan textColor containing
			// "rgb". The "null" check also rejects a value that reads as the text "null".
			int textColor = Color.rgb(255, 255, 255);
			
			final MembershipPlan membershipPlan = values.get(position);
			final String sPlanId = membershipPlan.getPlanId();
			final String sPlanName = membershipPlan.getPlanName();
			final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
			final String sPlanDescription = membershipPlan.getPlanDescription();
			final String sGradientTopColor = membershipPlan.getGradientTopColor();
			final String sGradientBottomColor = membershipPlan.getGradientBottomColor();
			final String sTextColor = membershipPlan.getTextColor();
			final String sApplySalesTax = membershipPlan.getApplySalesTax();
			final String sFrequency = membershipPlan.getFrequency();
			final String sImageUrl = membershipPlan.getImageUrl();
			
			Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");
			
			if(sTextColor != null && "null".equals(sTextColor) == false && sTextColor.isEmpty() == false && sTextColor.indexOf("rgb") >= 0) {
				textColor = AppManager.getInstance().getColorWithRGB(sTextColor);				
			}
			
			final RelativeLayout textContainer = (RelativeLayout)rowView.findViewById(R.id.container_car_wash_program_cell_text);
			final ImageView washServiceImage = (ImageView)rowView.findViewById(R.id.container_car_wash_program_cell_image);

			// Determine if Item is Selected (or not)
			final HashMap<String, String> bundle = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
			// A row counts as selected in one of two ways. If nothing has been tapped, it must
			// match the original plan id; after a tap, it must match the tapped id. Example:
			// original "12" and no tap marks row "12"; after tapping "15", only row "15" is
			// marked.
			final String originalPlanId = bundle.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID");
			
			boolean isSelectedPlan = false;
			if((selectedPlanId == null && originalPlanId.equals(sPlanId)) || (selectedPlanId != null && sPlanId.equals(selectedPlanId))) {
				isSelectedPlan = true;
			}	
			
			Drawable backgroundDrawable;
			GradientDrawable backgroundGradient;
			
			// Setup Car Wash Program Gradient (Background) or Image (Picture) as Background Image
			if(sImageUrl.isEmpty() == false && sImageUrl.indexOf("http") >= 0) {
	         	washServiceImage.setVisibility(View.VISIBLE);
	         	textContainer.setVisibility(View.GONE);
	 			washServiceImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Picasso.with(context).load(sImageUrl).into(washServiceImage);
				
				// The transparent rounded rectangle draws nothing by itself; it exists so that the
				// selection border below has a drawable to stroke.
				backgroundGradient = new GradientDrawable();
        		backgroundDrawable = (Drawable)backgroundGradient;
        		backgroundGradient.setShape(GradientDrawable.RECTANGLE);
            	backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
        		backgroundGradient.setColor(Color.TRANSPARENT);				
			} else {
	         	washServiceImage.setVisibility(View.GONE);
	         	textContainer.setVisibility(View.VISIBLE);
		
	         	// Car Wash Plan Name
	            final TextView membershipPlanNameTextView = (TextView)rowView.findViewById(R.id.text_car_wash_program_name);
	            membershipPlanNameTextView.setText(sPlanName);
	            membershipPlanNameTextView.setTextColor(textColor);
				
				// Plan Cost
				final String currencySymbol = AppManager.getInstance().getCurrencySymbol();
				final TextView planCostTextView = (TextView)rowView.findViewById(R.id.text_car_wash_member_price);
				// Every ".00" is stripped from the price. For example, "25.00" shows as "25" after
				// the currency symbol, while "19.99" is shown unchanged.
				planCostTextView.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));
				planCostTextView.setTextColor(textColor);
				
				// Plan Per Month
				final TextView perMonthTextView = (TextView)rowView.findViewById(R.id.text_car_wash_member_per_month);
				perMonthTextView.setTextColor(textColor);
				// The frequency text is shown as given, next to the price.
				perMonthTextView.setText(sFrequency);

				// Plan Description
				final TextView planDescriptionTextView = (TextView)rowView.findViewById(R.id.text_car_wash_program_description);
				planDescriptionTextView.setText(sPlanDescription);
				planDescriptionTextView.setTextColor(textColor);	
				
				// Car Wash Service Background Color
				final String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
					
				boolean hasTopColor = false;
				boolean hasBottomColor = false;
				if(sGradientTopColor != null && "null".equals(sGradientTopColor) == false && sGradientTopColor.isEmpty() == false && sGradientTopColor.indexOf("rgb") >= 0) {
					hasTopColor = true;
				}
				if(sGradientBottomColor != null && "null".equals(sGradientBottomColor) == false && sGradientBottomColor.isEmpty() == false && sGradientBottomColor.indexOf("rgb") >= 0) {
					hasBottomColor = true;
				}	
				
				// Setup Car Wash Program Gradient, Solid Color or Default Background
				if(hasTopColor == true && hasBottomColor == true) {
	        		// A gradient is used only when both plan colours are valid, running from the
	        		// top colour to the bottom colour with rounded corners.
	        		GradientDrawable.Orientation gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
	    			int[] gradientColors = { 0, 0 };
	    			gradientColors[0] = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
	    			gradientColors[1] = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);
	        		backgroundGradient = new GradientDrawable(gradientOrientation, gradientColors);
	        		backgroundDrawable = (Drawable)backgroundGradient;
	        		backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
	        		backgroundGradient.setShape(GradientDrawable.RECTANGLE);
				} else if(carWashMembershipButtonColor.isEmpty() == false && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
					// Without a full gradient, a valid app-wide colour fills the row as a solid
					// rounded rectangle.
					int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
	        		backgroundGradient = new GradientDrawable();
	            	backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
	        		backgroundGradient.setShape(GradientDrawable.RECTANGLE);
	            	backgroundGradient.setColor(buttonColor);
	        		backgroundDrawable = (Drawable)backgroundGradient;
				} else {
	        		// In the default case the row shows the stock list item drawable.
	        		// backgroundGradient stays a separate transparent shape, which is used only if
	        		// this row needs a selection border.
	        		backgroundGradient = new GradientDrawable();
	        		backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);		        		
	        		backgroundGradient.setShape(GradientDrawable.RECTANGLE);
	        		backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
	        		backgroundGradient.setColor(Color.TRANSPARENT);
				}
			}
	            
     		// If Selected Plan, Show Border (BLACK by Default)
     		if(isSelectedPlan == true) {
	    		// The border is black unless washClubSelectedPlanBorderColor holds a value
	    		// containing "rgb".
	    		int borderColor = Color.rgb(0, 0, 0);
				String washClubSelectedPlanBorderColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSelectedPlanBorderColor");
				if(washClubSelectedPlanBorderColor != null && "null".equals(washClubSelectedPlanBorderColor) == false && washClubSelectedPlanBorderColor.isEmpty() == false && washClubSelectedPlanBorderColor.indexOf("rgb") >= 0) {
					borderColor = AppManager.getInstance().getColorWithRGB(washClubSelectedPlanBorderColor);
				}
     			// The border is 5 dp wide, converted to pixels for setStroke.
     			int borderWidth = AppManager.getInstance().getPixelValueFromDpValue(5);
     			// The border is stroked on backgroundGradient, which is the drawable set on the
     			// row in the image and colour branches, and is layered over the default background.
     			backgroundGradient.setStroke(borderWidth, borderColor);
     			if(backgroundDrawable != backgroundGradient) {
     				backgroundDrawable = new LayerDrawable(new Drawable[] { backgroundDrawable, backgroundGradient });
     			}
     		}

    		// The background is set once per row, after any border layering, so selected and
    		// unselected rows differ only in the stroke.
    		rowView.setBackground(backgroundDrawable);			
			
			// Selected Plan Item OnClick Listener
			rowView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
					
					// The tap stores every detail Continue will pass on, then calls
					// refreshMembershipPlans so that the border moves and the button state is
					// recomputed.
					selectedPlanId = sPlanId;
					selectedPlanName = sPlanName;
					selectedPlanMonthlyPrice = sPlanMonthlyPrice;
					selectedPlanApplySalesTax = sApplySalesTax;
					selectedPlanBillingFrequency = sFrequency;
					refreshMembershipPlans();
				}
			});

			return rowView;
		}
	}
	
	/**
	 * Holds one plan's fields exactly as the service's text values, with no parsing; colours and
	 * prices are interpreted only when a row is drawn.
	 */
	public class MembershipPlan
	{
		private String planId;
		private String planName;
		private String planMonthlyPrice;
		private String planDescription;
		private String gradientTopColor;
		private String gradientBottomColor;
		private String textColor;
		private String applySalesTax;
		private String frequency;
		private String imageUrl;
		
		/**
		 * The parameter order must match the argument order in loadMembershipPlans, because all
		 * ten parameters are Strings and a swap would not cause a compile error.
		 */
		public MembershipPlan(String planId,
				              String planName,
				              String planMonthlyPrice,
				              String planDescription,
				              String gradientTopColor,
				              String gradientBottomColor,
				              String textColor,
				              String applySalesTax,
				              String frequency,
				              String imageUrl) {
			super();
			this.planId = planId;
			this.planName = planName;
			this.planMonthlyPrice = planMonthlyPrice;
			this.planDescription = planDescription;
			this.gradientTopColor = gradientTopColor;
			this.gradientBottomColor = gradientBottomColor;
			this.textColor = textColor;
			this.applySalesTax = applySalesTax;
			this.frequency = frequency;
			this.imageUrl = imageUrl;
		}

		public String getPlanId() {
			return planId;
		}

		public String getPlanName() {
			return planName;
		}

		public String getPlanMonthlyPrice() {
			return planMonthlyPrice;
		}

		public String getPlanDescription() {
			return planDescription;
		}

		public String getGradientTopColor() {
			return gradientTopColor;
		}

		public String getGradientBottomColor() {
			return gradientBottomColor;
		}

		public String getTextColor() {
			return textColor;
		}

		public String getApplySalesTax() {
			return applySalesTax;
		}

		public String getFrequency() {
			return frequency;
		}

		public String getImageUrl() {
			return imageUrl;
		}
	}
}
