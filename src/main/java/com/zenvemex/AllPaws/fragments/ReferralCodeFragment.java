/*
 * Shows the signed-in user's referral code and lets them copy it or send invitations by email,
 * SMS, or share links. onViewCreated first checks the logged-in flag in shared preferences. If it
 * is off, control passes to the account overview fragment along with this fragment's id, title and
 * back-button flag. Otherwise the views are styled and wired from the shared appContent JSON, and
 * refreshView then fills in the code and builds the invite messages that the click listeners read
 * later. A receiver registered from onStart to onStop runs refreshView again when app content
 * arrives for the referral-code source, which refreshView itself requests while the code is still
 * the five-dot value.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are filled in during onViewCreated and refreshView. The invite messages stay null
 * until refreshView has run, so the share listeners depend on it being called at the end of setup.
 */
public class ReferralCodeFragment extends Fragment {
	
	/**
	 * Set by either onAttach overload and cleared in onDetach. It is used for the toast, the gift
	 * image load and back-button styling.
	 */
	Context context = null;
	FrameLayout frameLayout = null;
	TextView referralCode = null;
	/**
	 * Assigned in onViewCreated before refreshView runs, because every invite message and the
	 * clipboard label include the app name.
	 */
	String sAppName = null;
	/**
	 * Each of these messages is rebuilt on every refreshView, so a later content refresh replaces
	 * the text that the share buttons send.
	 */
	String emailInviteMessage = null;
	String smsInviteMessage = null;
	String facebookInviteMessage = null;
	String twitterInviteMessage = null;
	String whatsAppInviteMessage = null;
	/**
	 * A new receiver instance is created in each onStart, and the same instance is unregistered in
	 * onStop, so the two calls must stay paired.
	 */
	BroadcastReceiver broadcastReceiver;
	
	public ReferralCodeFragment() {
	}
	
