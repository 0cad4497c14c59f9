/*
 * Shows a screen that cancels a vehicle's membership plan once the user re-enters and confirms the
 * email stored for their account. onViewCreated reads the vehicle and plan details from the
 * argument map, styles the screen from the app content styles, wires the buttons and calls
 * refreshView. refreshView enables the cancel button only after the email dialog has set
 * verifiedAccountEmail. Pressing cancel disables the button and posts the stored email and the
 * plan and vehicle ids through the shared Volley queue. A success reply clears the subscription
 * tag in OneSignal and in shared preferences, then leads to the summary screen; an error reply or
 * a failed request restores the button through refreshView.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Casts its host activity to TabsActivity for navigation and to BaseActivity for email validation,
 * and reads a BUNDLE_PARAMETERS_MAP from its arguments, so it works only when hosted and opened
 * that way.
 */
public class CarWashMemberClubCancelPlanFragment extends Fragment {

    // Views
    FrameLayout frameLayout;
    /**
     * Chevron beside the email row, tinted white; it opens the same email dialog as tapping the
     * email text.
     */
    ImageView accountEmailButton;
    /**
     * Shows either the prompt or the confirmed email, with text and color set by refreshView, so
     * it must be assigned before refreshView first runs.
     */
    TextView accountEmail;
    /**
     * Its label moves between the initial cancel label, the processing label while a request is
     * pending and a success text; refreshView resets both the label and the enabled state.
     */
    Button cancelPlanButton;

    // Context
    Context context;

    // Data
    String verifiedAccountEmail = null;

