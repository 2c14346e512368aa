package com.jalrevik.MegaWash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.jalrevik.MegaWash.activities.NetworkAppSummaryActivity;
import com.jalrevik.MegaWash.activities.SplashActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.standin.AppCalls;
import com.jalrevik.MegaWash.standin.PurchaseCalls;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;
import com.jalrevik.MegaWash.utilities.AppManager;

import com.realexpayments.hpp.HPPManager;
import com.stripe.android.Stripe;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

// What the tests share: the web-service stand-in, waiting on the main looper, and the way from the app's start to its tabs.
public class AppTestSupport {

    // Also leaves every billing stand-in unpaid.
    public static void startStandIn() throws Exception {
        WebServiceStandIn.start();
        Stripe.setTestToken(null);
        HPPManager.setTestResultPaid(false);
        PurchaseCalls.setTestCashierPaid(false);
        AppCalls.setTestMonerisPaid(false);
    }

    // Drops the answers still on their way to this test's app and stops its queue, so that none reaches the
    // next test's app while Robolectric sets that one up.
    public static void dropLateAnswers() {
        AppManager.getInstance().httpRequestQueue.cancelAll(request -> true);
        AppManager.getInstance().httpRequestQueue.stop();
    }

    // From now on the stand-in answers these calls with a server error, as a failing service would; none when empty.
    public static void callsDown(String... calls) throws Exception {
        synchronized (WebServiceStandIn.class) {
            WebServiceStandIn.data.put("callsDown", new JSONArray(calls));
        }
    }

    public static SharedPreferences prefs() {
        return AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds, for at most ten seconds.
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        assertTrue("Timed out waiting", condition.call());
    }

    // Waits for the activity to start its next activity, and creates that one as the system would.
    public static <T extends Activity> T nextActivity(final Activity activity, Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    public static NetworkAppSummaryActivity launch() throws Exception {
        return nextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get(), NetworkAppSummaryActivity.class);
    }

    // From the launcher to the tabs with this car wash chosen and, unless email is null, that user signed in.
    public static TabsActivity openTabs(String appId, String locationId, String email) throws Exception {
        prefs().edit().putString("com.jalrevik.MegaWash.KEY_APP_ID_SELECTED", appId).putString("com.jalrevik.MegaWash.KEY_LOCATION_ID_SELECTED", locationId).commit();
        // A returning user: signed in before to the same app, so starting it keeps the sign-in.
        if (email != null)
            prefs().edit().putString("com.jalrevik.MegaWash.KEY_APP_ID", appId).putBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", true).putString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", email).commit();
        NetworkAppSummaryActivity summary = launch();
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        TabsActivity tabs = nextActivity(summary, TabsActivity.class);
        idle();
        return tabs;
    }

    // Taps the tab of that screen.
    public static void openTab(TabsActivity tabs, String fragmentId) throws Exception {
        ViewGroup bar = tabs.getBottomButtonBar();
        for (int i = 0; i < bar.getChildCount(); i++)
            if (((TabsActivity.MenuItem) bar.getChildAt(i).getTag()).getFragmentId().equals(fragmentId))
                bar.getChildAt(i).performClick();
        idle();
    }

    // Taps the first row of the list whose item starts with that text, once the list has it.
    public static void pickItem(ListView list, String text) throws Exception {
        int[] position = {-1};
        idleUntil(() -> {
            for (int i = list.getCount() - 1; i >= 0; i--)
                if (String.valueOf(list.getItemAtPosition(i)).startsWith(text))
                    position[0] = i;
            return position[0] >= 0;
        });
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // The requests of that call that the web-service stand-in has had, in order.
    public static List<String> requests(String call) {
        synchronized (WebServiceStandIn.requests) {
            return WebServiceStandIn.requests.stream().filter(request -> request.startsWith(call + " ")).collect(Collectors.toList());
        }
    }

    public static String lastRequest(String call) {
        return requests(call).stream().reduce("", (a, b) -> b);
    }

    public static android.app.Fragment displayed(TabsActivity tabs) {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // Every text that the view shows, one per line.
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

}