	/**
	 * Both overloads route to onAttachToContext, so context is set whichever one the platform
	 * calls. If both are called, the same context is simply stored again.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i("INFO", "Inside ReferralCodeFragment onStart...");
		// Registering in onStart and unregistering in onStop means refresh broadcasts are only
		// handled while the fragment is started.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED");
		this.broadcastReceiver = new ReferralCodeFragmentReceiver(this);
		getActivity().registerReceiver(this.broadcastReceiver, filter);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i("INFO", "Inside ReferralCodeFragment onStop...");
		getActivity().unregisterReceiver(this.broadcastReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");
		return layoutInflater.inflate(R.layout.fragment_referral_code, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");
		try {
			SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			boolean bUserLoggedIn = preferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
			
			// These arguments must be supplied by whoever creates the fragment. They are needed
			// both for the login redirect and for the title and back button below.
			String fragmentId = getArguments().getString("FRAGMENT_ID");
			String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
			// When the user is not logged in, none of the views below are wired. Instead, the map
			// passes this fragment's id and title, plus the back-button flag encoded as "Y" or
			// "N", to displayFragment, together with localized texts for the account screens.
			if (!bUserLoggedIn) {
				// Redirect to Account Overview for Login.
				HashMap<String, String> settingsMap = new HashMap<String, String>();
				settingsMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
				settingsMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
				settingsMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", bIncludeBackButton ? "Y" : "N");
				settingsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_YOUR_BONUS_AWAITS"));
				settingsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));
				settingsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_MEMBER_SIGN_UP"));
				settingsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));
				settingsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
				((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, settingsMap);
				return;
			}
			
			// Get Background Image View URL.
			final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
			// This ImageView is never added to the layout. It only serves as a Picasso target, and
			// on success its drawable becomes the frame's background. On error the frame keeps the
			// background from its layout.
			final ImageView backgroundImage = new ImageView(view.getContext());
			
			// Get Frame Layout.
			frameLayout = (FrameLayout)view.findViewById(R.id.fragment_referral_code_container);
			
			// Load Background Image View URL with Picasso Library.
			RequestCreator requestCreator = Picasso.with(view.getContext()).load(backgroundImageUrl);
			requestCreator.into(backgroundImage, new Callback() {
				@Override
				public void onSuccess() {
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					Drawable backgroundImageDrawable = backgroundImage.getDrawable();
					frameLayout.setBackground(backgroundImageDrawable);
				}
				@Override
				public void onError() {
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});

			// Set Display Text Colors.
			int colorSettingsMainTextColor = Constants.COLOR_BLACK;
			// Text defaults to black. Only a non-empty value containing "rgb", such as
			// "rgb(10,20,30)", is converted with getColorWithRGB; any other value leaves black in
			// place.
			String sMainTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
			if (!sMainTextColor.isEmpty() && sMainTextColor.indexOf("rgb") >= 0) {
				colorSettingsMainTextColor = AppManager.getInstance().getColorWithRGB(sMainTextColor);
			}

			// Set Title Text View from Menu Item Title.
			TextView textTitle = (TextView)view.findViewById(R.id.top_toolbar_referral_code_title);
			textTitle.setText(menuItemTitle);
			// Set Up Back Button.
			ImageView imageBackButton = (ImageView)view.findViewById(R.id.img_referral_code_back_button);
			// The back button always opens the More fragment without a back button, whatever
			// screen led here.
			imageBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Process Back Button click
					Log.i("INFO", "Pressed BACK");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
				}
			});
			// Set Visibility of Back Button.
			imageBackButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
			// Set the image and color for the BACK button.
			AppManager.getInstance().configureBackButtonImage(this.context, imageBackButton);
			
			// Configure Navigation Bar Appearance.
			RelativeLayout topToolbarReferralCode =  (RelativeLayout) view.findViewById(R.id.top_toolbar_referral_code);
			AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarReferralCode, textTitle, imageBackButton);
			
			// Set the image for the referral bonus URL...
			ImageView imageGiftBox = (ImageView)view.findViewById(R.id.img_referral_code_gift_box);
			String referralBonusImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");
			// The gift image is loaded only when the URL contains "http", showing the loading
			// drawable until it arrives. Otherwise the layout's own image stays.
			if (!referralBonusImageUrl.isEmpty() && referralBonusImageUrl.indexOf("http") >= 0) {
				Picasso.with(this.context).load(referralBonusImageUrl).placeholder(R.drawable.referral_bonus_loading).into(imageGiftBox);
			}
			
			// Set the text for the "Referral Incentive" description...
			String 	referralIncentiveDescription = AppManager.getInstance().appContent.getJSONObject("referralcode").getString("referralIncentiveDescription");
			    
			TextView textReferralIncentiveDescription = (TextView)view.findViewById(R.id.text_referral_incentive_description);
			textReferralIncentiveDescription.setText(referralIncentiveDescription);
			textReferralIncentiveDescription.setTextColor(colorSettingsMainTextColor);
			
			// Set On-Click Listener for "VIEW YOUR REFERRAL HISTORY" text.
			TextView textReferralHistory = (TextView)view.findViewById(R.id.text_referral_history);
			textReferralHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Process VIEW REFERRAL HISTORY click...
					Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					((TabsActivity)getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
				}
			});

			// Define variables which will be used by OnClickListener(s).
			sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
			
			// The code view is kept in a field because refreshView writes the current code into
			// it.
			referralCode = (TextView)view.findViewById(R.id.text_referral_code);
			referralCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Process Copy Referral Code to Clipboard
					Log.i("INFO", "Touched Referral Code...");
					// The code is read from appContent at click time rather than from the
					// TextView. While it is still the five-dot value, nothing is copied and no
					// toast is shown.
					String sReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
					if (!sReferralCode.equals(".....")) {
						ClipboardManager clipboard = (ClipboardManager)AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
						// The clip label is the app name followed by " Referral Code", and the
						// clip text is the bare code.
						ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", sReferralCode);
						clipboard.setPrimaryClip(clip);
						Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});
			referralCode.setTextColor(colorSettingsMainTextColor);			
			ImageButton buttonEmailInvite = (ImageButton)view.findViewById(R.id.button_referral_email_invite);
			buttonEmailInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Process EMAIL INVITE click...
					Log.i("INFO", "Pressed EMAIL INVITE");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/email");
					// The subject is the localized subject string followed directly by the app
					// name and "!", with no space added between them.
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "" + AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
					// Html.fromHtml turns the strong and br tags in the email message into styled
					// text and line breaks.
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
					startActivity(Intent.createChooser(emailIntent, "Send Email"));
				}
			});
			
			ImageButton buttonFacebookInvite = (ImageButton)view.findViewById(R.id.button_referral_facebook_invite);
			buttonFacebookInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Process FACEBOOK INVITE click...
					Log.i("INFO", "Pressed FACEBOOK INVITE");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					// The fallback is the site's home page. It is replaced only when the saved
					// location id matches a location's locationId, in which case that location's
					// web address is URL-encoded into the sharer link.
					String sURL = "https://www.facebook.com";
					String sSharedPreferencesStoreLocationId = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
					JSONArray arrayLocations = AppManager.getInstance().appContent.optJSONArray("locations");
					String sRawStoreURL = null;
					// The first matching location wins because of the break, so duplicate ids
					// after it are ignored.
					for (int i = 0; i < arrayLocations.length(); i++) {
						JSONObject objectLocation = arrayLocations.optJSONObject(i);
						if (sSharedPreferencesStoreLocationId.equals(objectLocation.optString("locationId"))) {
							sRawStoreURL = objectLocation.optString("locationWebAddress");
							break;
						}
					}
					if (sRawStoreURL != null) {
						try {
							// URLEncoder uses form encoding, so a space becomes "+" and "/"
							// becomes "%2F" inside the u parameter.
							sURL = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(sRawStoreURL, "UTF-8");
						} catch (Exception ex) {
							Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
						}
					}
					Log.i("INFO", "Facebook URL for Sharing [" + sURL + "]");
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(sURL));
					startActivity(i);
				}
			});
			
			ImageButton buttonTwitterInvite = (ImageButton)view.findViewById(R.id.button_referral_twitter_invite);
			buttonTwitterInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Process TWITTER INVITE click...
					Log.i("INFO", "Pressed TWITTER INVITE");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					String sURL = "https://www.twitter.com";
					try {
						// If encoding throws, the catch only logs, and the home-page URL set above
						// is opened instead of a prefilled tweet.
						sURL = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterInviteMessage, "UTF-8");
					} catch (Exception ex) {
						Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
					}
					Log.i("INFO", "Twitter URL for Sharing [" + sURL + "]");
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(sURL));
					startActivity(i);
				}
			});
			
			ImageButton buttonWhatsAppInvite = (ImageButton)view.findViewById(R.id.button_referral_whatsapp_invite);
			buttonWhatsAppInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Process WHATSAPP INVITE click...
					Log.i("INFO", "Pressed WHATSAPP INVITE");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					// https://wa.me/?text=urlencodedtext
					String sURL = "https://www.whatsapp.com/";
					try {
						// As with the other share buttons, a failed encode leaves the plain
						// home-page URL, which is then opened as a normal view intent.
						sURL = "https://wa.me/?text=" + URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
					} catch (Exception ex) {
						Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
					}
					Log.i("INFO", "WhatsApp URL for Sharing [" + sURL + "]");
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(sURL));
					startActivity(i);
				}
			});

			// Get the Referral Code title from styles.
			// If the title isn't in styles, use the localized String.
			TextView textTitleReferralCode = (TextView)view.findViewById(R.id.text_referral_code_title);
			// This is the same text_referral_history view that was wired as the history link
			// above. Here it only receives its localized label.
			TextView textExpressReferral = (TextView)view.findViewById(R.id.text_referral_history);
			TextView textShareCode = (TextView)view.findViewById(R.id.text_referral_share_title);
			// optString returns "" when the key is absent, so a missing or empty styles title
			// falls back to the localized string.
			String defaultRefferalCodeTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");
			if (defaultRefferalCodeTitle.isEmpty()) {
				textTitleReferralCode.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_REFERRAL_CODE_FRAGMENT_TITLE"));
			} else {
				textTitleReferralCode.setText(defaultRefferalCodeTitle);
			}
			textExpressReferral.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
			textShareCode.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));
			textTitleReferralCode.setTextColor(colorSettingsMainTextColor);
			textShareCode.setTextColor(colorSettingsMainTextColor);
			// Refresh View with Referral Code.
			refreshView();
		} catch (JSONException ex) {
			// Only JSON errors are caught. Any other exception during setup propagates to the
			// caller.
			Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
		}
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
		super.onDetach();
		// Listeners that use context after detach would receive null, since the field is cleared
		// here.
		this.context = null;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("INFO", "Got Request Permission Result");
		
		// This request code is the one the fragment treats as the SMS permission request. Only the
		// first grant result is checked, and an empty array counts as denied.
		if (requestCode == 40000) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, send the SMS invite.
				Log.i("INFO", "Permission for SEND SMS Granted");
				sendSmsButtonPressed();
			} else {
				// Permission denied.
				Log.i("INFO", "Permission for SEND SMS Denied");
			}
			return;
		}
	}
	
	/**
	 * Shows the current code, asks for fresh content while it is the five-dot value, and rebuilds
	 * all five invite messages from appContent and the stored first name.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View");
		// Display new Referral Code in Referral Code View.
		String sReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
		referralCode.setText(sReferralCode);
		// Is Referral Code valid?
		if (sReferralCode.equals(".....")) {
			((BaseActivity)getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_REFERRAL_CODE_REFRESH");
		}
		
		// Change invitation message...
		String sReferralBonusUSD = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
		String sAppStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
		String sGooglePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
		String sLoggedInUserFirstName = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");
		String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
		// The symbol is placed directly before the bonus amount, so a symbol "$" with a bonus "5"
		// produces "FREE $5 credit".
		String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
		// *** Email Invite Message... ***
		emailInviteMessage = ((sLoggedInUserFirstName.isEmpty() ? "Just" : sLoggedInUserFirstName + " just") + " gave you a FREE " + sCurrencySymbol + sReferralBonusUSD +
				" credit on " + sAppName + "! To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + sReferralCode +
				"'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + sAppStoreUrl + "<br />Android Download: " + sGooglePlayStoreUrl);
		// *** Send SMS Invite Message... ***
		smsInviteMessage = "Here is a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + sReferralCode +
				"' on the payment screen inside the app to claim your award. The iOS download link is: " + sAppStoreUrl + " and the Android download link is: " +
				sGooglePlayStoreUrl;
		// *** Facebook Invite Message... ***
		facebookInviteMessage = "Here is a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + sReferralCode +
				"' on the payment screen inside the app to claim your award. The iOS download link is: " + sAppStoreUrl + " and the Android download link is: " +
				sGooglePlayStoreUrl;
		// *** Twitter Invite Message... ***
		twitterInviteMessage = "Here is a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! Just enter '" + sReferralCode +
				"' as your referral code in iOS " + sAppStoreUrl + " or Android " + sGooglePlayStoreUrl;
		// *** WhatsApp Invite Message... ***
		whatsAppInviteMessage = "Here is a FREE " + sCurrencySymbol + sReferralBonusUSD + " credit on " + sAppName + "! Just enter '" + sReferralCode +
				"' as your referral code in iOS " + sAppStoreUrl + " or Android " + sGooglePlayStoreUrl;
		
		// For Italian, only the email and WhatsApp messages are replaced, with the euro sign
		// written out instead of the currency symbol. The SMS, Facebook and Twitter texts stay in
		// English.
		if ("it".equals(sLanguageCode)) {
			// *** Email Invite Message... ***
			emailInviteMessage = ((sLoggedInUserFirstName.isEmpty() ? "Ti ha appena" : sLoggedInUserFirstName + " ti ha appena") + " donato €" + sReferralBonusUSD +
					" di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati " +
					"di inserire il codice passaparola <strong>'" + sReferralCode + "'</strong> in fase di pagamento all'interno dell'APP.<br /><br />iOS APP: " + sAppStoreUrl +
					"<br />Android APP: " + sGooglePlayStoreUrl);
			// *** WhatsApp Invite Message... ***
			whatsAppInviteMessage = "Hai appena ricevuto €" + sReferralBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito " +
					"gratuito, scarica l'APP e assicurati di inserire il codice passaparola '" + sReferralCode + "' in fase di pagamento all'interno dell'APP iOS " +
					sAppStoreUrl + " o Android " + sGooglePlayStoreUrl;
		}
	}
	
	private void sendSmsButtonPressed() {
		Log.i("INFO", "Send SMS Button Pressed");
		// Setup SMS Invite Message for Android.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		// "smsto:" with no number leaves the recipient for the user to pick, and the body is
		// passed in the sms_body extra.
		sendIntent.setData(Uri.parse("smsto:"));
		sendIntent.putExtra("sms_body", smsInviteMessage);
		// The activity is started only when some app can handle the intent. If none can, the call
		// is skipped quietly rather than throwing.
		if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			this.startActivity(sendIntent);
		}
	}
	
	/**
	 * Holds the fragment that registered it and calls that fragment's refreshView. Broadcasts with
	 * this action but a different source extra are ignored.
	 */
	public class ReferralCodeFragmentReceiver extends BroadcastReceiver {
		private ReferralCodeFragment fragment = null;
		public ReferralCodeFragmentReceiver(ReferralCodeFragment referralCodeFragment) {
			this.fragment = referralCodeFragment;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			// Both the action and the SOURCE extra must match. Content fetched for other screens
			// therefore does not rebuild this view.
			if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED") &&
					intent.getExtras().getString("com.zenvemex.AllPaws.SOURCE").equals("com.zenvemex.AllPaws.SOURCE_REFERRAL_CODE_REFRESH")) {
				this.fragment.refreshView();
			}
		}
	};
}
