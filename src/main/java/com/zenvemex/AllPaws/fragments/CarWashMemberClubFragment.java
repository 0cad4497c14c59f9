/*
 * Decides what a user sees on entering the car wash membership area and, when the intro page is
 * needed, builds and styles it from the shared app content. onViewCreated runs a chain of early
 * exits: a signed-out user goes to the account overview with enough parameters to come back here,
 * a stored wash code goes to the wash-code page, and a purchased or linked membership goes to the
 * summary. Otherwise it disables Continue, asks BaseActivity for a content refresh tagged with a
 * membership-refresh source, and fills in images, texts and colors. The receiver registered
 * between onStart and onStop waits for the matching app-content broadcast and calls
 * checkPurchasedStatus, which either moves to the summary or re-enables the button. Pressing
 * Continue then leads to the summary, an existing-member prompt, or the first enabled step of the
 * new-member flow.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Expects its host to be a TabsActivity that is also a BaseActivity, since navigation and refresh
 * calls cast getActivity() to those types.
 */
public class CarWashMemberClubFragment extends android.app.Fragment {

    // Member Variables

    Context context         = null;
    /**
     * Assigned in onViewCreated only after the login check passes; checkPurchasedStatus and the
     * click handler use it to gate and handle Continue.
     */
    Button  continueButton  = null;
    /**
     * Container whose background receives the remote image once Picasso reports a successful load.
     */
    FrameLayout frameLayout;
    /**
     * Holds the receiver created in the latest onStart so that onStop unregisters that same
     * instance.
     */
    BroadcastReceiver broadcastReceiver;


    // Public Methods

    @Override
    public void onAttach (Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");

        // Both attach overloads funnel into one setter; the framework's Context overload also
        // calls the Activity one when a host activity exists, so the field may be set twice with
        // the same host, which changes nothing.
        onAttachToContext(context);
    }

    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The stored context is used to build dialogs and load the logo, and is cleared in onDetach.
     */
    private void onAttachToContext (Context context) {

        this.context = context;
    }

