/*
 * Shows the car wash membership welcome screen, or sends the user elsewhere based on saved
 * preferences and the shared app content held by AppManager. onViewCreated checks conditions in a
 * fixed order: sign-in, a stored wash code, the purchased flag, then completed onboarding. Each
 * check that matches hands off to another fragment through TabsActivity.displayFragment and stops
 * there. Before the onboarding check it disables CONTINUE and asks BaseActivity to refresh app
 * content. A broadcast receiver, registered between onStart and onStop, waits for that refresh and
 * then either moves on to check-in or enables the button again.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment {

    /**
     * Holds the host set in onAttach and cleared in onDetach; the logo load and the animations use
     * it, so it is only valid while attached.
     */
    Context context = null;

    /**
     * Shared by onViewCreated, which disables it while the refresh runs, and checkPurchasedStatus,
     * which enables it again when the membership is still unpurchased.
     */
    Button continueButton;

    /**
     * Container whose background is replaced by the loaded, and possibly blurred, image inside the
     * Picasso callback.
     */
    FrameLayout frameLayout;

    /**
     * A new receiver is created on each onStart; onStop unregisters this same instance, so the two
     * calls must stay paired.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * android.app.Fragment's Context overload can itself call the Activity overload, so both may
     * run for one attach; storing the same host twice does no harm.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashMembershipFragmentReceiver(this);
        // Registered against the activity so the refresh result from getAppContent reaches this
        // fragment only while it is started.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");

        try {
            AppManager appManager = AppManager.getInstance();

            int mode = Context.MODE_PRIVATE;
            String sharedPreferencesName = "com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY";
            // Preferences are read by name through AppManager and are private to the app; the same
            // store holds the sign-in flag, the wash code and the onboarding flag.
            SharedPreferences sharedPreferences = appManager.getSharedPreferences(sharedPreferencesName, mode);

            boolean isSignedIn = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
            // Requires an arguments bundle; these three values are passed on so the account flow
            // knows which menu item was asked for.
            String menuItemId = this.getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            if (!isSignedIn) {
                // Signed-out users go to AccountOverview with a String map that records this
                // fragment's id, title and back-button flag under pre-login keys, plus the texts
                // for the overview, sign-up and sign-in screens.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", menuItemId);
                map.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The map holds only strings, so the boolean is written as "Y" or "N".
                map.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                map.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                map.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
                map.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                map.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                map.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, map);
                return;
            }


            continueButton = view.findViewById(R.id.button_car_wash_membership_continue);

            // first, get the wash code, and if already present, go to the Wash Code view...
            String washCode = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE", "");
            // Any non-empty stored wash code sends the user straight to the wash code view, ahead
            // of every other check.
            if (!washCode.isEmpty()) {
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipWashCode", "", false, null);
                return;
            }

            // second, check to see if the user purchased the car wash membership, and if so, go to the
            // membership check in view...
            JSONObject carwashmembership = appManager.appContent.getJSONObject("carwashmembership");
            // optString gives "" when the key is absent, so only an exact "Y" counts as purchased;
            // "y" or a missing value falls through.
            String purchased = carwashmembership.optString("purchased");
            Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");
            if (purchased.equals("Y")) {
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                return;
            }
            continueButton.setEnabled(false);
            ((BaseActivity)getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");


            // check to see if the user completed the onboarding, and if so, go to the
            // membership payment stripe view...
            boolean isCompletedCarWashMembershipOnboarding = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);
            // This check runs after the refresh was requested, so a user who finished onboarding
            // goes to the Stripe payment view while the refresh is still outstanding.
            if (isCompletedCarWashMembershipOnboarding) {
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);
                return;
            }



            // set the background image for this view...
            JSONObject styles = AppManager.getInstance().appContent.getJSONObject("styles");
            // getString throws JSONException if the key is missing, which jumps to the catch below
            // and skips the rest of this setup.
            String backgroundImageUrl = styles.getString("viewBackgroundImageUrl");
            ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = view.findViewById(R.id.fragment_car_wash_membership_container);
            // Picasso loads asynchronously into an ImageView that is never added to the layout; on
            // success its drawable becomes the container background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");


                    // the styles may contain the following property that determines if the background
                    // image is blurred or not (blurred when missing):
                    //
                    //      "viewBackgroundImageBlur": "Y"  // or  "N"


                    boolean blurBackgroundImage = true;
                    JSONObject stylesNative = AppManager.getInstance().appContent.optJSONObject("styles");
                    String viewBackgroundImageBlurStr = stylesNative.optString("viewBackgroundImageBlur");
                    // An empty value or exactly "Y" means blur and anything else means no blur:
                    // "N" gives false, and so does "y" because equals is case-sensitive.
                    if (viewBackgroundImageBlurStr.isEmpty())
                        blurBackgroundImage = true;
                    else if (!viewBackgroundImageBlurStr.isEmpty() && viewBackgroundImageBlurStr.equals("Y"))
                        blurBackgroundImage = true;
                    else
                        blurBackgroundImage = false;


                    if (blurBackgroundImage) {
                        try {

                            // get the bitmap from the image view...
                            Bitmap bitmapOrig = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();


                            // scale it down to reduce the amount of processing to blur it...
                            double scaleFactor = 0.25;
                            // The bitmap is shrunk to a quarter in each direction before blurring
                            // to cut the work; a 1000 by 800 image becomes 250 by 200, and the
                            // cast truncates, so a width of 1003 also gives 250.
                            int bitmapScaledDownWidth = (int)((double)bitmapOrig.getWidth() * scaleFactor);
                            int bitmapScaledDownHeight = (int)((double)bitmapOrig.getHeight() * scaleFactor);
                            boolean bitmapScaledDownFilter = false;
                            Bitmap bitmapScaledDown = Bitmap.createScaledBitmap(bitmapOrig, bitmapScaledDownWidth, bitmapScaledDownHeight, bitmapScaledDownFilter);


                            // now blur the scaled down bitmap...
                            Bitmap bitmapBlur = AppManager.getInstance().blurImage(bitmapScaledDown);


                            // now scale up the blurred version to same size as the backgroundImage...
                            double scaleFactorUp = 4.0;
                            // The up-scale multiplies whatever size blurImage returns by 4, so a
                            // 250 by 200 result becomes 1000 by 800; a truncated width like 1003
                            // comes back as 1000.
                            int bitmapScaledUpWidth = (int)((double)bitmapBlur.getWidth() * scaleFactorUp);
                            int bitmapScaledUpHeight = (int)((double)bitmapBlur.getHeight() * scaleFactorUp);
                            boolean bitmapScaledUpFilter = false;
                            Bitmap bitmapScaledUp = Bitmap.createScaledBitmap(bitmapBlur, bitmapScaledUpWidth, bitmapScaledUpHeight, bitmapScaledUpFilter);


                            // next, set the blurred image to the backgroundImage's image view...
                            backgroundImage.setImageBitmap(bitmapScaledUp);


                            // now set the background image in the frame layout...
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e) {
                            // If scaling or blurring runs out of memory, the unblurred loaded
                            // image is used so the screen still gets a background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On a failed load the container keeps its layout background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });


            // car wash logo
            String logoUrlString = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView imageView_logo = view.findViewById(R.id.img_car_wash_membership_app_logo);
            // Uses the stored host context rather than the view's, unlike the background load
            // above.
            Picasso.with(context).load(logoUrlString).into(imageView_logo);


            // welcome text
            String welcomeText1 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");
            TextView textView_welcome_text_1 = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_1);
            textView_welcome_text_1.setText(welcomeText1);


            String monthlyAmount = "";
            // Takes monthlyAmountUSD from the first subscription whose primaryPlan is exactly "Y";
            // if none matches, the amount stays "" and the label has no number.
            JSONArray subscriptionsJSON = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            for (int i = 0; i < subscriptionsJSON.length(); i++) {
                JSONObject subscription = subscriptionsJSON.getJSONObject(i);
                String primaryPlan = subscription.optString("primaryPlan");
                if ("Y".equals(primaryPlan)) {
                    monthlyAmount = subscription.optString("monthlyAmountUSD");
                    break;
                }
            }


            // remove the .00 at the end or the pricing string below...
            monthlyAmount = monthlyAmount.replace(".00", "");


            // monthly pricing
            TextView textView_pricing = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);
            // After every ".00" is removed, "9.00" shows as 9 and "9.50" stays unchanged, giving
            // text like "Just $9 Per Month" when the currency symbol is "$".
            textView_pricing.setText("Just " + AppManager.getInstance().getCurrencySymbol() + monthlyAmount + " Per Month");


            // continue button
            continueButton.setOnClickListener(new View.OnClickListener() {
                // CONTINUE becomes usable only once checkPurchasedStatus enables it after the
                // refresh broadcast.
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CONTINUE...");
                    swipeLeft();
                }
            });



            // Apply the custom styles to the fields...
            String stylesString = AppManager.getInstance().appContent.optJSONObject("styles").
                    optString("carWashMembershipTextColor");
            String stylesString2 = AppManager.getInstance().appContent.optJSONObject("styles").
                    optString("carWashMembershipButtonColor");

            // A color is applied only when the value contains "rgb"; otherwise the text keeps its
            // layout color.
            if (!stylesString.isEmpty() && stylesString.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(stylesString);
                textView_welcome_text_1.setTextColor(textColor);
            }

            // The button color is drawn on a new rounded rectangle, which replaces the button's
            // existing background.
            if (!stylesString2.isEmpty() && stylesString2.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(stylesString2);
                GradientDrawable drawable = new GradientDrawable();
                // An 8 dp radius is converted to pixels so the corners look the same on every
                // screen density.
                float radiusValue = AppManager.getInstance().getPixelValueFromDpValue(8);
                drawable.setCornerRadius(radiusValue);
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(buttonColor);
                continueButton.setBackground(drawable);
            }


            // Show animations
            Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // The logo slides in from the top, the two texts from the left and the button from the
            // bottom, all starting as the view appears.
            imageView_logo.startAnimation(slideInTop);
            textView_welcome_text_1.startAnimation(slideInLeft);
            textView_pricing.startAnimation(slideInLeft);
            continueButton.startAnimation(slideInBottom);


        } catch (JSONException e) {
            // Catches any missing required key in the content; the steps after the failing call
            // are skipped and the error is only logged.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");
        super.onDetach();
        // Dropping the reference after detach keeps the fragment from holding on to the old
        // activity.
        context = null;
    }


    // Invoked when the user presses CONTINUE to go to the next onboarding view...
    public void swipeLeft() {
        // Moves forward to the second onboarding view.
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");

        // play the button click sound...
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipOnboarding2", "", false, null);
    }


    // check the purchased state after the status was refreshed, and
    // if purchased, display the car wash membership check in view...
    private void checkPurchasedStatus() {
        // Reads the content that the refresh has just updated, using opt calls, so a missing
        // purchased value counts as not purchased.
        AppManager appManager = AppManager.getInstance();
        JSONObject carwashmembership = appManager.appContent.optJSONObject("carwashmembership");
        String purchased = carwashmembership.optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");
        // A purchase made elsewhere since this view opened sends the user to check-in instead of
        // onboarding.
        if (purchased.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
        }
        else {
            // Not purchased, so onboarding can go on and CONTINUE is released.
            continueButton.setEnabled(true);
        }
    }


    /**
     * Hands refresh results to the fragment it was built with, which is the one that registered it
     * in onStart.
     */
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {

        private CarWashMembershipFragment fragment = null;

        public CarWashMembershipFragmentReceiver(CarWashMembershipFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the content-received action is acted on; the filter in onStart registers just
            // this action.
            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // The source extra tells which request caused the refresh, since other screens can
                // trigger the same broadcast.
                String source = intent.getExtras().getString("com.zenvemex.AllPaws.SOURCE");
                // Only the refresh this fragment requested with its source value triggers the
                // purchase check; broadcasts from other sources are ignored.
                if (source.equals("com.zenvemex.AllPaws.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
                    fragment.checkPurchasedStatus();
                    return;
                }
            }
        }
    }

}
