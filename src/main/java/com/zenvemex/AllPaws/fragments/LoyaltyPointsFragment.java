/*
 * Shows a logged-in user's loyalty points balance and a list of rewards read from AppManager's
 * shared app content, and lets the user redeem a reward through a web service. onViewCreated
 * either hands off to the account overview screen when no user is logged in, or styles the screen
 * and calls refreshView, which rebuilds rewardItems and a new LoyaltyRewardItemArrayAdapter over
 * them. Each row's redeem button leads through displayRedeemConfirmAlert to
 * redeemLoyaltyPointsReward, whose Volley callbacks end in displayRedeemRewardErrorAlert or
 * processSuccessfulRedemption. A successful redemption asks the host activity for fresh content
 * tagged with a refresh source. The receiver, registered only between onStart and onStop, calls
 * refreshView when an app-content broadcast carries that tag.
 */
package com.zenvemex.AllPaws.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.BaseActivity;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyPointsFragment extends Fragment {

    /**
     * Host context captured in onAttach and cleared in onDetach. refreshView, the animations, and
     * the confirm and success dialogs all read it, so it is null before attach and after detach.
     */
    Context context;
    /**
     * Created anew in each onStart and unregistered in onStop, so it only receives broadcasts
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    TextView loyaltyPointsBalance;
    FrameLayout frameLayout;
    ListView listView;
    /**
     * Backing list shared with the adapter; refreshView clears and refills this same instance
     * rather than replacing it.
     */
    ArrayList<LoyaltyPointsRewardItem> rewardItems = new ArrayList<LoyaltyPointsRewardItem>();
    /**
     * Replaced by a new adapter on every refreshView call.
     */
    LoyaltyRewardItemArrayAdapter loyaltyRewardItemArrayAdapter;

    /**
     * Two overloads cover old and new platform versions. Both route into onAttachToContext, so
     * context is set whichever one the platform calls.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStart...");
        super.onStart();
        // The filter admits only the app-content action; the receiver then narrows further by the
        // source extra.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new LoyaltyPointsFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStop...");
        super.onStop();
        // Pairs with the registerReceiver in onStart. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so both calls stay in these matching
        // lifecycle methods.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside LoyaltyPointsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyPointsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_loyalty_points, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyPointsFragment onViewCreated...");
        // The login flag defaults to false when the preference is absent, which sends a first-time
        // user down the sign-in branch.
        boolean bUserIsLoggedIn = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false);
        // These arguments must be supplied by whoever creates the fragment. They are forwarded to
        // the account overview screen when the user is not logged in.
        String sFragmentId = getArguments().getString("FRAGMENT_ID");
        String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Not logged in: records this screen's id, title and back-button flag (as "Y" or "N") with
        // localized balance and sign-in texts, then opens AccountOverview through the host, which
        // must be a TabsActivity. None of the views in the else branch are set up in this case.
        if (! bUserIsLoggedIn) {

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", sFragmentId);
            hashMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle);
            hashMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", bIncludeBackButton ? "Y" : "N");
            hashMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_YOUR_POINTS_BALANCE"));
            hashMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS"));
            hashMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP"));
            hashMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));
            hashMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS"));

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, hashMap);
        }
        else {

            // optString returns an empty string when the key is missing. An empty URL skips the
            // background load entirely, leaving the layout's own background.
            final String sBackgroundImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
            // Off-screen ImageView used only as Picasso's load target; its drawable is later
            // copied to the frame layout's background.
            final ImageView imageView = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_loyalty_points_container);
            if (!sBackgroundImageURL.isEmpty())
            Picasso.with(view.getContext()).load(sBackgroundImageURL).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + sBackgroundImageURL + "]");

                    String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is the default. The image is used unblurred only when the flag is set
                    // to something other than "Y", e.g. "N"; an empty value or "Y" goes to the
                    // blur branch.
                    if (! backgroundImageBlur.isEmpty() && ! backgroundImageBlur.equals("Y")) {
                        frameLayout.setBackground(imageView.getDrawable());
                    }
                    else {

                        try {
                            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                            // Blur a quarter-size copy, then scale it back up
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            // Blurring the small copy processes a sixteenth of the pixels. For an
                            // 800x600 image the blur runs on 200x150 and the result is scaled back
                            // to 800x600. Int truncation can lose a few pixels, e.g. width 801
                            // becomes 200 and then 800.
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, blurredBitmap.getWidth() * 4, blurredBitmap.getHeight() * 4, false);

                            // Storing the blurred bitmap in imageView lets the success path and
                            // the out-of-memory path both read the background from the same view.
                            imageView.setImageBitmap(blurredBitmap);

                            frameLayout.setBackground(imageView.getDrawable());
                        }
                        catch(java.lang.OutOfMemoryError e) {
                            // If the blur fails for memory, the image Picasso loaded still becomes
                            // the background unblurred, so a failed blur still leaves a
                            // background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(imageView.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    // On a failed load the frame layout keeps its layout-defined background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.loyalty_points_container);

            String sVirtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
            String sVirtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

            // Both colors must be non-empty and contain "rgb" before they are handed to
            // getColorWithRGB. Otherwise the card keeps the layout's background.
            if (! sVirtualCardGradientTopColor.isEmpty() && sVirtualCardGradientTopColor.indexOf("rgb") >= 0 && ! sVirtualCardGradientBottomColor.isEmpty() && sVirtualCardGradientBottomColor.indexOf("rgb") >= 0) {

                int colors[] = new int[2];
                colors[0] = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientTopColor);
                colors[1] = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientBottomColor);

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // GradientDrawable takes the corner radius in pixels, so the value 8 goes through
                // getPixelValueFromDpValue.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                relativeLayout.setBackground(gradientDrawable);
            }

            // loyaltyPointsBalance and listView must be assigned before refreshView, which writes
            // into both.
            loyaltyPointsBalance = (TextView) view.findViewById(R.id.text_loyalty_points_balance);

            listView = (ListView) view.findViewById(R.id.listview_loyalty_points_rewards);

            refreshView();

            // The balance card slides in from the top and the reward chart from the left, both
            // with a fade. The animations are loaded with the attached context.
            Animation animLoyaltyPointsContainer = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animLoyaltyPointsRewardChartContainer = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            RelativeLayout loyaltyPointsRewardChartContainer = (RelativeLayout) view.findViewById(R.id.loyalty_points_reward_chart_container);
            relativeLayout.startAnimation(animLoyaltyPointsContainer);
            loyaltyPointsRewardChartContainer.startAnimation(animLoyaltyPointsRewardChartContainer);

            TextView loyaltyPointsTitle = (TextView) view.findViewById(R.id.text_loyalty_points_title);
            TextView loyaltyPointsRewardChartTitle = (TextView) view.findViewById(R.id.loyalty_points_reward_chart_title);
            loyaltyPointsTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_TITLE"));
            loyaltyPointsRewardChartTitle.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE"));
            AppManager.getInstance().configureHeaderFont(context, loyaltyPointsTitle);
            AppManager.getInstance().configureHeaderFont(context, loyaltyPointsRewardChartTitle);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onDetach...");
        super.onDetach();
        // Clearing context lets later callbacks detect detachment. processSuccessfulRedemption
        // returns early, and the adapter and error alert fall back to the activity or AppManager.
        this.context = null;
    }

    /**
     * Inner (non-static) receiver, so getActivity here refers to the enclosing fragment's host. It
     * also keeps the fragment passed from onStart, and that fragment is the one it refreshes.
     */
    public class LoyaltyPointsFragmentReceiver extends BroadcastReceiver {

        private LoyaltyPointsFragment fragment = null;

        public LoyaltyPointsFragmentReceiver(LoyaltyPointsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("",  "LoyaltyPointsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Checked again against the filter's single action. Among app-content broadcasts, only
            // the loyalty-balance refresh source leads to a refresh; other sources are ignored.
            if (intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                String sSource = intent.getExtras().getString("com.zenvemex.AllPaws.SOURCE");

                if (sSource.equals("com.zenvemex.AllPaws.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH")) {
                    if (getActivity() != null) {
                        // refreshView touches views, so it is posted to the UI thread while the
                        // fragment still has an activity. Without one it runs directly on the
                        // thread delivering the broadcast.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Log.i("INFO", "Execute on Main UI Thread");

                                fragment.refreshView();
                            }
                        });
                    }
                    else {
                        fragment.refreshView();
                    }
                }
            }
        }
    }

    /**
     * Reads the balance and rewards from the loyaltypoints object in AppManager's app content,
     * rebuilds rewardItems in place and binds a new adapter. Each field goes through optString, so
     * a missing field becomes an empty string. Example: rewards
     * [{"rewardId":"7","pointsRequired":"500",...}] yields one item whose getPointsRequired
     * returns "500".
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

        loyaltyPointsBalance.setText(sLoyaltyPointsBalance);

        // Clearing first keeps a second refresh from duplicating rows.
        rewardItems.clear();

        // An empty rewards array gives an empty list and no rows.
        JSONArray arrayRewards = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optJSONArray("rewards");

        for (int i = 0; i < arrayRewards.length(); i++) {

            JSONObject jsonObjectReward = arrayRewards.optJSONObject(i);

            rewardItems.add(new LoyaltyPointsRewardItem(jsonObjectReward.optString("rewardId"),
                    jsonObjectReward.optString("pointsRequired"),
                    jsonObjectReward.optString("balanceReward"),
                    jsonObjectReward.optString("balanceCreditAmount"),
                    jsonObjectReward.optString("title"),
                    jsonObjectReward.optString("imageUrl")));
        }

        // The adapter receives the fragment's context, which is null after onDetach. In that case
        // getView falls back to the activity or AppManager.
        loyaltyRewardItemArrayAdapter = new LoyaltyRewardItemArrayAdapter(context, R.layout.list_row_loyalty_points_reward_item, rewardItems);
        this.listView.setAdapter(loyaltyRewardItemArrayAdapter);

        // Tells the ListView to redraw from the freshly filled list.
        loyaltyRewardItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Immutable holder for one reward; every field is the raw JSON string. pointsRequired is later
     * parsed as an integer by getView. balanceReward is compared with "Y" to choose the
     * account-balance credit messages over the item messages.
     */
    public class LoyaltyPointsRewardItem {

        private String rewardItemId;
        private String pointsRequired;
        private String balanceReward;
        private String balanceCreditAmount;
        private String title;
        private String imageUrl;

        public LoyaltyPointsRewardItem(String rewardItemId, String pointsRequired, String balanceReward, String balanceCreditAmount, String title, String imageUrl) {
            this.rewardItemId = rewardItemId;
            this.pointsRequired = pointsRequired;
            this.balanceReward = balanceReward;
            this.balanceCreditAmount = balanceCreditAmount;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getRewardItemId() {
            return rewardItemId;
        }

        public String getPointsRequired() {
            return pointsRequired;
        }

        public String getBalanceReward() {
            return balanceReward;
        }

        public String getBalanceCreditAmount() {
            return balanceCreditAmount;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Binds each reward to a row with icon, title, points needed and a redeem button. The button's
     * look and click behaviour depend on whether the current balance covers the points required.
     */
    public class LoyaltyRewardItemArrayAdapter extends ArrayAdapter<LoyaltyPointsRewardItem> {

        /**
         * May be null if the fragment was detached when refreshView built this adapter; getView
         * resolves a replacement on each call.
         */
        private final Context context;
        private final List<LoyaltyPointsRewardItem> values;
        private final int resourceId;

        public LoyaltyRewardItemArrayAdapter(Context context, int resourceId, List<LoyaltyPointsRewardItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Resolves a context in order: the adapter's own, then the host activity, then the
            // AppManager instance.
            Context appContext = this.context;

            if (appContext == null) {
                if (getActivity() == null) {
                    appContext = AppManager.getInstance();
                }
                else {
                    appContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates a new row on every call; convertView is not reused.
            View rowView = inflater.inflate(resourceId, parent, false);

            LoyaltyPointsRewardItem item = values.get(position);

            final String sRewardItemId = item.getRewardItemId();
            final String sRewardItemPointsRequired = item.getPointsRequired();
            final String sBalanceReward = item.getBalanceReward();
            final String sBalanceCreditAmount = item.getBalanceCreditAmount();
            final String sRewardItemTitle = item.getTitle();
            String sImageUrl = item.getImageUrl();

            ImageView icon = (ImageView) rowView.findViewById(R.id.img_loyalty_points_reward_item_icon);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Icons are cropped to fill the view and drawn with 5 dp rounded corners rather than
            // as ovals.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();

            Picasso.with(this.context).load(sImageUrl).transform(transformation).into(icon);

            TextView textRewardItemTitle = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_title);
            textRewardItemTitle.setText(sRewardItemTitle);

            TextView textRewardItemPointsRequired = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_points_required);
            // Shows e.g. "500" followed by a space and the localized points word.
            textRewardItemPointsRequired.setText(sRewardItemPointsRequired + " " + AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_POINTS"));

            // The balance is read fresh from app content for each row, so rows bound after a
            // refresh see the new balance.
            final String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

            boolean bCanRedeem = false;

            // Both values are compared as parsed integers: with 500 required, a balance of 500 can
            // redeem and 499 cannot.
            if (Integer.valueOf(sLoyaltyPointsBalance) >= Integer.valueOf(sRewardItemPointsRequired)) {
                bCanRedeem = true;
            }

            // Starts with the disabled style; it is replaced only for redeemable rows.
            Drawable drawable = null;

            // Before Lollipop, getDrawable is called without a theme argument; the two-argument
            // form exists only from API 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

            if (bCanRedeem) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes);
                }
                else {
                    drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes, null);
                }

                // A configured color containing "rgb" overrides the drawable with a filled
                // rectangle with a corner radius of 8. Otherwise the button_dialog_yes drawable
                // stays.
                String sButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("loyaltyPointsRedeemButtonColor");

                if (!sButtonColor.isEmpty() && sButtonColor.indexOf("rgb") >= 0) {

                    int colorButton = AppManager.getInstance().getColorWithRGB(sButtonColor);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(colorButton);

                    drawable = gradientDrawable;
                }
            }

            Button button = (Button) rowView.findViewById(R.id.button_loyalty_points_reward_redeem);
            button.setText(AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM"));

            button.setBackground(drawable);

            // A configured font name is mapped to an asset file name, loaded from the assets fonts
            // folder. A null mapping or an empty name leaves the default typeface.
            String sFontName = AppManager.getInstance().appContent.optJSONObject("styles").optString("redeemLoyaltyPointsButtonFont");

            if (! sFontName.isEmpty()) {
                String fontFileName = AppManager.getInstance().getFontFileName(sFontName);

                if (fontFileName != null) {
                    Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/" + fontFileName);
                    button.setTypeface(typeface);
                }
            }

            // Captures the redeem state at bind time. The click decision uses this snapshot and
            // the captured balance, not a new read.
            final boolean bRedeemReady = bCanRedeem;

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REDEEM for ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // With enough points, ask for confirmation; otherwise explain the shortfall.
                    if (bRedeemReady) {
                        displayRedeemConfirmAlert(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                    else {

                        // Shortfall is required minus balance: 500 required with 320 held gives
                        // 180, shown between the two localized message parts.
                        Integer numberPointsNeeded = Integer.valueOf(sRewardItemPointsRequired) - Integer.valueOf(sLoyaltyPointsBalance);

                        String displayString1 = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1");
                        String displayString2 = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2");

                        // Here context names the adapter's own field, which shadows the
                        // fragment's.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage(displayString1 + numberPointsNeeded + displayString2);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Builds the confirmation text. For a balance reward ("Y"), the two localized parts surround
     * the currency symbol and the credit amount, e.g. part 1 + symbol + "10" + part 2. Any other
     * value uses an English hand-over message naming the reward. Only the Yes button continues to
     * redemption; No just closes the dialog.
     */
    private void displayRedeemConfirmAlert(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {
        Log.i("INFO", "Display Redeem Confirm Alert... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "], Balance Reward [" + sBalanceReward + "], Credit Amount [" + sBalanceCreditAmount + "]");

        String sMessage = "";
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        String displayString = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM");
        String displayString1 = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1");
        String displayString2 = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2");

        if (sBalanceReward.equals("Y")) {
            sMessage = displayString1 + sCurrencySymbol + sBalanceCreditAmount + displayString2;
        }
        else {
            sMessage = "Please hand your phone to an employee when you are ready to redeem your \"" + sRewardItemTitle + "\".";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(displayString);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_NO"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_YES"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the request is sent; the request's outcome is reported
                // later in a new dialog.
                dialog.dismiss();

                redeemLoyaltyPointsReward(sRewardItemId,sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the redemption as a Volley request carrying the app id, stored location id, stored
     * email and reward id in the query, and the access token in a header. The outcome is known
     * only in the callbacks, which run later and may find the fragment detached.
     */
    private void redeemLoyaltyPointsReward(String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {
        Log.i("INFO", "Redeem Loyalty Points Reward... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

        // Missing preferences become empty strings, which are still sent as empty query values.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // Location, email and reward id are percent-encoded with Uri.encode, so characters such as
        // @ or & in an email stay inside their query value. The app id is appended as returned.
        String url = "https://www.service.example/ws/mobile/redeemloyaltypointsreward.php?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&rewardid=" + Uri.encode(sRewardItemId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Redeem Loyalty Points Reward) = [" + response.toString() + "]");

                // These pessimistic defaults are what the catch block shows when the response
                // lacks an "error" boolean, or has error true but no "errorMessage".
                boolean errorOccurred = true;
                String errorMessage = "An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.";

                try {
                    // Response contract: {"error": false} means success, and {"error": true,
                    // "errorMessage": "..."} shows the server's message.
                    errorOccurred = response.getBoolean("error");

                    if (errorOccurred) {

                        errorMessage = response.getString("errorMessage");

                        displayRedeemRewardErrorAlert(errorMessage);
                    }
                    else {

                        processSuccessfulRedemption(sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    displayRedeemRewardErrorAlert(errorMessage);
                }
            }
        };

        // Network failures, timeouts and HTTP error statuses all end here with the generic
        // message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Points Reward)... Error Message [" + error.getMessage() + "]");

                displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
            }
        };

        // A null body makes this Volley request a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Each request carries the current access token in a custom header.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off, so a redemption always reaches the server instead of being answered from
        // Volley's cache.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Shows a server or parsing error, using the same context fallback as the adapter. The dialog
     * is only shown when that context is an activity.
     */
    private void displayRedeemRewardErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Redeem Reward Error Alert [" + sErrorMessage + "]");

        Context appContext = this.context;

        if (appContext == null) {
            if (getActivity() == null) {
                appContext = AppManager.getInstance();
            }
            else {
                appContext = getActivity();
            }
        }

        if (!(appContext instanceof Activity)) {
            return;
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(appContext).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void processSuccessfulRedemption(String sRewardItemTitle, String sBalanceReward, String sBalanceCreditAmount) {
        Log.i("INFO", "Process Successful Redemption... Reward Item Title [" + sRewardItemTitle + "]");

        // Returns early if the fragment was detached while the request ran. Otherwise the host,
        // which must be a BaseActivity, is asked for new app content with the same source tag the
        // receiver checks. That lets the balance and list refresh when the matching broadcast
        // arrives.
        if (getActivity() == null || context == null) {
            return;
        }

        ((BaseActivity) getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String firstName = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_FIRST_NAME", "");

        // The title is the plain localized congratulations. With a stored first name, it becomes
        // the comma variant followed by the name and "!".
        String title = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CONGRATULATIONS");

        if (! firstName.isEmpty()) {
            title = AppManager.getLocalizedString("com.zenvemex.AllPaws.STRING_CONGRATULATIONS_COMMA") + firstName + "!";
        }

        String displayString = "";
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        // The message is chosen in order: English wallet text, replaced by Italian when
        // languageCode is "it", then replaced by the item text whenever balanceReward is not "Y".
        // So non-balance rewards always get the English item message.
        displayString = "You just added " + sCurrencySymbol + sBalanceCreditAmount + " to your account balance (wallet). Enjoy!";

        if (sLanguageCode.equals("it")) {
            displayString = "Hai appena aggiunto " + sCurrencySymbol + sBalanceCreditAmount + " al saldo del tuo account (Prepagato). Divertiti!";
        }

        if (! sBalanceReward.equals("Y")) {
            displayString = "You just redeemed your " + sRewardItemTitle + ". Enjoy!";
        }

        // context was checked non-null above, so the dialog can be built from it.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(displayString);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
