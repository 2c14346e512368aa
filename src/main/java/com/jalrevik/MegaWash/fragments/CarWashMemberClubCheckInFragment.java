package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's check-in: shows the car wash and the programs the member can start there. The chosen
 * program is handed on, with the vehicle and plan chosen on the summary, to the member activation
 * screen of the club's activation method.
 */
public class CarWashMemberClubCheckInFragment extends Fragment
{
    // Layout Views
    TextView infoMessage;
    /**
     * Only one of infoMessage and listView is visible at a time.
     */
    ListView listView;

    // Data (JSON) and Data Structures
    ArrayList<JSONObject> programs = new ArrayList<JSONObject>();
    /**
     * Kept for the row clicks, which pass it on with the program.
     */
    String selectedServiceId;

    // Other
    Context context;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");

        // Record the Context
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity parentActivity)
    {
        super.onAttach(parentActivity);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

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
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        // Inflate the Fragment Layout
        return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_check_in, viewGroup, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // Show the Name of the Selected Location
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        TextView textViewLocationName = (TextView) fragmentView.findViewById(R.id.text_car_wash_member_club_check_in_location_name);
        JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
        // Every match sets the name, so the last one wins; with no match, the layout's text stays.
        for (int index = 0; index < jsonLocations.length(); index++)
        {
            if (jsonLocations.optJSONObject(index).optString("locationId").equals(locationId))
            {
                textViewLocationName.setText(jsonLocations.optJSONObject(index).optString("locationName"));
            }
        }

        // Set Question Text for Fragment
        TextView questionTextView = (TextView) fragmentView.findViewById(R.id.text_car_wash_member_club_check_in_question);
        questionTextView.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION"));

        // Initialize Info Message and ListView of Car Wash Programs
        infoMessage = (TextView) fragmentView.findViewById(R.id.text_car_wash_member_club_check_in_info_message);
        listView = (ListView) fragmentView.findViewById(R.id.listview_car_wash_member_club_check_in_programs);

        // The member's programs are those of the service that the membership content names
        selectedServiceId = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberServiceId");
        // The service id is empty when the membership content has no memberServiceId. The request
        // runs each time the view is created, so returning to this screen fetches the list again.
        getCarWashPrograms(selectedServiceId);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");

        super.onDetach();

        // Remove the Context
        context = null;
    }

    /**
     * Starts an asynchronous GET for the programs of the given service, the call that
     * CarWashServicesSelectProgramFragment makes. The screen shows "Loading..." until it answers.
     */
    private void getCarWashPrograms(String serviceId)
    {
        Log.i("INFO", "Get Car Wash Programs... Service ID [" + serviceId + "]");

        // Hide ListView and Show Info Message
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        // Stays until the reply or the error arrives.
        infoMessage.setText("Loading...");

        // Obtain Selected Location ID and Email Address of User
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both are read again at request time and are empty when not stored.
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Formulate URL for Invoking Web Service (Get Car Wash Programs)
        String url = "https://www.appvendor.example/ws/mobile/getcarwashprogramspurchase.php?" +
                "appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId +
                "&serviceid=" + serviceId +
                "&email=" + Uri.encode(emailAddress);

        // Generate Listener for Web Service (Get Car Wash Programs)
        Response.Listener responseListener = new Response.Listener<JSONArray>()
        {
            // Volley delivers replies on the main thread, so views can be touched here.
            @Override
            public void onResponse(JSONArray response)
            {
                // programs is cleared before refilling so a repeated reply does not list programs
                // twice; the adapter below shares this list.
                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + response.toString() + "]");

                // Record the Car Wash Programs
                programs.clear();
                for (int index = 0; index < response.length(); index++)
                {
                    programs.add(response.optJSONObject(index));
                }

                // Attach the Car Wash Programs to the ListView
                Context passContext = (context != null) ? context : ((getActivity() == null) ? AppManager.getInstance() : getActivity());
                listView.setAdapter(new CarWashProgramItemArrayAdapter(passContext, R.layout.list_row_car_wash_program_item_gradient, programs));

                // Show ListView and Hide Info Message
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Handle Display of Info Message (if necessary)
                if (programs.isEmpty())
                {
                    // An empty reply swaps back to the message.
                    listView.setVisibility(View.GONE);
                    infoMessage.setVisibility(View.VISIBLE);
                    infoMessage.setText("No Programs Available");
                }
            }
        };

        // Generate Error Listener for Web Service (Get Car Wash Programs)
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On error the list stays hidden and the message replaces "Loading...".
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");

                // Update Text of Info Message
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        // Build JsonArrayRequest using URL, Response Listener and Error Listener
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // The access token goes as a header rather than in the URL.
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerMap;
            }
        };
        // Uncached, so each visit shows the current programs.
        jsonArrayRequest.setShouldCache(false);

        // Invoke the Web Service by adding the JsonArrayRequest on the volley RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Builds one row per program and handles taps on a row.
     */
    public class CarWashProgramItemArrayAdapter extends ArrayAdapter<JSONObject>
    {
        private final int resourceId;
        private final List<JSONObject> values;

        public CarWashProgramItemArrayAdapter(Context context, int textViewResourceId, List<JSONObject> values)
        {
            super(context, textViewResourceId, values);
            this.resourceId = textViewResourceId;
            // values is the fragment's programs list as passed in, so later changes to programs
            // change these rows.
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflate the Row Layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is built on each call, ignoring convertView, so each row gets a listener
            // bound to its own program.
            View rowViewLayout = inflater.inflate(this.resourceId, parent, false);

            // Show the Program Name and Description
            final JSONObject jsonCarWashProgram = values.get(position);
            ((TextView) rowViewLayout.findViewById(R.id.text_car_wash_program_name)).setText(jsonCarWashProgram.optString("programName"));
            ((TextView) rowViewLayout.findViewById(R.id.text_car_wash_program_description)).setText(jsonCarWashProgram.optString("programDescription"));

            // Handle Click Events on Row Views
            rowViewLayout.setOnClickListener(new View.OnClickListener()
            {
                // Clicks are taken on the row view, not through the ListView's item listener.
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Program... ID [" + jsonCarWashProgram.optString("programId") + "]");

                    // Play Sound Effect
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Update HashMap (Key-Value Pairs Next Fragment): the summary's vehicle and plan, and the program
                    HashMap<String, String> parametersHashMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // The arguments must already hold the map; it is extended in place and passed
                    // on.
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", selectedServiceId);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", jsonCarWashProgram.optString("programId"));
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", jsonCarWashProgram.optString("programName"));
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_PRICE", jsonCarWashProgram.optString("price"));
                    // Prices and amounts go on unparsed, as the strings the service returned.
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_PRE_AUTHORIZATION_AMOUNT", jsonCarWashProgram.optString("preAuthorizationAmount"));
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_TIME_CHARGE", jsonCarWashProgram.optString("timeCharge"));
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_POS_TYPE", jsonCarWashProgram.optString("posType"));
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_BARCODE_TYPE", jsonCarWashProgram.optString("barcodeType"));
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH", jsonCarWashProgram.optString("barcodePercentWidth"));
                    // Empty for programs without a Nayax machine id.
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_NAYAX_MACHINE_ID", jsonCarWashProgram.optString("nayaxMachineId"));
                    // This is the member club, not the discount club
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");

                    // Display the Member Activation Fragment of the Activation Method (a wash code by default)
                    String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
                    // The wash code is used unless the method is exactly "qrcodeautomatic" or
                    // "nayax"; an empty or unknown method also gets the wash code.
                    String nextFragmentId = "CarWashMemberClubWashCode";
                    if (memberActivationMethod.equals("qrcodeautomatic"))
                    {
                        nextFragmentId = "CarWashMemberClubQrCodeAutomatic";
                    }
                    else if (memberActivationMethod.equals("nayax"))
                    {
                        nextFragmentId = "CarWashMemberClubNayax";
                    }
                    ((TabsActivity) getActivity()).displayFragment(nextFragmentId, "" /* No Transition Text Specified */, false, parametersHashMap);
                }
            });

            return rowViewLayout;
        }
    }
}
