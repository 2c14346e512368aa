/*
 * Runs the single-wash check-in screen. When its view is created, the fragment decides whether to
 * send the user somewhere else. A user who is not logged in goes to the account overview. A saved
 * wash code or QR timer goes to its matching screen. If the wash location can already be settled,
 * the user goes straight to service selection. In every other case the fragment builds a check-in
 * screen. Pressing check in checks permission and location settings, then listens on the network
 * and GPS providers. The first update is tested against each configured location's radius. A match
 * is stored and the screen switches to a yes/no confirmation. Otherwise refreshView resets the
 * screen to the check-in state. Locations, styles and image URLs all come from AppManager's
 * appContent JSON.
 */
package com.jalrevik.MegaWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.GoogleReviewsManager;
import com.jalrevik.MegaWash.utilities.YelpReviewManager;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen hosted by an activity that it casts to TabsActivity for navigation and to BaseActivity
 * for reloading location data, so it only works inside a host that is both.
 */
public class CarWashServicesFragment extends Fragment {

    // region Global Variables
    Context context;

    /**
     * Location passed on to service selection by displayCarWashServicesView. These are set either
     * by the routing shortcuts in onViewCreated or by the location listener when an update falls
     * inside a location's radius.
     */
    String locationName;
    /**
     * Image URL of the chosen location, forwarded under KEY_LOCATION_IMAGE_URL. The location
     * listener writes it directly, since no local of this name is in scope there.
     */
    String locationImageUrl;

    /**
     * Container whose background gets the Picasso-loaded background image, blurred or not. It is
     * assigned before the load starts so the asynchronous callback can use it.
     */
    FrameLayout frameLayout;

    /**
     * Widgets of the confirmation state. displayLocationDetails shows them and refreshView hides
     * them, and the two methods toggle exactly opposite sets of views.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;

    /**
     * checkInButton and infoMessageText make up the idle state. yesButton and noButton make up the
     * confirmation state.
     */
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Created only on the branch that builds the check-in screen and stays null on every redirect
     * branch, which is why onDetach checks both before unregistering.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    // endregion

    // region Fragment Event Handling

    @Override
    public void onAttach(Context context) {

        // Both onAttach overloads store the same context through onAttachToContext, so the field
        // is set whichever one the platform calls, or if it calls both.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");

        // Handle attaching to context...
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");

        // Handle attaching to context...
        onAttachToContext(activity);
    }

