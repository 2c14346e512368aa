/*
 * onCreate builds the bottom bar from AppManager's menuItems, with one clickable tab per entry,
 * each tagged with a MenuItem holding its ids and title. A tab click highlights that tab and calls
 * displayFragment. displayFragment turns the fragment id into a class name, instantiates it by
 * reflection and swaps it into the fragment container with an arguments bundle; the fragments also
 * call it themselves to move on. As the payment page's listener, the activity passes each result
 * to whichever of the two payment fragments is in the container.
 */
package com.jalrevik.MegaWash.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.fragments.BalanceRealexHostedPaymentPageFragment;
import com.jalrevik.MegaWash.fragments.CarWashServicesPaymentRealexFragment;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.RealexConsumerResponse;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManagerListener;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// The app's main screen: the screen of the selected tab above a bottom bar with a tab for each menu item.
public class TabsActivity extends BaseActivity implements HPPManagerListener<RealexConsumerResponse> {

    /**
     * The tag of each tab: highlightSelectedTab compares its menuItemId, and the click handler
     * passes its fragmentId and title.
     */
    public static class MenuItem {
        private String menuItemId;
        private String fragmentId;
        private String title;

        public MenuItem(String menuItemId, String fragmentId, String title) {
            this.menuItemId = menuItemId;
            this.fragmentId = fragmentId;
            this.title = title;
        }

        public String getMenuItemId() {
            return this.menuItemId;
        }

        public String getFragmentId() {
            return this.fragmentId;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        ViewGroup bottomButtonBar = getBottomButtonBar();
        JSONArray menuItems = AppManager.getInstance().menuItems;
        for (int i = 0; i < menuItems.length(); i++) {
            JSONObject menuItemJSON = menuItems.optJSONObject(i);
            // optString yields an empty string for a missing key, so a tab is still built for an
            // incomplete entry.
            final MenuItem menuItem = new MenuItem(menuItemJSON.optString("menuItemId"), menuItemJSON.optString("fragmentId"), menuItemJSON.optString("title"));

            LinearLayout tabLayout = new LinearLayout(this);
            tabLayout.setGravity(Gravity.CENTER);
            // Padding is in pixels, not density-independent units.
            tabLayout.setPadding(24, 0, 24, 0);
            tabLayout.setTag(menuItem);
            TextView tabTitle = new TextView(this);
            tabTitle.setText(menuItem.title);
            tabTitle.setTextColor(Color.WHITE);
            tabLayout.addView(tabTitle);
            tabLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tab opens its screen with no parameter map and no back button.
                    highlightSelectedTab(menuItem.getMenuItemId());
                    displayFragment(menuItem.getFragmentId(), menuItem.title, false, null);
                }
            });
            bottomButtonBar.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The first tab is clicked only on a fresh start. After recreation the fragment manager
        // restores the fragment that was in the container, and clicking again would replace it.
        if (savedInstanceState == null && bottomButtonBar.getChildCount() > 0)
            bottomButtonBar.getChildAt(0).performClick();
    }

    public ViewGroup getBottomButtonBar() {
        return (ViewGroup) findViewById(R.id.bottom_button_bar);
    }

    /**
     * Relies on every child of the bar carrying a MenuItem tag, as onCreate gives each tab. Tabs
     * whose menuItemId matches are coloured and the rest turn transparent, so an unknown id clears
     * them all.
     */
    public void highlightSelectedTab(String menuItemId) {
        ViewGroup bottomButtonBar = getBottomButtonBar();
        for (int i = 0; i < bottomButtonBar.getChildCount(); i++) {
            View tabLayout = bottomButtonBar.getChildAt(i);
            boolean selected = ((MenuItem) tabLayout.getTag()).getMenuItemId().equals(menuItemId);
            tabLayout.setBackgroundColor(selected ? Color.rgb(0, 137, 123) : Color.TRANSPARENT);
        }
    }

    // Shows the screen of that name from the fragments package; a name with no screen in this project leaves the current screen.
    public void displayFragment(String fragmentId, String title, boolean includeBackButton, Map params) {
        Log.i("INFO", "Display Fragment [" + fragmentId + "]");
        Fragment fragment;
        try {
            // The class name is the package, then the id, then a Fragment suffix, so the id
            // BalanceRealex loads BalanceRealexFragment. A missing class, a failing constructor or
            // a class that is not a Fragment all land in the catch.
            fragment = (Fragment) Class.forName("com.jalrevik.MegaWash.fragments." + fragmentId + "Fragment").newInstance();
        } catch (Exception e) {
            Log.i("INFO", "No Screen for Fragment ID [" + fragmentId + "]... Staying on the Current Screen");
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("FRAGMENT_ID", fragmentId);
        arguments.putString("MENU_ITEM_TITLE", title);
        arguments.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
        // params must be Serializable or null, or the cast throws; the shown fragments read it
        // back as a HashMap.
        arguments.putSerializable("BUNDLE_PARAMETERS_MAP", (Serializable) params);
        fragment.setArguments(arguments);
        // commitAllowingStateLoss lets the swap run even after the activity has saved its state,
        // at the cost that such a swap may not survive a restore.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Returns whatever fragment currently fills the container, or null.
     */
    private Fragment getDisplayedFragment() {
        return getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // Results of the Realex hosted payment page go to the payment screen that opened it.
    @Override
    public void hppManagerCompletedWithResult(RealexConsumerResponse realexConsumerResponse) {
        // Any other displayed fragment, or none, receives nothing; the error and cancel callbacks
        // below repeat the same two-way dispatch.
        if (getDisplayedFragment() instanceof CarWashServicesPaymentRealexFragment)
            ((CarWashServicesPaymentRealexFragment) getDisplayedFragment()).hppManagerCompletedWithResult(realexConsumerResponse);
        else if (getDisplayedFragment() instanceof BalanceRealexHostedPaymentPageFragment)
            ((BalanceRealexHostedPaymentPageFragment) getDisplayedFragment()).hppManagerCompletedWithResult(realexConsumerResponse);
    }

    @Override
    public void hppManagerFailedWithError(HPPError hppError) {
        if (getDisplayedFragment() instanceof CarWashServicesPaymentRealexFragment)
            ((CarWashServicesPaymentRealexFragment) getDisplayedFragment()).hppManagerFailedWithError(hppError);
        else if (getDisplayedFragment() instanceof BalanceRealexHostedPaymentPageFragment)
            ((BalanceRealexHostedPaymentPageFragment) getDisplayedFragment()).hppManagerFailedWithError(hppError);
    }

    @Override
    public void hppManagerCancelled() {
        if (getDisplayedFragment() instanceof CarWashServicesPaymentRealexFragment)
            ((CarWashServicesPaymentRealexFragment) getDisplayedFragment()).hppManagerCancelled();
        else if (getDisplayedFragment() instanceof BalanceRealexHostedPaymentPageFragment)
            ((BalanceRealexHostedPaymentPageFragment) getDisplayedFragment()).hppManagerCancelled();
    }

}
