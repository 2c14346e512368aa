/*
 * Shows the signed-in user's car wash rain checks in a list loaded from a web service, and opens
 * the wash code screen for the one tapped. onViewCreated first reads the login flag from shared
 * preferences and sends signed-out users to the account overview, passing along what it needs to
 * come back here. If a rain check wash code is still stored, it goes straight to the wash code
 * screen instead. Otherwise getCarWashRainChecks shows a loading message and queues a GET request.
 * Its success listener stores the array in jsonRainChecks and calls refreshRainChecks to fill the
 * list, and the click handler reads that same array by row position.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashRainCheckFragment extends Fragment {

    /**
     * Null until the first successful response. List rows are built from this array in order, so a
     * row position is also an index into it.
     */
    JSONArray jsonRainChecks;
    /**
     * Set on attach and cleared on detach; refreshRainChecks falls back to another context while
     * it is null.
     */
    Context context;

    ListView listView;
    TextView infoMessage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this overload, so both overloads store the context and the
     * field is set on every platform.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRainCheckFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_rain_check, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

        // These arguments are required here. They are not used by this screen itself but are
        // handed to the account overview so it can reopen this screen after sign-in.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Signed-out users are sent to the account screen, which returns here after sign-in.
        if(!userLoggedIn) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            params.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The parameter map holds only strings, so the boolean is passed as "Y" or "N".
            params.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Rain Checks");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to use\nyour rain checks\nin the app.");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, params);
            return;
        }

        // A rain check wash code that is not finished yet is shown again; the wash code screen restores it.
        if (!sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_RAIN_CHECK", "").isEmpty()) {
            ((TabsActivity) getActivity()).displayFragment("CarWashRainCheckWashCode", "", false, null);
            return;
        }

        // This point is reached only for a signed-in user with no pending rain check wash code, so
        // the views below are bound only on the path that loads the list.
        listView = (ListView) view.findViewById(R.id.listview_car_wash_rain_check);
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_rain_check_info_message);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position is the array index because refreshRainChecks adds one name per
                // element in order; tapping the third row reads index 2. Missing fields become
                // empty strings through optString.
                JSONObject jsonRainCheck = jsonRainChecks.optJSONObject(position);
                Log.i("INFO", "Selected Rain Check [" + jsonRainCheck.optString("rainCheckWashId") + "]");
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_ID", jsonRainCheck.optString("rainCheckWashId"));
                params.put("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", jsonRainCheck.optString("programName"));
                params.put("com.jalrevik.MegaWash.KEY_RAIN_CHECK_POS_TYPE", jsonRainCheck.optString("posType"));
                params.put("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_TYPE", jsonRainCheck.optString("barcodeType"));
                params.put("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", jsonRainCheck.optString("barcodePercentWidth"));
                ((TabsActivity) getActivity()).displayFragment("CarWashRainCheckWashCode", "", false, params);
            }
        });

        // Called last because the response callbacks use listView and infoMessage, which must
        // already be bound.
        getCarWashRainChecks();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRainCheckFragment onDetach...");
        super.onDetach();
        // Clearing the field makes a response that arrives after detach fall back to the activity
        // or the application instead of a stale context.
        context = null;
    }

    /**
     * Rebuilds the adapter from jsonRainChecks, so it must only run after that field has been set.
     */
    private void refreshRainChecks() {
        Log.i("INFO", "Refresh Rain Checks");

        ArrayList<String> programNames = new ArrayList<String>();
        for(int i = 0; i < jsonRainChecks.length(); i++)
            programNames.add(jsonRainChecks.optJSONObject(i).optString("programName"));

        // The attached context is used first, then the activity, then the application singleton,
        // because the response may arrive after the fragment has detached.
        Context tempContext = context != null ? context : (getActivity()) == null ? AppManager.getInstance() : getActivity();
        listView.setAdapter(new ArrayAdapter<String>(tempContext, R.layout.list_row_car_wash_usage_item, R.id.text_car_wash_program_name, programNames));

        // Only the empty case changes visibility; for a non-empty list, the success listener has
        // already shown the list and hidden the message.
        if(programNames.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("You have no rain checks.");
        }
    }

    private void getCarWashRainChecks() {
        Log.i("INFO", "Get Car Wash Rain Checks");

        // Loading state: the list stays hidden until one of the two listeners below replaces this
        // message.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.appservice.example/ws/mobile/getcarwashrainchecks.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress);

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonRainChecksResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Rain Checks) = [" + jsonRainChecksResponse.toString() + "]");
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                // The response is stored before the refresh because refreshRainChecks and the
                // click handler both read the field.
                jsonRainChecks = jsonRainChecksResponse;
                refreshRainChecks();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Rain Checks)... Error Message [" + error.getMessage() + "]");
                // On failure, jsonRainChecks keeps its earlier value and the list stays hidden
                // behind the error text.
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("Unable to load your rain checks. Please try again later.");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is disabled, so each visit fetches the current rain checks instead of a stored
        // response.
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // The request runs asynchronously; this method returns at once, and the list is filled
        // later by the listeners.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
