/*
 * Shows the membership plans available for the member's vehicle at its location, lets the user
 * pick a different plan, and either forwards that choice to the billing screen or starts a
 * cancellation. onViewCreated reads the parameter map from the fragment arguments, wires the
 * buttons and calls getCarWashMemberPlans. The Volley response from that call is stored in
 * jsonCarWashMembershipPlans and turned by loadMembershipPlans into MembershipPlan rows shown
 * through MembershipPlanArrayAdapter. Tapping a row fills the selectedPlan* fields and calls
 * refreshMembershipPlans, which redraws the rows and enables Continue only when the pick differs
 * from the current plan id in the arguments. The Continue handler writes the picked plan's values
 * into the argument map and hands that map to the next screen.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubUpdatePlanFragment extends Fragment
{
    /**
     * Set by onAttachToContext and cleared in onDetach. The success listener checks it for null so
     * that a response arriving after detach does not touch the views, and loadMembershipPlans
     * hands it to the adapter.
     */
    Context context;

    TextView infoMessage;
    ListView listView;

    Button continueButton;

    /**
     * Holds the last array returned by the plans web service. loadMembershipPlans reads it without
     * a null check, so it must be assigned before that method runs.
     */
    JSONArray jsonCarWashMembershipPlans;

    MembershipPlanArrayAdapter membershipPlanArrayAdapter;

    /**
     * Backing list for the adapter. loadMembershipPlans clears and refills this same list on each
     * load instead of creating a new one.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();

    /**
     * Holds the plan the user tapped on this screen. While selectedPlanId is null, the rows treat
     * the current plan id from the arguments as selected and Continue stays disabled.
     */
    String selectedPlanId                = null;
    String selectedPlanName              = null;
    String selectedPlanMonthlyPrice      = null;
    String selectedPlanBillingFrequency  = null;
    String selectedPlanApplySalesTax     = null;

    /**
     * Both onAttach overloads store the host through onAttachToContext, so the context field is
     * set whichever overload the platform invokes.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");
        // Passing false for attachToRoot returns the inflated view unattached, and the fragment
        // manager adds it to the container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        // Requires arguments that hold a HashMap under this key. The vehicle fields read from it
        // are used unchecked, so licensePlateNumber must be non-null for the isEmpty calls below.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String vehicleMake         = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_MAKE");
        String vehicleModel        = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_MODEL");
        String vehicleColor        = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_COLOR");
        String licensePlateNumber  = parametersMap.get("com.jalrevik.MegaWash.KEY_LICENSE_PLATE_NUMBER");

        ImageView backImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        // Back returns to the membership summary screen with an empty title argument and no
        // parameter map.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Go to the car wash summary fragment
                String fragmentName = "CarWashMemberClubSummary";
                ((TabsActivity)getActivity()).displayFragment(fragmentName, "", false, null);
            }
        });

        TextView vehicleDescriptionTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        // Example: make "Ford", model "Focus", color "Blue" and plate "ABC123" give "Ford Focus
        // Blue (ABC123)". With an empty plate the parentheses are left out, giving "Ford Focus
        // Blue".
        vehicleDescriptionTextView.setText(licensePlateNumber.isEmpty() ? vehicleMake + " " + vehicleModel + " " + vehicleColor : vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")");

        // Display information to the user if there are no car wash plans
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);

        // Text List View to display the plan information
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // Get the list of available plans for the specified location
        getCarWashMemberPlans();

        // Continue Button
        continueButton = (Button) view.findViewById(R.id.button_update_plan_continue);
        // The button label comes from the app's localized strings, not from a layout resource.
        String continueText = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE");
        continueButton.setText(continueText);
        // refreshMembershipPlans enables this button only after a row whose id differs from the
        // current plan has been tapped. By the time it is pressed, the selectedPlan* fields hold
        // that row's values.
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Store the selected billing parameters
                Bundle carWashMemberClubUpdateBillingStripeBundle = getArguments();
                HashMap<String, String> carWashMemberClubUpdateBillingStripeParametersMap = (HashMap<String, String>) carWashMemberClubUpdateBillingStripeBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                // Adds the new plan's id, name, price, billing frequency and sales-tax flag next
                // to the vehicle and current-plan entries already in the map. The whole map is
                // then passed to the billing screen.
                carWashMemberClubUpdateBillingStripeParametersMap.put("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_ID", selectedPlanId);
                carWashMemberClubUpdateBillingStripeParametersMap.put("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                carWashMemberClubUpdateBillingStripeParametersMap.put("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                carWashMemberClubUpdateBillingStripeParametersMap.put("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
                carWashMemberClubUpdateBillingStripeParametersMap.put("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                // Update the membership
                String fragmentName = "CarWashMemberClubUpdateBillingStripe";
                ((TabsActivity)getActivity()).displayFragment(fragmentName, "", true, carWashMemberClubUpdateBillingStripeParametersMap);
            }
        });

        // Determine whether or not to display the Cancel Membership button
        String carWashEnableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        // optJSONObject("styles") must return an object here, or the chained call fails. A missing
        // or empty flag is treated as "N".
        if ((carWashEnableCancelMembership == null) || carWashEnableCancelMembership.isEmpty())
        {
            carWashEnableCancelMembership = "N";
        }

        // Only the exact value "Y" shows the cancel button. Any other text, such as "y" or "Yes",
        // hides it with GONE, so it takes no space in the layout.
        int cancelMembershipVisibility  = carWashEnableCancelMembership.equals("Y") ? View.VISIBLE : View.GONE;

        // Cancel Plan Button
        String cancelPlanText = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
        Button cancelPlanButton = (Button) view.findViewById(R.id.button_cancel_plan);
        cancelPlanButton.setVisibility(cancelMembershipVisibility);
        cancelPlanButton.setText(cancelPlanText);
        cancelPlanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CANCEL PLAN!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The styles value "email" sends the request by email. Any other value, including
                // an empty one, goes through the in-app cancellation screen instead.
                String carWashCancelMembershipMethod = (String)AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
                Log.i("INFO", "Cancel Membership Method [" + carWashCancelMembershipMethod + "]");

                // Send an email to the Wash Club
                if (!carWashCancelMembershipMethod.isEmpty() && carWashCancelMembershipMethod.equals("email"))
                {
                    // The recipient is the contact address from the app content, not the user's
                    // own address.
                    String emailAddress = (String)AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

                    // Get user's saved email
                    SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String b2cAccountEmailAddress = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
                    String phoneNumber            = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_PHONE_NUMBER", "");
                    // If no first name is saved, "App User" is used in both the subject and the
                    // sign-off.
                    String userFirstName          = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "App User");

                    String vehicleDescription = licensePlateNumber.isEmpty() ? vehicleMake + " " + vehicleModel + " " + vehicleColor : vehicleMake + " " + vehicleModel + " " + vehicleColor + " (" + licensePlateNumber + ")";

                    // Get the information about the selected plan
                    String planName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME");

                    // Example: a saved first name "Sam" gives the subject "Cancellation Request
                    // from Sam".
                    String subject = "Cancellation Request from " + userFirstName;
                    String message = "Please cancel my wash club membership which has the following information:<br /><br />" +
                            "<strong>Plan Name</strong>: " + planName + "<br /><br />" +
                            "<strong>Vehicle</strong>: " + vehicleDescription + "<br /><br />" +
                            "<strong>Email</strong>: " + b2cAccountEmailAddress + "<br /><br />" +
                            "<strong>Phone Number</strong>: " + phoneNumber + "<br /><br />" +
                            "Thank you" + ",<br />" +
                            userFirstName;

                    // When no phone number is saved, the message is rebuilt without the Phone
                    // Number line. The other lines stay the same.
                    if (phoneNumber.isEmpty())
                    {
                        message = "Please cancel my wash club membership which has the following information:<br /><br />" +
                                "<strong>Plan Name</strong>: " + planName + "<br /><br />" +
                                "<strong>Vehicle</strong>: " + vehicleDescription + "<br /><br />" +
                                "<strong>Email</strong>: " + b2cAccountEmailAddress + "<br /><br />" +
                                "Thank you" + ",<br />" +
                                userFirstName;
                    }

                    // ACTION_SEND with a chooser lets the user pick any app that handles the
                    // intent. The recipient must be passed as a String array for EXTRA_EMAIL.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // Html.fromHtml turns the strong and br tags into styled text and line breaks
                    // for apps that keep the formatting.
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                    startActivity(Intent.createChooser(intent, "Send Email"));
                }
                // Cancel the membership from within the app
                else
                {
                    // Cancel the membership
                    Bundle carWashMemberClubUpdateCancelPlanBundle = getArguments();
                    // The in-app cancel screen receives the argument map unchanged, so it carries
                    // the current plan and vehicle, not any plan picked here.
                    HashMap<String, String> carWashMemberClubUpdateCancelPlanParametersMap = (HashMap<String, String>) carWashMemberClubUpdateCancelPlanBundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                    String fragmentName = "CarWashMemberClubCancelPlan";
                    ((TabsActivity)getActivity()).displayFragment(fragmentName, "", true, carWashMemberClubUpdateCancelPlanParametersMap);
                }
            }
        });

        TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
        String carWashMemberClubUpdatePlanTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
        String carWashMemberClubUpdatePlanToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
        // A non-empty toolbar title from the styles content takes precedence. Otherwise the
        // localized update-plan title is shown.
        titleTextView.setText(carWashMemberClubUpdatePlanToolbarTitle.isEmpty() ? carWashMemberClubUpdatePlanTitle : carWashMemberClubUpdatePlanToolbarTitle);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();

        // Clearing the field lets the web service success listener detect that the fragment is
        // gone and skip view updates.
        context = null;
    }

    /**
     * Rebuilds the row list from jsonCarWashMembershipPlans, attaches a new adapter while keeping
     * the scroll position, shows the empty-state text when there are no plans, and ends with
     * refreshMembershipPlans to set the Continue button state.
     */
    private void loadMembershipPlans()
    {
        Log.i("INFO", "Load Membership Plans...");

        membershipPlans.clear();
        for (int i = 0; i < jsonCarWashMembershipPlans.length(); i++)
        {
            JSONObject jsonObject = jsonCarWashMembershipPlans.optJSONObject(i);

            // optString returns an empty string for a missing key, so every MembershipPlan field
            // is non-null even when the server leaves it out.
            String planId                  = jsonObject.optString("planId");
            String planName                = jsonObject.optString("planName");
            String planMonthlyPrice        = jsonObject.optString("planMonthlyPrice");
            String planDescription         = jsonObject.optString("planDescription");
            String gradientTopColor        = jsonObject.optString("gradientTopColor");
            String gradientBottomColor     = jsonObject.optString("gradientBottomColor");
            String textColor               = jsonObject.optString("textColor");
            String applySalesTax           = jsonObject.optString("applySalesTax");
            String frequency               = jsonObject.optString("frequency");

            membershipPlans.add(new MembershipPlan(planId, planName, planMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor, applySalesTax, frequency));
        }

        // Scroll back to the current position in the list
        int currentPosition = listView.getFirstVisiblePosition();
        View currentVisibleItem = listView.getChildAt(0);

        // Detect the top of the list because it can have a negative top position so the list items do not appear cut of when the item is not fully visible
        int topOfList = (currentVisibleItem == null) ? 0 : (currentVisibleItem.getTop() - listView.getPaddingTop());

        // A new adapter is built over the same membershipPlans list on each load, bound to the row
        // layout that draws each plan as a colored card.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);

        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Scroll back to the previous position
        listView.setSelectionFromTop(currentPosition, topOfList);

        // Adjust the visibility of the items
        if (membershipPlans.isEmpty())
        {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        refreshMembershipPlans();
    }

    /**
     * Redraws the rows so the selection border follows the latest tap, then sets Continue's
     * enabled state and background. The local selectedPlanId holds the plan from the arguments,
     * while this.selectedPlanId is the user's pick. Example: current plan "12" with no tap leaves
     * Continue disabled; tapping "12" still leaves it disabled; tapping "15" enables it.
     */
    private void refreshMembershipPlans()
    {
        Log.i("INFO", "Refresh Membership Plans...");

        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Check if a plan has been selected
        boolean enableContinueButton = false;

        Bundle carWashMemberClubUpdatePlanBundle = getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>) carWashMemberClubUpdatePlanBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");

        if ((this.selectedPlanId != null) && !this.selectedPlanId.equals(selectedPlanId))
        {
            enableContinueButton = true;
        }

        // The theme-aware getDrawable overload exists only from Lollipop on, so older versions use
        // the single-argument form. The disabled drawable is the default.
        Drawable continueButtonGradientDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (enableContinueButton)
        {
            continueButtonGradientDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Both enabled colors come from the styles content. Each must contain "rgb", and
            // getColorWithRGB turns each one into a color int.
            String backgroundColorTopLeft      = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String backgroundColorBottomRight  = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // If either color is missing, the text "null", empty or lacks "rgb", the enabled
            // drawable resource is kept instead of building a gradient.
            boolean validGradientColors = true;

            // Gradient Color Top Left
            if ((backgroundColorTopLeft == null) || "null".equals(backgroundColorTopLeft) || backgroundColorTopLeft.isEmpty() || (backgroundColorTopLeft.indexOf("rgb") < 0))
            {
                validGradientColors = false;
            }

            // Gradient Color Bottom Right
            if ((backgroundColorBottomRight == null) || "null".equals(backgroundColorBottomRight) || backgroundColorBottomRight.isEmpty() || (backgroundColorBottomRight.indexOf("rgb") < 0))
            {
                validGradientColors = false;
            }

            if (validGradientColors)
            {
                int colorTopLeft     = AppManager.getInstance().getColorWithRGB(backgroundColorTopLeft);
                int colorBottomRight = AppManager.getInstance().getColorWithRGB(backgroundColorBottomRight);

                int[] colors = { colorTopLeft, colorBottomRight };
                // The two colors run vertically, the first at the top, with 8dp rounded corners to
                // match the plan cards.
                continueButtonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable)continueButtonGradientDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)continueButtonGradientDrawable).setShape(GradientDrawable.RECTANGLE);
            }
        }

        // Enable/Disable the Continue button
        continueButton.setEnabled(enableContinueButton);

        // Set the background of the Continue button
        continueButton.setBackground(continueButtonGradientDrawable);
    }

    /**
     * Shows the loading state and sends an asynchronous GET for the plans at the location in the
     * arguments. Volley delivers the result to the listeners below on the main thread, and the
     * success path continues in loadMembershipPlans. Must run after listView and infoMessage are
     * assigned, since it changes their visibility first.
     */
    private void getCarWashMemberPlans()
    {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get user's saved email
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String b2cAccountEmailAddress = sharedPrefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        Bundle carWashMemberClubUpdatePlanBundle = getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>) carWashMemberClubUpdatePlanBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The discount flag and location id are read from the argument map and placed into the
        // query string as they are.
        String discountedMembershipPlans = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_DISCOUNTED_PLANS");
        String locationId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_LOCATION_ID");

        // The email address is encoded so characters such as '+' or '&' reach the server unchanged
        String url =  "https://api.washclub.example/ws/mobile/getcarwashmemberplans.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(b2cAccountEmailAddress) + "&discount=" + discountedMembershipPlans + "&groupid=";

        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");
                // The array is stored even when the fragment has already been detached, but the
                // views are updated only while it is attached.
                jsonCarWashMembershipPlans = response;

                // Nothing is shown once the fragment has been detached
                if (context == null)
                {
                    return;
                }

                // Load the list of available plans for the specified location
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                loadMembershipPlans();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                // On failure the list stays hidden and the info text that showed "Loading..." now
                // shows the error. No retry is made from here.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // getHeaders is overridden so that every attempt of this request sends the access token
        // header, which Volley reads when it builds the request.
        JsonArrayRequest getCarWashMemberPlansServiceRequest = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is turned off, so each opening of the screen fetches the plan list from the
        // server again.
        getCarWashMemberPlansServiceRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(getCarWashMemberPlansServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one plan's values exactly as the server sent them, all as strings. Each field defaults
     * to "" and is replaced by the constructor.
     */
    public class MembershipPlan
    {
        private String planId                  = "";
        private String planName                = "";
        private String planMonthlyPrice        = "";
        private String planDescription         = "";
        private String gradientTopColor        = "";
        private String gradientBottomColor     = "";
        private String textColor               = "";
        private String applySalesTax           = "";
        private String frequency               = "";

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax, String frequency)
        {
            this.planId                 = planId;
            this.planName               = planName;
            this.planMonthlyPrice       = planMonthlyPrice;
            this.planDescription        = planDescription;
            this.gradientTopColor       = gradientTopColor;
            this.gradientBottomColor    = gradientBottomColor;
            this.textColor              = textColor;
            this.applySalesTax          = applySalesTax;
            this.frequency              = frequency;
        }

        public String getPlanId()                 { return planId;                 }
        public String getPlanName()               { return planName;               }
        public String getPlanMonthlyPrice()       { return planMonthlyPrice;       }
        public String getPlanDescription()        { return planDescription;        }
        public String getGradientTopColor()       { return gradientTopColor;       }
        public String getGradientBottomColor()    { return gradientBottomColor;    }
        public String getTextColor()              { return textColor;              }
        public String getApplySalesTax()          { return applySalesTax;          }
        public String getFrequency()              { return frequency;              }
    }

    /**
     * Builds one card per plan, colored from the plan's own gradient or from the app style, with a
     * black border on the selected plan. Its rows' click listeners write the fragment's
     * selectedPlan* fields.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan>
    {
        private final Context context;
        private final List<MembershipPlan> values;
        private final int resourceId;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // If the stored context is null, the host activity is used, and failing that the
            // application instance, so the inflater can always be obtained.
            Context mContext = this.context;
            if (mContext == null)
            {
                mContext = (getActivity() == null) ? AppManager.getInstance() : getActivity();
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so every call inflates a new row and no background or
            // listener carries over from a recycled row.
            View rowView  = inflater.inflate(this.resourceId, parent, false);

            // Retrieve the data for the item in the row
            final MembershipPlan membershipPlan = values.get(position);

            final String sPlanId                 = membershipPlan.getPlanId();
            final String sPlanName               = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice       = membershipPlan.getPlanMonthlyPrice();
            final String sPlanDescription        = membershipPlan.getPlanDescription();
            final String sGradientTopColor       = membershipPlan.getGradientTopColor();
            final String sGradientBottomColor    = membershipPlan.getGradientBottomColor();
            final String sTextColor              = membershipPlan.getTextColor();
            final String sApplySalesTax          = membershipPlan.getApplySalesTax();
            final String sFrequency              = membershipPlan.getFrequency();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Default Text Color
            int textColor = Color.rgb(255, 255, 255);

            // Text Color
            if ((sTextColor != null) && !"null".equals(sTextColor) && !sTextColor.isEmpty() && (sTextColor.indexOf("rgb") >= 0))
            {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            }

            // Plan Name
            TextView planNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            planNameTextView.setText(sPlanName);
            planNameTextView.setTextColor(textColor);

            // Monthly Plan Price
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            TextView monthlyPlanPriceTextView = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            // Example: currency symbol "$" and price "29.00" give "$29", while "10.50" stays
            // "$10.50". Every occurrence of ".00" in the price string is removed.
            monthlyPlanPriceTextView.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));
            monthlyPlanPriceTextView.setTextColor(textColor);

            // Frequency Text
            TextView perMonthTextView = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            perMonthTextView.setTextColor(textColor);
            perMonthTextView.setText(sFrequency);

            // Plan Description
            TextView planDescriptionTextView = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            planDescriptionTextView.setText(sPlanDescription);
            planDescriptionTextView.setTextColor(textColor);

            // Check to see if the plan is selected
            Bundle carWashMemberClubUpdatePlanBundle = getArguments();
            HashMap<String, String> parametersMap = (HashMap<String, String>) carWashMemberClubUpdatePlanBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
            String selectedPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");

            // Before any tap, the row whose id equals the current plan id from the arguments is
            // marked selected. After a tap, only the tapped plan's row is. Example: current "12",
            // tapped "15" marks row "15" only.
            boolean isSelected = (CarWashMemberClubUpdatePlanFragment.this.selectedPlanId == null) && selectedPlanId.equals(sPlanId) || (CarWashMemberClubUpdatePlanFragment.this.selectedPlanId != null) && sPlanId.equals(CarWashMemberClubUpdatePlanFragment.this.selectedPlanId);

            // The single fill color from the styles content is used only when the plan's own
            // gradient colors are not usable.
            String washClubButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            boolean validGradientColors = true;

            // Gradient Color Top
            if ((sGradientTopColor == null) || "null".equals(sGradientTopColor) || sGradientTopColor.isEmpty() || (sGradientTopColor.indexOf("rgb") < 0))
            {
                validGradientColors = false;
            }

            // Gradient Color Bottom
            if ((sGradientBottomColor == null) || "null".equals(sGradientBottomColor) || sGradientBottomColor.isEmpty() || (sGradientBottomColor.indexOf("rgb") < 0))
            {
                validGradientColors = false;
            }

            Drawable gradientDrawable;
            // Picks the card background in order: the plan's two-color gradient, then a solid fill
            // from the style color, then the default drawable resource.
            if (validGradientColors)
            {
                int colorTop     = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                int colorBottom  = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);

                int[] colors = { colorTop, colorBottom };
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable)gradientDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)gradientDrawable).setShape(GradientDrawable.RECTANGLE);

                // Black border if the plan is selected
                if (isSelected)
                {
                    ((GradientDrawable)gradientDrawable).setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0, 0, 0));
                }
            }
            else if (!washClubButtonColor.isEmpty() && (washClubButtonColor.indexOf("rgb") >= 0))
            {
                int color = AppManager.getInstance().getColorWithRGB(washClubButtonColor);

                gradientDrawable = new GradientDrawable();
                ((GradientDrawable)gradientDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)gradientDrawable).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable)gradientDrawable).setColor(color);
            }
            else
            {
                // The drawable is loaded with getContext(), which inside this ArrayAdapter
                // subclass resolves to the adapter's context.
                gradientDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(gradientDrawable);

            // A tap records every value of this row in the fragment's selectedPlan* fields.
            // refreshMembershipPlans then redraws all rows so the border moves, and updates the
            // Continue button.
            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
                    CarWashMemberClubUpdatePlanFragment.this.selectedPlanId = sPlanId;
                    selectedPlanName                = sPlanName;
                    selectedPlanMonthlyPrice        = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax       = sApplySalesTax;
                    selectedPlanBillingFrequency    = sFrequency;

                    // Refresh the plans
                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }
}