    /**
     * Handle attaching to context or activity.
     *
     * @param context Context
     */
    private void onAttachToContext(Context context) {

        // Cleared again in onDetach. Dialog code that runs later falls back to other contexts
        // where it checks for null.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_services, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");

        try {

            // Same preferences file the location listener and the YES handler reopen to read and
            // write the checked-in location and purchase state.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

            // These arguments are copied into the sign-in data map below, so the login flow can
            // bring the user back to this fragment with the same title and back-button setting.
            final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean showReturnButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Not logged in: route to AccountOverview. The back-button flag is encoded as "Y" or
            // "N" because the map only holds strings.
            if (!userLoggedIn) {

                HashMap<String, String> dataMap = new HashMap();

                dataMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                dataMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                dataMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (showReturnButton) ? "Y" : "N");

                dataMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_START_WASHING_NOW"));
                dataMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));
                dataMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SIGN_UP_NOW"));
                dataMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
                dataMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", showReturnButton, dataMap);

            } else {

                // A saved wash-code purchase takes priority over every other state. Any non-empty
                // value opens the wash code screen with no data map.
                String timedWashPurchaseWashCode = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE", "");

                if (!timedWashPurchaseWashCode.isEmpty()) {

                    // Display Wash Code Screen...
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);

                } else {

                    // A non-empty program id means a QR timer is in progress. Its saved fields are
                    // repacked under the generic order, program, transaction and POS keys, and the
                    // count-up flag picks which of the two timer screens gets them.
                    String qrCodeTimerProgramId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_PROGRAM_ID", "");

                    if (!qrCodeTimerProgramId.isEmpty()) {

                        String qrCodeTimerProgramName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
                        String qrCodeTimerOrderReferenceId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
                        String qrCodeTimerPreauthorizationTransactionId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
                        boolean qrCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                        String qrCodeTimerPosType = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_POS_TYPE", "");

                        HashMap<String, String> dataMap = new HashMap();

                        dataMap.put("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID", qrCodeTimerOrderReferenceId);
                        dataMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId);
                        dataMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerProgramName);
                        dataMap.put("com.jalrevik.MegaWash.KEY_TRANSACTION_ID", qrCodeTimerPreauthorizationTransactionId);
                        dataMap.put("com.jalrevik.MegaWash.KEY_POS_TYPE", qrCodeTimerPosType);

                        if (qrCodeTimerCountUpStarted) {

                            // Display QR Code Timer Count Up Screen...
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, dataMap);

                        } else {

                            // Display QR Code Timer Screen...
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, dataMap);
                        }

                    } else {

                        // Only the exact string "Y" enables enforcement. When it is enabled, all
                        // three shortcuts below are skipped, so the user must always check in by
                        // location.
                        boolean enforceSingleWashLocationCheck = false;

                        String enforceSingleWashLocationCheckString = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");

                        if (!enforceSingleWashLocationCheckString.isEmpty() && enforceSingleWashLocationCheckString.equals("Y")) {
                            enforceSingleWashLocationCheck = true;
                        }

                        if (!enforceSingleWashLocationCheck) {

                            JSONArray locationsList = AppManager.getInstance().appContent.optJSONArray("locations");

                            // Check if there is just one location available...
                            if (locationsList.length() == 1) {

                                JSONObject location = locationsList.optJSONObject(0);

                                String locationName = location.optString("locationName");
                                String locationImageUrl = location.optString("locationImageUrl");

                                this.locationName = locationName;
                                this.locationImageUrl = locationImageUrl;

                                // Display Car Wash Services View...
                                displayCarWashServicesView();

                                // Return...
                                return;

                            } else {

                                // Check if we should skip the "check in" location check for a single wash...
                                String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");

                                // skipSingleWashLocationCheck reuses the location id saved by an
                                // earlier check-in. If that id matches no configured location,
                                // control falls through to the next setting and then to the
                                // check-in screen.
                                if (!skipSingleWashLocationCheck.isEmpty() && skipSingleWashLocationCheck.equals("Y")) {

                                    String singleWashLocationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

                                    for (int i = 0; i < locationsList.length(); i++) {

                                        JSONObject location = locationsList.optJSONObject(i);

                                        String locationId = location.optString("locationId");
                                        String locationName = location.optString("locationName");
                                        String locationImageUrl = location.optString("locationImageUrl");

                                        if (singleWashLocationId.equals(locationId)) {

                                            this.locationName = locationName;
                                            this.locationImageUrl = locationImageUrl;

                                            // Display Car Wash Services View...
                                            displayCarWashServicesView();

                                            // Return...
                                            return;
                                        }
                                    }
                                }

                                // singleWashCheckInAfterMenu runs the same lookup against the same
                                // saved KEY_LOCATION_ID. With either flag set to "Y", a previously
                                // checked-in location bypasses the check-in screen.
                                String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");

                                if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {

                                    String checkedInLocationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

                                    for (int i = 0; i < locationsList.length(); i++) {

                                        JSONObject location = locationsList.optJSONObject(i);

                                        String locationId = location.optString("locationId");
                                        String locationName = location.optString("locationName");
                                        String locationImageUrl = location.optString("locationImageUrl");

                                        if (checkedInLocationId.equals(locationId)) {

                                            this.locationName = locationName;
                                            this.locationImageUrl = locationImageUrl;

                                            // Display Car Wash Services View...
                                            displayCarWashServicesView();

                                            // Return...
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        // Unlike the opt calls, getJSONObject and getString throw JSONException
                        // when a key is missing. That jumps to the catch at the end, and the
                        // buttons are never wired.
                        String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                        // Offscreen ImageView used only as Picasso's target. Its resulting
                        // drawable becomes the container background, and it is never added to the
                        // layout.
                        final ImageView backgroundImage = new ImageView(v.getContext());

                        frameLayout = v.findViewById(R.id.fragment_car_wash_services_container);

                        // The callback runs after the image arrives, which can be after the rest
                        // of onViewCreated has finished.
                        Picasso.with(v.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                            @Override
                            public void onSuccess() {

                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                                String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                                // Blurring is on by default: an empty setting or "Y" blurs, and
                                // any other non-empty value uses the image as loaded.
                                if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                                    try {

                                        Bitmap srcBmp = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                        // Reduce initial source Bitmap width and height values to 25% of original...
                                        int newBitmapWidth = (int) (srcBmp.getWidth() * 0.25);
                                        int newBitmapHeight = (int) (srcBmp.getHeight() * 0.25);

                                        // Scale the image...
                                        Bitmap smallerBitmap = Bitmap.createScaledBitmap(srcBmp, newBitmapWidth, newBitmapHeight, false);

                                        // Blur the smaller image...
                                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallerBitmap);

                                        // Expand the blurred image back to its original size...
                                        int expandedBitmapWidth = (int) (blurredBitmap.getWidth() * 4.0);
                                        int expandedBitmapHeight = (int) (blurredBitmap.getHeight() * 4.0);

                                        Bitmap expandedBitmap = Bitmap.createScaledBitmap(blurredBitmap, expandedBitmapWidth, expandedBitmapHeight, false);

                                        backgroundImage.setImageBitmap(expandedBitmap);

                                        frameLayout.setBackground(backgroundImage.getDrawable());

                                    } catch (OutOfMemoryError e) {

                                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                        frameLayout.setBackground(backgroundImage.getDrawable());
                                    }

                                } else {

                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }

                            // A failed load only logs, and the container keeps its layout
                            // background.
                            @Override
                            public void onError() {

                                Log.i("INFO", "Failed to Load Background Image with Picasso...");
                            }
                        });

                        String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");

                        ImageView appLogoImage = (ImageView) v.findViewById(R.id.img_car_wash_services_app_logo);

                        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);

                        locationNoticeText = (TextView) v.findViewById(R.id.text_car_wash_services_check_in_location_notice);
                        locationImage = (ImageView) v.findViewById(R.id.img_car_wash_services_location);
                        userConfirmationText = (TextView) v.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
                        checkInButton = (Button) v.findViewById(R.id.button_car_wash_services_check_in);
                        yesButton = (Button) v.findViewById(R.id.button_car_wash_services_check_in_yes);
                        noButton = (Button) v.findViewById(R.id.button_car_wash_services_check_in_no);
                        infoMessageText = (TextView) v.findViewById(R.id.text_car_wash_services_check_in_info_message);

                        // Obtained from AppManager's context rather than the fragment's, so it
                        // does not depend on the fragment still being attached.
                        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

                        // Handles a single location update per check-in. Both providers feed this
                        // listener, and it unregisters itself at the end whatever the outcome, so
                        // whichever provider reports first decides.
                        locationListener = new LocationListener() {

                            @Override
                            public void onLocationChanged(Location location) {

                                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                                boolean locationFound = false;
                                boolean comingSoon = false;

                                String foundLocationId = null;

                                JSONArray locationsList = AppManager.getInstance().appContent.optJSONArray("locations");

                                // Locations are scanned in list order and the first whose radius
                                // contains the update wins because of the break. Entries missing
                                // latitude, longitude or detectionRadiusMeters are skipped.
                                for (int i = 0; i < locationsList.length(); i++) {

                                    JSONObject locationObject = locationsList.optJSONObject(i);

                                    String locationLatitude = locationObject.optString("latitude");
                                    String locationLongitude = locationObject.optString("longitude");
                                    String locationId = locationObject.optString("locationId");
                                    String locationName = locationObject.optString("locationName");
                                    String locationComingSoon = locationObject.optString("comingSoon");
                                    String locationDetectionRadiusMeters = locationObject.optString("detectionRadiusMeters");
                                    String sLocationImageUrl = locationObject.optString("locationImageUrl");

                                    if (!locationLatitude.isEmpty() && !locationLongitude.isEmpty() && !locationDetectionRadiusMeters.isEmpty()) {

                                        Location targetLocation = new Location("");

                                        targetLocation.setLatitude(Double.valueOf(locationLatitude));
                                        targetLocation.setLongitude(Double.valueOf(locationLongitude));

                                        // distanceTo returns meters and is compared with the
                                        // radius parsed from a string. For a radius of "150", a
                                        // distance of 120.5 matches, while 180 moves on to the
                                        // next location.
                                        float distanceInMeters = location.distanceTo(targetLocation);

                                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + distanceInMeters + "] Meters, Detection Radius Meters [" + locationDetectionRadiusMeters + "]");

                                        if (distanceInMeters <= Float.valueOf(locationDetectionRadiusMeters)) {

                                            // The qualified this is needed because the local
                                            // locationName shadows the field. These fields are
                                            // what displayCarWashServicesView later forwards when
                                            // YES is pressed.
                                            CarWashServicesFragment.this.locationName = locationName;
                                            locationImageUrl = sLocationImageUrl;

                                            foundLocationId = locationId;
                                            comingSoon = locationComingSoon.equals("Y");

                                            locationFound = true;

                                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                                            // View changes are posted to the UI thread when an
                                            // activity is available. Otherwise
                                            // displayLocationDetails is called directly on the
                                            // callback's thread.
                                            if (getActivity() != null) {

                                                getActivity().runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        Log.i("INFO", "Inside Run Method...");

                                                        displayLocationDetails(sLocationImageUrl);
                                                    }
                                                });

                                            } else {

                                                displayLocationDetails(sLocationImageUrl);
                                            }

                                            break;
                                        }
                                    }
                                }

                                // A match has already switched the screen to confirmation. A
                                // coming-soon match is then undone by refreshView after its alert,
                                // while a normal match goes on to persist the location.
                                if (locationFound) {

                                    if (comingSoon) {

                                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                                        alertDialog.setTitle("Sorry!");
                                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");

                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                dialog.dismiss();
                                            }
                                        });

                                        alertDialog.show();

                                        refreshView();

                                    } else {

                                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                                        String checkedInLocationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

                                        // All of this runs only when the found location differs
                                        // from the saved one: store it, create a Stripe customer
                                        // if a publishable key is set, tag the device in
                                        // OneSignal, then have the host reload content, menu and
                                        // push history. Re-checking in at the same location skips
                                        // every step.
                                        if (!checkedInLocationId.equals(foundLocationId)) {

                                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                                            sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_LOCATION_ID", foundLocationId);
                                            // commit writes synchronously, so the new id is stored
                                            // before the host activity's reload calls below run.
                                            sharedPreferencesEditor.commit();

                                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                                AppManager.getInstance().createStripeCustomerId();
                                            }

                                            // Send "locationId" tag...
                                            try {

                                                JSONObject locationIdTagObj = new JSONObject();
                                                locationIdTagObj.put("locationId", foundLocationId);
                                                OneSignal.sendTags(locationIdTagObj);

                                            } catch (JSONException e) {

                                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                            }

                                            ((BaseActivity) getActivity()).saveLocationId(foundLocationId);

                                            ((BaseActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");

                                            ((BaseActivity) getActivity()).getMenuItems("com.jalrevik.MegaWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");

                                            ((BaseActivity) getActivity()).getPushNotificationHistory();
                                        }
                                    }

                                } else {

                                    // The dialog needs a context. It uses the fragment's own
                                    // first, then the activity, and finally the AppManager
                                    // instance, since this callback can fire after onDetach has
                                    // cleared the field.
                                    Context currentContext = context;

                                    if (currentContext == null) {

                                        if (getActivity() == null) {

                                            currentContext = AppManager.getInstance();

                                        } else {

                                            currentContext = getActivity();
                                        }
                                    }

                                    AlertDialog alertDialog = new AlertDialog.Builder(currentContext).create();

                                    alertDialog.setTitle("Sorry!");
                                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }
                                    });

                                    alertDialog.show();

                                    refreshView();
                                }

                                // Unregistering here makes one check-in press process one update.
                                // A later press registers again through requestCurrentLocation.
                                locationManager.removeUpdates(locationListener);
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {

                            }

                            @Override
                            public void onProviderEnabled(String provider) {

                            }

                            @Override
                            public void onProviderDisabled(String provider) {

                            }
                        };

                        checkInButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Log.i("INFO", "Pressed CHECK IN...");

                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                requestCurrentLocation();
                            }
                        });

                        // YES with a saved automatic QR order reference stamps the check-in time
                        // and opens the automatic QR screen with its saved program and POS fields.
                        // Otherwise it goes to service selection with the location the listener
                        // chose.
                        yesButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Log.i("INFO", "Pressed YES...");

                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                                String automaticQrCodeOrderReferenceId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                                if (!automaticQrCodeOrderReferenceId.isEmpty()) {

                                    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                                    sharedPreferencesEditor.putLong("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                                    sharedPreferencesEditor.commit();

                                    String automaticQrCodeProgramId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                                    String automaticQrCodeProgramName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                                    String automaticQrCodePosType = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                                    HashMap<String, String> dataMap = new HashMap();

                                    dataMap.put("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID", automaticQrCodeOrderReferenceId);
                                    dataMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", automaticQrCodeProgramId);
                                    dataMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", automaticQrCodeProgramName);
                                    dataMap.put("com.jalrevik.MegaWash.KEY_POS_TYPE", automaticQrCodePosType);

                                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, dataMap);

                                } else {

                                    // Display Car Wash Services View...
                                    displayCarWashServicesView();
                                }
                            }
                        });

                        // NO is treated like a failed location match: it shows the same "not close
                        // enough" alert and returns the screen to its check-in state.
                        noButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Log.i("INFO", "Pressed NO...");

                                v.playSoundEffect(SoundEffectConstants.CLICK);

                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                                alertDialog.setTitle("Sorry!");
                                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                });

                                alertDialog.show();

                                refreshView();
                            }
                        });

                        AppManager.getInstance().configureActionButtonFont(context, checkInButton);
                        AppManager.getInstance().configureActionButtonFont(context, yesButton);
                        AppManager.getInstance().configureActionButtonFont(context, noButton);

                        // Starts in the check-in state. refreshView also applies the configured
                        // button title, message and colors.
                        refreshView();

                        // Only one review prompt is checked per view creation. A non-empty Google
                        // reviews URL selects Google, and any other case falls back to Yelp.
                        if (!AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl").isEmpty()) {

                            // Check for Google reviews...
                            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);

                            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();

                        } else {

                            // Check for Yelp reviews...
                            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);

                            yelpReviewManager.checkDisplayYelpRatingsPrompt();
                        }
                    }
                }
            }

        } catch (JSONException e) {

            // Reached when a required key read with getJSONObject or getString is missing.
            // Whatever was set up before that point stays in place.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");

        // Stops updates so the listener cannot run against a detached fragment. It is skipped when
        // onViewCreated took a redirect branch and never created the pair.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        super.onDetach();

        context = null;
    }

    /**
     * Handle back button press...
     */
    public void onBackPressed() {

        // Back always returns to HomeDashboard, whatever state the screen is in. The click sound
        // is played on the root view, so getView must be non-null when this is called.
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    // endregion

    // region Custom Methods

    /**
     * Refresh view...
     */
    private void refreshView() {

        // Resets the screen to its check-in state and re-enables the button that
        // requestCurrentLocation disabled. Styling is re-read from appContent on every call, with
        // built-in defaults when the title or message is empty.
        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        String singleWashCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");

        if (singleWashCheckInButtonTitle.isEmpty()) {

            singleWashCheckInButtonTitle = "Check In";
        }

        checkInButton.setEnabled(true);
        checkInButton.setText(singleWashCheckInButtonTitle);

        String singleWashCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");

        if (singleWashCheckInMessage.isEmpty()) {

            singleWashCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }

        infoMessageText.setText(singleWashCheckInMessage);

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // A color is applied only when its string contains "rgb", which is then parsed by
        // getColorWithRGB. Values in any other format are ignored and the layout's defaults stay.
        if (!carWashMembershipTextColor.isEmpty() && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {

            int carWashMembershipTextColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

            locationNoticeText.setTextColor(carWashMembershipTextColorInt);
            userConfirmationText.setTextColor(carWashMembershipTextColorInt);
        }

        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");

        if (!singleWashCheckInMessageBackgroundColor.isEmpty() && (singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0)) {

            int singleWashCheckInMessageBackgroundColorInt = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);

            GradientDrawable backgroundBtn = new GradientDrawable();

            // 8 dp corner radius, converted to pixels for the current screen density.
            backgroundBtn.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundBtn.setShape(GradientDrawable.RECTANGLE);
            backgroundBtn.setColor(singleWashCheckInMessageBackgroundColorInt);

            infoMessageText.setBackground(backgroundBtn);
        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Each gradient end must be a non-empty "rgb" string, and the literal text "null" is
        // rejected as well. Precedence is: a two-color gradient, then
        // carWashMembershipActionButtonColor, then carWashMembershipButtonColor, and otherwise the
        // button backgrounds are left unchanged.
        boolean validBackgroundColorTopLeft = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0));
        boolean validBackgroundColorBottomRight = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0));

        if (validBackgroundColorTopLeft && validBackgroundColorBottomRight) {

            int backgroundColorTopLeftInt = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int backgroundColorBottomRightInt = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            int[] colors = new int[]{backgroundColorTopLeftInt, backgroundColorBottomRightInt};

            // The gradient runs top to bottom, from the first color to the second.
            GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);

            // One drawable instance backs both the check-in and YES buttons. noButton is not
            // restyled by any branch here.
            checkInButton.setBackground(backgroundDrawable);
            yesButton.setBackground(backgroundDrawable);

        } else {

            if (!carWashMembershipActionButtonColor.isEmpty() && (carWashMembershipActionButtonColor.indexOf("rgb") >= 0)) {

                int carWashMembershipActionButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

                GradientDrawable backgroundDrawable = new GradientDrawable();

                backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable.setColor(carWashMembershipActionButtonColorInt);

                checkInButton.setBackground(backgroundDrawable);
                yesButton.setBackground(backgroundDrawable);

            } else {

                if (!carWashMembershipButtonColor.isEmpty() && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {

                    int carWashMembershipButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                    GradientDrawable backgroundDrawable = new GradientDrawable();

                    backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                    backgroundDrawable.setColor(carWashMembershipButtonColorInt);

                    checkInButton.setBackground(backgroundDrawable);
                    yesButton.setBackground(backgroundDrawable);
                }
            }
        }
    }

    /**
     * Display Car Wash Services View...
     */
    private void displayCarWashServicesView() {

        // Hands the chosen location's name and image URL to the service selection screen through
        // the host activity, which replaces this fragment.
        Log.i("INFO", "Display Car Wash Services View...");

        HashMap<String, String> dataMap = new HashMap();

        dataMap.put("com.jalrevik.MegaWash.KEY_LOCATION_NAME", locationName);
        dataMap.put("com.jalrevik.MegaWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectService", "", false, dataMap);
    }

    /**
     * Display location details...
     *
     * @param locationImageUrl Location image URL
     */
    private void displayLocationDetails(String locationImageUrl) {

        // Switches to the confirmation state, the exact inverse of refreshView's visibility
        // changes. The location image shows a placeholder until Picasso finishes loading.
        Log.i("INFO", "Display Location Details...");

        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);

        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Request current location...
     */
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");

        boolean ACCESS_FINE_LOCATION_permissionGranted = false;

        // Before Android M, permissions are granted at install time, so the runtime check only
        // applies from M onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            ACCESS_FINE_LOCATION_permissionGranted = true;

        } else {

            if ((ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                ACCESS_FINE_LOCATION_permissionGranted = true;

            } else {

                ACCESS_FINE_LOCATION_permissionGranted = false;
            }
        }

        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + ACCESS_FINE_LOCATION_permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        // Checks run in order: permission, then location services on, then high-accuracy mode.
        // Only when all pass are both providers registered with zero minimum time and distance, so
        // the first available update triggers the listener.
        if (ACCESS_FINE_LOCATION_permissionGranted) {

            if (locationServicesAvailable) {

                if (highAccuracyLocationModeEnabled) {

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");

                    // Disabling the button prevents a second registration while one is pending.
                    // refreshView enables it again after a miss, a coming-soon match or NO.
                    checkInButton.setEnabled(false);

                } else {

                    displayLocationModeHighAccuracyAlert();
                }

            } else {

                displayLocationServicesAvailableAlert();
            }

        } else {

            // The request code 10000 is matched in onRequestPermissionsResult, which calls this
            // method again once permission is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * Check if Location Services are available on the device.
     *
     * @return True or False
     */
    private boolean isLocationServicesAvailable() {

        boolean locationServicesAvailable = false;

        // From KitKat the LOCATION_MODE setting is read, where 0 is the platform's off mode. If
        // the setting is missing, locationMode stays 0 and services count as unavailable. Older
        // versions instead test whether any location provider is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int locationMode = 0;

            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException e) {

                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if (locationMode == 0) {

                locationServicesAvailable = false;

            } else {

                locationServicesAvailable = true;
            }

        } else {

            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            locationServicesAvailable = (!TextUtils.isEmpty(locationProviders));
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * Check if "High accuracy" Location Mode is enabled.
     *
     * @return True or False
     */
    private boolean isHighAccuracyLocationModeEnabled() {

        boolean highAccuracyLocationModeEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int locationMode = 0;

            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            } catch (Settings.SettingNotFoundException e) {

                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            // Only the platform's high-accuracy mode value, 3, returns true. Modes 0 to 2, a
            // missing setting and any other value return false. Before KitKat, any allowed
            // provider counts, which is the same test isLocationServicesAvailable uses there.
            if (locationMode == 0 || locationMode == 1 || locationMode == 2) {

                highAccuracyLocationModeEnabled = false;

            } else if (locationMode == 3) {

                highAccuracyLocationModeEnabled = true;
            }

        } else {

            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            highAccuracyLocationModeEnabled = (!TextUtils.isEmpty(locationProviders));
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;
    }

    /**
     * Display a dialog alert for Location Services not being available...
     */
    private void displayLocationServicesAvailableAlert() {

        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        // OK dismisses the alert and opens the system location settings, so the user can turn
        // services on and then press check in again.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        alertDialog.show();
    }

    /**
     * Display a dialog alert for Location Mode not being set to "High accuracy"...
     */
    private void displayLocationModeHighAccuracyAlert() {

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        // Same flow as the services alert: after OK the user can switch the mode in settings and
        // retry from this screen.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only this fragment's request code is handled. Permission granted leads to a retry of the
        // whole check-in. An empty result array, as for a cancelled request, is treated as a
        // denial and shows the settings alert.
        if (requestCode == 10000) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                requestCurrentLocation();

            } else {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

                alertDialog.show();
            }
        }
    }

    // endregion
}
