/*
 * Finds the stored location id among the content's locations and, for a match with coordinates,
 * replaces a proximity alert tied to one broadcast PendingIntent. The intent's action, package and
 * request code never change, so every call resolves to the same PendingIntent. Removing it first
 * therefore leaves one alert at a time.
 */
package com.jalrevik.MegaWash.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

// Keeps one proximity alert around the user's selected car wash, set again after each content load.
public class GeofenceConfigurationManager {

    /**
     * Created eagerly when the class loads; every caller shares this instance.
     */
    private static final GeofenceConfigurationManager instance = new GeofenceConfigurationManager();

    public static GeofenceConfigurationManager getInstance() {
        return instance;
    }

    public void configureGeofence() {
        AppManager appManager = AppManager.getInstance();
        SharedPreferences prefs = appManager.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = prefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        JSONArray locations = appManager.appContent.optJSONArray("locations");
        // A missing locations array ends the loop before its first pass.
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            // A location without coordinates gets no geofence.
            if (!location.optString("locationId").equals(locationId) || !location.has("latitude") || !location.has("longitude"))
                continue;
            LocationManager locationManager = (LocationManager) appManager.getSystemService(Context.LOCATION_SERVICE);
            // Setting the package limits the broadcast to this app's own receivers.
            Intent intent = new Intent("com.jalrevik.MegaWash.GEOFENCE_TRANSITION").setPackage(appManager.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appManager, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            try {
                locationManager.removeProximityAlert(pendingIntent);
                // The radius defaults to 100 when the content omits it. An expiration of -1 keeps
                // the alert until it is removed.
                locationManager.addProximityAlert(location.optDouble("latitude"), location.optDouble("longitude"), (float) location.optDouble("geofenceRadius", 100), -1, pendingIntent);
                Log.i("INFO", "Configured Geofence for Location ID [" + locationId + "]");
            } catch (SecurityException e) {
                Log.i("INFO", "Location Permission Not Granted... Geofence Not Configured");
            }
        }
    }

}
