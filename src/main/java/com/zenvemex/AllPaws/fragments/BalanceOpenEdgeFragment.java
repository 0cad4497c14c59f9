/*
 * Shows a logged-in user's wallet: the balance, a horizontal row of reload-amount buttons built
 * from app content, the saved card and a pay button. Users who are not logged in are sent to an
 * account overview instead. Tapping a reload button stores selectedReloadAmount and
 * selectedBonusAmount and calls refreshView, which rebuilds the buttons, labels, colours and
 * pay-button state from AppManager's appContent and openEdgeCustomer. Paying sends a charge in
 * minor units. On success, processSuccessfulPayment saves the order in a second request, clears
 * the selection and asks the activity for fresh app content. A receiver registered from onStart to
 * onStop reruns refreshView when the customer data or the balance-refresh app content arrives.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceOpenEdgeFragment extends Fragment
{
    // Member Variables
    Context context;
    ImageView selectPaymentMethodButton;
    Button payButton;
    /**
     * paymentAmount is the summary label under the buttons. The pay click handler declares a local
     * int with the same name, which shadows this field inside that handler.
     */
    TextView paymentAmount, virtualCardBalance, cardTitle, cardName, disclaimerText;
    LinearLayout reloadButtonContainer;
    HorizontalScrollView reloadButtonScrollview;
    BroadcastReceiver broadcastReceiver;
    FrameLayout frameLayout;
    /**
     * Null means no reload amount is chosen. Otherwise it holds the button's display text, for
     * example "25.00", which refreshView matches by string equality. The same value sets the
     * charge amount and the order amounts and enables the pay button.
     */
    String selectedReloadAmount = null;
    /**
     * An empty string means the selected amount has no bonus. Both network calls send "0" in that
     * case.
     */
    String selectedBonusAmount = "";
    /**
     * Kept as a field because Picasso holds targets weakly. Without this strong reference the
     * anonymous target could be collected before the wallet image arrives, and the background
     * would never be set.
     */
    Target walletBackgroundTarget;

    // Override Methods
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onAttach(Context)...");
        // Both attach overloads hand what they receive to onAttachToContext, so context is set
        // whichever one the platform calls.
        onAttachToContext(context);
    }

    /**
     * Deprecated overload kept for hosts that deliver an Activity. It stores the activity as the
     * context in the same way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        // Cleared again in onDetach. refreshView and both dialog methods return early while it is
        // null, because network callbacks can arrive after the fragment has detached.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_balance_openedge, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onViewCreated...");

        // Get Current User Login Status
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        // Read again in onStart. The two checks together keep refreshView from touching views that
        // were never bound.
        boolean userLoggedIn = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);

        // Get Pre-Login Fragment ID and Menu Item Title Key
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitleKey = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // If NOT Logged In then Display Account Overview...
        if (!userLoggedIn)
        {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitleKey);
            // The parameter map holds only strings, so the back-button flag is encoded as "Y" or
            // "N".
            parameters.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton)?"Y":"N");
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE"));
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION"));
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP"));
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));
            parameters.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE"));
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, parameters);
            return;
        }

        // The anonymous Target below also uses this container, so the variable must stay
        // effectively final.
        RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);

        // Check if custom gradient colors are available...
        String topGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
        String bottomGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");
        // Both colours must be non-empty and contain "rgb". If either fails, the card keeps its
        // layout background and the other colour is ignored.
        if (!topGradientColor.isEmpty() && topGradientColor.indexOf("rgb") >= 0 && !bottomGradientColor.isEmpty() && bottomGradientColor.indexOf("rgb") >= 0)
        {
            int[] backgroundGradientColors = {AppManager.getInstance().getColorWithRGB(topGradientColor), AppManager.getInstance().getColorWithRGB(bottomGradientColor)};
            GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundGradientColors);
            // 8dp is converted to pixels so the rounded corners look the same on every screen
            // density.
            backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundGradient.setShape(GradientDrawable.RECTANGLE);
            virtualCardContainer.setBackground(backgroundGradient);
        }

        // Check if custom wallet background image is available...
        String walletBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletBackgroundImageUrl");
        // Only values containing "http" are treated as URLs. If it loads, the image replaces any
        // gradient set just above.
        if (!walletBackgroundImageUrl.isEmpty() && walletBackgroundImageUrl.indexOf("http") >= 0)
        {
            Log.i("INFO", "Got Wallet Background Image URL ["+ walletBackgroundImageUrl +"]");
            Transformation cornerTransformation = new RoundedTransformationBuilder().cornerRadiusDp(8).oval(false).build();
            // The rounding transformation also uses 8dp corners, so the image matches the gradient
            // card shape.
            Picasso.with(view.getContext()).load(walletBackgroundImageUrl).transform(cornerTransformation).into(walletBackgroundTarget = new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
                {
                    // Runs on the main thread once Picasso has the rounded bitmap, wrapping it in
                    // a BitmapDrawable for the container.
                    BitmapDrawable background = new BitmapDrawable(view.getContext().getResources(), bitmap);
                    Log.i("INFO", "Setting Wallet Background Image");
                    virtualCardContainer.setBackground(background);
                }

                @Override
                public void onBitmapFailed(Drawable drawable) { }

                @Override
                public void onPrepareLoad(Drawable drawable) { }
            });
        }

        // Set Virtual Card Name
        String virtualCardNameString = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
        TextView virtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);
        virtualCardName.setText(virtualCardNameString);

        // Get Virtual Card Balance
        virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);
        disclaimerText = (TextView) view.findViewById(R.id.balance_openedge_disclaimer_text);

        // If custom Wallet Text is available, use it...
        String disclaimerTextString = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletDisclaimerText");
        // The built-in English text is used only when styles has no walletDisclaimerText.
        if (disclaimerTextString.isEmpty())
        {
            disclaimerTextString = "Swipe left and right to view additional amounts above. Please note that wallet dollars do NOT carry over to memberships.";
        }
        disclaimerText.setText(disclaimerTextString);

        // Set Call to Action Text
        TextView virtualCardCallToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);
        String callToActionTextString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION");

        // If custom Wallet Text is available, use it...
        String callToActionText = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletCallToActionText");
        // The localized call-to-action is the default, and a non-empty walletCallToActionText in
        // styles replaces it.
        if (!callToActionText.isEmpty())
        {
            callToActionTextString = callToActionText;
        }
        virtualCardCallToAction.setText(callToActionTextString);

        // Get Reload Buttons
        reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
        reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

        // Get Card Info
        paymentAmount = (TextView) view.findViewById(R.id.text_balance_openedge_payment_amount);
        cardTitle = (TextView) view.findViewById(R.id.text_balance_openedge_card_title);
        cardName = (TextView) view.findViewById(R.id.text_balance_openedge_payment_method);
        // The card label and the arrow image below open the same payment-token screen, so either
        // can be tapped.
        cardName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                displayOpenEdgePaymentView();
            }
        });

        // Get Select Payment Method Button
        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        // The arrow icon is tinted white whatever colour its drawable has.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                displayOpenEdgePaymentView();
            }
        });

        // Get Pay Button and Set Click Method
        payButton = (Button) view.findViewById(R.id.button_balance_openedge_pay);
        // Reads selectedReloadAmount at tap time. The button is enabled only when an amount and a
        // card are both available.
        payButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed PAY");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Relabelling and disabling the button blocks repeat taps while the charge is in
                // flight. refreshView restores the label and enabled state after an error.
                payButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PROCESSING"));
                payButton.setEnabled(false);

                // Get Currency Code
                String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

                // Calculate Payment Amount in Minor Units
                Double dollarAmount = Double.valueOf((selectedReloadAmount != null)?selectedReloadAmount:"0");
                // A null selection falls back to "0", which becomes 0 here.
                int paymentAmount = (int) Math.round(dollarAmount * 100);
                executeChargeAddBalance(paymentAmount, currencyCode);
            }
        });

        // Get Animation Objects
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Begin Animation
        RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_openedge_bottom_container);
        virtualCardContainer.startAnimation(slideInTopFadeInAnimation);
        virtualCardCallToAction.startAnimation(slideInLeftFadeInAnimation);
        // The call-to-action and the button row share one Animation instance, so they slide in
        // together.
        reloadButtonScrollview.startAnimation(slideInLeftFadeInAnimation);
        bottomContainer.startAnimation(slideInBottomFadeInAnimation);

        // Configure All Text Fonts
        AppManager.getInstance().configureActionButtonFont(context, payButton);
        AppManager.getInstance().configureHeaderFont(context, virtualCardName);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onStart...");
        super.onStart();

        // Register Broadcast Receiver(s)
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
        this.broadcastReceiver = new BalanceOpenEdgeFragmentReceiver(this);
        // Registered on the host activity. It must be matched by the unregisterReceiver call in
        // onStop, or the activity leaks the receiver.
        getActivity().registerReceiver(this.broadcastReceiver, intentFilter);

        // Get Current User Login Status
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
        // The customer request is only started here. When its broadcast arrives the receiver calls
        // refreshView again, so the card label may first show whatever openEdgeCustomer already
        // held.
        if (userLoggedIn)
        {
            // Get OpenEdge Customer
            ((BaseActivity) getActivity()).openEdgeGetCustomer();
        }

        // Refresh View with Most Current Data
        if (userLoggedIn)
        {
            // Renders at once from cached appContent so the screen is filled before any network
            // reply comes back.
            this.refreshView();
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onStop...");
        // Unregisters the same receiver instance created in onStart, so each start and stop pair
        // registers and removes exactly one receiver.
        super.onStop();

        // Unregister Broadcast Receiver(s)
        getActivity().unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside BalanceOpenEdgeFragment onDetach...");
        // Once context is null, refreshView and the dialog methods do nothing for late network
        // callbacks.
        super.onDetach();

        // Release Resource(s)
        this.context = null;
    }

    // Class Methods
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");
        // Returns before any view access once the fragment has detached.
        if (this.context == null)
        {
            return;
        }

        // Check if custom Action Link Color is available...
        int actionLinkColor = Color.rgb(255, 255, 0);
        String actionLinkColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        // Rejects a missing value, the literal text "null", an empty string, or any value without
        // "rgb" before parsing.
        if (actionLinkColorString != null && !"null".equals(actionLinkColorString) && !actionLinkColorString.isEmpty() && actionLinkColorString.indexOf("rgb") >= 0)
        {
            actionLinkColor = AppManager.getInstance().getColorWithRGB(actionLinkColorString);
        }

        // Get Related Localized Strings
        String selectCardLocalizedString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD");
        String payLocalizedString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PAY");

        // Set Default Button Background
        Drawable background = null;
        // The one-argument getDrawable serves platform levels below 21. The theme-aware overload
        // is used from 21 on.
        if (Build.VERSION.SDK_INT < 21)
        {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Get the Currency Symbol
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Get Bonus Prefix
        String bonusLocalizedString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_BONUS");

        // Check If User Should be Prompted to Download Virtual Card
        AppManager.getInstance().checkDisplayDownloadCreditPrompt(this.context);

        // Get Balance Amount
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance text from appContent is shown as given, with only the currency symbol
        // prepended.
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // Save reloadButtonScrollview X Scroll Position
        int scrollXPosition = reloadButtonScrollview.getScrollX();

        // Remove Existing Views/Buttons
        reloadButtonContainer.removeAllViews();

        // Get Layout Parameters
        int padding = AppManager.getInstance().getPixelValueFromDpValue(10);
        // Despite its name, this value is used as the top and bottom padding of each button, not
        // as its height.
        int buttonHeight = AppManager.getInstance().getPixelValueFromDpValue(25);
        int buttonMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Construct Reload Button(s)
        String reloadAmountsString = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // Collapses runs of commas so the split below yields no empty entries for them. Example:
        // "10,,20,,,50" becomes "10,20,50".
        reloadAmountsString = reloadAmountsString.replace(",,,", ",").replace(",,", ",");
        String[] reloadAmounts = reloadAmountsString.split(",");
        // Each entry is an amount with an optional "+bonus". "25.00+5" gives display "25.00" and
        // bonus "5". "25+" gives display "25" and no bonus, because the plus sign is the last
        // character. "10" gives display "10" and no bonus.
        for (final String reloadAmount : reloadAmounts)
        {
            // Parse Bonus Amount Value (if available)
            final String bonusAmount = (reloadAmount.lastIndexOf("+") >= 0 && reloadAmount.lastIndexOf("+")+1 < reloadAmount.length())?reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1):"";

            // Calculate Display Amount
            final String displayAmount = (reloadAmount.indexOf("+") >= 0)?reloadAmount.substring(0, reloadAmount.indexOf("+")):reloadAmount;

            // Setup Reload Button (Layout) Container
            LinearLayout reloadButtonLinearLayout = new LinearLayout(context);
            // Vertical orientation stacks the bonus line under the amount.
            reloadButtonLinearLayout.setOrientation(LinearLayout.VERTICAL);

            // Check if this reload amount is currently selected
            boolean isSelected = (selectedReloadAmount != null && displayAmount.equals(selectedReloadAmount))?true:false;

            // Setup Button Background Drawable
            GradientDrawable buttonBackgroundDrawable = new GradientDrawable();
            // A fresh drawable is built for each button so the selected state can be styled per
            // button.
            buttonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            // Grey is the default button colour unless styles has a usable walletButtonColor.
            int backgroundColor = Color.rgb(150, 150, 150);

            // Check if custom Button Color is available...
            String walletButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletButtonColor");
            if (!walletButtonColor.isEmpty() && walletButtonColor.indexOf("rgb") >= 0)
            {
                backgroundColor = AppManager.getInstance().getColorWithRGB(walletButtonColor);
            }
            // The selected button gets a white fill, and the others are filled with the button
            // colour.
            buttonBackgroundDrawable.setColor((isSelected)?Color.rgb(255, 255, 255):backgroundColor);
            if (isSelected)
            {
                // The selected button also gets a 3dp outline in the button colour. Just below,
                // backgroundColor is reused as the text colour: button colour on the white
                // selected fill, white on the coloured unselected fills.
                buttonBackgroundDrawable.setStroke(AppManager.getInstance().getPixelValueFromDpValue(3), backgroundColor);
            }

            // Setup Button Text Color
            backgroundColor = (isSelected)?backgroundColor:Color.rgb(255, 255, 255);

            // Prepare Layout Parameters
            LinearLayout.LayoutParams reloadButtonParameters = new LinearLayout.LayoutParams(330, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            // A fixed 330 pixel width with weight 1 and 5dp side margins sets each button's size
            // inside the horizontal scroll row.
            reloadButtonParameters.setMargins(buttonMargin, 0, buttonMargin, 0);
            reloadButtonLinearLayout.setLayoutParams(reloadButtonParameters);
            reloadButtonLinearLayout.setBackground(buttonBackgroundDrawable);
            // Horizontal padding is 10dp and vertical padding is 25dp, which sets the button's
            // height around its text.
            reloadButtonLinearLayout.setPadding(padding, buttonHeight, padding, buttonHeight);

            // Set Click Listener
            reloadButtonLinearLayout.setClickable(true);
            reloadButtonLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            // The listener captures this iteration's final displayAmount and bonusAmount. Each tap
            // rebuilds the whole row through refreshView so only the tapped button shows as
            // selected.
            reloadButtonLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Selected Reload Amount ["+ displayAmount +"], Bonus Amount ["+ bonusAmount +"]");
                    // Stores the display text, not the original entry. For "25.00+5" the selection
                    // is "25.00" and the bonus is "5".
                    selectedReloadAmount = displayAmount;
                    selectedBonusAmount = bonusAmount;

                    // Refresh View
                    refreshView();
                }
            });

            // Setup Amount Text View
            TextView amountTextView = new TextView(context);
            // Removes ".00" for display only. "25.00" shows as the symbol plus "25", while "25.50"
            // keeps its cents.
            amountTextView.setText(currencySymbol + displayAmount.replace(".00", ""));
            amountTextView.setPadding(0, 0, 0, 0);
            amountTextView.setAllCaps(false);
            amountTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            amountTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountTextView.setTextSize(18);
            // backgroundColor now holds the text colour chosen above, not the fill colour.
            amountTextView.setTextColor(backgroundColor);
            amountTextView.setBackgroundColor(Color.TRANSPARENT);
            amountTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            reloadButtonLinearLayout.addView(amountTextView);

            // If Available, Setup Bonus Text View
            if (!bonusAmount.isEmpty())
            {
                // The bonus line is added only when the entry had digits after its last "+".
                TextView bonusTextView = new TextView(context);
                // Example: a bonus of "5" reads "+ " followed by the currency symbol, "5" and the
                // localized bonus word.
                bonusTextView.setText("+ " + currencySymbol + bonusAmount + " " + bonusLocalizedString);
                bonusTextView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusTextView.setAllCaps(false);
                bonusTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                bonusTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusTextView.setTextSize(11);
                bonusTextView.setTextColor(backgroundColor);
                bonusTextView.setBackgroundColor(Color.TRANSPARENT);
                bonusTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                reloadButtonLinearLayout.addView(bonusTextView);
            }

            // Add Reload Button to Container Layout
            reloadButtonContainer.addView(reloadButtonLinearLayout);
        }
        // Restores the offset saved before removeAllViews so that picking an amount does not jump
        // the row back to the start.
        reloadButtonScrollview.setScrollX(scrollXPosition);

        // Set Default Payment Amount Text Color
        Integer paymentAmountTextColor = (selectedReloadAmount != null)?Color.rgb(255, 255, 255):actionLinkColor;

        // Set Payment Amount Text
        String paymentAmountText = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD");
        // Shows the localized prompt until an amount is chosen, and then the amount with any
        // bonus, for example symbol plus "25 (+ " symbol plus "5 Bonus)".
        if (selectedReloadAmount != null)
        {
            String bonusAmountString = (selectedBonusAmount.isEmpty())?"":" (+ "+ currencySymbol + selectedBonusAmount + " " + bonusLocalizedString + ")";
            paymentAmountText = currencySymbol + selectedReloadAmount.replace(".00", "") + bonusAmountString;
        }
        paymentAmount.setText(paymentAmountText);
        // The summary is white once an amount is selected, and the link colour while it is still a
        // prompt.
        paymentAmount.setTextColor(paymentAmountTextColor);

        // Get Button Background Colors
        String buttonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // Uses the same validity test as actionLinkColor. The gradient is used only when both
        // corner colours pass.
        boolean buttonBackgroundColorTopLeftAvailable = (buttonBackgroundColorTopLeft != null && !"null".equals(buttonBackgroundColorTopLeft) && !buttonBackgroundColorTopLeft.isEmpty() && buttonBackgroundColorTopLeft.indexOf("rgb") >= 0)?true:false;
        boolean buttonBackgroundColorBottomRightAvailable = (buttonBackgroundColorBottomRight != null && !"null".equals(buttonBackgroundColorBottomRight) && !buttonBackgroundColorBottomRight.isEmpty() && buttonBackgroundColorBottomRight.indexOf("rgb") >= 0)?true:false;

        // Setup Credit/Debit Card Info
        String payButtonText = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH");
        // Becomes true only when openEdgeCustomer has both a card brand and a masked number.
        // Together with a selected amount, it decides whether the pay button is enabled.
        boolean selectPaymentMethodAvailable = false;
        if (AppManager.getInstance().openEdgeCustomer != null)
        {
            String cardBrand = AppManager.getInstance().openEdgeCustomer.optString("cardBrand");
            String cardMaskedNumber = AppManager.getInstance().openEdgeCustomer.optString("cardMaskedNumber");
            String cardLastFour = "";
            if (!cardMaskedNumber.isEmpty())
            {
                // Takes the last four characters of the masked number, for example
                // "************4242" gives "4242".
                cardLastFour = cardMaskedNumber.substring(cardMaskedNumber.length() - 4);
            }
            if (!cardBrand.isEmpty() && !cardLastFour.isEmpty())
            {
                // The label becomes the brand followed by "(**** 4242)". The pay button text joins
                // the localized pay-with prefix to that label.
                selectCardLocalizedString = cardBrand + " (**** "+ cardLastFour +")";
                payLocalizedString = payButtonText + selectCardLocalizedString;
                // A usable card turns the card label white instead of the link colour.
                selectPaymentMethodAvailable = true;

                // Set Text Color to White
                actionLinkColor = Color.rgb(255, 255, 255);

                // If a Reload Amount is Selected...
                if (selectedReloadAmount != null)
                {
                    // Build Background Drawable based on Custom Color(s) or Default Background...
                    if (Build.VERSION.SDK_INT < 21)
                    {
                        // The enabled drawable replaces the disabled default only when a card
                        // exists and an amount is selected. Otherwise the disabled background set
                        // earlier stays.
                        background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                    }
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                    }
                    // Valid custom corner colours replace the enabled drawable with an 8dp rounded
                    // top-to-bottom gradient.
                    if (buttonBackgroundColorTopLeftAvailable && buttonBackgroundColorBottomRightAvailable)
                    {
                        int[] backgroundColors = {AppManager.getInstance().getColorWithRGB(buttonBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorBottomRight)};
                        GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColors);
                        backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        backgroundGradient.setShape(GradientDrawable.RECTANGLE);
                        background = backgroundGradient;
                    }
                }
            }
        }
        // Without a usable card, this still shows the localized select-card text, which the user
        // taps to add one.
        cardName.setText(selectCardLocalizedString);
        cardName.setTextColor(actionLinkColor);

        // Toggle Card Info Container Visibilities
        payButton.setVisibility(View.VISIBLE);
        // All card controls are made visible on every refresh, whatever state earlier code left
        // them in.
        cardTitle.setVisibility(View.VISIBLE);
        cardName.setVisibility(View.VISIBLE);
        selectPaymentMethodButton.setVisibility(View.VISIBLE);

        // Set Pay Button Text
        payButton.setText(payLocalizedString);

        // Set Pay Button Per Parameter(s)
        payButton.setEnabled((selectedReloadAmount != null && selectPaymentMethodAvailable)?true:false);
        // Enabled state and background are set together, so the disabled drawable always goes with
        // a disabled button.
        payButton.setBackground(background);
    }

    /**
     * Opens the screen for saving a payment token and passes it this fragment's id under the
     * pre-token key.
     */
    private void displayOpenEdgePaymentView()
    {
        Log.i("INFO", "Display OpenEdge Payment View");

        // Get Current Fragment ID
        String preOpenEdgeFragmentId = getArguments().getString("FRAGMENT_ID");

        // Construct Fragment Parameter(s)
        HashMap<String, String> parameters = new HashMap<String, String>();
        // FRAGMENT_ID comes from this fragment's arguments, which must still be present.
        parameters.put("com.zenvemex.AllPaws.KEY_PRE_OPENEDGE_TOKEN_FRAGMENT_ID", preOpenEdgeFragmentId);

        // Invoke OpenEdge Token Fragment
        ((TabsActivity) getActivity()).displayFragment("OpenEdgeSavePaymentToken", "", false, parameters);
    }

    /**
     * Goes to HomeDashboard with no back button and no parameters. getView() must be non-null for
     * the click sound.
     */
    public void onBackPressed()
    {
        Log.i("INFO", "On Back Pressed... ["+ this.toString() +"]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * Called only after the charge response reports no error. The ids it receives are passed
     * unchanged into the saved order.
     */
    private void processSuccessfulPayment(String stripeChargeId, String stripeBalanceTransactionId)
    {
        Log.i("INFO", "Process Successful Payment...");

        // Set Pay Button Text
        payButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PAYMENT_SUCCESSFUL"));

        // Generate Order Reference ID
        UUID uuid = UUID.randomUUID();
        // Removes only the first hyphen, so the first ten characters are the eight hex digits of
        // the first group plus two more. These are then uppercased to form the reference shown to
        // the user.
        String orderReferenceId = uuid.toString().replaceFirst("-", "");
        orderReferenceId = orderReferenceId.substring(0, 10);
        orderReferenceId = orderReferenceId.toUpperCase();

        // Save Order and Reset Selections
        saveOrderDetails(orderReferenceId, 1, "Reload Wallet", stripeChargeId, stripeBalanceTransactionId);
        // The selection is cleared after saveOrderDetails because that method reads
        // selectedReloadAmount and selectedBonusAmount synchronously while building its request.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        // Update App Content and Refresh Current View
        if (getActivity() != null)
        {
            ((BaseActivity) getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
        }
    }

    /**
     * Shows a single OK dialog with the given message. It does nothing once the fragment has
     * detached.
     */
    private void displayChargeProcessingError(String errorMessage)
    {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        if (this.context == null)
        {
            return;
        }

        // Display Error Prompt
        final AlertDialog errorAlertDialog = new AlertDialog.Builder(this.context).create();
        // The dialog title and button label are fixed English text, not localized strings.
        errorAlertDialog.setTitle("Error");
        errorAlertDialog.setMessage(errorMessage);
        errorAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        errorAlertDialog.show();
    }

    /**
     * Shows the localized success message followed by the order reference and a full stop.
     */
    private void displayOrderCompleteAlert(String orderReferenceId)
    {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        if (this.context == null)
        {
            return;
        }

        // Display Order Complete Prompt
        final AlertDialog paymentAlertDialog = new AlertDialog.Builder(this.context).create();
        paymentAlertDialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ORDER_COMPLETE"));
        paymentAlertDialog.setMessage(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE") + orderReferenceId + ".");
        paymentAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        paymentAlertDialog.show();
    }

    /**
     * paymentAmount is in minor units, and the bonus is sent as a separate string. The request is
     * asynchronous, and each outcome either ends in processSuccessfulPayment or shows an error and
     * calls refreshView.
     */
    private void executeChargeAddBalance(int paymentAmount, String currencyCode)
    {
        Log.i("INFO", "Execute Charge Add Balance... Payment Amount Cents ["+ paymentAmount +"]");

        // Get User Email Address and Location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        // Missing preferences are sent as empty strings rather than being left out.
        String emailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // Set Bonus Amount
        String bonusAmount = (selectedBonusAmount.isEmpty())?"0":selectedBonusAmount;

        // Construct HTTP POST Parameter(s)
        Map<String, String> postParamsMap = new HashMap<>();
        postParamsMap.put("appid", AppManager.getInstance().getAppId());
        postParamsMap.put("email", emailAddress);
        postParamsMap.put("amount", String.valueOf(paymentAmount));
        postParamsMap.put("bonus", bonusAmount);
        postParamsMap.put("currencycode", currencyCode);
        postParamsMap.put("locationid", locationId);
        // The map becomes the JSON body of the POST.
        JSONObject parametersJsonObject = new JSONObject(postParamsMap);

        // Setup Request
        String webServiceURL = "https://services.example/ws/mobile/openedgechargecustomerbalance.php";
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Execute Charge Add Balance) = [" + response.toString() + "]");
                try
                {
                    // Check if Error Response is Available...
                    boolean errorValue = response.getBoolean("error");
                    // The server reports failure with a boolean error flag and an errorMessage
                    // string. A missing key throws JSONException, which is handled below.
                    if (errorValue == true)
                    {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        // The selection is kept on error, so refreshView restores the pay label
                        // and enables the button for a retry.
                        refreshView();
                    }
                    else
                    {
                        // Extract Stripe Charge ID and Stripe Balance Transaction ID from Response
                        String stripeChargeId = response.getString("stripeChargeId");
                        String stripeBalanceTransactionId = response.getString("stripeBalanceTransactionId");
                        // Both ids must be present, or getString throws and the generic error is
                        // shown instead.
                        processSuccessfulPayment(stripeChargeId, stripeBalanceTransactionId);
                    }
                }
                catch (JSONException jsonException)
                {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge Add Balance)... Message [" + jsonException.getMessage() + "]");
                    // A malformed reply gets the generic message, and the view is refreshed the
                    // same way as for a reported error.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        // Setup Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network Response is absent when no connection could be made
                String statusCode = (error.networkResponse != null)?String.valueOf(error.networkResponse.statusCode):"";
                // networkResponse is null when no connection was made, so the status code and body
                // fall back to empty strings.
                String rawData = (error.networkResponse != null && error.networkResponse.data != null)?new String(error.networkResponse.data):"";
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message ["+ error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                // Every transport failure shows the same generic message and restores the button
                // through refreshView.
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // Invoke Web Service
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, parametersJsonObject, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Each request carries the current access token in a custom header, read when
                // Volley builds the request.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is turned off so no reply is ever served from cache for this charge.
        jsonObjectRequest.setShouldCache(false);
        // A retry count of -1 means Volley makes no retry, so a charge request is never sent
        // twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared AppManager queue. The listeners run on the main thread.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters ["+ postParamsMap.toString() +"]");
    }

    /**
     * Records the completed charge. It reads selectedReloadAmount and selectedBonusAmount, so it
     * must run before processSuccessfulPayment clears them.
     */
    private void saveOrderDetails(String orderReferenceId, int orderItemCount, String orderDescription, String stripeChargeId, String stripeBalanceTransactionId)
    {
        Log.i("INFO", "Save Order Details... Order Reference ID ["+ orderReferenceId +"], Item Count ["+ orderItemCount +"], Order Description [" + orderDescription + "]");

        // Get User Email Address and Location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // Calculate Balance Amount Updated
        String bonusAmount = (selectedBonusAmount.isEmpty())?"0":selectedBonusAmount;
        // The current balance from appContent must parse as a number, as must
        // selectedReloadAmount.
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // Example: balance "10.00" plus reload "25.00" gives 35.0. The bonus is not added here.
        double balanceAmountUpdatedValue = Double.valueOf(balanceAmount) + Double.valueOf(selectedReloadAmount);
        // Locale.US forces a dot as the decimal separator, so 35.0 is always sent as "35.00".
        String balanceAmountUpdated = String.format(Locale.US, "%.2f", balanceAmountUpdatedValue);

        // Construct HTTP POST Parameter(s)
        Map<String, String> postParamsMap = new HashMap<>();
        postParamsMap.put("appid", AppManager.getInstance().getAppId());
        postParamsMap.put("locationid", locationId);
        postParamsMap.put("email", emailAddress);
        postParamsMap.put("orderid", orderReferenceId);
        // The charge amount and order amount both use the display amount, in major units, unlike
        // the minor-unit charge request.
        postParamsMap.put("chargeamount", selectedReloadAmount);
        postParamsMap.put("orderamount", selectedReloadAmount);
        postParamsMap.put("bonus", bonusAmount);
        postParamsMap.put("itemcount", String.valueOf(orderItemCount));
        postParamsMap.put("description", orderDescription);
        postParamsMap.put("balanceamount", balanceAmount);
        postParamsMap.put("balanceamountupdated", balanceAmountUpdated);
        // No coupon applies to a wallet reload, so the amount is fixed at zero and the code is
        // empty.
        postParamsMap.put("couponamount", "0.00");
        postParamsMap.put("couponcode", "");
        postParamsMap.put("stripechargeid", stripeChargeId);
        postParamsMap.put("stripebalancetransactionid", stripeBalanceTransactionId);
        postParamsMap.put("lightshowid", "");

        // Construct Order Items Array
        JSONArray jsonArray = new JSONArray();
        Map<String, String> postParamsItemMap = new HashMap<>();
        postParamsItemMap.put("itemquantity", String.valueOf(orderItemCount));
        postParamsItemMap.put("itemtitle", orderDescription);
        jsonArray.put(new JSONObject(postParamsItemMap));
        // The items array is serialized to a string and stored as one string value, not as a
        // nested JSON array.
        postParamsMap.put("orderitems", jsonArray.toString());
        JSONObject parametersJsonObject = new JSONObject(postParamsMap);

        // Setup Request
        String webServiceURL = "https://services.example/ws/mobile/saveorderdetails.php";
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                try
                {
                    // Check if Error Response is Available...
                    boolean errorValue = response.getBoolean("error");
                    // The same error-flag convention as the charge request is used here.
                    if (errorValue == true)
                    {
                        final String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                    }
                    else
                    {
                        // Only a confirmed save shows the completion dialog with the reference id.
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                }
                catch (JSONException jsonException)
                {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + jsonException.getMessage() + "]");
                    // At this point the charge has already succeeded, so the message includes the
                    // order reference id to trace the payment.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@services.example to resolve this issue and mention order reference ID "+ orderReferenceId +".");
                }
            }
        };

        // Setup Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message ["+ error.getMessage() + "]");
                // Network failures get the same reference-bearing message, because the charge
                // itself went through.
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@services.example to resolve this issue and mention order reference ID "+ orderReferenceId +".");
            }
        };

        // Invoke Web Service
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, parametersJsonObject, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters ["+ postParamsMap.toString() +"]");
    }

    // Broadcast Receiver Class(es)
    public class BalanceOpenEdgeFragmentReceiver extends BroadcastReceiver
    {
        // Member Variable(s)
        private BalanceOpenEdgeFragment fragment = null;

        // Constructor(s)
        public BalanceOpenEdgeFragmentReceiver(BalanceOpenEdgeFragment fragment)
        {
            // Keeps the fragment whose refreshView is called. It is the same fragment that created
            // this receiver in onStart.
            this.fragment = fragment;
        }

        // Override Method(s)
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The empty log tag differs from the INFO tag used everywhere else in the class.
            Log.i("", "BalanceOpenEdgeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // New customer data can change the card label and pay state, so the view is rebuilt on
            // the main thread.
            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED"))
            {
                // getActivity() here is the enclosing fragment's activity. Without one,
                // refreshView is called directly and relies on its own context guard.
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i("INFO", "Execute on Main UI Thread");
                            fragment.refreshView();
                        }
                    });
                }
                else
                {
                    this.fragment.refreshView();
                }
            }
            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                // Only app-content broadcasts tagged with the balance-refresh source, as requested
                // by processSuccessfulPayment, trigger a rebuild. Other sources are ignored.
                String intentSource = intent.getExtras().getString("com.zenvemex.AllPaws.SOURCE");
                if (intentSource.equals("com.zenvemex.AllPaws.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH"))
                {
                    if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Log.i("INFO", "Execute on Main UI Thread");
                                fragment.refreshView();
                            }
                        });
                    }
                    else
                    {
                        this.fragment.refreshView();
                    }
                }
            }
        }
    }
}
