/*
 * Shows the fleet programs of the service chosen on an earlier screen, filtered by the
 * restrictions answer in the arguments map. The programs and programNames fields are rebuilt
 * together in onViewCreated and share positions, so a tapped row maps straight to its program
 * JSON. A tap copies that program's id, name, charges, posType and barcode settings into the same
 * arguments map and hands it on. An activationMethod of qrcodeautomatic opens
 * CarWashFleetQrCodeAutomatic; any other value, a missing one included, opens
 * CarWashFleetWashCode.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashFleetSelectProgramFragment extends Fragment
{
    // Data (JSON) and Data Structures
    ArrayList<JSONObject> programs = new ArrayList<JSONObject>();
    /**
     * Kept in the same order and length as programs; the adapter shows these names.
     */
    ArrayList<String> programNames = new ArrayList<String>();

    // Other
    Context context;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onAttach(Context)...");

        // Record the Context
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity parentActivity)
    {
        super.onAttach(parentActivity);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onAttach(Activity)...");

        // Record the Context
        onAttachToContext(parentActivity);
    }

    private void onAttachToContext(Context context)
    {
        // Record the Context
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreateView...");

        // Inflate the Fragment Layout
        View fragmentView = layoutInflater.inflate(R.layout.fragment_car_wash_fleet_select_program, viewGroup, false);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onViewCreated...");

        // Retrieve Bundle of Parameters Passed to Fragment
        HashMap parametersHashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments map must exist. The service id and restrictions flag may be absent; with a
        // null service id, no program matches.
        String selectedServiceId = (String) parametersHashMap.get("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID");

        // Are the Car Wash Services Restricted?
        String hasRestrictions = (String) parametersHashMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS");

        // The Driver's Fleet Programs of the Selected Service (only those allowing Restrictions if Restricted)
        JSONArray jsonFleetPrograms = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optJSONArray("programs");
        // Cleared first because the fields outlive the view, so a second onViewCreated would
        // otherwise list every program twice.
        programs.clear();
        programNames.clear();
        for (int index = 0; index < jsonFleetPrograms.length(); index++)
        {
            JSONObject jsonFleetProgram = jsonFleetPrograms.optJSONObject(index);
            // With hasRestrictions Y, only programs whose allowRestrictions is Y pass; with any
            // other value, null included, every program passes. A program must also match the
            // selected service.
            boolean allowed = ("Y".equals(hasRestrictions) == false) || (jsonFleetProgram.optString("allowRestrictions").equals("Y"));
            if ((jsonFleetProgram.optString("serviceId").equals(selectedServiceId)) && (allowed))
            {
                programs.add(jsonFleetProgram);
                programNames.add(jsonFleetProgram.optString("programName"));
            }
        }

        // Set Question Text for Fragment
        TextView questionTextView = (TextView) fragmentView.findViewById(R.id.text_car_wash_fleet_program_question);
        // The same question string that the member club check-in screen uses.
        questionTextView.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION"));

        // Initialize ListView of Car Wash Programs
        ListView listView = (ListView) fragmentView.findViewById(R.id.listview_car_wash_fleet_programs);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, programNames));

        // Handle Click Events on Program Rows
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes programs directly because programNames was filled in the same
                // loop.
                JSONObject program = programs.get(position);
                Log.i("INFO", "Selected Program... ID [" + program.optString("programId") + "]");

                // Play Sound Effect
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Update HashMap (Key-Value Pairs Next Fragment)
                HashMap parametersHashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // The map from this fragment's arguments is extended rather than replaced, so keys
                // set earlier, such as the service id and restrictions flag, travel on with the
                // program's values.
                parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
                parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
                // optString stores an empty string for any key the program lacks, so every one of
                // these keys is present in the map passed on.
                parametersHashMap.put("com.jalrevik.MegaWash.KEY_TIME_CHARGE", program.optString("timeCharge"));
                parametersHashMap.put("com.jalrevik.MegaWash.KEY_PRE_AUTHORIZATION_AMOUNT", program.optString("preAuthorizationAmount"));
                parametersHashMap.put("com.jalrevik.MegaWash.KEY_POS_TYPE", program.optString("posType"));
                parametersHashMap.put("com.jalrevik.MegaWash.KEY_BARCODE_TYPE", program.optString("barcodeType"));
                parametersHashMap.put("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH", program.optString("barcodePercentWidth"));

                // Display the Next Fragment based on the Activation Method of the Selected Program
                if (program.optString("activationMethod").equals("qrcodeautomatic"))
                {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "" /* No Transition Text Specified */, false, parametersHashMap);
                }
                else
                {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "" /* No Transition Text Specified */, false, parametersHashMap);
                }
            }
        });
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onDetach...");

        // The context is dropped after detach so the fragment no longer holds the activity; only
        // the adapter built in onViewCreated used it.
        super.onDetach();

        // Remove the Context
        context = null;
    }
}
