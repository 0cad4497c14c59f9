package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;

/**
 * The plainest check-in at the chosen car wash: a title, what the user checks in with, the car
 * wash's name and a Check In button that opens the next screen with its parameters.
 */
public abstract class CheckInLinkFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_check_in_link, container, false);

    } // onCreateView

    /** The parameters the next screen reads, made when the user checks in. */
    abstract HashMap<String, String> checkInParameters();

    void showCheckIn(View view, String title, String checkInWith, final String nextFragmentId) {

        ((TextView) view.findViewById(R.id.top_toolbar_check_in_link_title)).setText(title);
        ((TextView) view.findViewById(R.id.text_check_in_link_message)).setText(checkInWith + "\n\n" + AppManager.getInstance().getFavoriteLocationName());
        view.findViewById(R.id.button_check_in_link).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment(nextFragmentId, "", false, checkInParameters());

            } // onClick

        });

    } // showCheckIn

}
