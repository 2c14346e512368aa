/*
 * Robolectric tests of the Wash Club screens on a phone-sized screen: sign-in and onboarding, the
 * member summary, plan change, billing update and the member wash code. Each test opens the app
 * through openTabs with WebServiceStandIn started fresh and, through helpers that build on one
 * another (summary, then updatePlan, then billing; summary, then startWashing, then washCode),
 * walks to the screen under test. Served data is changed through WebServiceStandIn and
 * MemberClubCalls, and results are read from the screen's texts, the latest dialog, the
 * preferences and the requests the service had. Screens not in this project are detected by
 * asked(), which reads the app's INFO log lines.
 */
package com.jalrevik.MegaWash;

import static com.jalrevik.MegaWash.AppTestSupport.dialog;
import static com.jalrevik.MegaWash.AppTestSupport.displayed;
import static com.jalrevik.MegaWash.AppTestSupport.idleUntil;
import static com.jalrevik.MegaWash.AppTestSupport.openTab;
import static com.jalrevik.MegaWash.AppTestSupport.openTabs;
import static com.jalrevik.MegaWash.AppTestSupport.prefs;
import static com.jalrevik.MegaWash.AppTestSupport.requests;
import static com.jalrevik.MegaWash.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubCheckInFragment;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubSummaryFragment;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubUpdateBillingStripeFragment;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubUpdatePlanFragment;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubWashCodeFragment;
import com.jalrevik.MegaWash.fragments.CarWashMembershipFragment;
import com.jalrevik.MegaWash.standin.MemberClubCalls;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;
import com.stripe.android.Stripe;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// A phone-sized screen, so that the plan lists show their rows as on a device.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CarWashMemberClubTest {

    /**
     * Prefix of the SharedPreferences key names.
     */
    private static final String P = "com.jalrevik.MegaWash.";

    /**
     * Each test starts with fresh served data and every payment unpaid.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIn();
    }

    /**
     * Cancels the request queue so no answer reaches the next test's app.
     */
    @After
    public void tearDown() {
        AppTestSupport.dropLateAnswers();
    }

    // ---- jobs ----

    @Test
    public void washClubTabSignsTheVisitorInThenOffersTheClub() throws Exception {
        // Null email leaves the visitor signed out.
        final TabsActivity tabs = openTabs("megawash-north", "north-1", null);
        openTab(tabs, "CarWashMembership");
        idleUntil(() -> screen(tabs).contains("Your Membership Awaits"));
        // The first EditText in the displayed fragment is the sign-in form's email field.
        first(displayed(tabs).getView(), EditText.class).setText("lee@example.com");
        withText(displayed(tabs).getView(), "Sign In").performClick();
        // The Continue button is enabled only once the membership screen has its content.
        idleUntil(() -> displayed(tabs) instanceof CarWashMembershipFragment && tabs.findViewById(R.id.button_car_wash_membership_continue).isEnabled());
        assertTrue(screen(tabs).contains("Wash as often as you like for one low monthly price.\nJust $19.99 Per Month\nContinue"));
        tabs.findViewById(R.id.button_car_wash_membership_continue).performClick();
        // Continue asks for the second onboarding screen, which is only seen through the log.
        assertTrue(asked("CarWashMembershipOnboarding2"));
    }

    @Test
    public void summaryListsThePlansAndStartsAWashAfterTheMissingBillingZip() throws Exception {
        // pat has one active and one cancelled plan at north-1.
        final TabsActivity tabs = summary("north-1", "pat@example.com");
        String screen = screen(tabs);
        assertTrue(screen, screen.contains("Toyota Camry Blue\nPlate # ABC123 (IL)\nBasic Club\nNext Billing Date - 1 January 2030\nNext Available Wash - Anytime\nChange Plan\n"));
        assertTrue(screen, screen.contains("Honda Civic Red\nPlate # XYZ789 (IL)\nDeluxe Club\nCancellation Date - 1 January 2026\nNext Available Wash - Anytime\nStart Washing\n"));
        // The one active plan is chosen for this visit.
        assertEquals(View.VISIBLE, row(tabs, "Toyota Camry Blue").findViewById(R.id.image_selected_checkmark).getVisibility());
        // No billing ZIP is stored yet, so Start Washing asks for one first.
        tabs.findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        enterZip("62701");
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubCheckInFragment && screen(tabs).contains("MegaWash Main Street\nSelect your wash type below\nMember Express Wash\n"));
        assertEquals("62701", prefs().getString(P + "KEY_BILLING_ZIP_CODE", ""));
        // The missing-ZIP call names the chosen plan.
        assertTrue(requested("processbillingzipcodemissing").contains("\"planid\":\"north-basic\""));
    }

    @Test
    public void changePlanOffersTheLocationsPlansAndContinuesOnlyForAnotherPlan() throws Exception {
        final TabsActivity tabs = updatePlan("pat@example.com", "Toyota Camry Blue");
        assertTrue(screen(tabs).contains("Toyota Camry Blue (ABC123)\nBasic Club\n$19.99\nper month\nOne exterior wash a day\nDeluxe Club\n$29\n"));
        View continueButton = tabs.findViewById(R.id.button_update_plan_continue);
        // Continue stays disabled until a plan other than the current one is tapped.
        assertFalse(continueButton.isEnabled());
        row(tabs, "Basic Club").performClick();
        // Tapping the current plan still leaves it disabled.
        assertFalse(continueButton.isEnabled());
        row(tabs, "Deluxe Club").performClick();
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubUpdateBillingStripeFragment && screen(tabs).contains("Deluxe Club"));
    }

    @Test
    public void billingUpdateSubscribesWithTheCardOnFileAndChangesThePlan() throws Exception {
        // Goes from the summary through the plan change to billing for the Ultimate Club.
        final TabsActivity tabs = billing("pat@example.com", "Toyota Camry Blue", "Ultimate Club");
        // The card on file appears only after its answer arrives.
        idleUntil(() -> screen(tabs).contains("Visa (**** 4242)"));
        assertTrue(screen(tabs).contains("Toyota Camry Blue (ABC123)\nPLAN\nUltimate Club\nTOTAL\n$39.99 per month\nCARD\nVisa (**** 4242)\nUpdate Plan\n"));
        // Set before the tap, so the subscription call is answered as paid.
        MemberClubCalls.setSubscriptionsPaid(true);
        tabs.findViewById(R.id.button_car_wash_member_club_register).performClick();
        idleUntil(() -> "Update Complete!".equals(title()));
        // The subscription used the stored card as its source.
        assertTrue(requested("stripesubscribecustomerupdate").contains("\"source\":\"card_pat_2\""));
        // Closing the completion dialog returns to the summary, which shows the new plan.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> screen(tabs).contains("Toyota Camry Blue\nPlate # ABC123 (IL)\nUltimate Club\n"));
        // The details saved afterwards carry the new subscription id.
        assertTrue(requested("savesubscriptiondetailsupdate").contains("\"stripesubscriptionid\":\"sub_1000\""));
    }

    @Test
    public void memberWashCodeShowsTheCodeBarcodeAndVehicleAndIsKeptUntilFinished() throws Exception {
        // pat's one plan is preselected, so no vehicle is passed.
        final TabsActivity tabs = washCode("north-1", "pat@example.com", null, "Member Express Wash", true);
        String code = ((TextView) tabs.findViewById(R.id.text_car_wash_member_club_wash_code)).getText().toString();
        String screen = screen(tabs);
        assertTrue(screen, screen.contains("Member Express Wash\nEnter this wash code at the pay station\n" + code + "\nCreated on "));
        idleUntil(() -> screen(tabs).contains("Toyota Camry Blue\nPlate # ABC123 (IL)\n"));
        // The barcode request carries the code, Code 39 as the next line checks.
        idleUntil(() -> requested("lib/barcode/barcode").contains("text=" + code));
        assertTrue(requested("lib/barcode/barcode").contains("codetype=code39"));
        // The Wash Club tab brings the same code back without asking for another.
        openTab(tabs, "CarWashMembership");
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubWashCodeFragment && screen(tabs).contains(code));
        // Still one code request: the tab reused the stored code.
        assertEquals(1, requests("getcarwashcodemember").size());
        tabs.findViewById(R.id.button_car_wash_member_club_finished).performClick();
        assertEquals("Finished Your Wash?", title());
        // Confirming clears the stored code and returns to the summary.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubSummaryFragment);
        // "x" tells an emptied key from a removed one.
        assertEquals("", prefs().getString(P + "KEY_WASH_CODE", "x"));
    }

    @Test
    public void preAuthorisedWashWaitsForThePayStationToComplete() throws Exception {
        // The self-serve program gives a pre-authorised wash that waits on the pay station.
        final TabsActivity tabs = washCode("north-1", "sam@example.com", "Ford F-150 Black", "Member Self Serve", true);
        TextView finished = (TextView) tabs.findViewById(R.id.button_car_wash_member_club_finished);
        assertEquals("Start Cleaning", finished.getText().toString());
        assertFalse(finished.isEnabled());
        // The transaction that the screen polls is kept in preferences.
        String transactionId = prefs().getString(P + "KEY_TRANSACTION_ID", "");
        idleUntil(() -> requested("exacta/gettransactionstatus").contains("\"id\":\"" + transactionId + "\""));
        // Polling has begun and the button is still disabled.
        assertFalse(finished.isEnabled());
        // Completes the served transaction, so the screen's next poll sees it done.
        MemberClubCalls.completeTransaction(transactionId);
        idleUntil(() -> "Transaction Complete!".equals(title()));
        assertEquals("Your member wash is now complete. Thank you for your visit!", message());
        assertTrue(finished.isEnabled());
        // The neutral button clears the transaction and returns to the summary.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubSummaryFragment);
        assertEquals("", prefs().getString(P + "KEY_TRANSACTION_ID", "x"));
    }

    // ---- rules and error paths ----

    @Test
    public void washClubTabRoutesReturningVisitorsAndNewMembers() throws Exception {
        // Set before the app starts, so it reads lee as having finished onboarding.
        prefs().edit().putBoolean(P + "KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", true).commit();
        final TabsActivity tabs = openTabs("megawash-north", "north-1", "lee@example.com");
        // Lee joins on the web after the app loaded its content: the tab's own refresh finds the membership.
        org.json.JSONArray vehiclePlans = WebServiceStandIn.data.getJSONObject("memberClub").getJSONObject("apps").getJSONObject("megawash-north").getJSONArray("vehiclePlans");
        // The first vehicle plan is copied through its JSON text into a new object, then given its
        // own id and lee's email, so lee owns a plan with the same fields.
        vehiclePlans.put(new org.json.JSONObject(vehiclePlans.getJSONObject(0).toString()).put("vehiclePlanId", "VP9").put("emailAddress", "lee@example.com"));
        openTab(tabs, "CarWashMembership");
        // The loaded content still says "not a member", so the onboarded visitor goes on to payment...
        assertTrue(asked("CarWashMembershipPaymentStripe"));
        // ...until the refresh tells of the membership.
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubSummaryFragment && screen(tabs).contains("Toyota Camry Blue"));
    }

    @Test
    public void startWashingNeedsAChosenPlanAndAFiveDigitZip() throws Exception {
        // sam has two active plans.
        final TabsActivity tabs = summary("north-1", "sam@example.com");
        // Two active plans: none is chosen for the member, and the plate line is left out where there is no plate.
        assertEquals(1, screen(tabs).split("Plate #", -1).length - 1);
        tabs.findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        // Without a chosen plan, Start Washing only shows this alert.
        assertEquals("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.", message());
        row(tabs, "Subaru Outback Green").performClick();
        // Tapping the row chooses it and shows its checkmark.
        assertEquals(View.VISIBLE, row(tabs, "Subaru Outback Green").findViewById(R.id.image_selected_checkmark).getVisibility());
        tabs.findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        // Kept so it can still be checked after enterZip, whose alert becomes the latest dialog.
        AlertDialog zipDialog = dialog();
        // Four digits are refused.
        enterZip("6270");
        assertEquals("Please be sure to enter a valid 5 digit ZIP code in order to save it.", message());
        // The ZIP dialog stays open after the refusal.
        assertTrue(zipDialog.isShowing());
        // The check-in was never asked for.
        assertFalse(asked("CarWashMemberClubCheckIn"));
    }

    @Test
    public void attendantActivationStartsWithoutAChosenPlan() throws Exception {
        // Set before the app loads, so its content carries the attendant method.
        activationMethod("attendant");
        final TabsActivity tabs = summary("north-1", "sam@example.com");
        // The attendant method starts even though sam has no chosen plan.
        tabs.findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        assertTrue(asked("CarWashScanQrCode"));
    }

    @Test
    public void changePlanPricesDiscountedPlansAndMailsACancellation() throws Exception {
        // sam's plans are priced with a discount.
        final TabsActivity tabs = updatePlan("sam@example.com", "Subaru Outback Green");
        assertTrue(screen(tabs).contains("Basic Club\n$14.99\nper month\n"));
        assertTrue(screen(tabs).contains("Ultimate Club\n$34.99\n"));
        // Cancelling sends an email through a chooser rather than calling the service.
        tabs.findViewById(R.id.button_cancel_plan).performClick();
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@megawash-north.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Cancellation Request from App User", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Plan Name: Ultimate Club\n\nVehicle: Subaru Outback Green\n\nEmail: sam@example.com"));
        // Back returns to the summary.
        tabs.findViewById(R.id.img_car_wash_member_club_update_plan_back_button).performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void billingUpdateTaxesByZipAndIsDeclinedUntilPaid() throws Exception {
        final TabsActivity tabs = billing("pat@example.com", "Toyota Camry Blue", "Deluxe Club");
        View register = tabs.findViewById(R.id.button_car_wash_member_club_register);
        // The billing screen asks for a ZIP on its own; waits for that dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.input_zip_code) != null);
        // 99999 has no sales tax in the served data.
        enterZip("99999");
        idleUntil(() -> "Error".equals(title()));
        assertEquals("We could not find the sales tax for ZIP code 99999. Please check it and try again.", message());
        // Registering stays disabled without a tax.
        assertFalse(register.isEnabled());
        // The payment method image opens the ZIP dialog again.
        tabs.findViewById(R.id.img_select_payment_method).performClick();
        enterZip("62701");
        idleUntil(() -> screen(tabs).contains("$29 per month (+ $2.61 Sales Tax)"));
        assertTrue(register.isEnabled());
        // Subscriptions are not paid in this test, so registering is declined.
        register.performClick();
        idleUntil(() -> "Your card was declined.".equals(message()));
        // The button is enabled again after the decline.
        idleUntil(register::isEnabled);
        // A declined subscription changes no vehicle plan.
        assertTrue(requested("updatevehicleplan").isEmpty());
        // The served plan is unchanged.
        assertEquals("Basic Club", WebServiceStandIn.data.getJSONObject("memberClub").getJSONObject("apps").getJSONObject("megawash-north").getJSONArray("vehiclePlans").getJSONObject(0).optString("planName"));
    }

    @Test
    public void billingUpdateWithANewCardNeedsTheCardAccepted() throws Exception {
        // sam has no card on file, so the screen asks for one.
        final TabsActivity tabs = billing("sam@example.com", "Ford F-150 Black", "Ultimate Club");
        View register = tabs.findViewById(R.id.button_car_wash_member_club_register);
        idleUntil(() -> requested("stripegetcustomer").length() > 0 && screen(tabs).contains("Please select a card"));
        assertFalse(register.isEnabled());
        tabs.findViewById(R.id.text_car_wash_membership_payment_method).performClick();
        ViewGroup widget = (ViewGroup) tabs.findViewById(R.id.card_input_widget);
        ((EditText) widget.getChildAt(0)).setText("4242424242424242");
        ((EditText) widget.getChildAt(1)).setText("12/39");
        ((EditText) widget.getChildAt(2)).setText("123");
        TextView done = (TextView) tabs.findViewById(R.id.text_stripe_card_widget_done);
        assertEquals("Save Card", done.getText().toString());
        done.performClick();
        assertTrue(screen(tabs).contains("Visa (**** 4242)"));
        MemberClubCalls.setSubscriptionsPaid(true);
        // Paid subscriptions, but the Stripe test token is still the null that startStandIn set,
        // so the card is declined.
        register.performClick();
        idleUntil(() -> "Error".equals(title()));
        assertTrue(message().contains("Your card was declined"));
        // With a token, the next attempt succeeds.
        Stripe.setTestToken("tok_sam");
        register.performClick();
        idleUntil(() -> "Update Complete!".equals(title()));
        // The new token is the subscription's source.
        assertTrue(requested("stripesubscribecustomerupdate").contains("\"source\":\"tok_sam\""));
    }

    @Test
    public void memberWashCodeRefusesOtherLocationsAndWarnsOfLimitsAndOldCodes() throws Exception {
        // north-2 is not covered by this plan, so no code is issued; issued false waits only for
        // the request.
        final TabsActivity tabs = washCode("north-2", "sam@example.com", "Subaru Outback Green", "Member Express Wash", false);
        idleUntil(() -> "Oops!".equals(title()));
        assertEquals("Your Ultimate Club membership can't be used at this location.", message());
        // The negative button returns to the summary.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubSummaryFragment);
        // Basic Club allows one member wash a day: the second code of the day carries the limit warning.
        washCode(tabs, "Ford F-150 Black", "Member Express Wash", true);
        tabs.findViewById(R.id.button_car_wash_member_club_finished).performClick();
        // Finishing clears the code so the next Start Washing asks for a new one.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubSummaryFragment);
        // The second code is issued, with a warning dialog.
        washCode(tabs, "Ford F-150 Black", "Member Express Wash", true);
        idleUntil(() -> "Wash Code Alert".equals(title()));
        assertTrue(message().startsWith("You have used all of today's member washes"));
        // A code kept for more than six hours is flagged when it is shown again.
        prefs().edit().putLong(P + "KEY_WASH_CODE_MEMBER_TIMESTAMP", System.currentTimeMillis() - 7 * 3600000L).commit();
        // Reopening the tab restores the stored code and flags its age.
        openTab(tabs, "CarWashMembership");
        idleUntil(() -> "Old Wash Code Alert".equals(title()));
    }

    // ---- the way in, and what the user sees ----

    // The club's member activation method, as the stand-in's content gives it from the next load.
    static void activationMethod(String method) throws Exception {
        // Changes the served app content, so it must come before openTabs for the app to load it.
        WebServiceStandIn.app("megawash-north").getJSONObject("carwashmembership").put("memberActivationMethod", method);
    }

    // A member's Wash Club tab: the member summary.
    static TabsActivity summary(String locationId, String email) throws Exception {
        // The membership tab opens on the member summary for this user.
        final TabsActivity tabs = openTabs("megawash-north", locationId, email);
        openTab(tabs, "CarWashMembership");
        // Also waits for the summary's own data, until no row reads "Loading...".
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubSummaryFragment && !screen(tabs).contains("Loading..."));
        return tabs;
    }

    private TabsActivity updatePlan(String email, String vehicle) throws Exception {
        final TabsActivity tabs = summary("north-1", email);
        // Change Plan is found inside that vehicle's row.
        withText(row(tabs, vehicle), "Change Plan").performClick();
        // The plan list is shown once a price line appears.
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubUpdatePlanFragment && screen(tabs).contains("per month"));
        return tabs;
    }

    private TabsActivity billing(String email, String vehicle, String plan) throws Exception {
        final TabsActivity tabs = updatePlan(email, vehicle);
        // Taps the new plan, then Continue.
        row(tabs, plan).performClick();
        tabs.findViewById(R.id.button_update_plan_continue).performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubUpdateBillingStripeFragment);
        return tabs;
    }

    // A member whose billing ZIP is on file, from the Wash Club tab through Start Washing to the check-in's program.
    static TabsActivity startWashing(String locationId, String email, String vehicle, String program) throws Exception {
        // A stored ZIP keeps Start Washing from asking for one.
        prefs().edit().putString(P + "KEY_BILLING_ZIP_CODE", "62701").commit();
        TabsActivity tabs = summary(locationId, email);
        startWashing(tabs, vehicle, program);
        return tabs;
    }

    // From the summary: the vehicle (unless it is the only one), Start Washing, the program.
    static void startWashing(final TabsActivity tabs, String vehicle, String program) throws Exception {
        // With null the preselected plan is used.
        if (vehicle != null)
            row(tabs, vehicle).performClick();
        tabs.findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        idleUntil(() -> displayed(tabs) instanceof CarWashMemberClubCheckInFragment);
        // Tapping a program leaves the check-in for the code screen or an alert.
        row(tabs, program).performClick();
        idleUntil(() -> !(displayed(tabs) instanceof CarWashMemberClubCheckInFragment));
    }

    private TabsActivity washCode(String locationId, String email, String vehicle, String program, boolean issued) throws Exception {
        // Counts code requests from zero, as for the first code of the test.
        TabsActivity tabs = startWashing(locationId, email, vehicle, program);
        waitForCode(tabs, 0, issued);
        return tabs;
    }

    private void washCode(final TabsActivity tabs, String vehicle, String program, boolean issued) throws Exception {
        // Code requests so far, so the wait needs a new one.
        int before = requests("getcarwashcodemember").size();
        startWashing(tabs, vehicle, program);
        waitForCode(tabs, before, issued);
    }

    private void waitForCode(final TabsActivity tabs, int before, boolean issued) throws Exception {
        // Waits for a new code request and, when issued, a six-digit code on screen.
        idleUntil(() -> requests("getcarwashcodemember").size() > before && (!issued || ((TextView) tabs.findViewById(R.id.text_car_wash_member_club_wash_code)).getText().toString().matches("[0-9]{6}")));
    }

    private static void enterZip(String zipCode) throws Exception {
        // The latest dialog must be the ZIP dialog.
        AlertDialog zipDialog = dialog();
        ((EditText) zipDialog.findViewById(R.id.input_zip_code)).setText(zipCode);
        zipDialog.findViewById(R.id.button_zip_code_done).performClick();
        // A condition that is always true makes idleUntil run the looper once and return.
        idleUntil(() -> true);
    }

    private static String screen(TabsActivity tabs) {
        // Reads the activity's window only; dialogs have windows of their own and are read through
        // title() and message().
        return texts(tabs.getWindow().getDecorView());
    }

    private static String title() {
        // Null when no dialog was shown; otherwise a String, so equals works on the title.
        return (dialog() == null) ? null : String.valueOf(shadowOf(dialog()).getTitle());
    }

    private static String message() {
        return (dialog() == null) ? null : String.valueOf(shadowOf(dialog()).getMessage());
    }

    // The screen the app asked for, where that screen is not in this project.
    private static boolean asked(String fragmentId) {
        // Matches the whole log message, so a screen id that is a prefix of another does not
        // match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INFO"))
            if (item.msg.equals("Display Fragment [" + fragmentId + "]"))
                return true;
        return false;
    }

    private static String requested(String call) {
        // An empty string when the service had no such request.
        return String.join("\n", requests(call));
    }

    // The list row that shows this text, once the list has laid it out.
    static View row(TabsActivity tabs, String text) throws Exception {
        // Waits until the text appears as a whole line on screen.
        idleUntil(() -> screen(tabs).contains(text + "\n"));
        View view = withText(tabs.getWindow().getDecorView(), text);
        // Climbs from the TextView to the child of the ListView, which is the row the list's
        // clicks belong to.
        while (!(view.getParent() instanceof ListView))
            view = (View) view.getParent();
        return view;
    }

    private static View withText(View view, String text) {
        // Gathers the views in depth-first order, so the first matching view in that order wins.
        List<View> found = new ArrayList<>();
        collect(view, found);
        for (View candidate : found)
            if (candidate instanceof TextView && candidate.isShown() && ((TextView) candidate).getText().toString().equals(text))
                return candidate;
        // The failure lists the texts on screen to show what was there.
        throw new AssertionError("No view shows [" + text + "] in\n" + texts(view));
    }

    private static <T extends View> T first(View view, Class<T> type) {
        List<View> found = new ArrayList<>();
        collect(view, found);
        // The first view of that type in depth-first order.
        for (View candidate : found)
            if (type.isInstance(candidate))
                return type.cast(candidate);
        throw new AssertionError("No " + type.getSimpleName());
    }

    private static void collect(View view, List<View> found) {
        // Each view comes before its children.
        found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }

}
