/*
 * Shows a live camera preview, waits for a QR code, and uses the first decoded value to activate a
 * car wash purchase through a web service, then reports the result in a modal dialog. The Play
 * services barcode detector passes detections to a processor. That processor moves to the UI
 * thread, checks whether the stored check-in has expired, and then picks a submit path by the POS
 * type in the fragment's argument map. The exacta and unitec types post the purchase, keep the
 * returned transaction id and poll a status endpoint on a Timer until the server marks the
 * transaction complete. Every other type gets the final outcome from a single POST. The status
 * dialog's views, washActivationSuccess and the shared preferences are the state these paths
 * share, and a successful activation clears the stored purchase keys.
 */
package com.zenvemex.AllPaws.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every navigation call casts getActivity() to TabsActivity, so the host must be one. The
 * arguments must carry a serializable HashMap under BUNDLE_PARAMETERS_MAP, which is read again by
 * each purchase and polling call.
 */
public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Host context, set in onAttach and nulled in onDetach. The detection processor also locks on
     * it, and the asynchronous response checks it for null before it starts polling.
     */
    Context context;
    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Latched true by the first detection that reaches the UI hand-off. Nothing in this class
     * clears it, so later frames from the detector are ignored for the life of this fragment
     * instance.
     */
    private boolean displayedModalDialog = false;
    /**
     * Set when the expired check-in alert is shown. It stops a second alert and also keeps the
     * activation branch from running after the alert.
     */
    private boolean displayedTimeoutAlert = false;
    TextView qrCodeValue;
    /**
     * responseMessage, progressBar and closeDialogButton are assigned by displayQrCodeStatusDialog
     * and then updated by the web service listeners. That dialog must therefore be built before
     * any request is sent, or the listeners would find these fields unset.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Outcome read by the dialog's CLOSE button to choose where to navigate. It is set by the
     * synchronous response listener or by a status poll that reports completion.
     */
    boolean washActivationSuccess = false;
    /**
     * Transaction id returned by the asynchronous submit and sent by every status poll. It stays
     * empty until that submit succeeds.
     */
    String sTransactionId = "";
    /**
     * Polling timer. It is null whenever no poll is scheduled, and startTimer relies on that to
     * avoid running two timers at once.
     */
    Timer timer;
    /**
     * Created lazily on the first accepted detection and released in onDetach.
     */
    private ToneGenerator toneGenerator;

    /**
     * Both attach overloads route into onAttachToContext, so context is set whichever one the
     * platform calls. When both run, the second call stores the same host again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

        // The argument map supplies the order reference, program id and name, and POS type. The
        // purchase and polling methods read the same keys again later.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        Log.i("INFO", "Order Reference ID [" + (String) parametersMap.get("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID") + "], Program ID [" + (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID") + "], Program Name [" + (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME") + "], POS Type [" + (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE") + "]");

        final Button buttonClose = (Button) view.findViewById(R.id.button_close);
        // CLOSE returns to the CarWashServicesQrCodeAutomatic fragment and hands it the same
        // argument map.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            }
        });

        // Play services availability is only recorded in loggerData; scanner setup continues
        // whatever the result.
        int playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        String loggerData = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (playServices == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
        // The preview stays invisible until displayCameraPreview has registered its surface
        // callback. This keeps the surface from being created before the callback that starts the
        // camera is in place.
        cameraView.setVisibility(View.INVISIBLE);

        // Build the barcode detector.
        barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(Barcode.QR_CODE) // Only QR codes are detected.
                        .build();

        // Get the height and width of the camera window so the size of the image can be generated to render effectively on the phone screen.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The camera source pushes preview frames through barcodeDetector, whose processor below
        // receives the results. The requested size is the screen's pixel dimensions, and autofocus
        // is enabled so codes held close can be read.
        cameraSource =
                new CameraSource.Builder(context, barcodeDetector)
                        .setRequestedPreviewSize(height, width)
                        .setAutoFocusEnabled(true)
                        .build();

        loggerData += "Camera Window Height [" + height + " px]... Camera Window Width [" + width + " px]... ";

        // Define the processor to process the barcode scans for the QR code data.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // receiveDetections runs on the detector's own thread, not the UI thread. That is
                // why all view and dialog work below is posted with runOnUiThread.
                final SparseArray<Barcode> detectedQRcodes = detections.getDetectedItems();
                // Frames without a QR code arrive as empty arrays and are skipped.
                if (detectedQRcodes.size() != 0) {
                    // Locking on context serializes detections, so two frames cannot both pass the
                    // displayedModalDialog check before it is set.
                    synchronized (context) {
                        String scannedValueData = detectedQRcodes.valueAt(0).rawValue; // get the value of QR code from the first element.

                        Log.i("INFO", "QR Code Detected... Value [" + scannedValueData + "]");

                        // A value holding the marker is reduced to the text after it. For example,
                        // "x/carwashqrcode_1234" splits into ["x/", "1234"] and the last element,
                        // "1234", is kept. Values without the marker are used whole.
                        if (scannedValueData.contains("carwashqrcode_")) {
                            String[] scannedValueData0 = scannedValueData.split("carwashqrcode_");
                            scannedValueData = scannedValueData0[scannedValueData0.length - 1];

                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + scannedValueData + "]");
                        }

                        // A detection that arrives after the fragment has left its activity is
                        // dropped.
                        if (getActivity() != null) {
                            if (!displayedModalDialog) {
                                final String sQrCodeValue = scannedValueData;
                                // Set before posting to the UI thread, so any frame that arrives
                                // before the runnable runs is already rejected.
                                displayedModalDialog = true;

                                //Execute modifications to the UI in the Main UI Thread, otherwise error will be generated related to unable to create a view hierarchy.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.i("INFO", "Execute Code on Main Thread");

                                        // The pip lasts 150 ms.
                                        if (toneGenerator == null) {
                                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                                        }
                                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                                        qrCodeValue.setText("QR Code Detected");

                                        // The timeout comes from the app's style content. An empty
                                        // value turns the expiry check off; otherwise the value
                                        // must parse as a number above zero to enable it.
                                        String qrCodeTimeoutStr = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashQrCodeTimeoutSeconds");
                                        if (!qrCodeTimeoutStr.isEmpty() && Double.valueOf(qrCodeTimeoutStr) > 0) {
                                            long qrCodeTimeoutSeconds = Long.valueOf(qrCodeTimeoutStr);

                                            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", android.content.Context.MODE_PRIVATE);
                                            long qrCodeUserPurchaseCheckInTimestamp = prefs.getLong("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0L);
                                            // The threshold is the check-in time plus the timeout
                                            // in milliseconds. For example, a check-in at
                                            // 1,000,000 ms with 600 s gives 1,000,000 + 600,000 =
                                            // 1,600,000. A current time of 2,000,000 is past that,
                                            // so the alert is shown.
                                            long qrCodeTimeoutTimestamp = qrCodeUserPurchaseCheckInTimestamp + (1000 * qrCodeTimeoutSeconds);
                                            long currentTimestamp = System.currentTimeMillis();

                                            Log.i("INFO", "QR Timeout Seconds [" + qrCodeTimeoutStr + "], Check In Timestamp [" + qrCodeUserPurchaseCheckInTimestamp + "], Timeout Threshold [" + qrCodeTimeoutTimestamp + "], Current Timestamp [" + currentTimestamp + "]");

                                            // A stored check-in of 0 skips the expiry test
                                            // entirely. That value is read when the key is absent
                                            // or after resetStoredParameters has cleared it.
                                            if (qrCodeUserPurchaseCheckInTimestamp > 0 && qrCodeTimeoutTimestamp < currentTimestamp) {
                                                if (!displayedTimeoutAlert) {
                                                    displayedTimeoutAlert = true;

                                                    Log.i("INFO", "Display Timeout Alert");

                                                    // The alert offers only OK, which leads to
                                                    // CarWashServices without an argument map so the
                                                    // user can check in again; the purchase itself stays
                                                    // stored.
                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                                    alertDialog.setTitle("Please Check In Again");
                                                    String message = "\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.";
                                                    alertDialog.setMessage(message);

                                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                                                        }
                                                    });

                                                    alertDialog.show();

                                                    // Returning here skips activation, so a scan with an
                                                    // expired check-in never reaches a purchase web
                                                    // service.
                                                    return;
                                                }
                                            }
                                        }

                                        // This branch is reached when the check-in is current, no
                                        // timeout is configured, or the check-in is 0.
                                        if (!displayedTimeoutAlert) {

                                            //If user check in timeout threshold is defined and the check in date has expired, do not perform a wash activation.

                                            String sPosType = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

                                            // exacta and unitec use the submit-then-poll path.
                                            // washddi and every other POS type use the
                                            // single-request path, which then picks its own
                                            // endpoint.
                                            if (sPosType.equals("exacta")) {
                                                processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                            }
                                            else if (sPosType.equals("unitec")) {
                                                processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                            }
                                            else if (sPosType.equals("washddi")) {
                                                processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                            }
                                            else {
                                                processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                            }

                                        }

                                    }
                                });
                            }
                        }

                    }
                }
            }
        });

        // isOperational reports false while Play services still has to provide the barcode
        // detection library, and no detections arrive until it does.
        loggerData += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky broadcast for the
            // action. A non-null result therefore means the storage-low state is in effect, which
            // the toast reports as blocking the download.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            loggerData += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Starts the preview if camera permission is already granted, otherwise asks for it. After
        // a grant, onRequestPermissionsResult calls configureCamera again.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");

        super.onDetach();
        // Clearing context lets a late asynchronous response see that the fragment is gone and
        // skip starting the poll timer.
        context = null;

        // Releases the camera held by the source so it does not stay open after the fragment
        // leaves.
        cameraSource.release();

        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        // Ends any status polling still running for an asynchronous purchase.
        stopTimer();
    }

    private void configureCamera() {
        boolean cameraPermissionsGranted = true;

        // Runtime camera permission is checked only from API level 23. Below that, the manifest
        // declaration is enough and the flag stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraPermissionsGranted = false;
            }
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionsGranted + "]");

        if (cameraPermissionsGranted) {
            displayCameraPreview();
        }
        else {
            // The request code 50000 is the one matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        // surfaceCreated starts the camera into this view and surfaceDestroyed stops it, so the
        // camera runs only while the surface exists.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Checked again because CameraSource.start needs the camera permission and
                        // this callback can run each time the surface is recreated.
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    Log.i("INFO", "Camera Source Start");

                    cameraSource.start(cameraView.getHolder());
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
                cameraSource.stop();
            }
        });

        // Making the view visible lets its surface be created, which triggers the callback
        // registered above.
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Built at the start of each purchase request. The dialog cannot be dismissed by back or an
     * outside touch, and it shows a spinner with CLOSE hidden until a listener reports a result,
     * so CLOSE is the only way out.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        final AlertDialog qrCodeStatusDialog = alertDialogBuilder.create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogLayout);
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) dialogLayout.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) dialogLayout.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // On success the flow goes to the claim tickets screen when
                // enableSingleWashClaimTicketNavigation is "Y". Otherwise it goes to the fragment
                // of the first bottom-bar button, which is also highlighted as the selected tab.
                if (washActivationSuccess) {
                    String enableSingleWashClaimTicketNavigation = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableSingleWashClaimTicketNavigation");
                    if (!enableSingleWashClaimTicketNavigation.isEmpty() && enableSingleWashClaimTicketNavigation.equals("Y")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashClaimTickets", "", false, null);
                    }
                    else {
                        LinearLayout linearLayout = ((TabsActivity)getActivity()).getBottomButtonBar();
                        // The first child's tag must be a TabsActivity.MenuItem; its fragment id
                        // and menu item id drive the navigation and the tab highlight.
                        LinearLayout menuButton = (LinearLayout)linearLayout.getChildAt(0);
                        String menuItemFragmentId = ((TabsActivity.MenuItem)menuButton.getTag()).getFragmentId();
                        String menuItemId = ((TabsActivity.MenuItem)menuButton.getTag()).getMenuItemId();
                        ((TabsActivity) getActivity()).highlightSelectedTab(menuItemId);
                        ((TabsActivity) getActivity()).displayFragment(menuItemFragmentId, "", false, null);
                    }
                }
                else {
                    // On failure the flow returns to CarWashServicesQrCodeAutomatic with the
                    // original argument map. The stored purchase keys were not cleared, so the
                    // purchase is still saved.
                    HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
                }

            }
        });

        qrCodeStatusDialog.show();

    }

    /**
     * Blanks the stored automatic QR purchase values and sets their check-in to 0, which turns off
     * the expiry check on the next scan. commit writes the changes synchronously before returning.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences.Editor prefsEditor = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        prefsEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
        prefsEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
        prefsEditor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
        prefsEditor.putLong("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0L);
        prefsEditor.commit();
    }

    private void startTimer() {
        Log.i("INFO", "Start Timer");

        // The null check keeps repeated calls from adding a second timer.
        if (timer == null) {
            timer = new Timer();

            TimerTask myTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // The first poll runs after 1.5 s, then again 1.5 s after each previous run starts.
            // Each run only queues a request, so responses may arrive after later ticks have
            // already fired.
            timer.schedule(myTimerTask, 1500, 1500);
        }
    }

    private void stopTimer() {
        Log.i("INFO", "Stop Timer");

        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled and a later
            // startTimer builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from each status response. It moves the view updates onto the UI thread and ignores
     * responses once the fragment has no activity.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString yields an empty string for missing keys. A reply without
                    // "transactionComplete" just updates the message text, and polling continues.
                    String sTransactionCompleted = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    boolean washHasBeenActivated = jsonResponse.optString("washActivationSuccess").equals("Y");

                    responseMessage.setText(sResponseMessage);

                    // Only a "Y" completion fixes the outcome, hides the spinner, shows CLOSE and
                    // stops the timer; a successful activation also clears the stored purchase.
                    if (sTransactionCompleted.equals("Y")) {
                        washActivationSuccess = washHasBeenActivated;

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        if (washActivationSuccess) {
                            resetStoredParameters();
                        }

                        stopTimer();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only the camera request from configureCamera is handled. A denial just logs, and the
        // preview stays invisible.
        if (requestCode == 50000) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                Log.i("INFO", "Permission for CAMERA Granted");

                // configureCamera touches views, so it is posted to the UI thread when an activity
                // is available.
                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");

                            configureCamera();
                        }
                    });
                }
                else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                    configureCamera();
                }
            }
            else {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Sends one purchase request and shows the final outcome from its response; this path never
     * polls.
     */
    private void processAutomaticWashQrCodePurchaseSynchronous(String qrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + qrCodeId + "]");

        //Display a modal dialog to show the status and progress spinner while the web service is running.

        displayQrCodeStatusDialog();

        //Retrieve the parameters from the Bundle Parameter Map to retrieve the values.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Order, program and POS type come from the argument map. Location and email come from
        // shared preferences and default to empty strings.
        String orderReferenceId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID");
        final String sCarWashProgramId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String posType = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");
        // Only the local calendar date is sent, in year-month-day form, with no time of day.
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl;
        // The endpoint is chosen by POS type: mobilepos, washddi and quest each have their own,
        // and any other type uses the general device endpoint.
        if (posType.equals("mobilepos")) {
            webServiceUrl = "https://www.washservices.example/ws/tunneldevice/processrequestpurchase.php";
        }
        else if (posType.equals("washddi")) {
            webServiceUrl = "https://www.washservices.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
        }
        else if (posType.equals("quest")) {
            webServiceUrl = "https://www.washservices.example/ws/quest/automaticwashactivation/processrequestpurchase.php";
        }
        else {
            webServiceUrl = "https://www.washservices.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
        }

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", sUserEmailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", qrCodeId);
        postParameters.put("localtime", localTime);
        postParameters.put("postype", posType);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when "error" is missing or not a boolean, which lands in
                    // the catch and shows the generic failure text.
                    boolean washActivationError = response.getBoolean("error");
                    if (!washActivationError) {
                        washActivationSuccess = true;

                        resetStoredParameters();

                        // Each successful activation whose program id lacks "vacuum" adds one to
                        // both review-prompt counters, for example taking 2 to 3. Programs whose
                        // id contains "vacuum" leave the counters unchanged.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            int googleReviewPromptInteractionCount = sharedPreferences.getInt("com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);

                            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                            prefsEditor.putInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount + 1);
                            prefsEditor.putInt("com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewPromptInteractionCount + 1);
                            prefsEditor.commit();
                        }
                    }

                    // The server's message is shown for both outcomes. washActivationSuccess stays
                    // false on an error reply, so CLOSE returns to the previous screen.
                    String responseMessageStr = response.getString("responseMessage");
                    responseMessage.setText(responseMessageStr);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network or HTTP failures show the generic message and CLOSE, leaving
        // washActivationSuccess false.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Passing a JSON body makes Volley send a POST with postParameters as a JSON object.
        // getHeaders adds the app's access token to every request.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerParams;
            }
        };

        jsonRequest.setShouldCache(false);
        // With a 0 ms initial timeout and a retry count of -1, Volley does not resend the request
        // after a failure, so a purchase post is not repeated automatically.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" +  postParameters.toString() + "]");
    }

    /**
     * Submits the purchase and, once the server accepts it, hands the outcome over to polling
     * instead of waiting for it in this response.
     */
    private void processAutomaticWashQrCodePurchaseAsynchronous(String qrCodeId) {
        Log.i("INFO", "Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + qrCodeId + "]");

        //Display a modal dialog to show the status and progress spinner while the web service is running.

        displayQrCodeStatusDialog();

        //Retrieve the parameters from the Bundle Parameter Map to retrieve the values.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sOrderReferenceId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_ORDER_REFERENCE_ID");
        String sCarWashProgramId = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String posType = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl;
        // exacta has its own trigger endpoint. Only exacta and unitec reach this method from the
        // scan handler, so the else branch serves unitec.
        if (posType.equals("exacta")) {
            webServiceUrl = "https://www.washservices.example/ws/exacta/washbaytriggerpurchase.php";
        }
        else {
            webServiceUrl = "https://www.washservices.example/ws/unitec/washbaytriggerpurchase.php";
        }

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", sUserEmailAddress);
        postParameters.put("orderid", sOrderReferenceId);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", qrCodeId);
        postParameters.put("localtime", localTime);
        postParameters.put("postype", posType);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    String sResponseMessage = response.getString("responseMessage");
                    responseMessage.setText(sResponseMessage);

                    // An error reply's message is final and CLOSE appears. On success the dialog
                    // keeps its spinner and shows the server's interim message while polling runs.
                    if (error) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        String sTransactionId = response.getString("transactionId");

                        // The local variable of the same name shadows the field, hence the
                        // qualified assignment.
                        CarWashServicesQrCodeAutomaticScanFragment.this.sTransactionId = sTransactionId;

                        // Polling starts only while the fragment is attached. After onDetach
                        // clears context, the id is still stored but no timer runs.
                        if (context != null) {
                            startTimer();
                        }
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerParams;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" +  postParameters.toString() + "]");
    }

    /**
     * Runs on the Timer's thread and only queues a Volley request. The reply goes to
     * processTransactionStatusUpdate, which moves its view work onto the UI thread.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sPosType = (String) parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

        String webServiceUrl;
        // The status endpoint follows the POS type used for the submit, read again from the
        // argument map.
        if (sPosType.equals("exacta")) {
            webServiceUrl = "https://www.washservices.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        else {
            webServiceUrl = "https://www.washservices.example/ws/unitec/gettransactionstatus.php";
        }

        Map<String, String> postParameters = new HashMap<String, String>();
        // The stored transaction id is the only value sent.
        postParameters.put("id", sTransactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed poll is only logged; the timer keeps firing and the next tick tries
                // again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<>();
                headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerParams;
            }
        };

        jsonRequest.setShouldCache(false);
        // Uses the same no-retry policy as the submit; the next timer tick takes the place of a
        // retry.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" +  postParameters.toString() + "]");
    }
}
