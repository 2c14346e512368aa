/*
 * Lets the user move one pet to a different member club plan. It reads the pet id and current plan
 * from the argument map and lists every plan from the app content. The Continue button is enabled
 * only while the tapped plan differs from the current one. Continue overwrites the plan keys in
 * the same map with the new plan and hands the map to the billing update screen. The current plan
 * id is copied into a local variable first, so the comparison still holds after the map changes.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetWashMemberClubUpdatePlanFragment extends Fragment {

    Context context;
    ListView listView;
    Button continueButton;

    /**
     * Null until a plan row is tapped; the Continue handler reads it.
     */
    JSONObject selectedPlan = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Either overload may be the one the platform calls, so both hand their argument to
        // onAttachToContext.
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_update_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onViewCreated...");

        // The map holds the pet and its current plan. Continue writes the new plan over the current
        // one, under the keys that the billing update screen reads.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Captured before Continue can overwrite the same key, so every later comparison uses the
        // pet's original plan.
        final String currentPlanId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_update_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
            }
        });

        TextView petDescription = (TextView) view.findViewById(R.id.text_pet_wash_member_club_pet_description);
        // Example: pet id "PET-1" with plan "Basic" shows "PET-1 - Basic".
        petDescription.setText(parametersMap.get("com.jalrevik.MegaWash.KEY_PET_ID") + " - " + parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME"));

        final JSONArray plans = AppManager.getInstance().appContent.optJSONObject("petWashMemberClub").optJSONArray("plans");

        ArrayList<String> planLabels = new ArrayList<String>();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            // Same label format as the plan picker: "Gold - $25 Per Month" from the monthly price
            // "25.00".
            planLabels.add(plan.optString("planName") + " - " + AppManager.getInstance().getCurrencySymbol() + plan.optString("monthlyPrice").replace(".00", "") + " Per Month");
        }

        listView = (ListView) view.findViewById(R.id.listview_pet_wash_membership_plans);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, planLabels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows follow the plans array order, so the position is the plan's index.
                selectedPlan = plans.optJSONObject(position);
                Log.i("INFO", "Selected Plan ID [" + selectedPlan.optString("planId") + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Only a plan other than the pet's current one can be moved to.
                continueButton.setEnabled(!selectedPlan.optString("planId").equals(currentPlanId));
            }
        });

        // Assigned after the list listener is installed; the listener reads this field only on a
        // later tap, by which time it is set.
        continueButton = (Button) view.findViewById(R.id.button_pet_wash_update_plan_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // These overwrite the current plan keys while the pet id stays, so the billing
                // screen receives the pet and its new plan.
                parametersMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID", selectedPlan.optString("planId"));
                parametersMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME", selectedPlan.optString("planName"));
                parametersMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlan.optString("monthlyPrice"));

                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubUpdateBillingStripe", "", false, parametersMap);
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to its host.
        context = null;
    }
}
