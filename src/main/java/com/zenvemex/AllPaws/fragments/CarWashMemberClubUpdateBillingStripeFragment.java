/*
 * Shows a payment summary screen for moving a vehicle's car wash membership to a new plan, and
 * charges that change through Stripe. Plan, vehicle and location details arrive in a serialized
 * map inside the fragment arguments. The saved Stripe customer is requested in onStart, and a
 * broadcast triggers refreshView once it lands. refreshView decides which card to show, whether
 * the register button is enabled and whether a billing ZIP is needed for sales tax, calling
 * processBillingZipCode or the ZIP dialog as needed. Registering either tokenizes an entered card
 * or reuses a customer source, posts the subscription, and on success fires order-detail and
 * vehicle-plan requests before moving to the summary screen.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.Constants;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI references are assigned in onViewCreated and kept as fields because refreshView, the card
 * widget callbacks and the network replies all rewrite them later; the tax and card-change fields
 * carry state between refreshView and the ZIP-code and save-details requests.
 */
public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {

    /**
     * Registered in onStart and unregistered in onStop, this receiver keeps an explicit reference
     * to the fragment passed to it and acts only on the customer-received action; any other action
     * reaching it is logged and ignored.
     */
    public class CarWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubUpdateBillingStripeFragment fragment = null; // store this inside the receiver

        public CarWashMemberClubUpdateBillingStripeFragmentReceiver(CarWashMemberClubUpdateBillingStripeFragment parentFragment) {
            fragment = parentFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action string must match the one added to the IntentFilter in onStart; when it
            // does, refreshView re-reads AppManager.stripeCustomer and redraws the card label,
            // price line and register button.
            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                fragment.refreshView();

            }

        }
    }

    /**
     * Host context captured on attach and cleared in onDetach; dialogs, the Stripe client and the
     * keyboard manager are all built from it, so those paths only work while the fragment is
     * attached.
     */
    Context context;
    FrameLayout frameLayout;
    ImageView selectPaymentMethodButton;
    Button registerButton;
    TextView cardName;
    TextView planMonthlyPrice;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    /**
     * A new receiver is created on each onStart; the same reference has to reach
     * unregisterReceiver in onStop, which is why it is kept as a field.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Becomes true once processBillingZipCode gets a successful tax reply; refreshView checks it
     * so the tax request goes out once per saved ZIP rather than on every redraw, since that reply
     * itself calls refreshView again. Nothing in this class sets it back to false.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Tax rate and amount strings as returned by the ZIP-code service; both stay empty until that
     * call succeeds. The amount controls the sales tax suffix of the price line in refreshView,
     * and both are sent with the order details.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";

    // set to true when a payment card is saved so the refreshView() method asks for the
    // billing ZIP code again
    boolean defaultSourceUpdated = false;
    /**
     * Written from the subscribe reply just before processSuccessfulPayment runs, so
     * saveSubscriptionOrderDetailsUpdate can include it; it stays empty if that reply is an error.
     */
    String stripeSubscriptionId = "";

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    /**
     * Platform versions before onAttach(Context) existed call only this deprecated overload, so it
     * routes to the same helper and the context field is set on every version.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);

    }

    /**
     * Wires every view on the screen and ends with one refreshView. It requires the arguments
     * bundle to carry the parameter map, because every lookup below reads from it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        // get bundle parameters to pass to other fragments
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Vehicle fields are used only for the description line; the updated plan id is captured
        // as final because the register click handler passes it to subscribeCustomerUpdate.
        String sVehicleMake = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_MAKE");
        String sVehicleModel = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_MODEL");
        String sVehicleColor = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_COLOR");
        String sLicensePlateNumber = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_LICENSE_PLATE_NUMBER");

        String sUpdatedPlanName = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_NAME");
        final String sStripeSubscriptionPlanId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_ID");

        // The background URL comes from the styles object of the app content; optString yields an
        // empty string for a missing key, and an empty URL skips the image load below.
        String sBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        final String backgroundImageUrl = sBackgroundImageUrl;
        // Picasso loads into this detached ImageView only as a holder; on success its drawable is
        // copied onto the container's background, and on error the container keeps its layout
        // background.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_member_club_update_billing_stripe_container);

        if (!sBackgroundImageUrl.isEmpty())
        Picasso.with(view.getContext())
                .load(sBackgroundImageUrl)
                .into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        Drawable basDrawable = backgroundImage.getDrawable();
                        frameLayout.setBackground(basDrawable);

                    }

                    @Override
                    public void onError() {

                        Log.i("INFO", "Failed to Load Background Image with Picasso...");

                    }

                });

        // text color
        int iTextColor = Constants.COLOR_BLACK;
        // Black is kept unless the style string contains "rgb", the form passed to getColorWithRGB
        // throughout this class; the result is applied only to the payment overview title near the
        // end of this method.
        String sTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");

        if (!sTextColor.isEmpty() && sTextColor.indexOf("rgb") >= 0) {
            iTextColor = AppManager.getInstance().getColorWithRGB(sTextColor);
        }

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
        // Going back redisplays the plan selection fragment with the same parameter map, so the
        // values chosen there are handed back unchanged; the cast requires the host to be a
        // TabsActivity.
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);

            }

        });

        TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        String sVehicleDescription;

        // The plate appears in parentheses only when present: make "Honda", model "Civic", colour
        // "Blue" and plate "ABC123" give "Honda Civic Blue (ABC123)", and an empty plate gives
        // "Honda Civic Blue".
        if (sLicensePlateNumber.isEmpty()) {
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        }
        else {
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
        }

        vehicleDescription.setText(sVehicleDescription);

        TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(sUpdatedPlanName);

        // planMonthlyPrice and cardName are fields because refreshView rewrites them whenever the
        // card or tax state changes.
        planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

        cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
        // The card label and the arrow icon both toggle the card entry panel, and that toggle also
        // reruns refreshView.
        cardName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();

            }

        });

        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255)); // white
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();

            }

        });

        // The card entry panel starts hidden; only toggleStripeCardInputContainer and the done
        // button change its visibility.
        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Every field event from the Stripe widget re-evaluates the done button, so its label
        // switches between Cancel and Save Card as soon as the widget reports a complete card or
        // the user edits a field again.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {

            @Override
            public void onFocusChange(String focusField) {

                Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

                updateStripeCardInputCompleteButton();

            }

            @Override
            public void onCardComplete() {

                Log.i("INFO", "Stripe Card Number Complete");

                updateStripeCardInputCompleteButton();

            }

            @Override
            public void onExpirationComplete() {

                Log.i("INFO", "Stripe Expiration Date Complete");

                updateStripeCardInputCompleteButton();

            }

            @Override
            public void onCvcComplete() {

                Log.i("INFO", "Stripe CVC Complete");

                updateStripeCardInputCompleteButton();

            }

        });

        stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed DONE for Payment Method");

                // The window token comes from the focused view, so the keyboard is hidden only
                // when both an activity and a focused view exist.
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                // the following hides the keyboard after the done button is selected
                if ((null != getActivity()) && (null != getActivity().getCurrentFocus())) {
                    inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // An entered card is copied to AppManager.creditDebitCard only when nothing is
                // stored there yet, so an earlier stored card is kept; refreshView and the
                // register handler still prefer the widget's own card whenever it returns one.
                if ((stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null)) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Set even when no card was entered, so the next refreshView treats it as a
                // changed payment source and, for taxed plans, clears the flag and opens the ZIP
                // dialog again.
                defaultSourceUpdated = true;

                refreshView();

            }

        });

        // Gives the done button its initial Cancel label before any widget event fires.
        updateStripeCardInputCompleteButton();

        registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
        // With no card from the widget or AppManager, the customer's stored source id goes
        // straight to the subscribe service; otherwise the card is first turned into a Stripe
        // token and that token id is sent instead.
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed REGISTER");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Every failure path below calls refreshView, which restores the label and enabled
                // state; on success processSuccessfulPayment replaces the label instead.
                registerButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PROCESSING"));

                // disable the button immediately to prevent double submit
                registerButton.setEnabled(false);

                // without an entered card, subscribe with a source already on the customer's file
                Card card = stripeCardInputWidget.getCard();

                Card appManagerCard = null;

                appManagerCard = AppManager.getInstance().creditDebitCard;

                if ((card == null) && (appManagerCard == null)) {

                    // With no customer object loaded, nothing is sent, and the button keeps its
                    // disabled processing state until something calls refreshView.
                    if (AppManager.getInstance().stripeCustomer != null) {

                        // default source
                        String sStripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                        // sources
                        if (sStripeDefaultSource.isEmpty() && (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) &&
                                (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {

                            // Without a default_source, the loop overwrites the id for each entry,
                            // so the last source in the list wins: sources A then B give B. An
                            // empty list leaves the id empty, and that empty id is still sent.
                            JSONArray sourceArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                            for (int i = 0; i < sourceArray.length(); i++) {
                                JSONObject sourceObject = sourceArray.optJSONObject(i);
                                sStripeDefaultSource = sourceObject.optString("id");
                            }

                        }

                        subscribeCustomerUpdate(sStripeDefaultSource, sStripeSubscriptionPlanId);

                    }

                }
                else {

                    Stripe stripe;

                    try {

                        // Tokenization uses the publishable key from AppManager and reports back
                        // through TokenCallback. It prefers the widget's card over the stored one,
                        // the same choice refreshView makes for the label. Exceptions from
                        // building the client or starting the call land in the catch block.
                        stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        stripe.createToken(((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard), new TokenCallback() {

                            public void onSuccess(Token token) {

                                // send token to server for processing
                                String sTokenId = token.getId();

                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");

                                subscribeCustomerUpdate(sTokenId, sStripeSubscriptionPlanId);

                            }

                            // Both token failure paths show a dialog and then redraw, which puts
                            // back the register label and re-enables the button if a source is
                            // still available.
                            public void onError(Exception error) {

                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();

                            }

                        });

                    }
                    catch (Exception e) {

                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();

                    }

                }

            }

        });

        TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_billing_title);
        TextView paymentOverviewTitle = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
        TextView cardTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
        TextView vehicleTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
        TextView planTotalTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);

        // All static titles come from localized strings; only the overview title gets the style
        // text colour computed above.
        topToolbarTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING"));
        paymentOverviewTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW"));
        cardTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD"));
        vehicleTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE"));
        planTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN"));
        planTotalTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL"));

        paymentOverviewTitle.setTextColor(iTextColor);

        // The first draw happens before the customer request started in onStart completes, so it
        // reflects whatever AppManager already holds; the broadcast redraws once the customer
        // arrives.
        refreshView();

    }

    /**
     * The receiver is registered before stripeGetCustomer is called, so the broadcast sent when
     * that request finishes cannot be missed. The location id comes from the argument map here,
     * while processBillingZipCode reads it from shared preferences.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");

        super.onStart();

        // register a receiver to receive when the stripe customer object is received
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // get bundle parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String locationId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_LOCATION_ID");

        ((BaseActivity) getActivity()).stripeGetCustomer(locationId);

    }

    /**
     * Unregisters the receiver created in the matching onStart; the calls must stay paired,
     * because unregistering a receiver that was never registered throws.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");

        super.onStop();

        getActivity().unregisterReceiver(broadcastReceiver);

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");

        super.onDetach();

        context = null;

    }

    /**
     * Recomputes the price line, card label and register button from the argument map, the tax
     * fields, the widget card, AppManager's stored card and the Stripe customer. It starts from a
     * disabled look: disabled drawable, yellow text, button off. It switches to the enabled look
     * when a card source is found. The sales tax check can then force it back to disabled while a
     * ZIP or tax figure is pending. Text, enabled flag and background are written together at the
     * end.
     */
    private void refreshView() {

        Log.i("", "Refresh View...");

        // get bundle parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sApplySalesTax = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_APPLY_SALES_TAX");
        String sStripeSubscriptionPlanId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_ID");
        String sMonthlyPrice = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_MONTHLY_PRICE");
        String sBillingFrequency = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_BILLING_FREQUENCY");

        // action button color
        int iActionButtonColor;
        String sActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // button enabled
        boolean bButtonEnabled = false;

        // button background
        Drawable buttonBackground;

        // Both branches load the same drawable; the theme-aware getDrawable overload exists only
        // from API 21, so older versions use the single-argument form.
        if(Build.VERSION.SDK_INT < 21) {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // button text color
        int iButtonTextColor = Color.rgb(255, 255, 0);

        // background colors
        String sBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        int iBackgroundColorTopLeft;
        int iBackgroundColorBottomRight;

        boolean bBackgroundColorSet = false;

        // The gradient is used only when both colour strings are non-null, not the literal text
        // "null", non-empty and contain "rgb". With top-left set but bottom-right missing, the
        // else branch clears the flag; with top-left missing, false && true stays false.
        if ((sBackgroundColorTopLeft != null) && (!"null".equals(sBackgroundColorTopLeft)) && (!sBackgroundColorTopLeft.isEmpty()) && (sBackgroundColorTopLeft.indexOf("rgb") >= 0)) {
            bBackgroundColorSet = true;
        }

        if ((sBackgroundColorBottomRight != null) && (!"null".equals(sBackgroundColorBottomRight)) && (!sBackgroundColorBottomRight.isEmpty()) && (sBackgroundColorBottomRight.indexOf("rgb") >= 0)) {
            bBackgroundColorSet = bBackgroundColorSet && true;
        }
        else {
            bBackgroundColorSet = false;
        }

        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Every ".00" is dropped from the monthly price, so "25.00" with currency "$" and
        // frequency "per month" shows "$25 per month", while "25.50" stays as is. A positive tax
        // amount such as "1.75" appends " (+ $1.75 Sales Tax)". An empty or zero amount adds
        // nothing, and a non-numeric one makes Double.valueOf throw.
        String sPrice = sCurrencySymbol + sMonthlyPrice.replace(".00", "") + " " + sBillingFrequency;

        if (!sSalesTaxAmount.isEmpty() && (Double.valueOf(sSalesTaxAmount) > 0)) {
            sPrice = sCurrencySymbol + sMonthlyPrice.replace(".00", "") + " " + sBillingFrequency + " (+ " + sCurrencySymbol + sSalesTaxAmount + " Sales Tax)";
        }

        planMonthlyPrice.setText(sPrice);

        // This default label stays when no usable source is found, together with the yellow text
        // colour and the disabled button.
        String sCardBrand = "Please select a card";

        Card card = stripeCardInputWidget.getCard();

        Card appManagerCard = null;

        appManagerCard = AppManager.getInstance().creditDebitCard;

        // The customer's saved sources are consulted only when neither the widget nor AppManager
        // holds a card.
        if ((card == null) && (appManagerCard == null)) {

            // display the default source from the customer object
            if (AppManager.getInstance().stripeCustomer != null) {

                // default source
                String sStripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                String sCardType = null;
                String sLast4 = null;

                // sources
                if ((AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) &&
                        (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {

                    JSONArray sourceArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    // Walks the customer's sources and stops at the one whose id equals
                    // default_source, keeping its brand and last4. If none matches, the last
                    // entry's values remain; with an empty or missing list both stay null and the
                    // default label is kept.
                    for (int i = 0; i < sourceArray.length(); i++) {

                        JSONObject sourceObject = sourceArray.optJSONObject(i);
                        sCardType = sourceObject.optString("brand");
                        sLast4 = sourceObject.optString("last4");

                        String sSourceId = sourceObject.optString("id");

                        if ((sSourceId != null) && sSourceId.equals(sStripeDefaultSource)) { break; }

                    }

                }

                // Any entry that is read gives non-null strings, because optString returns an
                // empty string for missing keys, so the enabled look applies whenever the list had
                // at least one source. For example, brand "Visa" with last4 "4242" gives "Visa
                // (**** 4242)".
                if ((sCardType != null) && (sLast4 != null)) {

                    sCardBrand = sCardType + " (**** " + sLast4 + ")";

                    if(Build.VERSION.SDK_INT < 21) {
                        buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                    }
                    else {
                        buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                    }

                    // The styled gradient takes priority; the single action colour is used only
                    // when the gradient colours are incomplete, and if neither style is valid the
                    // enabled drawable loaded just above stays.
                    if (bBackgroundColorSet) {

                        iBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(sBackgroundColorTopLeft);
                        iBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(sBackgroundColorBottomRight);

                        int[] gradientColors = { iBackgroundColorTopLeft, iBackgroundColorBottomRight };

                        // Runs top to bottom from the first colour to the second, with 8 dp
                        // corners converted to pixels.
                        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                        gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradient.setShape(GradientDrawable.RECTANGLE);

                        buttonBackground = gradient;

                    }
                    else if (!sActionButtonColor.isEmpty() && (sActionButtonColor.indexOf("rgb") >= 0)) {

                        iActionButtonColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);

                        GradientDrawable buttonShape = new GradientDrawable();
                        buttonShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        buttonShape.setShape(GradientDrawable.RECTANGLE);
                        buttonShape.setColor(iActionButtonColor);

                        buttonBackground = buttonShape;

                    }

                    iButtonTextColor = Color.rgb(255, 255, 255);

                    bButtonEnabled = true;

                }

            }

        }
        else {

            // The widget's card wins over the stored card, matching the card the register handler
            // tokenizes. This branch runs only when at least one of them is non-null, so the
            // stored card is set whenever the widget returns null.
            sCardBrand = ((stripeCardInputWidget.getCard() != null) ? (stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")") : (AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")"));

            if(Build.VERSION.SDK_INT < 21) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            if (bBackgroundColorSet) {

                iBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(sBackgroundColorTopLeft);
                iBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(sBackgroundColorBottomRight);

                int[] gradientColors = { iBackgroundColorTopLeft, iBackgroundColorBottomRight };

                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);

                buttonBackground = gradient;

            }
            else if (!sActionButtonColor.isEmpty() && (sActionButtonColor.indexOf("rgb") >= 0)) {

                iActionButtonColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);

                GradientDrawable buttonShape = new GradientDrawable();
                buttonShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonShape.setShape(GradientDrawable.RECTANGLE);
                buttonShape.setColor(iActionButtonColor);

                buttonBackground = buttonShape;

            }

            iButtonTextColor = Color.rgb(255, 255, 255);

            bButtonEnabled = true;

        }

        cardName.setText(sCardBrand);
        cardName.setTextColor(iButtonTextColor);

        // A loaded customer object counts as a payment source even if it holds no saved cards, so
        // the tax check below can run before any card is shown.
        boolean bHasPaymentSource = (stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null) || (AppManager.getInstance().stripeCustomer != null);

        // Gating applies only to plans flagged "Y". A saved ZIP with no card change sends one tax
        // request and keeps the button disabled until processBillingZipCode stores the result and
        // redraws; on that redraw this block leaves the state computed above. With no saved ZIP,
        // or right after the done button set defaultSourceUpdated, the ZIP dialog opens instead.
        if (sApplySalesTax.equals("Y") && bHasPaymentSource) {

            // processBillingZipCode writes this preference only after the service accepts a ZIP.
            String sBillingZipCode = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_BILLING_ZIP_CODE", "");

            if (!sBillingZipCode.isEmpty() && !defaultSourceUpdated) {

                if (!salesTaxCalculationComplete) {

                    if(Build.VERSION.SDK_INT < 21) {
                        buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    }
                    else {
                        buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }

                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, "");

                    bButtonEnabled = false;

                }

            }
            else {

                // Clearing the flag before opening the dialog keeps later redraws, such as the one
                // after the ZIP reply, from opening another dialog.
                defaultSourceUpdated = false;

                bButtonEnabled = false;

                if(Build.VERSION.SDK_INT < 21) {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                }
                else {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                displayZipCodeEntryDialog(sStripeSubscriptionPlanId, "");

            }

        }

        // Writing the label here replaces the processing text set by the register handler, which
        // is how failure paths reset the button.
        registerButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER"));

        registerButton.setEnabled(bButtonEnabled);

        registerButton.setBackground(buttonBackground);

    }

    /**
     * Switches between GONE and VISIBLE; any other state, INVISIBLE included, counts as shown and
     * becomes GONE. The redraw afterwards can open the ZIP dialog for taxed plans that have no
     * saved ZIP.
     */
    private void toggleStripeCardInputContainer() {

        int iStripeCardInputWidgetContainerVisibility = 0;

        if (stripeCardInputWidgetContainer.getVisibility() == View.GONE) {
            iStripeCardInputWidgetContainerVisibility = View.VISIBLE;
        }
        else {
            iStripeCardInputWidgetContainerVisibility = View.GONE;
        }

        stripeCardInputWidgetContainer.setVisibility(iStripeCardInputWidgetContainerVisibility);

        refreshView();

    }

    /**
     * Shows "Save Card" in red once the widget yields a card, otherwise "Cancel" in gray; the done
     * button's click handler runs the same steps whichever label is showing.
     */
    private void updateStripeCardInputCompleteButton() {

        String sButtonText = "Cancel";
        int iButtonColor = Color.rgb(150, 150, 150); // gray

        if (stripeCardInputWidget.getCard() != null) {
            sButtonText = "Save Card";
            iButtonColor = Color.rgb(170, 0, 0); // red
        }

        stripeCardInputCompleteButton.setText(sButtonText);
        stripeCardInputCompleteButton.setTextColor(iButtonColor);

    }

    /**
     * Every payment failure path uses this dialog; it only shows the message with an OK button and
     * leaves button recovery to the caller's refreshView.
     */
    private void displayChargeProcessingError(String sErrorMessage) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + sErrorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Asks for a billing ZIP in a custom layout. The order amount goes straight through to
     * processBillingZipCode; refreshView, the only caller shown, passes an empty string.
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {

        Log.i("INFO", "Display ZIP Code Entry Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        Button zipCodeDoneButton = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        zipCodeDoneButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_DONE"));
        zipCodeDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                EditText billingZipCode = (EditText) dialogView.findViewById(R.id.input_zip_code);
                String sBillingZipCode = billingZipCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sBillingZipCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only a trimmed value of exactly five characters is accepted, such as "90210";
                // "9021" or "902101" shows the alert while this dialog stays open for another try.
                // The characters are not checked to be digits here, and an accepted dialog closes
                // before the tax reply arrives.
                if (!sBillingZipCode.isEmpty() && (sBillingZipCode.length() == 5)) {

                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, sOrderAmount);

                    alertDialog.dismiss();

                }
                else {

                    displayZipCodeAlert();

                }

            }

        });

        alertDialog.show();

    }

    private void displayZipCodeAlert() {

        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Runs after the subscribe service confirms, and only after stripeSubscriptionId has been
     * assigned, because saveSubscriptionOrderDetailsUpdate reads that field. The two follow-up
     * requests start without waiting, and their replies are only logged, so the success dialog
     * appears whatever they return.
     */
    private void processSuccessfulPayment() {

        Log.i("INFO", "Process Successful Payment...");

        registerButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PAYMENT_SUCCESSFUL"));

        // The first hyphen of a random UUID is removed, then the first ten characters are
        // uppercased. "3f2a9c1e-7b4d-4e21-..." gives "3F2A9C1E7B": the first hyphen sits at index
        // 8, so all ten characters are hex digits.
        String sOrderId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // get bundle parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sStripeSubscriptionPlanId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_ID");
        String sUpdatedPlanName = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_NAME");

        // save order details
        saveSubscriptionOrderDetailsUpdate(sOrderId, sStripeSubscriptionPlanId);

        // update the vehicle plan
        updateVehiclePlan();

        // update the OneSignal tag for the active subscription
        try {

            // Tags the OneSignal user as having an active subscription; a JSON failure here is
            // only logged and does not stop the rest of the flow.
            JSONObject onesignalTag = new JSONObject();
            onesignalTag.put("activeSubscription", "Y");
            OneSignal.sendTags(onesignalTag);

        }
        catch (JSONException e) {

            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");

        }

        // update the shared preference for tracking the active subscription
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor sharedPreferencesEditor;

        // Mirrors the tag in shared preferences; commit writes synchronously before the dialog is
        // shown.
        sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        sharedPreferencesEditor.commit();

        // display successful payment alert
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Update Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sUpdatedPlanName + ". Your order ID is " + sOrderId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                // Navigation to the summary happens only when the user dismisses this dialog with
                // OK.
                displayNextView();

            }

        });

        alertDialog.show();

    }

    /**
     * Used by the ZIP-code request paths. Unlike the payment paths, they do not redraw afterwards,
     * so the register button stays disabled.
     */
    private void displayError(String sTitle, String sMessage) {

        Log.i("INFO", "Display Error... Title [" + sTitle + "], Message [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Shows the summary fragment without a parameter map; the cast requires a TabsActivity host.
     */
    public void displayNextView() {

        Log.i("INFO", "Display Next View...");

        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

    }

    // connect to web service to subscribe customer
    private void subscribeCustomerUpdate(final String sTokenId, final String sSubscriptionPlanId) {

        Log.i("INFO", "Subscribe Customer Update... Token ID [" + sTokenId + "], Subscription Plan ID [" + sSubscriptionPlanId + "]");

        // Sends the source, either a token id or a saved source id, along with the plan, location,
        // vehicle plan and the user email from shared preferences; an email that was never saved
        // is sent as an empty string.
        String sUserEmailAddress = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        // get bundle parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehiclePlanId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_ID");
        String locationId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_LOCATION_ID");

        String url = "https://www.appbackend.example/ws/mobile/stripesubscribecustomerupdate.php";
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sUserEmailAddress);
        params.put("source", sTokenId);
        params.put("planid", sSubscriptionPlanId);
        params.put("locationid", locationId);
        params.put("vehicleplanid", sVehiclePlanId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {

                    // A reply flagged as an error shows the server's message and redraws to
                    // re-enable the button. A reply lacking any key read here lands in the
                    // JSONException branch with a generic message.
                    if (response.getBoolean("error")) {

                        String sMessage = response.getString("errorMessage");

                        displayChargeProcessingError(sMessage);

                        refreshView();

                    }
                    else {

                        // Stored before processSuccessfulPayment so the order-details request it
                        // starts can send this id.
                        String sStripeSubscriptionId = response.getString("stripeSubscriptionId");

                        stripeSubscriptionId = sStripeSubscriptionId;

                        processSuccessfulPayment();

                    }

                }
                catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();

                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                // no network response when the request never reached the server
                String sStatusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                // The raw body is decoded with the platform default charset and used only for the
                // log line.
                String sRawData = ((error.networkResponse != null) && (error.networkResponse.data != null)) ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();

            }

        };

        // The JSON body is built from the params map, and getHeaders attaches the app access token
        // in a custom header; the other three requests in this class use the same override.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        };

        // do not cache this request
        jsonObjectRequest.setShouldCache(false);

        // disable Volley's automatic timeout and retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

    // connect to web service to save order details
    private void saveSubscriptionOrderDetailsUpdate(final String sOrderRefId, String sPlanId) {

        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + sOrderRefId + "], Subscription Plan ID [" + sPlanId + "]");

        // Also sends the billing ZIP from preferences, the discount value from the argument map
        // and the tax fields, which stay empty strings when no tax was calculated.
        String sUserEmailAddress = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String sBillingZipCode = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_BILLING_ZIP_CODE", "");

        // get bundle parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscount = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_DISCOUNTED_PLANS");
        String locationId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_LOCATION_ID");

        String url = "https://www.appbackend.example/ws/mobile/savesubscriptiondetailsupdate.php";
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sUserEmailAddress);
        params.put("orderid", sOrderRefId);
        params.put("planid", sPlanId);
        params.put("locationid", locationId);
        params.put("discount", sDiscount);
        params.put("salestaxrate", sSalesTaxRate);
        params.put("salestaxamount", sSalesTaxAmount);
        params.put("billingzipcode", sBillingZipCode);
        params.put("stripesubscriptionid", stripeSubscriptionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            // Replies are only logged; nothing on screen depends on this request.
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");

            }

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        };

        // do not cache this request
        jsonObjectRequest.setShouldCache(false);

        // disable Volley's automatic timeout and retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

    // connect to web service to update vehicle plan
    private void updateVehiclePlan() {

        Log.i("INFO", "Update Vehicle Plan");

        // Points the vehicle's plan record at the new plan id and name; as with the order-details
        // request, the result is only logged.
        String sUserEmailAddress = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        // get bundle parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sVehiclePlanId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_ID");
        String sSubscriptionPlanId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_ID");
        String sUpdatedPlanName = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_UPDATED_PLAN_NAME");
        String sVehicleId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
        String locationId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_LOCATION_ID");

        String url = "https://www.appbackend.example/ws/mobile/updatevehicleplan.php";
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", sUserEmailAddress);
        params.put("vehicleid", sVehicleId);
        params.put("planid", sSubscriptionPlanId);
        params.put("planname", sUpdatedPlanName);
        params.put("vehicleplanid", sVehiclePlanId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Vehicle Plan) = [" + response.toString() + "]");

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Update Vehicle Plan)... Error Message [" + error.getMessage() + "]");

            }

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        };

        // do not cache this request
        jsonObjectRequest.setShouldCache(false);

        // disable Volley's automatic timeout and retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

    /**
     * Asks the service to price sales tax for a ZIP and plan. The location id comes from shared
     * preferences, not from the argument map the other requests use. On success it saves the ZIP,
     * stores rate and amount in the fields, marks the calculation complete and redraws. On any
     * failure it only shows a dialog, so the button stays disabled and the ZIP is not saved.
     */
    private void processBillingZipCode(final String sBillingZipCode, final String sStripeSubscriptionPlanId, final String sOrderAmount) {

        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.appbackend.example/ws/mobile/processbillingzipcode.php";
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", sUserEmailAddress);
        params.put("zipcode", sBillingZipCode);
        params.put("planid", sStripeSubscriptionPlanId);
        params.put("amount", sOrderAmount);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {

                    if (response.getBoolean("error")) {

                        String sMessage = response.getString("errorMessage");

                        displayError("Error", sMessage);

                    }
                    else {

                        // These local names shadow the fields, so the assignments below qualify
                        // the fields with the outer class. The tax plan id is only logged, but
                        // getString still requires it: a missing key throws into the catch block.
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        String sStripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        // Saving only after acceptance means a ZIP the service rejects is never
                        // stored, and a later refreshView with no saved ZIP prompts again.
                        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        sharedPreferencesEditor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sStripeSubscriptionPlanIdSalesTax + "]");

                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;

                        // Set before the redraw so refreshView skips the tax request and keeps the
                        // enabled state it computes.
                        salesTaxCalculationComplete = true;

                        refreshView();

                    }

                }
                catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

            }

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        };

        // do not cache this request
        jsonObjectRequest.setShouldCache(false);

        // disable Volley's automatic timeout and retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

}
