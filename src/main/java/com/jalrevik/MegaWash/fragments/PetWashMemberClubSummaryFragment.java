/*
 * Shows the member's pets with their plans and, for a checked pet, lets the user change its plan
 * or start a wash at a listed machine. On view creation it asks the activity to reload the app
 * content under its own source tag. A broadcast receiver, live from onStart to onStop, then calls
 * refreshView. That method rebuilds both lists from the fresh content and replaces the pets and
 * machines arrays that the click handlers index into. Add Pet, Change Plan and machine taps each
 * build a string map for the next screen and pass it to the activity's displayFragment.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetWashMemberClubSummaryFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; refreshView builds both adapters with it.
     */
    Context context;
    /**
     * Created anew in each onStart, so onStop always unregisters the instance registered last.
     */
    BroadcastReceiver broadcastReceiver;
    TextView infoMessage;
    ListView petsListView;
    ListView machinesListView;
    Button changePlanButton;

    /**
     * Empty until the first refresh; until then neither list has an adapter, so there are no rows
     * to tap.
     */
    JSONArray pets = new JSONArray();
    JSONArray machines = new JSONArray();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onViewCreated...");

        infoMessage = (TextView) view.findViewById(R.id.text_pet_wash_member_club_info_message);
        petsListView = (ListView) view.findViewById(R.id.listview_pets_plans);
        machinesListView = (ListView) view.findViewById(R.id.listview_pet_wash_nayax_machines);

        Button addPetButton = (Button) view.findViewById(R.id.button_add_pet_plan);
        addPetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ADD PET");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // A fresh map naming this screen as the previous one, so the plan picker's back
                // button returns here.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("com.jalrevik.MegaWash.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClubSummary");
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, params);
            }
        });

        // Change Plan and the machines act on the pet checked in the list; they show only once
        // there is a pet to check.
        changePlanButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_change_plan);
        changePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CHANGE PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The checked row's position is also the pet's index in pets, since refreshView
                // adds labels in array order.
                JSONObject pet = pets.optJSONObject(petsListView.getCheckedItemPosition());
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("com.jalrevik.MegaWash.KEY_PET_ID", pet.optString("petId"));
                params.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID", pet.optString("planId"));
                params.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME", pet.optString("planName"));
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubUpdatePlan", "", false, params);
            }
        });

        // Each row is one machine; its position indexes machines.
        machinesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.i("INFO", "Pressed START at Nayax Machine [" + machines.optString(position) + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Machine rows exist only when at least one pet exists, and refreshView checks the
                // first pet. A machine tap therefore has a checked pet unless the user has changed
                // the check.
                JSONObject pet = pets.optJSONObject(petsListView.getCheckedItemPosition());
                // One program from the content applies to every machine; only the machine id
                // differs between rows.
                JSONObject program = AppManager.getInstance().appContent.optJSONObject("petWashMemberClub").optJSONObject("program");
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
                params.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
                params.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_PRICE", program.optString("price"));
                params.put("com.jalrevik.MegaWash.KEY_NAYAX_MACHINE_ID", machines.optString(position));
                params.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID", pet.optString("planId"));
                params.put("com.jalrevik.MegaWash.KEY_PET_ID", pet.optString("petId"));
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubNayax", "", false, params);
            }
        });

        // Pets and plans change with every purchase and plan change, so they are listed from
        // freshly loaded app content; the receiver calls refreshView once it arrives.
        infoMessage.setText("Loading...");
        ((BaseActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_PET_WASH_MEMBER_CLUB_SUMMARY_REFRESH");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStart...");
        // Registering here and unregistering in onStop means refreshView runs only while this
        // fragment is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new PetWashMemberClubSummaryFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStop...");
        // Unregisters the receiver created in the matching onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Called only from the receiver after the content reload it asked for; it reads the member
     * club section again from AppManager.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        JSONObject petWashMemberClub = AppManager.getInstance().appContent.optJSONObject("petWashMemberClub");
        // These replace the arrays the click handlers use, so list positions and array indexes
        // stay in step after each refresh.
        pets = petWashMemberClub.optJSONArray("pets");
        machines = petWashMemberClub.optJSONArray("nayaxMachines");

        // One row per pet, for example "PET-1 - Pet Wash Basic"; one Start row per machine
        ArrayList<String> petLabels = new ArrayList<String>();
        for (int i = 0; i < pets.length(); i++) {
            petLabels.add(pets.optJSONObject(i).optString("petId") + " - " + pets.optJSONObject(i).optString("planName"));
        }
        ArrayList<String> machineLabels = new ArrayList<String>();
        // The pets check stops the loop at once when there are no pets. Example: two machines and
        // zero pets give an empty machine list, "No Pets" and a hidden Change Plan button.
        for (int i = 0; i < machines.length() && pets.length() > 0; i++) {
            machineLabels.add("Start at " + machines.optString(i));
        }

        // New adapters on each refresh drop the old rows, so a pet removed on the server
        // disappears here.
        petsListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, petLabels));
        machinesListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, machineLabels));

        // The first pet is checked to begin with; tapping another pet checks that one instead.
        if (pets.length() > 0) {
            petsListView.setItemChecked(0, true);
        }
        infoMessage.setText(pets.length() > 0 ? "" : "No Pets");
        changePlanButton.setVisibility(pets.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives every content broadcast and filters on the source extra before calling back into
     * the fragment it was given.
     */
    public class PetWashMemberClubSummaryFragmentReceiver extends BroadcastReceiver {

        private PetWashMemberClubSummaryFragment fragment = null;

        /**
         * The fragment to refresh is passed in explicitly and kept for the receiver's lifetime.
         */
        public PetWashMemberClubSummaryFragmentReceiver(PetWashMemberClubSummaryFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "PetWashMemberClubSummaryFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the refresh this fragment asked for; other content loads share the action.
            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED")
                    && intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE").equals("com.jalrevik.MegaWash.SOURCE_PET_WASH_MEMBER_CLUB_SUMMARY_REFRESH")) {
                // Rebuilds the lists from the content that has just been stored in AppManager.
                fragment.refreshView();
            }
        }
    }
}
