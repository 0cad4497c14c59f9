/*
 * Shows the events held in the shared app content as a list and lets the user register for any of
 * them. onViewCreated loads a background image, blurred unless the style flag says otherwise, and
 * sets up the toolbar. It then builds the list through refreshEventsList and finishes any
 * registration that was saved before login. Tapping Register opens a confirmation, then
 * registerForEventVerification either posts the registration at once or saves the event ID and
 * opens the account screens. A successful post asks the activity to fetch the app content again,
 * and the receiver that is live between onStart and onStop rebuilds the list when that broadcast
 * arrives.
 */
package com.zenvemex.AllPaws.fragments;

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
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsFragment extends Fragment
{
    /**
     * Set by the onAttach overloads and nulled in onDetach. The adapter and both alert methods
     * build from it, and the Volley callbacks test it for null so they build no alert after the
     * fragment detaches.
     */
    Context context;
    /**
     * A new receiver is made in each onStart and unregistered in onStop, so broadcasts only reach
     * the fragment while it is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Looked up in onViewCreated; the Picasso callback sets the loaded background on it.
     */
    FrameLayout frameLayout;
    ListView listView;
    /**
     * Backing list shared with the adapter. refreshEventsList clears and refills this same list,
     * then wraps it in a new adapter.
     */
    ArrayList<EventItem> events = new ArrayList<EventItem>();
    EventArrayAdapter eventArrayAdapter;

    /**
     * Both overloads forward to onAttachToContext, so the context is stored whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside EventsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside EventsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.i("INFO", "Inside EventsFragment onStart...");

        // Only the app-content-received action is accepted here; the receiver then filters on the
        // source extra.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new EventsFragmentReceiver(this);

        // Registered on the host activity, so it must be unregistered on the same activity. onStop
        // does this, giving one unregistration for each registration.
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i("INFO", "Inside EventsFragment onStop...");

        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside EventsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside EventsFragment onCreateView...");

        // The view is not attached to the container here; the framework attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside EventsFragment onViewCreated...");

        try
        {
            // getJSONObject and getString throw JSONException when styles or this key is missing.
            // That jumps to the catch below and skips the toolbar, the list and the pending
            // registration.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only serves as a Picasso target so
            // its drawable can be reused as the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_events_container);

            // Load the background image into the specified image view using Picasso.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // optString yields an empty string when the key is absent. Blurring therefore
                    // happens when the flag is missing or exactly "Y", and any other value leaves
                    // the image unblurred.
                    String blurring = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if(blurring.isEmpty() || (!blurring.isEmpty() && blurring.equals("Y")))
                    {
                        try
                        {
                            // Scale down the bitmap to save memory, it'll be blurred and scaled back up below.
                            ImageView src = backgroundImage;
                            // Reads the bitmap Picasso put into the off-screen view; the drawable
                            // is cast to BitmapDrawable to reach it.
                            Bitmap srcBitmap = ((BitmapDrawable)src.getDrawable()).getBitmap();
                            // Each side is cut to a quarter before blurring. For example,
                            // 1080x1920 becomes 270x480, is blurred at that size, and is then
                            // scaled back to 1080x1920.
                            int length = (int) (srcBitmap.getWidth() * 0.25);
                            int width = (int) (srcBitmap.getHeight() * 0.25);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, length, width, false);

                            // Blur the scaled-down background image.
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                            // Scale the blurred image back up to its original size.
                            int newLength = (int) (blurredBitmap.getWidth() * 4.0);
                            // Truncation in the quarter step is not undone. A side of 1001 becomes
                            // 250 and then 1000, so the result can be a few pixels smaller than
                            // the source.
                            int newHeight = (int) (blurredBitmap.getHeight() * 4.0);
                            Bitmap finalBlurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, newLength, newHeight, false);

                            ImageView mImageView = backgroundImage;
                            // The same off-screen view is reused so its drawable now wraps the
                            // blurred bitmap that setBackground receives.
                            mImageView.setImageBitmap(finalBlurredBitmap);

                            // Place the blurred background on the frame layout.
                            frameLayout.setBackground(mImageView.getDrawable());
                        }
                        catch(OutOfMemoryError error)
                        {
                            // Only OutOfMemoryError is caught here; the fallback uses the
                            // unblurred drawable that Picasso loaded.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                            // If there wasn't enough memory to blur the background do it without blurring it.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                    {
                        // No blurring was defined, so just place the background image on the frame layout.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError()
                {
                    // On failure no background is set, so the frame keeps whatever its layout
                    // defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView titleTextView = (TextView)view.findViewById(R.id.top_toolbar_events_title);
            // Needs fragment arguments to be present; the title comes from MENU_ITEM_TITLE.
            titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView)view.findViewById(R.id.img_events_back_button);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed BACK");
                    // Back always goes to the "More" fragment with no arguments, whichever screen
                    // opened this one.
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Only display the back button if the originating fragment has indicated that one should be included.
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // GONE also removes the button's space from the toolbar layout.
            backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

            listView = (ListView)view.findViewById(R.id.listview_events);
            // listView must be assigned before this call, because refreshEventsList sets the
            // adapter on it.
            refreshEventsList();
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // An empty string, the default, means no registration is pending.
            String registrationEventId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_PENDING_REGISTRATION_EVENT_ID", "");
            // Resumes a registration that registerForEventVerification saved while the user was
            // logged out. It runs only once the login flag is set.
            if(sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false) && !registrationEventId.isEmpty())
            {
                registerForEvent(registrationEventId);

                // Clear the pending registration event ID.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The ID is cleared as soon as the request is queued, not when it succeeds, so a
                // failed registration is not retried the next time the view is created. commit
                // writes synchronously.
                editor.putString("com.zenvemex.AllPaws.KEY_PENDING_REGISTRATION_EVENT_ID", "");
                editor.commit();
            }
        }
        catch(JSONException je)
        {
            // Only the JSON lookups above lead here; the background request may already have been
            // started by then.
            Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside EventsFragment onDetach...");

        super.onDetach();
        // Nulled after super so the pending Volley callbacks can tell that the fragment has
        // detached.
        context = null;
    }

    /**
     * Gates registration on login. A logged-in user is registered at once. Otherwise the ID is
     * saved and the account overview opens, given this fragment's ID, title and back-button flag
     * under pre-login keys along with the texts the account screens show.
     */
    private void registerForEventVerification(String eventId)
    {
        Log.i("INFO", "Register for Event Verification... Event ID [" + eventId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        if(sharedPreferences.getBoolean("com.zenvemex.AllPaws.KEY_USER_LOGGED_IN", false))
        {
            registerForEvent(eventId);
        }
        else
        {
            // Store the event ID for registration after login...
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Only one pending ID is kept, so a later tap while logged out replaces an earlier
            // one.
            editor.putString("com.zenvemex.AllPaws.KEY_PENDING_REGISTRATION_EVENT_ID", eventId);
            editor.commit();

            // Navigate to the Account Overview (Pre-Login) View.
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            HashMap<String, String> argsMap = new HashMap<String, String>();
            argsMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            argsMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The boolean is flattened to "Y" or "N" because the argument map holds only strings.
            argsMap.put("com.zenvemex.AllPaws.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
            argsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_TITLE", "Event Registration");
            argsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Signing up for our events is simple\nusing our app, and we will also send\nyou a reminder the day before.");
            argsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Event Sign Up");
            argsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\ncan add you to the attendee list.");
            argsMap.put("com.zenvemex.AllPaws.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto register for events.");
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, argsMap);
        }
    }

    /**
     * Posts the registration to the web service and reports the outcome in an alert. Both alerts
     * are built from context, so a response that arrives after the fragment detaches is dropped.
     */
    public void registerForEvent(final String eventId)
    {
        Log.i("INFO", "Register for Event... Event ID [" + eventId + "]");

        // Email and location default to empty strings when absent and are sent as they are.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.zenvemex.AllPaws.KEY_LOCATION_ID", "");

        // Register for the event by contacting the backend web service.
        String registerForEventUrl = "https://www.backend.example/ws/mobile/registerevent.php";
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", emailAddress);
        postParams.put("eventid", eventId);
        postParams.put("locationid", locationId);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Register for Event) = [" + response.toString() + "]");

                // The activity is needed for the TabsActivity cast below and the context for the
                // alerts. If either is gone, the response is only logged.
                if(getActivity() == null || context == null)
                {
                    return;
                }

                try
                {
                    // getBoolean and getString throw if the keys are missing or of the wrong type,
                    // and the catch then shows the generic alert.
                    boolean error = response.getBoolean("error");
                    if(error)
                    {
                        String errorMessage = response.getString("errorMessage");
                        displayEventRegistrationErrorAlert("Error", errorMessage);
                    }
                    else
                    {
                        // Refresh app content so the event is marked as registered.
                        ((TabsActivity)getActivity()).getAppContent("com.zenvemex.AllPaws.SOURCE_EVENTS_REFRESH");
                        displayEventRegistrationSuccessAlert();
                    }
                }
                catch(JSONException je)
                {
                    Log.i("INFO", "Error Parsing JSON (Register for Event)... Message [" + je.getMessage() + "]");
                    displayEventRegistrationErrorAlert("Oops!", "An error occurred while trying to register you for this event, please try again or contact our support team.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Register for Event)... Error Message [" + error.getMessage() + "]");

                // Only the context is checked, because this path shows an alert and never touches
                // the activity.
                if(context == null)
                {
                    return;
                }
                displayEventRegistrationErrorAlert("Oops!", "An error occurred while trying to register you for this event, please try again or contact our support team.");
            }
        };
        // With a non-null body and no method given, Volley's JsonObjectRequest sends a POST. The
        // parameters therefore go as a JSON body, not as form fields.
        JsonObjectRequest stringRequest = new JsonObjectRequest(registerForEventUrl, new JSONObject(postParams), successListener, errorListener);
        // Caching is off so that every registration reaches the server.
        stringRequest.setShouldCache(false);
        // The request runs asynchronously; Volley calls the listeners above on the main thread.
        AppManager.getInstance().httpRequestQueue.add(stringRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + registerForEventUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

    private void displayEventRegistrationErrorAlert(String title, String message)
    {
        Log.i("INFO", "Display Event Registration Error Alert... Title [" + title + "], Message [" + message + "]");

        // Builds from the fragment's context field, which the response listeners check before
        // calling in.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void displayEventRegistrationSuccessAlert()
    {
        Log.i("INFO", "Display Event Registration Success Alert...");

        // Like the error alert, this depends on the context field being non-null when the response
        // arrives.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Registration Successful");
        dialog.setMessage("Thank you for signing up! You've been added to the attendee list, and we look forward to seeing you there!");

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds the rows from the current app content. It expects appContent to hold an "events"
     * array and listView to be set already.
     */
    private void refreshEventsList()
    {
        Log.i("INFO", "Refresh Events List...");

        events.clear();

        JSONArray eventsArray = AppManager.getInstance().appContent.optJSONArray("events");
        for(int idx = 0; idx < eventsArray.length(); idx++)
        {
            // optString returns an empty string for a missing key and the text "null" for a JSON
            // null. The adapter checks for that text.
            JSONObject eventsItemJsonObject = eventsArray.optJSONObject(idx);
            events.add(
                    new EventItem(eventsItemJsonObject.optString("id"),
                                    eventsItemJsonObject.optString("title"),
                                    eventsItemJsonObject.optString("description"),
                                    eventsItemJsonObject.optString("imageUrl"),
                                    eventsItemJsonObject.optString("startDateTimeUTC"),
                                    eventsItemJsonObject.optString("registered")));
        }

        // A new adapter is made on each refresh over the same events list and set on the list
        // view, which then draws the new rows.
        eventArrayAdapter = new EventArrayAdapter(context, R.layout.list_row_event_item, events);
        listView.setAdapter(eventArrayAdapter);
        eventArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment explicitly and calls refreshEventsList on it when content fetched for the
     * events refresh arrives.
     */
    public class EventsFragmentReceiver extends BroadcastReceiver
    {
        private EventsFragment fragment = null;

        public EventsFragmentReceiver(EventsFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "EventsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if(intent.getAction().equals("com.zenvemex.AllPaws.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                // The intent must carry extras with a SOURCE string. Any other source leaves the
                // list as it is.
                String source = intent.getExtras().getString("com.zenvemex.AllPaws.SOURCE");
                if(source.equals("com.zenvemex.AllPaws.SOURCE_EVENTS_REFRESH"))
                {
                    fragment.refreshEventsList();
                }
            }
        }
    }

    /**
     * Builds each event row from an EventItem, wiring the image, description, start time and a
     * Register button that leads into registerForEventVerification.
     */
    public class EventArrayAdapter extends ArrayAdapter<EventItem>
    {
        private final Context context;
        private final int resourceId;
        private final List<EventItem> values;

        public EventArrayAdapter(Context context, int resource, List<EventItem> values)
        {
            super(context, resource, values);

            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored. Each row therefore
            // starts without listeners or leftover visibility from an earlier event.
            final View rowView = inflater.inflate(resourceId, parent, false);

            // Grab the values from this row's view (adapter).
            EventItem currentEventItem = values.get(position);
            final String sEventId = currentEventItem.getId();
            String title = currentEventItem.getTitle();
            // A JSON null reaches here as the text "null" and is treated like a missing value, so
            // the view is hidden. The same holds for the image URL.
            String description = "null".equals(currentEventItem.getDescription()) || currentEventItem.getDescription() == null ? null : currentEventItem.getDescription();
            String imageUrl = "null".equals(currentEventItem.getImageUrl()) || currentEventItem.getImageUrl() == null ? null : currentEventItem.getImageUrl();
            String startDateTimeUTC = currentEventItem.getStartDateTimeUTC();
            String registered = currentEventItem.getRegistered();

            // Set the title.
            TextView titleTextView = (TextView)rowView.findViewById(R.id.text_event_title);
            titleTextView.setText(title);

            // Download and load the image into the image view if one was defined.
            final ImageView eventImageView = (ImageView)rowView.findViewById(R.id.img_event_icon);
            if(imageUrl != null)
            {
                eventImageView.setVisibility(View.VISIBLE);
                eventImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Rounds the image corners by 5dp without making it oval; Picasso applies this
                // after loading.
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();
                Picasso
                        .with(context)
                        .load(imageUrl)
                        .transform(transformation)
                        .into(eventImageView);
            }
            else
            {
                eventImageView.setVisibility(View.GONE);
            }

            // Display the description if one was defined.
            TextView descriptionTextView = (TextView)rowView.findViewById(R.id.text_event_description);
            if(description != null)
            {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(description);
            }
            else
            {
                descriptionTextView.setVisibility(View.GONE);
            }

            // Display the start date and time for this event.
            TextView eventDateTimeTextView = (TextView)rowView.findViewById(R.id.text_event_start_date_time);
            // Shows the day, the full month name, the year, "at", and a 12-hour time with AM/PM,
            // in the device's default time zone and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy 'at' h:mm a");
            // The start value is read as milliseconds since the epoch. Long.valueOf throws
            // NumberFormatException unless it is all decimal digits.
            Date date = new Date(Long.valueOf(startDateTimeUTC));
            eventDateTimeTextView.setText("Starts on " + sdf.format(date));

            // Display the registration button, and mark as completed if the current user has already registered for this event.
            Button registerButton = (Button)rowView.findViewById(R.id.button_event_register);
            // Only the exact value "Y" counts as registered; any other value shows an active
            // Register button.
            if("Y".equals(registered))
            {
                registerButton.setText("You've Registered!");
                registerButton.setEnabled(false);
                registerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_event_register_complete));
            }
            else
            {
                registerButton.setText("Register");
                registerButton.setEnabled(true);
                registerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_event_register));
                // The click listener is set only in this branch, so a registered row's disabled
                // button has none.
                registerButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed REGISTER!");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("Please Confirm");
                        dialog.setMessage("Would you like to register for this event?");

                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Do nothing...
                                dialog.dismiss();
                            }
                        });

                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                                // sEventId is final so this nested listener can capture it from
                                // getView.
                                registerForEventVerification(sEventId);
                            }
                        });
                        dialog.show();
                    }
                });
            }

            // Once the row is laid out, size the image to a quarter of the row width.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            if(eventImageView.getVisibility() == View.VISIBLE)
                            {
                                // For example, a 1080-pixel-wide row gives a 270x270 image. Rows
                                // whose image is GONE are left as they are.
                                int eventImageSize = (int) (rowView.getWidth() * 0.25);
                                Log.i("INFO", "Setting Image Dimensions... Width [" + eventImageSize + "], Height [" + eventImageSize + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                                eventImageView.getLayoutParams().width = eventImageSize;
                                eventImageView.getLayoutParams().height = eventImageSize;
                            }

                            // Removed on its first call, whether or not the image was resized, so
                            // each row is sized only once.
                            rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            return rowView;
        }
    }

    /**
     * Holds one event's fields as the strings read from the JSON. registered is "Y" for a
     * signed-up event, and the start time is epoch milliseconds in text form.
     */
    public class EventItem
    {
        private String id;
        private String title;
        private String description;
        private String imageUrl;
        private String startDateTimeUTC;
        private String registered;

        public EventItem(String id, String title, String description, String imageUrl, String startDateTimeUTC, String registered)
        {
            this.id = id;
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.startDateTimeUTC = startDateTimeUTC;
            this.registered = registered;
        }

        public String getId() { return id; }

        public String getTitle() { return title; }

        public String getDescription() { return description; }

        public String getImageUrl() { return imageUrl; }

        public String getStartDateTimeUTC() { return startDateTimeUTC; }

        public String getRegistered() { return registered; }
    }
}
