/*
 * Gates the license plate wash instructions behind login. onViewCreated reads the logged-in flag
 * from shared preferences. When it is false, it opens AccountOverview with a map that holds this
 * fragment's ID, menu title and back button flag under pre-login keys, along with the account
 * screen texts. When logged in, it fills in a welcome line with the stored first name,
 * instructions text from the carwashmembership app content, a localized title, and a back button
 * that opens CarWashMemberClubSummary. The context field is set in onAttach and cleared in
 * onDetach.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CarWashLprInstructionsFragment extends Fragment {

    /**
     * Host context from onAttach. The back button setup uses it, and onDetach sets it to null.
     */
    Context context;


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload, so both overloads store the host through
     * onAttachToContext.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {

        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_lpr_instructions, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onViewCreated...");

        // Read the login state from the shared preferences...

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Defaults to false when the key was never written, so a user with no saved state takes
        // the login path.
        boolean userLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

        // Get the calling fragment ID for later use...

        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        // getString returns null for an absent key and getBoolean returns false. These values are
        // passed on unchanged into the login path.
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Go to the Login screen if NOT logged in...

        if (userLoggedIn == false) {

            HashMap parametersMap = new HashMap();
            parametersMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            parametersMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The boolean is stored as text: true becomes Y and false becomes N.
            parametersMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");

            parametersMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parametersMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parametersMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parametersMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            TabsActivity tabsActivity = (TabsActivity) getActivity();

            String tabTitle = "Welcome";
            // AccountOverview receives the same back button flag this fragment got. In this branch
            // the inflated instructions layout is left unfilled.
            tabsActivity.displayFragment("AccountOverview", tabTitle, preLoginIncludeBackButton, parametersMap);
        }

        // Continue with rest of Car Wash experience if logged in...

        else {

            ImageView backButtonImageView = (ImageView) view.findViewById(R.id.img_car_wash_lpr_back_button);
            backButtonImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    String tabTitle = "";
                    // A null parameters map is passed, so the summary screen gets no extra
                    // parameters.
                    tabsActivity.displayFragment("CarWashMemberClubSummary", tabTitle, false, null);
                }
            });

            // AppManager sets up the back button image using the host context saved in onAttach.
            AppManager.getInstance().configureBackButtonImage(context, backButtonImageView);

            String welcomeText = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME");
            String firstName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");

            // With no stored first name, the text ends in an exclamation mark. Otherwise a comma,
            // a space, the name and an exclamation mark are appended, so the welcome text followed
            // by a name N becomes that text then ", N!".
            if (firstName.isEmpty())
                welcomeText += "!";
            else
                welcomeText += ", " + firstName + "!";

            TextView welcomeTextView = (TextView) view.findViewById(R.id.text_car_wash_lpr_instructions_welcome);

            welcomeTextView.setText(welcomeText);


            // optJSONObject returns null if "carwashmembership" is missing. A missing key leaves
            // the description empty.
            JSONObject carWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
            // A missing carwashmembership object and a missing instructions key both give an empty
            // description.
            String descriptionText = carWashMembership == null ? "" : carWashMembership.optString("carWashLprInstructions");

            TextView descriptionTextView = (TextView) view.findViewById(R.id.text_car_wash_lpr_instructions_description);

            descriptionTextView.setText(descriptionText);



            // Set the top menu title...

            String carWashLprInstructionsTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE");

            TextView topLeftTitleTextView = (TextView) view.findViewById(R.id.top_toolbar_car_wash_lpr_instructions_title);
            // The localized title goes into the top toolbar text view of this layout.
            topLeftTitleTextView.setText(carWashLprInstructionsTitle);
        }
    }


    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStart...");
        super.onStart();
    }


    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStop...");
        super.onStop();
    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so the fragment keeps no reference to the host once it is
        // detached.
        context = null;
    }
}