    @Override
    public void onStart ()
    {
        super.onStart();

        Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");

        // The filter admits only the app-content action; onReceive narrows further by the source
        // extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // A fresh receiver is made on every start and overwrites the field, so each start must be
        // paired with the stop that unregisters it.
        broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);
        this.getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop ()
    {
        super.onStop();

        Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");

        // Unregistering the instance saved in onStart keeps the receiver active only while the
        // fragment is started, so refresh results arriving after stop are not handled here.
        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");

        // Inflated on every visit, even though onViewCreated may navigate away before using any of
        // its views.
        return inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);
    }

    @Override
    public  void onViewCreated (View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");

        // Login state and wash code both come from this preference file; a missing login flag
        // reads as false, which counts as signed out.
        SharedPreferences sharedPreferences =  AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);

        // Read before the login check so they can be forwarded, letting the sign-in flow return to
        // this same fragment with the same title and back-button choice.
        String  fragmentId  = this.getArguments().getString("FRAGMENT_ID");
        String  menuItemTitle  = this.getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton  = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (isUserLoggedIn == false) {

            HashMap<String, String> parameterValues = new HashMap<String, String>();

            parameterValues.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parameterValues.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds strings only, so the boolean is encoded as text: true becomes "Y",
            // false becomes "N".
            parameterValues.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == false) ? "N" : "Y");
            parameterValues.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_YOUR_MEMBERSHIP_AWAITS"));
            parameterValues.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
            parameterValues.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_MEMBER_SIGN_UP"));
            parameterValues.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            parameterValues.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

            ((TabsActivity)this.getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameterValues);

            // Returning here skips all view setup, so continueButton stays null for a signed-out
            // user.
            return;
        }

        continueButton = (Button) view.findViewById(R.id.button_car_wash_member_club_continue);

        // Any non-empty stored wash code takes priority over the membership checks below and sends
        // the user to the wash-code page.
        String washCode = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE", "");
        if (washCode.isEmpty() == false) {

            ((TabsActivity)this.getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);

            return;
        }

        // optString yields an empty string for a missing key, which simply compares unequal to "Y"
        // below.
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        String linkedAccountStatus = AppManager.getInstance().appContent.optJSONObject("settings").optString("linkedAccountStatus");

        Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");

        // Either condition alone is enough: for example purchased "N" with status "LINKED" still
        // goes to the summary.
        if ((purchased.equals("Y") == true) || (linkedAccountStatus.equals("LINKED") == true)) {

            ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

            return;
        }

        // Disable Continue Button

        continueButton.setEnabled(false);

        // From here Continue stays disabled until checkPurchasedStatus runs for a broadcast whose
        // source matches the string passed below.
        BaseActivity baseActivity = (BaseActivity)getActivity();

        // This source string is the tag the receiver compares against, so both must stay identical
        // for the refresh to re-enable Continue.
        baseActivity.getAppContent("com.zenvemex.AllPaws.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        // This ImageView is never added to the layout; it only serves as Picasso's target so its
        // drawable can be copied onto the container background.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_member_club_container);

        // An empty URL skips the load entirely, leaving the container's layout background in
        // place.
        if (!backgroundImageUrl.isEmpty())
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override
            public void onSuccess () {

                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // On error nothing is changed, so the layout's own background remains.
                frameLayout.setBackground(backgroundImage.getDrawable());
            }
            @Override
            public void onError () {

                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        String appLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView imageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);

        Picasso.with(context).load(appLogoImageUrl).into(imageView);

        String title = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubOverviewTitle");

        // A missing or empty title falls back to a fixed English heading.
        if (title.isEmpty() == true) {

            title = "Wash Club Member Program";
        }

        TextView textView = (TextView)view.findViewById(R.id.text_car_wash_member_club_title);

        textView.setText(title);

        String overviewText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberClubInvitationText");

        textView = (TextView)view.findViewById(R.id.text_car_wash_member_club_overview);

        textView.setText(overviewText);

        // The handler uses purchased and linkedAccountStatus as captured at view creation, not
        // values after the refresh; a refresh that reports a purchase is acted on by
        // checkPurchasedStatus instead.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CONTINUE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Read at click time, so a refresh that changes this style takes effect on the
                // next press.
                String washClubExistingMemberAlertEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubExistingMemberAlert");

                if ((purchased.equals("Y") == true) || (linkedAccountStatus.equals("LINKED") == true)) {

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

                }
                else if (washClubExistingMemberAlertEnabled.equals("Y") == true) {

                    displayExistingMemberAlert();
                }
                else {

                    displayNextViewNewMember();
                }
            }
        });

        // w i d g e t    s t y l i n g

        String colorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        TextView titleView = (TextView)view.findViewById(R.id.text_car_wash_member_club_title);
        TextView overviewView = (TextView)view.findViewById(R.id.text_car_wash_member_club_overview);

        // Any value containing "rgb", such as "rgb(20,40,60)", is parsed; other formats such as a
        // hex string are ignored and the layout's text color stays.
        if (colorString.isEmpty() == false && colorString.indexOf("rgb") >= 0) {

            int color = AppManager.getInstance().getColorWithRGB(colorString);

            titleView.setTextColor(color);
            overviewView.setTextColor(color);
        }

        // Button Color

        String serviceColorString1 = null;
        String serviceColorString2 = null;

        // Three style values compete for the button background: a two-color gradient first, then a
        // single color, then the layout default if neither qualifies.
        serviceColorString1 = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        serviceColorString2 = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        colorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        boolean hasGradient = false;

        // Use a gradient only when both gradient colors are given as "rgb(...)"; otherwise fall back to the single button color.

        if (serviceColorString1 != null && "null".equals(serviceColorString1) == false && serviceColorString1.isEmpty() == false && serviceColorString1.indexOf("rgb") >= 0) {
            // Example: top-left "rgb(0,0,0)" with an empty bottom-right leaves hasGradient false,
            // so the single button color is used if it is valid.
            if (serviceColorString2 != null && "null".equals(serviceColorString2) == false && serviceColorString2.isEmpty() == false && serviceColorString2.indexOf("rgb") >= 0) {
                hasGradient = true;
            }
        }

        if (hasGradient == true) {

            int[] colors = new int[2];

            colors[0] = AppManager.getInstance().getColorWithRGB(serviceColorString1);
            colors[1] = AppManager.getInstance().getColorWithRGB(serviceColorString2);

            // colors[0] is the start of a top-to-bottom gradient, so the top-left color appears at
            // the top and the bottom-right color at the bottom.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors); // new gradient will draw towards bottom.
            // The radius is given as 8 dp and passed through AppManager's dp-to-pixel helper; the
            // single-color branch uses the same radius so both button styles match.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);

            continueButton.setBackground(drawable);
        }
        else if (colorString.isEmpty() == false && colorString.indexOf("rgb") >= 0) {

            int color = AppManager.getInstance().getColorWithRGB(colorString);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(color);

            continueButton.setBackground(drawable);
        }
    }

    @Override
    public void onDetach ()
    {
        Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");

        super.onDetach();

        // The dialog methods build with this field, so they depend on the fragment still being
        // attached.
        context = null;
    }


    // Private Methods

    private void checkPurchasedStatus () {

        // Re-reads appContent rather than reusing the values from onViewCreated, so it reflects
        // any update made before the broadcast arrived.
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        String linkedAccountStatus = AppManager.getInstance().appContent.optJSONObject("settings").optString("linkedAccountStatus");

        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");

        // Same rule as in onViewCreated; a match navigates away, so the button is enabled only
        // when there is still no purchase or linked account.
        if ((purchased.equals("Y") == true) || (linkedAccountStatus.equals("LINKED") == true)) {

            ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        }
        else {

            // Enable Continue Button

            continueButton.setEnabled(true);
        }
    }

    /**
     * Reached only when the existing-member style is "Y" and neither a purchase nor a linked
     * account was seen; each answer is recorded as a user action before its follow-up.
     */
    private void displayExistingMemberAlert () {

        Log.i("INFO", "Display Existing Member Alert");

        // Uses the context field, which is null after onDetach.
        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle("Are You an Existing Member?");

        alert.setMessage("\nIf you already have an existing membership with our car wash (e.g. tag on windshield), please tap the Yes button below." +
                "\n\nOtherwise, if you do not have an existing membership, please tap the No button.");

        // No continues into the same new-member flow that Continue uses when this prompt is turned
        // off.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                // r e c o r d    a n a l y t i c s

                BaseActivity baseActivity = (BaseActivity)getActivity();
                baseActivity.recordUserActionId("notExistingWashClub");

                displayNextViewNewMember();
            }
        });

        // Yes does not advance the flow; it only shows an informational dialog and leaves the user
        // on this page.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                existingMemberButtonPressed();
            }
        });

        alert.show();
    }

    private void existingMemberButtonPressed () {

        Log.i("INFO", "Existing Member Button Pressed");

        // r e c o r d    a n a l y t i c s

        BaseActivity baseActivity = (BaseActivity)getActivity();
        baseActivity.recordUserActionId("existingWashClub");

        // A single neutral button; dismissing it returns to the unchanged intro page.
        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle("Stay Tuned");

        alert.setMessage("\nMembership management within this mobile app is coming very soon, so please stay tuned!" +
            "\n\nWe will notify you when you can start managing your car wash membership directly through the app in the near future." +
            "\n\nThank you for being a valued customer!");

        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Returns to the home dashboard whichever page led here, playing a click sound from the
     * fragment's root view.
     */
    public void onBackPressed () {

        Log.i("INFO", "On Back Pressed... [" + CarWashMemberClubFragment.this.toString() + "]");

        // getView is non-null only while the fragment's view exists, so this must be called
        // between onCreateView and onDestroyView.
        View view = this.getView();

        view.playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * Picks the first enabled step in a fixed order: disclaimer, RFID question, LPR question, then
     * plan selection; every step receives the same parameters.
     */
    private void displayNextViewNewMember () {

        Log.i("INFO", "Display Next View New Member...");

        HashMap<String, String> parameterValues = new HashMap<String, String>();

        // Marks this page as the origin, with no discounted plans and an empty tag number as
        // defaults for the steps that follow.
        parameterValues.put("com.zenvemex.AllPaws.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
        parameterValues.put("com.zenvemex.AllPaws.KEY_DISCOUNTED_PLANS", "N");
        parameterValues.put("com.zenvemex.AllPaws.KEY_RFID_TAG_NUMBER", "");

        String washClubDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
        String washClubRfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("washClubRfidQuestionEnabled");
        String washClubLprQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("washClubLprQuestionEnabled");

        // A flag counts as enabled only when it is exactly "Y"; for example "y" or "Yes" leaves
        // that step off.
        if (washClubDisclaimerEnabled.isEmpty() == false && washClubDisclaimerEnabled.equals("Y") == true) {

            ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, parameterValues);
        }
        else if (washClubRfidQuestionEnabled.isEmpty() == false && washClubRfidQuestionEnabled.equals("Y") == true) {

            ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, parameterValues);
        }
        else if (washClubLprQuestionEnabled.isEmpty() == false && washClubLprQuestionEnabled.equals("Y") == true) {

            ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubLprQuestion", "", false, parameterValues);
        }
        else {

            // The count arrives as text in the content and is parsed to an int here.
            int planGroupCount = Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount")).intValue();

            // Example: a count of 3 shows the plan-group chooser; a count of 1 goes straight to
            // the plan list.
            if (planGroupCount > 1) {

                ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parameterValues);
            }
            else {

                ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parameterValues);
            }
        }
    }


    /**
     * Receives the fragment explicitly and forwards matching broadcasts to its private
     * checkPurchasedStatus; a new instance is created on each onStart.
     */
    public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubFragment fragment = null;


        // Public Methods

        public CarWashMemberClubFragmentReceiver (CarWashMemberClubFragment fragment) {

            this.fragment = fragment;
        }


        @Override
        public void onReceive (Context context, Intent intent) {

            Log.i("", "CarWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED") == true) {

                String source = intent.getExtras().getString("com.zenvemex.AllPaws.SOURCE");

                // Broadcasts of the same action with any other source are ignored, so only the
                // membership refresh re-enables Continue.
                if (source.equals("com.zenvemex.AllPaws.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH") == true) {

                    fragment.checkPurchasedStatus();
                }
            }
        }
    }

}
