/*
 * Reads the stored location id and looks up its name in the app content's locations. It then lists
 * each distinct service found in the carwashfleet programs. Tapping a service builds a fresh map
 * holding the location name and service id, and asks TabsActivity to show the
 * CarWashFleetRestrictions screen with it. The parallel id and name lists are fields so that the
 * click handler can map a row position back to its service id.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

/**
 * Fleet check-in: shows the chosen location and the services of the driver's fleet programs, and
 * hands the picked service on to the restrictions question.
 */
public class CarWashFleetCheckInFragment extends Fragment {

    Context context;

    /**
     * Index-aligned with serviceNames: the list row at position i is the service
     * serviceIds.get(i).
     */
    ArrayList<String> serviceIds = new ArrayList<String>();
    ArrayList<String> serviceNames = new ArrayList<String>();

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetCheckInFragment onAttach(Context)...");

        // Handle attaching to context...
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetCheckInFragment onAttach(Activity)...");

        // Handle attaching to context...
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetCheckInFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_fleet_check_in, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetCheckInFragment onViewCreated...");

        // The location the user chose, by its stored id
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Empty when no location is stored. That matches no entry unless one has an empty
        // locationId, so the name stays blank.
        String checkedInLocationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        String locationName = "";
        JSONArray locationsList = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int i = 0; i < locationsList.length(); i++) {

            JSONObject location = locationsList.optJSONObject(i);
            // There is no break, so if several entries share the id, the last one's name wins.
            if (checkedInLocationId.equals(location.optString("locationId"))) {
                locationName = location.optString("locationName");
            }
        }

        TextView locationNameText = (TextView) v.findViewById(R.id.text_car_wash_fleet_check_in_location_name);
        locationNameText.setText(locationName);

        // Each service once, in the order of the driver's fleet programs
        JSONArray programsList = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optJSONArray("programs");
        // The app content must hold a carwashfleet object with a programs array.
        for (int i = 0; i < programsList.length(); i++) {

            JSONObject program = programsList.optJSONObject(i);
            // Programs with serviceIds A, B, A give rows A then B, each named after its first
            // program. Because the lists are never cleared, the contains check also stops a second
            // onViewCreated on this instance from adding the rows twice.
            if (!serviceIds.contains(program.optString("serviceId"))) {
                serviceIds.add(program.optString("serviceId"));
                serviceNames.add(program.optString("serviceName"));
            }
        }

        // A final copy, so the click handler can read the name found above.
        final String selectedLocationName = locationName;
        ListView servicesList = (ListView) v.findViewById(R.id.listview_car_wash_fleet_check_in_services);
        // The adapter uses the context recorded on attach.
        servicesList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, serviceNames));
        servicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.i("INFO", "Selected Service... ID [" + serviceIds.get(position) + "]");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // A new map is made on each tap, so nothing from an earlier tap is carried on.
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("com.jalrevik.MegaWash.KEY_LOCATION_NAME", selectedLocationName);
                dataMap.put("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", serviceIds.get(position));

                ((TabsActivity) getActivity()).displayFragment("CarWashFleetRestrictions", "", false, dataMap);
            }
        });
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashFleetCheckInFragment onDetach...");

        super.onDetach();

        // Cleared so the detached fragment holds no reference to the activity.
        context = null;
    }
}
