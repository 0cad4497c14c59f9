/*
 * Shows the selected program's name and, on the scan button, opens
 * CarWashMemberClubQrCodeTimerScan with the same parameter map it received.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;

import java.util.HashMap;

/**
 * A member's wash in a timed bay: the chosen program and a button to scan the bay's QR code, which
 * opens CarWashMemberClubQrCodeTimerScan with the parameters that came here.
 */
public class CarWashMemberClubQrCodeTimerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must hold the program name text and the scan button looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onViewCreated...");
        // final so the click listener can pass on the very map this screen received.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ((TextView) view.findViewById(R.id.text_car_wash_member_club_program_name)).setText((String) parametersMap.get("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME"));

        view.findViewById(R.id.button_car_wash_member_club_scan_qr_code).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The scan screen gets the same map, so every key that came here reaches it, not
                // just the program name.
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, parametersMap);

            } // onClick

        });

    } // onViewCreated

}
