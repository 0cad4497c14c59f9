/*
 * Drives one machine activation for a car wash membership program. The fragment shows the chosen
 * program from its arguments. Pressing Activate disables the button, opens a status dialog and
 * posts member, location and program details to a notify web service. A successful reply supplies
 * a transaction id, which a Timer uses every 1.5 seconds to poll a status service; each poll reply
 * is moved onto the UI thread and mapped from its currentStep to dialog text. End steps stop the
 * timer and set exitScreen, which makes Close go to the summary screen instead of re-enabling
 * Activate. Detaching clears the context and stops polling.
 */
package com.zenvemex.AllPaws.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubNayaxFragment extends Fragment {

    /**
     * Disabled while a request is in flight; its original label is kept in
     * activateMachineButtonText so Close can restore it.
     */
    Button activateMachineButton;
    CharSequence activateMachineButtonText;
    /**
     * closeDialogButton, transactionStatus and progressBar point into the dialog built by
     * displayTransactionStatusDialog, so they stay null until Activate is first pressed; the web
     * service callbacks write through them.
     */
    Button closeDialogButton;
    TextView transactionStatus;
    ProgressBar progressBar;
    /**
     * Non-null only while polling: setupStatusCheckTimer creates it and stopStatusCheckTimer
     * cancels it and sets it back to null.
     */
    Timer timer;
    /**
     * Set on attach and cleared on detach; a null value tells the notify callback not to start
     * polling.
     */
    Context context;
    /**
     * Empty until the notify reply supplies a transactionId; the timer starts only after it is
     * set, so every poll carries it.
     */
    String nayaxTransactionId = "";
    FrameLayout frameLayout;
    /**
     * Becomes true on an end step or a server-reported notify error and is never reset here. It
     * decides what Close does and keeps in-progress steps from overwriting a final message.
     */
    boolean exitScreen = false;

    /**
     * Empty public constructor: the platform recreates fragments through it, so all inputs arrive
     * through the arguments bundle.
     */
    public CarWashMemberClubNayaxFragment() {
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    /**
     * Both onAttach overloads end here, so context is set whichever one the platform calls.
     */
    private void onAttachToContext(Context context) {

        // Keep a reference to the context.

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");

        // The BUNDLE_PARAMETERS_MAP serializable argument must be present, since the map is
        // dereferenced with no null check.
        Bundle fragmentArguments = getArguments();

        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) fragmentArguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_PRICE");
        // The price and machine id are only logged here; notifyNayax reads the machine id again
        // from the same map.
        String nayaxMachineId = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_NAYAX_MACHINE_ID");

        Log.i("INFO", "Program Name [" + selectedProgramName + "]" + ", Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

        // The logo URL comes from the carwashmembership section of the shared app content held by
        // AppManager.
        JSONObject subscriptionJson = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String appLogoUrl = subscriptionJson.optString("carWashLogoImageUrl");

        ImageView carWashMemberClubAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(appLogoUrl).into(carWashMemberClubAppLogo);

        TextView programNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        TextView programDescriptionTextView = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);

        programNameTextView.setText(selectedProgramName);
        programDescriptionTextView.setText(selectedProgramName);

        activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed ACTIVATE");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The label is saved before it is replaced so Close can put it back when no end
                // state was reached.
                activateMachineButtonText = activateMachineButton.getText();
                activateMachineButton.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_PROCESSING"));
                // Disabling the button stops a second tap from starting another notify request and
                // dialog while one is open.
                activateMachineButton.setEnabled(false);
                notifyNayax();

            }

        });

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");

        super.onStart();

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");

        super.onStop();

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");

        super.onDetach();

        // Clearing context keeps a late notify reply from starting the timer, and stopping the
        // timer ends polls once the fragment has left.
        context = null;
        stopStatusCheckTimer();

    }

    /**
     * Builds a new status dialog on every Activate and rebinds the shared view fields to it. It
     * shows the spinner and hides Close until a callback decides the outcome.
     */
    private void displayTransactionStatusDialog() {

        Log.i("INFO", "Display Transaction Status Dialog");
        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();

        getView().playSoundEffect(SoundEffectConstants.CLICK);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View transactionStatusView = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(transactionStatusView);
        // Back and outside touches cannot dismiss the dialog, so Close is the only way out, and it
        // is shown only once a result or error is known.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);
        transactionStatus = (TextView) transactionStatusView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar) transactionStatusView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) transactionStatusView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();

                // Close leaves for the summary screen only after an end state or a server-reported
                // error. Otherwise it dismisses the dialog and re-enables Activate so the member
                // can try again.
                if (exitScreen) {
                    // Assumes the host activity is a TabsActivity.
                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }

            }

        });

        transactionStatusDialog.show();

    }

    /**
     * Creating the timer only when none exists keeps repeated calls from stacking pollers. The
     * task first runs after 1500 ms and then every 1500 ms on the Timer's own background thread. A
     * new request is queued each tick whether or not the previous reply has arrived.
     */
    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    getTransactionStatus();
                }

            };
            timer.schedule(timerTask, 1500, 1500);

        }

    }

    /**
     * Cancel drops all future runs. Nulling the field lets a later setup build a fresh Timer,
     * since a cancelled Timer cannot be scheduled again.
     */
    private void stopStatusCheckTimer() {

        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Poll replies are applied on the UI thread because they touch dialog views; when the fragment
     * has no activity the reply is dropped.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing key, so a reply without
                    // currentStep matches no branch and changes nothing; the next tick polls
                    // again.
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage =  jsonResponse.optString("responseMessage");

                    // The two in-progress steps check exitScreen so a reply that arrives late,
                    // after an end state, cannot replace the final message. Their text falls back
                    // to a default when responseMessage is empty.
                    if (currentStep.equals("NOTIFY_SENT") && !exitScreen) {
                        String formattedResponseMessage = responseMessage.isEmpty() ? "Contacting Machine..." : responseMessage;
                        transactionStatus.setText(formattedResponseMessage);
                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED") && !exitScreen) {
                        String formattedResponseMessage = responseMessage.isEmpty() ? "Please refer to the machine and select your item(s)..." : responseMessage;
                        transactionStatus.setText(formattedResponseMessage);
                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        tabsActivity.getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("REFUND_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        tabsActivity.getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }

                }

            });

        }

    }

    private void notifyNayax() {

        // Assemble the Post Parameters and invoke the Web Service.

        Log.i("INFO", "Notify Nayax");
        // The dialog is opened before the request is built, so the callbacks below find
        // transactionStatus, progressBar and closeDialogButton already set.
        displayTransactionStatusDialog();

        Bundle fragmentArguments = getArguments();
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) fragmentArguments.getSerializable("BUNDLE_PARAMETERS_MAP");

        String nayaxMachineId = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_NAYAX_MACHINE_ID");
        String programId = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String planId = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID");
        String vehicleId = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
        String vehiclePlanId = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_ID");

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only the device's local calendar day is sent, as a four-digit year, month and day joined
        // by hyphens, with no time of day.
        String localTime = dateFormat.format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Location and email default to empty strings when they were never stored, and are then
        // posted as empty values.
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String userEmail = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        // new JSONObject(mapParams) turns these pairs into the JSON body, so each key here is a
        // field name the notify service receives.
        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("appid", AppManager.getInstance().getAppId());
        mapParams.put("locationid", locationId);
        mapParams.put("email", userEmail);
        mapParams.put("nayaxid", nayaxMachineId);
        mapParams.put("programid", programId);
        mapParams.put("localtime", localTime);
        mapParams.put("planid", planId);
        mapParams.put("vehicleid", vehicleId);
        mapParams.put("vehicleplanid", vehiclePlanId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw when a field is missing or has another type,
                    // which lands in the catch below.
                    Boolean error = response.getBoolean("error");

                    // A server-reported error sets exitScreen, so Close then goes to the summary
                    // screen instead of allowing a retry.
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        exitScreen = true;
                    } else {
                        String transactionId = response.getString("transactionId");
                        // The id is stored before the timer starts so the first poll already
                        // carries it.
                        nayaxTransactionId = transactionId;
                        // If the fragment was detached before the reply came back, polling is not
                        // started.
                        if (context != null) {
                            setupStatusCheckTimer();
                        }
                    }

                } catch (JSONException e) {
                    // A malformed reply does not set exitScreen, so Close dismisses the dialog
                    // and re-enables Activate.
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }

            }

        };

        // A transport failure shows a generic message but leaves exitScreen false, so Close
        // restores Activate for another try.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // networkResponse is null when no response arrived (timeout, no connection)
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + volleyError.getMessage() + "], Network Response Status Code [" + (volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : "") + "], Raw Data [" + (volleyError.networkResponse != null && volleyError.networkResponse.data != null ? new String(volleyError.networkResponse.data) : "") + "]");
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }

        };

        String url = "https://www.vendor-backend.example/ws/nayax/notifymember.php";
        // With a non-null JSON body this JsonObjectRequest constructor sends a POST.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (url, new JSONObject(mapParams), successListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String>  headersSys = new HashMap<>();
                headersSys.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headersSys;

            }

        };

        // Caching is off so each activation reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // These three values feed DefaultRetryPolicy's initial timeout, retry count and backoff
        // multiplier, in that order.
        int initialTimeoutMilliseconds = 0;
        int maximumTimeoutMilliseconds = -1;
        float backOffMultipler = 1.0f;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(initialTimeoutMilliseconds, maximumTimeoutMilliseconds, backOffMultipler));

        // The method returns as soon as the request is queued; the reply is handled later by one
        // of the listeners above.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + mapParams.toString() + "]");

    }

    /**
     * Runs on each timer tick: posts the stored transaction id to the status service and hands the
     * reply to processTransactionStatusUpdate.
     */
    private void getTransactionStatus() {

        // Assemble the Post Parameters and invoke the Web Service.

        Log.i("INFO", "Get Transaction Status");

        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("id", nayaxTransactionId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);

            }

        };

        // A failed poll is only logged; the timer keeps running, so the next tick tries again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // networkResponse is null when no response arrived (timeout, no connection)
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "], Network Response Status Code [" + (volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : "") + "], Raw Data [" + (volleyError.networkResponse != null && volleyError.networkResponse.data != null ? new String(volleyError.networkResponse.data) : "") + "]");
            }

        };

        String url = "https://www.vendor-backend.example/ws/nayax/gettransactionstatus.php";
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (url, new JSONObject(mapParams), successListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String>  headersSys = new HashMap<>();
                headersSys.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headersSys;

            }

        };

        // Caching is disabled so each tick fetches a fresh status instead of an earlier stored
        // reply.
        jsonObjectRequest.setShouldCache(false);
        int initialTimeoutMilliseconds = 0;
        int maximumTimeoutMilliseconds = -1;
        float backOffMultipler = 1.0f;
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(initialTimeoutMilliseconds, maximumTimeoutMilliseconds, backOffMultipler));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + mapParams.toString() + "]");

    }

}
