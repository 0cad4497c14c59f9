/*
 * Collects a membership tag number, and for one configured point-of-sale type also the last four
 * card digits, then either forwards the tag to plan selection or looks the membership up through a
 * web service. The host must be a TabsActivity, which performs every navigation here. Both text
 * fields call refreshView on each edit, and that method alone decides whether Continue is enabled
 * and how it is painted. The remote lookup builds a JSON body from the inputs and stored
 * preferences, queues it on the app-wide Volley queue, and handles the reply in callbacks. Those
 * callbacks drop the result once onDetach has cleared context.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen in the membership flow that sits after the tag question screen and before plan selection
 * or the summary screen.
 */
public class CarWashMemberClubRfidTagEntryFragment extends Fragment
{
    /**
     * Host context captured on attach and cleared on detach; the network callbacks test it for
     * null to detect that the fragment is gone.
     */
    Context context;

    FrameLayout frameLayout;
    EditText rfidTagNumberInput, creditCardLastFourDigits;
    Button continueButton;
    ProgressBar spinner;

    boolean sitewatchApiProcessing = false;

    /**
     * Both attach overloads funnel into one setter, so context is set on whichever path the
     * platform uses, and a second assignment with the same host is harmless.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onCreateView...");

        // Inflates without attaching to container (false), leaving the attach to the fragment
        // machinery; the views are wired in onViewCreated.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_rfid_tag_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onViewCreated...");

        // Back button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_rfid_tag_entry_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Hands the same parameter map it received back to the question screen, so
                // anything stored earlier in the flow is kept when going back.
                HashMap parameters = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", true, parameters);
            }
        });

        // Top instruction text
        TextView instructionText = (TextView) view.findViewById(R.id.text_car_wash_member_club_rfid_tag_entry_instruction);

        // Progress spinner
        spinner = (ProgressBar) view.findViewById(R.id.progress_spinner_rfid_tag_entry);
        // Hidden with INVISIBLE rather than GONE, so the layout keeps its space and nothing shifts
        // when the lookup shows it.
        spinner.setVisibility(View.INVISIBLE);

        // RFID tag number input field
        rfidTagNumberInput = (EditText) view.findViewById(R.id.input_rfid_tag_number);
        // Starts the field empty on each view creation; the text watcher added next then drives
        // the Continue state.
        rfidTagNumberInput.setText("");
        rfidTagNumberInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Do nothing...
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Do nothing...
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Revalidates after every edit, so Continue turns on the moment the length rules
                // are met.
                refreshView();
            }
        });

        // DRB SiteWatch "card on file last 4" input field
        creditCardLastFourDigits = (EditText) view.findViewById(R.id.input_credit_card_last_four);
        creditCardLastFourDigits.setText("");
        creditCardLastFourDigits.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Do nothing...
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Do nothing...
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                refreshView();
            }
        });

        // Continue button
        continueButton = (Button) view.findViewById(R.id.button_car_wash_member_club_rfid_tag_number_continue);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CONTINUE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Trimmed here and in the lookup, so leading or trailing spaces never reach the
                // next screen or the service.
                String rfidTagNumber = rfidTagNumberInput.getText().toString().trim();

                // Branch chosen by the configured memberPosType: the matching type verifies the
                // membership remotely, and every other type goes straight to plan selection.
                if (AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType").equals("drb_sitewatch"))
                {
                    sitewatchApiProcessing = true;
                    final String last4Digits = creditCardLastFourDigits.getText().toString().trim();

                    // Disables Continue and shows the spinner before the request is sent, so a
                    // second tap cannot queue a duplicate lookup; the response callbacks undo
                    // this.
                    continueButton.setText("Processing...");
                    spinner.setVisibility(View.VISIBLE);
                    continueButton.setEnabled(false);

                    Log.i("INFO", "RFID Tag Number [" + rfidTagNumber + "], Card Last 4 Digits [" + last4Digits + "]");

                    drbSiteWatchFindPlan();
                }
                else
                {
                    // The tag is put into the map taken from the arguments, and that same map
                    // object is passed to the next screen.
                    HashMap parameters = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parameters.put("com.zenvemex.AllPaws.KEY_RFID_TAG_NUMBER", rfidTagNumber);

                    // planGroupCount arrives as a string; a value that is not numeric makes
                    // Integer.valueOf throw NumberFormatException.
                    int planGroupCount = Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount"));
                    // Only counts above one show the group picker: "2" opens group selection,
                    // while "1" or "0" go straight to plan selection.
                    if (planGroupCount > 1)
                    {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parameters);
                    }
                    else
                    {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parameters);
                    }
                }
            }
        });

        // Same configuration check as the Continue handler, so the card-digits field and the
        // longer instructions appear only on the remote-lookup path.
        if (AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType").equals("drb_sitewatch"))
        {
            creditCardLastFourDigits.setVisibility(View.VISIBLE);
            instructionText.setText("Please carefully enter the tag number on your wash club window sticker AND the last 4 digits of your card on file for us to verify your existing membership.");
        }
        else
        {
            creditCardLastFourDigits.setVisibility(View.GONE);
        }

        // Sets the initial button state; with both fields empty this always gives the disabled
        // drawable.
        refreshView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onResume...");

        // Put the focus on the input field and pop up the soft keyboard.
        rfidTagNumberInput.requestFocus();
        // Requests the system input service through AppManager, and SHOW_FORCED makes the keyboard
        // appear even without a user tap on the field.
        InputMethodManager inputMethodManager = (InputMethodManager) AppManager.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onDetach...");

        super.onDetach();
        // Cleared after super so that late network callbacks see null and return without touching
        // views or showing dialogs.
        context = null;
    }

    /**
     * Validates the inputs and repaints Continue; it is called on each edit and once at view
     * creation.
     */
    private void refreshView()
    {
        String rfidTagNumber = rfidTagNumberInput.getText().toString().trim();

        boolean isCompleted = false;

        // For the remote-lookup type both fields must be valid; for example tag "AB12" (length 4)
        // with digits "123" (length 3) stays disabled until a fourth digit is typed.
        if (AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberPosType").equals("drb_sitewatch"))
        {
            final String last4Digits = creditCardLastFourDigits.getText().toString().trim();

            // Checks length only, not the characters, so "abcd" counts as four digits here.
            if (rfidTagNumber.length() >= 3 && rfidTagNumber.length() <= 20 && !last4Digits.isEmpty() && last4Digits.length() == 4)
            {
                isCompleted = true;
            }
        }
        else
        {
            // The tag alone must be 3 to 20 characters after trimming: "A1" fails, "A12" passes.
            if (rfidTagNumber.length() >= 3 && rfidTagNumber.length() <= 20)
            {
                isCompleted = true;
            }
        }

        // Update the continue button
        Drawable buttonBackground = null;
        // The disabled drawable is loaded first as the default, and it stays in place whenever
        // isCompleted is false; the one-argument getDrawable is used below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // An enabled button gets a gradient from configured colors when both are usable, and
        // otherwise the packaged enabled drawable.
        if (isCompleted)
        {
            String topLeftRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String bottomRightRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean customColorTopLeft = false;
            boolean customColorBottomRight = false;

            // A color counts as custom only if it is non-null, not the literal text "null",
            // non-empty, and contains "rgb" somewhere, for example "rgb(10,20,30)".
            if (topLeftRgb != null)
            {
                if (!"null".equals(topLeftRgb))
                {
                    if (!topLeftRgb.isEmpty())
                    {
                        if (topLeftRgb.indexOf("rgb") >= 0)
                        {
                            customColorTopLeft = true;
                        }
                    }
                }
            }

            if (bottomRightRgb != null)
            {
                if (!"null".equals(bottomRightRgb))
                {
                    if (!bottomRightRgb.isEmpty())
                    {
                        if (bottomRightRgb.indexOf("rgb") >= 0)
                        {
                            customColorBottomRight = true;
                        }
                    }
                }
            }

            // Both colors must be custom; if only one is, the packaged enabled drawable is used
            // and neither configured color is applied.
            if (customColorTopLeft && customColorBottomRight)
            {
                int topLeftDrawableColor = AppManager.getInstance().getColorWithRGB(topLeftRgb);
                int bottomRightDrawableColor = AppManager.getInstance().getColorWithRGB(bottomRightRgb);

                int[] colorsBackground = {topLeftDrawableColor, bottomRightDrawableColor};
                // TOP_BOTTOM puts the first color at the top edge and the second at the bottom, so
                // the gradient is vertical, not diagonal.
                buttonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsBackground);

                ((GradientDrawable) buttonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) buttonBackground).setShape(GradientDrawable.RECTANGLE);
            }
            else
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                }
                else
                {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                }
            }
        }

        // Applied on every refresh, so enabling or disabling always changes the background along
        // with the enabled state.
        continueButton.setBackground(buttonBackground);
        continueButton.setEnabled(isCompleted);
    }

    /**
     * Runs after the service reports no error: it calls the host's getAppContent with a
     * membership-purchased source key, marks the device as subscribed both in OneSignal and in
     * local preferences, and then confirms to the user.
     */
    private void processSuccessfulPlanLookup()
    {
        Log.i("INFO", "Process Successful Plan Lookup");

        ((BaseActivity) getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");

        // Set subscription [true] tag on OneSignal
        try
        {
            // Tag value "Y" is the same string saved locally just below, so the remote and local
            // markers stay alike.
            JSONObject subscriptionTags = new JSONObject();
            subscriptionTags.put("activeSubscription", "Y");
            OneSignal.sendTags(subscriptionTags);
        }
        catch (JSONException jsonException)
        {
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }

        // Store subscription [true] tag locally
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.zenvemex.AllPaws.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes synchronously on the calling thread, so the flag is stored before the
        // dialog appears.
        sharedPreferencesEditor.commit();

        // Display a positive action alert
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The dialog is built from the context field, which the response callback has already
        // checked is not null.
        alertDialog.setTitle("Success!");
        alertDialog.setMessage("We located your existing membership information in our system and linked it to your mobile app account so you can manage it here.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface alertDialogInterface, int i)
            {
                // Only pressing OK moves on to the summary screen, passing null parameters, so the
                // earlier flow arguments are not carried forward.
                alertDialogInterface.dismiss();
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows a single-button dialog that only dismisses; the user stays on this screen to correct
     * the inputs.
     */
    private void displayErrorAlert(String errorMessage)
    {
        Log.i("INFO", "Display Error Alert... Message [" + errorMessage + "]");

        // Display the error message to the user
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface alertDialogInterface, int i)
            {
                alertDialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the lookup request; its outcome arrives asynchronously in one of the two listeners
     * defined here.
     */
    private void drbSiteWatchFindPlan()
    {
        Log.i("INFO", "DRB SiteWatch Find Plan");

        // Email and location id come from stored preferences and default to empty strings when
        // nothing has been saved.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String storeNumber = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // The fields are read again here rather than reusing the values taken in the click
        // handler, so the request carries their current trimmed text.
        final String rfidTagNumber = rfidTagNumberInput.getText().toString().trim();
        final String creditCardLast4Digits = creditCardLastFourDigits.getText().toString().trim();
        final String deviceIdentifier = AppManager.getInstance().getDeviceId_2();

        final Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", storeNumber);
        postParams.put("email", userEmailAddress);
        postParams.put("deviceid", deviceIdentifier);
        postParams.put("tagid", rfidTagNumber);
        postParams.put("last4", creditCardLast4Digits);
        // Plate and state code are always sent empty; this lookup relies on the tag and the card
        // digits.
        postParams.put("plate", "");
        postParams.put("statecode", "");

        Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                Log.i("INFO", "Web Service Response (DRB SiteWatch Find Plan) = [" + jsonObject.toString() + "]");

                // The response may arrive after the user has left; returning here avoids touching
                // views or building a dialog on a detached fragment.
                if (context == null || getActivity() == null)
                {
                    return;
                }

                // Continue is re-enabled on both outcomes, but refreshView is not rerun, so the
                // background stays as it was before the request.
                spinner.setVisibility(View.INVISIBLE);
                continueButton.setEnabled(true);

                try
                {
                    // getBoolean throws if "error" is missing or not a boolean, and that sends
                    // control to the catch block's generic message.
                    boolean error = jsonObject.getBoolean("error");

                    if (error)
                    {
                        // Restore the continue button
                        continueButton.setText("Continue");

                        // The service's own message is shown as it arrives; if "errorMessage" is
                        // missing, the catch block shows the generic text instead.
                        String errorMessage = jsonObject.getString("errorMessage");
                        displayErrorAlert(errorMessage);
                    }
                    else
                    {
                        // The label stays "Successful" while the confirmation dialog is up, and
                        // navigation happens only from that dialog's OK button.
                        continueButton.setText("Successful");

                        // Process successful plan lookup
                        processSuccessfulPlanLookup();
                    }
                }
                catch (JSONException jsonException)
                {
                    // A reply that cannot be parsed as expected is treated like a failed lookup:
                    // Continue is restored and the generic message is shown.
                    Log.i("INFO", "Error Parsing JSON (DRB SiteWatch Find Plan)... Message [" + jsonException.getMessage() + "]");

                    // Restore the continue button
                    continueButton.setText("Continue");

                    String errorMessage = "An unexpected error occurred when searching for your plan. Please try again or contact support if this error continues to happen.";
                    displayErrorAlert(errorMessage);
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (DRB SiteWatch Find Plan)... Error Message [" + error.getMessage() + "]");

                // Same detach guard as the success listener, covering timeouts and HTTP errors
                // that arrive after the user has left.
                if (context == null || getActivity() == null)
                {
                    return;
                }

                spinner.setVisibility(View.INVISIBLE);
                continueButton.setEnabled(true);

                // Restore the continue button
                continueButton.setText("Continue");

                // Network and HTTP failures share one generic message; the details from
                // VolleyError are only logged.
                String errorMessage = "An unexpected error occurred when searching for your plan. Please try again or contact support if this error continues to happen.";
                displayErrorAlert(errorMessage);
            }
        };

        String serviceUrl = "https://www.appservices.example/ws/drb/sitewatchfindplan.php";
        // Volley sends a POST when a JSON body is supplied, so the map becomes the JSON request
        // body with every value as a string.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(serviceUrl, new JSONObject(postParams), responseSuccessListener, responseErrorListener);
        // Caching is off so that each tap queries the service afresh instead of reusing an earlier
        // answer.
        jsonObjectRequest.setShouldCache(false);
        // Passed as the socket timeout; Volley's default time limit applies.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        int numberOfRetries = -1; // no retries
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, numberOfRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(retryPolicy); // Never retry
        // Queued on the shared request queue; Volley delivers both listeners on the main thread,
        // which is why they can update views directly.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }
}
