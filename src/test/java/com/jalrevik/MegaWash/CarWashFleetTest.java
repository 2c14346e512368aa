/*
 * Robolectric tests that start the app from its splash screen through openTabs and drive the fleet
 * check-in, wash-code and usage-history screens by tapping views and idling the main looper. setUp
 * starts WebServiceStandIn before each test and tearDown cancels the app's request queue after it.
 * A test steers the app in one of two ways: content() edits the content the app has already
 * loaded, which the next screen to read it sees at once, while fleet() and WebServiceStandIn.data
 * edit what the next request is answered with. opened() tells where the app went only for log
 * lines written after the last mark(), so mark() must come before the tap whose target is checked.
 */
package com.jalrevik.MegaWash;

import static com.jalrevik.MegaWash.AppTestSupport.dialog;
import static com.jalrevik.MegaWash.AppTestSupport.displayed;
import static com.jalrevik.MegaWash.AppTestSupport.idle;
import static com.jalrevik.MegaWash.AppTestSupport.idleUntil;
import static com.jalrevik.MegaWash.AppTestSupport.openTab;
import static com.jalrevik.MegaWash.AppTestSupport.openTabs;
import static com.jalrevik.MegaWash.AppTestSupport.pickItem;
import static com.jalrevik.MegaWash.AppTestSupport.prefs;
import static com.jalrevik.MegaWash.AppTestSupport.requests;
import static com.jalrevik.MegaWash.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// The fleet screens (fleet account, check-in, restrictions, program choice, automatic QR, fleet wash code) and the usage
// history, from the app's start.
@RunWith(RobolectricTestRunner.class)
public class CarWashFleetTest {

    /**
     * Prefix of the SharedPreferences key names, so KEY + "KEY_WASH_CODE_FLEET" gives the full
     * name the app stores under.
     */
    static final String KEY = "com.jalrevik.MegaWash.";
    /**
     * Index into ShadowLog's list where opened() starts looking; JUnit makes a new instance per
     * test, so it starts at 0 in each.
     */
    int logMark;

    /**
     * Runs before every test so each one starts with fresh served data and every payment left
     * unpaid.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIn();
    }

    /**
     * Runs after every test so no late answer reaches the next test's app.
     */
    @After
    public void tearDown() {
        AppTestSupport.dropLateAnswers();
    }

    @Test
    public void fleetTabSendsASignedOutUserToSignInAndBackToTheInvitation() throws Exception {
        // Null email leaves the user signed out, so the Fleet tab has to ask for a sign-in first.
        TabsActivity tabs = openTabs("megawash-north", "north-1", null);
        openTab(tabs, "CarWashFleet");
        assertEquals("AccountSignInFragment", displayed(tabs).getClass().getSimpleName());
        // signIn fills and submits the form shown by the fragment that is displayed right now.
        signIn(tabs, "newhire@acme.example");
        // Waits on the whole window, since the displayed fragment changes after the sign-in and
        // its view is not known yet.
        idleUntil(() -> texts(tabs.getWindow().getDecorView()).contains("Fleet Wash Program"));
        // Only the displayed fragment's texts are checked, so text in the tab bar or toolbar
        // cannot satisfy the assert.
        String shown = texts(displayed(tabs).getView());
        assertTrue(shown, shown.contains("Ask your fleet manager to add your email") && shown.contains("Contact Us"));
    }

