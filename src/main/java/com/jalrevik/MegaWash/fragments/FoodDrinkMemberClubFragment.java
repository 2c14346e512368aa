/*
 * Lists the signed-in user's food and drink club plans and opens the cancel screen for a plan
 * whose status is active. After the login check, onViewCreated binds the list and asks the host
 * activity to reload the app content, tagging the request with a source string. The receiver is
 * registered in onStart and unregistered in onStop. It listens for the content-received broadcast
 * and, only for this fragment's tag, calls refreshView. refreshView copies foodDrinkPlans from the
 * app content singleton into plans and rebuilds the rows, and the click handler indexes plans by
 * row position.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodDrinkMemberClubFragment extends Fragment {

    Context context;
    /**
     * A new receiver is created on each onStart and kept here, so onStop unregisters the same
     * instance it registered.
     */
    BroadcastReceiver broadcastReceiver;
    TextView infoMessage;
    ListView listView;

    /**
     * Starts empty and is replaced by refreshView. Rows are built from it in order, so a row
     * position is an index into it.
     */
    JSONArray plans = new JSONArray();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * The Activity overload is deprecated but kept so older platform versions, which call only
     * this one, still set the context.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_food_drink_member_club, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onViewCreated...");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean bUserLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

        String sPreLoginFragmentIdentifier = getArguments().getString("FRAGMENT_ID");
        // Declared final because the click handler below captures it and passes it on to the
        // cancel screen.
        final String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Members-only screen: a user who is not logged in is sent to the account overview, which
        // shows this screen again after login.
        if (bUserLoggedIn == false) {
            HashMap<String, String> customData = new HashMap<String, String>();
            customData.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", sPreLoginFragmentIdentifier);
            customData.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle);
            // The parameter map holds only strings, so the boolean is encoded as "Y" or "N".
            customData.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", bIncludeBackButton ? "Y" : "N");
            customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign in to see and manage\nyour food & drink club plans.");
            customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, customData);
            return;
        }

        infoMessage = (TextView) view.findViewById(R.id.text_food_drink_member_club_info_message);
        listView = (ListView) view.findViewById(R.id.listview_food_drink_plans);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position indexes plans because refreshView builds one label per plan in
                // array order.
                JSONObject plan = plans.optJSONObject(position);
                Log.i("INFO", "Selected Food Drink Plan ID [" + plan.optString("planId") + "], Status [" + plan.optString("status") + "]");
                // The click sound is played here for every tap, including taps on plans that are
                // not active and so lead nowhere.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Only an active plan can be cancelled.
                if (plan.optString("status").equals("active")) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("com.jalrevik.MegaWash.KEY_FOOD_DRINK_CLUB_PLAN_NAME", plan.optString("planName"));
                    params.put("com.jalrevik.MegaWash.KEY_FOOD_DRINK_CLUB_PLAN_ID", plan.optString("planId"));
                    params.put("com.jalrevik.MegaWash.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID", plan.optString("foodDrinkPlanId"));
                    // The current menu title travels with the plan details, giving the cancel
                    // screen the title of the screen it came from.
                    params.put("com.jalrevik.MegaWash.KEY_PREVIOUS_TOOLBAR_TITLE", sMenuItemTitle);
                    ((TabsActivity) getActivity()).displayFragment("FoodDrinkMemberClubCancelPlan", "", false, params);
                }
            }
        });

        // A plan may have been cancelled since the content loaded, so the plans are listed from
        // freshly loaded app content; the receiver calls refreshView once it arrives.
        infoMessage.setText("Loading...");
        ((BaseActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_FOOD_DRINK_MEMBER_CLUB_REFRESH");
    }

    /**
     * The receiver exists only between onStart and onStop. The content broadcast is handled only
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onStart...");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new FoodDrinkMemberClubFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onStop...");
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onDetach...");
        super.onDetach();
        context = null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Plans are re-read from the shared app content each time, so a refresh shows whatever the
        // latest content load stored.
        plans = AppManager.getInstance().appContent.optJSONArray("foodDrinkPlans");

        // One row per plan, for example "Coffee Club (active)"
        ArrayList<String> planLabels = new ArrayList<String>();
        for (int i = 0; i < plans.length(); i++) {
            planLabels.add(plans.optJSONObject(i).optString("planName") + " (" + plans.optJSONObject(i).optString("status") + ")");
        }
        // Uses the context field set on attach. refreshView runs from the receiver, which is only
        // registered while the fragment is started and attached.
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, planLabels));
        // The list is never hidden here. With plans present, the info text is cleared to an empty
        // string; otherwise it reads "No Plans".
        infoMessage.setText(plans.length() > 0 ? "" : "No Plans");
    }

    /**
     * Holds the fragment passed to its constructor and calls its private refreshView, which is
     * reachable because this is an inner class.
     */
    public class FoodDrinkMemberClubFragmentReceiver extends BroadcastReceiver {

        private FoodDrinkMemberClubFragment fragment = null;

        public FoodDrinkMemberClubFragmentReceiver(FoodDrinkMemberClubFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "FoodDrinkMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the refresh this fragment asked for; other content loads share the action.
            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED")
                    && intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE").equals("com.jalrevik.MegaWash.SOURCE_FOOD_DRINK_MEMBER_CLUB_REFRESH")) {
                // Runs only for this fragment's own refresh tag, so content loads started
                // elsewhere do not rebuild this list.
                fragment.refreshView();
            }
        }
    }
}
