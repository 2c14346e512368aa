/*
 * Gives every activity that extends this class a shared foreground-refresh routine: it checks
 * connectivity, then queues Volley web-service calls whose results are stored on the AppManager
 * singleton and announced by broadcast Intents. The flow starts in applicationDidBecomeActive,
 * which onRestart triggers. It either shows a no-connection dialog, or it requests app content,
 * menu items and push history and then registers the device or logs access, depending on whether a
 * device ID is stored. Every request goes into AppManager's shared queue and completes
 * asynchronously, and each success handler overwrites one AppManager field before broadcasting a
 * matching action. The shared preferences file holds the email, selected location and OneSignal
 * bookkeeping, which the URLs and POST bodies read when each call is made. getAppContent can
 * select a sole location by itself and re-issue the content requests, and updateAccountBalance
 * signs its POST with generateHashHMAC.
 */
package com.jalrevik.MegaWash.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.GeofenceConfigurationManager;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the lifecycle logging and all the web-service helpers below. onRestart is the
 * only lifecycle method that does more than log, so a subclass that overrides it must call super
 * to keep the foreground refresh.
 */
public class BaseActivity extends Activity {

    /*******************************************************
     *
     * Activity Life Cycle Functionality
     *
     *******************************************************/

    //######################################################
    //######################################################
    //######################################################
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires each lifecycle override to call through to super; skipping it makes the
        // framework throw SuperNotCalledException. savedInstanceState is null on a fresh launch
        // and non-null when the activity is recreated, which is what the log line reports.
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null ["
                + (savedInstanceState == null) + "]");

    } // End of onCreate method
    //######################################################
    @Override
    protected void onStart(){
        super.onStart();

        Log.i("INFO", "Inside BaseActivity onStart...");

    } // End of onStart method
    //######################################################
    @Override
    protected void onPause() {
        super.onPause();
        // Another activity is taking focus
        // (this activity is about to be "paused").
        // In our case, absolutely nothing to do...

        Log.i("INFO", "Inside BaseActivity onPause...");

    } // End of onPause method
    //######################################################
    @Override
    protected void onRestart(){
        // onRestart runs only when a stopped activity comes back, never on first launch, so the
        // refresh in applicationDidBecomeActive does not happen on the initial onCreate/onStart
        // pass through this class.
        super.onRestart();
        // The activity is being brought back into focus; this
        // precedes the onStart and onResume calls...

        Log.i("INFO", "Inside BaseActivity onRestart...");

        // Process the onRestart request/lifecycle event...
        applicationDidBecomeActive("com.jalrevik.MegaWash.SOURCE_RESTART");

    } // End of onRestart method
    //######################################################
    @Override
    protected void onResume() {
        super.onResume();
        // The activity has become visible (it is now "resumed").

        Log.i("INFO", "Inside BaseActivity onResume...");

    } // End of onResume method
    //######################################################
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The super call saves the view hierarchy state into outState; this class adds nothing of
        // its own to the bundle.
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");

    } // End of onSaveInstanceState method
    //######################################################
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This method is called after onStart when the activity
        // is being re-initialized from a previously saved state,
        // given here in savedInstanceState.

        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");

    } // End of onRestoreInstanceState method
    //######################################################
    @Override
    protected void onStop() {
        super.onStop();
        // The activity is no longer visible (it is now "stopped")

        Log.i("INFO", "Inside BaseActivity onStop...");

    } // End of onStop method
    //######################################################
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity is about to be destroyed.

        Log.i("INFO", "Inside BaseActivity onDestroy...");

    } // End of onDestroy method
    //######################################################
    //######################################################
    //######################################################

    /*******************************************************
     *
     * New Public Methods...
     *
     *******************************************************/

    //######################################################
    //######################################################
    //######################################################
    public void applicationDidBecomeActive(String source){

        // In this class it is called only from onRestart, with SOURCE_RESTART. The source string
        // is passed on to getAppContent and getMenuItems and ends up as the SOURCE extra on their
        // broadcasts, so listeners can tell a restart refresh from a location or balance refresh.
        Log.i("INFO", "Application Did Become Active... Source [" + source + "]");

        // Check to see if Internet is active and if not, post a warning
        if (isInternetActive()) {

            // An empty app ID skips every web-service call, but the APPLICATION_DID_BECOME_ACTIVE
            // broadcast below still goes out as long as the connectivity check passed.
            if (!AppManager.getInstance().getAppId().isEmpty()) {
                // The three content requests are only queued here and can finish in any order.
                // Each reads the stored device ID, email and location at this moment, before any
                // device-creation result from below can arrive.
                getAppContent(source);

                getMenuItems(source);
                getPushNotificationHistory();

                String deviceId = AppManager.getInstance().getAppUserDeviceId();
                // A blank stored device ID means this install has no server-side device record
                // yet. createAppUserDevice then registers it and persists the returned ID;
                // otherwise logAccess records this visit under the existing ID. Exactly one of the
                // two runs per call.
                if( deviceId.isEmpty() ){
                    createAppUserDevice();
                } else { /* Device ID is NOT blank, so we've already created the app user device */

                    Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
                    logAccess();

                }

            }

            // Let listeners know that the application became active...
            Intent intent = new Intent();
            // This is sent right after the requests are queued, so receivers learn of activation
            // before any content has arrived; each content reply has its own broadcast.
            intent.setAction("com.jalrevik.MegaWash.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(intent);

        } else {

            // Without connectivity nothing is requested and no activation broadcast is sent. The
            // dialog only dismisses itself, so the next attempt comes with the next onRestart.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            alertDialog.show();
        }

    } // end of applicationDidBecomeActive method
    //######################################################
    public boolean isInternetActive(){
        // On Samsung SM-G/SM-N models the connectivity check is skipped and the
        // connection is assumed to be active.
        boolean isConnected = true;

        // The check runs unless the device is a Samsung whose model starts with SM-G or SM-N. For
        // example, manufacturer "samsung" with model "SM-A515F" is checked, while "SM-G991B" skips
        // the check and the method returns true. The manufacturer comparison ignores case; the
        // model prefix match does not.
        if( !Build.MANUFACTURER.toLowerCase().equals("samsung") || // Not a Samsung device, so safe to check...
           (!Build.MODEL.startsWith("SM-G") && !Build.MODEL.startsWith("SM-N")) ){

            // Check to see if we have an active Internet connection before performing
            // any web service calls...
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE);

            // Below API 23 getActiveNetwork does not exist, so the older NetworkInfo API is used.
            // A null NetworkInfo means there is no active network and gives false, and
            // isConnectedOrConnecting also counts a connection that is still being set up.
            if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            } else {
                // On API 23 and up, "connected" means the active network advertises
                // NET_CAPABILITY_INTERNET, which says the network claims Internet access, not that
                // the servers answer. A null capabilities object, as when there is no active
                // network, gives false.
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

                isConnected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }

        }

        Log.i("INFO", "Internet Active [" + isConnected + "], Manufacturer ["
              + Build.MANUFACTURER + "], Model [" + Build.MODEL + "]");

        return isConnected;

    } // end of isInternetActive method
    //######################################################
    public boolean isValidEmail(String email){

        Log.i("INFO", "Checking for Email Validity [" + email + "]");
        // The platform EMAIL_ADDRESS pattern must match the whole string. A null email makes
        // matcher throw NullPointerException instead of returning false.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();

    } // end of isValidEmail method
    //######################################################
    //######################################################
    //######################################################

    /*******************************************************
     *
     * Device Methods...
     *
     *******************************************************/

    //######################################################
    //######################################################
    //######################################################
    private String generateHashHMAC(String blueprint, String key) {

        // Computes HMAC-SHA256 of blueprint with key, both taken as UTF-8 bytes, and returns it
        // Base64-encoded. The 32-byte digest always encodes to 44 characters ending in one '='
        // pad, and NO_WRAP keeps a trailing newline out of the value placed in the JSON body. Any
        // exception during key setup or hashing is logged and the empty string is returned, so
        // callers never see an exception.
        Log.i("INFO", "Generate Hash HMAC... Blueprint ["
            + blueprint + "], Key [" + key + "]");
        String hmacStr = "";

        try {

            Mac mac = Mac.getInstance("HmacSHA256");
            // The key spec carries the Mac's own algorithm name, so init accepts it.
            // getBytes("UTF-8") declares a checked UnsupportedEncodingException, which the catch
            // below absorbs.
            SecretKeySpec sks = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(sks);
            byte[] hmacBytes = mac.doFinal(blueprint.getBytes("UTF-8"));
            hmacStr = Base64.encodeToString(hmacBytes, Base64.NO_WRAP);

            Log.i("INFO", "Generated Hash HMAC [" + hmacStr + "]");

        } catch (Exception e){

            Log.e("ERROR", "Exception ["
                    + e.getClass().getSimpleName() + "] Occurred... Message ["
                    + e.getMessage() + "]");

        }

        return hmacStr;

    } // end of generateHashHMAC method
    //######################################################
    public void createAppUserDevice(){

        // Registers this install with the server and, on success, persists the returned device ID.
        // That stored ID is what makes applicationDidBecomeActive choose logAccess instead of this
        // method on later restarts.
        Log.i("INFO", "Create App User Device...");

        // Form the post parameters...
        Map<String, String> params = new HashMap<String, String>();

        // These five fields form the JSON body, and a non-null body makes Volley's
        // JsonObjectRequest send a POST. devicemodel joins manufacturer and model with a space,
        // for example "samsung SM-G991B".
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("ostype", "android");
        params.put("osversion", android.os.Build.VERSION.RELEASE);
        params.put("appversion", "1.1");
        params.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        // Set the response and error listeners and connect to the web service...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Create App User Device) = " + "[" + response.toString() + "]");

                // Parse/handle the response data...
                try {

                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which lands in the catch below, so a malformed reply neither stores an ID
                    // nor sets tags.
                    boolean error = response.getBoolean("error");

                    if( error ){

                        Log.i("INFO", "Error Creating App User Device...");

                    } else {

                        // getString also throws when deviceId is missing, so a reply with error
                        // false but no ID is handled as a parse failure and nothing is persisted.
                        String deviceId = response.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceId + "]");

                        SharedPreferences appSharedPrefs =
                                getApplicationContext().getSharedPreferences(
                                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                        prefsEditor.putString("com.jalrevik.MegaWash.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, so the ID is on disk before the tags below
                        // are set and before any later read of that preference.
                        prefsEditor.commit();

                        // Set a One Signal tag...
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("deviceId", deviceId);
                        // The OneSignal user and the Crashlytics session are tagged with the same
                        // ID, so push targeting and crash reports can be matched to this device
                        // record.
                        OneSignal.sendTags(jsonObject);

                        // Set Crashlytics Custom Key-Value...
                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);

                        // Check to see if we have both a Firebase Registration Token and One Signal
                        // Player ID and, if so, save them to the server...
                        String fcmRegistrationToken = appSharedPrefs.getString("com.jalrevik.MegaWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String onesignalPlayerId = appSharedPrefs.getString("com.jalrevik.MegaWash.KEY_ONESIGNAL_PLAYER_ID", "");
                        // Both the FCM token and the OneSignal player ID must already be stored.
                        // If either is still empty, this step sends nothing.
                        if( !fcmRegistrationToken.equals("") && !onesignalPlayerId.equals("") ){
                            AppManager.getInstance().saveDeviceTokenPlayerId(fcmRegistrationToken, onesignalPlayerId);
                        }

                    }

                }catch(JSONException e){
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        // Neither the body nor the listeners depend on the activity's state after this call
        // returns; the reply is handled whenever Volley delivers it.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                "https://www.appservices.example/ws/mobile/createappuserdevice.php",
                new JSONObject(params),
                responseListener,
                errorListener);
        // With caching off, Volley neither stores this response nor answers from its cache. No
        // custom retry policy is set, so Volley's default timeout and retry behaviour apply to
        // this POST.
        jsonRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL ["
                + "https://www.appservices.example/ws/mobile/createappuserdevice.php"
                + "], Post Parameters [" + params.toString() + "]");

    } // end of createAppUserDevice method
    //######################################################
    private boolean testInternetConnection(){

        // Makes a real GET to the test endpoint and blocks the calling thread until it answers or
        // 10,000 ms pass, so it belongs off the UI thread. Any JSON object reply gives true. A
        // Volley error surfaces as ExecutionException and no answer in time as TimeoutException,
        // and both give false.
        Log.i("INFO", "Test Internet Connection");

        String mUrl = "https://www.appservices.example/ws/mobile/testinternetconnection.php";

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The RequestFuture is both the success listener and the error listener, so whichever one
        // Volley calls completes the future that get waits on.
        JsonObjectRequest request = new JsonObjectRequest(mUrl, null, future, future);

        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Added URL Request to Queue for URL [" + mUrl + "]");

        boolean isInternetConnnected = false;

        try {
            JSONObject response = future.get(10000, TimeUnit.MILLISECONDS); // Block on result for 10 seconds

            Log.i("INFO", "Web Service Response (Test Internet Connection) [Length "
                    + response.length() + "]:");
            AppManager.getInstance().printFormattedJsonObject(response);

            // Flag the fact that we have an active Internet connection...
            isInternetConnnected = true;

        } catch (InterruptedException e) {

            Log.i("INFO", "InterruptedException [" + e.getMessage() + "]");

        } catch (ExecutionException e) {

            Log.i("INFO", "ExecutionException [" + e.getMessage() + "]");

        } catch (TimeoutException e) {

            Log.i("INFO", "TimeoutException [" + e.getMessage() + "]");

        }

        return isInternetConnnected;

    } // end of testInternetConnection method
    //######################################################
    //######################################################
    //######################################################

    /*******************************************************
     *
     * Content Methods...
     *
     *******************************************************/

    //######################################################
    //######################################################
    //######################################################
    public void getNetworkAppContent(String source){

        // Fetches content for the fixed network app ID in the URL, stores the reply in
        // AppManager.networkAppContent and broadcasts WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED
        // with the caller's source. Errors are only logged: the stored value stays as it was and
        // no broadcast is sent.
        Log.i("INFO", "Get Network App Content... Source [" + source + "]");

        // Invoke Web Service to retrieve network app content...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Network App Content) [Length "
                        + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // The field is replaced before the broadcast, so receivers that read AppManager in
                // their handler see this response.
                AppManager.getInstance().networkAppContent = response;

                // Send a Broadcast Intent to let listeners know
                // that network app content has been received...
                Intent intent = new Intent();
                intent.setAction("com.jalrevik.MegaWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in
                // packages that are in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.jalrevik.MegaWash.SOURCE", source);
                sendBroadcast(intent);

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        String url = "https://www.appservices.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url,
                null,
                responseListener,
                errorListener);

        jsonRequest.setShouldCache(false);
        // The retry limit of -1 means no retries. Volley's DefaultRetryPolicy allows another
        // attempt only while the attempt count is at most the limit, so after the first failure
        // the count of 1 already exceeds -1 and the error is delivered.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL ["
                + url
                + "]");

    } // end of getNetworkAppContent method
    //######################################################
    public void getAppContent(String source){

        // Fetches the main app content for the app, user, device and selected location, and stores
        // it in AppManager.appContent. It then either auto-selects a sole location, or it preloads
        // images, syncs the activeSubscription tag, broadcasts and starts geofence setup.
        Log.i("INFO", "Get App Content... Source [" + source + "]");

        // Form the url and post parameters...
        SharedPreferences appSharedPrefs =
                getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmail = appSharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        // userSelectedLocationId is read once here and captured by the response listener. The
        // sole-location check below therefore compares against the value at request time, not
        // against whatever is stored when the reply arrives.
        String userSelectedLocationId = appSharedPrefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        String url = "https://www.appservices.example/ws/mobile/getappcontent.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&email=" + Uri.encode(userEmail)
                + "&deviceid=" + deviceId
                + "&locationid=" + userSelectedLocationId;

        // Set the response and error listeners and connect to the web service...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get App Content) [Length "
                        + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // appContent is replaced before any parsing, so even a reply that later fails to
                // parse becomes the stored content, although no broadcast follows in that case.
                AppManager.getInstance().appContent = response;

                SharedPreferences sharedPrefs =
                        getApplicationContext().getSharedPreferences(
                                "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

                // If the number of locations = 1 and the user hadn't yet selected a location, let's give
                // them that single location by default...
                try {

                    // getJSONArray throws if "locations" is missing or not an array, which jumps
                    // to the catch with no broadcast and no geofence run. The auto-select path
                    // applies only when there is exactly one location and none was stored; two or
                    // more locations, or an existing choice, take the normal path.
                    if( AppManager.getInstance().appContent.getJSONArray("locations").length() == 1 &&
                        "".equals(userSelectedLocationId)) {

                        JSONArray locations = AppManager.getInstance().appContent.getJSONArray("locations");
                        // The loop takes the first entry with a non-empty locationId, which with a
                        // single location is that entry. If its locationId is empty or absent
                        // (optString gives ""), nothing is saved, yet the method still returns
                        // below without broadcasting.
                        for (int i = 0; i < locations.length(); i++) {

                            String locationId = locations.getJSONObject(i).optString("locationId");

                            if (!locationId.isEmpty()) {

                                prefsEditor.putString("com.jalrevik.MegaWash.KEY_LOCATION_ID", locationId);
                                // commit makes the new location readable straight away, so the
                                // getAppContent, getMenuItems and getPushNotificationHistory calls
                                // below each pick it up when they re-read KEY_LOCATION_ID from
                                // preferences.
                                prefsEditor.commit();

                                // As we now have a location, let's make sure we create a Stripe Customer
                                // if that location is associated with a Stripe Publishable Key...
                                if( !AppManager.getInstance().getStripePublishableKey().isEmpty() ){
                                    // A Stripe customer is created only when a non-empty
                                    // publishable key is available at this point, right after the
                                    // location was stored.
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                // Set a One Signal tag...
                                try {

                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("locationId", locationId);
                                    OneSignal.sendTags(jsonObject);

                                } catch (JSONException e) {

                                    Log.e("ERROR", "Exception ["
                                            + e.getClass().getSimpleName() + "] Occurred... Message ["
                                            + e.getMessage() + "]");

                                }

                                // Let the server know about the user's selected location...
                                saveLocationId(locationId);

                                // Get the latest location specific content...
                                getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_LOCATION_REFRESH");

                                // The menu items and push history are fetched again as well,
                                // because both URLs include the location ID that has just been
                                // stored.
                                getMenuItems("com.jalrevik.MegaWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                getPushNotificationHistory();

                                // break stops after the first usable location. The return below
                                // then leaves the broadcast and geofence setup to the reply of the
                                // getAppContent call just queued, which finds a stored location
                                // and takes the normal path with the
                                // SOURCE_UPDATED_LOCATION_REFRESH source.
                                break;
                            }
                        }

                        // The refreshed content request takes over from here...
                        return;

                    } else {

                        // Preload Images...
                        AppManager.getInstance().preloadImages();

                        // Check to see if the activeSubscription key-value pair in the
                        // settings section of the retrieved app content JSON Object has changed from
                        // that previously saved and if so, then set/save it as a One Signal tag for user...
                        String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                        // getJSONObject("settings") and getString("activeSubscription") throw when
                        // absent, which skips the broadcast through the catch. The tag is sent and
                        // stored when nothing was stored yet or the value changed; for example,
                        // stored "no" and new "yes" sends and stores "yes", while equal values
                        // skip both. An empty activeSubscription never leaves a non-empty stored
                        // value, so it is sent again on every fetch.
                        String oneSignalActiveSubscription = sharedPrefs.getString( "com.jalrevik.MegaWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION",
                                "" );
                        if( oneSignalActiveSubscription.equals("") ||
                                !activeSubscription.equals(oneSignalActiveSubscription) ){ // there has been a change, so save new One Signal tag value and persist...

                            // Set a One Signal tag for user...
                            try {

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("activeSubscription", activeSubscription);
                                OneSignal.sendTags(jsonObject);

                            } catch (JSONException e) {

                                Log.e("ERROR", "Exception ["
                                        + e.getClass().getSimpleName() + "] Occurred... Message ["
                                        + e.getMessage() + "]");

                            }

                            // Persist value to shared preferences...
                            prefsEditor.putString( "com.jalrevik.MegaWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                            prefsEditor.commit();

                        }

                    }

                    // Send a Broadcast Intent to let listeners know that app content has been received...
                    Intent intent = new Intent();
                    // Listeners receive the source passed to this call, so a restart refresh, a
                    // location refresh and an account-balance refresh can be told apart.
                    intent.setAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.putExtra("com.jalrevik.MegaWash.SOURCE", source);
                    sendBroadcast(intent);

                    //
                    // Invoke the GeofenceConfigurationManager on a background thread
                    // to make geofence configuration checks...
                    //
                    AsyncTask.execute(new Runnable() {

                        @Override
                        public void run() {

                            // configureGeofence runs on AsyncTask's shared background executor,
                            // not inside this response callback, and only after the content above
                            // was stored and broadcast.
                            GeofenceConfigurationManager
                                    .getInstance()
                                    .configureGeofence();

                        }

                    });

                }catch(JSONException e){

                    // Any JSONException in the steps above ends handling here. appContent stays
                    // replaced, but this reply triggers no broadcast and no geofence run.
                    Log.e("ERROR", "Exception ["
                            + e.getClass().getSimpleName() + "] Occurred... Message ["
                            + e.getMessage() + "]");

                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors leave the previous appContent in place and send no
                // broadcast.
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url,
                null,
                responseListener,
                errorListener);

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                                                           -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    } // end of getAppContent method
    //######################################################
    public void getMenuItems(String source){

        // GETs the menu items for the app, the stored location and the email, stores the JSON
        // array in AppManager.menuItems and broadcasts WEB_SERVICE_MENU_ITEMS_RECEIVED with the
        // caller's source.
        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        // Invoke Web Service
        SharedPreferences sharedPrefs =
                getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Location and email are read from preferences at call time; an empty location gives
        // "&locationid=" in the URL.
        String locationId = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        String email = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.appservices.example/ws/mobile/getmenuitems.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&locationid=" + locationId
                + "&email=" + Uri.encode(email);

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length "
                        + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);

                AppManager.getInstance().menuItems = response;

                // Send a Broadcast Intent to let listeners know that menu items have been received...
                Intent intent = new Intent();
                intent.setAction("com.jalrevik.MegaWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.jalrevik.MegaWash.SOURCE", source);
                sendBroadcast(intent);

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        // The request is an explicit GET with a null body. A reply that is not a JSON array
        // arrives at the error listener as a parse error, not at onResponse.
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET,
                                                            url,
                                                            null,
                                                            listener,
                                                            errorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    } // end of getMenuItems method
    //######################################################
    public void getPushNotificationHistory(){

        // Fetches the notification history for this device, email and location into
        // AppManager.pushNotificationHistory. Unlike the other content calls it takes no source,
        // so its broadcast has no SOURCE extra.
        Log.i("INFO", "Get Push Notification History...");

        // Invoke web service...
        SharedPreferences sharedPrefs =
                getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String email = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        String url = "https://www.appservices.example/ws/mobile/getpushnotificationhistory.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&deviceid=" + deviceId
                + "&email=" + Uri.encode(email)
                + "&locationid=" + locationId;

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Log.i("INFO", "Web Service Response (Get Push Notification History) = "
                        + "[" + response.toString() + "]");

                AppManager.getInstance().pushNotificationHistory = response;

                // Send a Broadcast Intent to let listeners know that push notification
                // history is now present...
                Intent intent = new Intent();
                intent.setAction("com.jalrevik.MegaWash.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        JsonArrayRequest aryRequest = new JsonArrayRequest(Request.Method.GET,
                                                           url,
                                                           null,
                                                           listener,
                                                           errorListener);
        aryRequest.setShouldCache(false);
        aryRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));

        AppManager.getInstance().httpRequestQueue.add(aryRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    } // end of getPushNotificationHistory method
    //######################################################
    public void logAccess(){

        // POSTs an access record with the app ID, stored device ID, app version "1.1" and OS
        // version; applicationDidBecomeActive calls it only once a device ID exists. The reply is
        // only logged, and nothing is stored or broadcast.
        Log.i("INFO", "Log Access...");

        SharedPreferences appSharedPrefs =
                getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        // Form the post parameters...
        Map<String, String> params = new HashMap<String, String>();

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("appversion", "1.1");
        params.put("osversion", android.os.Build.VERSION.RELEASE);

        // Set the response and error listeners and connect to the web service...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Log Access) = " + "[" + response.toString() + "]");

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                "https://www.appservices.example/ws/mobile/logaccess.php",
                new JSONObject(params),
                responseListener,
                errorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL ["
                + "https://www.appservices.example/ws/mobile/logaccess.php"
                + "], Post Parameters [" + params.toString() + "]");

    } // end of logAccess method
    //######################################################
    public void saveLocationId(String locationId){

        // POSTs the chosen location ID together with the stored device ID, and only logs the
        // reply. getAppContent calls it after persisting an auto-selected sole location.
        Log.i("INFO", "Save Location ID [" + locationId + "]");

        // Form the post parameters...
        SharedPreferences sharedPrefs =
                    getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        Map<String, String> params = new HashMap<String, String>();

        params.put("locationid", locationId);
        params.put("deviceid", deviceId);

        // Set the response and error listeners and connect to the web service...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Location ID) = " + "[" + response.toString() + "]");

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                "https://www.appservices.example/ws/mobile/savelocationid.php",
                new JSONObject(params),
                responseListener,
                errorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL ["
                + "https://www.appservices.example/ws/mobile/savelocationid.php"
                + "], Post Parameters [" + params.toString() + "]");

    } // end of saveLocationId method
    //######################################################
    //######################################################
    //######################################################

    /*******************************************************
     *
     * Stripe Methods
     *
     *******************************************************/

    //######################################################
    public void stripeGetCustomer(){

        // Reads the stored location ID and delegates to the overload, so callers without a
        // location at hand use the user's current choice; if no location is stored, "" is passed
        // through.
        Log.i("INFO", "Stripe Get Customer...");

        // Retrieve the Stripe customer for the current/selected location...
        SharedPreferences sharedPrefs =
                getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String locationId = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        stripeGetCustomer(locationId);

    } // end of stripeGetCustomer method
    //######################################################
    public void stripeGetCustomer(String locationId){

        // GETs the Stripe customer for the stored email and the given location, stores the reply
        // in AppManager.stripeCustomer and broadcasts WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED.
        // Passing the location explicitly lets callers query one other than the stored choice.
        Log.i("INFO", "Stripe Get Customer... Location ID ["
                + locationId + "]");

        // Retrieve the Stripe customer for the specified location...
        SharedPreferences appSharedPrefs =
                getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = appSharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.appservices.example/ws/mobile/stripegetcustomer.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&email=" + Uri.encode(email)
                + "&locationid=" + locationId;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length "
                        + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // The customer is replaced before the broadcast, so receivers reading AppManager
                // see this reply.
                AppManager.getInstance().stripeCustomer = response;

                // Send a Broadcast Intent to let listeners know that the Stripe customer has been received...
                Intent intent = new Intent();
                intent.setAction("com.jalrevik.MegaWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);

            }

        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url,
                                                              null,
                                                              listener,
                                                              errorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL ["
                + url + "]");

    } // end of stripeGetCustomer method
    //######################################################
    //######################################################
    //######################################################

    /*******************************************************
     *
     * Moneris Methods
     *
     *******************************************************/

    //######################################################
    public void monerisGetCustomer(){

        // Follows the same pattern for Moneris: it GETs by app ID, stored email and stored
        // location, stores the reply in AppManager.monerisCustomer and broadcasts
        // WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED. Errors are only logged.
        Log.i("INFO", "Moneris Get Customer...");

        SharedPreferences appSharedPrefs =
                getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = appSharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String userSelectedLocationId = appSharedPrefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // Form the url...
        String url = "https://www.appservices.example/ws/mobile/monerisgetcustomer.php?"
                + "appid=" + AppManager.getInstance().getAppId()
                + "&email=" + Uri.encode(userEmailAddress)
                + "&locationid=" + userSelectedLocationId;

        // Set the response and error listeners and connect to the web service...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length "
                        + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                AppManager.getInstance().monerisCustomer = response;

                // Send a Broadcast Intent to let listeners know that the Moneris customer has been received...
                Intent intent = new Intent();
                intent.setAction("com.jalrevik.MegaWash.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);

            }

        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                url,
                null,
                responseListener,
                errorListener);
        // Use the default retry policy...

        jsonRequest.setShouldCache(false);
        // Volley may therefore resend this GET after a timeout, which the requests configured with
        // a -1 retry limit never do.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL ["
                + url + "]");

    } // end of monerisGetCustomer method
    //######################################################
    //######################################################
    //######################################################

    /*******************************************************
     *
     * Partner Provided Web Services...
     *
     *******************************************************/

    //######################################################
    public void updateAccountBalance( String amount ){

        // Sends a balance change of amount to the server with a signature over device, app, email,
        // version and amount. On a reply with error false it re-fetches app content with
        // SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH, and the refreshed content then reaches listeners
        // through the usual APP_CONTENT_RECEIVED broadcast.
        Log.i("INFO", "Update Account Balance [" + amount + "]");

        SharedPreferences appSharedPrefs =
                getApplicationContext().getSharedPreferences(
                        "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        String email = appSharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Form hash...
        String hashStr = deviceId + "." + AppManager.getInstance().getAppId() + "." + email + "." + "1.1" + "." + amount;
        String hash = generateHashHMAC(hashStr, AppManager.getInstance().getAppId());

        // Form the post parameters...
        Map<String, String> params = new HashMap<String, String>();

        params.put("deviceid", deviceId);
        params.put("amount", amount);
        params.put("hash", hash);
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);

        // Set the response and error listeners and connect to the web service...
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Account Balance) = " + "[" + response.toString() + "]");
                try {

                    // A missing "error" key throws and is only logged, so no refresh happens.
                    // error true also skips the refresh, and the stored content stays as it was
                    // until the next fetch.
                    boolean error = response.getBoolean("error");

                    if( !error ){

                        getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                    }

                }catch(JSONException e){

                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message ["
                            + e.getMessage() + "]");

                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message ["
                        + error.getMessage() + "]");
            }
        };

        // The JSON body carries the same values that were hashed except the version, which appears
        // only inside the signed string.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                "https://www.appservices.example/ws/mobile/updatebalance.php",
                new JSONObject(params),
                responseListener,
                errorListener);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy( 0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL ["
                + "https://www.appservices.example/ws/mobile/updatebalance.php"
                + "], Post Parameters [" + params.toString() + "]");

    } // end of updateAccountBalance
    //######################################################
    //######################################################
    //######################################################

}
