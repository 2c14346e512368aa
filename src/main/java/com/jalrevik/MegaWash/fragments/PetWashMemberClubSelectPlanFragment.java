/*
 * Lists the member club plans from the app content. When one is tapped, it records that plan in
 * the argument map and moves on to the billing screen. The map arrives through the fragment
 * arguments and is changed in place, so the opening screen's entries and the chosen plan travel
 * together to billing. Each row's position equals its plan's index in the plans array, because the
 * labels are built in array order, and the click handler relies on that to look the plan up again.
 * The back button returns to whichever screen the map names.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetWashMemberClubSelectPlanFragment extends Fragment {

    /**
     * Stored on attach and cleared on detach; onViewCreated builds the list adapter from it
     * between those two points.
     */
    Context context;
    ListView listView;

    /**
     * Either overload may be the one the platform calls, so both hand their argument to
     * onAttachToContext.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_select_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onViewCreated...");

        // The map names the screen that opened this one. The chosen plan is written into it, and the
        // billing screen hands the same map back here when its back button is pressed.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_select_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment(parametersMap.get("com.jalrevik.MegaWash.KEY_PREVIOUS_FRAGMENT_ID"), "", false, null);
            }
        });

        // Both lookups use the opt methods, which return null for a missing key instead of
        // throwing.
        final JSONObject petWashMemberClub = AppManager.getInstance().appContent.optJSONObject("petWashMemberClub");
        final JSONArray plans = petWashMemberClub.optJSONArray("plans");

        // One row per plan, for example "Pet Wash Basic - $19 Per Month"
        ArrayList<String> planLabels = new ArrayList<String>();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            // Example: planName "Gold", monthlyPrice "25.00" and symbol "$" give "Gold - $25 Per
            // Month"; a price of "25.50" contains no ".00" and keeps its cents.
            planLabels.add(plan.optString("planName") + " - " + AppManager.getInstance().getCurrencySymbol() + plan.optString("monthlyPrice").replace(".00", "") + " Per Month");
        }

        listView = (ListView) view.findViewById(R.id.listview_pet_wash_membership_plans);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, planLabels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes plans directly, since planLabels was filled in the same
                // order.
                JSONObject plan = plans.optJSONObject(position);
                Log.i("INFO", "Selected Plan ID [" + plan.optString("planId") + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // These puts overwrite any plan left in the map by an earlier pick, so going back
                // from billing and choosing again replaces the choice.
                parametersMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID", plan.optString("planId"));
                parametersMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME", plan.optString("planName"));
                parametersMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_MONTHLY_PRICE", plan.optString("monthlyPrice"));
                // Any pet already on a plan makes the new plan a discounted one.
                parametersMap.put("com.jalrevik.MegaWash.KEY_DISCOUNTED_PLANS", petWashMemberClub.optJSONArray("pets").length() > 0 ? "Y" : "N");

                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubAddBillingStripe", "", false, parametersMap);
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to its host.
        context = null;
    }
}
