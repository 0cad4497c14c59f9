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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.zenvemex.AllPaws.utilities.CarWashExtraItem;
import com.zenvemex.AllPaws.utilities.Constants;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements the Google API client callbacks so the wallet client can be built with this
 * fragment as its listener, but those callbacks only log. All money values are doubles in currency
 * units, such as 5.80, not cents. They live in fields that refreshView rewrites whenever it runs.
 * The click handlers, the network replies and the payment steps then read those fields rather than
 * recomputing them, so any new input that changes an amount has to be followed by refreshView.
 */
public class CarWashServicesPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Host context, set in onAttachToContext and cleared in onDetach. Dialogs, Picasso loads, the
     * Stripe client, the wallet client and the keyboard manager are all built from it, so code
     * that needs it has to run while the fragment is attached.
     */
    Context context;
    /**
     * Created and registered in onStart and unregistered in onStop. Both happen only on the path
     * where onViewCreated did not hand off to the nayax fragment or to vehicle selection.
     */
    BroadcastReceiver broadcastReceiver;
    FrameLayout frameLayout;
    TextView programName;
    TextView paymentAmount;
    TextView vehicleDescription;
    RelativeLayout vehicleRow;
    ImageView selectVehicleButton;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    TextView couponCode;
    ImageView enterCouponCodeButton;
    TextView cardTitle;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    Button payButton;
    FrameLayout androidPayButtonContainer;
    /**
     * Built in onViewCreated only after the nayax and missing-vehicle redirects have been passed.
     * onStart connects it and onStop disconnects it, and both test the same condition so they
     * never reach a client that was not built.
     */
    GoogleApiClient googleApiClient;
    /**
     * Written only by the isReadyToPay callback. When it is true, refreshView shows the wallet
     * button container and hides the regular pay button together with the card title, card name
     * and card selection icon.
     */
    boolean androidPayEnabled;
    /**
     * Holds a referral code only after the backend has accepted it in validateReferralCode. Null
     * means no code is applied, and refreshView then shows the enter-to-save prompt in the link
     * colour. A non-null code is redeemed after a successful payment or pre-authorization.
     */
    String referralCodeValue = null;
    /**
     * Set together with couponCodeAmountOffDollars when validateCouponCode succeeds. It is sent as
     * couponcode in the saved order, redeemed in processSuccessfulPayment, and shown in white in
     * place of the prompt.
     */
    String couponCodeValue = null;
    /**
     * Program price, or the discount price when the discount applies, plus the sum of the extras'
     * prices, without tax. refreshView rebuilds it from the arguments on every call.
     */
    double programPriceDollars;
    /**
     * Wallet balance from the balanceAmount field of appContent. It is 0 when that string is
     * empty, and it is re-read on each refreshView call.
     */
    double accountBalanceDollars = 0;
    /**
     * Balance that will remain after this order, as worked out by refreshView. Whenever it differs
     * from accountBalanceDollars, the rest of the class treats the balance as used: it changes the
     * labels and the dialogs, and processSuccessfulPayment writes the new balance.
     */
    double accountBalanceDollarsUpdated;
    /**
     * Coupon value in currency units, taken from the amountOff field of the validation reply. It
     * stays 0 while no coupon is applied, and couponApplied tests whether it is above 0.
     */
    double couponCodeAmountOffDollars = 0;
    /**
     * Tax from the optional sales tax key plus each extra's own tax amount, rebuilt on every
     * refreshView call.
     */
    double salesTaxDollars = 0;
    /**
     * Amount left for the card after the balance and the coupon are taken off. It is raised to the
     * minimum charge when it is positive but below that minimum, and it is 0 when nothing is left.
     * executeCharge sends it in rounded cents, and the wallet cart sends it as a two-decimal
     * string.
     */
    double creditCardChargeAmountDollars;
    /**
     * Consulted only when the arguments ask for the out-of-service check. It stays false until the
     * status call answers washOpen Y, so in that mode the pay button starts out disabled.
     */
    boolean carWashOpen = false;
    /**
     * True while the configured auto-apply coupon is being validated. During that time an error
     * reported in the reply body is not shown to the user, and the flag is reset once the reply
     * body has been parsed.
     */
    boolean checkingCouponCodeAutoApply = false;
    /**
     * Fresh lowercase UUID created for each successful payment and sent as transactionid when the
     * coupon is redeemed. It is empty until the first payment.
     */
    String sTransactionId = "";
    /**
     * Request code under which the wallet fragment delivers the masked wallet result to
     * onActivityResult.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Request code passed to loadFullWallet. The result that comes back under this code carries
     * the Stripe token that gets charged.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    /**
     * Tag under which createAndroidPayButton places the wallet fragment into the button container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * From API 23 the framework's onAttach(Context) also calls onAttach(Activity), so on those
     * platforms both overloads run during one attach. Each of them only stores the host, so
     * storing it twice has no further effect. On older platforms only the Activity overload below
     * runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place that stores the host for both onAttach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_payment_stripe, container, false);
    }

    /**
     * Reads the arguments first and, when the activation method is nayax or a required vehicle is
     * missing, redirects instead of building this screen. Otherwise it builds the wallet client,
     * wires every view, computes the first amounts with refreshView and then starts coupon
     * auto-apply. A JSONException from a required appContent lookup, such as the carwashservices
     * object, its logo URL or the styles object read with getJSONObject, ends setup at that point
     * and is only logged, which leaves the later views unwired.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onViewCreated...");

        try {
            Bundle arguments = getArguments();
            // Every value is cast to String. The activation method, the vehicle-required,
            // time-charge and hide-price flags are all compared with equals below, so the caller
            // has to put them in the map.
            final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
            String programNameSelected = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
            String programPriceSelected = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_PRICE");
            String activationMethod = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");
            String timeCharge = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_TIME_CHARGE");
            String hidePrice = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_HIDE_PRICE");
            String vehicleRequired = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_REQUIRED");
            String vehicleId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
            Log.i("INFO", "Retrieved Payment Parameters for Program [" + programNameSelected + "], Price [" + programPriceSelected + "], Activation Method [" + activationMethod + "]");

            // nayax has its own payment fragment, which receives the same map. Returning here
            // leaves googleApiClient null, and onStart and onStop account for that by repeating
            // this test.
            if (activationMethod.equals("nayax")) {
                TabsActivity parent = (TabsActivity)getActivity();
                parent.displayFragment("CarWashServicesNayaxStripe", "", false, parametersMap);
                return;
            }
            else if ((vehicleRequired.equals("Y")) && ((vehicleId == null) || (vehicleId.isEmpty()))) {
                selectVehicleButtonPressed();
                return;
            }

            // Wallet client for the production environment with the light theme. It is connected
            // only in onStart, and the isReadyToPay result below comes back through it.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                            .setTheme(WalletConstants.THEME_LIGHT)
                            .build())
                    .build();

            // Readiness request over six card networks, which are passed to addAllowedCardNetwork
            // as raw ints.
            IsReadyToPayRequest request =
                    IsReadyToPayRequest.newBuilder()
                            .addAllowedCardNetwork(4)
                            .addAllowedCardNetwork(5)
                            .addAllowedCardNetwork(1)
                            .addAllowedCardNetwork(2)
                            .addAllowedCardNetwork(3)
                            .addAllowedCardNetwork(6)
                            .build();
            Wallet.Payments.isReadyToPay(googleApiClient, request)
                    .setResultCallback(new ResultCallback<BooleanResult>() {
                        // androidPayEnabled is reset first, so a failed status or a false answer
                        // leaves the regular pay button in place. The wallet button is built only
                        // when the device reports it is ready and the styles config does not veto
                        // it.
                        public void onResult(BooleanResult result) {
                            Log.i("INFO", "Android Pay Check Complete...");
                            androidPayEnabled = false;

                            if(result.getStatus().isSuccess()) {
                                if (result.getValue()) {
                                    // optString returns an empty string rather than null when the
                                    // key is missing, so only an explicit Y in
                                    // styles.androidPayDisabled turns the wallet off on a device
                                    // that is ready for it.
                                    String androidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                    boolean androidPayDisabledBoolean = false;
                                    if ((androidPayDisabled != null) && ("Y".equals(androidPayDisabled))) {
                                        androidPayDisabledBoolean = true;
                                    }
                                    Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabledBoolean + "]");
                                    if (androidPayDisabledBoolean == false) {
                                        androidPayEnabled = true;
                                        // The wallet fragment takes its estimated total from the
                                        // charge amount that refreshView last computed. The
                                        // refresh that follows then shows the wallet container in
                                        // place of the pay button.
                                        createAndroidPayButton();
                                        refreshView();
                                    }
                                } else {
                                    Log.i("INFO", "Android Pay is NOT Enabled!");
                                }
                            }
                        }
                    });

            // The image is loaded into an offscreen ImageView, and its drawable is copied onto the
            // container only when Picasso reports success. An empty URL skips the load and leaves
            // the layout's own background, and a failed load is only logged.
            String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(v.getContext());
            frameLayout = (FrameLayout)v.findViewById(R.id.fragment_car_wash_services_payment_container);
            if (!backgroundImageUrl.isEmpty())
            Picasso.with(v.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // bodyTextColor is used only when it contains rgb, the form that getColorWithRGB
            // parses. Otherwise the text stays black.
            String bodyTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
            int textColor = Constants.COLOR_BLACK;
            if ((!bodyTextColor.isEmpty()) && (bodyTextColor.indexOf("rgb") >= 0)) {
                textColor = AppManager.getInstance().getColorWithRGB(bodyTextColor);
            }

            // getJSONObject and getString throw when carwashservices or its logo URL is missing,
            // which ends setup through the catch at the bottom of this method.
            JSONObject carWashServicesDetails = AppManager.getInstance().appContent.getJSONObject("carwashservices");
            String carWashLogoImageUrl = carWashServicesDetails.getString("carWashLogoImageUrl");
            ImageView logoImage = (ImageView)v.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(logoImage);
            TextView overview = (TextView)v.findViewById(R.id.text_car_wash_services_payment_overview);
            if (timeCharge.equals("Y")) {
                overview.setText("Once you finish washing, show your paper ticket to the cashier and push the pay button below!");
            }
            overview.setTextColor(textColor);
            programName = (TextView)v.findViewById(R.id.text_car_wash_services_item_description);
            paymentAmount = (TextView)v.findViewById(R.id.text_car_wash_services_payment_amount);
            vehicleRow = (RelativeLayout)v.findViewById(R.id.vehicle_row);
            RelativeLayout totalRow = (RelativeLayout)v.findViewById(R.id.car_wash_services_total_row);
            // hidePrice Y removes the whole total row. The amounts are still computed and charged
            // in the same way.
            totalRow.setVisibility((hidePrice.equals("Y")) ? View.GONE : View.VISIBLE);
            referralCode = (TextView)v.findViewById(R.id.text_referral_code_value);
            // The referral text and the icon next to it both open the same entry dialog, and so do
            // the coupon, vehicle and card controls below.
            referralCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });
            enterReferralCodeButton = (ImageView) v.findViewById(R.id.img_enter_referral_code);
            // The icon is tinted white to match the white text used for values that are already
            // set.
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });
            couponCode = (TextView)v.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });
            enterCouponCodeButton = (ImageView)v.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });
            RelativeLayout couponCodeRow = (RelativeLayout)v.findViewById(R.id.coupon_code_row);
            // The coupon row is hidden only when styles.hideSingleWashCouponCodeEntry is exactly
            // Y. Any other value, including a missing key, shows it.
            String hideSingleWashCouponCodeEntry = AppManager.getInstance().appContent.getJSONObject("styles").optString("hideSingleWashCouponCodeEntry");
            if ((hideSingleWashCouponCodeEntry != null) && (hideSingleWashCouponCodeEntry.equals("Y"))) {
                couponCodeRow.setVisibility(View.GONE);
            }
            else {
                couponCodeRow.setVisibility(View.VISIBLE);
            }
            // When the coupons config names a code to apply automatically, only the flag is raised
            // here. The validation call waits until after the first refreshView, because
            // validateCouponCode sends programPriceDollars plus salesTaxDollars as the order total
            // and refreshView is what fills those fields.
            String couponCodeToAutoApply = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplySingle");
            if ((couponCodeToAutoApply != null) && (!couponCodeToAutoApply.isEmpty())) {
                Log.i("INFO", "Single Wash Coupon Code Auto Apply Validation Check for [" + couponCodeToAutoApply + "]");
                checkingCouponCodeAutoApply = true;
            }
            vehicleDescription = (TextView)v.findViewById(R.id.text_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });
            selectVehicleButton = (ImageView)v.findViewById(R.id.img_select_vehicle);
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });
            cardTitle = (TextView)v.findViewById(R.id.text_car_wash_services_card_title);
            cardName = (TextView)v.findViewById(R.id.text_car_wash_services_payment_method);
            // Tapping the card name or its icon opens or closes the card entry panel and then
            // redraws the screen.
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });
            selectPaymentMethodButton = (ImageView)v.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });
            stripeCardInputWidgetContainer = (RelativeLayout)v.findViewById(R.id.stripe_card_input_widget_container);
            // Card entry starts hidden, and toggleStripeCardInputContainer opens it.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);
            stripeCardInputWidget = (CardInputWidget)v.findViewById(R.id.card_input_widget);
            // Each field event refreshes the done button, because its label depends on whether the
            // widget already yields a complete card.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override
                public void onFocusChange(String s) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + s + "]");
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
            stripeCardInputCompleteButton = (TextView)v.findViewById(R.id.text_stripe_card_widget_done);
            // Hides the keyboard and the card entry panel. It then stores the widget's card in
            // AppManager.creditDebitCard only when no card is stored there yet, so an earlier
            // stored card is not replaced. While the widget still holds a card, refreshView and
            // executePayment use the widget's card first in any case.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed DONE for Payment Method");
                    InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus returns null when no view has focus, and getActivity returns
                    // null once the fragment is detached, so the keyboard is hidden only when both
                    // are present.
                    if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    if ((stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null)) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }
                    refreshView();
                }
            });
            // Sets the done button's first label before any field event has fired.
            updateStripeCardInputCompleteButton();
            androidPayButtonContainer = (FrameLayout)v.findViewById(R.id.android_pay_button_container);
            payButton = (Button)v.findViewById(R.id.button_car_wash_services_pay);
            // The button is disabled and shows the processing text at once, so a second tap cannot
            // start another payment. Error paths call refreshView, which restores the text and the
            // enabled state. Three routes follow: a pre-authorization amount above 0 asks for a
            // hold, a positive card amount charges the card, and anything else completes the order
            // with no card call at all.
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed Pay");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    payButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PROCESSING"));
                    payButton.setEnabled(false);

                    final String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                    String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
                    String preAuthorizationAmount = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_PRE_AUTHORIZATION_AMOUNT");
                    // The pre-authorization amount has to be a numeric string in the map. Any
                    // value above 0 takes the hold route even when a card amount is also set, and
                    // OK on the notice is what calls executePayment(true).
                    if (Double.valueOf(preAuthorizationAmount) > 0) {
                        String selectedProgramPrice = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_PRICE");
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Pre-Authorization Notice");
                        alertDialog.setMessage("You will be pre-authorized up to " + currencySymbol + preAuthorizationAmount +
                                " to use this service. Your total amount due will be based on the amount of time you used.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                executePayment(true);
                            }
                        });

                        alertDialog.show();
                    }
                    else if (creditCardChargeAmountDollars > 0) {
                        // The balance was used, so the user is told how much before the card is
                        // charged. Example, with a minimum charge of 0.50: balance 5.00 and price
                        // 10.00 with no tax or coupon leave an updated balance of 0, so
                        // balanceUsed is 5.00 and the card pays 5.00.
                        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
                            double balanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                            String message = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) +
                                    " from your app wallet to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) +
                                    " and your new wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            String messageITA = "Abbiamo potuto prelevare " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) +
                                    " dal saldo del tuo credito prepagato per quest'ordine. L'importo residuo da pagare e di " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) +
                                    " ed il nuovo saldo del credito prepagato e di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            // The Italian text is chosen when app.languageCode is it. Every other
                            // code gets the English text.
                            String messageToShow = message;
                            if (languageCode.equals("it")) {
                                messageToShow = messageITA;
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CONGRATULATIONS"));
                            alertDialog.setMessage(messageToShow);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    executePayment(false);
                                }
                            });

                            alertDialog.show();
                        }
                        else {
                            executePayment(false);
                        }
                    }
                    else {
                        // No card amount is left, so the order is covered by the balance, the
                        // coupon or both. After the dialog, processSuccessfulPayment runs with
                        // empty Stripe ids and no charge request is sent. totalAmount is price
                        // plus tax before any deduction. When neither flag is set, for example a
                        // zero-price program with no balance or coupon, the message stays empty
                        // and the dialog shows only its title.
                        boolean updatedBalance = (accountBalanceDollars != accountBalanceDollarsUpdated) ? true : false;
                        boolean couponApplied = (couponCodeAmountOffDollars > 0) ? true : false;
                        String totalAmount = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);

                        String message = "";
                        if ((updatedBalance == true) && (couponApplied == true)) {
                            // Example: price 10.00, coupon 4.00 and balance 20.00 give refreshView
                            // an updated balance of 14.00, so the message cites a 4.00 coupon and
                            // 6.00 taken from the wallet.
                            double balanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                            message = "The cost of this " + currencySymbol + totalAmount + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon and " +
                                    currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " from your wallet balance, so no additional payment is needed.";
                        }
                        else if (updatedBalance == true) {
                            message = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + currencySymbol + totalAmount +
                                    " order, so no additional payment is needed. Your new app wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            String messageITA = "Il tuo credito prepagato di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " e abbastanza per coprire l'ordine di " + currencySymbol + totalAmount +
                                    " non e necessario un pagamento aggiuntivo. Il tuo nuovo saldo del credito prepagato e " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            if (languageCode.equals("it")) {
                                message = messageITA;
                            }
                        }
                        else if (couponApplied == true) {
                            message = "The cost of this " + currencySymbol + totalAmount + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) +
                                    " coupon, so no additional payment is needed.";
                        }
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CONGRATULATIONS"));
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                processSuccessfulPayment("", "");
                            }
                        });

                        alertDialog.show();
                    }
                }
            });
            // First computation of all amounts and labels. It has to come before
            // validateCouponCode, which reads the totals set here.
            refreshView();
            if (checkingCouponCodeAutoApply) {
                validateCouponCode(couponCodeToAutoApply);
            }

            // Logo, overview text and bottom panel slide in from three sides. The animations are
            // purely visual and do not affect state.
            Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            RelativeLayout bottomContainer = (RelativeLayout)v.findViewById(R.id.car_wash_services_payment_bottom_container);
            TextView overviewTextView = (TextView)v.findViewById(R.id.text_car_wash_services_payment_overview);
            logoImage.startAnimation(slideInTopFadeIn);
            overviewTextView.startAnimation(slideInLeftFadeIn);
            bottomContainer.startAnimation(slideInBottomFadeIn);

            TextView cwsCardTitle = (TextView)v.findViewById(R.id.text_car_wash_services_card_title);
            TextView cwsItemTitle = (TextView)v.findViewById(R.id.text_car_wash_services_item_title);
            TextView cwsTotalTitle = (TextView)v.findViewById(R.id.text_car_wash_services_total_title);
            TextView cwsReferralTitle = (TextView)v.findViewById(R.id.text_referral_code_title);
            TextView cwsCouponTitle = (TextView)v.findViewById(R.id.text_coupon_code_title);
            TextView cwsVehicleTitle = (TextView)v.findViewById(R.id.text_vehicle_title);
            // Section titles come from the localized string table, so they follow the app's
            // language setting.
            cwsCardTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD"));
            cwsItemTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE"));
            cwsTotalTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL"));
            cwsReferralTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE"));
            cwsCouponTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE"));
            cwsVehicleTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE"));
            overviewTextView.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW"));
            AppManager.getInstance().configureActionButtonFont(context, payButton);
        } catch(JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Runs only the setup that onViewCreated did not skip. It connects the wallet client,
     * registers for the Stripe customer broadcast and then asks the host to fetch the customer;
     * registering first means a broadcast sent in reply finds the receiver already in place. The
     * out-of-service check runs outside that test, and it requires KEY_CHECK_OUT_OF_SERVICE to be
     * present in the map.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStart...");
        super.onStart();

        Bundle arguments = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");
        String vehicleRequired = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_REQUIRED");
        String vehicleId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
        String checkCarWashOutOfService = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_CHECK_OUT_OF_SERVICE");
        // This is the same missing-vehicle test as in onViewCreated. When it holds, onViewCreated
        // returned before googleApiClient was built.
        boolean notProceeding = ((vehicleRequired.equals("Y")) && ((vehicleId == null) || (vehicleId.isEmpty()))) ? true : false;

        if ((activationMethod.equals("nayax") == false) && (notProceeding == false)) {
            googleApiClient.connect();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
            broadcastReceiver = new CarWashServicesPaymentStripeFragmentReceiver(this);
            getActivity().registerReceiver(broadcastReceiver, intentFilter);

            ((BaseActivity)getActivity()).stripeGetCustomer();
        }
        if (checkCarWashOutOfService.equals("Y")) {
            getCarWashOutOfServiceStatus();
        }
    }

    /**
     * Undoes what onStart did, under the identical condition, so the disconnect and the unregister
     * only touch objects that were actually created.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStop...");
        super.onStop();

        Bundle arguments = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");
        String vehicleRequired = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_REQUIRED");
        String vehicleId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
        boolean notProceeding = ((vehicleRequired.equals("Y")) && ((vehicleId == null) || (vehicleId.isEmpty()))) ? true : false;

        if ((activationMethod.equals("nayax") == false) && (notProceeding == false)) {
            googleApiClient.disconnect();
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment no longer holds the host once it is detached.
        context = null;
    }

    /**
     * Continues the flow started by the wallet fragment. A masked wallet result is turned into a
     * full wallet request for the current charge amount, and a full wallet result yields the
     * Stripe token that executeCharge charges. Other request codes go to the superclass. A full
     * wallet result that is not RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        Bundle arguments = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String programNameSelected = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
        final String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Locale.US makes the cart prices use a dot in every device locale. For example, 5.8
        // becomes 5.80.
        final String creditCardChargeAmountDollarsString = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);

        if (requestCode == LOAD_MASKED_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                MaskedWallet maskedWallet = (MaskedWallet)data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                Cart.Builder cartBuilder = Cart.newBuilder();
                // One line item at quantity 1, whose unit price and total both equal the card
                // amount, so the line total and the cart total match. The amount is the one
                // refreshView last computed, which can differ from the estimate given when the
                // button was built if a coupon or balance change came in between.
                LineItem lineItem = LineItem.newBuilder().setCurrencyCode(currencyCode).setQuantity("1").setDescription(programNameSelected).setTotalPrice(creditCardChargeAmountDollarsString).setUnitPrice(creditCardChargeAmountDollarsString).build();
                cartBuilder.addLineItem(lineItem);
                cartBuilder.setCurrencyCode(currencyCode);
                cartBuilder.setTotalPrice(creditCardChargeAmountDollarsString);
                // The full wallet request has to reference the masked wallet's Google transaction
                // id. Its result comes back here under LOAD_FULL_WALLET_REQUEST_CODE.
                FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder().setCart(cartBuilder.build()).setGoogleTransactionId(maskedWallet.getGoogleTransactionId()).build();
                Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
            } else if (resultCode == WalletConstants.RESULT_ERROR) {
                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                // The toast uses AppManager as the context rather than the fragment's context.
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                FullWallet fullWallet = (FullWallet)data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                // The payment method token is Stripe token JSON, because createAndroidPayButton
                // asked for gateway tokenization with Stripe as the gateway. TokenParser reads its
                // id, and that id is used as the charge source.
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();
                Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");
                try {
                    Token token = TokenParser.parseToken(tokenJSON);
                    String tokenId = token.getId();
                    Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenId + "]");
                    executeCharge(tokenId);
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The three client callbacks only log. The wallet calls in this class do not wait for
     * onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("", "Google API Client On Connection Failed... Error [" + result.getErrorMessage() + "]");
    }

    /**
     * Recomputes every amount from the arguments, appContent and the coupon fields, then redraws
     * the labels, the card row and the pay button. It is the only method that writes the money
     * fields, so it runs after every change of input: view setup, the wallet answer, card entry, a
     * validated code, the customer broadcast, the out-of-service answer, and each failed payment.
     * The per-minute, pre-authorization, apply-discount, vehicle-required and out-of-service keys
     * must all be present as strings.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        Bundle arguments = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPriceDollars = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_PRICE");
        String selectedProgramDiscountPriceDollars = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_DISCOUNT_PRICE");
        String applyDiscount = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_APPLY_DISCOUNT");
        String perMinute = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_PER_MINUTE");
        String preAuthorizationAmount = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_PRE_AUTHORIZATION_AMOUNT");
        String vehicleId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
        String vehicleRequired = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_REQUIRED");
        String vehicleDescriptionParameter = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_DESCRIPTION");
        String checkCarWashOutOfService = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_CHECK_OUT_OF_SERVICE");
        String useSalesTax = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_APPLY_SALES_TAX");
        // The sales tax key is optional and defaults to 0.00.
        String salesTaxAmount = (parametersMap.get("com.zenvemex.AllPaws.KEY_SALES_TAX_AMOUNT") != null) ? (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SALES_TAX_AMOUNT") : "0.00";
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String actionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Yellow is the fallback link colour. The actionLinkColor style replaces it only when it
        // holds an rgb value and is not the literal text null.
        int actionLinkColor = Color.rgb(255, 255, 0);
        String actionLinkColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        if ((actionLinkColorString != null) && (!"null".equals(actionLinkColorString)) && (!actionLinkColorString.isEmpty()) && (actionLinkColorString.indexOf("rgb") >= 0)) {
            actionLinkColor = AppManager.getInstance().getColorWithRGB(actionLinkColorString);
        }
        String programExtrasSerialized = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");
        String programExtras;
        double extrasPrice;
        // The extras arrive as one serialized string. Their names are joined for the label and
        // their prices summed. Example: extras priced 2.00 and 1.50 add 3.50 to the program price,
        // and the label becomes the program name followed by (+ first, second).
        if (programExtrasSerialized != null) {
            ArrayList<CarWashExtraItem> carWashExtraItemArrayList = AppManager.getInstance().deserializeCarWashExtras(programExtrasSerialized);
            ArrayList<String> extraNames = new ArrayList<String>();
            double price = 0;
            for (CarWashExtraItem item : carWashExtraItemArrayList) {
                extraNames.add(item.getExtraName());
                price += Double.valueOf(item.getPrice());
            }
            programExtras = TextUtils.join(", ", extraNames);
            extrasPrice = price;
        }
        else {
            programExtras = "";
            extrasPrice = 0;
        }
        String selectedProgramNameFinal = (!programExtras.isEmpty()) ? selectedProgramName + " (+ " + programExtras + ")" : selectedProgramName;
        programName.setText(selectedProgramNameFinal);
        String vehicleDescriptionString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE");
        int vehicleDescriptionColor = actionLinkColor;
        // A vehicle description in the map means a vehicle has been picked, so it is shown in
        // white in place of the select-vehicle prompt in the link colour.
        if (vehicleDescriptionParameter != null) {
            vehicleDescriptionString = vehicleDescriptionParameter;
            vehicleDescriptionColor = Color.rgb(255, 255, 255);
        }
        vehicleDescription.setText(vehicleDescriptionString);
        vehicleDescription.setTextColor(vehicleDescriptionColor);
        int vehicleRowVisibility = (vehicleRequired.equals("Y")) ? View.VISIBLE : View.GONE;
        vehicleRow.setVisibility(vehicleRowVisibility);

        String accountBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // Double.valueOf needs balanceAmount to be empty or numeric. An empty string counts as a
        // zero balance.
        accountBalanceDollars = (accountBalance.isEmpty()) ? 0 : Double.valueOf(accountBalance);
        // A missing or empty price counts as 0. With apply-discount Y the discount price replaces
        // it, and that key then has to hold a number. The extras are added after this choice, so
        // they are never discounted.
        programPriceDollars = (selectedProgramPriceDollars == null || selectedProgramPriceDollars.isEmpty()) ? 0 : Double.valueOf(selectedProgramPriceDollars);
        programPriceDollars = (applyDiscount.equals("Y")) ? Double.valueOf(selectedProgramDiscountPriceDollars) : programPriceDollars;
        programPriceDollars += extrasPrice;
        // Program tax from the map plus each extra's own tax. The extras string is deserialized a
        // second time to get these amounts.
        salesTaxDollars = Double.valueOf(salesTaxAmount);
        if (programExtrasSerialized != null) {
            ArrayList<CarWashExtraItem> carWashExtraItemArrayList = AppManager.getInstance().deserializeCarWashExtras(programExtrasSerialized);
            for (CarWashExtraItem item : carWashExtraItemArrayList) {
                salesTaxDollars += Double.valueOf(item.getSalesTaxAmount());
            }
        }
        Log.i("INFO", "Sales Tax Dollars [" + salesTaxDollars + "]");
        // Card amount before any limits is price plus tax minus balance minus coupon. The three
        // cases that follow compare it with AppManager.getMinimumChargeAmount.
        creditCardChargeAmountDollars = programPriceDollars + salesTaxDollars - accountBalanceDollars - couponCodeAmountOffDollars;
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();
        // Case one: the card pays at least the minimum, so the whole balance is used. Example with
        // a minimum of 0.50: price 10.00, tax 0.80 and balance 5.00 with no coupon put 5.80 on the
        // card and leave a balance of 0.
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {
            creditCardChargeAmountDollars = programPriceDollars + salesTaxDollars - accountBalanceDollars - couponCodeAmountOffDollars;
            accountBalanceDollarsUpdated = 0;
        }
        else if ((creditCardChargeAmountDollars < minimumChargeAmount) && (creditCardChargeAmountDollars > 0)) {
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars + salesTaxDollars - minimumChargeAmount - couponCodeAmountOffDollars);
            accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0) ? 0 : accountBalanceDollarsUpdated;
        }
        else {
            // Balance and coupon cover the whole order: only deduct from the balance what the coupon leaves unpaid
            creditCardChargeAmountDollars = 0;
            // Example: balance 15.00, price 10.00 and coupon 2.00 leave 8.00 to take, so the
            // balance becomes 7.00. With a 12.00 coupon the difference is not positive, and the
            // balance stays at 15.00.
            if (programPriceDollars + salesTaxDollars - couponCodeAmountOffDollars > 0) {
                accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars + salesTaxDollars - couponCodeAmountOffDollars);
                accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0) ? 0 : accountBalanceDollarsUpdated;
            }
            else {
                accountBalanceDollarsUpdated = accountBalanceDollars;
            }
        }
        // The cents are logged both truncated and rounded. executeCharge uses the rounded form,
        // because in double arithmetic 100.0 × 0.29 is 28.999999999999996, which truncates to 28
        // but rounds to 29.
        Log.i("INFO", "Account Balance [" + accountBalance + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) +
                "], Program Price [" + selectedProgramPriceDollars + "], Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) +
                "], Coupon Amount Off [" + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + "], Sales Tax Amount [" + String.format(Locale.US, "%.2f", salesTaxDollars) +
                "], 100 * Credit Card Charge Dollars [" + (100.0 * creditCardChargeAmountDollars) + "], Payment Cents [" + (int)(100.0 * creditCardChargeAmountDollars) +
                "], Payment Cents Rounded [" + (int)(Math.round(100.0 * creditCardChargeAmountDollars)) + "]");
        // These two flags drive the wording of the amount label and the button text below.
        boolean updatedBalance = (accountBalanceDollars != accountBalanceDollarsUpdated) ? true : false;
        boolean couponApplied = (couponCodeAmountOffDollars > 0) ? true : false;
        // Whole amounts lose their .00: 12.00 becomes 12, while 12.50 stays as it is. The
        // displayed figure includes tax, and per-minute programs get a per minute suffix.
        String programPriceString = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars).replace(".00", "");
        if (perMinute.equals("Y")) {
            programPriceString += " per minute";
        }
        String use = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_USE");
        String balance = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BALANCE");
        String coupon = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_COUPON");
        // With a hold, the label shows only the listed price. Otherwise it names what the balance
        // or the coupon contributes, or the actual card charge when both apply.
        if (Double.valueOf(preAuthorizationAmount) > 0) {
            programPriceString = (((accountBalanceDollars + couponCodeAmountOffDollars) > 0) ? "" : "") + currencySymbol + programPriceString;
            paymentAmount.setText(programPriceString);
        }
        else {
            if ((updatedBalance == true) && (couponApplied == true)) {
                paymentAmount.setText(currencySymbol + programPriceString + " (Actual Charge " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + ")");
            }
            else if (updatedBalance == true) {
                double balanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                paymentAmount.setText(currencySymbol + programPriceString + " (" + use + " " + currencySymbol + String.format(Locale.US, "%.2f", balanceUsed) + " " + balance + ")");
            }
            else if (couponApplied == true) {
                paymentAmount.setText(currencySymbol + programPriceString + " (" + use + " " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " " + coupon + ")");
            }
            else {
                paymentAmount.setText(currencySymbol + programPriceString);
            }
        }
        // Tax is added after whichever label was chosen, by reading the label text back and
        // appending to it.
        if (salesTaxDollars > 0) {
            String programPriceStringNoTax = paymentAmount.getText().toString();
            programPriceString = programPriceStringNoTax + " (Includes " + currencySymbol + String.format(Locale.US, "%.2f", salesTaxDollars) + " Tax)";
            paymentAmount.setText(programPriceString);
        }
        String enterToSave = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        int referralCodeColor = actionLinkColor;
        // A validated code is shown in white. Without one, the localized enter-to-save prompt
        // appears in the link colour.
        String referralCodeString = (referralCodeValue != null) ? referralCodeValue : enterToSave;
        referralCodeColor = (referralCodeValue != null) ? Color.rgb(255, 255, 255) : actionLinkColor;
        referralCode.setText(referralCodeString);
        referralCode.setTextColor(referralCodeColor);
        int couponCodeColor = actionLinkColor;
        String couponCodeString = (couponCodeValue != null) ? couponCodeValue : enterToSave;
        couponCodeColor = (couponCodeValue != null) ? Color.rgb(255, 255, 255) : actionLinkColor;
        couponCode.setText(couponCodeString);
        couponCode.setTextColor(couponCodeColor);

        // Defaults are the select-card prompt in yellow, the plain pay text and the disabled
        // background with the button off. The branches below overwrite them.
        String cardNameString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PLEASE_SELECT_CARD");
        int cardNameColor = Color.rgb(255, 255, 0);
        String payButtonText = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PAY");
        // The getDrawable overload that takes a Theme exists only from API 21, so older devices
        // use the single-argument form.
        Drawable payButtonBackground = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        boolean payButtonEnabled = false;
        String enabledBackgroundTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String enabledBackgroundBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A gradient needs both ends to be usable rgb strings. Otherwise the single action button
        // colour is tried, and if that fails too the enabled drawable stays.
        boolean hasTopLeft = ((enabledBackgroundTopLeft != null) && (!"null".equals(enabledBackgroundTopLeft)) && (!enabledBackgroundTopLeft.isEmpty()) && (enabledBackgroundTopLeft.indexOf("rgb") >= 0)) ? true : false;
        boolean hasBottomRight = ((enabledBackgroundBottomRight != null) && (!"null".equals(enabledBackgroundBottomRight)) && (!enabledBackgroundBottomRight.isEmpty()) && (enabledBackgroundBottomRight.indexOf("rgb") >= 0)) ? true : false;
        String payWith = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PAY_WITH");

        // A card is needed when a hold is larger than balance plus coupon, or when a card amount
        // remains. Example: a 20.00 hold with a 5.00 balance needs a card, while a 20.00 hold with
        // a 25.00 balance and no card amount falls through to the covered-by-balance branch.
        if ((Double.valueOf(preAuthorizationAmount) > 0 && (Double.valueOf(preAuthorizationAmount) > (accountBalanceDollars + couponCodeAmountOffDollars))) || (creditCardChargeAmountDollars > 0)) {
            // The card shown comes first from the widget and then from the stored AppManager card.
            // The button is enabled only when one of them, or a saved customer source, is known.
            if (((stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null))) {
                cardNameString = (stripeCardInputWidget.getCard() != null) ? (stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")") :
                    (AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");
                payButtonText = payWith + cardNameString;
                payButtonBackground = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                if ((hasTopLeft == true) && (hasBottomRight == true)) {
                    // Top-to-bottom gradient with 8 dp corners, converted to pixels through
                    // AppManager.
                    int[] gradientColors = { AppManager.getInstance().getColorWithRGB(enabledBackgroundTopLeft),
                            AppManager.getInstance().getColorWithRGB(enabledBackgroundBottomRight) };
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                    payButtonBackground = gradientDrawable;
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                }
                else if ((!actionButtonColor.isEmpty()) && (actionButtonColor.indexOf("rgb") >= 0)) {
                    int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    payButtonBackground = gradientDrawable;
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(buttonBackgroundColor);
                }
                cardNameColor = Color.rgb(255, 255, 255);
                payButtonEnabled = true;
            }
            else if (AppManager.getInstance().stripeCustomer != null) {
                final String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                JSONObject sources;
                JSONArray sourcesData;
                if (((sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources")) != null) && ((sourcesData = sources.optJSONArray("data")) != null)) {
                    String cardBrand = null;
                    String card4Digits = null;
                    for (int i = 0; i < sourcesData.length(); i++) {
                        JSONObject cardObject = sourcesData.optJSONObject(i);
                        cardBrand = cardObject.optString("brand");
                        card4Digits = cardObject.optString("last4");
                        if ((cardObject.optString("id") != null) && (cardObject.optString("id").equals(defaultSource))) {
                            break;
                        }
                    }
                    if ((cardBrand != null) && (card4Digits != null)) {
                        cardNameString = cardBrand + " (**** " + card4Digits + ")";
                        payButtonText = payWith + cardNameString;
                        payButtonBackground = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        if ((hasTopLeft == true) && (hasBottomRight == true)) {
                            int[] gradientColors = { AppManager.getInstance().getColorWithRGB(enabledBackgroundTopLeft),
                                    AppManager.getInstance().getColorWithRGB(enabledBackgroundBottomRight) };
                            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                            payButtonBackground = gradientDrawable;
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        }
                        else if ((!actionButtonColor.isEmpty()) && (actionButtonColor.indexOf("rgb") >= 0)) {
                            int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            gradientDrawable.setColor(buttonBackgroundColor);
                            payButtonBackground = gradientDrawable;
                        }
                        cardNameColor = Color.rgb(255, 255, 255);
                        payButtonEnabled = true;
                    }
                }
            }
        }
        else {
            // No card is needed, so the label names what covers the order and the button is
            // enabled without any card.
            if ((updatedBalance == true) && (couponApplied == true)) {
                payButtonText = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BUY_USING_BALANCE_COUPON");
            }
            else if (updatedBalance == true) {
                payButtonText = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BUY_USING_BALANCE");
            }
            else if (couponApplied == true) {
                payButtonText = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_BUY_USING_COUPON");
            }
            payButtonBackground = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            payButtonEnabled = true;
            if ((hasTopLeft == true) && (hasBottomRight == true)) {
                int[] gradientColors = { AppManager.getInstance().getColorWithRGB(enabledBackgroundTopLeft),
                        AppManager.getInstance().getColorWithRGB(enabledBackgroundBottomRight) };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                payButtonBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
            else if ((!actionButtonColor.isEmpty()) && (actionButtonColor.indexOf("rgb") >= 0)) {
                int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                payButtonBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonBackgroundColor);
            }
        }
        // These two checks come last so they override every branch above. A required vehicle that
        // is missing, or a wash not yet reported open, always disables the button.
        if ((vehicleRequired.equals("Y")) && ((vehicleId == null) || (vehicleId.isEmpty()))) {
            payButtonBackground = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            payButtonEnabled = false;
        }
        if ((checkCarWashOutOfService.equals("Y")) && (carWashOpen == false)) {
            payButtonBackground = (Build.VERSION.SDK_INT < 21) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            payButtonEnabled = false;
        }
        cardName.setText(cardNameString);
        cardName.setTextColor(cardNameColor);

        // With the wallet available, the wallet button replaces the pay button and the card row
        // entirely, and the pay button's text, state and background are left untouched.
        if (androidPayEnabled == true) {
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        }
        else {
            boolean showCardControls = false;
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
            // The same card-needed test as above decides whether the card title, card name and
            // card selection icon are shown.
            if ((Double.valueOf(preAuthorizationAmount) > 0 && (Double.valueOf(preAuthorizationAmount) > (accountBalanceDollars + couponCodeAmountOffDollars))) || (creditCardChargeAmountDollars > 0)) {
                showCardControls = true;
            }
            cardTitle.setVisibility( (showCardControls == true) ? View.VISIBLE : View.GONE );
            cardName.setVisibility( (showCardControls == true) ? View.VISIBLE : View.GONE );
            selectPaymentMethodButton.setVisibility( (showCardControls == true) ? View.VISIBLE : View.GONE );
            payButton.setText(payButtonText);
            payButton.setEnabled(payButtonEnabled);
            payButton.setBackground(payButtonBackground);
        }
    }

    /**
     * Finds a Stripe source and hands it to preAuthorizeCharge or executeCharge. A card in the
     * widget or in AppManager.creditDebitCard is turned into a one-time token with the publishable
     * key. Otherwise the Stripe customer's default_source id is sent as the source, and when no
     * customer is known nothing is sent at all.
     */
    private void executePayment(boolean preAuthorize) {
        Log.i("INFO", "Execute Payment... Pre-Authorize [" + preAuthorize + "]");
        if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null)) {
            if (AppManager.getInstance().stripeCustomer != null) {
                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                JSONObject sources;
                JSONArray sourcesData;
                // An empty default_source falls back to the id of the last listed source, because
                // the loop keeps overwriting the value.
                if (defaultSource.isEmpty() && ((sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources")) != null) && ((sourcesData = sources.optJSONArray("data")) != null)) {
                    for (int i = 0; i < sourcesData.length(); i++) {
                        JSONObject cardObject = sourcesData.optJSONObject(i);
                        defaultSource = cardObject.optString("id");
                    }
                }
                final String tokenId = defaultSource;
                if (preAuthorize) {
                    preAuthorizeCharge(tokenId);
                }
                else {
                    executeCharge(tokenId);
                }
            }
        }
        else {
            try {
                // The widget's card takes precedence over the stored card, which matches the card
                // that refreshView names on the button.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                stripe.createToken(
                        (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                        new TokenCallback() {
                            public void onSuccess(Token token) {
                                String tokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token (Pay Button)... Token ID [" + tokenId + "]");
                                if (preAuthorize) {
                                    preAuthorizeCharge(tokenId);
                                }
                                else {
                                    executeCharge(tokenId);
                                }
                            }
                            // Token creation failed, so the library's message is shown and
                            // refreshView re-enables the button.
                            public void onError(Exception error) {
                                displayError("Error", "The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();
                            }
                        });
            } catch (Exception e) {
                displayError("Error", "An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                refreshView();
            }
        }
    }

    private void toggleStripeCardInputContainer() {
        // Flips the card panel between shown and gone, then redraws so the labels match the
        // widget's current card.
        int newVisibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(newVisibility);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // getCard yields a card only once the widget's fields form a complete card. The button
        // then reads save in dark red; before that it reads cancel in grey.
        String buttonText = AppManager.getLocalizedString((stripeCardInputWidget.getCard() != null) ? "com.zenvemex.AllPaws.STRING_SAVE_CARD" : "com.zenvemex.AllPaws.STRING_CANCEL");
        int buttonTextColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(buttonTextColor);
    }

    /**
     * Custom dialog with its own cancel and done buttons. Done trims the input and dismisses the
     * dialog, then either warns about an empty code or sends the code for validation. Only that
     * validation sets referralCodeValue.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);
        TextView title = (TextView)dialogView.findViewById(R.id.referral_code_title);
        title.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));
        TextView message = (TextView)dialogView.findViewById(R.id.referral_code_message);
        message.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));
        final EditText input = (EditText)dialogView.findViewById(R.id.input_referral_code);
        input.setHint(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_REFERRAL_CODE"));
        Button cancelButton = (Button)dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });
        Button doneButton = (Button)dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String referralCode = input.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if (referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                }
                else {
                    validateReferralCode(referralCode);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when done is pressed with an empty code. No request is made and the current code stays
     * as it is.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_REFERRAL_CODE_ERROR"));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the server's message for a rejected code, or a fixed text when the request or its
     * parsing failed. referralCodeValue keeps its previous value.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Adds return information to the arguments map: this fragment's name as the previous screen
     * and N as the wash-club flag. The same map is then handed to the vehicles fragment. This is
     * also the redirect that onViewCreated uses when a required vehicle is missing.
     */
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");

        Bundle arguments = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.zenvemex.AllPaws.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashServicesPaymentStripe");
        parametersMap.put("com.zenvemex.AllPaws.KEY_WASH_CLUB_VEHICLES", "N");

        TabsActivity parent = (TabsActivity)getActivity();
        parent.displayFragment("CarWashVehicles", "", false, parametersMap);
    }

    /**
     * Same pattern as the referral dialog. The input is looked up when done is pressed, and an
     * empty trimmed code shows a reminder instead of sending a request.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);
        TextView title = (TextView)dialogView.findViewById(R.id.coupon_code_title);
        title.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE"));
        TextView message = (TextView)dialogView.findViewById(R.id.coupon_code_message);
        message.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY"));
        Button cancelButton = (Button)dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });
        Button doneButton = (Button)dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = (EditText)dialogView.findViewById(R.id.input_coupon_code);
                String couponCode = input.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if (couponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                }
                else {
                    validateCouponCode(couponCode);
                }
            }
        });
        alertDialog.show();
    }

    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the server's message for a rejected coupon or a fixed failure text. The coupon fields
     * keep their previous values.
     */
    private void displayCouponCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Builds a wallet buy button for the production environment and puts it in the container. The
     * masked wallet request asks for payment gateway tokenization with Stripe and the app's
     * publishable key, so the later full wallet carries a Stripe token. The estimated total is the
     * card amount at this moment, written with a dot. Shipping address and phone number are not
     * requested, and the result comes back to onActivityResult under
     * LOAD_MASKED_WALLET_REQUEST_CODE.
     */
    private void createAndroidPayButton() {
        Log.i("", "Create Android Pay Button...");
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle().setBuyButtonText(5).setBuyButtonAppearance(5).setBuyButtonWidth(WalletFragmentStyle.Dimension.MATCH_PARENT);
        WalletFragment walletFragment = WalletFragment.newInstance(WalletFragmentOptions.newBuilder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).setFragmentStyle(walletFragmentStyle).setTheme(WalletConstants.THEME_LIGHT).setMode(1).build());
        String creditCardChargeAmountDollarsString = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder().setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                .addParameter("gateway", "stripe")
                .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                .addParameter("stripe:version", "4.1.4")
                .build())
                .setMerchantName("Example Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(creditCardChargeAmountDollarsString)
                .setCurrencyCode(currencyCode)
                .build();
        walletFragment.initialize(WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Example Merchant")
                .build());
        // replace swaps whatever fragment is already in the container for this one. The
        // transaction is committed asynchronously.
        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();
    }

    /**
     * Runs after a card charge succeeds, or with empty ids when the balance and coupon cover the
     * order. The steps run in this order: create a new transaction id, write the new balance
     * through the host if it changed, build the order reference and description, save the order,
     * then redeem the referral and coupon codes. sTransactionId has to be set before
     * processCouponCode reads it.
     */
    private void processSuccessfulPayment(String stripeChargeId, String stripeBalanceTransactionId) {
        Log.i("INFO", "Process Successful Payment... Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            BaseActivity parent = (BaseActivity)getActivity();
            parent.updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }
        payButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PAYMENT_SUCCESSFUL"));
        // Only the first hyphen is removed, so the first ten characters are the first eight hex
        // digits followed by two from the next group, in upper case. For example, 3f2a9c1e-7b4d-…
        // gives 3F2A9C1E7B.
        String orderId = UUID.randomUUID().toString();
        orderId = orderId.replaceFirst("-", "");
        final String orderReferenceId = orderId.substring(0, 10).toUpperCase();
        Bundle arguments = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String programName = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
        String programExtrasSerialized = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_EXTRAS");
        String orderItems = "";
        String programNameExtrasFinal = "";
        // The extra ids are sorted case-insensitively before joining, so b2 and A1 are sent as
        // A1,b2. The names keep their original order in the description. Without extras,
        // orderItems stays empty and the description is just the program name.
        if (programExtrasSerialized != null) {
            ArrayList<CarWashExtraItem> carWashExtraItemArrayList = AppManager.getInstance().deserializeCarWashExtras(programExtrasSerialized);
            ArrayList<String> extraIds = new ArrayList<String>();
            ArrayList<String> extraNames = new ArrayList<String>();
            for (CarWashExtraItem item : carWashExtraItemArrayList) {
                extraIds.add(item.getExtraId());
                extraNames.add(item.getExtraName());
            }
            Log.i("INFO", "Unsorted Extra IDs [" + TextUtils.join(",", extraIds) + "]");
            Collections.sort(extraIds, String.CASE_INSENSITIVE_ORDER);
            orderItems = TextUtils.join(",", extraIds);
            Log.i("INFO", "Sorted Extra IDs [" + orderItems + "]");
            String programExtras = TextUtils.join(", ", extraNames);
            programNameExtrasFinal = programName + " (+ " + programExtras + ")";
        }
        else {
            programNameExtrasFinal = programName;
        }
        // The order always counts a single item.
        saveOrderDetails(orderReferenceId, 1, programNameExtrasFinal, orderItems, stripeChargeId, stripeBalanceTransactionId);
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }
        if (couponCodeValue != null) {
            processCouponCode(couponCodeValue, "Y");
        }
    }

    /**
     * Runs after the backend accepts a hold. Only the referral code is redeemed here:
     * saveOrderDetails and processCouponCode are not called on this path, and the next screen
     * receives the backend's transaction id instead of an order reference.
     */
    private void processSuccessfulPreAuthorization(String transactionId) {
        Log.i("INFO", "Process Successful Pre Authorization... Transaction ID [" + transactionId + "]");
        payButton.setText("Pre-Authorization Successful");

        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }
        displayNextViewPreAuthorization(transactionId);
    }

    /**
     * For the attendant and lpr methods, the message is two localized parts placed around the
     * order reference. Every other method gets the English text. OK continues to displayNextView
     * with the same reference.
     */
    private void displayOrderCompleteAlert(final String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        String message = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";
        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");
        final boolean isScanQrCode = (activationMethod.equals("attendant")) ? true : false;
        final boolean isLPR = (activationMethod.equals("lpr")) ? true : false;
        if ((isScanQrCode == true) || (isLPR == true)) {
            message = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1") + orderReferenceId + AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2");
        }
        String title = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView(orderReferenceId);
            }
        });
        alertDialog.show();
    }

    /**
     * Stores the order reference in the arguments map and clears the transaction id, then opens
     * the screen that matches the activation method. attendant and lpr get no map, while the other
     * methods receive it. For attendant, qrcodeautomatic and the default wash-code screen, an
     * optional spoken text from styles is read out when it is not empty.
     */
    private void displayNextView(String orderReferenceId) {
        Log.i("INFO", "Display Next View...");
        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID", orderReferenceId);
        parametersMap.put("com.zenvemex.AllPaws.KEY_TRANSACTION_ID", "");

        Activity currentActivity;
        // The stored context is used when it is an Activity, and getActivity is the fallback.
        // Either way the host is cast to TabsActivity for navigation.
        if (context instanceof Activity){
            currentActivity = (Activity)context;
        }
        else {
            currentActivity = getActivity();
        }

        String activationMethod = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");
        boolean isScanQrCode = (activationMethod.equals("attendant")) ? true : false;
        boolean isLPR = (activationMethod.equals("lpr")) ? true : false;
        boolean isQrCodeAutomatic = (activationMethod.equals("qrcodeautomatic")) ? true : false;
        boolean isQrCodeTimer = (activationMethod.equals("qrcodetimer")) ? true : false;
        if (isScanQrCode == true) {
            TabsActivity parent = (TabsActivity)currentActivity;
            parent.displayFragment("CarWashScanQrCode", "", false, null);
            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseAttendant");
            if (!speakText.isEmpty()) {
                AppManager.getInstance().speakText(speakText);
            }
        }
        else if (isLPR == true) {
            TabsActivity parent = (TabsActivity)currentActivity;
            parent.displayFragment("CarWashLprInstructions", "", false, null);
        }
        else if (isQrCodeAutomatic == true) {
            TabsActivity parent = (TabsActivity)currentActivity;
            parent.displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseQrCodeAutomatic");
            if (!speakText.isEmpty()) {
                AppManager.getInstance().speakText(speakText);
            }
        }
        else if (isQrCodeTimer == true) {
            TabsActivity parent = (TabsActivity)currentActivity;
            parent.displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        }
        else {
            TabsActivity parent = (TabsActivity)currentActivity;
            parent.displayFragment("CarWashServicesWashCode", "", false, parametersMap);
            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseWashCode");
            if (!speakText.isEmpty()) {
                AppManager.getInstance().speakText(speakText);
            }
        }
    }

    /**
     * Pre-authorization counterpart of displayNextView. It sets the transaction id and clears the
     * order reference, then opens the timer screen for qrcodetimer and the wash-code screen for
     * every other method.
     */
    private void displayNextViewPreAuthorization(String transactionId) {
        Log.i("INFO", "Display Next View Pre Authorization...");
        Bundle arguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.zenvemex.AllPaws.KEY_TRANSACTION_ID", transactionId);
        parametersMap.put("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID", "");

        String activationMethod = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");
        boolean isQrCodeTimer = (activationMethod.equals("qrcodetimer")) ? true : false;
        if (isQrCodeTimer == true) {
            TabsActivity parent = (TabsActivity)getActivity();
            parent.displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        }
        else {
            TabsActivity parent = (TabsActivity)getActivity();
            parent.displayFragment("CarWashServicesWashCode", "", false, parametersMap);
        }
    }

    /**
     * Plain OK-only alert, used for charge, order and status failures. The callers decide whether
     * a refreshView follows it.
     */
    private void displayError(String title, String message) {
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the charge for creditCardChargeAmountDollars to the backend, with the token or source
     * id as source. A non-null JSON body makes Volley's JsonObjectRequest send a POST. An error
     * flag in the reply shows the server's message and redraws; on success the Stripe charge id
     * and balance transaction id go on to processSuccessfulPayment.
     */
    private void executeCharge(String tokenId) {
        Log.i("INFO", "Execute Charge... Token ID [" + tokenId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        final String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        final String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // The amount is rounded to cents rather than truncated, so 5.80 becomes 580 and a product
        // such as 28.999999999999996 still becomes 29.
        final int creditCardChargeAmountCents = (int)Math.round(creditCardChargeAmountDollars * 100.0);

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);
        postParams.put("source", tokenId);
        postParams.put("amount", String.valueOf(creditCardChargeAmountCents));
        postParams.put("currencycode", currencyCode);
        postParams.put("locationid", locationId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");
                        displayError("Error", errorMessage);
                        refreshView();
                    }
                    else {
                        String stripeChargeId = response.getString("stripeChargeId");
                        String stripeBalanceTransactionId = response.getString("stripeBalanceTransactionId");
                        processSuccessfulPayment(stripeChargeId, stripeBalanceTransactionId);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + ((error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + ((error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "") + "]");
                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String URL = "https://api.orders-backend.example/ws/api/stripechargecustomer.php";
        JsonObjectRequest stripeChargeCustomerRequest = new JsonObjectRequest(URL, new JSONObject(postParams), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        stripeChargeCustomerRequest.setShouldCache(false);
        // A timeout of 0 ms together with a maximum retry count of −1 means Volley's
        // DefaultRetryPolicy allows no retry. A failed charge request is therefore reported once
        // and never sent again.
        stripeChargeCustomerRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(stripeChargeCustomerRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Posts a hold request. It carries the pre-authorization amount string exactly as it appears
     * in the map, the balance and coupon amounts, and the program id and activation method. Unlike
     * executeCharge, the amounts are in currency units rather than cents, and the balance and
     * coupon go through String.valueOf, so they can look like 5.0 rather than 5.00.
     */
    private void preAuthorizeCharge(String tokenId) {
        Log.i("INFO", "Pre Authorize Charge... Token ID [" + tokenId + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        final String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        final String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        Bundle arguments = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String preAuthorizationAmount = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_PRE_AUTHORIZATION_AMOUNT");
        String activationMethod = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_ACTIVATION_METHOD");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", userEmailAddress);
        postParams.put("source", tokenId);
        postParams.put("preauthamount", preAuthorizationAmount);
        postParams.put("balance", String.valueOf(accountBalanceDollars));
        postParams.put("couponamount", String.valueOf(couponCodeAmountOffDollars));
        postParams.put("currencycode", currencyCode);
        postParams.put("programid", programId);
        postParams.put("activationmethod", activationMethod);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Pre Authorize Charge) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");
                        displayError("Error", errorMessage);
                        refreshView();
                    }
                    else {
                        // The backend's transaction id is what the next screen receives in place
                        // of an order reference.
                        String webServiceTransactionId = response.getString("transactionId");
                        processSuccessfulPreAuthorization(webServiceTransactionId);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Pre Authorize Charge)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + ((error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + ((error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "") + "]");
                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String URL = "https://api.orders-backend.example/ws/api/stripechargecustomerpreauthorize.php";
        JsonObjectRequest stripeChargeCustomerRequest = new JsonObjectRequest(URL, new JSONObject(postParams), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        stripeChargeCustomerRequest.setShouldCache(false);
        stripeChargeCustomerRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(stripeChargeCustomerRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Records the order once payment is done. It sends the balance before and after, the charge
     * amount, the program price without tax, the coupon and the tax, each as a two-decimal string,
     * together with the ids taken from the map; a missing vehicle id or light show id is sent as
     * an empty string. On success, the skipSingleWashPaymentConfirmation style decides whether the
     * completion alert is shown before the next screen.
     */
    private void saveOrderDetails(final String orderReferenceId, final int itemCount, String orderDescription, String extraIds, String stripeChargeId, String stripeBalanceTransactionId) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "], Extra IDs [" + extraIds + "], Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        final String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        final String billingZipCode = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_BILLING_ZIP_CODE", "");
        Bundle arguments = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String vehicleId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
        String rainCheckEnabled = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_RAIN_CHECK_ENABLED");
        String lightShowId = (String)parametersMap.get("com.zenvemex.AllPaws.KEY_LIGHT_SHOW_ID");
        vehicleId = (vehicleId == null) ? "" : vehicleId;
        lightShowId = (lightShowId == null) ? "" : lightShowId;
        String accountBalanceDollarsString = String.format(Locale.US, "%.2f", accountBalanceDollars);
        String accountBalanceDollarsUpdatedString = String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated);
        String programPriceDollarsString = String.format(Locale.US, "%.2f", programPriceDollars);
        String couponCodeAmountOffDollarsString = String.format(Locale.US, "%.2f", couponCodeAmountOffDollars);
        String salesTaxAmountDollarsString = String.format(Locale.US, "%.2f", salesTaxDollars);
        String couponCodeValueString = (couponCodeValue == null) ? "" : couponCodeValue;

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);
        postParams.put("orderid", orderReferenceId);
        postParams.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParams.put("orderamount", programPriceDollarsString);
        postParams.put("itemcount", String.valueOf(itemCount));
        postParams.put("description", orderDescription);
        postParams.put("locationid", locationId);
        postParams.put("programid", programId);
        postParams.put("extraids", extraIds);
        postParams.put("vehicleid", vehicleId);
        postParams.put("balanceamount", accountBalanceDollarsString);
        postParams.put("balanceamountupdated", accountBalanceDollarsUpdatedString);
        postParams.put("couponamount", couponCodeAmountOffDollarsString);
        postParams.put("couponcode", couponCodeValueString);
        postParams.put("salestaxamount", salesTaxAmountDollarsString);
        postParams.put("billingzipcode", billingZipCode);
        postParams.put("stripechargeid", stripeChargeId);
        postParams.put("stripebalancetransactionid", stripeBalanceTransactionId);
        postParams.put("raincheckenabled", rainCheckEnabled);
        postParams.put("lightshowid", lightShowId);

        // A one-element JSON array, serialized to text and nested as a string field. For example:
        // [{"itemquantity":"1","itemtitle":"Basic (+ Wax)"}].
        JSONArray orderItemsArray = new JSONArray();
        Map<String, String> orderItemMap = new HashMap<String, String>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);
        orderItemsArray.put(new JSONObject(orderItemMap));
        postParams.put("orderitems", orderItemsArray.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    // An error reported here arrives after the payment step has already completed.
                    // Only the message is shown, and the screen stays where it is.
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");
                        displayError("Error", errorMessage);
                    }
                    else {
                        String skipSingleWashPaymentConfirmation = AppManager.getInstance().appContent.getJSONObject("styles").optString("skipSingleWashPaymentConfirmation");
                        // skipSingleWashPaymentConfirmation Y moves straight to the next screen.
                        // Any other value shows the completion alert first.
                        if (skipSingleWashPaymentConfirmation.equals("Y")) {
                            displayNextView(orderReferenceId);
                        }
                        else {
                            displayOrderCompleteAlert(orderReferenceId);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
                    // The error text includes the order reference, so the order can be matched up
                    // afterwards.
                    displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@orders-backend.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@orders-backend.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                refreshView();
            }
        };

        String URL = "https://api.orders-backend.example/ws/api/saveorderdetails.php";
        JsonObjectRequest savePurchaseDetailsRequest = new JsonObjectRequest(URL, new JSONObject(postParams), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        savePurchaseDetailsRequest.setShouldCache(false);
        savePurchaseDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(savePurchaseDetailsRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * GET request with the app id, the URL-encoded email and the code in the query. An accepted
     * code is stored in referralCodeValue and redrawn; a rejected one shows the server's message
     * and leaves the field unchanged.
     */
    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String URL = "https://api.orders-backend.example/ws/api/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    }
                    else {
                        referralCodeValue = referralCode;
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest checkLocationIdRequest = new JsonObjectRequest(URL, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        checkLocationIdRequest.setShouldCache(false);
        checkLocationIdRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(checkLocationIdRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    /**
     * Redeems the validated code after a payment or a pre-authorization. The reply and any error
     * are only logged. locationId goes into the query without Uri.encode, while the email and the
     * code are encoded.
     */
    private void processReferralCode(final String referralCode) {
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String URL = "https://api.orders-backend.example/ws/api/processreferralcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest processReferralCodeRequest = new JsonObjectRequest(URL, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        processReferralCodeRequest.setShouldCache(false);
        processReferralCodeRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(processReferralCodeRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    /**
     * Sends the current price plus tax as the total, formatted to two decimals, with source SINGLE
     * and an empty rfid and plan id. On success the code and its amountOff become the coupon
     * fields, and refreshView redoes every amount. For example, amountOff 3.00 on a 10.00 order
     * with no balance leaves 7.00 for the card.
     */
    private void validateCouponCode(final String couponCode) {
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        final String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        final String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String programTotalDollarsString = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);
        String URL = "https://api.orders-backend.example/ws/api/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&couponcode=" + Uri.encode(couponCode)
                + "&total=" + programTotalDollarsString + "&source=SINGLE&rfid=&planid=";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        // During auto-apply a rejected code is dropped without an alert, and the
                        // row keeps its enter-to-save prompt.
                        if (checkingCouponCodeAutoApply == false) {
                            String errorMessage = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(errorMessage);
                        }
                    }
                    else {
                        couponCodeValue = couponCode;
                        String amountOff = response.getString("amountOff");
                        // amountOff has to be a numeric string, and it is stored in currency
                        // units.
                        couponCodeAmountOffDollars = Double.valueOf(amountOff);
                        refreshView();
                    }
                    // Reached only when the reply body parses. A JSON failure skips this reset.
                    // Network errors and parse failures still show an alert even during
                    // auto-apply.
                    checkingCouponCodeAutoApply = false;
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest validateCouponCodeRequest = new JsonObjectRequest(URL, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        validateCouponCodeRequest.setShouldCache(false);
        validateCouponCodeRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(validateCouponCodeRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    /**
     * The processed flag is passed through as given, and processSuccessfulPayment passes Y.
     * sTransactionId is appended without encoding. The reply and any error are only logged.
     */
    private void processCouponCode(final String couponCode, String isProcessed) {
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + isProcessed + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String URL = "https://api.orders-backend.example/ws/api/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&couponcode=" + Uri.encode(couponCode)
                + "&processed=" + isProcessed + "&source=SINGLE&planid=&transactionid=" + sTransactionId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest processCouponCodeRequest = new JsonObjectRequest(URL, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        processCouponCodeRequest.setShouldCache(false);
        processCouponCodeRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(processCouponCodeRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    /**
     * POSTs the app id and location id. washOpen Y sets carWashOpen and redraws, so the pay button
     * can be enabled. Any other value stores false and shows an out-of-service alert, and the
     * button stays disabled. Parse or network errors leave carWashOpen unchanged and show a
     * generic alert.
     */
    private void getCarWashOutOfServiceStatus() {
        Log.i("INFO", "Get Car Wash Out of Service Status");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        final String locationId  = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Out of Service Status) = [" + response.toString() + "]");

                try {
                    String washOpen = response.getString("washOpen");
                    carWashOpen = (washOpen.equals("Y")) ? true : false;
                    if (carWashOpen == true) {
                        refreshView();
                    }
                    else {
                        displayError("Oops!", "Sorry! The car wash machine(s) at this site are temporarily out of service. Please contact our support for more information.");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Get Car Wash Out of Service Status)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Out of Service Status)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        String URL = "https://api.orders-backend.example/ws/api/getcarwashoutofservicestatus.php";
        JsonObjectRequest getCarWashOutOfServiceStatusRequest = new JsonObjectRequest(URL, new JSONObject(postParams), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        getCarWashOutOfServiceStatusRequest.setShouldCache(false);
        getCarWashOutOfServiceStatusRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(getCarWashOutOfServiceStatusRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Inner receiver registered in onStart for the Stripe customer broadcast. It only calls
     * refreshView on the fragment passed in, which then reads AppManager.stripeCustomer to show
     * the saved card.
     */
    public class CarWashServicesPaymentStripeFragmentReceiver extends BroadcastReceiver {
        private CarWashServicesPaymentStripeFragment carWashServicesPaymentStripeFragment = null;

        public CarWashServicesPaymentStripeFragmentReceiver(CarWashServicesPaymentStripeFragment carWashServicesPaymentStripeFragment) {
            this.carWashServicesPaymentStripeFragment = carWashServicesPaymentStripeFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashServicesPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The filter registers only this action, and the check here repeats it before
            // redrawing.
            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                carWashServicesPaymentStripeFragment.refreshView();
            }
        }
    }
}
