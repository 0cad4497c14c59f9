/*
 * Shows the wash code for a selected wash-book wash, fetches it from a web service once, and keeps
 * it in shared preferences so that reopening the screen brings back the same code. onViewCreated
 * sets default values, lets the bundle arguments override them, and then lets the stored values
 * override everything if a stored code exists. refreshView draws the program name, the code, an
 * optional barcode image and the creation time. When nothing was stored, getCarWashCodeWashBook
 * fetches a code, updates the fields, redraws and saves. The Finished button clears the stored
 * keys and returns to the wash-books screen, and onStart/onStop raise and restore screen
 * brightness around a displayed barcode.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashBooksWashCodeFragment extends Fragment
{
    /**
     * Set by either onAttach overload and cleared in onDetach. Picasso, the dialogs and the
     * animation loaders all use it, so it is only valid between attach and detach.
     */
    Context context;

    TextView               programName;
    TextView               thankYou;
    TextView               washCodeValue;
    ImageView              barcodeImageViewTopScreen;
    TextView               washCodeTimestamp;
    Button                 finishedButton;

    String sCarWashProgramId;
    String sCarWashProgramName;
    String sWashBookWashId;
    /**
     * Holds the placeholder "....." until a code is restored or fetched, so the label never shows
     * empty.
     */
    String sWashCode;
    String sBarcodeValue;
    /**
     * Epoch milliseconds from System.currentTimeMillis when the code was fetched. Zero means no
     * code yet, and refreshView then hides the timestamp label.
     */
    long   washCodeTimestampUTC;
    /**
     * Chooses the instruction text in onViewCreated. It is empty unless the arguments or stored
     * values supply it.
     */
    String sPosType;
    /**
     * Sent as the barcode service's codetype parameter. The value "qrcode" switches to the QR
     * endpoint and makes the image square when it is resized.
     */
    String sBarcodeType;
    /**
     * Kept as a string and parsed with Double.valueOf only in the image-load callback. It is the
     * fraction of the window width the barcode should take, for example "0.5" for half.
     */
    String sBarcodePercentWidth;

    /**
     * Brightness saved in onStart before it may be forced to full, then written back in onStop.
     */
    float currentScreenBrightness;
    
    /**
     * The platform may call either onAttach overload depending on its version. Both route through
     * one helper, so the stored context is the same whichever one runs.
     */
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_books_wash_code, container, false);
    }

    /**
     * Order matters here: defaults first, then bundle arguments, then stored preferences. Each
     * later source replaces the one before it, and everything that follows reads the merged
     * fields.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onViewCreated...");

        // The logo URL comes from the "styles" object of the app content. Picasso loads it
        // asynchronously into the header image.
        String sAppLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");        
        ImageView appLogoImageView = view.findViewById(R.id.img_car_wash_books_app_logo);
        Picasso.with(context).load(sAppLogoImageUrl).into(appLogoImageView);
        
        programName = view.findViewById(R.id.text_car_wash_books_program_name);

        // Defaults used when neither the arguments nor the stored preferences provide a value.
        // "code39" and "0.9" match the fallbacks used when reading the bundle and preferences
        // below.
        sWashCode = ".....";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // The arguments carry a serialized string map. If it is absent, the ids and program name
        // stay null and only the defaults above apply.
        HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        if(bundleParametersMap != null)
        {
            sWashBookWashId = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_WASH_BOOK_WASH_ID");
            sCarWashProgramId = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME");
            // A missing key keeps the default. For example, no barcode-type entry leaves "code39",
            // and no width entry leaves "0.9".
            sPosType = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE") == null ? "" : bundleParametersMap.get("com.zenvemex.AllPaws.KEY_POS_TYPE");
            sBarcodeType = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_BARCODE_TYPE") == null ? "code39" : bundleParametersMap.get("com.zenvemex.AllPaws.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = bundleParametersMap.get("com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : bundleParametersMap.get("com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH");
        }
        
        // These keys are the same ones written after a successful fetch and blanked by
        // resetStoredParameters.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sWashCodeSharedPref = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_CODE_WASH_BOOK", "");
        String sBarcodeValueSharedPref = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_WASH_BOOK", "");
        long   washCodeTimestampUTCSharedPref = sharedPreferences.getLong("com.zenvemex.AllPaws.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);

        String sWashBookWashIdSharedPref = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_ID", "");
        String sCarWashProgramIdSharedPref = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
        String sCarWashProgramNameSharedPref = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
        String sPosTypeSharedPref = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BOOK_POS_TYPE", "");
        String sBarcodeTypeSharedPref = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BOOK_BARCODE_TYPE", "code39");
        String sBarcodePercentWidthSharedPref = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "0.9");

        // A non-empty stored code means an earlier fetch succeeded and the user has not tapped
        // Finished. Every stored value then replaces the bundle values, so the screen reopens on
        // that same code and program, even if the new arguments name a different wash.
        if (!sWashCodeSharedPref.isEmpty())
        {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sWashCodeSharedPref + "], Wash Book Wash ID [" + sWashBookWashIdSharedPref + "], Program Name [" + sCarWashProgramNameSharedPref + "]");
            
            sWashCode = sWashCodeSharedPref;
            sBarcodeValue = sBarcodeValueSharedPref;
            washCodeTimestampUTC = washCodeTimestampUTCSharedPref;

            sWashBookWashId = sWashBookWashIdSharedPref;
            sCarWashProgramId = sCarWashProgramIdSharedPref;
            sCarWashProgramName = sCarWashProgramNameSharedPref;
            sPosType = sPosTypeSharedPref;
            sBarcodeType = sBarcodeTypeSharedPref;
            sBarcodePercentWidth = sBarcodePercentWidthSharedPref;
        }

        thankYou = view.findViewById(R.id.text_car_wash_books_thank_you);
        washCodeValue = view.findViewById(R.id.text_car_wash_books_wash_code);
        washCodeTimestamp = view.findViewById(R.id.text_car_wash_books_wash_code_timestamp);
        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_books_barcode_top_screen);

        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");        
        // Only the exact value "Y" shows the barcode. Any other value, including an empty or
        // missing one, hides the view with GONE, so it takes no space.
        int visibility = (!sDisplayWashBarcode.isEmpty()) && (sDisplayWashBarcode.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(visibility);

        TextView instructions = view.findViewById(R.id.text_car_wash_books_instructions);
        // The POS type picks the instruction text, and each known type enlarges the code to 30 dp
        // converted to pixels. An empty or unknown type keeps the layout's text and size.
        if (!sPosType.isEmpty() && "drb".equals(sPosType))
        {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "ics".equals(sPosType))
        {
            // For "ics", the styles can replace the instruction text. An empty value falls back to
            // the built-in sentence.
            String sInstructionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
                    
            if (sInstructionsText.isEmpty())
                instructions.setText("Scan barcode at top of screen or select enter wash code button to manually enter this code");
            else
                instructions.setText(sInstructionsText);
            
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "washify".equals(sPosType))
        {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "unitec".equals(sPosType))
        {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if (!sPosType.isEmpty() && "hamilton".equals(sPosType))
        {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        
        // Tapping Finished asks for confirmation first. Only "Yes" clears the stored code and
        // leaves the screen, while "No" just closes the dialog and keeps the code shown.
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_books_finished);
        finishedButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                // The title and message can be configured in the styles. An empty value uses the
                // built-in wording.
                String title = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                
                if(title.isEmpty())
                    title = "Finished Your Wash?";
                    
                String message = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");

                if(message.isEmpty())
                    message = "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code.";

                alertDialog.setTitle(title);
                alertDialog.setMessage(message);

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        displayNextView();
                    }
                });

                alertDialog.show();
            }
        });

        // Draws straight away, so a restored code, or the "....." placeholder, shows before any
        // network reply arrives.
        refreshView();
        
        // A fetch happens only when no code was stored. It uses the wash id and program id taken
        // from the arguments.
        if (sWashCodeSharedPref.isEmpty())
        {
            getCarWashCodeWashBook();
        }        

        // These look up the same view ids again, only so the animations below can use them. This
        // local thankYou hides the field of the same name within this method.
        TextView thankYou = view.findViewById(R.id.text_car_wash_books_thank_you);
        TextView instructionsText = view.findViewById(R.id.text_car_wash_books_instructions);

        String sEndPointTopGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sEndPointBottomGradientColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // A color counts only if it is non-null, is not the text "null", is not empty, and
        // contains "rgb". For example, "rgb(0,120,255)" passes and "#0078FF" does not.
        boolean endPointTopGradientColorExists = sEndPointTopGradientColor != null && !"null".equals(sEndPointTopGradientColor) && !sEndPointTopGradientColor.isEmpty() && sEndPointTopGradientColor.indexOf("rgb") >= 0;
        boolean endPointBottomGradientColorExists = sEndPointBottomGradientColor != null && !"null".equals(sEndPointBottomGradientColor) && !sEndPointBottomGradientColor.isEmpty() && sEndPointBottomGradientColor.indexOf("rgb") >= 0;

        // Both colors must pass, or the button keeps the background from its layout.
        if (endPointTopGradientColorExists && endPointBottomGradientColorExists)
        {
            int[] colors = {AppManager.getInstance().getColorWithRGB(sEndPointTopGradientColor), AppManager.getInstance().getColorWithRGB(sEndPointBottomGradientColor)};

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // The 8 dp corner radius is converted to pixels because GradientDrawable takes pixel
            // values.
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(gd);
        }

        // Animation for home view image
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        
        // Animation for home view labels
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        
        // Animation for home view buttons/labels
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // One Animation instance is shared by the three label views, so they slide in together.
        appLogoImageView.startAnimation(slideInTopFadeInAnimation);
        thankYou.startAnimation(slideInLeftFadeInAnimation);
        programName.startAnimation(slideInLeftFadeInAnimation);
        instructionsText.startAnimation(slideInLeftFadeInAnimation);        
        finishedButton.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStart...");

        super.onStart();

        // Increase screen brightness for barcode/QR code to be properly scanned.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Save the window's current brightness before any change, so onStop can put it back. The
        // saved value may be the window's "no override" setting rather than a level.
        currentScreenBrightness = layoutParams.screenBrightness;

        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");        
        if ((!sDisplayWashBarcode.isEmpty()) && (sDisplayWashBarcode.equals("Y")))
        {
            // 1F is full brightness. It is applied only when the barcode is displayed, to help
            // scanners read it.
            layoutParams.screenBrightness = 1F;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onStop...");

        super.onStop();

        // Reset screen brightness back to current value.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Restored every time, even if onStart did not change the brightness. Writing back the
        // saved value then leaves the window as it was.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }
    
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashBooksWashCodeFragment onDetach...");
        
        super.onDetach();
        
        context = null;
    }

    /**
     * Pushes the current field values into the views. It runs once from onViewCreated and again
     * after each fetched code. It can also start a barcode image load and an old-code alert.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");        
        // A barcode image is requested only when the display flag is "Y" and a barcode value
        // exists. On a first visit, that happens only on the refresh that follows the fetch.
        if ( (!sDisplayWashBarcode.isEmpty()) && (sDisplayWashBarcode.equals("Y")) && (!sBarcodeValue.isEmpty()) )
        {
            try
            {
                // The barcode value is URL-encoded as UTF-8 before it goes into the query.
                // URLEncoder.encode declares a checked encoding exception, which the catch below
                // handles.
                String sUrl = "https://www.washservice.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";                
                // A "qrcode" type replaces the whole URL with the QR endpoint, which takes the app
                // id and the encoded value instead of size parameters.
                if(sBarcodeType.equals("qrcode"))
                    sUrl = "https://www.washservice.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + URLEncoder.encode(sBarcodeValue, "UTF-8");

                Log.i("INFO", "Barcode Image URL [" + sUrl + "]");

                // The loading drawable shows until Picasso delivers the image. onSuccess then
                // runs, with the resize logic.
                Picasso.with(context).load(sUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        Log.i("INFO", "Barcode Image Load Callback Success");

                        // Only adjust image size as necessary for values less than the default for Code-39 barcodes.
                        if(Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9"))
                        {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                            int windowWidth = displayMetrics.widthPixels;
                            int newWidth = (int)(Double.valueOf(sBarcodePercentWidth) * windowWidth);

                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + newWidth + "]");

                            barcodeImageViewTopScreen.getLayoutParams().width = newWidth;

                            if(sBarcodeType.equals("qrcode"))
                                barcodeImageViewTopScreen.getLayoutParams().height = newWidth;

                            // Changing the layout params does not re-measure on its own, so
                            // requestLayout is needed for the new width to take effect.
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }

                    @Override
                    public void onError()
                    {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });
            }
            catch (Exception exception)
            {
                Log.e("ERROR","Exception Occurred... Message [" + exception.getMessage() + "]");
            }
        }
        
        Log.i("INFO", "Display Barcode [" + sDisplayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // A timestamp of 0 means no code was fetched or restored yet, so the "Created on" label is
        // hidden.
        if (washCodeTimestampUTC > 0)
        {            
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // The pattern gives the day, short month name, year, the word "at", then 12-hour time
            // with AM/PM, in the device's default time zone and locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");                        
            String sDate = dateFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));

            washCodeTimestamp.setText("Created on " + sDate);

            // Only display dialog if wash code is older than six hours.
            double currentTimestampUTC = System.currentTimeMillis();            
            // 21,600,000 ms is 6 × 60 × 60 × 1000, which is six hours. A restored code older than
            // that raises this alert each time the view is created. A freshly fetched code is
            // stamped with the current time, so it never triggers the alert.
            if(currentTimestampUTC > (washCodeTimestampUTC + 21600000))
            {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + sDate + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        }
        else
        {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Blanks every stored key and sets the timestamp to 0. The next onViewCreated then sees an
     * empty code and fetches a new one instead of restoring. commit writes synchronously, so the
     * reset is saved before the caller switches fragments.
     */
    private void resetStoredParameters()
    {
        Log.i("INFO", "Reset Stored Parameters");
        
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_WASH_BOOK", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_WASH_BOOK", "");
        editor.putLong("com.zenvemex.AllPaws.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", 0);

        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_PROGRAM_ID", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_PACKAGE_NAME", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_POS_TYPE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_BARCODE_TYPE", "");
        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", "");
        
        editor.commit();        
    }

    /**
     * Shows a server-supplied or network error text. Cancel leaves for the rain-check screen and
     * Contact Support opens the dialer or an email chooser. The stored preferences are not touched
     * on either path.
     */
    private void displayWashCodeErrorAlert(String errorCode)
    {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorCode + "]");

        // onDetach nulls the field, so a response arriving later falls back to the activity. With
        // no activity there is no window for a dialog, so none is shown.
        Context context = this.context != null ? this.context : getActivity();
        if (context == null)
            return;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorCode);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("CarWashRainCheck", "", false, null);                
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                contactSupport();
            }
        });

        alertDialog.show();
    }

    /**
     * Only the exact method "email" sends an email. Any other value, including an empty one, opens
     * the dialer pre-filled with the configured phone number.
     */
    private void contactSupport()
    {
        String sContactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support [" + sContactUsMethod + "]");
        
        if(sContactUsMethod.isEmpty() || !sContactUsMethod.equals("email"))
        {
            String sPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + sPhoneNumber));
            startActivity(callIntent);
        }
        else
        {
            String sEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sEmailAddress});
            // The leading blank lines leave room for the user's own text above a footer with the
            // device maker, model and OS release.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }        
    }

    /**
     * Clears the stored code before switching. Otherwise, returning to this screen would restore
     * the finished code instead of fetching a new one.
     */
    private void displayNextView()
    {
        Log.i("INFO", "Display Next View");

        resetStoredParameters();
        
        TabsActivity tabsActivity = (TabsActivity)getActivity();        
        tabsActivity.displayFragment("CarWashBooks", "", false, null);
    }
    
    /**
     * Requests a new wash code for the selected wash and program, sending the app id, stored
     * location id and stored user email in the query. The listeners below handle success by
     * updating the fields, redrawing and saving, and handle failure with an alert.
     */
    private void getCarWashCodeWashBook()
    {
        Log.i("INFO", "Get Car Wash Code Wash Book... Wash Book Wash ID [" + sWashBookWashId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sCarWashKioskEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");        
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // The email goes through Uri.encode. The location, wash and program ids are inserted as
        // they are.
        String url = "https://www.washservice.example/ws/mobile/getcarwashcodewashbook.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(sCarWashKioskEmailAddress) + "&washid=" + sWashBookWashId + "&programid=" + sCarWashProgramId;

        Response.Listener<JSONObject> response = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(final JSONObject responseData)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Wash Book) = [" + responseData.toString() + "]");

                try
                {
                    // A true "error" flag shows the server's "errorMessage". A missing flag or
                    // message throws a JSONException, which is only logged, so no alert appears.
                    boolean error = responseData.getBoolean("error");

                    if (error)
                    {
                        String errorMessage = responseData.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else
                    {
                        // Both values are read before any field changes. If either is missing, the
                        // catch logs the exception and the screen keeps its previous code.
                        final String washCode = responseData.getString("washCode");
                        final String barcodeValue = responseData.getString("barcodeValue");

                        // Update UI on the main UI thread.
                        if(getActivity() != null)
                        {
                            // When an activity is attached, the field updates and redraw are
                            // posted through it, so they run on the UI thread.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        }
                        else
                        {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }
                        
                        // Saves the code, barcode, timestamp and the argument values together. A
                        // later onViewCreated then restores the full screen state, not just the
                        // code.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_CODE_WASH_BOOK", washCode);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BARCODE_WASH_BOOK", barcodeValue);
                        editor.putLong("com.zenvemex.AllPaws.KEY_WASH_CODE_WASH_BOOK_TIMESTAMP", washCodeTimestampUTC);

                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_ID", sWashBookWashId);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_WASH_PACKAGE_NAME", sCarWashProgramName);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_POS_TYPE", sPosType);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.zenvemex.AllPaws.KEY_WASH_BOOK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        editor.commit();        
                    }
                }
                catch (JSONException exception)
                {
                    Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Wash Book)... Error Message [" + error.getMessage() + "]");

                // Any transport or HTTP failure shows one generic message, because the Volley
                // error details are only logged.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // A null request body with this constructor makes a GET request. getHeaders adds the app's
        // access token to each request.
        JsonObjectRequest request = new JsonObjectRequest(url, null, response, error)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Caching is off, so every call reaches the server. A negative retry count leaves no retry
        // attempts, so one failure goes straight to the error listener and is never sent twice.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