    /**
     * onAttach
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads store the host in the same field, so context is set whichever
        // overload the platform calls.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Context)...");

        /* Attach to Context */
        onAttachToContext(context);
    }

    /**
     * onAttach
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onAttach(Activity)...");

        /* Attach to Context */
        onAttachToContext(activity);
    }

    /**
     * onAttachToContext
     *
     * @param context
     */
    private void onAttachToContext(Context context) {

        // context backs the animations and every AlertDialog built here, and onDetach clears it,
        // so those calls depend on the fragment being attached.
        this.context = context;
    }

    /**
     * onCreate
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreate...");
    }

    /**
     * onCreateView
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onCreateView...");

        /* Inflate View */
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_cancel_plan, container, false);

        // The view is only inflated here; lookups, text and listeners are applied in onViewCreated
        // once the view exists.
        return view;
    }

    /**
     * onViewCreated
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onViewCreated...");

        // The arguments must hold a serializable HashMap under BUNDLE_PARAMETERS_MAP. The back
        // button passes this same map back unchanged to the update-plan screen.
        Bundle b = getArguments();

        final HashMap<String, String> parametersMap = (HashMap<String, String>) b.getSerializable("BUNDLE_PARAMETERS_MAP");

        // These values are read once and captured by the listeners below; the plate number must be
        // non-null because isEmpty is called on it when the vehicle text is built.
        final String vehicleMake = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_MAKE");
        final String vehicleModel = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_MODEL");
        final String vehicleColor = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_COLOR");
        final String vehicleLicensePlateNumber = parametersMap.get("com.zenvemex.AllPaws.KEY_LICENSE_PLATE_NUMBER");
        // Shown as-is in the plan row and not used again in this method.
        final String selectedPlanName = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_NAME");

        /* App Content - Styles - View Background Image URL */
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        /* Set Background Image URL (with Picasso) */
        final ImageView backgroundImage = new ImageView(view.getContext());
        // Container that receives the loaded image as its background; it is kept in a field so the
        // Picasso callback can reach it.
        this.frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_member_club_cancel_plan_container);

        /* Load Image with Picasso */
        if (!backgroundImageUrl.isEmpty())
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
            // The image loads into an ImageView that is never added to the layout, and on success
            // its drawable is copied as the container background. An empty URL skips loading
            // entirely, so the screen keeps the layout's background.
            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                frameLayout.setBackground(backgroundImage.getDrawable());
            }

            @Override
            public void onError() {
                // Failure only logs, leaving the layout's own background in place.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        /* Body Text Color */
        int bodyTextColor = Constants.COLOR_BLACK;

        // Only a value containing "rgb" is parsed by getColorWithRGB; an empty or other value
        // keeps the default black. The result is applied to the overview text alone at the end of
        // this method.
        String hexColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");
        if(hexColor != null && !(hexColor.isEmpty()) && hexColor.indexOf("rgb") >= 0) {
            bodyTextColor = AppManager.getInstance().getColorWithRGB(hexColor);
        }

        /* Button - Back */
        ImageView backButton = view.findViewById(R.id.img_car_wash_member_club_cancel_plan_back_button);
        // Back opens the update-plan screen with the same parameter map, so that screen receives
        // the vehicle and plan keys this one was opened with.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                /* Back Button Pressed */
                ((TabsActivity)CarWashMemberClubCancelPlanFragment.this.getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        /* Text View - Vehicle */
        TextView vehicle = view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // The plate is appended in parentheses only when present. For make Alder, model Kestrel,
        // color Blue and plate AB123 the text is "Alder Kestrel Blue (AB123)"; with an empty plate
        // it is "Alder Kestrel Blue".
        vehicle.setText(vehicleLicensePlateNumber.isEmpty() ? vehicleMake + " " + vehicleModel + " " + vehicleColor : vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + vehicleLicensePlateNumber + ")");

        /* Text View - Plan */
        TextView plan = view.findViewById(R.id.text_car_wash_membership_plan_name);
        plan.setText(selectedPlanName);

        /* Text View - Account Email */
        this.accountEmail = view.findViewById(R.id.text_car_wash_membership_email);
        // The email text and the chevron share one handler, which plays the click sound itself, so
        // neither listener plays it.
        this.accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed ACCOUNT EMAIL");

                /* Enter Account Email Button Pressed */
                CarWashMemberClubCancelPlanFragment.this.enterAccountEmailButtonPressed();
            }
        });

        /* Image View Button - Account Email */
        this.accountEmailButton = view.findViewById(R.id.img_chevron_car_wash_membership_email);
        // The tint is fixed white and does not follow the configured body text color.
        this.accountEmailButton.setColorFilter(Color.rgb(255, 255, 255));
        this.accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed ACCOUNT EMAIL");

                /* Enter Account Email Button Pressed */
                CarWashMemberClubCancelPlanFragment.this.enterAccountEmailButtonPressed();
            }
        });

        /* Button - Cancel Plan */
        this.cancelPlanButton = view.findViewById(R.id.button_car_wash_member_club_cancel_plan);
        // The label set here is overwritten by refreshView later in setup, which uses a different
        // string key for the button text.
        this.cancelPlanButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        this.cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CANCEL PLAN");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                /* Update Cancel Plan Button */
                CarWashMemberClubCancelPlanFragment.this.cancelPlanButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PROCESSING"));
                // Disabling the button before the request keeps a second press from sending
                // another cancellation while this one is pending. Only refreshView re-enables it,
                // on the error paths; after success it stays disabled.
                CarWashMemberClubCancelPlanFragment.this.cancelPlanButton.setEnabled(false);

                /* Cancel Plan */
                CarWashMemberClubCancelPlanFragment.this.cancelVehiclePlan();
            }
        });

        // Must run after accountEmail and cancelPlanButton are assigned, since it writes to both;
        // with no confirmed email yet it shows the prompt and a disabled button.
        CarWashMemberClubCancelPlanFragment.this.refreshView();

        /* Animation */

        Animation animSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        // Both animations load from context, which onAttach has already set by the time the view
        // is created.
        Animation animSlideUpFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        /* Bottom Container */
        RelativeLayout bottomContainer = view.findViewById(R.id.car_wash_member_club_cancel_plan_bottom_container);

        /* Text View - Overview */
        TextView overview = view.findViewById(R.id.text_car_wash_member_club_cancel_plan_overview);
        // The overview text slides in from the left while the bottom container slides up from
        // below.
        overview.startAnimation(animSlideInLeftFadeIn);

        bottomContainer.startAnimation(animSlideUpFadeIn);

        // Titles and labels all come from localized strings; the toolbar title reuses the key that
        // first labelled the cancel button.
        TextView titleTextView = view.findViewById(R.id.top_toolbar_car_wash_member_club_cancel_plan_title);
        TextView accountEmailTextView = view.findViewById(R.id.text_car_wash_membership_email_title);
        TextView vehicleTextView = view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planTextView = view.findViewById(R.id.text_car_wash_membership_plan_title);

        titleTextView.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        overview.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW"));
        accountEmailTextView.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL"));
        vehicleTextView.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE"));
        planTextView.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN"));

        // Only the overview text takes the configured body color; the other labels keep their
        // layout colors.
        overview.setTextColor(bodyTextColor);
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {

        // onStart and onStop only log around the superclass call.
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStart...");

        super.onStart();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStop...");

        super.onStop();
    }

    /**
     * onDetach
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onDetach...");

        super.onDetach();

        // Cleared after detaching so the fragment keeps no reference to the old host; any dialog
        // or animation built from context afterwards would receive null.
        this.context = null;
    }

    /**
     * Refresh View
     */
    private void refreshView() {

        // Derives the email row and cancel button state from verifiedAccountEmail alone. It can
        // therefore run after setup, after the email is confirmed and after a failed request, and
        // it always brings the screen back to a consistent state.
        Log.i("", "Refresh View...");

        /* Account Email */
        String accountEmail = (this.verifiedAccountEmail == null ? AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL") : this.verifiedAccountEmail);
        // A null email means nothing is confirmed yet: the row shows the localized prompt in
        // yellow and the button stays disabled. Otherwise the confirmed email shows in white.
        int accountEmailTextColor = (this.verifiedAccountEmail == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255));

        this.accountEmail.setText(accountEmail);
        this.accountEmail.setTextColor(accountEmailTextColor);

        /* Cancel Plan Button */
        boolean cancelPlanButtonEnabled = (this.verifiedAccountEmail != null);

        // The getDrawable overload with a theme argument exists from API 21 onward, so older
        // versions use the single-argument form. The disabled drawable is the default and is
        // replaced below only when the button is enabled.
        Drawable drawable = (Build.VERSION.SDK_INT < 21 ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));

        if(cancelPlanButtonEnabled) {

            /* Cancel Plan Button - Enabled */
            drawable = (Build.VERSION.SDK_INT < 21 ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

            /* Gradient - Top Left */
            String topLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            // A style color is used only if it is non-null, not the literal text "null", non-empty
            // and contains "rgb"; otherwise the stock enabled drawable stays.
            boolean useTopLeftColor = true;

            if(topLeftColor == null || "null".equals(topLeftColor) || topLeftColor.isEmpty() || topLeftColor.indexOf("rgb") < 0) {
                useTopLeftColor = false;
            }

            /* Gradient - Bottom Right */
            String bottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            boolean useBottomRightColor = true;

            if(bottomRightColor == null || "null".equals(bottomRightColor) || bottomRightColor.isEmpty() || bottomRightColor.indexOf("rgb") < 0) {
                useBottomRightColor = false;
            }

            // The gradient replaces the enabled drawable only when both colors pass the check; if
            // either fails, the plain enabled drawable is kept.
            if(useTopLeftColor && useBottomRightColor) {

                int[] colors = {
                        AppManager.getInstance().getColorWithRGB(topLeftColor),
                        AppManager.getInstance().getColorWithRGB(bottomRightColor)
                };

                // The first color fills the top and the second the bottom. The rectangle gets
                // corners of 8 dp converted to pixels.
                drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable)drawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)drawable).setShape(GradientDrawable.RECTANGLE);
            }
        }

        // Resetting the label here also undoes the processing label that was set when the button
        // was pressed.
        this.cancelPlanButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON"));
        this.cancelPlanButton.setEnabled(cancelPlanButtonEnabled);

        this.cancelPlanButton.setBackground(drawable);
    }

    /**
     * Enter Account Email Button Pressed
     */
    private void enterAccountEmailButtonPressed() {

        Log.i("INFO", "Enter Account Email Button Pressed");

        /* Play Sound Effect (Button Clicked) */
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        // The email dialog uses a custom layout with its own Cancel and Done buttons rather than
        // dialog buttons, so a failed check leaves it open until Cancel or a confirmed Yes closes
        // it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater li = getActivity().getLayoutInflater();

        View view = li.inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(view);

        final EditText accountEmailInput = view.findViewById(R.id.input_cancel_plan_member_email);

        // Any email confirmed earlier pre-fills the input so the user can edit it instead of
        // retyping it.
        final String verifiedAccountEmail = this.verifiedAccountEmail;

        if(verifiedAccountEmail != null) {
            accountEmailInput.setText(this.verifiedAccountEmail);
        }

        /* Button - Cancel */
        Button cancelButton = view.findViewById(R.id.button_cancel_plan_member_cancel);
        // Cancel closes the dialog without touching verifiedAccountEmail, so the screen keeps its
        // previous state.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");

                /* Play Sound Effect (Button Clicked) */
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Cancel
                alertDialog.dismiss();
            }
        });

        /* Button - Done */
        Button doneButton = view.findViewById(R.id.button_cancel_plan_member_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View doneView) {

                // The input is trimmed so surrounding spaces do not fail the format check or the
                // comparison below.
                final String sAccountEmail = accountEmailInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");

                /* Play Sound Effect (Button Clicked) */
                doneView.playSoundEffect(SoundEffectConstants.CLICK);

                /* Shared Preferences */
                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                /* Account Email Address */
                String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

                /* Verify Account Email */
                if (sAccountEmail.isEmpty() || !((BaseActivity)CarWashMemberClubCancelPlanFragment.this.getActivity()).isValidEmail(sAccountEmail)) {

                    // Empty or malformed input, as judged by the host BaseActivity, shows the
                    // invalid-email alert and leaves the entry dialog open.
                    CarWashMemberClubCancelPlanFragment.this.displayInvalidAccountEmailAlert();
                }
                else if (!sAccountEmail.toLowerCase().equals(userEmailAddress.toLowerCase())) {

                    // The input must also equal the stored account email, ignoring letter case. A
                    // missing stored email reads as "", so no valid input can match it and this
                    // alert shows.
                    CarWashMemberClubCancelPlanFragment.this.displayInvalidAccountEmailAlert();
                }
                else {

                    /* Language Code */
                    String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

                    // The typed email is quoted on its own line between the two halves of the
                    // confirmation text.
                    String messageEn = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this membership account is registered.";
                    String messageIt = "Conferma che\n\n\"" + sAccountEmail + "\"\n\nsia l'indirizzo email corretto con il quale e registrato questo account.";

                    // Only the language code "it" selects the Italian text; any other code,
                    // including an empty one, gets English.
                    String message = (languageCode.equals("it") ? messageIt : messageEn);

                    AlertDialog dialog = new AlertDialog.Builder(context).create();

                    dialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_IS_THIS_EMAIL_CORRECT"));
                    dialog.setMessage(message);

                    // No closes only the confirmation, leaving the entry dialog open with the
                    // typed email.
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NO"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            /* Dismiss Dialog */
                            dialogInterface.dismiss();
                        }
                    });

                    // Yes closes both dialogs, stores the email, then calls refreshView, which
                    // shows the email in white and enables the cancel button.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_YES"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            /* Dismiss Dialog */
                            dialogInterface.dismiss();

                            /* Dismiss Alert Dialog */
                            alertDialog.dismiss();

                            /* Set Verified Account Email */
                            CarWashMemberClubCancelPlanFragment.this.verifiedAccountEmail = sAccountEmail;
                            CarWashMemberClubCancelPlanFragment.this.refreshView();
                        }
                    });

                    dialog.show();
                }
            }
        });
        // The entry dialog is shown only after both of its buttons are wired.
        alertDialog.show();
    }

    /**
     * Display Invalid Account Email Alert
     */
    private void displayInvalidAccountEmailAlert() {

        Log.i("INFO", "Display Invalid Account Email Alert");

        AlertDialog dialog = new AlertDialog.Builder(context).create();

        // The title, message and button text here are fixed English strings rather than localized
        // ones.
        dialog.setTitle("Oops!");
        dialog.setMessage("Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.");

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                /* Dismiss Dialog */
                dialogInterface.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Display Cancel Plan Success Alert
     */
    private void displayCancelPlanSuccessAlert() {

        Log.i("INFO", "Display Cancel Plan Success Alert");

        // This text stays until the screen changes, and the button stays disabled from the earlier
        // press.
        this.cancelPlanButton.setText("Cancellation Successful");

        /* OneSignal - Tags */
        try {

            // Sets the OneSignal tag activeSubscription to "N". A JSON failure here is only logged
            // and does not stop the local update or the alert.
            JSONObject tagsJson = new JSONObject();
            tagsJson.put("activeSubscription", "N");

            OneSignal.sendTags(tagsJson);
        }
        catch (JSONException e) {

            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        /* Shared Preferences - Active Subscription OneSignal Tag Value "N" */
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // Stores the same "N" locally under the active-subscription tag key.
        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "N");
        // commit writes synchronously, so the value is on disk before the alert is built.
        sharedPreferencesEditor.commit();

        /* Bundle */
        Bundle b = getArguments();

        // Reads the same argument map as onViewCreated to rebuild the vehicle description and plan
        // name for the message.
        HashMap<String, String> parametersMap = (HashMap<String, String>)b.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String vehicleMake = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_MAKE");
        final String vehicleModel = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_MODEL");
        final String vehicleColor = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_COLOR");
        final String vehicleLicensePlateNumber = parametersMap.get("com.zenvemex.AllPaws.KEY_LICENSE_PLATE_NUMBER");

        // Same format as the vehicle row, so the example vehicle gives "Alder Kestrel Blue
        // (AB123)".
        String vehicleDescription = (vehicleLicensePlateNumber.isEmpty() ? vehicleMake + " " + vehicleModel + " " + vehicleColor : vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + vehicleLicensePlateNumber + ")");
        String planName = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_NAME");

        /* Language Code */
        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        // For a plan named Gold this reads "Your Gold plan for your Alder Kestrel Blue (AB123) is
        // now cancelled and billing has stopped."
        String messageEn = "Your " + planName + " plan for your " + vehicleDescription + " is now cancelled and billing has stopped.";
        String messageIt = "Il piano " + planName + " per la tua " + vehicleDescription + " e ora cancellato e la fatturazione e terminata.";

        // Same language rule as the confirmation dialog: only "it" picks Italian.
        String message = (languageCode.equals("it") ? messageIt : messageEn);

        AlertDialog dialog = new AlertDialog.Builder(context).create();

        dialog.setTitle(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CANCELLATION_COMPLETE") + "!");
        dialog.setMessage(message);

        // The summary screen opens only after the user acknowledges with OK.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                /* Dismiss Dialog */
                dialogInterface.dismiss();

                /* Display Next View */
                CarWashMemberClubCancelPlanFragment.this.displayNextView();
            }
        });

        dialog.show();
    }

    /**
     * Display Error Alert
     *
     * @param message
     */
    private void displayErrorAlert(String message) {

        Log.i("INFO", "Display Error Alert... Message [" + message + "]");

        AlertDialog dialog = new AlertDialog.Builder(context).create();

        // Used for server-reported errors and for replies that cannot be parsed; the title and
        // button text are fixed English.
        dialog.setTitle("Error");
        dialog.setMessage(message);

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                /* Dismiss Dialog */
                dialogInterface.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Display Next View
     */
    public void displayNextView() {

        // The summary fragment is displayed without a parameter map.
        Log.i("INFO", "Display Next View...");

        /* Summary Fragment */
        ((TabsActivity)CarWashMemberClubCancelPlanFragment.this.getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Cancel Vehicle Plan
     */
    private void cancelVehiclePlan() {

        // The request sends the email stored in shared preferences, which the Done check has
        // already matched, ignoring case, against the confirmed email. It does not send
        // verifiedAccountEmail itself.
        Log.i("INFO", "Cancel Vehicle Plan");

        /* Shared Preferences */
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        /* Account Email Address */
        String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();

        /* Bundle */
        Bundle b = getArguments();

        HashMap<String, String> parametersMap = (HashMap<String, String>)b.getSerializable("BUNDLE_PARAMETERS_MAP");

        // The ids come from the argument map that opened this screen and are sent as planid,
        // vehicleid and vehicleplanid.
        String planId = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID");
        String vehicleId = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
        String vehiclePlanId = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_ID");

        /* Web Service Parameters */
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("planid", planId);
        params.put("vehicleid", vehicleId);
        params.put("vehicleplanid", vehiclePlanId);

        /* Web Service Response - Success Listener */
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Volley runs this on the main thread, so the alerts and refreshView below can
                // touch views directly.
                Log.i("INFO", "Web Service Response (Cancel Vehicle Plan) = [" + response.toString() + "]");

                try {

                    /* Error */
                    boolean error = response.getBoolean("error");

                    // The reply must hold a boolean "error"; when it is true it must also hold
                    // "errorMessage". If either is missing, the JSONException branch shows a
                    // generic alert instead. refreshView on both failure branches re-enables the
                    // button, because the confirmed email is still set.
                    if(error) {

                        /* Error Message */
                        String errorMessage = response.getString("errorMessage");

                        /* Display Error Alert */
                        CarWashMemberClubCancelPlanFragment.this.displayErrorAlert(errorMessage);

                        /* Refresh View */
                        CarWashMemberClubCancelPlanFragment.this.refreshView();
                    }
                    else {

                        /* Display Cancel Plan Success Alert */
                        CarWashMemberClubCancelPlanFragment.this.displayCancelPlanSuccessAlert();
                    }
                }
                catch(JSONException e) {
                    // JSON error

                    Log.i("INFO", "Error Parsing JSON (Cancel Vehicle Plan)... Message [" + e.getMessage() + "]");

                    /* Display Error Alert */
                    CarWashMemberClubCancelPlanFragment.this.displayErrorAlert("An unexpected error occurred when processing your request. Please contact us at support@vendor.example to resolve this issue.");

                    /* Refresh View */
                    CarWashMemberClubCancelPlanFragment.this.refreshView();
                }
            }
        };

        /* Web Service Response - Error Listener */
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            // A network or HTTP failure only logs and calls refreshView, which restores the normal
            // label and re-enables the button; no alert is shown.
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Cancel Vehicle Plan)... Error Message [" + error.getMessage() + "]");

                /* Refresh View */
                CarWashMemberClubCancelPlanFragment.this.refreshView();
            }
        };

        /* Web Service URL */
        String url = "https://www.vendor.example/ws/mobile/cancelvehicleplan.php";

        /* Web Service Post Parameters */
        JSONObject paramsJSONObject = new JSONObject(params);

        /* Request Object */
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, paramsJSONObject, listener, errorListener) {

            /* HTTP Headers with Access Token Header */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // getHeaders returns only the access-token header, with the token fetched from
                // AppManager when Volley builds the request headers.
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Caching is off so each press reaches the server instead of being answered from a stored
        // response.
        jsonObjectRequest.setShouldCache(false);

        /* RetryPolicy with 0 ms Initial Timeout, -1 Max Retries and 1 Backoff Multiplier */
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        /* Adding Request to Queue */
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // The log line includes the posted parameters, the account email among them.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
