/*
 * Shows a member car wash code, and optionally a barcode image, for the program chosen on an
 * earlier screen, then returns to the member summary screen when the user finishes. onViewCreated
 * reads the launch arguments and, if shared preferences hold a code, restores that code's values
 * over them. Otherwise getCarWashCode requests a new code, stores it in preferences and calls
 * refreshView. When a preauthorization transaction id is present, a Timer polls
 * getTransactionStatus, and processTransactionStatusUpdate ends the polling and re-enables the
 * Finished button. Finishing clears the stored values through resetStoredParameters, so the next
 * visit requests a fresh code.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.CarWashExtraItem;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubWashCodeFragment extends Fragment {
	
	/**
	 * Set by both onAttach overloads and cleared in onDetach; network callbacks read it to decide
	 * whether the fragment is still attached before building dialogs or starting the timer.
	 */
	Context context;
	
	Button finishedButton;
	
	TextView programName;
	TextView vehicleMakeModelColor;
	TextView licensePlateNumber;
	TextView vehicleMakeModelColorUnderTopBarcode;
	TextView licensePlateNumberUnderTopBarcode;
	TextView washCodeValue;
	ImageView barcodeImageViewTopScreen;
	TextView washCodeTimestamp;
	TextView thankYou;
	
	/**
	 * Launch state for the current code. It is filled from the arguments map, replaced by stored
	 * preference values when a code is restored, and written back to preferences after a
	 * successful fetch.
	 */
	String sCarWashServiceId;
	/**
	 * Compared with "vacuum" exactly when Finished is tapped, but checked with contains("vacuum")
	 * when the review prompt counters are updated.
	 */
	String sCarWashProgramId;
	String sCarWashProgramName;
	ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<CarWashExtraItem>();
	/**
	 * Holds "....." from onViewCreated until a code arrives or a stored code is restored.
	 */
	String sWashCode;
	String sBarcodeValue;
	/**
	 * "qrcode" selects the QR image service in refreshView; any other value is passed to the
	 * linear barcode service as its code type, with "code39" as the fallback.
	 */
	String sBarcodeType;
	/**
	 * Kept as text and parsed with Double.valueOf when the barcode image loads; values below 0.9
	 * shrink the image to that fraction of the screen width.
	 */
	String sBarcodePercentWidth;
	String sPosType;
	/**
	 * A non-empty value means a preauthorization is in progress: the Finished button is disabled
	 * and the status timer polls with this id.
	 */
	String sPreAuthorizationTransactionId;
	String sVehicleId;
	/**
	 * Set only from a fresh web service response and never stored, so a code restored from
	 * preferences always starts at "N" and shows no limit alert.
	 */
	String sLimitReached;
	/**
	 * Creation time of the code in epoch milliseconds; 0 means unknown and hides the timestamp
	 * label.
	 */
	long washCodeTimestampUTC;
	
	/**
	 * Null whenever no polling is active. setupStatusCheckTimer only creates a timer while this is
	 * null, and processTransactionStatusUpdate treats a null value as polling having already
	 * ended.
	 */
	Timer timer;
	/**
	 * Window brightness saved in onStart and written back in onStop. A negative value in
	 * WindowManager.LayoutParams means no override, so restoring it returns control to the system
	 * setting.
	 */
	float currentScreenBrightness;
	
	/**
	 * On newer API levels the framework's onAttach(Context) also calls onAttach(Activity), so both
	 * overloads may run and store the same reference; older levels call only the Activity
	 * overload.
	 */
	@Override
	public void onAttach( Context context ) {
		super.onAttach( context );
		Log.i( "INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)..." );
		onAttachToContext( context );
	}

	@SuppressWarnings( "deprecation" )
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		Log.i( "INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)..." );
		onAttachToContext( activity );
	}
	
	/**
	 * Single place where the attached context is kept, so both onAttach overloads behave the same.
	 */
	private void onAttachToContext( Context context ) {
		this.context = context;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    
	    Log.i( "INFO", "Inside CarWashMemberClubWashCodeFragment onCreate..." );
	}

	/**
	 * Inflates without attaching to container, because the fragment manager adds the returned view
	 * itself.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		Log.i( "INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView..." );
	
		// Inflate the layout for this fragment
	    return inflater.inflate( R.layout.fragment_car_wash_member_club_wash_code, container, false );
	    
	}
	
	/**
	 * The order matters: defaults first, then arguments, then stored preferences, then view setup,
	 * then refreshView, and only then a web service fetch if nothing was stored. Moving the
	 * restore after refreshView would show the placeholder and argument values instead of the
	 * stored code.
	 */
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
					
		Log.i( "INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated..." );
		
		// Set app header
		String imageUrl = AppManager.getInstance().appContent.optJSONObject( "carwashmembership" ).optString( "carWashLogoImageUrl" );
		
		ImageView headerImageView = ( ImageView ) view.findViewById( R.id.img_car_wash_member_club_app_logo );
		Picasso.with( context ).load( imageUrl ).into( headerImageView );
		
		programName = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_program_name );
		// Defaults are reassigned every time the view is created, so values left in the fields
		// from an earlier view of this instance do not carry over.
		sWashCode = ".....";
		sBarcodeValue = "";
		sPreAuthorizationTransactionId = "";
		washCodeTimestampUTC = 0L;
		sPosType = "";
		sBarcodeType = "code39";
		sBarcodePercentWidth = "0.9";
		sVehicleId = "";
		sLimitReached = "N";
		
		// getArguments() must be non-null here. The map itself may be null, in which case only the
		// defaults above and any stored code apply.
		HashMap<String, String> parameterDataMap = ( HashMap<String, String> ) getArguments().getSerializable( "BUNDLE_PARAMETERS_MAP" );
		if( parameterDataMap != null ) {
			sCarWashServiceId = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID" );
			sCarWashProgramId = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID" );
			sCarWashProgramName = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME" );
			// Each optional entry falls back to the same default as above, so a missing key leaves
			// "code39", "0.9" or an empty string in place.
			sPosType = ( parameterDataMap.get( "com.zenvemex.AllPaws.KEY_POS_TYPE" ) == null ) ? "" : parameterDataMap.get( "com.zenvemex.AllPaws.KEY_POS_TYPE" );
			sBarcodeType = ( parameterDataMap.get( "com.zenvemex.AllPaws.KEY_BARCODE_TYPE" ) == null ) ? "code39" : parameterDataMap.get( "com.zenvemex.AllPaws.KEY_BARCODE_TYPE" );
			sBarcodePercentWidth = ( parameterDataMap.get( "com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH" ) == null ) ? "0.9" : parameterDataMap.get( "com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH" );
			sVehicleId = ( parameterDataMap.get( "com.zenvemex.AllPaws.KEY_VEHICLE_ID" ) == null ) ? "" : parameterDataMap.get( "com.zenvemex.AllPaws.KEY_VEHICLE_ID" );
			// Extras arrive as one serialized string; the list is replaced only when the key is
			// present, otherwise it keeps its current contents.
			String sSelectedCarWashExtras = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS" );
			if( sSelectedCarWashExtras != null ) {
				selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras( sSelectedCarWashExtras );
			}
		}
		
		// See if a code was previously generated and stored in the preferences/settings
		SharedPreferences preferences = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
		// An empty stored code means nothing is saved. The remaining keys are only used when a
		// code is present, and the success path in getCarWashCode writes all of them together.
		String storedWashCode = preferences.getString( "com.zenvemex.AllPaws.KEY_WASH_CODE", "" );
		String storedBarcodeValue = preferences.getString( "com.zenvemex.AllPaws.KEY_WASH_BARCODE", "" );
		long storedWashCodeTimestamp = preferences.getLong( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0 );
		String storedCarWashServiceId = preferences.getString( "com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", "" );
		String storedCarWashProgramId = preferences.getString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", "" );
		String storedCarWashProgramName = preferences.getString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", "" );
		String storedPreAuthorizationTransactionId = preferences.getString( "com.zenvemex.AllPaws.KEY_TRANSACTION_ID", "" );
		String storedPosType = preferences.getString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_POS_TYPE", "" );
		// resetStoredParameters writes empty strings to these two keys, so the "code39" and "0.9"
		// defaults apply only before any code has ever been stored.
		String storedBarcodeType = preferences.getString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39" );
		String storedBarcodePercentWidth = preferences.getString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9" );
		String storedCarWashExtras = preferences.getString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", "" );
		String storedVehicleId = preferences.getString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "" );
		
		// A stored code was found, so refresh the wash code view based on the stored program info
		if( storedWashCode.isEmpty() == false ) {
			Log.i( "INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedCarWashProgramId + "], Program Name [" + storedCarWashProgramName + "]" );
			// Stored values replace the argument values completely, including program id and name,
			// so the screen shows the program the stored code was made for rather than the current
			// selection.
			sWashCode = storedWashCode;
			sBarcodeValue = storedBarcodeValue;
			washCodeTimestampUTC = storedWashCodeTimestamp;
			sCarWashServiceId = storedCarWashServiceId;
			sCarWashProgramId = storedCarWashProgramId;
			sCarWashProgramName = storedCarWashProgramName;
			sPreAuthorizationTransactionId = storedPreAuthorizationTransactionId;
			sPosType = storedPosType;
			sBarcodeType = storedBarcodeType;
			sBarcodePercentWidth = storedBarcodePercentWidth;
			sVehicleId = storedVehicleId;
			// Stored extras replace the argument extras only when non-empty; otherwise the extras
			// from the arguments remain in the list.
			if( storedCarWashExtras.isEmpty() == false ) {
				selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras( storedCarWashExtras );
			}
			
			// If a preauthorization transaction ID is associated with this code, initiate the timer to check for completion
			if( sPreAuthorizationTransactionId.isEmpty() == false ) {
				// Polling must restart after a restore because onDetach cancels the timer whenever
				// the fragment leaves.
				setupStatusCheckTimer();
			}
		}
		
		vehicleMakeModelColor = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_vehicle_make_model_color );
		licensePlateNumber = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_license_plate_number );
		vehicleMakeModelColorUnderTopBarcode = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_vehicle_make_model_color_under_top_barcode );
		licensePlateNumberUnderTopBarcode = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_license_plate_number_under_top_barcode );
		washCodeValue = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_wash_code );
		barcodeImageViewTopScreen = ( ImageView ) view.findViewById( R.id.img_car_wash_member_barcode_top_screen );
		// Only the exact style value "Y" shows the top barcode. Any other value, including empty,
		// sets GONE, which removes the image from the layout rather than leaving a blank gap.
		String displayBarcode = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "displayWashBarcode" );
		int displayBarcodeImageViewTopScreen = ( displayBarcode.isEmpty() == false && displayBarcode.equals( "Y" ) ) ? View.VISIBLE : View.GONE;
		barcodeImageViewTopScreen.setVisibility( displayBarcodeImageViewTopScreen );
		washCodeTimestamp = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_wash_code_timestamp );
		TextView instructions = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_instructions );
		// This text may be overwritten just below, because the POS type branches run afterwards
		// and set their own instructions.
		if( parameterDataMap != null && parameterDataMap.get( "com.zenvemex.AllPaws.KEY_TIME_CHARGE" ) != null && parameterDataMap.get( "com.zenvemex.AllPaws.KEY_TIME_CHARGE" ).equals( "Y" ) ) {
			instructions.setText( "Please have the cashier scan this code" );
		}
		
		// Specially handle certain POS types
		if( sPosType.isEmpty() == false && ( "drb" ).equals( sPosType ) ) {
			instructions.setText( "Scan or enter this wash code" );
			washCodeValue.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 30 );
		}
		else if( sPosType.isEmpty() == false && ( "ics" ).equals( sPosType ) ) {
			// A non-empty instructions text from the styles replaces the built-in sentence for
			// this POS type only.
			String customInstructions = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "washCodeInstructionsIcs" );
			instructions.setText( ( customInstructions.isEmpty() == false ) ? customInstructions : "Scan barcode at top of screen or select enter wash code button to manually enter this code" );
			washCodeValue.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 30 );
		}
		else if( sPosType.isEmpty() == false && ( "washify" ).equals( sPosType ) ) {
			instructions.setText( "Scan barcode at top of screen or enter this wash code" );
			washCodeValue.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 30 );
		}
		else if( sPosType.isEmpty() == false && ( "unitec" ).equals( sPosType ) ) {
			instructions.setText( "Scan barcode at top of screen" );
			washCodeValue.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 30 );
		}
		else if( sPosType.isEmpty() == false && ( "hamilton" ).equals( sPosType ) ) {
			instructions.setText( "Please scan or enter code at kiosk" );
			washCodeValue.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 30 );
		}
		
		// Finished either returns straight to the summary or first asks for confirmation,
		// depending on the program.
		finishedButton = ( Button ) view.findViewById( R.id.button_car_wash_member_club_finished );
		finishedButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				
				Log.i( "INFO", "Pressed FINISHED..." );
				
				// Only a program id of exactly "vacuum" skips the prompt; every other program
				// confirms before the stored code is cleared.
				view.playSoundEffect( android.view.SoundEffectConstants.CLICK );
				
				// No confirmation is needed for vacuum only
				if( sCarWashProgramId.equals( "vacuum" ) == true ) {
					
					// Reset the stored parameters
					resetStoredParameters();
					
					// Return to the screen where the user started the wash code generation 
					( ( TabsActivity ) getActivity() ).displayFragment( "CarWashMemberClubSummary", "", false, null );
				}
				else {
					
					// Display a confirmation prompt to the user before continuing
					AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
						
					// Determine the title and message to display
					String title = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "washCodeFinishedAlertTitle" );
					// Empty style values fall back to the built-in title and message.
					title = title.isEmpty() ? "Finished Your Wash?" : title;
					String message = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "washCodeFinishedAlertMessage" );
					message = message.isEmpty() ? "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code." : message;
					// A light show id overrides both title and message, even when styles provide
					// them.
					String lightShowId = ( parameterDataMap != null && parameterDataMap.get( "com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID" ) != null ) ? parameterDataMap.get( "com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID" ) : "";
					if( lightShowId.isEmpty() == false ) {
						title = "Start Your Light Show?";
						message = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is queued and you are now ready to start your light show inside the car wash.";
					}
					
					// Set the dialog message and buttons
					alertDialog.setTitle( title );
					alertDialog.setMessage( message );
					// No only closes the dialog; the code and stored preferences remain, so the
					// screen still restores them later.
					alertDialog.setButton( AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
						}
					});
					// Yes runs displayNextView, which may start the light show, clears the stored
					// code and navigates away.
					alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
							displayNextView();
						}
					});
					
					alertDialog.show();
				}
			}
		});
		
		thankYou = ( TextView ) view.findViewById( R.id.text_car_wash_member_club_thank_you );
		
		// Setup the gradient or solid Colors for the button
		boolean gradientConfigured = true;
		// Button colours come from the styles as text containing "rgb" and are converted by
		// getColorWithRGB.
		String buttonTopColor = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "buttonEnabledBackgroundColorTopLeft" );
		String buttonBottomColor = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "buttonEnabledBackgroundColorBottomRight" );
		String carwashmembershipButtonColor = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "carWashMembershipButtonColor" );
		// optString turns a JSON null into the text "null", which is why that text counts as unset
		// here along with empty or non-rgb values.
		if( buttonTopColor == null || buttonTopColor.equals( "null" ) || buttonTopColor.isEmpty() || buttonTopColor.indexOf( "rgb" ) < 0 ) {
			gradientConfigured = false;
		}
		if( buttonBottomColor == null || buttonBottomColor.equals( "null" ) || buttonBottomColor.isEmpty() || buttonBottomColor.indexOf( "rgb" ) < 0 ) {
			gradientConfigured = false;
		}
		int[] colors = null;
		// A gradient is built only when both corner colours pass the checks above; if either one
		// fails, the single-colour branch below is tried.
		if( gradientConfigured == true ) {
			colors = new int[] {
					AppManager.getInstance().getColorWithRGB( buttonTopColor ), 
					AppManager.getInstance().getColorWithRGB( buttonBottomColor ) 
			};
		}
		// Order of preference: top-to-bottom gradient, then a solid membership colour, and
		// otherwise the layout's own background stays.
		if( colors != null ) {
			GradientDrawable gd = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, colors );
			// The 8 dp corner radius is converted to pixels so the rounding looks the same on
			// every screen density.
			gd.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue( 8 ) );
			gd.setShape( GradientDrawable.RECTANGLE );
			finishedButton.setBackground( gd );
		}
		else if( carwashmembershipButtonColor.isEmpty() == false && carwashmembershipButtonColor.indexOf( "rgb" ) >= 0 ) {
			int carwashmembershipButtonColorFormatted = AppManager.getInstance().getColorWithRGB( carwashmembershipButtonColor );
			GradientDrawable gd = new GradientDrawable();
			gd.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue( 8 ) );
			gd.setShape( GradientDrawable.RECTANGLE );
			gd.setColor( carwashmembershipButtonColorFormatted );
			finishedButton.setBackground( gd );
		}
		
		// Initialize the view above
		refreshView();
		
		// Only invoke the web service to refresh the code if one has not been previously stored in the app settings
		if( storedWashCode.isEmpty() == true ) {
			
			// Get car wash code using web service
			getCarWashCode( sCarWashProgramId, sCarWashServiceId );
		}
		
		// Display vehicle information if necessary
		String displayVehicleInfo = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "displayMemberWashCodeVehicleInfo" );
		// All four vehicle labels start hidden; getVehicleDetails later shows one pair, either
		// under the barcode or in the main area.
		vehicleMakeModelColor.setVisibility( View.GONE );
		licensePlateNumber.setVisibility( View.GONE );
		vehicleMakeModelColorUnderTopBarcode.setVisibility( View.GONE );
		licensePlateNumberUnderTopBarcode.setVisibility( View.GONE );
		// Only "Y" triggers the vehicle request. For any other value the labels stay hidden and
		// checkSmallScreenLayout finds nothing to fix.
		if( displayVehicleInfo.equals( "Y" ) == true ) {
			getVehicleDetails();
		}
		
		// Trigger animations
		Animation topFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_top_fade_in );
		// One Animation instance is started on both programName and instructions, so the two slide
		// in together.
		Animation leftFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_left_fade_in );
		Animation bottomFadeIn = AnimationUtils.loadAnimation( context, R.anim.slide_in_bottom_fade_in );
		headerImageView.startAnimation( topFadeIn );
		programName.startAnimation( leftFadeIn );
		instructions.startAnimation( leftFadeIn );
		finishedButton.startAnimation( bottomFadeIn );
		
		// Special handling for small screen devices
		final RelativeLayout containerLayout = ( RelativeLayout ) view.findViewById( R.id.container_car_wash_member_club_wash_code );
		// getTop and getBottom are only meaningful after layout, so the overlap check waits for
		// the first global layout pass.
		ViewTreeObserver layoutObserver = containerLayout.getViewTreeObserver();
		layoutObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {	
				
				// The listener removes itself after this call, so later layout passes do not run
				// the check again.
				checkSmallScreenLayout();
				
				// Remove this layout observer since we only need to run the layout check once
				containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener( this );
			}
		});
		
		// Speak the title using TTS if enabled
		String speakTextWashCode = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "speakTextMemberWashRedemptionWashCode" );
		// Spoken only when the styles supply text; an empty value stays silent.
		if( speakTextWashCode.isEmpty() == false ) {
			AppManager.getInstance().speakText( speakTextWashCode );
		}
	}
	
	/**
	 * On first display this follows onViewCreated, so refreshView runs a second time here, and it
	 * runs again each time the fragment becomes visible.
	 */
	public void onStart() {
		Log.i( "INFO", "Inside CarWashMemberClubWashCodeFragment onStart..." );
		
		super.onStart();
		
		// Update the view
		refreshView();
		
		// Increase the screen brightness if we are displaying a barcode
		WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
		// The brightness is saved before any override, so onStop can put back exactly what the
		// window had.
		currentScreenBrightness = layoutParams.screenBrightness;
		String displayBarcode = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "displayWashBarcode" );
		if( displayBarcode.isEmpty() == false && displayBarcode.equals( "Y" ) == true ) {
			// 1.0 is full brightness, which helps a scanner read the barcode from the screen.
			layoutParams.screenBrightness = 1.0f;
			getActivity().getWindow().setAttributes( layoutParams );
		}
	}
	
	/**
	 * Writes the saved brightness back whether or not onStart raised it; when nothing was raised
	 * this simply writes the same value again.
	 */
	public void onStop() {
		Log.i( "INFO", "Inside CarWashMemberClubWashCodeFragment onStop..." );
		
		super.onStop();
		
		// Reset screen brightness back to its previous value
		WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
		layoutParams.screenBrightness = currentScreenBrightness;
		getActivity().getWindow().setAttributes( layoutParams );
	}
	
	/**
	 * After context is null, network callbacks that arrive late either use the activity or skip
	 * their work, and cancelling the timer stops further status requests.
	 */
	public void onDetach() {
		Log.i( "INFO", "Inside CarWashMemberClubWashCodeFragment onDetach..." );
		
		super.onDetach();
		
		context = null;
		
		// Stop the status check timer
		stopStatusCheckTimer();
	}
	
	// Write the program, wash code and barcode to the on-screen views
	private void refreshView() {
		
		// Fills every field-driven view and shows any alerts the current state calls for. It is
		// called from onViewCreated, onStart and after a fetch, so each call can load the barcode
		// and show alerts again.
		Log.i( "INFO", "Refresh View..." );
		
		// Builds the program label, for example program "Deluxe" with extras "Wax" and "Tire
		// Shine" gives "Deluxe (+ Wax, Tire Shine)"; with no extras it is just "Deluxe".
		String programAndExtrasString = "";
		if( selectedCarWashExtras.isEmpty() == false ) {			
			ArrayList<String> selectedCarWashExtraNames = new ArrayList<String>();
			for( CarWashExtraItem carWashExtraItem : selectedCarWashExtras ) {
				selectedCarWashExtraNames.add( carWashExtraItem.getExtraName() );
			}			
			programAndExtrasString = TextUtils.join( ", ", selectedCarWashExtraNames );
		}
		programAndExtrasString = programAndExtrasString.isEmpty() ? sCarWashProgramName : sCarWashProgramName+" (+ "+programAndExtrasString+")";
		programName.setText( programAndExtrasString );
		
		washCodeValue.setText( sWashCode );
		
		// Set and potentially resize the barcode image on the top of the screen if enabled
		String displayBarcode = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "displayWashBarcode" );
		// The image is requested only when the barcode is enabled and a value exists, so a
		// restored or placeholder state without a barcode value leaves the view as it is.
		if( displayBarcode.isEmpty() == false && displayBarcode.equals( "Y" ) == true && sBarcodeValue.isEmpty() == false ) {
			
			// Load image using either a QR code or linear barcode URL pattern
			try {
				// The barcode value is URL-encoded, and an encoding exception is caught below with
				// only a log entry. A "qrcode" type swaps in the QR service URL, which uses the
				// app id instead of size parameters.
				String barcodeImageUrl = "https://www.washplatform.example/lib/barcode/barcode.php?text="+URLEncoder.encode( sBarcodeValue, "UTF-8" )+"&size=100&orientation=horizontal&codetype="+sBarcodeType+"&sizefactor=5";
				if( sBarcodeType.equals( "qrcode" ) ) {
					barcodeImageUrl = "https://www.washplatform.example/lib/qrcode/getqrcode.php?appid="+AppManager.getInstance().getAppId()+"&code="+URLEncoder.encode( sBarcodeValue, "UTF-8" );
				}
				Log.i( "INFO", "Barcode Image URL ["+barcodeImageUrl+"]" );
				final int placeholderImageResourceId = R.drawable.barcode_image_loading;
				// The placeholder shows while the image downloads; the callback resizes the view
				// only after a successful load.
				Picasso.with( context ).load( barcodeImageUrl ).placeholder( placeholderImageResourceId ).into( barcodeImageViewTopScreen, new Callback() {
					
					public void onSuccess() {
						Log.i( "INFO", "Barcode Image Load Callback Success" );

						// Example: a screen 1080 px wide with "0.6" gives a width of 648 px, and
						// for QR codes a height of 648 px as well. Values of 0.9 or more keep the
						// layout's own size.
						if( Double.valueOf( sBarcodePercentWidth ) < Double.valueOf( "0.9" ) ) {
									
							// Fit the image so that it is dynamically set to the set percent width of the container
							DisplayMetrics metrics = new DisplayMetrics();
							getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );
							int maxBoundingBoxWidth = metrics.widthPixels;
							// The bounding box height equals the width so a QR code stays square;
							// linear barcodes change only in width.
							int maxBoundingBoxHeight = maxBoundingBoxWidth;
							int updatedBoundingBoxWidth = ( int ) ( maxBoundingBoxWidth * Double.valueOf( sBarcodePercentWidth ) );
							int updatedBoundingBoxHeight = ( int ) ( maxBoundingBoxHeight * Double.valueOf( sBarcodePercentWidth ) );
							Log.i( "INFO", "Barcode Image... Window Width ["+maxBoundingBoxWidth+"], Full Screen Percentage ["+sBarcodePercentWidth+"], Updated Width ["+updatedBoundingBoxWidth+"]" );
							barcodeImageViewTopScreen.getLayoutParams().width = updatedBoundingBoxWidth;
							if( sBarcodeType.equals( "qrcode" ) == true ) {
								barcodeImageViewTopScreen.getLayoutParams().height = updatedBoundingBoxHeight;
							}
							// requestLayout is needed because changing the LayoutParams fields
							// directly does not trigger a new layout pass.
							barcodeImageViewTopScreen.requestLayout();
						}
					}
					
					public void onError() {
						Log.i( "INFO", "Barcode Image Load Callback Error" );
					}
				});
			}
			catch( Exception exception ) {
				Log.e( "ERROR", "Exception Occurred... Message ["+exception.getMessage()+"]" );
			}
		}
		Log.i( "INFO", "Display Barcode ["+displayBarcode+"], Barcode Value ["+sBarcodeValue+"]" );
		
		// Configure the button label based on the action type
		HashMap<String, String> parameterDataMap = ( HashMap<String, String> ) getArguments().getSerializable( "BUNDLE_PARAMETERS_MAP" );
		// While a preauthorization is pending, the label depends on the time charge flag and the
		// button is disabled. Without one, a light show id sets its own label; otherwise the
		// existing text is kept.
		String lightShowId = ( parameterDataMap != null && parameterDataMap.get( "com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID" ) != null ) ? parameterDataMap.get( "com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID" ) : "";
		boolean canCharge = sPreAuthorizationTransactionId.isEmpty() == false;
		if( canCharge == true ) {
			if( parameterDataMap != null && "Y".equals( parameterDataMap.get( "com.zenvemex.AllPaws.KEY_TIME_CHARGE" ) ) ) {
				finishedButton.setText( "Show Phone to Cashier" );
			}
			else {
				finishedButton.setText( "Start Cleaning" );
			}		
		}
		else if( lightShowId.isEmpty() == false ) {
			finishedButton.setText( "Start Light Show" );
		}
		// processTransactionStatusUpdate is what re-enables the button once the transaction
		// completes.
		finishedButton.setEnabled( !canCharge );
		
		// Configure and potentially display a notification if the generated wash code is outdated, or not relevant
		if( washCodeTimestampUTC > 0L ) {
			
			washCodeTimestamp.setVisibility( View.VISIBLE );
			
			// 6 × 60 × 60 × 1000 = 21,600,000 ms. For example, a code created at 08:00 shows the
			// old code alert from 14:00 onwards.
			final long allowShowAlertTimestamp = 21600000L; // 6 hours (ms)
			
			// Formatted in the device's default locale and time zone, for example "3 Mar 2024 at
			// 2:05 PM".
			SimpleDateFormat dateFormat = new SimpleDateFormat( "d MMM yyyy 'at' h:mm a" );
			String formattedWashCodeTimestamp = dateFormat.format( new Date( Long.valueOf( washCodeTimestampUTC ) ) );
			washCodeTimestamp.setText( "Created on "+formattedWashCodeTimestamp );
			
			// The long timestamp is promoted to double for this comparison.
			double currentTimestampMilliseconds = ( double ) System.currentTimeMillis();
			if( currentTimestampMilliseconds > ( washCodeTimestampUTC + allowShowAlertTimestamp ) ) {
			
				// Display an alert to the user, informing them that the wash code is likely a code that was used in the past
				AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
				alertDialog.setTitle( "Old Wash Code Alert" );
				String message = "The wash code displayed on this screen was generated on "+formattedWashCodeTimestamp+"."+
						"\n\n"+
						"If this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.";
				alertDialog.setMessage( message );
				alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
			
			Log.i( "INFO", "Wash Code Generated Timestamp ["+washCodeTimestampUTC+"], Current Timestamp ["+currentTimestampMilliseconds+"]" );
		}
		else {
			// Hidden while no timestamp is known, which is the case before the first fetch
			// returns.
			washCodeTimestamp.setVisibility( View.GONE );
		}
		
		// Display the configured message if the wash club limit has been reached
		if( sLimitReached.equals( "Y" ) == true ) {
			
			String enabled = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "washClubLimitReachedMessageEnabled" );
			String message = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "washClubLimitReachedMessageText" );
			// The message appears only when the styles both enable it with "Y" and provide
			// non-empty text.
			if( enabled.isEmpty() == false && enabled.equals( "Y" ) == true && message.isEmpty() == false ) {
		
				// Display an alert to the user with the limit reached message
				AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
				alertDialog.setTitle( "Wash Code Alert" );
				alertDialog.setMessage( message );
				alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
	}
	
	/**
	 * Hides the thank-you text when the code and the vehicle label would overlap. For example, a
	 * code bottom of 820 and a label top of 790 counts as overlap. Positions come from getTop and
	 * getBottom, which are relative to each view's parent.
	 */
	private void checkSmallScreenLayout() {
		
		Log.i( "INFO", "Check Small Screen Layout..." );
		
		int vehicleMakeModelColorLabelTopY = vehicleMakeModelColor.getTop();
		int washCodeBottomY = washCodeValue.getBottom();
		Log.i( "INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y ["+vehicleMakeModelColorLabelTopY+"], Wash Code Bottom Y ["+washCodeBottomY+"]" );
		
		// If the wash code label overlaps the visible vehicle details label, remove the thank you text label to fix layout issues
		if( washCodeBottomY > vehicleMakeModelColorLabelTopY && vehicleMakeModelColor.getVisibility() == View.VISIBLE ) {
			// The thank-you text is never made visible again here, so once hidden it stays hidden
			// for this view.
			thankYou.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Shared end point for the Yes button and the transaction complete dialog.
	 */
	private void displayNextView() {
		
		Log.i( "INFO", "Display Next View..." );
	
		// Activate the light show if one is associated with this wash
		HashMap<String, String> parameterDataMap = ( HashMap<String, String> ) getArguments().getSerializable( "BUNDLE_PARAMETERS_MAP" );
		String lightShowId = ( parameterDataMap != null && parameterDataMap.get( "com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID" ) != null ) ? parameterDataMap.get( "com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID" ) : "";
		// The light show request is only queued, so navigation below does not wait for it to
		// finish.
		if( lightShowId.isEmpty() == false ) {
			activateLightShow();
		}
		
		// Reset the stored parameters
		resetStoredParameters();
		
		// Return to the screen where the user started the wash code redemption 
		( ( TabsActivity ) getActivity() ).displayFragment( "CarWashMemberClubSummary", "", false, null );
	}
	
	/**
	 * Blanks every key that the success path of getCarWashCode writes, leaving the review counters
	 * alone, so the next onViewCreated finds no code and fetches a new one.
	 */
	private void resetStoredParameters() {
		
		Log.i( "INFO", "Reset Stored Parameters" );
		
		SharedPreferences preferences = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_BARCODE", "" );
		preferencesEditor.putLong( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0 );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_TRANSACTION_ID", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_POS_TYPE", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", "" );
		preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "" );
		// commit writes synchronously, so the preferences are already cleared before the caller
		// navigates away.
		preferencesEditor.commit(); 
	}
	
	/**
	 * This can be reached from a network callback after onDetach has set context to null. It falls
	 * back to the activity, and shows nothing if neither is available.
	 */
	private void displayWashCodeErrorAlert( String message ) {
		
		Log.i( "INFO", "Display Wash Code Error Alert ["+message+"]" );
		
		// Use the fragment context, falling back to the activity, or skip the alert if neither is available
		Context alertContext = context;
		if( context == null ) {
			if( getActivity() == null ) {
				return;
			}
			else {				
				alertContext = getActivity();
			}
		}
		
		// Display an error message to the user
		AlertDialog alertDialog = new AlertDialog.Builder( alertContext ).create();
		alertDialog.setTitle( "Oops!" );
		String errorMessage = message;
		alertDialog.setMessage( errorMessage );
		// Cancel returns to the summary screen only while the fragment still has an activity to
		// navigate with.
		alertDialog.setButton( AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
				if( getActivity() != null ) {
					( ( TabsActivity ) getActivity() ).displayFragment( "CarWashMemberClubSummary", "", false, null );
				}
			}
		});
		alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
				contactSupport();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * An "email" contact method opens an email chooser for the configured address. Any other
	 * value, including empty, opens the dialer with the configured number, which lets the user
	 * confirm the call rather than placing it.
	 */
	private void contactSupport() {
		
		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "contactUsMethod" );
		
		Log.i( "INFO", "Contact Support ["+contactUsMethod+"]" );
		
		if( contactUsMethod.isEmpty() == false && contactUsMethod.equals( "email" ) ) {
			
			// Grab the email address to display on the screen
			String emailAddress = AppManager.getInstance().appContent.optJSONObject( "contact" ).optString( "emailAddress" );
			
			// Open the email compose view
			Intent intent = new Intent( Intent.ACTION_SEND );
			intent.setType( "text/email" );
			intent.putExtra( Intent.EXTRA_EMAIL, new String[] { emailAddress } );
			// The leading blank lines leave room for the user's own text above the device details.
			String additionalTechnicalInformation = "\n\n\n\n\n\n\n\n\n\n\n\n"+
								"-------------------------------------\n"+
				                "To help us debug issues:\n"+
				                Build.MANUFACTURER+" "+Build.MODEL+
				                ", Android OS "+Build.VERSION.RELEASE+
				                ", v1.2";
			intent.putExtra( Intent.EXTRA_TEXT, additionalTechnicalInformation );
			startActivity( Intent.createChooser( intent, "Send Email" ) );
		}
		else {
			
			// Grab the phone number to display on the screen
			String phoneNumber = AppManager.getInstance().appContent.optJSONObject( "contact" ).optString( "phoneNumber" );
			
			// Dial the phone number
			Intent intent = new Intent( Intent.ACTION_DIAL );
			intent.setData( Uri.parse( "tel:" + phoneNumber ) );
			startActivity( intent );
		}
	}
	
	/**
	 * The first tick fires 1500 ms after scheduling and then every 1500 ms on the Timer's
	 * background thread. Each tick queues a new request whether or not earlier ones have answered.
	 * Calls made while a timer exists do nothing.
	 */
	private void setupStatusCheckTimer() {
		
		Log.i( "INFO", "Setup Status Check Timer" );
		
		if( timer == null ) {
			
			// Create the timer object
			timer = new Timer();
			
			// Define how the timer will behave
			TimerTask timerTask = new TimerTask() {
				public void run() {						
					getTransactionStatus();
				}
			};
			
			// Start the timer to trigger the event on the specified interval
			int timerIntervalMilliseconds = 1500;
			// With this schedule overload, each interval is measured from when the previous run
			// actually started.
			timer.schedule( timerTask, timerIntervalMilliseconds, timerIntervalMilliseconds );
		}
	}
	
	/**
	 * Cancelling discards pending ticks. Nulling the field lets setupStatusCheckTimer create a
	 * fresh timer and tells processTransactionStatusUpdate that polling has ended.
	 */
	private void stopStatusCheckTimer() {
		
		Log.i( "INFO", "Stop Status Check Timer" );
		
		if( timer != null ) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Responses can arrive from several queued requests. Because they run one at a time on the UI
	 * thread, and the first complete one sets timer to null, only that first one shows the dialog.
	 */
	private void processTransactionStatusUpdate( final JSONObject jsonResponse ) {
		
		Log.i( "INFO", "Process Transaction Status Update" );
		
		// Execute on the UI thread
		if( getActivity() != null ) {
			
			getActivity().runOnUiThread( new Runnable() {
				public void run() {

					Log.i( "INFO", "UI Thread Run Method" );

					// See if the transaction is complete
					boolean transactionComplete = jsonResponse.optString( "transactionComplete" ).equals( "Y" );
					if( transactionComplete == true && timer != null ) {
						
						// Greet the user by first name if it is known
						String userFirstName = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE ).getString( "com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "" );
						// The first name comes from shared preferences; an empty name gives the
						// greeting without a name.
						String alertMessage = ( userFirstName.isEmpty() == false ) ? "Your member wash is now complete. Thank you for your visit, "+userFirstName+"!" : "Your member wash is now complete. Thank you for your visit!";
						
						// Display the alert dialog
						AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
						alertDialog.setTitle( "Transaction Complete!" );													
						alertDialog.setMessage( alertMessage );
						alertDialog.setButton( AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which ) {
								dialog.dismiss();
								// OK leads to the same exit as the Finished confirmation.
								displayNextView();
							}
						});
						alertDialog.show();
						
						// Stop the timer
						stopStatusCheckTimer();
						
						// Reset the finished button label
						finishedButton.setText( "Finished" );
						// Re-enabled with the plain label so the user can also leave through
						// Finished.
						finishedButton.setEnabled( true );
					}
				}
			});
		}
	}
	
	/**
	 * Expects non-null arguments here. Apart from the e-mail address, values are appended without
	 * URL encoding, and a missing map entry is sent as the text "null".
	 */
	private void getCarWashCode( String programId, String serviceId ) {

		// Sends one GET request; the response listener updates the fields, refreshes the view, may
		// start polling, and stores everything in preferences.
		Log.i( "INFO", "Get Car Wash Code... Program ID ["+programId+"], Service ID ["+serviceId+"]" );
		
		// Get the user's e-mail address from the app settings
		SharedPreferences preferences = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
		// Both default to empty strings when unset, and are sent that way.
		String emailAddress = preferences.getString( "com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "" );
		String locationId = preferences.getString( "com.zenvemex.AllPaws.KEY_LOCATION_ID", "" );
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
		// Only the device's local date is sent, for example "2024-03-03".
		String localTimeString = dateFormat.format( new Date() );
		HashMap<String, String> parameterDataMap = ( HashMap<String, String> ) getArguments().getSerializable( "BUNDLE_PARAMETERS_MAP" );
		String subscriptionId = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID" );
		String vehiclePlanId = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_ID" );
		String vehiclePlanEmailAddress = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_EMAIL_ADDRESS" );
		String vehicleId = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_VEHICLE_ID" );
		String allowPreAuthorizationTopUpAmount = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_PRE_AUTHORIZATION_AMOUNT" );
		String discountClub = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB" );
		String discountClubOrderId = parameterDataMap.get( "com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID" );
		// Only the extras order id gets an empty string fallback when its key is missing.
		String extrasOrderId = ( parameterDataMap.get( "com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID" ) != null ) ? parameterDataMap.get( "com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID" ) : "";
		
		// Use the vehicle e-mail address for this request (instead of the user e-mail address), if a vehicle is associated with it and the style is enabled
		String linkedAccountsEnabled = ( AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "washClubLinkedAccountsEnabled" ).isEmpty() == true ) ? "N" : AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "washClubLinkedAccountsEnabled" );
		if( linkedAccountsEnabled.equals( "Y" ) == true ) {
			if( vehiclePlanEmailAddress != null ) {
				if( vehiclePlanEmailAddress.isEmpty() == false ) {
					emailAddress = vehiclePlanEmailAddress;
				}
			}
		}
		
		// Grab the unique device ID of the current user's device
		String uniqueDeviceId = AppManager.getInstance().getDeviceId_2();
				   
		// Initialize the web service request URL
		String url = "https://www.washplatform.example/ws/mobile/getcarwashcodemember.php?" +
				     "appid=" + AppManager.getInstance().getAppId() +
				     "&locationid="+locationId+
		             "&email="+Uri.encode( emailAddress )+  
				     "&programid="+programId+
				     "&serviceid="+serviceId+
				     "&localtime="+localTimeString+
				     "&planid="+subscriptionId+
				     "&vehicleid="+vehicleId+
				     "&preauthamount="+allowPreAuthorizationTopUpAmount+
				     "&discountclub="+discountClub+
				     "&discountcluborderid="+discountClubOrderId+
				     "&vehicleplanid="+vehiclePlanId+
				     "&extrasorderid="+extrasOrderId+
				     "&deviceid="+uniqueDeviceId;
		
        // Initialize the response and error listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        	// Handles both error and success bodies; a response missing any expected key ends in
        	// the catch below with only a log entry, so the placeholder stays on screen.
        	public void onResponse( JSONObject jsonResponse ) {
        		
        		Log.i( "INFO", "Web Service Response (Get Car Wash Code) = ["+jsonResponse.toString()+"]" );
 
        		try {
        			
        			// See if there was an error
        			boolean error = jsonResponse.getBoolean( "error" );
        			if( error == true ) {
        				String errorMessage = jsonResponse.getString( "errorMessage" );
        				// Server-reported errors use the same dialog as network failures, with the
        				// server's message text.
        				displayWashCodeErrorAlert( errorMessage );
        			}
        			else {

        				// Parse the success response
            			final String washCode = jsonResponse.getString( "washCode" );
            			final String barcodeValue = jsonResponse.getString( "barcodeValue" );
            			final String transactionId = jsonResponse.getString( "transactionId" );
            			final String limitReached = jsonResponse.getString( "limitReached" );
   			       			         			
            			// Refresh on the UI thread if it exists
            			if( getActivity() != null ) {
        					getActivity().runOnUiThread( new Runnable() {
        						public void run() {
        							Log.i( "INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]" );
        	        				sWashCode = washCode;
        	        				sBarcodeValue = barcodeValue;
        	        				sPreAuthorizationTransactionId = transactionId;
        	        				sLimitReached = limitReached;
        	        				washCodeTimestampUTC = System.currentTimeMillis();
        	        				refreshView();
        						}        					
        					});
            			}
            			// Refresh directly if there is no activity
            			else {
        					Log.i( "INFO", "Update Wash Code Value ["+washCode+"], Barcode Value ["+barcodeValue+"]" );
	        				sWashCode = washCode;
	        				sBarcodeValue = barcodeValue;
	        				sPreAuthorizationTransactionId = transactionId;
	        				sLimitReached = limitReached;
	        				washCodeTimestampUTC = System.currentTimeMillis();
	        				refreshView();            				
            			}
            				
        				// Start the status check only if a preauthorization transaction ID is sent back
        				if( sPreAuthorizationTransactionId.isEmpty() == false && context != null ) {
        					setupStatusCheckTimer();
        				}
        				
        				// Store the retrieved code to a preference so it is displayed if the activity/fragment stops
        				HashMap<String, String> parameterDataMap = ( HashMap<String, String> ) getArguments().getSerializable( "BUNDLE_PARAMETERS_MAP" );
        				// Extras are stored as the raw serialized string from the arguments, the
        				// same form deserializeCarWashExtras reads back.
        				String programExtrasString = ( parameterDataMap.get( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS" ) == null ) ? "" : parameterDataMap.get( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS" );
        				SharedPreferences preferences = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        				SharedPreferences.Editor preferencesEditor = preferences.edit();
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE", washCode );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_BARCODE", barcodeValue );
        				preferencesEditor.putLong( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", sCarWashServiceId );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS", programExtrasString );
        				preferencesEditor.putString( "com.zenvemex.AllPaws.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", vehicleId );		
        				
        				// Increase the custom review prompt counters (Yelp and Google)
        				if( sCarWashProgramId.contains( "vacuum" ) == false ) {
        					preferencesEditor.putInt( "com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", preferences.getInt( "com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0 ) + 1 );
        					preferencesEditor.putInt( "com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", preferences.getInt( "com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0 ) + 1 );
        				}
        				
        				// commit writes synchronously; its boolean result is not checked.
        				preferencesEditor.commit();  
        			}
            	} catch( JSONException jsonException ) {
            		Log.e( "ERROR", "Exception Occurred... Message ["+jsonException.getMessage()+"]" );
            	}
        	}
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
        	public void onErrorResponse( VolleyError volleyError ) {
        		Log.i( "INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message ["+volleyError.getMessage()+"]" );
        		// Network failures show a fixed message with the same Cancel and Contact Support
        		// choices.
        		displayWashCodeErrorAlert( "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists." );
        	}
        };       		
        // A null body makes this a GET request; every request in this class sends the access token
        // header.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( url, null, responseListener, errorListener ) {
        	public Map< String, String> getHeaders() throws AuthFailureError {
        		Map<String, String> params = new HashMap<String, String>();
        		params.put( "X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken() );
        		return params;
        	}
        };    
        
        // Send the web service request
        jsonObjectRequest.setShouldCache( false );
        // A retry count of -1 means Volley makes no second attempt after a failure or timeout.
        jsonObjectRequest.setRetryPolicy( new DefaultRetryPolicy( 0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        // Queuing returns immediately; the listeners above run later.
        AppManager.getInstance().httpRequestQueue.add( jsonObjectRequest );
		
		Log.i( "INFO", "Invoked Web Service at URL ["+url+"]" );
	}
	
	/**
	 * Called from each timer tick. It posts the transaction id and hands each response to
	 * processTransactionStatusUpdate; errors are only logged, and the next tick tries again.
	 */
	private void getTransactionStatus() {
		
		Log.i( "INFO", "Get Transaction Status" );
		
		// Build the POST parameters the web service will be needing
		Map<String, String> postParameters = new HashMap<String, String>();
		// The id is read from the field on every tick.
		postParameters.put( "id", sPreAuthorizationTransactionId );
		// A non-null JSON body makes this JsonObjectRequest a POST.
		JSONObject postParametersJsonObject = new JSONObject( postParameters );
		
		String url = "https://www.washplatform.example/ws/exacta/gettransactionstatus.php";
				   
        // Initialize the response and error listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        	public void onResponse( JSONObject jsonResponse ) {
        		Log.i( "INFO", "Web Service Response (Get Transaction Status) = ["+jsonResponse.toString()+"]" );
        		processTransactionStatusUpdate( jsonResponse );
        	}
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
        	public void onErrorResponse( VolleyError volleyError ) {
        		Log.i( "INFO", "Error in Web Service Response (Get Transaction Status)... Error Message ["+volleyError.getMessage()+"]" );
        	}
        };       		
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( url, postParametersJsonObject, responseListener, errorListener ) {
        	public Map< String, String> getHeaders() throws AuthFailureError {
        		Map<String, String> params = new HashMap<String, String>();
        		params.put( "X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken() );
        		return params;
        	}
        };    
        
        // Send the web service request
        jsonObjectRequest.setShouldCache( false );
        // No retries, so a failed attempt simply waits for the next timer tick.
        jsonObjectRequest.setRetryPolicy( new DefaultRetryPolicy( 0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        AppManager.getInstance().httpRequestQueue.add( jsonObjectRequest );
		
		Log.i( "INFO", "Invoked Web Service at URL ["+url+"], Post Parameters ["+postParameters.toString()+"]" );
	}
	
	/**
	 * Fetches make, model, colour and plate for sVehicleId with a GET request and fills one pair
	 * of vehicle labels.
	 */
	private void getVehicleDetails() {
		
		Log.i( "INFO", "Get Vehicle Details... Vehicle ID ["+sVehicleId+"]" );
						   
		// Initialize the web service request URL
		String url = "https://www.washplatform.example/ws/mobile/getvehicledetails.php?"+
		             "id="+sVehicleId;
		
        // Initialize the response and error listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        	public void onResponse( JSONObject jsonResponse ) {
        		
        		Log.i( "INFO", "Web Service Response (Get Vehicle Details) = ["+jsonResponse.toString()+"]" );
 
        		try {
        			
        			// Parse the success response
					String sMake = jsonResponse.getString( "make" );
					String sModel = jsonResponse.getString( "model" );
					String sColor = jsonResponse.getString( "color" );
					String sLicensePlateNumber = jsonResponse.getString( "licensePlateNumber" );  
					String sLicensePlateStateCode = jsonResponse.getString( "licensePlateStateCode" );
			           						
					Log.i( "INFO", "Make ["+sMake+"], Model ["+sModel+"], Color ["+sColor+"], License Plate Number ["+sLicensePlateNumber+"], State Code ["+sLicensePlateStateCode+"]" );
					
					// Refresh on the UI thread if it exists
					if( getActivity() != null ) {
						getActivity().runOnUiThread( new Runnable() {
							public void run() {
								
								Log.i( "INFO", "UI Thread Run Method" );
								
								// Determine where vehicle info should be displayed
								String displayMemberWashCodeVehicleInfoUnderBarcode = AppManager.getInstance().appContent.optJSONObject( "styles" ).optString( "displayMemberWashCodeVehicleInfoUnderBarcode" );
								
								// Get the text to display in each label
								String licensePlateNumberString = "Plate # "+( ( sLicensePlateStateCode.isEmpty() == true ) ? sLicensePlateNumber : sLicensePlateNumber+" ("+sLicensePlateStateCode+")" );
								// Parts are joined with single spaces, so an empty part leaves a
								// double space.
								String vehicleMakeModelColorString = sMake+" "+sModel+" "+sColor;
								
								// Set the label for the vehicle make, model and color
								if( displayMemberWashCodeVehicleInfoUnderBarcode.equals( "Y" ) ) {
									licensePlateNumberUnderTopBarcode.setVisibility( View.VISIBLE );
									licensePlateNumberUnderTopBarcode.setText( licensePlateNumberString );
									vehicleMakeModelColorUnderTopBarcode.setVisibility( View.VISIBLE );
									vehicleMakeModelColorUnderTopBarcode.setText( vehicleMakeModelColorString );
								}
								else {
									licensePlateNumber.setVisibility( View.VISIBLE );
									licensePlateNumber.setText( licensePlateNumberString );
									vehicleMakeModelColor.setVisibility( View.VISIBLE );
									vehicleMakeModelColor.setText( vehicleMakeModelColorString );
								}
								
								 // The check runs again because the labels only just became
								 // visible; when they sit under the barcode, vehicleMakeModelColor
								 // stays GONE and the check changes nothing.
								 checkSmallScreenLayout();
							}
						});
					}
		        	
	        	} catch( JSONException jsonException ) {
	        		Log.e( "ERROR", "Exception Occurred... Message ["+jsonException.getMessage()+"]" );
        		}
        	}
        };
        // Failures are only logged and the vehicle labels stay hidden.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
        	public void onErrorResponse( VolleyError volleyError ) {
        		Log.i( "INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message ["+volleyError.getMessage()+"]" );
        	}
        };       		
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( url, null, responseListener, errorListener ) {
        	public Map< String, String> getHeaders() throws AuthFailureError {
        		Map<String, String> params = new HashMap<String, String>();
        		params.put( "X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken() );
        		return params;
        	}
        };    
        
        // Send the web service request
        jsonObjectRequest.setShouldCache( false );
        // No retry policy is set here, so Volley's default policy applies, unlike the other
        // requests in this class.
        AppManager.getInstance().httpRequestQueue.add( jsonObjectRequest );
		
		Log.i( "INFO", "Invoked Web Service at URL ["+url+"]" );
	}
	
	/**
	 * Posts the app id, user email, current wash code and light show id. The response is only
	 * logged, so the caller's navigation does not depend on it.
	 */
	private void activateLightShow() {
		
		Log.i( "INFO", "Activate Light Show" );
		
		HashMap<String, String> parameterDataMap = ( HashMap<String, String> ) getArguments().getSerializable( "BUNDLE_PARAMETERS_MAP" );
		String lightShowId = ( parameterDataMap != null && parameterDataMap.get( "com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID" ) != null ) ? parameterDataMap.get( "com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID" ) : "";
		
		// Grab the user's e-mail address
		SharedPreferences settings = AppManager.getInstance().getSharedPreferences( "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
		// The user's own address is used here, even when getCarWashCode sent a linked vehicle plan
		// address.
		String emailAddress = settings.getString( "com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "" );
		
		// Build the POST parameters the web service will be needing
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put( "appid", AppManager.getInstance().getAppId() );
		postParameters.put( "email", emailAddress );
		postParameters.put( "washcode", sWashCode );
		postParameters.put( "lightshowid", lightShowId );
		JSONObject postParametersJsonObject = new JSONObject( postParameters );
		
		// Initialize the endpoint URL
		String url = "https://www.washplatform.example/ws/mobile/activatelightshow.php";
				   
        // Initialize the response and error listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        	public void onResponse( JSONObject jsonResponse ) {
        		Log.i( "INFO", "Web Service Response (Activate Light Show) = ["+jsonResponse.toString()+"]" );
        	}
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
        	public void onErrorResponse( VolleyError volleyError ) {
        		Log.i( "INFO", "Error in Web Service Response (Activate Light Show)... Error Message ["+volleyError.getMessage()+"]" );
        	}
        };       		
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( url, postParametersJsonObject, responseListener, errorListener ) {
        	public Map< String, String> getHeaders() throws AuthFailureError {
        		Map<String, String> params = new HashMap<String, String>();
        		params.put( "X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken() );
        		return params;
        	}
        };      
        
        // Send the web service request
        jsonObjectRequest.setShouldCache( false );
        // No retries, so a failed activation is not sent again.
        jsonObjectRequest.setRetryPolicy( new DefaultRetryPolicy( 0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        AppManager.getInstance().httpRequestQueue.add( jsonObjectRequest );		
		
		Log.i( "INFO", "Invoked Web Service at URL ["+url+"], Post Parameters ["+postParameters.toString()+"]" );
	}
}
