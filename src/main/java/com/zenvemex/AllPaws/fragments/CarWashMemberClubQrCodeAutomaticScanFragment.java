package com.zenvemex.AllPaws.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Scans a member QR code with the camera and asks the wash service to activate a machine for it.
 * The fragment must be created with arguments whose "BUNDLE_PARAMETERS_MAP" entry is a
 * HashMap<String, String> holding at least the POS type key. The exacta and unitec POS types use a
 * trigger request followed by status polling. Every other POS type uses a single request whose
 * response is final.
 */
public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment
{
    /** Initialize Class **/
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView cameraView;
    TextView qrCodeValue;
    Context context;

    private boolean displayedModalDialog = false;

    /** QR Code Status Dialog Fields **/
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    boolean washActivationSuccess = false;

    /** Poll for Transaction Status Fields **/
    Timer timer;
    String sTransactionId = "";

    /** Sound to Play When QR Code is Read **/
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);



    /*****************************************************************************************
     ** OnAttach
     *****************************************************************************************/
    @Override
    public void onAttach(@NonNull Context activityContext)
    {
        super.onAttach(activityContext);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");

        // On newer platforms super.onAttach(Context) also calls onAttach(Activity), so the context
        // may be stored twice. Both calls store the same object.
        onAttachToContext(activityContext);
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(@NonNull Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");

        // On older platforms only this overload is called, so it must store the context too.
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context activityContext)
    {
        context = activityContext;
    }



    /*****************************************************************************************
     ** OnCreate
     *****************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }



    /*****************************************************************************************
     ** OnCreateView
     *****************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
        return view;
    }



    /*****************************************************************************************
     ** OnViewCreated
     *****************************************************************************************/
    @Override
    public void onViewCreated(@NonNull View viewFragment, @Nullable Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");

        /** Get Parameter Map for System Configuration **/
        Bundle receivedParameters = getArguments();
        final HashMap<String, String> parametersMap = (HashMap<String, String>) receivedParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

        /** Function Calls **/
        @SuppressLint("WrongViewCast") Button buttonClose = viewFragment.findViewById(R.id.button_close);

        buttonClose.setOnClickListener(new Button.OnClickListener ()
        {
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CLOSE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                /** Navigate Back to CarWashMember Club QR Code Automatic **/
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            }
        });


        /** Check for Google Play Services **/
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // The result is only logged. Scanning goes ahead whatever Play Services reports.
        int googlePlayServicesStatus = googleApiAvailability.isGooglePlayServicesAvailable(context);

        String sLogMessage = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + String.valueOf(googlePlayServicesStatus == ConnectionResult.SUCCESS) + "]... ";

        /** Attempt to Get Camera View and Text View **/
        cameraView  = (SurfaceView) viewFragment.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView)    viewFragment.findViewById(R.id.text_qrcodevalue);
        // Kept invisible so no surface exists before camera permission is known.
        // displayCameraPreview makes it visible, which creates the surface and starts the camera.
        cameraView.setVisibility(SurfaceView.INVISIBLE);


        /** Configure a Barcode Detector **/
        barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();


        /** Get Display Metrics **/
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // These are passed to the camera builder in height, width order, so the requested preview
        // is the display size turned by 90 degrees. For example, a 1080 x 1920 px window requests
        // a 1920 x 1080 preview.
        int iCameraWindowHeight = displayMetrics.heightPixels;
        int iCameraWindowWidth  = displayMetrics.widthPixels;


        /** Configure Camera Source **/
        cameraSource  = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(iCameraWindowHeight, iCameraWindowWidth)
                .setAutoFocusEnabled(true)
                .build();

        sLogMessage += "Camera Window Height [" + iCameraWindowHeight + " px]... ";
        sLogMessage += "Camera Window Width [" + iCameraWindowWidth + " px]... ";


        barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                // The detector calls this on its own background thread for every processed frame,
                // not on the UI thread. That is why all view work below is posted with
                // runOnUiThread.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0)
                {
                    synchronized (context)
                    {
                        /** Play Sound to Alert the User of Successful Scan of QR Code **/
                        if (displayedModalDialog == false) {
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        }

                        // Only the first code of the frame is used when several are visible at
                        // once.
                        String sQrCodeValue = barcodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        /** Extract Numeric QR Code from URL... **/
                        if (sQrCodeValue.contains("carwashqrcode_")) {
                            // Keeps the text after the last marker, so a value like
                            // "…/carwashqrcode_123" becomes "123". A value without the marker is
                            // sent exactly as read.
                            String[] sExtractedQrCodeValue = sQrCodeValue.split("carwashqrcode_");
                            sQrCodeValue = sExtractedQrCodeValue[(sExtractedQrCodeValue.length - 1)];

                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }


                        /** Only Attempt to Pop Up to Open Activity... **/
                        if (getActivity() != null) {

                            // This flag is read and set here on the detector thread, before the UI
                            // runnable is posted. Nothing in this class sets it back to false,
                            // so after the first handled scan later detections no longer open a
                            // dialog.
                            if (displayedModalDialog == false) {

                                displayedModalDialog = true;

                                final String sFinalQrCodeValue = sQrCodeValue;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO", "Execute Code on Main Thread");

                                        /** Set QR Code Value Textbox **/
                                        qrCodeValue.setText("QR Code Detected");


                                        /** Process Automatic Wash QR Code Member Based on POS Type **/
                                        String sPosType = parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

                                        // exacta and unitec go through the trigger-and-poll flow,
                                        // whose URLs only distinguish those two types. washddi and
                                        // every unknown type use the single-response flow. The POS
                                        // type must not be null here.
                                        if (sPosType.equals("exacta")) {
                                            processAutomaticWashQrCodeMemberAsynchronous(sFinalQrCodeValue);
                                        } else if (sPosType.equals("unitec")) {
                                            processAutomaticWashQrCodeMemberAsynchronous(sFinalQrCodeValue);
                                        } else if (sPosType.equals("washddi")) {
                                            processAutomaticWashQrCodeMemberSynchronous(sFinalQrCodeValue);
                                        } else {
                                            processAutomaticWashQrCodeMemberSynchronous(sFinalQrCodeValue);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });


        /** Verify Barcode Detector Is Operational **/
        boolean barcodeDetectorIsOperational = barcodeDetector.isOperational();

        sLogMessage += "Barcode Detector Is Operational [" + barcodeDetectorIsOperational + "]... ";

        // Without its dependencies the detector reports no detections. The camera is still
        // configured below, so the preview shows but no code is read.
        if (barcodeDetectorIsOperational == false)
        {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            /** Build Intent Filter, Which Receives Android.Intent.Action.DeviceStorageLow Broadcast If It Exists on Device... **/
            IntentFilter intentFilter_lowStorage = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

            /** Sticky Broadcast Is Returned Only If Device Storage Is Low... **/
            boolean StorageLoRegisterReceive1 = (getActivity().registerReceiver(null, intentFilter_lowStorage) != null);

            sLogMessage += "Has Low Storage [" + StorageLoRegisterReceive1 + "]... ";

            /** Notify User if Low on Storage... **/
            if (StorageLoRegisterReceive1 == true)
            {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();

                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }


        configureCamera();
    }



    /*****************************************************************************************
     ** OnStart
     *****************************************************************************************/
    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");

        super.onStart();
    }



    /*****************************************************************************************
     ** OnStop
     *****************************************************************************************/
    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");

        super.onStop();
    }



    /*****************************************************************************************
     ** OnDetach
     *****************************************************************************************/
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");

        /** Call Super.onDetach - Required for onDetach to Work **/
        super.onDetach();

        /** Release Fragment from Context and Control Camera Source **/
        context = null;
        // Releasing the camera source frees the camera. Stopping the timer keeps polls from
        // running after the fragment has left its activity.
        cameraSource.release();

        /** Release Tone Generator **/
        toneGenerator.release();

        /** Stop Timer that Polls Server for Transaction Status **/
        stopTimer();
    }



    /*****************************************************************************************
     ** Configure Camera
     *****************************************************************************************/
    private void configureCamera()
    {
        boolean CameraPermissionGranted;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            CameraPermissionGranted = true;
        }
        else
        {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                CameraPermissionGranted = true;
            }
            else
            {
                CameraPermissionGranted = false;
            }
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + CameraPermissionGranted + "]");

        if (CameraPermissionGranted == true)
        {
            displayCameraPreview();
        }
        else
        {
            // The answer arrives in onRequestPermissionsResult, which calls configureCamera again
            // if permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }



    /*****************************************************************************************
     ** Display Camera Preview
     *****************************************************************************************/
    private void displayCameraPreview()
    {
        Log.i("INFO", "Display Camera Preview");

        /** Start and Stop the Camera Source with the Surface Lifecycle... **/
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                Log.i("INFO", "Camera Surface Created...");

                try
                {
                    // Checked again here because the surface can be created again later, for
                    // example when the screen is shown again, and CameraSource.start needs the
                    // permission at that moment.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    {
                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    Toast.makeText(context, "Unable to start the camera. Please try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                Log.i("INFO", "Camera Surface Changed...");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                Log.i("INFO", "Camera Surface Destroyed...");

                // The camera is stopped whenever the surface goes away. It is started again in
                // surfaceCreated, and released for good in onDetach.
                cameraSource.stop();
            }
        });

        // Visibility is switched on only after the callback above is registered. A SurfaceView
        // creates its surface when it becomes visible, and surfaceCreated is the only place the
        // camera is started. Showing the view first could create the surface before anything is
        // listening, and the preview would stay blank.
        cameraView.setVisibility(SurfaceView.VISIBLE);
    }



    /*****************************************************************************************
     ** Display QR Code Status Dialog
     *****************************************************************************************/
    private void displayQrCodeStatusDialog()
    {
        Log.i("INFO", "Display QR Code Status Dialog");

        /** Play Click Sound **/
        View viewFragment = getView();

        if (viewFragment != null) {
            viewFragment.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        }


        /** Instantiate AlertDialog.Builder with Its Constructor **/
        AlertDialog.Builder modalDialogBuilder = new AlertDialog.Builder(context);

        /** Create a Modal Dialog Instance **/
        final AlertDialog qrCodeStatusDialog = modalDialogBuilder.create();

        /** Get the Layout Inflater **/
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        /** Inflate the Layout for the Alert Dialog **/
        View viewDialog = layoutInflater.inflate(R.layout.dialog_qr_code_status, null);


        /** Set the Layout for the Dialog **/
        qrCodeStatusDialog.setView(viewDialog);


        /** Prevent User from Dismissing the Dialog with Back Button or Outside Touch... **/
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);


        /** Get Fields from Dialog **/
        responseMessage = viewDialog.findViewById(R.id.qr_code_status_description);
        progressBar     = viewDialog.findViewById(R.id.progress_spinner_qr_code_status);


        /** Display ProgressBar Spinner **/
        progressBar.setVisibility(View.VISIBLE);


        /** Close Button Initialize as Hidden - Will Only Be Displayed if an Error Occurs or when Transaction Is Complete **/
        closeDialogButton = viewDialog.findViewById(R.id.button_qr_code_status_close);
        // The button stays hidden while a request is pending. Since the dialog is not cancelable,
        // the user waits for an outcome.
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);


                /** Dismiss the Dialog **/
                qrCodeStatusDialog.dismiss();


                /** Navigate to Member Club Summary on Success, Otherwise Back to QR Code Automatic **/
                if (washActivationSuccess == true) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
                else {
                    Bundle receivedParameters = getArguments();
                    final HashMap<String, String> parametersMap = (HashMap<String, String>) receivedParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

                    /** Navigate Back to CarWashMember Club QR Code Automatic **/
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                }

            }
        });


        /** Display the Modal Dialog **/
        qrCodeStatusDialog.show();
    }



    /*****************************************************************************************
     ** Reset Stored Parameters - Leaves Stored Account Information Intact
     *****************************************************************************************/
    private void resetStoredParameters()
    {
        Log.i("INFO", "Reset Stored Parameters");

        /** Shared Preferences Object Is Used to Save Parameters to Persistence Memory, Which Retains Values When the App Is Shut Down or Goes Into the Background **/
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        /** Shared Preferences Editor Must Be Used to Update Persistent Settings in Preferences Object **/
        SharedPreferences.Editor editor = preferences.edit();

        /** Reset Stored QR Code Parameters **/
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        // Values are overwritten with empty strings rather than removed, so readers get "" instead
        // of their own default. commit writes synchronously before returning.
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

        editor.commit();
    }



    /*****************************************************************************************
     ** Start Timer to Check for Transaction Status Updates
     *****************************************************************************************/
    private void startTimer()
    {
        Log.i("INFO", "Start Timer");

        // The null check keeps a second scan or response from starting a second polling timer.
        // stopTimer sets the field back to null so polling can be started again.
        if (timer == null) {

            timer = new Timer();

            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // This runs on the Timer's own thread. The Volley response is delivered to the
                    // main thread, and processTransactionStatusUpdate posts to the UI thread as
                    // well.
                    getTransactionStatus();
                }
            };

            /** Invoke the Timer - 1.5 Seconds Delay, Then Every 1.5 Seconds **/
            timer.schedule(timerTask, 1500, 1500);
        }
    }



    /*****************************************************************************************
     ** Stop Timer Function
     *****************************************************************************************/
    private void stopTimer()
    {
        Log.i("INFO", "Stop Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }



    /*****************************************************************************************
     ** Process Transaction Status Update
     *****************************************************************************************/
    private void processTransactionStatusUpdate(final JSONObject jObject)
    {
        Log.i("INFO", "Process Transaction Status Update");

        /** Only Attempt to Pop Up to Open Activity... **/
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing key. A reply without
                    // transactionComplete therefore counts as not finished, and polling continues.
                    // A missing washActivationSuccess counts as a failed activation.
                    String sTransactionComplete = jObject.optString("transactionComplete");
                    String sResponseMessage     = jObject.optString("responseMessage");
                    boolean isWashActivationSuccess = (jObject.optString("washActivationSuccess").equals("Y") ? true : false);

                    /** Update Modal Dialog Values from JObject **/
                    responseMessage.setText(sResponseMessage);

                    // Success is recorded only when the transaction is complete. Until then the
                    // close button stays hidden unless a poll has failed, because the dialog is
                    // not cancelable.
                    if (sTransactionComplete.equals("Y")) {
                        washActivationSuccess = isWashActivationSuccess;

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        /** If Wash Activation Success, Reset Stored QR Code Parameters **/
                        if (washActivationSuccess == true) {
                            resetStoredParameters();
                        }

                        /** Stop Timer **/
                        stopTimer();
                    }
                }
            });
        }
    }



    /*****************************************************************************************
     ** Handle Request Permissions Result
     *****************************************************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // This code must match the one passed to requestPermissions in configureCamera.
        if (requestCode == 50000)
        {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO", "Permission for CAMERA Granted");


                /** If Get Activity is Not Null - Sometimes This is Null - So Handle Differently... **/
                if (getActivity() != null)
                {
                    /** Call Configure Camera on Main UI Thread **/
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");

                            // configureCamera checks the permission again, and now that it is
                            // granted it shows the preview.
                            configureCamera();
                        }
                    });
                }
                else
                {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                    // Without an activity, this runs on whatever thread delivered the result.
                    configureCamera();
                }

            }
            else
            {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }



    /*****************************************************************************************
     ** Process Automatic Wash QR Code Member (Synchronous)
     *****************************************************************************************/
    private void processAutomaticWashQrCodeMemberSynchronous(String qrCodeId)
    {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + qrCodeId + "]");


        /** Display Modal Dialog Status Message and Spinner... **/
        displayQrCodeStatusDialog();


        /** Get Shared Preferences Values to Pass to Web Service **/
        /** Get Parameter Map for System Configuration **/
        Bundle receivedParameters = getArguments();
        final HashMap<String, String> parametersMap = (HashMap<String, String>) receivedParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sCarWashProgramId = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String sPlanId = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");

        String sVehiclePlanEmailAddress = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");

        String sDiscountClub = parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // A missing order reference is sent as an empty string instead of being left out.
        String sDiscountClubOrderId = (parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null ? "" : parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));
        String sPosType = parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

        String sExtrasOrderId = (parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") == null ? "" : parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID"));

        /** Get Local Time **/
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        // Despite the name, only the device-local date is sent, in year-month-day form, with no
        // time of day.
        String currentLocalDateTime = simpleDate.format(new Date());


        /** Shared Preferences Object Is Used to Save Parameters to Persistence Memory, Which Retains Values When the App Is Shut Down or Goes Into the Background **/
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        /** Pass Stored Parameters to Web Service **/
        String sParameterLocationId = preferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String sParameterUserEmailAddress = preferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        /** Pass Wash Club Linked Accounts Email Address if It Is Non Empty **/
        String sStyleIsWashClubLinkedAccountsEnabled = (AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled"));

        // The vehicle plan email may be absent from the map, so it is checked for null before
        // isEmpty.
        if (sStyleIsWashClubLinkedAccountsEnabled.equals("Y") && sVehiclePlanEmailAddress != null && !sVehiclePlanEmailAddress.isEmpty()) {
            sParameterUserEmailAddress = sVehiclePlanEmailAddress;
        }


        String sDeviceId = AppManager.getInstance().getDeviceId_2();


        /** Build Invoke URL **/
        String sInvokeUrl;

        // The URL is chosen by POS type. mobilepos, washddi and quest have their own endpoints,
        // and every other type uses the iotdevice endpoint.
        if (sPosType.equals("mobilepos")) {
            sInvokeUrl = "https://api.washservice.example/ws/tunneldevice/processrequestmember.php";
        }
        else if (sPosType.equals("washddi")) {
            sInvokeUrl = "https://api.washservice.example/ws/washddi/automaticwashactivation/processrequestmember.php";
        }
        else if (sPosType.equals("quest")) {
            sInvokeUrl = "https://api.washservice.example/ws/quest/automaticwashactivation/processrequestmember.php";
        }
        else {
            sInvokeUrl = "https://api.washservice.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
        }


        /** Prepare Parameters for HTTP POST Web Request **/
        Map<String, String> postParameters = new HashMap<>();

        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sParameterLocationId);
        postParameters.put("email", sParameterUserEmailAddress);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", qrCodeId);
        postParameters.put("localtime", currentLocalDateTime);
        postParameters.put("planid", sPlanId);
        postParameters.put("vehicleid", sVehicleId);
        postParameters.put("discountclub", sDiscountClub);
        postParameters.put("discountcluborderid", sDiscountClubOrderId);
        postParameters.put("vehicleplanid", sVehiclePlanId);
        postParameters.put("postype", sPosType);
        postParameters.put("extrasorderid", sExtrasOrderId);
        postParameters.put("deviceid", sDeviceId);


        /** Instantiate Asynchronous HTTP POST Web Service Request to Web Service - POST Method **/
        /** Create Final Copy of Post Parameters to Access Within Volley Asynchronous HTTP Post Request That Executes in Background Thread... **/
        final Map<String, String> finalPostParameters = postParameters;
        final String finalInvokeUrl = sInvokeUrl;

        Response.Listener<JSONObject> listenerJsonObject = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jObject)
            {
                /** Log Web Service Response Received **/
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + jObject.toString() + "]");

                        try
                        {
                            // A missing or non-boolean "error" field raises JSONException, so the
                            // dialog shows the generic message and no success is recorded.
                            boolean error = jObject.getBoolean("error");

                            if (error == false) {

                                // Only this single-response path sets success from the immediate
                                // reply. The close button then navigates to the summary instead of
                                // back to the QR code screen.
                                washActivationSuccess = true;

                                /** Reset Stored QR Code Parameters **/
                                resetStoredParameters();


                                /** Only Update Interaction Counts if Wash Is NOT Vacuum... **/
                                if (!sCarWashProgramId.contains("vacuum")) {

                                    /** Get Editor Object to Update Shared Preferences Values **/
                                    SharedPreferences.Editor editor = preferences.edit();

                                    /** Count Successful QR Code Automatic Member Washes for Review Prompts **/
                                    editor.putInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", preferences.getInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
                                    editor.putInt("com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", preferences.getInt("com.zenvemex.AllPaws.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1);

                                    /** Save Changes to Shared Preference Parameters **/
                                    editor.commit();
                                }
                            }

                            String sResponseMessage = jObject.getString("responseMessage");

                            /** Update Modal Dialog Values from JObject **/
                            responseMessage.setText(sResponseMessage);

                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                        catch (JSONException e)
                        {
                            Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");


                            /** Update Response Message **/
                            responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
            }
        };


        Response.ErrorListener listenerError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                /** Log Error Web Service Response **/
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + volleyError.getMessage() + "]");


                /** Update Response Message **/
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        /** Create Request and Specify Parameters... **/
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(finalInvokeUrl, new JSONObject(finalPostParameters), listenerJsonObject, listenerError)
        {
            /** Pass Access Token to Web Service **/
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when the request is executed, so the token in use at
                // send time is the one sent.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        /** Adding Request to Request Queue... Do Not Cache Results from Web Request **/
        jsonObjReq.setShouldCache(false);


        /** Do Not Retry Failed Requests **/
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // With a retry count of -1, the first failure goes straight to the error listener.
        AppManager.getInstance().httpRequestQueue.add(jsonObjReq);


        /** Log Invocation of Web Service **/
        Log.i("INFO", "Invoked Web Service at URL [" + sInvokeUrl + "], Post Parameters [" + finalPostParameters.toString() + "]");
    }






    /*****************************************************************************************
     ** Process Automatic Wash QR Code Member (Asynchronous)
     *****************************************************************************************/
    private void processAutomaticWashQrCodeMemberAsynchronous(String qrCodeId)
    {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + qrCodeId + "]");


        /** Display Modal Dialog Status Message and Spinner... **/
        displayQrCodeStatusDialog();


        /** Get Values to Pass to Web Service **/
        /** Get Parameter Map for System Configuration **/
        Bundle receivedParameters = getArguments();
        final HashMap<String, String> parametersMap = (HashMap<String, String>) receivedParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sCarWashProgramId = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
        String sPlanId = parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID");
        String sVehiclePlanId = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_PLAN_ID");
        String sVehicleId = parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID");

        String sDiscountClub = parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String sDiscountClubOrderId = (parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null ? "" : parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));
        String sPosType = parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

        /** Get Local Time **/
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        String currentLocalDateTime = simpleDate.format(new Date());


        /** Shared Preferences Object Is Used to Save Parameters to Persistence Memory, Which Retains Values When the App Is Shut Down or Goes Into the Background **/
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        /** Pass Stored Parameters to Web Service **/
        String sParameterLocationId = preferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");
        String sParameterUserEmailAddress = preferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");


        String sDeviceId = AppManager.getInstance().getDeviceId_2();


        /** Build Invoke URL **/
        String sInvokeUrl;

        // Any type other than exacta uses the unitec trigger endpoint. The endpoint chosen in
        // getTransactionStatus must match this one.
        if (sPosType.equals("exacta")) {
            sInvokeUrl = "https://api.washservice.example/ws/exacta/washbaytriggermember.php";
        }
        else {
            sInvokeUrl = "https://api.washservice.example/ws/unitec/washbaytriggermember.php";
        }


        /** Prepare Parameters for HTTP POST Web Request **/
        Map<String, String> postParameters = new HashMap<>();

        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sParameterLocationId);
        postParameters.put("email", sParameterUserEmailAddress);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", qrCodeId);
        postParameters.put("localtime", currentLocalDateTime);
        postParameters.put("planid", sPlanId);
        postParameters.put("vehicleid", sVehicleId);
        postParameters.put("discountclub", sDiscountClub);
        postParameters.put("discountcluborderid", sDiscountClubOrderId);
        postParameters.put("vehicleplanid", sVehiclePlanId);
        postParameters.put("postype", sPosType);
        postParameters.put("deviceid", sDeviceId);


        /** Instantiate Asynchronous HTTP POST Web Service Request to Web Service - POST Method **/
        /** Create Final Copy of Post Parameters to Access Within Volley Asynchronous HTTP Post Request That Executes in Background Thread... **/
        final Map<String, String> finalPostParameters = postParameters;
        final String finalInvokeUrl = sInvokeUrl;

        Response.Listener<JSONObject> listenerJsonObject = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jObject)
            {
                /** Log Web Service Response Received **/
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + jObject.toString() + "]");

                        try
                        {
                            boolean error = jObject.getBoolean("error");
                            // The message is read before the error flag is checked. Either outcome
                            // shows the server text, and on success it stays until the first poll
                            // replaces it.
                            String sResponseMessage = jObject.getString("responseMessage");

                            /** Update Modal Dialog Values from JObject **/
                            responseMessage.setText(sResponseMessage);

                            if (error == true) {
                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            }
                            else {
                                // A success reply without a transactionId raises JSONException. It
                                // ends in the generic error message instead of starting to poll.
                                String sTransactionId = jObject.getString("transactionId");

                                /** Set Transaction ID **/
                                CarWashMemberClubQrCodeAutomaticScanFragment.this.sTransactionId = sTransactionId;

                                /** Start Poll Server Timer **/
                                if (context != null) {
                                    startTimer();
                                }

                                /** Response Message Will Be Updated Upon Next Timer Poll... **/
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");


                            /** Update Response Message **/
                            responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
            }
        };


        Response.ErrorListener listenerError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                /** Log Error Web Service Response **/
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + volleyError.getMessage() + "]");


                /** Update Response Message **/
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        /** Create Request and Specify Parameters... **/
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(finalInvokeUrl, new JSONObject(finalPostParameters), listenerJsonObject, listenerError)
        {
            /** Pass Access Token to Web Service **/
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        /** Adding Request to Request Queue... Do Not Cache Results from Web Request **/
        jsonObjReq.setShouldCache(false);


        /** Do Not Retry Failed Requests **/
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjReq);


        /** Log Invocation of Web Service **/
        Log.i("INFO", "Invoked Web Service at URL [" + sInvokeUrl + "], Post Parameters [" + finalPostParameters.toString() + "]");
    }




    /**************************************************************************************************
     ** Get Transaction Status
     **************************************************************************************************/
    private void getTransactionStatus()
    {
        Log.i("INFO", "Get Transaction Status");


        /** Build Invoke URL **/
        String sInvokeUrl;


        /** Get Parameter Map for System Configuration **/
        Bundle receivedParameters = getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>) receivedParameters.getSerializable("BUNDLE_PARAMETERS_MAP");

        String sPosType = parametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");

        // This must make the same exacta / unitec choice as
        // processAutomaticWashQrCodeMemberAsynchronous, or the id would be polled at the wrong
        // service.
        if (sPosType.equals("exacta")) {
            sInvokeUrl = "https://api.washservice.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        else {
            sInvokeUrl = "https://api.washservice.example/ws/unitec/gettransactionstatus.php";
        }


        /** Prepare Parameters for HTTP POST Web Request - Retain as Java HashMap **/
        Map<String, String> postParameters = new HashMap<>();

        // The id stored by the trigger response is the only value sent. Polling stops only when a
        // response reports transactionComplete as "Y", or when the fragment detaches.
        postParameters.put("id", sTransactionId);


        /** Instantiate Asynchronous HTTP POST Web Service Request to Web Service - HTTPS POST Method **/
        /** Create Final Copy of Post Parameters to Access Within Volley Asynchronous HTTP Post Request That Executes in Background Thread... **/
        final Map<String, String> finalPostParameters = postParameters;
        final String finalInvokeUrl = sInvokeUrl;


        Response.Listener<JSONObject> listenerJsonObject = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jObject)
            {
                /** Log Web Service Response Received **/
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jObject.toString() + "]");


                processTransactionStatusUpdate(jObject);
            }
        };


        // A failed poll is logged and the close button is shown so the dialog can be left. The
        // timer keeps polling every 1.5 seconds, and the dialog keeps its spinner and last message.
        Response.ErrorListener listenerError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                /** Log Error Web Service Response **/
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "]");

                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        /** Create Request and Specify Parameters **/
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(finalInvokeUrl, new JSONObject(finalPostParameters), listenerJsonObject, listenerError)
        {
            /** Pass Access Token to Web Service **/
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };


        /** Adding Request to Request Queue... Do Not Cache Results from Web Request **/
        jsonObjReq.setShouldCache(false);

        /** Do Not Retry Failed Requests **/
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjReq);


        /** Log Invocation of Web Service **/
        Log.i("INFO", "Invoked Web Service at URL [" + sInvokeUrl + "], Post Parameters [" + finalPostParameters.toString() + "]");
    }
}
