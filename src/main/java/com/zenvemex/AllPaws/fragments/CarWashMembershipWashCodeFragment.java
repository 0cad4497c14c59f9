/*
 * Shows a car wash code, and optionally a barcode for it, for the program and service the user
 * picked, over a configurable background image that may be blurred. The code is fetched once from
 * a web service and saved with the program details in shared preferences, so reopening the screen
 * restores it rather than fetching a new one. Only the finished flow (or cancelling an error
 * alert) returns to the check-in screen, and finishing also clears the saved values. While the
 * fragment is started, screen brightness can be raised to full so the barcode scans well, and it
 * is put back on stop.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipWashCodeFragment extends Fragment 
{
    /**
     * Set by whichever onAttach overload runs and cleared in onDetach, so it is null while
     * detached; displayWashCodeErrorAlert falls back to getActivity() when it is null.
     */
    Context context;
    FrameLayout frameLayout;
    TextView programName,
             washCodeValue;
    ImageView  barcodeImageView;
    Button finishedButton;

    /**
     * Filled from the argument bundle map, then overwritten from shared preferences when a saved
     * wash code exists; used to build the request, shown as the program name, and persisted after
     * a successful fetch.
     */
    String sCarWashProgramId,
           sCarWashProgramName,
           sCarWashServiceId;
    /**
     * sWashCode starts as the "....." placeholder until a code arrives or is restored; an empty
     * sBarcodeValue means refreshView requests no barcode image.
     */
    String sWashCode,
           sBarcodeValue;

    //  Adjust Screen Brightness
    float currentScreenBrightness;

    /**
     * Both overloads just hand off to onAttachToContext, so context is set whichever one the
     * platform calls, and being called twice only reassigns the same host.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreateView...");

        // attachToRoot is false because the fragment's view is added to the container by the
        // fragment machinery, not by the inflater.
        return layoutInflater.inflate(R.layout.fragment_car_wash_membership_wash_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onViewCreated...");

        try
        {
            //  Add background image.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout; it is only a target for Picasso, and
            // its loaded drawable is copied onto the container as the background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    //  Check if the background image needs to be blurred.
                    String blurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Trace of the test: it is true only when the blur flag is non-empty and not
                    // "Y" (for example "N"), which sets the image unblurred; an empty or missing
                    // flag, as well as "Y", falls to the blur branch.
                    if (!blurImage.isEmpty() && (blurImage.isEmpty() || !blurImage.equals("Y")))
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else
                    {
                        try
                        {
                            // Blurs cheaply by shrinking the bitmap to a quarter, blurring the
                            // small copy, then scaling it back up four times, which also spreads
                            // the blur further.
                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                            // Example: a 1200x800 image becomes 300x200 before blurring and
                            // 1200x800 again after; an odd size such as 1001 wide truncates to 250
                            // and comes back as 1000.
                            float scaleWidth = (float)(bitmap.getWidth() * 0.25);
                            float scaleHeight = (float)(bitmap.getHeight() * 0.25);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)scaleWidth, (int)scaleHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                            bitmap = blurredBitmap;

                            scaleWidth = (float)(bitmap.getWidth() * 4.0);
                            scaleHeight = (float)(bitmap.getHeight() * 4.0);
                            scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)scaleWidth, (int)scaleHeight, false);

                            backgroundImage.setImageBitmap(scaledBitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (java.lang.OutOfMemoryError ex)
                        {
                            // If the extra bitmaps do not fit in memory, the unblurred loaded
                            // image is used so the screen still gets a background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError()
                {
                    // On a failed load the container keeps whatever background the layout gave it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // getJSONObject and getString throw when the key is absent, which jumps to the catch
            // at the end and skips all of the remaining setup, including the button listener and
            // the wash code request.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView logoImageView = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

            programName = (TextView)view.findViewById(R.id.text_car_wash_membership_program_name);

            // Defaults used when neither a saved code nor a response has arrived yet; refreshView
            // shows the placeholder and requests no barcode.
            sWashCode = ".....";
            sBarcodeValue = "";
            // The arguments carry a map rather than separate extras, so the three program and
            // service values are read from it by key; a missing key leaves the field null.
            HashMap<String, String> parameters = (HashMap<String, String>)(this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP"));
            if (parameters != null)
            {
                sCarWashServiceId = parameters.get("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = parameters.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = parameters.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
            }

            //  If a wash code was stored earlier, restore it and the related values.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String savedWashCode = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE", "");
            String savedBarcodeValue = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BARCODE", "");
            String savedCarWashServiceId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", "");
            String savedCarWashProgramId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", "");
            String savedCarWashProgramName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", "");
            // A saved code takes precedence over the arguments, so the earlier code and its
            // program name are shown again even if the arguments name a different program.
            if (!savedWashCode.isEmpty())
            {
                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + savedWashCode + "], Program ID [" + savedCarWashProgramId + "], Program Name [" + savedCarWashProgramName + "]");

                sWashCode = savedWashCode;
                sBarcodeValue = savedBarcodeValue;
                sCarWashServiceId = savedCarWashServiceId;
                sCarWashProgramId = savedCarWashProgramId;
                sCarWashProgramName = savedCarWashProgramName;
            }

            washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_membership_wash_code);
            barcodeImageView = (ImageView)view.findViewById(R.id.img_car_wash_membership_barcode);

            finishedButton = (Button)view.findViewById(R.id.button_car_wash_membership_finished);
            finishedButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View component)
                {
                    Log.i("INFO", "Pressed FINISHED...");
                    component.playSoundEffect(SoundEffectConstants.CLICK);

                    // A program id of "vacuum" finishes at once without the confirmation dialog,
                    // since that path does not ask about entering a code at the teller.
                    if (sCarWashProgramId.equals("vacuum"))
                    {
                        resetStoredParameters();

                        //  Return user to main check-in page.
                        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                    }

                    else
                    {
                        // The dialog is built with the fragment's attached context, so it belongs
                        // to the hosting activity's window.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Finished Your Wash?");
                        alertDialog.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");
                        // Answering "No" only closes the dialog; the saved code stays stored, so
                        // leaving and returning restores the same screen.
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();

                                // Clearing the saved values before navigating makes the next visit
                                // fetch a fresh code instead of restoring this one.
                                resetStoredParameters();

                                //  Return user to main check-in page.
                                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            // Runs before the request so the user sees either the restored code or the placeholder
            // while the web service is pending.
            refreshView();

            // Fetches only when nothing was restored, so there is one request per wash until
            // resetStoredParameters clears the stored code.
            if (savedWashCode.isEmpty())
            {
                //  Retrieve the car wash code from Web service.
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }

            //  Customize text and button colors if set in style configuration data.
            TextView thankYouText = (TextView)view.findViewById(R.id.text_car_wash_membership_thank_you);
            TextView instructionsText = (TextView)view.findViewById(R.id.text_car_wash_membership_instructions);

            String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // A color is applied only when the configured string contains "rgb"; an empty value or
            // one without it leaves the layout's colors unchanged.
            if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0)
            {
                int color = AppManager.getInstance().getColorWithRGB(textColor);

                thankYouText.setTextColor(color);
                programName.setTextColor(color);
                instructionsText.setTextColor(color);
                washCodeValue.setTextColor(color);
            }

            if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0)
            {
                int color = AppManager.getInstance().getColorWithRGB(buttonColor);

                GradientDrawable drawable = new GradientDrawable();
                // The 8 dp corner radius is converted to pixels first because GradientDrawable
                // takes its radius in pixels.
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(color);

                finishedButton.setBackground(drawable);
            }

            //  Load animations.
            Animation logoAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation textAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation buttonAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            //  Start the animations.
            logoImageView.startAnimation(logoAnim);

            // One Animation object drives all three text views, so they slide in together; the
            // wash code text and barcode image are not animated.
            thankYouText.startAnimation(textAnim);
            programName.startAnimation(textAnim);
            instructionsText.startAnimation(textAnim);

            finishedButton.startAnimation(buttonAnim);
        }
        catch (JSONException ex)
        {
            // Reached when a required style or logo key is missing; the view then stays as far as
            // setup had got, with no retry.
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStart...");

        super.onStart();

        Window window = getActivity().getWindow();
        // The window's layout params are changed here and written back with setAttributes; onStop
        // uses the same pair of calls to undo it.
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        //  Store current screen brightness level so it can be restored when this fragment stops.
        currentScreenBrightness = layoutParams.screenBrightness;

        //  Set the screen brightness to max level when the barcode is displayed.
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y"))
        {
            // 1.0f is the top of the 0 to 1 brightness range; the value saved just above may be
            // negative, meaning the window follows the system setting, and onStop restores it
            // as-is.
            layoutParams.screenBrightness = 1.0f;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStop...");

        super.onStop();

        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        //  Restore the screen brightness level stored when this fragment started.
        layoutParams.screenBrightness = currentScreenBrightness;
        // onStop writes the saved value back whether or not onStart raised it, which leaves the
        // window unchanged when it was not raised.
        window.setAttributes(layoutParams);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onDetach...");

        super.onDetach();

        // Clearing the reference lets late web service callbacks detect the detached state through
        // the null check in displayWashCodeErrorAlert.
        this.context = null;
    }

    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        // Pushes the current field values into the views; it is called once from onViewCreated and
        // again after each successful fetch.
        programName.setText(sCarWashProgramName);

        washCodeValue.setText(sWashCode);

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // A barcode image is requested only when the style flag is exactly "Y" and a barcode value
        // exists; otherwise the image view is left untouched.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty())
        {
            //  Generate barcode image and display
            String url = "https://www.app-backend.example/lib/barcode/barcode.php";

            // The value is URL-encoded so characters like spaces survive the query string, for
            // example "AB 12" is sent as "AB%2012"; the server is asked for a horizontal Code 39
            // image.
            url += "?text=" + Uri.encode(sBarcodeValue) + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
            Picasso.with(barcodeImageView.getContext()).load(url).into(barcodeImageView);
        }

        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }

    private void resetStoredParameters()
    {
        Log.i("INFO", "Reset Stored Parameters");

        //  Set the wash code and other parameter values to empty.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writes empty strings rather than removing the keys; this is enough because onViewCreated
        // treats an empty saved wash code as nothing to restore.
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", "");
        // commit writes synchronously, so the cleared values are on disk before the check-in
        // screen is shown.
        editor.commit();
    }

    private void displayWashCodeErrorAlert(String errorMessage)
    {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Uses a local copy so the fallback to getActivity() does not overwrite the field that
        // onDetach cleared.
        Context context = this.context;

        //  In case user has navigated from the context during the asynchronous web service handlers, use a valid context, or skip the alert when detached.
        if (context == null)
        {
            if (getActivity() == null)
            {
                return;
            }
            else
            {
                context = getActivity();
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();

                //  Return user to main check-in page.
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();

                callSupport();
            }
        });
        alertDialog.show();
    }

    private void callSupport()
    {
        Log.i("INFO", "Call Support...");

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed and the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:555-555-0100"));
        startActivity(intent);
    }

    private void getCarWashCode(String programId, String serviceId)
    {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        //  Get user's email address.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences give empty strings, which are still sent; the server decides how to
        // treat a blank email or location.
        String emailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");

        //  Get the location identifier for the location where the service transaction is being performed.
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        //  Get current local date as string for the Web service.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        //  Get a date representing the current date/time.
        Date currentDate = new Date();
        // The date is formatted as year-month-day with zero-padded month and day, in the device's
        // default time zone, so the service sees the user's local calendar day.
        String localTime = dateFormat.format(currentDate);

        String url = "https://www.app-backend.example/ws/mobile/getcarwashcode.php";

        // Only the email is passed through Uri.encode; the app, location, program and service ids
        // and the date are appended as they are.
        url += "?appid=" + AppManager.getInstance().getAppId();
        url += "&locationid=" + locationId;
        url += "&email=" + Uri.encode(emailAddress);
        url += "&programid=" + programId;
        url += "&serviceid=" + serviceId;
        url += "&localtime=" + localTime;

        //  Invoke Web service to Get Car Wash Code.

        Response.Listener<JSONObject> rspListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                try
                {
                    // The service signals failure in the body with an "error" flag and a message,
                    // separately from transport errors, which go to errListener.
                    boolean error = response.getBoolean("error");

                    if (error)
                    {
                        String errorMessage = response.getString("errorMessage");

                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else
                    {
                        // If either key is missing, getString throws, the catch only logs, and the
                        // placeholder stays on screen with nothing stored.
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        //  Update the wash code and barcode values and refresh the view.

                        if (getActivity() != null)
                        {
                            // Updates the fields and view on the UI thread while the fragment has
                            // an activity.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    refreshView();
                                }
                            });
                        }
                        else
                        {
                            // Without an activity, the fields are updated and refreshView runs
                            // directly in the callback instead.
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            refreshView();
                        }

                        //  Store the wash code, barcode and program values so the view can be restored.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Persisting the code together with the program and service values lets
                        // onViewCreated rebuild the same screen on a later visit without another
                        // request.
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE", washCode);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE", barcodeValue);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

                        //  Increment the interaction counter for the Yelp prompt if this is not a vacuum only service.
                        if (!sCarWashProgramId.equals("vacuum"))
                        {
                            // The counter goes up once per successful non-vacuum code fetch and
                            // starts from 0 when never set; it is saved in the same commit as the
                            // code.
                            int currentValue = sharedPreferences.getInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.zenvemex.AllPaws.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", currentValue + 1);
                        }

                        editor.commit();
                    }
                }
                catch (JSONException ex)
                {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                }
            }
        };

        // Transport failures such as no connection, timeouts or HTTP errors arrive here, and the
        // user gets the same generic message every time.
        Response.ErrorListener errListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                //  Handle Web service error response.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                //  Display error message to user.
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        //  Register the Volley request.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, null, rspListener, errListener);
        // Caching is turned off so each call reaches the service and a stored response is never
        // handed back as a new code.
        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding to the shared queue returns at once; one of the two listeners above runs later,
        // possibly after the fragment has been detached.
        AppManager.getInstance().httpRequestQueue.add(jsonObjReq);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
