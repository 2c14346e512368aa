/*
 * Shows the network app's name, a welcome line and the car wash the user has picked, and starts
 * loading that car wash when the user taps Start Washing. The picked app and location ids live in
 * shared preferences. refreshView matches them against the "locations" array of AppManager's
 * networkAppContent and fills the list through NetworkAppLocationArrayAdapter. Start Washing
 * copies the picked ids to the active keys and requests app content and menu items tagged with a
 * load-network-app source. The receiver, registered between onStart and onStop, passes each
 * matching reply to checkLoadingCompletion, which opens TabsActivity once AppManager holds both
 * results.
 */
package com.jalrevik.MegaWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.ExpandableHeightListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppSummaryActivity extends BaseActivity {

    /**
     * A new receiver is created in each onStart and unregistered in onStop, so it is registered
     * only between those two calls.
     */
    BroadcastReceiver broadcastReceiver;

    Context context;
    ExpandableHeightListView listView;
    /**
     * Rebuilt by refreshView on every resume. Each adapter is given this same list instance, so
     * clearing it also empties what the previous adapter held.
     */
    ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();

    TextView infoMessage;
    Button selectCarWashButton;
    Button startWashingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_app_summary);

        Log.i("", "Inside NetworkAppSummaryActivity onCreate...");

        context = this;

        // A saved bundle means the activity is being re-created, possibly in a new process where
        // the AppManager singleton has lost its content. The saved copy is used only when the
        // singleton's copy is null, so content already in memory takes precedence.
        if (savedInstanceState != null) {
            try {
                Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "]" +
                        ", JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) + "]");

                // If the activity is re-created, restore the network app content saved before it was destroyed
                if ((AppManager.getInstance().networkAppContent == null) &&
                        (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null)) {
                    AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }
            } catch (JSONException e) {
                // A malformed saved string is only logged, and networkAppContent stays as it was.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Needs networkAppContent to be set, either earlier or by the restore above. The title
        // comes from its "networkapp" object.
        JSONObject networkApp = AppManager.getInstance().networkAppContent;
        JSONObject networkAppJSON = networkApp.optJSONObject("networkapp");
        String networkAppName = networkAppJSON.optString("networkAppName");
        // Load the Network App Name
        TextView title = (TextView) findViewById(R.id.top_toolbar_network_app_summary_title);
        title.setText(networkAppName);

        // Load the Signed In User Name
        String firstName = prefs.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
        // An empty stored first name gives "Welcome!". The Start Washing handler writes an empty
        // name when the app changes. A stored name X gives "Welcome, X!".
        String welcome = (firstName.isEmpty() ? "Welcome!" : "Welcome, " + firstName + "!");
        TextView text = (TextView) findViewById(R.id.text_network_app_summary_welcome);
        text.setText(welcome);

        listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);

        infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);

        selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);
        selectCarWashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT CAR WASH");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Picking happens in the launched activity. On return, onResume calls refreshView,
                // which rereads the selected ids from shared preferences, so a new choice appears
                // here.
                Intent launchIntent = new Intent(context, NetworkAppLocationsActivity.class);
                startActivity(launchIntent);
            }

        });

        startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed START WASHING");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedPref.edit();

                String currentAppId = AppManager.getInstance().getAppId();
                // The *_SELECTED keys hold the user's pick. If nothing has been picked, both read
                // as "".
                String newAppId = sharedPref.getString( "com.jalrevik.MegaWash.KEY_APP_ID_SELECTED", "");
                String newLocationId = sharedPref.getString( "com.jalrevik.MegaWash.KEY_LOCATION_ID_SELECTED", "");

                // When the selected app differs from the current one, the login flags, email and
                // first name are cleared and committed first, so a sign-in does not carry over to
                // a different app. For example, current "a" with selected "b" signs the user out,
                // while equal ids keep the user signed in.
                if (!currentAppId.equals(newAppId)) {
                    prefsEditor.putBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);
                    prefsEditor.putBoolean("com.jalrevik.MegaWash.KEY_DEVICE_MANAGER_LOGGED_IN", false);
                    prefsEditor.putString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
                    prefsEditor.putString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
                    prefsEditor.commit();
                }

                // The selected ids become the active ones. This second commit runs whether or not
                // the app changed.
                prefsEditor.putString("com.jalrevik.MegaWash.KEY_APP_ID", newAppId);
                prefsEditor.putString("com.jalrevik.MegaWash.KEY_LOCATION_ID", newLocationId);
                prefsEditor.commit();

                // Both buttons stay disabled while loading so that a second tap cannot start
                // another load. Only refreshView sets them back, and in this class it runs from
                // onResume, which also follows onCreate.
                selectCarWashButton.setEnabled(false);
                startWashingButton.setEnabled(false);

                // Call Web Service to get App Content, call Web Service to get Menu Items
                getAppContent("com.jalrevik.MegaWash.SOURCE_LOAD_NETWORK_APP");
                getMenuItems("com.jalrevik.MegaWash.SOURCE_LOAD_NETWORK_APP");

                // Call Web Services to get push notifications
                getPushNotificationHistory();

                // Create the Device if none is stored yet, otherwise log the access
                if (AppManager.getInstance().getAppUserDeviceId().isEmpty()) {
                    createAppUserDevice();
                } else {
                    Log.i("INFO", "Loaded Device ID [" + AppManager.getInstance().getAppUserDeviceId() + "]");
                    logAccess();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored as a string because a Bundle cannot hold a JSONObject directly. The key must
        // match the one read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");

        // Save the network app content to the savedInstanceState
        // This bundle will be passed to onCreate if the activity is re-created
        if (AppManager.getInstance().networkAppContent != null) {
            savedInstanceState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside NetworkAppSummaryActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");

        IntentFilter intentFilter = new IntentFilter();
        // Only the two replies that checkLoadingCompletion waits for are registered.
        intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        broadcastReceiver = new NetworkAppSummaryActivityReceiver(this);
        // Paired with the unregister in onStop. Replies that arrive while the activity is stopped
        // are therefore not delivered here and cannot start TabsActivity from the background.
        this.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");

        // Runs after onCreate and again after returning from another activity. It builds the first
        // view and also re-enables the buttons that Start Washing disabled.
        refreshView();
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");

        this.unregisterReceiver(broadcastReceiver);

        super.onStop();
    }
    
    /**
     * Rebuilds the selected-car-wash list and both buttons from shared preferences and
     * networkAppContent on every call. Nothing carries over between calls except the list's scroll
     * position.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String selectedAppId = sharedPref.getString( "com.jalrevik.MegaWash.KEY_APP_ID_SELECTED", "");
        String selectedLocationId = sharedPref.getString( "com.jalrevik.MegaWash.KEY_LOCATION_ID_SELECTED", "");

        infoMessage.setVisibility(View.GONE);

        // Cleared before refilling, otherwise each resume would append the same location again.
        selectedCarWashes.clear();

        JSONArray networkAppLocationsJSON = AppManager.getInstance().networkAppContent.optJSONArray("locations");

        // Needs a "locations" array in networkAppContent. A location is kept only when both its
        // appId and its locationId equal the selected ones. With nothing selected, both selected
        // ids are "", and these match only a location whose ids are missing or empty. Every
        // matching entry is added, so duplicate entries produce duplicate rows.
        for ( int i = 0; i < networkAppLocationsJSON.length(); i++ ) {
            JSONObject networkAppLocationJSON = networkAppLocationsJSON.optJSONObject(i);

            String appId = networkAppLocationJSON.optString("appId");
            String locationId = networkAppLocationJSON.optString("locationId");
            String locationImageUrl = networkAppLocationJSON.optString("imageUrl");
            String locationName = networkAppLocationJSON.optString("locationName");
            String address = networkAppLocationJSON.optString("address");
            String city = networkAppLocationJSON.optString("city");
            String state = networkAppLocationJSON.optString("state");

            if (selectedAppId.equals(appId) &&
                    selectedLocationId.equals(locationId)) {
                // 1E07 marks an unknown distance
                selectedCarWashes.add(new NetworkAppLocation(appId, locationId, locationImageUrl, locationName, address, city, state, 1E07));
            }
        }

        // Load the saved scroll position
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // With no rows yet, as on the first call, the offset is 0.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // Create a new ArrayAdapter using the newly populated car washes
        NetworkAppLocationArrayAdapter adapter = new NetworkAppLocationArrayAdapter(this,
                R.layout.list_row_network_app_location, selectedCarWashes);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setExpanded(true);

        // Restore the saved scroll position
        listView.setSelectionFromTop(index, top);

        // In the empty state, Start Washing is disabled, so a load cannot begin until a location
        // is selected.
        if (selectedCarWashes.isEmpty()) {
            // No Selected Car Wash present

            // Make ListView Invisible and Info Message Visible
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");

            // Make the Select Car Wash button entice user to press
            Drawable enableButtonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));
            selectCarWashButton.setText("Select Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(enableButtonDrawable);

            // Make the Start Washing button look disabled
            Drawable disableButtonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));
            startWashingButton.setEnabled(false);
            startWashingButton.setBackground(disableButtonDrawable);
        } else {
            // Selected Car Wash present

            // Make ListView Visible and Info Message Invisible
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);

            // Make the Select Car Wash button the normal (non-enticing) variant
            Drawable enableButtonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null));
            selectCarWashButton.setText("Change Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(enableButtonDrawable);

            // Make the Start Washing button the normal (enabled) variant
            Drawable disableButtonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));
            startWashingButton.setEnabled(true);
            startWashingButton.setBackground(disableButtonDrawable);
        }
    }

    /**
     * Called on each of the two replies. It launches TabsActivity on any reply that finds both
     * AppManager fields non-null, whichever order the replies arrive in. Until then it does
     * nothing, and the buttons stay disabled until refreshView runs again.
     */
    private void checkLoadingCompletion() {
        Log.i("INFO", "Check Loading Completion for NetworkAppSummaryFragment...");

        // Despite its variable name, this flag tests appContent, not networkAppContent.
        boolean networkAppContentLoaded = (AppManager.getInstance().appContent != null);
        boolean menuItemsLoaded = (AppManager.getInstance().menuItems != null);

        if ((networkAppContentLoaded) &&
                (menuItemsLoaded)) {
            Intent launchIntent = new Intent(this, TabsActivity.class);
            startActivity(launchIntent);
        }
    }

    /**
     * Keeps a reference to the activity and calls back into it. Because it is an inner class, it
     * can reach the private checkLoadingCompletion.
     */
    public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {

        private NetworkAppSummaryActivity activity = null;

        public NetworkAppSummaryActivityReceiver (NetworkAppSummaryActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]");

            // Each branch also needs the source extra to equal the load-network-app tag set by the
            // Start Washing handler. A reply with the right action but another source is ignored.
            // The intent must carry extras with that key.
            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED") &&
                    intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE").equals("com.jalrevik.MegaWash.SOURCE_LOAD_NETWORK_APP")) {
                // If the App Content is received, check if we're finished loading
                activity.checkLoadingCompletion();
            }

            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_MENU_ITEMS_RECEIVED") &&
                    intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE").equals("com.jalrevik.MegaWash.SOURCE_LOAD_NETWORK_APP")) {
                // If the Menu Items are received, check if we're finished loading
                activity.checkLoadingCompletion();
            }
        }
    }

    /**
     * Value holder for one list row. In this class, only refreshView creates instances, and it
     * always passes the 1E07 unknown-distance marker.
     */
    public class NetworkAppLocation {
        private String appId;
        private String locationId;
        private String locationImageUrl;
        private String locationName;
        private String address;
        private String city;
        private String state;
        /**
         * In meters. The value 1E07 means unknown and hides the distance in the row.
         */
        private double distanceMeters;

        public NetworkAppLocation(String appId, String locationId, String locationImageUrl, String locationName, String address, String city, String state, double distanceMeters) {
            this.appId = appId;
            this.locationId = locationId;
            this.locationImageUrl = locationImageUrl;
            this.locationName = locationName;
            this.address = address;
            this.city = city;
            this.state = state;
            this.distanceMeters = distanceMeters;
        }

        public String getAppId() {
            return this.appId;
        }

        public String getLocationId() {
            return this.locationId;
        }

        public String getLocationImageUrl() {
            return this.locationImageUrl;
        }

        public String getLocationName() {
            return this.locationName;
        }

        public String getAddress() {
            return this.address;
        }

        public String getCity() {
            return this.city;
        }

        public String getState() {
            return this.state;
        }

        public double getDistanceMeters() {
            return this.distanceMeters;
        }
    }

    /**
     * Renders each NetworkAppLocation into a row built from resourceId. values is the same list
     * handed to the ArrayAdapter superclass, so the superclass's count and getView index into the
     * same data.
     */
    public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {
        private final Context context;
        private final int resourceId;
        private final List<NetworkAppLocation> values;

        public NetworkAppLocationArrayAdapter(Context context, int resourceId, List<NetworkAppLocation> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call and convertView is not reused, so no view state
            // carries over from a recycled row.
            View rowView = inflater.inflate(resourceId, parent, false);

            final NetworkAppLocation networkAppLocation = values.get(position);

            String locationImageUrl = networkAppLocation.getLocationImageUrl();
            String locationName = networkAppLocation.getLocationName();
            String address = networkAppLocation.getAddress();
            String city = networkAppLocation.getCity();
            String state = networkAppLocation.getState();
            double distanceMeters = networkAppLocation.getDistanceMeters();

            ImageView locationImage = (ImageView) rowView.findViewById(R.id.img_network_app_location_image);
            // Picasso loads the image asynchronously and shows the loading placeholder until it
            // arrives.
            Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.networkapp_location_loading).into(locationImage);

            TextView textViewLocationName = (TextView) rowView.findViewById(R.id.text_network_app_location_name);
            textViewLocationName.setText(locationName);

            TextView textViewAddress = (TextView) rowView.findViewById(R.id.text_network_app_location_address);
            textViewAddress.setText(address);

            // Reads the unit from the loaded app content, which is still null before the first car
            // wash is started. Any value other than "km", including an empty one, displays miles.
            String distanceUnit = (AppManager.getInstance().appContent == null) ? "" : AppManager.getInstance().appContent.optJSONObject("app").optString("distanceUnit");
            // Both strings are built and one is chosen below. For example, 5000 m gives "3.1
            // Miles" or "5.0 Kilometers". Locale.US keeps the decimal separator a dot whatever the
            // device locale is.
            String distanceDisplayInMiles = String.format(Locale.US, "%.1f", (distanceMeters * 0.000621371)) + " Miles";
            String distanceDisplayInKiloMeters = String.format(Locale.US, "%.1f", (distanceMeters * 0.001)) + " Kilometers";

            String displayedDistance = distanceDisplayInMiles;
            if (distanceUnit.equals("km")) {
                displayedDistance = distanceDisplayInKiloMeters;
            }

            // For example, "Springfield, IL • 3.1 Miles". With the 1E07 marker, which would read
            // 6213.7 Miles, only "Springfield, IL" is shown. The exact comparison works because
            // refreshView passes the same literal.
            String displayedCityState = city + ", " + state;
            // A distance of 1E07 marks an unknown distance, so do not display it
            if (distanceMeters != 1E07) {
                displayedCityState += " \u2022 " + displayedDistance;
            }

            TextView textViewCityState = (TextView) rowView.findViewById(R.id.text_network_app_location_city_state);
            textViewCityState.setText(displayedCityState);

            return rowView;
        }
    }
}
