/*
 * Shows a fleet car-wash screen that asks whether the vehicle has accessories beyond the wash's
 * limits, styled from the shared app content held by AppManager. onViewCreated reads the "styles"
 * and "carwashfleet" JSON sections and loads the background, logo and optional restrictions image
 * with Picasso. It then colours the question and buttons and starts the entry animations. Yes and
 * No each write a Y or N flag into the parameter map passed in the fragment arguments, then ask
 * TabsActivity to show the program-selection fragment. The context field is set on attach, used by
 * the help dialog, logo load and animations, and cleared on detach.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashFleetRestrictionsFragment extends Fragment {
    /**
     * Host context stored by onAttachToContext and set to null in onDetach; the click listeners
     * read it when they run, so it must still be set then.
     */
    Context context;
    FrameLayout fl;

    /**
     * On newer platforms the Context overload runs, and the Activity overload is the one older
     * platforms call; both store the same object in context, so the field is set on either path.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashFleetRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashFleetRestrictionsFragment onCreate...");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashFleetRestrictionsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_fleet_restrictions, container, false);
        return(view);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashFleetRestrictionsFragment onViewCreated...");
        try {
            // getString and getJSONObject throw JSONException when "styles" or this key is
            // missing, which jumps to the catch at the end and skips every later step, including
            // the button listeners.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This image view is never added to the layout; it only receives the download so its
            // drawable can become the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            // Assigned before the Picasso load starts, because the load callback writes the
            // frame's background through this field.
            fl = view.findViewById(R.id.fragment_car_wash_fleet_restrictions_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO","Loaded Background Image with Picasso... URL ["+backgroundImageUrl+"]");
                    // optString returns an empty string for a missing key, so an absent setting
                    // counts as a request to blur.
                    String blur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur unless the style explicitly sets a value other than "Y"
                    if (blur.isEmpty() == true || (blur.isEmpty() == false && blur.equals("Y") == true)) {
                        try {
                            // The bitmap is blurred at quarter size and then enlarged again: a
                            // 1080x1920 image is reduced to 270x480, blurred, and scaled by 1/0.25
                            // = 4 back to 1080x1920. Odd sizes lose pixels to int truncation, so a
                            // width of 1001 becomes 250 and then 1000.
                            final float scale = 0.25f;
                            // Picasso's drawable is a BitmapDrawable subclass, so this cast
                            // exposes the downloaded bitmap.
                            BitmapDrawable dr = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap bitmap = dr.getBitmap();
                            int width = (int) ((double) bitmap.getWidth() * scale);
                            int height = (int) ((double) bitmap.getHeight() * scale);
                            Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            Bitmap outputBitmap = AppManager.getInstance().blurImage(inputBitmap);
                            outputBitmap = Bitmap.createScaledBitmap(outputBitmap,  (int) ((double) outputBitmap.getWidth() * (1.0f/scale)), (int) ((double) outputBitmap.getHeight() * (1.0f/scale)), false);
                            backgroundImage.setImageBitmap(outputBitmap);
                            // The image view now holds the blurred bitmap, so its drawable is the
                            // one used as the background.
                            fl.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR","OutOfMemoryError Occurred... Message ["+e.getMessage()+"]");
                            fl.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        fl.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure no background is set, so the frame keeps whatever background its
                    // layout gives it.
                    Log.i("INFO","Failed to Load Background Image with Picasso...");
                }
            });
            String imageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
            ImageView appLogo = view.findViewById(R.id.img_car_wash_fleet_app_logo);
            Picasso.with(context).load(imageUrl).into(appLogo);

            String strImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // The restrictions image loads only when the setting contains "http" somewhere in it;
            // otherwise the layout's own image stays in place.
            if (strImageUrl.isEmpty() == false && strImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + strImageUrl + "]");
                ImageView iw = view.findViewById(R.id.img_car_wash_fleet_restrictions);
                iw.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE makes Picasso skip its memory-cache lookup, so the image is requested
                // again on each display.
                Picasso.with(view.getContext()).load(strImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(iw);
            }

            TextView textViewHelp = view.findViewById(R.id.text_car_wash_fleet_restrictions_help);
            textViewHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO","Pressed CLICK FOR HELP...");
                    // The help dialog shows a ruler image above the warning text and has a single
                    // neutral OK button that only dismisses it.
                    ImageView iw = new ImageView(AppManager.getInstance());
                    iw.setImageResource(R.drawable.ruler_6_inches);
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    alertDialog.setView(iw);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });

            Button buttonYes = view.findViewById(R.id.button_car_wash_fleet_restrictions_yes);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO","Pressed YES...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // The previous screen must have put a String-to-String HashMap into the
                    // arguments under BUNDLE_PARAMETERS_MAP. The answer is added to it before it
                    // is handed on to the program-selection fragment.
                    Bundle bundle = getArguments();
                    HashMap<String,String> parameters = (HashMap<String,String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    parameters.put("com.zenvemex.AllPaws.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS","Y");
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parameters);
                }
            });
            Button buttonNo = view.findViewById(R.id.button_car_wash_fleet_restrictions_no);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO","Pressed NO...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    Bundle bundle = getArguments();
                    // Same path as the Yes button, except the flag written is "N".
                    HashMap<String,String> parameters = (HashMap<String,String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    parameters.put("com.zenvemex.AllPaws.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS","N");
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parameters);
                }
            });

            TextView textView = view.findViewById(R.id.text_car_wash_fleet_restrictions_question);
            String strTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String strButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Both colour settings are applied only when non-empty and containing "rgb". Otherwise
            // the layout's text colour and button backgrounds remain, and this default is never
            // used.
            int color = Color.TRANSPARENT;
            if (strTextColor.isEmpty() == false && strTextColor.indexOf("rgb") >= 0) {
                color = AppManager.getInstance().getColorWithRGB(strTextColor);
                textView.setTextColor(color);
            }
            if (strButtonColor.isEmpty() == false && strButtonColor.indexOf("rgb") >= 0) {
                color = AppManager.getInstance().getColorWithRGB(strButtonColor);
                // One rounded-rectangle drawable is shared as the background of both buttons, with
                // corners of 8 dp converted to pixels.
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(color);
                buttonYes.setBackground(shape);
                buttonNo.setBackground(shape);
            }

            // The logo slides in from the top, the question, image and help text from the left,
            // and both buttons from the bottom. Views that share one Animation instance move
            // together.
            Animation animationSlideTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationSlideLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationSlideBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            ImageView img = view.findViewById(R.id.img_car_wash_fleet_restrictions);
            appLogo.startAnimation(animationSlideTop);
            textView.startAnimation(animationSlideLeft);
            img.startAnimation(animationSlideLeft);
            textViewHelp.startAnimation(animationSlideLeft);
            buttonYes.startAnimation(animationSlideBottom);
            buttonNo.startAnimation(animationSlideBottom);
        } catch (JSONException e) {
            Log.e("ERROR","Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
        }
    }
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashFleetRestrictionsFragment onDetach...");
        super.onDetach();
        // Dropping the context after detach stops later callbacks from using a context that is no
        // longer attached.
        context = null;
    }
}
