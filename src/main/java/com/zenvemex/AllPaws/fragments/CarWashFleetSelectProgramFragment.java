/*
 * Lists the fleet account's programs from the app content and sends a tapped program on; when the
 * restrictions answer was Y, programs with accessoriesAllowed N are hidden. Two lists are built
 * side by side, the JSON programs and their names, and the row position indexes both. A program
 * with activation timer opens CarWashFleetQrCodeTimer with its id, name and POS type. Any other
 * program also carries its service, barcode and pre-authorization fields to CarWashFleetWashCode.
 */
package com.zenvemex.AllPaws.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvemex.AllPaws.R;
import com.zenvemex.AllPaws.activities.TabsActivity;
import com.zenvemex.AllPaws.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The programs of the driver's fleet account; a vehicle with accessories is offered only the
 * programs that allow them. A timed program leads to its QR code timer, any other to its wash code.
 */
public class CarWashFleetSelectProgramFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_car_wash_fleet_select_program, container, false);

    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onViewCreated...");
        HashMap<String, String> answers = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Only an answer of exactly Y counts. A missing answer gives false, since equals is called
        // on the literal.
        boolean hasRestrictions = "Y".equals(answers.get("com.zenvemex.AllPaws.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS"));

        // programs and names must stay in the same order, because the click handler looks up
        // programs by the row position in names.
        final ArrayList<JSONObject> programs = new ArrayList<JSONObject>();
        ArrayList<String> names = new ArrayList<String>();
        JSONArray fleetPrograms = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optJSONArray("programs");
        for (int x = 0; fleetPrograms != null && x < fleetPrograms.length(); x++) {

            JSONObject program = fleetPrograms.optJSONObject(x);
            // Without restrictions every program is kept. With them, only a value of exactly N
            // drops a program, so one with no accessoriesAllowed field (empty string) stays
            // listed.
            if (!hasRestrictions || !program.optString("accessoriesAllowed").equals("N")) {

                programs.add(program);
                names.add(program.optString("programName"));

            } // if

        } // for

        ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_fleet_programs);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Position 2 in the list is programs.get(2), the third program that passed the
                // filter.
                JSONObject program = programs.get(position);
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
                parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
                parameters.put("com.zenvemex.AllPaws.KEY_POS_TYPE", program.optString("posType"));

                if (program.optString("activation").equals("timer")) {

                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeTimer", "", false, parameters);
                    // A timed program leaves with only the three fields above.
                    return;

                } // if

                parameters.put("com.zenvemex.AllPaws.KEY_SELECTED_SERVICE_ID", program.optString("serviceId"));
                // Barcode type and width fall back to code39 and 0.9. The pre-authorization amount
                // is an empty string when absent.
                parameters.put("com.zenvemex.AllPaws.KEY_BARCODE_TYPE", program.optString("barcodeType", "code39"));
                parameters.put("com.zenvemex.AllPaws.KEY_BARCODE_PERCENT_WIDTH", program.optString("barcodePercentWidth", "0.9"));
                parameters.put("com.zenvemex.AllPaws.KEY_PRE_AUTHORIZATION_AMOUNT", program.optString("preAuthorizationAmount"));
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, parameters);

            } // onItemClick

        });

    } // onViewCreated

}
