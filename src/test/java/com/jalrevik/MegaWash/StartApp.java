package com.jalrevik.MegaWash;

import static com.jalrevik.MegaWash.AppTestSupport.displayed;
import static com.jalrevik.MegaWash.AppTestSupport.idleUntil;
import static com.jalrevik.MegaWash.AppTestSupport.launch;
import static com.jalrevik.MegaWash.AppTestSupport.nextActivity;
import static com.jalrevik.MegaWash.AppTestSupport.texts;

import android.widget.ListView;

import com.jalrevik.MegaWash.activities.NetworkAppLocationsActivity;
import com.jalrevik.MegaWash.activities.NetworkAppSummaryActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start (README): runs the launcher under Robolectric with the web-service stand-in, chooses the
// first car wash, starts washing and prints what each screen shows, up to the first tab's screen.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void tearDown() {
        AppTestSupport.dropLateAnswers();
    }

    @Test
    public void start() throws Exception {
        AppTestSupport.startStandIn();
        NetworkAppSummaryActivity summary = launch();
        System.out.println("=== Network summary ===\n" + texts(summary.getWindow().getDecorView()));
        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        NetworkAppLocationsActivity locations = nextActivity(summary, NetworkAppLocationsActivity.class);
        System.out.println("=== Car washes ===\n" + texts(locations.getWindow().getDecorView()));
        ((ListView) ((android.view.ViewGroup) locations.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // Choosing a car wash leads back to the summary screen, so the summary variable is set to
        // the activity that nextActivity returns.
        summary = nextActivity(locations, NetworkAppSummaryActivity.class);
        System.out.println("=== Network summary ===\n" + texts(summary.getWindow().getDecorView()));
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        final TabsActivity tabs = nextActivity(summary, TabsActivity.class);
        // The tab screen is printed only once the bottom bar holds at least one button.
        idleUntil(() -> tabs.getBottomButtonBar().getChildCount() > 0);
        // This also waits for the shown fragment to have a view. Its null check runs before
        // getView, so the predicate cannot throw while no fragment is shown yet.
        idleUntil(() -> displayed(tabs) != null && displayed(tabs).getView() != null);
        System.out.println("=== Tabs: " + displayed(tabs).getClass().getSimpleName() + " ===\n" + texts(tabs.getWindow().getDecorView()));
    }

}
