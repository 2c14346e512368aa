/*
 * Lists the services of the location the user checked in at, and opens program selection for the
 * service tapped. onViewCreated reads the stored location id and scans the app content locations
 * for a match. It keeps that location's services array, which both the list rows and the click
 * handler index by position. The incoming parameter map is passed on with the chosen service id
 * added.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Fragment;
import android.content.Context;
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

// Car Wash Services: the services of the checked-in location; choosing one lists its programs.
public class CarWashServicesSelectServiceFragment extends Fragment
{
    // Data (JSON): the Services of the Checked-In Location
    JSONArray services = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreateView...");

        // Inflate the Fragment Layout
        return layoutInflater.inflate(R.layout.fragment_car_wash_services_select_service, viewGroup, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onViewCreated...");

        // Retrieve Bundle of Parameters Passed to Fragment
        final HashMap<String, String> parametersHashMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ((TextView) fragmentView.findViewById(R.id.text_car_wash_services_select_service_location_name)).setText(parametersHashMap.get("com.jalrevik.MegaWash.KEY_LOCATION_NAME"));

        // Find the Services of the Checked-In Location
        String locationId = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        // Each location is compared against the stored id, and the last match wins. With no match,
        // services stays the empty array and the list shows no rows.
        JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int index = 0; index < jsonLocations.length(); index++)
        {
            if (jsonLocations.optJSONObject(index).optString("locationId").equals(locationId))
            {
                services = jsonLocations.optJSONObject(index).optJSONArray("services");
            }
        }
        // Names are added in array order, so row position equals the index into services.
        ArrayList<String> serviceNames = new ArrayList<String>();
        for (int index = 0; index < services.length(); index++)
        {
            serviceNames.add(services.optJSONObject(index).optString("serviceName"));
        }

        // One Row per Service: Choosing one Lists its Programs
        ListView listView = (ListView) fragmentView.findViewById(R.id.listview_car_wash_services_services);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, serviceNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The same position indexes services because the adapter rows were built from it
                // in order.
                JSONObject service = services.optJSONObject(position);
                Log.i("INFO", "Selected Service... ID [" + service.optString("serviceId") + "]");

                // The service id is added to the received map, which is then forwarded, so the
                // next screen gets the incoming entries (such as the location name) plus the
                // service id. A later tap overwrites the key.
                parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", service.optString("serviceId"));
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectProgram", "" /* No Transition Text Specified */, false, parametersHashMap);
            }
        });
    }
}