    @Test
    public void invitationMovesOnOnceTheCompanyAddsTheDriver() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "newhire@acme.example");
        // Lets the start's requests finish first, so the change below lands after the content is
        // loaded and only the request made on opening the tab can see it.
        settle();
        // The fleet manager activates the driver on the company's account after the app loaded its content.
        fleet("megawash-north").getJSONObject("companies").getJSONObject("acme").getJSONObject("drivers").put("newhire@acme.example", "Y");
        // Marks the log before the tap, so opened() only counts screens asked for by this tab
        // opening.
        mark();
        openTab(tabs, "CarWashFleet");
        // The expected screen is worked out from the loaded content's activation method, the same
        // value the app routes on.
        idleUntil(() -> opened(tabs, memberScreen()));
        // The tab's own refresh has written the driver's new status into the loaded content.
        assertEquals("Y", content("carwashfleet").optString("activeMember"));
    }

    @Test
    public void activationMethodPicksTheMemberScreen() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "driver@acme.example");
        settle();
        // Each pair is an activation method and the screen it should lead to; the empty method
        // falls through to the fleet check-in, as in memberScreen.
        String[][] routes = {{"attendant", "CarWashScanQrCode"}, {"lpr", "CarWashLprInstructions"}, {"", "CarWashFleetCheckIn"}};
        for (String[] route : routes) {
            // Edits the loaded content directly, so the next tab opening uses it without a reload.
            content("carwashmembership").put("memberActivationMethod", route[0]);
            // Re-marked each round, so a log line from the previous method's screen cannot make
            // this round pass.
            mark();
            openTab(tabs, "CarWashFleet");
            // The method is the assert's message, so a failure shows which route went wrong.
            assertTrue(route[0], opened(tabs, route[1]));
        }
    }

    @Test
    public void contactUsDialsOrEmailsTheFleetContact() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "newhire@acme.example");
        openTab(tabs, "CarWashFleet");
        settle();
        // The same button is tapped three times; it stays on screen because each tap only starts
        // another activity.
        View contactUs = tabs.findViewById(R.id.button_car_wash_fleet_contact_us);
        contactUs.performClick();
        // getNextStartedActivity takes the intent off the shadow's list, so each later tap is read
        // on its own.
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        // put returns the same styles object, so styles can be changed again further down and the
        // app sees it on the next tap.
        JSONObject styles = content("styles").put("contactUsMethod", "email");
        contactUs.performClick();
        assertEquals("fleet@megawash-north.example", emailedTo(tabs));
        // A fleet contact that is not a valid address leaves the general contact.
        styles.put("fleetAccountContactEmail", "fleet desk");
        contactUs.performClick();
        assertEquals("support@megawash-north.example", emailedTo(tabs));
    }

    @Test
    public void activeDriverChecksInAndTheRestrictionsAnswerNarrowsThePrograms() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "driver@acme.example");
        openTab(tabs, "CarWashFleet");
        // The check-in names this location before any choice is made.
        assertTrue(texts(displayed(tabs).getView()).contains("MegaWash Main Street"));
        // The services of the company's programs, each once.
        assertEquals("[Tunnel, Wash Bay, Vacuum]", items(tabs, R.id.listview_car_wash_fleet_check_in_services).toString());
        // pickItem waits until the service list has the row, then taps it.
        pickItem(tabs.findViewById(R.id.listview_car_wash_fleet_check_in_services), "Wash Bay");
        // The help text opens the warning dialog; it is dismissed so it cannot be taken for a
        // later dialog.
        tabs.findViewById(R.id.text_car_wash_fleet_restrictions_help).performClick();
        idle();
        assertEquals("Vehicle Accessories Warning", shadowOf(dialog()).getTitle());
        dialog().dismiss();
        // Answering yes to the restrictions question leaves only the program that allows them.
        tabs.findViewById(R.id.button_car_wash_fleet_restrictions_yes).performClick();
        idle();
        assertEquals("[Self-Serve Bay]", items(tabs, R.id.listview_car_wash_fleet_programs).toString());
        // Going through the check-in again and answering no widens the list to both bay programs.
        choose(tabs, "Wash Bay", false, null);
        assertEquals("[Self-Serve Bay, Touch-Free Bay]", items(tabs, R.id.listview_car_wash_fleet_programs).toString());
    }

    @Test
    public void qrCodeAutomaticProgramShowsTheProgramAndGoesOnToTheScan() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "driver@acme.example");
        // No restrictions and the Touch-Free Bay lead to the automatic QR screen rather than a
        // wash code.
        choose(tabs, "Wash Bay", false, "Touch-Free Bay");
        assertEquals("CarWashFleetQrCodeAutomaticFragment", displayed(tabs).getClass().getSimpleName());
        assertTrue(texts(displayed(tabs).getView()).contains("Touch-Free Bay"));
        // Marked before the scan tap, because the scan screen may not be in this project and is
        // then only seen through the log.
        mark();
        tabs.findViewById(R.id.button_car_wash_fleet_scan_qr_code).performClick();
        assertTrue(opened(tabs, "CarWashFleetQrCodeAutomaticScan"));
    }

    @Test
    public void washCodeIsIssuedShownStoredAndFinished() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "driver@acme.example");
        // Restrictions yes with the Express Wash; showWashCode returns once a code is shown or an
        // alert is up.
        showWashCode(tabs, "Tunnel", true, "Express Wash");
        String code = text(tabs, R.id.text_car_wash_fleet_wash_code);
        // The shown code is the key under which the served data recorded the issued code.
        JSONObject issued = WebServiceStandIn.data.getJSONObject("fleetWashCodes").getJSONObject(code);
        // Joined with '|' so one assert checks who asked, where and for which program.
        assertEquals("driver@acme.example|north-1|express", issued.getString("email") + "|" + issued.getString("locationId") + "|" + issued.getString("programId"));
        String shown = texts(displayed(tabs).getView());
        assertTrue(shown, shown.contains("Express Wash") && shown.contains("Created on") && shown.contains("Fleet Account (Acme Logistics)"));
        // The code is kept in preferences so that it can be brought back when the tab is opened
        // again.
        assertEquals(code, prefs().getString(KEY + "KEY_WASH_CODE_FLEET", ""));
        // The barcode request carries the code after an F, in Code 39.
        idleUntil(() -> requested("lib/barcode/barcode {", "text=F" + code, "codetype=code39"));

        Button finished = (Button) tabs.findViewById(R.id.button_car_wash_fleet_finished);
        // A tunnel code can be finished at once, unlike the time-charge case below.
        assertTrue(finished.isEnabled());
        finished.performClick();
        idle();
        // Tapping Finished asks for confirmation before anything is cleared.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Finished Your Wash?", shadowOf(confirm).getTitle());
        // Marked before confirming, so opened() sees only the screen chosen after finishing.
        mark();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The default "?" tells an emptied key from a removed one: a removed key returns "?" and
        // fails here.
        assertEquals("", prefs().getString(KEY + "KEY_WASH_CODE_FLEET", "?"));
        assertTrue(opened(tabs, "CarWashFleetCheckIn"));
    }

    @Test
    public void timeChargeWaitsForThePayStationThenShowsTheCharge() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "driver@acme.example");
        // The Self-Serve Bay is charged by time, so the code waits on the pay station.
        showWashCode(tabs, "Wash Bay", false, "Self-Serve Bay");
        // This program's code comes as a QR code request rather than a barcode.
        idleUntil(() -> requested("lib/qrcode/getqrcode {", "code=F" + text(tabs, R.id.text_car_wash_fleet_wash_code)));
        Button finished = (Button) tabs.findViewById(R.id.button_car_wash_fleet_finished);
        assertEquals("Show Phone to Cashier", finished.getText().toString());
        // Finishing stays disabled until the pay station reports the transaction complete.
        assertFalse(finished.isEnabled());
        assertEquals("Please have the cashier scan this code", text(tabs, R.id.text_car_wash_fleet_instructions));
        // The transaction the screen polls is kept in preferences.
        String transactionId = prefs().getString(KEY + "KEY_TRANSACTION_ID", "");
        // Waits until the first status poll for this transaction was sent.
        idleUntil(() -> requested("exacta/gettransactionstatus", transactionId));
        // A pending poll answer must not raise any dialog.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Marks the served transaction complete and waits for the screen's next poll to show it.
        completeAtThePayStation(transactionId, "12.75");
        AlertDialog complete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(complete).getMessage().toString().contains("charged $12.75 for your total wash time"));
        assertEquals("Finished", finished.getText().toString());
        assertTrue(finished.isEnabled());
        mark();
        // The completion dialog's neutral button clears the stored transaction and returns to the
        // check-in.
        complete.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // As with the code, "?" tells an emptied key from a removed one.
        assertEquals("", prefs().getString(KEY + "KEY_TRANSACTION_ID", "?"));
        assertTrue(opened(tabs, "CarWashFleetCheckIn"));
    }

    @Test
    public void storedTimeChargeSessionIsRestoredFromTheFleetTab() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "driver@acme.example");
        showWashCode(tabs, "Wash Bay", false, "Self-Serve Bay");
        String code = text(tabs, R.id.text_car_wash_fleet_wash_code);
        // Read before the tab is reopened, since completeAtThePayStation needs the same
        // transaction later.
        String transactionId = prefs().getString(KEY + "KEY_TRANSACTION_ID", "");
        // Six hours and a minute later the driver comes back to the fleet tab.
        prefs().edit().putLong(KEY + "KEY_WASH_CODE_FLEET_TIMESTAMP", System.currentTimeMillis() - 21660000L).commit();
        // Reopening the tab with a stored code brings back the wash-code screen rather than the
        // check-in.
        openTab(tabs, "CarWashFleet");
        assertEquals("CarWashFleetWashCodeFragment", displayed(tabs).getClass().getSimpleName());
        assertEquals(code, text(tabs, R.id.text_car_wash_fleet_wash_code));
        // The stored timestamp is older than six hours, so the restored code is flagged.
        assertEquals("Old Wash Code Alert", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // Still one code request: the restore used the stored code and did not ask for a new one.
        assertEquals(1, requests("getcarwashcodefleet").size());
        ShadowDialog.getLatestDialog().dismiss();

        // Polling resumed: the pay station's completion still reaches the restored screen.
        completeAtThePayStation(transactionId, "8.40");
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("$8.40"));
    }

    @Test
    public void restoredCodeShowsThePosInstructionsAndAVacuumFinishesAtOnce() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "driver@acme.example");
        settle();
        // Each case pairs a stored POS type with the default instruction it shows; the empty type
        // gives the plain pay-station text.
        String[][] cases = {{"drb", "Scan or enter this wash code"}, {"ics", "Scan barcode at top of screen or select enter wash code button to manually enter this code"},
            {"washify", "Scan barcode at top of screen or enter this wash code"}, {"hamilton", "Please scan or enter code at kiosk"}, {"", "Enter this wash code at the pay station"}};
        for (String[] posCase : cases) {
            // Every round stores the same code and the vacuum program, so only the POS type
            // changes.
            prefs().edit().putString(KEY + "KEY_WASH_CODE_FLEET", "24680").putString(KEY + "KEY_SELECTED_PROGRAM_ID", "vacuum")
                .putString(KEY + "KEY_WASH_CODE_FLEET_POS_TYPE", posCase[0]).commit();
            // Reopening the tab restores the code screen from preferences each round.
            openTab(tabs, "CarWashFleet");
            assertEquals(posCase[1], text(tabs, R.id.text_car_wash_fleet_instructions));
        }
        // A content text for ICS replaces that type's default instruction.
        content("styles").put("washCodeInstructionsIcs", "Scan at the ICS kiosk");
        prefs().edit().putString(KEY + "KEY_WASH_CODE_FLEET_POS_TYPE", "ics").commit();
        openTab(tabs, "CarWashFleet");
        assertEquals("Scan at the ICS kiosk", text(tabs, R.id.text_car_wash_fleet_instructions));
        assertEquals("24680", text(tabs, R.id.text_car_wash_fleet_wash_code));
        // No code was requested in this test: every code shown came from preferences.
        assertEquals(0, requests("getcarwashcodefleet").size());

        // The latest dialog is kept so that a new confirmation dialog would show up as a different
        // object.
        Dialog before = ShadowDialog.getLatestDialog();
        mark();
        tabs.findViewById(R.id.button_car_wash_fleet_finished).performClick();
        idle();
        // The same dialog as before means the vacuum finished without asking for confirmation.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertEquals("", prefs().getString(KEY + "KEY_WASH_CODE_FLEET", "?"));
        assertTrue(opened(tabs, "CarWashFleetCheckIn"));
    }

    @Test
    public void fleetAccountLimitsShowOopsWithCancelAndSupport() throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", "driver@acme.example");
        // Two washes a day: the third code of the day is refused.
        for (int i = 0; i < 2; i++) {
            showWashCode(tabs, "Tunnel", false, "Express Wash");
            prefs().edit().putString(KEY + "KEY_WASH_CODE_FLEET", "").commit();
        }
        // The third request of the day is refused.
        showWashCode(tabs, "Tunnel", false, "Express Wash");
        AlertDialog oops = dialog();
        assertEquals("Oops!", shadowOf(oops).getTitle());
        assertEquals("Your company's fleet account allows 2 washes a day. Please come back tomorrow.", shadowOf(oops).getMessage().toString());
        // The placeholder stays when no code is issued.
        assertEquals(".....", text(tabs, R.id.text_car_wash_fleet_wash_code));
        mark();
        // The negative button cancels back to the check-in.
        oops.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(opened(tabs, "CarWashFleetCheckIn"));

        // The fleet manager takes the Express Wash off the company's account after the app loaded its programs.
        fleet("megawash-north").getJSONObject("companies").getJSONObject("acme").getJSONArray("allowedPrograms").remove(0);
        // The served company no longer lists the program, so the next request is refused with a
        // program message.
        showWashCode(tabs, "Tunnel", false, "Express Wash");
        oops = dialog();
        assertEquals("The Express Wash is not included in your company's fleet account.", shadowOf(oops).getMessage().toString());
        // A refusal stores no code.
        assertEquals("", prefs().getString(KEY + "KEY_WASH_CODE_FLEET", ""));
        // The positive button contacts support, which here dials.
        oops.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_DIAL, shadowOf(tabs).getNextStartedActivity().getAction());
    }

    @Test
    public void usageTabSignsInThenListsTheWashes() throws Exception {
        // A signed-out user first sees the usage screen's sign-in invitation.
        TabsActivity tabs = openTabs("megawash-north", "north-1", null);
        openTab(tabs, "CarWashUsage");
        assertTrue(texts(displayed(tabs).getView()).contains("Your Usage History"));
        signIn(tabs, "pat@example.com");
        // The list view only exists once the signed-in screen is shown, hence the null check
        // before the count.
        idleUntil(() -> tabs.findViewById(R.id.listview_car_wash_usage) != null && ((ListView) tabs.findViewById(R.id.listview_car_wash_usage)).getCount() == 3);
        assertEquals("Wash History", text(tabs, R.id.top_toolbar_car_wash_usage_title));
        // Newest first, each with its location (this car wash has two) and how it was paid.
        assertEquals("Vacuum|MegaWash Main Street|One-Time Purchase", row(tabs, 0));
        assertEquals("Express Wash|MegaWash Lakeside|Membership Use", row(tabs, 1));
        assertEquals("Ultimate Wash|MegaWash Main Street|One-Time Purchase ($18.00)", row(tabs, 2));
        mark();
        // Marked before Back, which leads to the More screen.
        tabs.findViewById(R.id.img_car_wash_usage_back_button).performClick();
        assertTrue(opened(tabs, "More"));
    }

    @Test
    public void usageShowsFleetWashesAndTheEmptyMessage() throws Exception {
        // This car wash has one location and this courier no washes yet.
        TabsActivity tabs = openTabs("megawash-south", "south-1", "courier@harbor.example");
        openTab(tabs, "CarWashUsage");
        // Waits until the loading text is replaced by the answer's result.
        idleUntil(() -> !text(tabs, R.id.text_car_wash_usage_info_message).equals("Loading..."));
        assertEquals("No Usage Yet", text(tabs, R.id.text_car_wash_usage_info_message));

        // This car wash sends fleet drivers to its attendant; here the driver checks in with a wash code instead.
        content("carwashmembership").put("memberActivationMethod", "");
        showWashCode(tabs, "Tunnel", false, "Express Wash");
        openTab(tabs, "CarWashUsage");
        // The new fleet wash is now the one usage row.
        idleUntil(() -> ((ListView) tabs.findViewById(R.id.listview_car_wash_usage)).getCount() == 1);
        // One location only: the row leaves the location out.
        assertEquals("Express Wash|Fleet Account Use", row(tabs, 0));

        // A content message replaces the default empty text.
        content("carwashservices").put("carWashUsageHistoryEmptyMessage", "Nothing here yet");
        // Another email has no washes, so the reloaded history is empty and shows the content
        // message.
        prefs().edit().putString(KEY + "KEY_USER_EMAIL_ADDRESS", "new.courier@harbor.example").commit();
        openTab(tabs, "CarWashUsage");
        idleUntil(() -> text(tabs, R.id.text_car_wash_usage_info_message).equals("Nothing here yet"));
    }

    // --- helpers ---

    // From the Fleet tab through the check-in, the service and the restrictions answer to the program choice, and on
    // with that program if one is named.
    private static void choose(TabsActivity tabs, String service, boolean restrictions, String program) throws Exception {
        // Opens the Fleet tab so the check-in is shown whatever screen was up before.
        openTab(tabs, "CarWashFleet");
        pickItem(tabs.findViewById(R.id.listview_car_wash_fleet_check_in_services), service);
        // The boolean picks the yes or no answer to the restrictions question.
        tabs.findViewById(restrictions ? R.id.button_car_wash_fleet_restrictions_yes : R.id.button_car_wash_fleet_restrictions_no).performClick();
        idle();
        // With no program named, the test stays on the program list.
        if (program != null)
            pickItem(tabs.findViewById(R.id.listview_car_wash_fleet_programs), program);
    }

    // Chooses that program, and waits for its fleet wash code or an alert.
    private static void showWashCode(TabsActivity tabs, String service, boolean restrictions, String program) throws Exception {
        // The number of code requests so far, so the wait below needs a new one.
        int before = requests("getcarwashcodefleet").size();
        choose(tabs, service, restrictions, program);
        // Done when a new code request was sent, the code view exists, and it shows a real code or
        // an alert is up, so both issue and refusal end the wait.
        idleUntil(() -> requests("getcarwashcodefleet").size() > before && tabs.findViewById(R.id.text_car_wash_fleet_wash_code) != null
            && (!text(tabs, R.id.text_car_wash_fleet_wash_code).equals(".....") || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())));
    }

    // The pay station reports the transaction finished, and the screen's next poll shows it.
    private static void completeAtThePayStation(String transactionId, String totalAmount) throws Exception {
        // Changes the served transaction, so the screen's next status poll sees it complete with
        // that amount.
        WebServiceStandIn.data.getJSONObject("fleetTransactions").getJSONObject(transactionId).put("transactionComplete", "Y").put("totalAmount", totalAmount);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && "Transaction Complete!".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
    }

    private static void signIn(TabsActivity tabs, String email) throws Exception {
        // Only the direct children of the fragment's root view are searched.
        ViewGroup form = (ViewGroup) displayed(tabs).getView();
        // Every EditText child gets the email.
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof EditText)
                ((EditText) form.getChildAt(i)).setText(email);
        // Every Button child is tapped, after the fields are filled.
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof Button)
                form.getChildAt(i).performClick();
    }

    // The texts of the list's rows.
    private static List<String> items(TabsActivity tabs, int listId) {
        // Reads the adapter's items, so rows not yet laid out count too.
        ListView list = (ListView) tabs.findViewById(listId);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            items.add(String.valueOf(list.getItemAtPosition(i)));
        return items;
    }

    private static String emailedTo(TabsActivity tabs) {
        // Email goes through a chooser whose EXTRA_INTENT holds the email intent; the first
        // recipient is returned.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
    }

    // The visible texts of a usage row, but the date.
    private static String row(TabsActivity tabs, int position) {
        ListView list = (ListView) tabs.findViewById(R.id.listview_car_wash_usage);
        // getView with no view to reuse builds a fresh row from the adapter's data.
        View row = list.getAdapter().getView(position, null, list);
        // The date view must show day, three-letter month and year, then the time with AM or PM on
        // the next line.
        assertTrue(((TextView) row.findViewById(R.id.text_car_wash_usage_date_time)).getText().toString().matches("\\d{1,2} \\w{3} \\d{4}\n\\d{1,2}:\\d{2} [AP]M"));
        // That date and time are cut from the row's texts and the other lines joined with '|', so
        // the rest can be compared exactly.
        return texts(row).replaceFirst("\\d{1,2} \\w{3} \\d{4}\n\\d{1,2}:\\d{2} [AP]M\n", "").trim().replace('\n', '|');
    }

    // The screen that the activation method in the content leads an active fleet member to.
    private static String memberScreen() throws Exception {
        // optString gives "" when the method is missing, which falls to the fleet check-in.
        String method = content("carwashmembership").optString("memberActivationMethod");
        return method.equals("attendant") ? "CarWashScanQrCode" : method.equals("lpr") ? "CarWashLprInstructions" : "CarWashFleetCheckIn";
    }

    private void mark() {
        logMark = ShadowLog.getLogs().size();
    }

    // Whether the app went to that screen since mark(): it shows, or TabsActivity was asked for it and has no such screen.
    private boolean opened(TabsActivity tabs, String fragmentId) {
        // Passes at once when the displayed fragment's class is the screen id plus "Fragment".
        if (displayed(tabs).getClass().getSimpleName().equals(fragmentId + "Fragment"))
            return true;
        // Otherwise looks for TabsActivity's log line for a screen it has no fragment for, only
        // after logMark.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logMark; i < logs.size(); i++)
            if (logs.get(i).msg.startsWith("No Screen for Fragment ID [" + fragmentId + "]"))
                return true;
        return false;
    }

    private static JSONObject content(String section) throws Exception {
        // The content the app has loaded; a change shows on the next screen that reads it, with no
        // request made.
        return AppManager.getInstance().appContent.getJSONObject(section);
    }

    private static JSONObject fleet(String appId) throws Exception {
        // The served fleet data for that car wash; a change shows in the next answer only.
        return WebServiceStandIn.data.getJSONObject("fleetAccounts").getJSONObject(appId);
    }

    private static String text(TabsActivity tabs, int id) {
        // Fails with a ClassCastException if the view is not a TextView, and with a
        // NullPointerException if it is not on screen.
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    private static boolean requested(String... parts) {
        // Locked on the request list because requests are added to it while the test reads it.
        synchronized (WebServiceStandIn.requests) {
            for (String request : WebServiceStandIn.requests) {
                // One request must contain every part; parts split across two requests do not
                // count.
                boolean all = true;
                for (String part : parts)
                    all &= request.contains(part);
                if (all)
                    return true;
            }
        }
        return false;
    }

    // Lets the requests of the start finish.
    private static void settle() throws Exception {
        // Eight rounds of 50 ms sleep and a looper idle, about 400 ms, on no condition.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(50);
            idle();
        }
    }

}
