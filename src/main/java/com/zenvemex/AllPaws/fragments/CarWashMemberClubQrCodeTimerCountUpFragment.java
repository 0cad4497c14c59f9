/*
 * Counts up the time a member has used in a timed bay, from a start time kept in shared
 * preferences under the KEY prefix. The first visit stores the program, plan, vehicle and order
 * reference from the arguments, with the current time. Later visits reuse the stored values. A
 * Runnable on a main-thread Handler redraws the time each second until onDestroyView removes it,
 * and Finished clears the stored timer and opens CarWashMemberClubSummary.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * A member's timed bay after its timer started: the time used, counting up. The running timer is
 * stored so that a check-in comes back here; Finished clears it and returns to the summary.
 */
public class CarWashMemberClubQrCodeTimerCountUpFragment extends Fragment {

    /**
     * Prefix of every preference this screen reads and writes for the running timer.
     */
    static final String KEY = "com.zenvemex.AllPaws.KEY_MEMBER_QR_CODE_TIMER_";

    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so onDestroyView can remove the same Runnable from the handler.
     */
    Runnable tick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_count_up, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onViewCreated...");
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.zenvemex.AllPaws.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The timer runs from the first time this screen shows it.
        if (sharedPreferences.getLong(KEY + "COUNT_UP_TIMESTAMP", 0) == 0) {

            // commit writes before returning, so the read of the start time just below sees the
            // new value.
            sharedPreferences.edit()
                    .putString(KEY + "PROGRAM_ID", (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID"))
                    .putString(KEY + "PROGRAM_NAME", (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME"))
                    .putString(KEY + "PLAN_ID", (String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PLAN_ID"))
                    .putString(KEY + "VEHICLE_ID", (String) parametersMap.get("com.zenvemex.AllPaws.KEY_VEHICLE_ID"))
                    .putString(KEY + "DISCOUNT_CLUB_ORDER_REFERENCE_ID", (String) parametersMap.get("com.zenvemex.AllPaws.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"))
                    .putLong(KEY + "COUNT_UP_TIMESTAMP", System.currentTimeMillis())
                    .commit();

        } // if

        ((TextView) view.findViewById(R.id.text_car_wash_member_club_program_name)).setText(sharedPreferences.getString(KEY + "PROGRAM_NAME", ""));
        final TextView timeUsed = view.findViewById(R.id.text_car_wash_member_club_timer_count_up);
        // Read after the possible write, so both a first and a later visit count from the stored
        // time.
        final long startedAt = sharedPreferences.getLong(KEY + "COUNT_UP_TIMESTAMP", 0);
        tick = new Runnable() {

            @Override
            public void run() {

                // Wall-clock time since the timer started, so it carries across a restart of the device.
                long seconds = Math.max(0, System.currentTimeMillis() - startedAt) / 1000;
                // Minutes are not capped at 59: 125 seconds shows 02:05 and 3725 seconds shows
                // 62:05. Math.max above gives 00:00 if the clock reads earlier than the start.
                timeUsed.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                // Each run posts itself again a second later, so one call keeps the display
                // ticking.
                handler.postDelayed(this, 1000);

            } // run

        };
        // The first run is immediate, so the time shows without waiting a second.
        tick.run();

        view.findViewById(R.id.button_car_wash_member_club_timer_finished).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Resets the timestamp to 0 so the next visit starts a new timer. It also clears
                // TRANSACTION_ID and COUNT_UP_STARTED, which this class does not set.
                sharedPreferences.edit().putString(KEY + "PROGRAM_ID", "").putString(KEY + "PROGRAM_NAME", "").putString(KEY + "PLAN_ID", "")
                        .putString(KEY + "VEHICLE_ID", "").putString(KEY + "DISCOUNT_CLUB_ORDER_REFERENCE_ID", "").putString(KEY + "TRANSACTION_ID", "")
                        .putBoolean(KEY + "COUNT_UP_STARTED", false).putLong(KEY + "COUNT_UP_TIMESTAMP", 0).commit();
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

            } // onClick

        });

    } // onViewCreated

    @Override
    public void onDestroyView() {

        // Stops the ticking before the view goes, so tick no longer sets text on a removed view.
        handler.removeCallbacks(tick);
        super.onDestroyView();

    } // onDestroyView

}
