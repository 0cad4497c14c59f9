/*
 * Shows the pet wash member club entry screen, reading its text, logo and colours from the shared
 * app content JSON held by AppManager. When the view is created it first sends users who are not
 * logged in to the account overview screen, with custom wording. It sends users whose cached
 * content already marks the membership as purchased to the summary screen. Otherwise it fills in
 * the screen, disables Continue and asks BaseActivity to refresh the app content. A receiver
 * registered from onStart to onStop waits for that refresh and calls checkPurchasedStatus, which
 * either moves to the summary or enables Continue.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment
{
    /**
     * Set by either onAttach overload through onAttachToContext and cleared in onDetach; Picasso
     * uses it to load the logo.
     */
    Context context;
    BroadcastReceiver broadcastReceiver;

    Button continueButton;
    FrameLayout frameLayout;
    /**
     * True when the fragment stopped while Continue was still disabled, meaning the refresh result
     * had not been handled yet; onStart then asks for the refresh again.
     */
    boolean bRefreshInterrupted = false;

    //
    // Mini lifecycle methods...
    //

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");

        // Both overloads store the same context, so it is set whichever one the platform calls.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        //
        // Create our broadcast receiver.
        //

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment.this);

        // The receiver exists only between onStart and onStop, so a refresh broadcast sent while
        // the fragment is stopped is never seen here.
        getActivity().registerReceiver(broadcastReceiver , intentFilter);

        // Ask again for a refresh whose result may have arrived while we were stopped.
        if (bRefreshInterrupted)
        {
            // The flag is cleared before asking again, so the next onStop decides afresh whether
            // this request was also missed.
            bRefreshInterrupted = false;
            ((BaseActivity)getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");

        //
        // Unregister our broadcast receiver.
        //

        getActivity().unregisterReceiver(broadcastReceiver);
        // A disabled Continue button means checkPurchasedStatus has not run yet. For example, if
        // the user leaves right after the screen opens, the flag becomes true and the refresh is
        // repeated on return. The button is null when onViewCreated redirected before finding it,
        // which leaves the flag false.
        bRefreshInterrupted = (continueButton != null && !continueButton.isEnabled());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle inState)
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");

        return layoutInflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        // Do we have an Account? If not show the Account Overview page to have them create one.
        boolean bUserLoggedIn = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
        // getArguments() must be non-null here. These three values are handed to the account
        // overview under the pre-login keys.
        String sPreLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String sPreLoginFragmentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean bPreLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        if (!bUserLoggedIn)
        {
            HashMap overrideMap = new HashMap();
            overrideMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", sPreLoginFragmentId);
            overrideMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sPreLoginFragmentMenuItemTitle);
            // The boolean is stored in the map as the text "Y" or "N".
            overrideMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (bPreLoginIncludeBackButton == false ? "N" : "Y"));
            overrideMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            overrideMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
            overrideMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            overrideMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            overrideMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", bPreLoginIncludeBackButton, overrideMap);
            // Returning here leaves continueButton null and starts no refresh.
            return;
        }

        //
        // Handle "Continue" button.
        //

        continueButton = (Button)view.findViewById(R.id.button_pet_wash_member_club_continue);

        // This value comes from the cached content, before any refresh. optString gives "" for a
        // missing key, so the equals check below simply fails rather than throwing.
        final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");

        if (sPurchasedPetWashMembership.equals("Y"))
        {
            ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
            return;
        }

        //
        // Start disabled and re-enable when we know if the user purchased the Pet Wash membership or not.
        //

        continueButton.setEnabled(false);

        BaseActivity baseActivity = (BaseActivity)getActivity();

        // Get updated appContent and update the UI when it arrives
        bRefreshInterrupted = false;
        // The result arrives later as a broadcast tagged with this source, which
        // PetWashMemberClubFragmentReceiver matches.
        baseActivity.getAppContent("com.zenvemex.AllPaws.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");

        //
        // App logo image.
        //

        String sCarWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView logoImageView = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        // Picasso loads the image in the background and sets it on the view when it is ready.
        Picasso.with(context).load(sCarWashLogoImageUrl).into(logoImageView);

        //
        // Member overview text.
        //

        String sMemberOverviewText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");

        TextView memberOverviewTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);
        memberOverviewTextView.setText(sMemberOverviewText);

        //
        // Handle CONTINUE button.
        //

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CONTINUE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The purchase value was captured before the refresh. Any value other than "Y"
                // opens plan selection.
                if (sPurchasedPetWashMembership.equals("Y"))
                    ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                else
                {
                    HashMap overrideMap = new HashMap();
                    // Tells the plan selection screen which fragment it was opened from.
                    overrideMap.put("com.zenvemex.AllPaws.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                    ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, overrideMap);
                }
            }
        });

        //
        // Styling..
        //

        String sCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        String sCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        TextView titleTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_title);
        TextView overviewTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);

        //
        // See if "buttonEnabledBackgroundColorTopLeft" and "buttonEnabledBackgroundColorBottomRight" are set to "rgb".
        //

        String sButtonEnabledBackgroundTopLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sButtonEnabledBackgroundBottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // A gradient colour counts only if it is non-empty, is not the text "null" (what optString
        // returns for a JSON null value) and contains "rgb".
        boolean bButtonEnabledBackgroundTopLeftColorValid = (sButtonEnabledBackgroundTopLeftColor != null && !"null".equals(sButtonEnabledBackgroundTopLeftColor) && !sButtonEnabledBackgroundTopLeftColor.isEmpty() && sButtonEnabledBackgroundTopLeftColor.indexOf("rgb") >= 0);
        boolean bButtonEnabledBackgroundBottomRightColorValid = (sButtonEnabledBackgroundBottomRightColor != null && !"null".equals(sButtonEnabledBackgroundBottomRightColor) && !sButtonEnabledBackgroundBottomRightColor.isEmpty() && sButtonEnabledBackgroundBottomRightColor.indexOf("rgb") >= 0);

        // The title and overview share one text colour, applied only when the style value contains
        // "rgb".
        if(!sCarWashMembershipTextColor.isEmpty() && sCarWashMembershipTextColor.indexOf("rgb") >= 0)
        {
            int textColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);

            titleTextView.setTextColor(textColor);
            overviewTextView.setTextColor(textColor);
        }

        // The gradient needs both end colours. If either is invalid, the single button colour is
        // used instead, and if that is also unusable the layout's own background stays.
        if (bButtonEnabledBackgroundTopLeftColorValid && bButtonEnabledBackgroundBottomRightColorValid)
        {
            // Gradient background.
            int buttonEnabledColors[] = { AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundTopLeftColor), AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundBottomRightColor) };
            // TOP_BOTTOM draws the first colour at the top, fading to the second at the bottom.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledColors);
            // The 8dp corner radius is converted to pixels for the current screen density.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            continueButton.setBackground(gradientDrawable);
        }
        else if (!sCarWashMembershipButtonColor.isEmpty() && sCarWashMembershipButtonColor.indexOf("rgb") >= 0)
        {
            int buttonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(buttonColor);
            continueButton.setBackground(gradientDrawable);
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");

        super.onDetach();
        // The context is cleared once the fragment is detached.
        this.context = null;
    }

    //
    // BroadcastReceiver Classes...
    //

    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver
    {
        /**
         * The fragment is passed in so onReceive can call its private checkPurchasedStatus.
         */
        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The intent filter registers only this action, and the check repeats it before the
            // extras are read.
            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                Bundle bundle = intent.getExtras();
                String sSource = bundle.getString("com.zenvemex.AllPaws.SOURCE");

                // App content broadcasts from other sources are ignored, so only the refresh
                // started by this screen moves it on.
                if (sSource.equals("com.zenvemex.AllPaws.SOURCE_PET_WASH_MEMBERSHIP_REFRESH"))
                    fragment.checkPurchasedStatus();
            }
        }
    }

    private void checkPurchasedStatus()
    {
        // The content is read again here, after the refresh broadcast, instead of using the value
        // captured in onViewCreated.
        final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        Log.i("INFO", "Check Purchased Status... " + "Purchased [" + sPurchasedPetWashMembership + "]");

        // "Y" replaces this screen with the summary. Any other value, including "" for a missing
        // key, enables Continue.
        if (sPurchasedPetWashMembership.equals("Y"))
            ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        else
            continueButton.setEnabled(true);
    }
}
