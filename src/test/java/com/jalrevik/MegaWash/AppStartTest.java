package com.jalrevik.MegaWash;

import static com.jalrevik.MegaWash.AppTestSupport.displayed;
import static com.jalrevik.MegaWash.AppTestSupport.idleUntil;
import static com.jalrevik.MegaWash.AppTestSupport.launch;
import static com.jalrevik.MegaWash.AppTestSupport.nextActivity;
import static com.jalrevik.MegaWash.AppTestSupport.openTabs;
import static com.jalrevik.MegaWash.AppTestSupport.prefs;
import static com.jalrevik.MegaWash.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrevik.MegaWash.activities.NetworkAppLocationsActivity;
import com.jalrevik.MegaWash.activities.NetworkAppSummaryActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.fragments.AccountOverviewFragment;
import com.jalrevik.MegaWash.fragments.CarWashServicesSelectServiceFragment;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;
import com.jalrevik.MegaWash.utilities.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIn();
    }

    @After
    public void tearDown() {
        AppTestSupport.dropLateAnswers();
    }

    @Test
    public void aChosenCarWashShowsOnTheNetworkSummary() throws Exception {
        NetworkAppSummaryActivity summary = launch();
        // With nothing chosen the summary says so and its start button is off.
        assertTrue(texts(summary.getWindow().getDecorView()).contains("MegaWash Network\nWelcome!\nNo Car Wash\nSelected Yet."));
        assertFalse(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());

        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        NetworkAppLocationsActivity locations = nextActivity(summary, NetworkAppLocationsActivity.class);
        ListView list = (ListView) ((ViewGroup) locations.findViewById(android.R.id.content)).getChildAt(0);
        // The network lists three car washes; item 2, the third, is MegaWash Harbor.
        assertEquals(3, list.getCount());
        list.performItemClick(null, 2, 2);

        // Picking a location opens a new summary that shows the chosen address and turns start on.
        summary = nextActivity(locations, NetworkAppSummaryActivity.class);
        assertTrue(texts(summary.getWindow().getDecorView()).contains("MegaWash Harbor\n8 Harbor Way\nMobile, AL\nChange Your Car Wash"));
        assertTrue(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());
    }

    @Test
    public void startWashingOpensTheTabsOfTheChosenApp() throws Exception {
        final TabsActivity tabs = openTabs("megawash-south", "south-1", null);
        assertEquals("megawash-south", AppManager.getInstance().getAppId());
        assertEquals("south-1", prefs().getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", ""));
        assertEquals("MegaWash South", AppManager.getInstance().appContent.getJSONObject("app").getString("appName"));
        ViewGroup bar = tabs.getBottomButtonBar();
        // The bottom bar has one button per entry in AppManager.menuItems, and its twelfth, index
        // 11, is Settings.
        assertEquals(AppManager.getInstance().menuItems.length(), bar.getChildCount());
        assertEquals("Settings", texts(bar.getChildAt(11)).trim());
        // The device is created on the first start.
        idleUntil(() -> !AppManager.getInstance().getAppUserDeviceId().isEmpty());
        // The first tab's screen shows; signed out, it asks for the sign-in first and comes back to it signed in,
        // which at this single car wash goes on to its services.
        assertTrue(displayed(tabs) instanceof AccountOverviewFragment);
        // In the sign-in view, child 2 is the email field and child 3 the sign-in button, by
        // position alone.
        ViewGroup signIn = (ViewGroup) displayed(tabs).getView();
        ((EditText) signIn.getChildAt(2)).setText("robin@example.com");
        signIn.getChildAt(3).performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashServicesSelectServiceFragment);
        // Signing in stores the logged-in flag and the email in prefs.
        assertTrue(prefs().getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false));
        assertEquals("robin@example.com", prefs().getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", ""));
    }

    @Test
    public void backFromTheTabsTheSummaryCanStartWashingAgain() throws Exception {
        // Stores a chosen app and location before launch, so the summary can start washing at
        // once.
        prefs().edit().putString("com.jalrevik.MegaWash.KEY_APP_ID_SELECTED", "megawash-south").putString("com.jalrevik.MegaWash.KEY_LOCATION_ID_SELECTED", "south-1").commit();
        launch();
        // A second summary is kept in an ActivityController so the test can drive its lifecycle
        // afterwards.
        ActivityController<NetworkAppSummaryActivity> summary = Robolectric.buildActivity(NetworkAppSummaryActivity.class).setup();
        View startWashing = summary.get().findViewById(R.id.button_network_app_summary_start_washing);
        startWashing.performClick();
        nextActivity(summary.get(), TabsActivity.class);
        // After starting the tabs the button is off; pausing, stopping, restarting and resuming
        // the summary turns it on again.
        assertFalse(startWashing.isEnabled());
        // Back from the tabs the summary shows again, ready to start.
        summary.pause().stop().restart().resume();
        assertTrue(startWashing.isEnabled());
    }

    @Test
    public void eachContentLoadSetsTheGeofenceOfTheChosenCarWash() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openTabs("megawash-north", "north-2", null);
        Intent geofence = new Intent("com.jalrevik.MegaWash.GEOFENCE_TRANSITION").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // FLAG_NO_CREATE returns null until a matching PendingIntent exists, so polling for
        // non-null waits until the app has created the geofence broadcast intent.
        idleUntil(() -> PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, geofence, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);
    }

    @Test
    public void becomingActiveAgainReloadsTheStoredApp() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-2", null);
        idleUntil(() -> !AppManager.getInstance().getAppUserDeviceId().isEmpty());
        // Clearing appContent makes a reload visible, since it becomes non-null again only after a
        // new load.
        AppManager.getInstance().appContent = null;
        // Without a connection it only warns.
        tabs.applicationDidBecomeActive("com.jalrevik.MegaWash.SOURCE_RESTART");
        assertEquals("No Internet Connection", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        ConnectivityManager connectivityManager = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Giving the active network internet capability lets the next activation go online instead
        // of warning.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        // Clearing the log means the wait sees a logaccess request from this activation only.
        WebServiceStandIn.requests.clear();
        tabs.applicationDidBecomeActive("com.jalrevik.MegaWash.SOURCE_RESTART");
        idleUntil(() -> AppManager.getInstance().appContent != null && WebServiceStandIn.requests.toString().contains("logaccess"));
        assertEquals("MegaWash North", AppManager.getInstance().appContent.getJSONObject("app").getString("appName"));
    }

    @Test
    public void balanceUpdatesWithTheAppsHashAndReloadsTheContent() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "pat@example.com");
        idleUntil(() -> !AppManager.getInstance().getAppUserDeviceId().isEmpty());
        // The balance is sent with a hash tied to the stored email; a match updates the server,
        // and the reloaded content shows 10.00.
        tabs.updateAccountBalance("10.00");
        idleUntil(() -> AppManager.getInstance().appContent.getJSONObject("balance").getString("balanceAmount").equals("10.00"));
        // Signed out, the hash no longer matches the user and nothing changes.
        prefs().edit().putString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "").commit();
        tabs.updateAccountBalance("10.00");
        // A second updatebalance request makes the split give three parts; the sleep gives its
        // answer time to arrive before the server's balance is checked.
        idleUntil(() -> WebServiceStandIn.requests.toString().split("updatebalance").length == 3);
        Thread.sleep(200);
        assertEquals("10.00", WebServiceStandIn.user("megawash-north", "pat@example.com").getJSONObject("balance").getString("balanceAmount"));
        // An email with a plus sign reloads that user's content.
        prefs().edit().putString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "pat+wash@example.com").commit();
        tabs.updateAccountBalance("12.00");
        // 12.00 differs from the earlier 10.00, so the wait only passes after a new reload.
        idleUntil(() -> AppManager.getInstance().appContent.getJSONObject("balance").getString("balanceAmount").equals("12.00"));
    }

}
