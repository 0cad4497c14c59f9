/*
 * Shows a live camera preview, reads QR codes with the Play Services vision barcode detector, and
 * sends the first code it reads to a machine timer-activation web service. onViewCreated builds
 * the detector and camera source, attaches a detection processor, and then calls configureCamera,
 * which either starts the preview or asks for camera permission; a granted request leads back into
 * configureCamera. On a detection, the processor on the detector thread picks out the code, sets
 * displayedModalDialog, and posts processTimerQrCodeMember to the UI thread, which opens a status
 * dialog and queues a Volley request. The response fills the dialog, stores a transaction id in
 * shared preferences and may set timerActivationSuccess. The dialog's close button then uses that
 * flag and the stored id to choose the next screen.
 */
package com.zenvemex.AllPaws.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeTimerScanFragment extends Fragment {

    private SurfaceView cameraView;
    TextView qrCodeValue;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private final int REQUEST_CODE_CAMERA = 50000;

    /**
     * Set on attach and cleared in onDetach; used to build the detector, camera source and dialog,
     * and as the lock in the detection callback.
     */
    Context context;
    /**
     * Read and set inside the detection callback, so only the first posted detection reaches
     * processTimerQrCodeMember.
     */
    private boolean displayedModalDialog = false;
    /**
     * Created on the first detected frame, reused for every later beep, and released in onDetach.
     */
    private ToneGenerator toneGenerator;

    /**
     * The dialog views are assigned in displayQrCodeStatusDialog before the request is queued, so
     * the response listeners always find them set.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Becomes true only when the service answers with error false; the dialog's close button reads
     * it to choose where to navigate.
     */
    boolean timerActivationSuccess = false;

    /**
     * Both attach overloads store the same host reference, so the context field is set whichever
     * one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        //Use the passed in context
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onViewCreated...");

        // Get parametersMap HashMap object from the fragment arguments
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final Button buttonCancel = view.findViewById(R.id.button_close);
        // Close goes back to the timer screen with the same parameters map, so that screen keeps
        // the program, plan and vehicle chosen earlier.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE...");

                // Play click sound for selecting cancel button
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
        });

        // The availability result only feeds the log line; scanning goes ahead whatever it
        // returns.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        String logMessage = "Inside CarWashMemberClubQrCodeTimerScanFragment (onCreate)... Google Play Services Available [" + (result == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
        // The preview stays hidden until displayCameraPreview runs, which happens only once camera
        // permission is confirmed.
        cameraView.setVisibility(View.INVISIBLE);

        // Limiting the detector to QR codes means other barcode types produce no detections.
        barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // Get the window manager and metrics
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Get the height and width of the screen (display) in pixels
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // The camera source pushes its frames into barcodeDetector. The requested preview size
        // comes from the display's pixel metrics, and CameraSource chooses the closest size the
        // camera supports.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(height, width)
                .setAutoFocusEnabled(true)
                .build();

        logMessage +=
                "Camera Window Height [" + height + " px]... " +
                        "Camera Window Width [" + width + " px]... ";

        // The processor is attached before configureCamera runs, so frames from the first preview
        // are already processed.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();

                // Frames with no QR code return at once, without a beep or any state change.
                if (qrcodes.size() != 0) {
                    // Holding the lock makes the lazy tone generator setup and the check-and-set
                    // of displayedModalDialog happen as one step for each callback.
                    synchronized (context) {

                        // Play Beep Sound
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        // The beep comes before the dialog flag check, so it plays on every frame
                        // that holds a code, even after the request has been sent.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // When a frame holds several codes, only the item at index zero is used.
                        String qrCodeValue = qrcodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + qrCodeValue + "]");

                        // Keeps the text after the last marker, for example
                        // "abc/carwashqrcode_12345" splits into "abc/" and "12345" and yields
                        // "12345"; values without the marker are sent unchanged.
                        if (qrCodeValue.contains("carwashqrcode_")) {

                            // Extract QR Code Value Portion From String
                            String[] tokens = qrCodeValue.split("carwashqrcode_");
                            qrCodeValue = tokens[tokens.length - 1];

                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + qrCodeValue + "]");
                        }
                        // Once the fragment is detached, getActivity is null and the detection is
                        // dropped without sending anything.
                        if (getActivity() != null) {
                            // The flag is read and set here on the detector thread before posting,
                            // so later detections cannot start another request. It is never reset,
                            // so one fragment instance sends at most one activation per displayed
                            // dialog.
                            if (!displayedModalDialog) {
                                displayedModalDialog = true;
                                final String sQrCodeValue = qrCodeValue;

                                // Dialogs, views and the request setup must run on the main
                                // thread, so the work is posted there from the detector thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO", "Execute Code on Main Thread");

                                        CarWashMemberClubQrCodeTimerScanFragment.this.qrCodeValue.setText("QR Code Detected");


                                        processTimerQrCodeMember(sQrCodeValue);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // The detector can be non-operational while its native dependencies are still downloading,
        // and it gives no detections until they arrive.
        logMessage +=
                "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check for low storage.  If there is low storage, the native library will not be downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter, so
            // a non-null result means the device is signalling low storage.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            logMessage +=
                    "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // The camera is configured last, after the detector and its processor are fully set up.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside " +
                "CarWashMemberClubQrCodeTimerScanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside " +
                "CarWashMemberClubQrCodeTimerScanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside " +
                "CarWashMemberClubQrCodeTimerScanFragment onDetach...");

        // Resources are released after super.onDetach, and the context field is cleared so no
        // later callback keeps the host alive.
        super.onDetach();

        // Set fragment-level reference to context to null since the fragment is getting detached from the activity
        context = null;

        // Release the camera source
        cameraSource.release();

        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private void configureCamera() {
        // Permission is checked against the application-wide context held by AppManager rather
        // than the fragment's own context.
        boolean hasPermission = (ContextCompat.checkSelfPermission(AppManager.getInstance(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        // Below API level 23, permissions are granted at install time, so the runtime check result
        // is overridden.
        if (Build.VERSION.SDK_INT < 23) {
            hasPermission = true;
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + hasPermission + "]");

        if (hasPermission) {

            displayCameraPreview();

        } else {

            // Uses the fragment's own requestPermissions, so the answer arrives in this fragment's
            // onRequestPermissionsResult with REQUEST_CODE_CAMERA.
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_CAMERA);
        }
    }

    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        // Setup the live camera view and detect QR Codes
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.i("INFO", "Camera Surface Created...");

                try {

                    // Permission is checked again because the surface can be created later than
                    // configureCamera ran, and CameraSource.start needs the camera permission.
                    boolean hasPermission = (ContextCompat.checkSelfPermission(AppManager.getInstance(),
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

                    if (Build.VERSION.SDK_INT < 23) {
                        hasPermission = true;
                    }

                    if (hasPermission) {

                        // The preview goes into the SurfaceView's holder, and frames begin flowing
                        // to barcodeDetector from this point.
                        cameraSource.start(cameraView.getHolder());

                    }

                } catch (IOException ie) {
                    ie.printStackTrace();
                    Toast.makeText(cameraView.getContext(), "Unable to start the camera. Please try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only stops capture when the surface goes away; if the surface is created again,
                // surfaceCreated starts the same source again.
                cameraSource.stop();
            }
        });

        // Show Camera Preview
        cameraView.setVisibility(View.VISIBLE);

    }

    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        // Play click sound
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate alert dialog box layout
        View layout = inflater.inflate(R.layout.dialog_qr_code_status, null);

        // Build alert dialog box for QR Code status message
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The dialog is created first and given its layout afterwards, so the builder sets no
        // title or buttons of its own.
        final AlertDialog alertDialog = builder.create();

        // Set alert dialog box content (layout)
        alertDialog.setView(layout);
        // With cancelling turned off both by back and by an outside touch, the close button is the
        // only way out, and it stays hidden until a response or error is handled.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) layout.findViewById(R.id.qr_code_status_description);

        progressBar = (ProgressBar) layout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        // The button is stored in a field so the response listeners can reveal it once the spinner
        // is hidden.
        closeDialogButton = (Button) layout.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");

                // Play click sound for the close button
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss Dialog Box
                alertDialog.dismiss();

                // On success the next screen depends on the stored transaction id; on failure the
                // user goes back to the timer screen with the original parameters.
                if (timerActivationSuccess) {

                    // Display Count Up screen if a QR Code Timer Transaction Id is stored
                    // Otherwise, Display Main Home Menu
                    final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    // Holds whatever the success listener stored; it is empty when the response
                    // had no transactionId, because optString returns an empty string for a
                    // missing key.
                    String qrcodeTimerTransactionId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");

                    if (!qrcodeTimerTransactionId.isEmpty()) {

                        // Set flag equal to true, to indicate that the machine is activated and count up has started
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The count-up flag is written with commit, which is synchronous, so it is
                        // saved before the next fragment is displayed.
                        editor.putBoolean("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        editor.commit();

                        // Go to Count Up Fragment
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp",
                                "", false, parametersMap);

                    } else {

                        // No transaction id was returned
                        // Display Main Home Menu
                        resetStoredParameters();

                        // The first child of the bottom button bar is treated as the home tab; its
                        // tag must be a TabsActivity.MenuItem that supplies the fragment and menu
                        // item ids.
                        LinearLayout linearLayout = (LinearLayout) ((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);

                        String fragmentId = ((TabsActivity.MenuItem) linearLayout.getTag()).getFragmentId();
                        String menuItemId = ((TabsActivity.MenuItem) linearLayout.getTag()).getMenuItemId();

                        // Highlight Selected Fragment's Icon on Tab Bar
                        ((TabsActivity) getActivity()).highlightSelectedTab(menuItemId);

                        ((TabsActivity) getActivity()).displayFragment(fragmentId, "", false, null);
                    }

                } else {
                    // Return to the QR Code Timer screen
                    final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }

            }
        });

        // Display alert dialog box on UI
        alertDialog.show();
    }

    /**
     * Writes empty strings to every timer key and false to the count-up flag; commit saves them
     * synchronously before the caller moves to the home screen.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().
                getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
        editor.putString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");

        // Set flag back to false, to indicate that the machine is deactivated
        editor.putBoolean("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

        editor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // The platform may return an empty grantResults array when the request is interrupted, so
        // the length is checked before reading the first result.
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                // Posts configureCamera to the UI thread when the fragment has an activity;
                // otherwise configureCamera is called directly from this callback.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");

                            configureCamera();
                        }
                    });
                } else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                    configureCamera();

                }
            } else {
                // After a denial nothing else happens: the preview stays hidden and no new request
                // is made.
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Shows the status dialog first so responseMessage, progressBar and closeDialogButton exist
     * before any listener can use them, then builds the POST body and queues the request.
     */
    private void processTimerQrCodeMember(String qrCodeId) {
        Log.i("INFO", "Process Timer QR Code Member... QR Code ID [" + qrCodeId + "]");

        // Display QR Code Status Dialog
        displayQrCodeStatusDialog();

        // Get parametersMap HashMap Object from the fragment arguments
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Each value is cast straight to String, so an entry of another type in the parameters map
        // would fail the cast here.
        String programId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String planId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");
        String discountClub = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // A missing order reference is sent as an empty string rather than left out of the body.
        String discountClubOrderReferenceId = parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null ? "" : (String) parametersMap.get(
                "com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        // The local time is sent as the date only, in year-month-day form with no time of day,
        // using the device's default time zone.
        String loggedMemberDateTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        final SharedPreferences sharedPreferences = AppManager.getInstance().
                getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Missing location or email preferences are sent as empty strings.
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        // Package Web Service Call Parameter Values
        Map<String, String> postParams = new HashMap<>();

        // Each key here becomes a field of the JSON body built from this map.
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", userEmailAddress);
        postParams.put("programid", programId);
        postParams.put("qrcodeid", qrCodeId);
        postParams.put("localtime", loggedMemberDateTime);
        postParams.put("planid", planId);
        postParams.put("vehicleid", vehicleId);
        postParams.put("discountclub", discountClub);
        postParams.put("discountcluborderid", discountClubOrderReferenceId);
        postParams.put("vehicleplanid", vehiclePlanId);

        // Web Service URL
        String webServiceUrl = "https://api.service.example/ws/iotdevice/timeractivation/processrequestmember.php";

        // Create success and error listeners for the JsonObjectRequest
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Timer QR Code Member) = [" + response.toString() + "]");

                try {
                    // Process Web Service Response
                    boolean error = response.getBoolean("error");

                    if(!error) {
                        timerActivationSuccess = true;
                    }

                    // The transaction id is stored whether or not error is true, and an absent id
                    // is stored as an empty string, replacing any earlier value.
                    final String transactionId = response.optString("transactionId");

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString("com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);
                    editor.commit();

                    final String responseMessageText = response.optString("responseMessage");

                    // The server's message is shown for success and failure alike; only
                    // timerActivationSuccess tells the two apart later.
                    responseMessage.setText(responseMessageText);

                    // Dismiss Dialog Box Progress Spinner
                    progressBar.setVisibility(View.GONE);

                    // Show Dismiss Button for Dialog Box
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Member)... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    // Dismiss Dialog Box Progress Spinner
                    progressBar.setVisibility(View.GONE);

                    // Show Dismiss Button for Dialog Box
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Covers network failures and error HTTP statuses; timerActivationSuccess stays false, so
        // closing the dialog returns to the timer screen.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Member)... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                // Dismiss Dialog Box Progress Spinner
                progressBar.setVisibility(View.GONE);

                // Show Dismiss Button for Dialog Box
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Volley sends a JsonObjectRequest that has a body as a POST; getHeaders adds the app's
        // access token header to every attempt.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParams), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Do not allow caching of the HTTP response
        jsonObjectRequest.setShouldCache(false);

        // Set retry policy to override the default retry policy so that requests will
        // not time out while waiting for a response from the server
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Invoke the web service
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }
}
