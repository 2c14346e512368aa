/*
 * Builds one list row per entry of the network content's locations array. A tap stores that
 * entry's appId and locationId in shared preferences, starts the summary with the activities above
 * it cleared, and closes this screen.
 */
package com.jalrevik.MegaWash.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Lists the network's car washes; choosing one stores it as the selection and shows the summary again.
public class NetworkAppLocationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content must hold a locations array, because both the row loop and the click handler
        // use it without a null check.
        final JSONArray locations = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            // Each row has two lines: the name, then address, city and state joined by a comma and
            // a space. optString turns a missing key into an empty string, so a missing field
            // shows as a bare separator.
            rows.add(location.optString("locationName") + "\n" + location.optString("address") + ", " + location.optString("city") + ", " + location.optString("state"));
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows were added in array order, one per entry, so the list position is also the
                // array index.
                JSONObject location = locations.optJSONObject(position);
                // commit() writes synchronously, so both ids are stored before the summary starts
                // and reads them.
                AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                    .putString("com.jalrevik.MegaWash.KEY_APP_ID_SELECTED", location.optString("appId"))
                    .putString("com.jalrevik.MegaWash.KEY_LOCATION_ID_SELECTED", location.optString("locationId"))
                    .commit();
                // The summary reads the selection only when it is created, so it is made anew.
                startActivity(new Intent(NetworkAppLocationsActivity.this, NetworkAppSummaryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
        setContentView(listView);
    }

}
