package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The wash club's question to a new member: is there a wash club tag on the windshield already?
 * Yes opens CarWashMemberClubRfidTagEntry to link that membership; No goes on to the next step of
 * joining (the plate question when the club asks it, else the plan choice).
 */
public class CarWashMemberClubRfidQuestionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_car_wash_member_club_rfid_question, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onViewCreated...");
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        view.findViewById(R.id.button_car_wash_member_club_rfid_question_yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidTagEntry", "", false, parametersMap);

            } // onClick

        });

        view.findViewById(R.id.button_car_wash_member_club_rfid_question_no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                JSONObject membership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
                String nextFragmentId = "CarWashMemberClubSelectPlan";
                if (membership.optString("washClubLprQuestionEnabled").equals("Y")) { nextFragmentId = "CarWashMemberClubLprQuestion"; }
                else if (membership.optInt("planGroupCount") > 1) { nextFragmentId = "CarWashMemberClubSelectPlanGroup"; }
                ((TabsActivity) getActivity()).displayFragment(nextFragmentId, "", false, parametersMap);

            } // onClick

        });

    } // onViewCreated

}
