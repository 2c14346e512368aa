/*
 * Shows the signed-in member's vehicle plans as a selectable list and starts a member wash from
 * that list. onViewCreated builds the static views and calls getVehiclesPlans, whose GET response
 * is stored in jsonVehiclesPlans; refreshView then rebuilds vehiclesPlans, picks a default
 * selection, binds VehiclePlanArrayAdapter and sets the Start button state. A row tap writes the
 * four selected* fields and calls refreshView again, so the highlight and the Start flow read the
 * same shared state. startButtonPressed may first ask once for a missing billing ZIP code, POST it
 * in processMissingBillingZipCode, and re-enter itself after a successful save before routing by
 * the member activation method.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every navigation casts getActivity() to TabsActivity, so the fragment must be hosted by that
 * activity, and many style and membership values are read from AppManager's appContent JSON at the
 * moment they are needed.
 */
public class CarWashMemberClubSummaryFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared in onDetach, so code that can run after detaching
     * (refreshView, the adapter) falls back to the activity or the AppManager instance instead of
     * reading it directly.
     */
    Context context;
    /**
     * These view references are assigned in onViewCreated, and getVehiclesPlans and refreshView
     * use them without checks, so both must only run after the view exists.
     */
    ExpandableHeightListView listView;
    TextView infoMessage;
    Button startWashingButton;
    /**
     * Holds the last successful server response; it stays null until the first one arrives, and
     * refreshView treats null as an empty list.
     */
    JSONArray jsonVehiclesPlans = null;
    /**
     * The same list instance is cleared and refilled on each refresh and handed to the new
     * adapter, so the adapter always shows the latest rows.
     */
    ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<VehiclePlan>();
    /**
     * The four selected* fields are written together, either by a row tap or by the
     * single-active-plan default in refreshView; the shown code never resets them, and
     * startButtonPressed needs the vehicle and plan ids to be non-null.
     */
    String selectedVehicleId = null;
    String selectedPlanId = null;
    String selectedVehiclePlanId = null;
    String selectedVehiclePlanEmailAddress = null;
    /**
     * Becomes true once the ZIP POST gets any response or error, which stops startButtonPressed
     * from showing the ZIP dialog again for the life of this fragment instance.
     */
    boolean captureMissingBillingZipCodeAttempted = false;
    /**
     * Evaluated once when the fragment object is built; an empty or missing style value becomes
     * "N", so the feature is on only when the value is exactly "Y".
     */
    String sWashClubLinkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");

    // Since onAttach(Activity) is deprecated, depending on the version of Android, the appropriate one will be called
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        // Whichever overload the platform calls, both funnel into onAttachToContext, so context
        // ends up holding the host.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Stores the activity as the context, the same way the Context overload does.
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");

        // Prior to API 23, onAttach(Activity) was called by the framework instead
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        // The only place the fragment's context field is assigned a non-null value.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

        // Reads the stored first name with "" as the default, so a user with no saved name gets
        // the punctuation-only variant below.
        String sFirstName = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE).getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
        String welcome = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME");

        // With no name the greeting ends in "!" alone; with a stored name it becomes the localized
        // greeting, a comma, the name and "!".
        if (sFirstName.isEmpty()) {
            welcome = welcome + "!";
        }
        else {
            welcome = welcome + ", " + sFirstName + "!";
        }

        TextView welcomeTextView = (TextView) rootView.findViewById(R.id.text_car_wash_member_club_summary_welcome);
        welcomeTextView.setText(welcome);

        // The list is an ExpandableHeightListView so refreshView can show every row at full height
        // with setExpanded(true).
        listView = (ExpandableHeightListView) rootView.findViewById(R.id.listview_vehicles_plans);
        infoMessage = (TextView) rootView.findViewById(R.id.text_car_wash_member_club_no_plans);

        Button addVehiclePlanButton = (Button) rootView.findViewById(R.id.button_add_vehicle_plan);
        addVehiclePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO","Pressed ADD VEHICLE PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Determine the number of active plans
                int iActivePlanCount = 0;

                // Counts plans that are active by both signals: the cancelled flag is "N" and no
                // cancellation date is present.
                for (VehiclePlan vehiclePlan : vehiclesPlans) {

                    boolean bPlanCanceled = false;
                    String sCanceledDate = vehiclePlan.getCancelledDateTimeUTC();

                    // org.json's optString gives the text "null" for a JSON null, so both a Java
                    // null and that string mean "no cancellation date".
                    if ((sCanceledDate != null) && !("null".equals(sCanceledDate))) {
                        bPlanCanceled = true;
                    }

                    // For example, a plan with cancelled "N" and cancelledDateTimeUTC "null"
                    // counts, while one with cancelled "N" and a real date does not.
                    if (vehiclePlan.getCancelled().equals("N") && (!bPlanCanceled))
                    {
                        iActivePlanCount++;
                    }
                }

                // Any active plan makes the next plan discounted: with a count of 0 this stays
                // "N", with 1 or more it becomes "Y".
                String sDiscountedPlans = "N";

                if (iActivePlanCount > 0) {
                    sDiscountedPlans = "Y";
                }

                Log.i("INFO","Active Plan Count [" + iActivePlanCount + "]");

                // These params go to whichever plan-setup screen is chosen below; the RFID tag
                // number starts empty because no tag exists yet for a new plan.
                HashMap<String,String> params = new HashMap<String,String>();
                params.put("com.jalrevik.MegaWash.KEY_PREVIOUS_FRAGMENT_ID","CarWashMemberClubSummary");
                params.put("com.jalrevik.MegaWash.KEY_DISCOUNTED_PLANS",sDiscountedPlans);
                params.put("com.jalrevik.MegaWash.KEY_RFID_TAG_NUMBER","");

                // Both flags count only when exactly "Y"; an empty value is treated as off.
                String sDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                String sRfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");

                // Precedence is disclaimer, then RFID question, then plan-group choice, then plan
                // choice; for instance, disclaimer "N" with RFID "Y" opens the RFID question, and
                // both off with planGroupCount "2" opens plan-group selection.
                if ((!sDisclaimerEnabled.isEmpty()) && sDisclaimerEnabled.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, params);
                } else if ((!sRfidQuestionEnabled.isEmpty()) && sRfidQuestionEnabled.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, params);
                } else if (Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount")) > 1) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, params);
                } else {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, params);
                }
            }
        });

        // Only display the Add Vehicle/Plan button if multiple vehicles/plans are allowed
        String sMemberClubMultipleVehicles = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles");
        // Because an empty style value was mapped to "N" above, the button stays hidden unless the
        // style is set to exactly "Y".
        addVehiclePlanButton.setVisibility (sMemberClubMultipleVehicles.equals("Y") ? View.VISIBLE : View.GONE);

        //  Set the background color of the Add Vehicle/Plan button
        String sAddVehiclePlanButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonColor");

        // A custom colour is applied only when the style string contains "rgb"; otherwise the
        // layout's own button background is left in place.
        if (!sAddVehiclePlanButtonColor.isEmpty() && sAddVehiclePlanButtonColor.indexOf("rgb") >= 0) {

            int iColor = AppManager.getInstance().getColorWithRGB(sAddVehiclePlanButtonColor);

            GradientDrawable shape = new GradientDrawable();
            // The replacement background is a plain rectangle with 8dp corners converted to
            // pixels, filled with the single parsed colour.
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(iColor);

            addVehiclePlanButton.setBackground(shape);
        }

        // Opens the linked accounts screen with no params; its visibility follows the field
        // initialised at construction.
        Button linkedAccountsButton = (Button) rootView.findViewById(R.id.button_manage_linked_accounts);
        linkedAccountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed MANAGE LINKED ACCOUNTS");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubLinkedAccounts","",false,null);
            }
        });

        // Shown only when the style is exactly "Y"; the empty default of "N" hides it.
        linkedAccountsButton.setVisibility(!sWashClubLinkedAccountsEnabled.equals("Y") ? View.GONE : View.VISIBLE);

        String sStartWashingButtonTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING");

        // Only the title and the click handler are set here; enabled state and background are set
        // later by getVehiclesPlans and refreshView.
        startWashingButton = (Button) rootView.findViewById(R.id.button_car_wash_member_club_start_washing);
        startWashingButton.setText(sStartWashingButtonTitle);
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Log.i("INFO", "Pressed START WASHING");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The qualified this reaches the fragment's method from inside the anonymous
                    // listener.
                    CarWashMemberClubSummaryFragment.this.startButtonPressed();
            }
        });

        TextView toolbarTitleText = (TextView)rootView.findViewById(R.id.top_toolbar_car_wash_member_club_summary_title);
        TextView titleText = (TextView)rootView.findViewById(R.id.text_car_wash_member_club_summary_title);

        String sTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE");
        String sTitleOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryToolbarTitle");

        // A non-empty styles value replaces the localized title; the same pattern is used for the
        // overview text and the add-vehicle label below.
        if (!sTitleOverride.isEmpty()) {
            sTitle = sTitleOverride;
        }

        String sText = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW");
        String sTextOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryOverview");

        // For example, an empty washClubSummaryOverview keeps the localized overview text.
        if (!sTextOverride.isEmpty()) {
            sText = sTextOverride;
        }

        toolbarTitleText.setText(sTitle);
        titleText.setText(sText);

        String sAddVehiclePlanButtonText = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE");
        String sAddVehiclePlanButtonTextOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonTitle");

        // A non-empty addVehiclePlanButtonTitle wins over the localized add-vehicle label.
        if (!sAddVehiclePlanButtonTextOverride.isEmpty()) {
            sAddVehiclePlanButtonText = sAddVehiclePlanButtonTextOverride;
        }

        addVehiclePlanButton.setText(sAddVehiclePlanButtonText);

        // Runs last so every view used by getVehiclesPlans and refreshView has already been looked
        // up.
        getVehiclesPlans();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onDetach...");
        super.onDetach();
        // After this, refreshView and the adapter use their fallback contexts, while the dialogs
        // in this class still build from this field.
        context = null;
    }

    /**
     * Routes a Start press: it may first ask for a missing billing ZIP code and return, then
     * chooses a screen by memberActivationMethod, where the non-attendant, non-LPR, non-RFID
     * methods need a selected vehicle and plan.
     */
    private void startButtonPressed() {

        Log.i("INFO", "Start Button Pressed");

        boolean bCaptureMissingBillingZipCodeEnabled = false;

        String sCaptureMissingBillingZipCodeEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("captureMissingBillingZipCodeEnabled");

        // The ZIP capture feature is on only when the style value is exactly "Y".
        if ((!sCaptureMissingBillingZipCodeEnabled.isEmpty()) && sCaptureMissingBillingZipCodeEnabled.equals("Y")) {
            bCaptureMissingBillingZipCodeEnabled = true;
        }

        //  Ask for the ZIP code once if it's missing from the billing profile
        String sMissingBillingZipCode = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE).getString("com.jalrevik.MegaWash.KEY_BILLING_ZIP_CODE", "");

        // All four conditions must hold: no stored ZIP, no earlier ZIP attempt, the feature on,
        // and a selected plan; the dialog then takes over and this press goes no further.
        if (sMissingBillingZipCode.isEmpty() && !captureMissingBillingZipCodeAttempted && bCaptureMissingBillingZipCodeEnabled && (selectedPlanId != null)) {
            displayMissingZipCodeEntryDialog();
            return;
        }

        // This check runs after the ZIP prompt, so the prompt can appear under any activation
        // method once a plan is selected.
        String sMemberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        if (sMemberActivationMethod.equals("attendant")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
        }
        else if (sMemberActivationMethod.equals("lpr")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
        }
        else if (sMemberActivationMethod.equals("rfid")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashRfidInstructions", "", false, null);
        }
        else {
            // For methods other than attendant, LPR and RFID, both a vehicle and a plan must be
            // selected, either by a tap or by the single-active-plan default.
            if ((selectedVehicleId != null) && (selectedPlanId != null)) {

                // Pass the Vehicle Plan ID, Vehicle ID, Plan ID and plan email address to the receiving Car Wash Member Club Check In fragment class
                HashMap<String,String> params = new HashMap<String,String>();
                // The plan id and email address are set together with the vehicle and plan ids, so
                // they hold values from the same plan row.
                params.put("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID",selectedVehiclePlanId);
                params.put("com.jalrevik.MegaWash.KEY_VEHICLE_ID",selectedVehicleId);
                params.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID",selectedPlanId);
                params.put("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_EMAIL_ADDRESS",selectedVehiclePlanEmailAddress);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, params);
            }
            else {

                // Display an alert (i.e., "Please select the vehicle above that you are using for this visit before proceeding")
                AlertDialog alert = new AlertDialog.Builder(context).create();
                // Built from the fragment's context field, so it needs the fragment to be
                // attached.
                alert.setTitle("Oops!");
                alert.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");

                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                return;
                            }
                        });

                // The neutral button only dismisses; the user stays on the list to tap a row.
                alert.show();
            }
        }
    }

    /**
     * Rebuilds the plan list from jsonVehiclesPlans, picks a default selection when exactly one
     * plan has cancelled "N", rebinds a new adapter while keeping the scroll position, and sets
     * the Start button's enabled state and background from the activation method.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View");

        // Populate the vehiclesPlans ArrayList
        vehiclesPlans.clear();
        int iActivePlanCount = 0;

        // When nothing has loaded yet the list stays empty, which leads to the "No Plans" message
        // and a disabled Start button for list-dependent methods.
        if (jsonVehiclesPlans != null) {

            for (int i = 0; i < jsonVehiclesPlans.length(); i++) {

                // Extract each vehicle plan
                JSONObject vehiclePlanObject = jsonVehiclesPlans.optJSONObject(i);

                // optString gives "" for a missing key, so every VehiclePlan field is a non-null
                // string, possibly "" or the text "null".
                String sVehiclePlanId = vehiclePlanObject.optString("vehiclePlanId");
                String sVehicleId = vehiclePlanObject.optString("vehicleId");
                String sEmailAddress = vehiclePlanObject.optString("emailAddress");
                String sMake = vehiclePlanObject.optString("make");
                String sModel = vehiclePlanObject.optString("model");
                String sColor = vehiclePlanObject.optString("color");
                String sLicensePlateNumber = vehiclePlanObject.optString("licensePlateNumber");
                String sLicensePlateStateCode = vehiclePlanObject.optString("licensePlateStateCode");
                String sPlanId = vehiclePlanObject.optString("planId");
                String sPlanName = vehiclePlanObject.optString("planName");
                String sPlanLocationId = vehiclePlanObject.optString("locationId");
                String sDiscountPlan = vehiclePlanObject.optString("discountPlan");
                String sPlanCanceledIndicator = vehiclePlanObject.optString("cancelled");
                String sCanceledDate = vehiclePlanObject.optString("cancelledDateTimeUTC");
                String sNextBillingDate = vehiclePlanObject.optString("nextBillingDateTimeUTC");
                String sNextDateTime = vehiclePlanObject.optString("nextMemberWashDateTime");
                String sManageRfidTagEnabled = vehiclePlanObject.optString("manageRfidTagEnabled");
                String sRfidTagNumber = vehiclePlanObject.optString("rfidTagNumber");

                vehiclesPlans.add(new VehiclePlan(sVehiclePlanId, sVehicleId, sEmailAddress, sMake, sModel, sColor, sLicensePlateNumber, sLicensePlateStateCode, sPlanId, sPlanName, sPlanLocationId, sDiscountPlan, sPlanCanceledIndicator, sCanceledDate, sNextBillingDate, sNextDateTime,sManageRfidTagEnabled,sRfidTagNumber));

                // This count only uses the cancelled flag, unlike the add-vehicle count in
                // onViewCreated, which also checks the cancellation date.
                if (sPlanCanceledIndicator.equals("N")) {
                    iActivePlanCount++;
                }
            }
        }

        // If there is only one active plan, set that one as the selected plan
        if (iActivePlanCount == 1) {

            // With a count of exactly 1 only one entry matches, so the loop ends with that plan
            // selected; with 0 or several active plans the earlier selection is kept unchanged.
            for (VehiclePlan vehiclePlan : vehiclesPlans) {

                if (vehiclePlan.getCancelled().equals("N")) {
                    selectedVehicleId = vehiclePlan.getVehicleId();
                    selectedPlanId = vehiclePlan.getPlanId();
                    selectedVehiclePlanId = vehiclePlan.getVehiclePlanId();
                    selectedVehiclePlanEmailAddress = vehiclePlan.getEmailAddress();
                }
            }
        }

        // Need to maintain the current vertical scroll view (it will have to change when a vehicle is selected)
        final int firstVisibleItem = listView.getFirstVisiblePosition();
        final View item = listView.getChildAt(0);
        // The offset keeps the partly scrolled first row in place; for example, a first row whose
        // top is at -30 with 10 pixels of top padding gives -40, restored below as
        // setSelectionFromTop(firstVisibleItem, -40).
        int offset = (item == null) ? 0 : item.getTop() - listView.getPaddingTop();

        // The context is set to null in onDetach, so fall back to the activity or the application context
        Context passContext = (context != null) ? context : ((getActivity() == null) ? AppManager.getInstance() : getActivity());

        // Update the vehicle plan list
        VehiclePlanArrayAdapter vehiclePlanArrayAdapter = new VehiclePlanArrayAdapter(passContext, R.layout.list_row_vehicle_plan, vehiclesPlans);
        // A fresh adapter is set on every refresh, so each row's highlight is recomputed from the
        // current selected* fields.
        listView.setAdapter(vehiclePlanArrayAdapter);
        vehiclePlanArrayAdapter.notifyDataSetChanged();

        // Display the entire list... i.e., without a vertical scrollbar
        listView.setExpanded(true);

        // And set the vertical scroll view back to what it was prior to refreshing
        listView.setSelectionFromTop(firstVisibleItem, offset);

        // An empty list swaps back to the info message; getVehiclesPlans had already hidden this
        // message before calling in.
        if (vehiclesPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        // Enable the START button if 1) the activation method is attendant, LPR or RFID
        // or 2) the activation method is code, qrcodeautomatic or nayax and there's at least one vehicle/plan
        boolean bEnableStartButton = false;
        // The disabled drawable is loaded first and is only replaced if the enabling condition
        // below holds.
        Drawable button = null;

        String sMemberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        // The two-argument getDrawable with a null theme needs Lollipop or later; older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // For example, "lpr" with no plans enables the button, while "code" with no plans leaves
        // it disabled and grey.
        if (sMemberActivationMethod.equals("attendant") || sMemberActivationMethod.equals("lpr") || sMemberActivationMethod.equals("rfid") || (sMemberActivationMethod.equals("code") && !vehiclesPlans.isEmpty())|| (sMemberActivationMethod.equals("qrcodeautomatic") && !vehiclesPlans.isEmpty()) || (sMemberActivationMethod.equals("nayax") && !vehiclesPlans.isEmpty())) {

            bEnableStartButton = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Modify the background color (gradient) of the enabled State Button...
            String sButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String sButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Both corner colours must be present, not the text "null", and contain "rgb"; if
            // either fails, the enabled drawable from resources is kept.
            boolean applyGradientColor = ((sButtonEnabledBackgroundColorTopLeft != null) && !("null".equals(sButtonEnabledBackgroundColorTopLeft)) && !sButtonEnabledBackgroundColorTopLeft.isEmpty() && sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
            applyGradientColor = applyGradientColor && ((sButtonEnabledBackgroundColorBottomRight != null) && !("null".equals(sButtonEnabledBackgroundColorBottomRight)) && !sButtonEnabledBackgroundColorBottomRight.isEmpty() && sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

            if (applyGradientColor) {

                int[] colors = new int[]{AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft),AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight)};

                // The two colours run top to bottom, the top-left style value first, on a
                // rectangle with 8dp corners.
                GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);

                button = shape;
            }
        }

        // Enabled state and background are always set together, so the look matches whether a
        // press is accepted.
        startWashingButton.setEnabled(bEnableStartButton);
        startWashingButton.setBackground(button);
    }

    /**
     * Shows the ZIP entry dialog; Done checks the input, and a valid entry starts the POST and
     * closes the dialog before the response arrives.
     */
    private void displayMissingZipCodeEntryDialog() {

        Log.i("INFO", "Display Missing ZIP Code Entry Dialog");

        // getView() is used for the click sound, so this must only run while the fragment's view
        // exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Final so the Done listener below can dismiss this same dialog after a valid entry.
        final AlertDialog alert = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The custom layout supplies both the ZIP input and the Done button looked up below.
        final View customView = inflater.inflate(R.layout.dialog_billing_zip_code_missing, null);
        alert.setView(customView);

        Button doneButton = (Button) customView.findViewById(R.id.button_zip_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_DONE"));
        // Done is the only handler wired here, so the dialog closes only through a valid entry.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sZipCode = ((EditText) customView.findViewById(R.id.input_zip_code)).getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The trimmed text must be exactly 5 characters: " 12345 " trims to 5 and is sent,
                // while "1234" shows an alert on top of the still-open dialog.
                if (sZipCode.isEmpty() || (sZipCode.length() != 5)) {
                    displayZipCodeAlert();
                }
                else {
                    // The POST is queued first and the dialog is dismissed at once; the outcome
                    // arrives later in processMissingBillingZipCode's callbacks.
                    processMissingBillingZipCode(sZipCode);
                    alert.dismiss();
                }
            }
        });
        alert.show();
    }

    /**
     * Dismissing this alert leaves the ZIP entry dialog open underneath, so the user can correct
     * the value.
     */
    private void displayZipCodeAlert() {

        Log.i("INFO", "Display ZIP Code Alert");

        // Display an alert (i.e., "Please be sure to enter your 5 digit ZIP code in order to save it.")
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Oops!");
        alert.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");

        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                });

        alert.show();
    }

    /**
     * A public method, not a framework override, that sends the user to the home dashboard through
     * the host TabsActivity; getView() must be non-null for the click sound.
     */
    public void onBackPressed () {

        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");

        // Plays the click sound through the fragment's root view before navigating.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity)getActivity()).displayFragment("HomeDashboard","",false,null);
    }

    /**
     * Shows the loading state first, then fetches the plans asynchronously; refreshView runs only
     * on success, and after a failure the info message offers a tap to load again.
     */
    private void getVehiclesPlans() {

        Log.i("INFO", "Get Vehicles Plans...");

        // Disable the Start button, hide the plans list and display Loading... in the info message until the response arrives
        Drawable button = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(button);
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText ("Loading...");
        // Removing the retry listener while loading means taps on "Loading..." do nothing, so only
        // one request is started per retry.
        infoMessage.setOnClickListener(null);

        // The email query value is passed through Uri.encode so characters such as "+" or "@"
        // reach the server intact.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);

        String sUserEmailAddress = prefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS","");

        String urlString = "https://api.washclub.example/ws/getvehiclesplans.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sUserEmailAddress);

        // The request for the vehicles plans list is a GET and no parameters are passed in a post body... but the request header also needs to be updated
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, urlString, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonVehiclesPlans) {

                // The callback parameter has the same name as the field, so the assignment below
                // uses the qualified this to store it on the fragment.
                Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + jsonVehiclesPlans.toString() + "]");

                AppManager.getInstance().printFormattedJsonArray(jsonVehiclesPlans);

                // Save the vehicles plans for later and load the list
                CarWashMemberClubSummaryFragment.this.jsonVehiclesPlans = jsonVehiclesPlans;

                // The list is shown before refreshView, which hides it again and shows "No Plans"
                // if the response array is empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Refresh the List
                refreshView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + error.getMessage() + "]");

                // The info message stays visible after a failure and becomes the retry control.
                infoMessage.setText("Unable to load plans. Tap to try again.");
                infoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling getVehiclesPlans again resets the loading state and clears this
                        // listener before sending a new request.
                        getVehiclesPlans();
                    }
                });
            }
        }
        ) {   // Adds the web service access token header to the request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // getHeaders is called when Volley sends the request, so the token is read from
                // AppManager at send time rather than when the request is built.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Need to add the request to the HTTP request queue
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "]");
    }

    /**
     * POSTs the entered ZIP code together with the stored location id, user email and selected
     * plan id; on a successful save it stores the ZIP locally and re-runs startButtonPressed to
     * continue the flow.
     */
    private void processMissingBillingZipCode(String sBillingZipCode)
    {
        Log.i("INFO", "Process Missing Billing ZIP Code... ZIP Code [" + sBillingZipCode + "]");

        // Final so the response listener can write the confirmed ZIP into the same preferences.
        final SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
        String sLocationId = prefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = prefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS","");
        // A final copy lets the anonymous response listener read the ZIP code.
        final String sZipCode = sBillingZipCode;

        // Save the parameter/value pairs to a HashMap for later
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sUserEmailAddress);
        params.put("zipcode", sBillingZipCode);
        // startButtonPressed only opens the dialog when selectedPlanId is non-null, so this value
        // is set when the POST is built.
        params.put("planid", selectedPlanId);

        String urlString = "https://api.washclub.example/ws/processbillingzipcodemissing.php";

        // Create a JsonObjectRequest
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, urlString, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject serviceResponse) {

                Log.i("INFO", "Web Service Response (Process Missing Billing ZIP Code) = [" + serviceResponse.toString() + "]");

                // Set before parsing, so any reply, even one that reports an error or fails to
                // parse, stops the dialog from showing again.
                captureMissingBillingZipCodeAttempted = true;

                try {
                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which lands in the catch below with no ZIP saved.
                    boolean errorOccurred = serviceResponse.getBoolean("error");

                    if (errorOccurred) {
                        String errorMessage = serviceResponse.getString("errorMessage");
                    }
                    else {
                        // commit writes synchronously, so the saved ZIP is already readable when
                        // startButtonPressed runs next.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("com.jalrevik.MegaWash.KEY_BILLING_ZIP_CODE", sZipCode);
                        editor.commit();

                        Log.i("INFO", "ZIP Code Received... ZIP [" + sZipCode + "]");

                        // The stored ZIP is now non-empty, so this call skips the prompt and goes
                        // on to the activation-method routing.
                        startButtonPressed();
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Missing Billing ZIP Code)... Message [" + e.getMessage() + "]");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Missing Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                // A network failure also marks the attempt, so later Start presses skip the prompt
                // and proceed without a stored ZIP.
                captureMissingBillingZipCodeAttempted = true;
            }
        }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Need to add the request to the HTTP request queue and set the post parameters
        request.setShouldCache(false);

        // No retries for this request
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0, -1, 1.0F);
        // Starting with zero retries and a backoff multiplier of 1.0, this policy replaces
        // Volley's default policy for this POST.
        request.setRetryPolicy(retryPolicy);
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Holds one plan row's values exactly as read from the response; as a non-static inner class,
     * each instance also keeps a reference to the enclosing fragment.
     */
    public class VehiclePlan {

        private String vehiclePlanId;
        private String vehicleId;
        private String emailAddress;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String planId;
        private String planName;
        private String planLocationId;
        private String discountPlan;
        private String cancelled;
        private String cancelledDateTimeUTC;
        private String nextBillingDateTimeUTC;
        private String nextMemberWashDateTime;
        private String manageRfidTagEnabled;
        private String rfidTagNumber;

        /**
         * The parameters are stored in order into the matching fields; refreshView passes the
         * values in this same order, so any new field must be added in both places.
         */
        public VehiclePlan(String sVehiclePlanId, String sVehicleId, String sVehicleEmailAddress, String sMake, String sModel, String sColor, String sLicensePlateNumber, String sLicensePlateStateCode, String sPlanId, String sPlanName, String sPlanLocationId, String sDiscountPlan, String sCancelled, String sCancelledDateTimeUTC, String sNextBillingDateTimeUTC, String sNextMemberWashDateTime,String sManageRfidTagEnabled,String sRfidTagNumber) {

            this.vehiclePlanId = sVehiclePlanId;
            this.vehicleId = sVehicleId;
            this.emailAddress = sVehicleEmailAddress;
            this.make = sMake;
            this.model = sModel;
            this.color = sColor;
            this.licensePlateNumber = sLicensePlateNumber;
            this.licensePlateStateCode = sLicensePlateStateCode;
            this.planId = sPlanId;
            this.planName = sPlanName;
            this.planLocationId = sPlanLocationId;
            this.discountPlan = sDiscountPlan;
            this.cancelled = sCancelled;
            this.cancelledDateTimeUTC = sCancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = sNextBillingDateTimeUTC;
            this.nextMemberWashDateTime = sNextMemberWashDateTime;
            this.manageRfidTagEnabled = sManageRfidTagEnabled;
            this.rfidTagNumber = sRfidTagNumber;
        }

        public String getVehiclePlanId () {
            return this.vehiclePlanId;
        }

        public String getVehicleId () {
            return this.vehicleId;
        }

        public String getEmailAddress () {
            return this.emailAddress;
        }

        public String getMake () {
            return this.make;
        }

        public String getModel () {
            return this.model;
        }

        public String getColor () {
            return this.color;
        }

        public String getLicensePlateNumber () {
            return this.licensePlateNumber;
        }

        public String getLicensePlateStateCode () {
            return this.licensePlateStateCode;
        }

        public String getPlanId () {
            return this.planId;
        }

        public String getPlanName () {
            return this.planName;
        }

        public String getPlanLocationId () {
            return this.planLocationId;
        }

        public String getDiscountPlan () {
            return this.discountPlan;
        }

        public String getCancelled () {
            return this.cancelled;
        }

        public String getCancelledDateTimeUTC () {
            return this.cancelledDateTimeUTC;
        }

        public String getNextBillingDateTimeUTC () {
            return this.nextBillingDateTimeUTC;
        }

        public String getNextMemberWashDateTime () {
            return this.nextMemberWashDateTime;
        }

        public String getManageRfidTagEnabled () {
            return this.manageRfidTagEnabled;
        }
        public String getRfidTagNumber () {
            return this.rfidTagNumber;
        }
    }

    /**
     * Builds one row per VehiclePlan, drawing the cancelled and selected state from the enclosing
     * fragment's fields and wiring the row, change-plan and RFID taps.
     */
    public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan> {
        /**
         * This field shadows the fragment's own context field, so inside the adapter context means
         * the one passed in by refreshView, which is never null there.
         */
        private final Context context;
        private final List<VehiclePlan> values;
        private final int resourceId;

        public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // getActivity() here resolves to the enclosing fragment's method, because ArrayAdapter
            // has none.
            LayoutInflater inflater = (LayoutInflater)((context != null) ? context : ((getActivity() == null) ? AppManager.getInstance() : getActivity())).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call inflates a new row from the resource id given by refreshView and fills it
            // from the plan at this position.
            View rowView = inflater.inflate(resourceId, parent, false);

            // Locals that the anonymous click listeners below read are declared final so they can
            // be captured; sNextDateTime stays non-final because it is reassigned further down.
            VehiclePlan vehiclePlan = values.get(position);

            // Extract each vehicle plan value
            final String sVehiclePlanId = vehiclePlan.getVehiclePlanId();
            final String sVehicleId = vehiclePlan.getVehicleId();
            final String sVehicleEmailAddress = vehiclePlan.getEmailAddress();
            final String sMake = vehiclePlan.getMake();
            final String sModel = vehiclePlan.getModel();
            final String sColor = vehiclePlan.getColor();
            final String sLicensePlateNumber = vehiclePlan.getLicensePlateNumber();
            String sLicensePlateStateCode = vehiclePlan.getLicensePlateStateCode();
            final String sPlanId = vehiclePlan.getPlanId();
            final String sPlanName = vehiclePlan.getPlanName();
            final String sPlanLocationId = vehiclePlan.getPlanLocationId();
            final String sDiscountPlan = vehiclePlan.getDiscountPlan();
            final String sCancelled = vehiclePlan.getCancelled();
            String sCancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();
            String sNextBillingDateTimeUTC = vehiclePlan.getNextBillingDateTimeUTC();
            String sNextDateTime = vehiclePlan.getNextMemberWashDateTime();
            String sManageRfidTagEnabled = vehiclePlan.getManageRfidTagEnabled();
            final String sRfidTagNumber = vehiclePlan.getRfidTagNumber();


            // The logged-in email decides below whether this user owns the plan and so may change
            // it.
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
            String sLoggedInUsersEmailAddress = prefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

            TextView sVehiclePlanTitle = (TextView) rowView.findViewById(R.id.text_vehicle_plan_title);
            String sVehiclePlanTitleText = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE");

            sVehiclePlanTitle.setText(sVehiclePlanTitleText);

            Drawable vehicleBackground = null;

            // The default background covers active rows that are not selected.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                vehicleBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan);
            }
            else {
                vehicleBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
            }

            // Cancellation takes precedence: a cancelled row never gets the selected background,
            // even when its id matches the selection.
            if (sCancelled.equals("Y")) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    vehicleBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled);
                }
                else {
                    vehicleBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
                }
            }
            else
            {
                // A selected plan id that is still null never matches, so before any selection
                // every active row uses the default background.
                if ((selectedVehiclePlanId!= null) && selectedVehiclePlanId.equals(sVehiclePlanId)) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        vehicleBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected);
                    }
                    else {
                        vehicleBackground = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
                    }
                }
            }

            rowView.setBackground(vehicleBackground);

            ImageView checkmarkImage = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);
            // The checkmark needs both a matching selection and cancelled "N"; the X icon below
            // depends only on cancelled "Y".
            checkmarkImage.setVisibility(((selectedVehiclePlanId!= null) && selectedVehiclePlanId.equals(sVehiclePlanId) && sCancelled.equals("N")) ? View.VISIBLE : View.GONE);

            ImageView xImage = (ImageView) rowView.findViewById(R.id.image_cancelled_x);
            // Only the exact value "Y" shows the X icon.
            xImage.setVisibility( sCancelled.equals("Y") ? View.VISIBLE : View.GONE);

            TextView vehicleDescrTextView = (TextView) rowView.findViewById(R.id.text_vehicle_description);
            // Make, model and colour are joined with single spaces, so an empty part leaves an
            // extra space in the text.
            vehicleDescrTextView.setText(sMake + " " + sModel + " " + sColor);

            String sVehicleTagTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE");

            TextView vehicleTagTextView = (TextView) rowView.findViewById(R.id.text_license_plate_number);
            String sLicensePlateDisplay = sLicensePlateNumber;
            // The plate line is hidden when the plate number is empty, even when a state code
            // exists.
            int licensePlateVisibility = (sLicensePlateNumber.isEmpty()) ? View.GONE : View.VISIBLE;

            // For example, plate "ABC123" with state "CA" displays as the localized plate title,
            // then " # ABC123 (CA)"; without a state it ends at "ABC123".
            if (!sLicensePlateStateCode.isEmpty()) {
                sLicensePlateDisplay = sLicensePlateDisplay + " (" + sLicensePlateStateCode + ")";
            }

            vehicleTagTextView.setText(sVehicleTagTitle + " # " + sLicensePlateDisplay);
            vehicleTagTextView.setVisibility(licensePlateVisibility);

            TextView membershipPlanTextView = (TextView) rowView.findViewById(R.id.text_membership_plan);
            membershipPlanTextView.setText(sPlanName);

            // Show the next billing date (if material)
            String sNextBillingDateTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE");

            TextView nextBillingDateTextView = (TextView) rowView.findViewById(R.id.text_member_plan_next_billing_date);
            boolean bPlanCanceled = false;

            // The same "null"-text check as the add-vehicle count, giving a cancellation date flag
            // for this row.
            if ((sCancelledDateTimeUTC != null) && !("null".equals(sCancelledDateTimeUTC))) {
                bPlanCanceled = true;
            }

            // The billing date shows only for plans marked "N" with a billing value and no
            // cancellation date.
            if (sCancelled.equals("N") && (sNextBillingDateTimeUTC != null) && !("null".equals(sNextBillingDateTimeUTC)) && !bPlanCanceled) {

                // The stored value is read as milliseconds since the epoch and formatted as day,
                // full month name and four-digit year in the device's default locale and time
                // zone.
                Date nextBillingDate = new Date(Long.valueOf(sNextBillingDateTimeUTC));

                String sBillingDate = new SimpleDateFormat("d MMMM yyyy").format(nextBillingDate);

                sNextBillingDateTitle = sNextBillingDateTitle + " - " + sBillingDate;

                nextBillingDateTextView.setText(sNextBillingDateTitle);
                nextBillingDateTextView.setVisibility(View.VISIBLE);
            }
            else {
                nextBillingDateTextView.setVisibility(View.GONE);
            }

            // Show the cancellation date
            String sPlanCancellationDateTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE");

            TextView cancellationDateTextView = (TextView) rowView.findViewById(R.id.text_member_plan_cancellation_date);

            // The cancellation date is shown whenever one is present, whatever the cancelled flag
            // says.
            if ((sCancelledDateTimeUTC != null) && !("null".equals(sCancelledDateTimeUTC))) {

                Date cancellationDate = new Date(Long.valueOf(sCancelledDateTimeUTC));

                String sCancellationDate = new SimpleDateFormat("d MMMM yyyy").format(cancellationDate);

                sPlanCancellationDateTitle = sPlanCancellationDateTitle + " - " + sCancellationDate;

                cancellationDateTextView.setText(sPlanCancellationDateTitle);
                cancellationDateTextView.setVisibility(View.VISIBLE);
            }
            else {
                cancellationDateTextView.setVisibility(View.GONE);
            }

            TextView nextWashDateTextView = (TextView) rowView.findViewById(R.id.text_member_plan_next_available_wash_date);

            // Hard-coded text instead of a localized string, with Anytime when no next wash time is given
            String sNextWashDateTimeTitle = "Next Available Wash";
            String sDisplayNextWashDateTime = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayNextMemberWashDateTime");

            // The next-wash line appears only when the displayNextMemberWashDateTime style is
            // exactly "Y".
            if ((!sDisplayNextWashDateTime.isEmpty()) && sDisplayNextWashDateTime.equals("Y")) {

                String sNextAvailableWashAnytime = "Anytime";

                // An empty value shows as "Anytime", giving "Next Available Wash - Anytime".
                if (sNextDateTime.isEmpty()) {
                    sNextDateTime = sNextAvailableWashAnytime;
                }

                sNextWashDateTimeTitle = sNextWashDateTimeTitle + " - " + sNextDateTime;
                nextWashDateTextView.setText(sNextWashDateTimeTitle);
                nextWashDateTextView.setVisibility(View.VISIBLE);
            }
            else {
                nextWashDateTextView.setVisibility(View.GONE);
            }

            TextView veicleEmailTextView = (TextView) rowView.findViewById(R.id.text_member_plan_owner);

            // With linked accounts on, each row names its owner's email, since plans from linked
            // accounts can appear in this list.
            if (sWashClubLinkedAccountsEnabled.equals("Y")) {
                veicleEmailTextView.setText("Owner - " + sVehicleEmailAddress);
                veicleEmailTextView.setVisibility(View.VISIBLE);
            }
            else {
                veicleEmailTextView.setVisibility(View.GONE);
            }

            // Only active plans should display the change plan button
            String sChangePlanLabel = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN");

            TextView changePlanTextView = (TextView) rowView.findViewById(R.id.text_membership_change_plan);

            // Passes this row's vehicle and plan values to the update-plan screen; unlike the
            // other navigation calls here, it passes true as the third argument.
            changePlanTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed CHANGE PLAN");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String,String> params = new HashMap<String,String>();

                    // These are the captured final locals, so each listener carries the values of
                    // its own row.
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID",sVehiclePlanId);
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_ID",sVehicleId);
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_MAKE",sMake);
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_MODEL",sModel);
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_COLOR",sColor);
                    params.put("com.jalrevik.MegaWash.KEY_LICENSE_PLATE_NUMBER",sLicensePlateNumber);
                    params.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID",sPlanId);
                    params.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME",sPlanName);
                    params.put("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_LOCATION_ID",sPlanLocationId);
                    params.put("com.jalrevik.MegaWash.KEY_DISCOUNTED_PLANS",sDiscountPlan);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", true, params);
                }
            });

            // Only show the Change Plan button if the user is the owner of the plan (i.e., the plan email address and the logged in users email address match)
            int iChangePlanButtonVisibility = (((sCancelledDateTimeUTC == null) || "null".equals(sCancelledDateTimeUTC)) && (sLoggedInUsersEmailAddress.equals(sVehicleEmailAddress))) ? View.VISIBLE : View.GONE;
            // For example, a linked member viewing a plan owned by another email sees no Change
            // Plan link, and neither does the owner once a cancellation date exists.
            changePlanTextView.setVisibility(iChangePlanButtonVisibility);
            changePlanTextView.setText(sChangePlanLabel);


            TextView manageRfidTagTextView = (TextView) rowView.findViewById(R.id.text_manage_rfid_tag);

            manageRfidTagTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed MANAGE RFID TAG");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID",sVehiclePlanId);
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_MAKE",sMake);
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_MODEL",sModel);
                    params.put("com.jalrevik.MegaWash.KEY_VEHICLE_COLOR",sColor);
                    params.put("com.jalrevik.MegaWash.KEY_LICENSE_PLATE_NUMBER",sLicensePlateNumber);
                    params.put("com.jalrevik.MegaWash.KEY_RFID_TAG_NUMBER",sRfidTagNumber);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubManageRfidTag", "", true, params);
                }
            });

            // Only the exact value "N" hides the link, so an empty or missing manageRfidTagEnabled
            // shows it.
            int iManageRfidTagButtonVisibility = sManageRfidTagEnabled.equals("N") ? View.GONE : View.VISIBLE;
            manageRfidTagTextView.setVisibility(iManageRfidTagButtonVisibility);

            // Tapping a row changes the selection, not the plan itself; the links inside the row
            // have their own listeners.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Vehicle ID [" + sVehicleId + "], Plan ID [" + sPlanId + "]");

                    // Taps on rows not marked "N" are only logged, so cancelled plans can never
                    // become the selection.
                    if (sCancelled.equals("N"))
                    {
                        // Updating the selected vehicle and plan
                        selectedVehicleId = sVehicleId;
                        selectedPlanId = sPlanId;
                        selectedVehiclePlanId = sVehiclePlanId;
                        selectedVehiclePlanEmailAddress = sVehicleEmailAddress;

                        // Refresh the vehicles plans list view
                        refreshView();
                    }
                }
            });

            // The row is returned fully bound; the selection highlight changes only when
            // refreshView sets a new adapter.
            return rowView;
        }
    }
}
