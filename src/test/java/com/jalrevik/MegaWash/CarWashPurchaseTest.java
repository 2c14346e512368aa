/*
 * Drives the single-wash purchase, mostly on megawash-north. Each test calls open first, which
 * stores the activity in tabs; every view helper reads that field. Screens are reached by tapping
 * views found by their text, by feeding location fixes and QR frames, or by showing a fragment
 * directly with prefixed parameters. The results are checked in screen texts, alert titles and
 * messages, shared preferences, the request log, and the orders and balances held by
 * WebServiceStandIn. HPPManager.setTestResultPaid and PurchaseCalls.setTestCashierPaid decide the
 * card and cashier outcomes, and startStandIn resets both to unpaid before every test.
 */
package com.jalrevik.MegaWash;

import static com.jalrevik.MegaWash.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.standin.PurchaseCalls;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.realexpayments.hpp.HPPManager;

import java.lang.reflect.Field;
import java.util.*;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The single-wash purchase: check-in, program choice, Realex payment, wash codes, QR activations, timer and rain check.
@RunWith(RobolectricTestRunner.class)
public class CarWashPurchaseTest {

    /**
     * Unlike K in CarWashMemberActivationTest, this prefix already ends in "KEY_", so helpers
     * append only the bare key name.
     */
    static final String K = "com.jalrevik.MegaWash.KEY_";
    /**
     * Null until open runs; every helper that reads the screen dereferences it.
     */
    TabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIn();
    }

    @After
    public void tearDown() {
        AppTestSupport.dropLateAnswers();
    }

    void open(String email, String locationId) throws Exception {
        // Always the megawash-north app; only the location and the user vary between tests.
        tabs = openTabs("megawash-north", locationId, email);
        // openTabs returns after a single idle, so this waits until a fragment and its view exist.
        idleUntil(() -> displayed(tabs) != null && displayed(tabs).getView() != null);
    }

    // The content again, for that user: as after signing in as someone else.
    void reloadContentFor(String email) throws Exception {
        // A balance update of the previous user refreshes its content: let that land before switching users.
        String previous = prefs().getString(K + "USER_EMAIL_ADDRESS", "");
        // Waits until the app's balance equals the previous user's stored balance, so a refresh
        // still on its way cannot overwrite the new user's content.
        idleUntil(() -> AppManager.getInstance().appContent.getJSONObject("balance").getString("balanceAmount").equals(user(previous).getJSONObject("balance").getString("balanceAmount")));
        prefs().edit().putString(K + "USER_EMAIL_ADDRESS", email).commit();
        JSONObject before = AppManager.getInstance().appContent;
        tabs.getAppContent("com.jalrevik.MegaWash.SOURCE_TEST_RELOAD");
        // The != check is on object identity, so it needs a newly loaded content object; the
        // balance check then confirms the content belongs to the new user.
        idleUntil(() -> AppManager.getInstance().appContent != before && AppManager.getInstance().appContent.getJSONObject("balance").getString("balanceAmount").equals(user(email).getJSONObject("balance").getString("balanceAmount")));
    }

    // Shows a screen that opens from one not in this project, with the parameters it reads (keys without the prefix).
    void show(String screen, String... keyValues) throws Exception {
        HashMap<String, String> parameters = new HashMap<>();
        // Pairs are read two at a time; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            parameters.put(K + keyValues[i], keyValues[i + 1]);
        tabs.displayFragment(screen, "", false, parameters);
        idle();
    }

    View view() { return displayed(tabs).getView(); }

    String screen() { return texts(view()); }

    /**
     * Drops every "Fragment" from the class name, for example CarWashServicesSelectProgramFragment
     * becomes "CarWashServicesSelectProgram".
     */
    String screenName() { return displayed(tabs).getClass().getSimpleName().replace("Fragment", ""); }

    void waitFor(String text) throws Exception { idleUntil(() -> screen().contains(text)); }

    static String alert() {
        AlertDialog dialog = dialog();
        // Gives "title: message", or "" when no dialog is showing, so startsWith and contains
        // checks fail cleanly instead of throwing.
        return (dialog == null || !dialog.isShowing()) ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /**
     * Works on the latest dialog only, and idles so whatever the button starts takes effect before
     * the next assertion.
     */
    static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    void tap(String text) { tap(view(), text); }

    // Taps the last shown view with that text (the top one where views are stacked).
    static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the search string, ignoring case, so "Pay"
        // can also match longer labels. The last match is taken, and no match throws
        // IndexOutOfBoundsException.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        idle();
    }

    /**
     * Mode 3 is Settings.Secure.LOCATION_MODE_HIGH_ACCURACY and 2 is battery saving, the case the
     * high-accuracy alert rejects.
     */
    void checkIn(int mode, double latitude, double longitude) {
        // Granting first keeps the tap from starting the permission request, which
        // checkInNeedsPermissionHighAccuracyAndAnOpenWashNearby sees when it taps without the
        // grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(tabs.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
        tap("Check In");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is fed after the tap, once Check In has asked for the location.
        shadowOf(tabs.getSystemService(LocationManager.class)).simulateLocation(here);
        idle();
    }

    // The camera sees the code: the scan screen's detector gets a frame with it.
    void scan(String code) throws Exception {
        // The camera permission is granted before the frame, so the scan screen has no pending
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Field field = displayed(tabs).getClass().getDeclaredField("barcodeDetector");
        field.setAccessible(true);
        ((BarcodeDetector) field.get(displayed(tabs))).receiveFrame(new Barcode(Barcode.QR_CODE, code));
        idle();
    }

    // Picasso hands decoded images on after a short delay on its own looper, which runs on Robolectric's clock.
    static void imageLoaded(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds, each moving the Robolectric clock on by 250 ms and sleeping 50 ms of
        // real time.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            Thread.sleep(50);
        }
        assertTrue("Image not loaded", condition.call());
    }

    // Scans, waits for the wash's final answer and returns what the status dialog says.
    String scanned(String code) throws Exception {
        scan(code);
        // Close also shows when the status call fails, as in
        // washBayTriggerIsFollowedUntilTheBayAnswers, so the text read here is not always the
        // wash's final outcome.
        idleUntil(() -> dialog().findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
        return ((TextView) dialog().findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    // The purchase screen's Scan button, once it may be pressed.
    void tapScanWhenReady() throws Exception {
        idleUntil(() -> view().findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());
        tap("Scan QR Code");
    }

    String text(int id) { return ((TextView) view().findViewById(id)).getText().toString(); }

    /**
     * Searches only inside the close button itself, so the tap cannot hit another view labelled
     * "Close".
     */
    void closeStatus() { tap(dialog().findViewById(R.id.button_qr_code_status_close), "Close"); }

    // The automatic-wash purchase screen of an order, as the payment screen (not in this project) opens it.
    void showQrOrder(String screen, String orderId, String programId, String posType) throws Exception {
        // The shown name is "Touchless Bay" only for program bay-exacta; every other program id is
        // shown as "Express Tunnel".
        show(screen, "ORDER_REFERENCE_ID", orderId, "SELECTED_PROGRAM_ID", programId, "SELECTED_PROGRAM_NAME", programId.equals("bay-exacta") ? "Touchless Bay" : "Express Tunnel", "POS_TYPE", posType);
    }

    // The stand-in's log of that call's requests, as "call {query} {body}".
    static JSONObject user(String email) throws Exception { return WebServiceStandIn.user("megawash-north", email); }

    // The program list opened directly, for the rules it rests on; restrictions are set by nothing in this project.
    void selectProgram(String service, String restricted) throws Exception {
        // The list loads through the service, so the helper returns only once "Loading..." has
        // gone.
        show("CarWashServicesSelectProgram", "LOCATION_NAME", "MegaWash Lakeside", "SELECTED_SERVICE_ID", service, "CAR_WASH_SERVICES_HAS_RESTRICTIONS", restricted);
        idleUntil(() -> !screen().contains("Loading..."));
    }

    // From the Wash tab: checks in at Main Street, confirms it and picks that service.
    void chooseService(String name) throws Exception {
        // A high-accuracy fix that this test class treats as Main Street; the Yes tap confirms it
        // as the wash.
        checkIn(3, 39.8, -89.6401);
        tap("Yes");
        pickService(name);
    }

    void pickService(String name) throws Exception {
        // Fails at once if check-in did not lead to the service list.
        assertEquals("CarWashServicesSelectService", screenName());
        pickItem(view().findViewById(R.id.listview_car_wash_services_services), name);
        idleUntil(() -> screenName().equals("CarWashServicesSelectProgram") && !screen().contains("Loading..."));
    }

    // Every row of the program list, scrolled into view or not.
    List<View> rows() {
        // getView(i, null, list) builds each row fresh from the adapter, so rows outside the
        // visible part of the list are included. A hidden list gives no rows.
        ListView list = view().findViewById(R.id.listview_car_wash_services_programs);
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    String programs() { return rows().stream().map(AppTestSupport::texts).collect(Collectors.joining()); }

    void pickProgram(String name) {
        // Matching name + "\n" keeps "Basic Wash" from matching a longer name that starts the same
        // way. Every matching row is clicked, and no match clicks nothing.
        rows().stream().filter(row -> texts(row).startsWith(name + "\n")).forEach(View::performClick);
        idle();
    }

    @Test
    public void signedOutUserSignsInBeforeCheckingIn() throws Exception {
        open(null, "north-1");
        assertEquals("AccountOverview", screenName());
        ((EditText) ((ViewGroup) view()).getChildAt(2)).setText("new@megawash.example");
        tap("Sign In");
        idleUntil(() -> screenName().equals("CarWashServices"));
        assertTrue(screen().contains("Check In"));
    }

    @Test
    public void checkInNeedsPermissionHighAccuracyAndAnOpenWashNearby() throws Exception {
        open("pat@megawash.example", "north-1");
        tap("Check In");
        // Without the grant, the tap starts the system permission request, whose first requested
        // name is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tabs).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        // Battery-saving mode is rejected before the distance is checked.
        checkIn(2, 39.8, -89.64);
        assertTrue(alert().startsWith("Set Location Mode to High Accuracy"));
        dialog().dismiss();

        // A fix farther from the wash: refused, and Check In stays on screen.
        checkIn(3, 39.9, -89.64);
        assertTrue(alert().contains("not close enough to the wash"));
        assertTrue(screen().contains("Check In"));
        dialog().dismiss();

        // No is handled as a failed check-in.
        checkIn(3, 39.8, -89.6401);
        tap("No");
        assertTrue(alert().contains("not close enough to the wash"));
        assertTrue(screen().contains("Check In"));

        // Marks north-2 as coming soon and reloads the content, since the app only sees the change
        // after a new load.
        WebServiceStandIn.data.getJSONObject("purchaseLocations").getJSONObject("north-2").put("comingSoon", "Y");
        reloadContentFor("pat@megawash.example");
        checkIn(3, 39.75, -89.6);
        assertTrue(alert().contains("not yet available in the app"));
        // The refusal leaves the stored location at north-1.
        assertEquals("north-1", prefs().getString(K + "LOCATION_ID", ""));
    }

    @Test
    public void programsOfTheServiceAreListedWithTheirPricesAndOpenThePayment() throws Exception {
        open("pat@megawash.example", "north-1");
        checkIn(3, 39.8, -89.6401);
        tap("Yes");
        // The exact text fixes the order: location name, then the services in list order.
        assertEquals("MegaWash Main Street\nCar Wash\nAutomatic Wash\nSelf Serve\nVacuum\n", screen());
        pickService("Car Wash");
        assertTrue(screen().contains("MegaWash Main Street"));
        // The logo that the content names arrives from the stand-in.
        ImageView logo = view().findViewById(R.id.img_car_wash_services_app_logo);
        // A width of 240 identifies the logo that the service serves, as opposed to any
        // placeholder.
        imageLoaded(() -> logo.getDrawable().getIntrinsicWidth() == 240);
        String list = programs();
        assertTrue(list.contains("Basic Wash\n$8\nWash and spot-free rinse"));
        assertTrue(list.contains("Deluxe Wash\n$10\nDiscount Price $10 (Regular Price $12)"));
        assertTrue(list.contains("Ultimate Wash\n$18"));
        assertFalse(screen().contains("Some programs are not available"));
        // The discount price shown is what is charged.
        pickProgram("Deluxe Wash");
        assertEquals("CarWashServicesPaymentRealex", screenName());
        // The Realex amount is in cents: the $10 discount price shows as 1000 USD.
        assertTrue(screen().contains("1000 USD\nPay"));
        HPPManager.setTestResultPaid(true);
        tap("Pay");
        idleUntil(() -> alert().startsWith("Order Complete!"));
        // The saved order carries 10.00, the discount price and not the regular $12.
        assertTrue(lastRequest("saveorderdetails").contains("\"orderamount\":\"10.00\""));
    }

    @Test
    public void restrictedServicesListOnlyAllowedProgramsAndEmptyOrFailedListsSaySo() throws Exception {
        open("pat@megawash.example", "north-1");
        selectProgram("wash", "Y");
        // Restricted wash: only Basic Wash is listed, and the notice explains the gap.
        assertEquals("Basic Wash\n$8\nWash and spot-free rinse\n", programs());
        assertTrue(screen().contains("Some programs are not available"));

        selectProgram("vacuum", "Y");
        // Vacuum is restricted too, but nothing is hidden, so no notice appears.
        assertTrue(programs().startsWith("Vacuum\n$3"));
        assertFalse(screen().contains("Some programs are not available"));

        selectProgram("detailing", "N");
        assertTrue(screen().contains("No Programs Available"));

        // Switching the stored location to south-1 makes the program request fail, which gives the
        // error text.
        prefs().edit().putString(K + "LOCATION_ID", "south-1").commit();
        selectProgram("wash", "N");
        assertTrue(screen().contains("Error Retrieving\nCar Wash Programs"));
    }

    // Program list, Realex page (declined first), order, wash code.
    String buy(String program) throws Exception {
        chooseService("Car Wash");
        pickProgram(program);
        tap("Pay");
        // The first attempt is declined, as startStandIn leaves HPPManager unpaid.
        idleUntil(() -> alert().startsWith("Error"));
        assertTrue(alert().contains("Your payment failed with the following error: Payment declined."));
        // A declined card saves no order.
        assertEquals(0, requests("saveorderdetails").size());
        dialog().dismiss();
        assertTrue(screen().contains(" USD\nPay"));
        HPPManager.setTestResultPaid(true);
        tap("Pay");
        idleUntil(() -> alert().startsWith("Order Complete!"));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("CarWashServicesWashCode", screenName());
        waitFor("Created on");
        return text(R.id.text_car_wash_services_wash_code);
    }

    @Test
    public void paidRealexPurchaseShowsTheOrdersWashCodeUntilFinished() throws Exception {
        open("pat@megawash.example", "north-1");
        // The review-prompt count starts at 2 before the purchase.
        prefs().edit().putInt(K + "YELP_REVIEW_PROMPT_INTERACTION_COUNT", 2).commit();
        String washCode = buy("Basic Wash");
        assertTrue(screen().contains("Basic Wash\nScan or enter this wash code\n" + washCode + "\nFree Vacuum "));
        // The order id is taken from the last wash-code request's query. If the pattern does not
        // match, replaceAll returns the whole string and the lookup below throws.
        String orderId = lastRequest("getcarwashcodepurchase").replaceAll(".*orderid=([0-9A-F]+).*", "$1");
        JSONObject order = WebServiceStandIn.data.getJSONObject("purchaseOrders").getJSONObject(orderId);
        // The Basic Wash price, $8, is what was charged.
        assertEquals("8.00", order.getString("chargeAmount"));
        assertEquals(washCode, order.getString("washCode"));
        ImageView barcode = view().findViewById(R.id.img_car_wash_services_barcode_top_screen);
        // Sizes 300 by 100 identify the barcode image that the service serves.
        imageLoaded(() -> barcode.getDrawable().getIntrinsicWidth() == 300 && barcode.getDrawable().getIntrinsicHeight() == 100);

        // The wash tab shows the stored code again, without a new one, until Finished.
        openTab(tabs, "CarWashServices");
        assertEquals("CarWashServicesWashCode", screenName());
        assertTrue(screen().contains(washCode));
        // Still one request: the wash tab reuses the stored code instead of asking for another.
        assertEquals(1, requests("getcarwashcodepurchase").size());
        tap("Finished");
        assertTrue(alert().startsWith("Finished Your Wash?"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("CarWashServices", screenName());
        // Finishing clears the stored purchase to "", which the default "x" tells apart from a key
        // that was never written.
        assertEquals("", prefs().getString(K + "WASH_CODE_PURCHASE", "x"));
        // The purchase was the third interaction: the review prompt shows.
        assertTrue(shadowOf(dialog()).getTitle().toString().startsWith(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_RATE_APP_HOW_DO_YOU_LIKE")));
    }

    @Test
    public void accountBalanceIsAppliedBeforeTheCardAndMayCoverTheWholeOrder() throws Exception {
        user("low@megawash.example").getJSONObject("balance").put("balanceAmount", "5.00");
        open("low@megawash.example", "north-1");
        selectProgram("wash", "N");
        pickProgram("Basic Wash");
        // Balance 5.00 against an 8.00 order: 5.00 is applied, 8.00 − 5.00 = 3.00 goes to the
        // card, and the new balance is 0.00.
        assertTrue(alert().endsWith("apply $5.00 from your account balance to this order. The remaining payment amount is $3.00 and your new account balance is $0.00."));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(screen().contains("300 USD"));
        HPPManager.setTestResultPaid(true);
        tap("Pay");
        idleUntil(() -> alert().startsWith("Order Complete!"));
        assertTrue(lastRequest("saveorderdetails").contains("\"orderamount\":\"8.00\""));
        // The order keeps its full 8.00, while only 3.00 is charged.
        assertTrue(lastRequest("saveorderdetails").contains("\"chargeamount\":\"3.00\""));
        assertEquals("0.00", user("low@megawash.example").getJSONObject("balance").getString("balanceAmount"));

        // Below Realex's 10 cent minimum the card pays the minimum.
        user("near@megawash.example").getJSONObject("balance").put("balanceAmount", "7.95");
        reloadContentFor("near@megawash.example");
        selectProgram("wash", "N");
        pickProgram("Basic Wash");
        // Balance 7.95 would leave 0.05 to pay, below the 0.10 minimum. The card pays 0.10, the
        // balance gives 8.00 − 0.10 = 7.90, and 0.05 stays.
        assertTrue(alert().endsWith("apply $7.90 from your account balance to this order. The remaining payment amount is $0.10 and your new account balance is $0.05."));
        // A declined card leaves the balance as it was.
        press(AlertDialog.BUTTON_NEUTRAL);
        HPPManager.setTestResultPaid(false);
        tap("Pay");
        idleUntil(() -> alert().startsWith("Error"));
        // The balance is not reduced when the card is declined.
        assertEquals("7.95", user("near@megawash.example").getJSONObject("balance").getString("balanceAmount"));

        user("rich@megawash.example").getJSONObject("balance").put("balanceAmount", "20.00");
        reloadContentFor("rich@megawash.example");
        selectProgram("wash", "N");
        pickProgram("Basic Wash");
        // Balance 20.00 covers 8.00, so no card page opens and the balance becomes 12.00.
        assertTrue(alert().endsWith("enough to fully cover this $8.00 order, so no additional payment is needed. Your new account balance is $12.00."));
        press(AlertDialog.BUTTON_NEUTRAL);
        // Waits straight for Order Complete! with no Pay tap, since no card payment is needed.
        idleUntil(() -> alert().startsWith("Order Complete!"));
        assertTrue(lastRequest("saveorderdetails").contains("\"chargeamount\":\"0.00\""));
        assertEquals("12.00", user("rich@megawash.example").getJSONObject("balance").getString("balanceAmount"));
    }

    @Test
    public void washCodeOfAnUnknownOrderShowsTheErrorAndCancelGoesBack() throws Exception {
        open("pat@megawash.example", "north-1");
        // NOSUCHORDER is not among the service's orders, so loading the wash code fails.
        show("CarWashServicesWashCode", "SELECTED_PROGRAM_ID", "basic", "SELECTED_PROGRAM_NAME", "Basic Wash", "ORDER_REFERENCE_ID", "NOSUCHORDER", "TIME_CHARGE", "N");
        idleUntil(() -> alert().startsWith("Oops!"));
        assertTrue(alert().contains("We could not find your order NOSUCHORDER"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("CarWashServices", screenName());
        // Cancel leaves no stored wash code.
        assertEquals("", prefs().getString(K + "WASH_CODE_PURCHASE", ""));
    }

    @Test
    public void cashierPaidPurchaseWaitsForTheCashierThenShowsWhatWasCharged() throws Exception {
        user("cash@megawash.example").getJSONObject("balance").put("balanceAmount", "5.00");
        open("cash@megawash.example", "north-1");
        // Cashier mode: TIME_CHARGE Y with a transaction id, and no order reference.
        show("CarWashServicesWashCode", "SELECTED_PROGRAM_ID", "basic", "SELECTED_PROGRAM_NAME", "Basic Wash", "TRANSACTION_ID", "PA-9001", "TIME_CHARGE", "Y");
        waitFor("Created on");
        assertTrue(screen().contains("Please have the cashier scan this code"));
        View finished = view().findViewById(R.id.button_car_wash_services_finished);
        // Finished stays disabled until the cashier has been paid.
        assertFalse(finished.isEnabled());
        // At least two status polls with no alert show the screen keeps waiting while the cashier
        // has not been paid.
        idleUntil(() -> requests("exacta/gettransactionstatus").size() >= 2);
        assertEquals("", alert());

        PurchaseCalls.setTestCashierPaid(true);
        idleUntil(() -> alert().startsWith("Transaction Complete!"));
        // The 5.00 balance is applied against the 8.00 order here too, leaving 3.00.
        assertTrue(alert().contains("apply $5.00 from your account balance to this order. The remaining payment amount is $3.00"));
        assertTrue(finished.isEnabled());
        assertEquals("Finished", ((TextView) finished).getText().toString());
    }

    @Test
    public void automaticWashStartsAtTheScannedTunnelOnce() throws Exception {
        open("tunnel@megawash.example", "north-1");
        chooseService("Automatic Wash");
        pickProgram("Express Tunnel");
        HPPManager.setTestResultPaid(true);
        tap("Pay");
        idleUntil(() -> alert().startsWith("Order Complete!"));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("CarWashServicesQrCodeAutomatic", screenName());
        assertTrue(screen().contains("Express Tunnel"));
        // The order id is taken from the JSON body of the last saved order, for reuse below.
        String orderId = lastRequest("saveorderdetails").replaceAll(".*\"orderid\":\"([0-9A-F]+)\".*", "$1");
        tap("Scan QR Code");
        assertEquals("CarWashServicesQrCodeAutomaticScan", screenName());

        assertEquals("Your Express Tunnel is starting at Tunnel Entrance. Please drive forward.", scanned("https://kiosk.example/start/carwashqrcode_1001"));
        // The id sent is 1001, taken from the kiosk URL.
        assertTrue(lastRequest("iotdevice/automaticwashactivation/processrequestpurchase").contains("\"qrcodeid\":\"1001\""));
        // A started wash clears the stored order, and the Google review count goes up to 1.
        assertEquals("", prefs().getString(K + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "x"));
        assertEquals(1, prefs().getInt(K + "GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
        closeStatus();
        assertEquals("CarWashServices", screenName());

        // The same purchase can't start a second wash, and a code from another wash is refused.
        showQrOrder("CarWashServicesQrCodeAutomaticScan", orderId, "tunnel-express", "iotdevice");
        // Showing the same order's scan screen again is refused: the order was already used on
        // that tunnel.
        assertTrue(scanned("1001").startsWith("This purchase was already used on Tunnel Entrance"));
        closeStatus();
        assertEquals("CarWashServicesQrCodeAutomatic", screenName());
    }

    @Test
    public void washBayTriggerIsFollowedUntilTheBayAnswers() throws Exception {
        open("bay@megawash.example", "north-1");
        showQrOrder("CarWashServicesQrCodeAutomaticScan", "QR00000002", "bay-exacta", "exacta");
        // Code 9999 belongs to no wash at this location; no order is used.
        assertEquals("This QR code does not belong to a wash at this location.", scanned("9999"));
        closeStatus();

        // Back on the purchase screen a later visit asks the server for the POS type before scanning.
        assertEquals("CarWashServicesQrCodeAutomatic", screenName());
        tapScanWhenReady();
        // A bay out of service leaves the order unused, so its reference stays stored for another
        // try.
        assertEquals("Bay 2 is out of service. Your purchase was not used.", scanned("carwashqrcode_2002"));
        assertEquals("QR00000002", prefs().getString(K + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        closeStatus();

        tapScanWhenReady();
        // While the status service fails the dialog offers Close, and polling follows the wash once it answers again.
        callsDown("exacta/getwashbaytriggertransactionstatus");
        // The first status poll fails, so the dialog shows the interim text with Close visible.
        assertEquals("Starting Bay 1...", scanned("carwashqrcode_2001"));
        callsDown();
        // Once the service answers again, polling picks up the final message without a new scan.
        idleUntil(() -> ((TextView) dialog().findViewById(R.id.qr_code_status_description)).getText().toString().equals("Your Touchless Bay is starting at Bay 1. Please drive forward."));
        assertTrue(requests("exacta/getwashbaytriggertransactionstatus").size() >= 2);
        // The order is cleared only after the wash has started.
        assertEquals("", prefs().getString(K + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "x"));
    }

    @Test
    public void expiredCheckInSendsTheUserToCheckInAgainBeforeTheWashStarts() throws Exception {
        // Starts at north-2, so the later check-in changes the location.
        open("tunnel@megawash.example", "north-2");
        showQrOrder("CarWashServicesQrCodeAutomatic", "QR00000001", "tunnel-express", "iotdevice");
        // Half an hour later, past the 900 second timeout.
        prefs().edit().putLong(K + "QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() - 1800000).commit();
        tap("Scan QR Code");
        scan("carwashqrcode_1001");
        assertTrue(alert().startsWith("Please Check In Again"));
        // The expired check-in is caught before any activation request is sent.
        assertEquals(0, requests("iotdevice/automaticwashactivation/processrequestpurchase").size());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("CarWashServices", screenName());

        // Checking in at another wash stores it and tells the server.
        checkIn(3, 39.8, -89.6401);
        assertTrue(screen().contains("Is this where you are washing today?\nNo\nYes"));
        // The check-in stores north-1 and reports it before the user answers Yes.
        assertEquals("north-1", prefs().getString(K + "LOCATION_ID", ""));
        idleUntil(() -> lastRequest("savelocationid").contains("north-1"));
        tap("Yes");
        assertEquals("CarWashServicesQrCodeAutomatic", screenName());
        // The check-in time was refreshed within the last minute, so the scan that follows is
        // allowed.
        assertTrue(System.currentTimeMillis() - prefs().getLong(K + "QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0) < 60000);
        tapScanWhenReady();
        assertEquals("Your Express Tunnel is starting at Tunnel Entrance. Please drive forward.", scanned("carwashqrcode_1001"));
    }

    @Test
    public void timedWashSessionIsResumedFromTheWashTab() throws Exception {
        open("pat@megawash.example", "north-1");
        // A self-serve timer order with a transaction id, shown directly.
        show("CarWashServicesQrCodeTimer", "ORDER_REFERENCE_ID", "T0001", "SELECTED_PROGRAM_ID", "self-serve-timer", "SELECTED_PROGRAM_NAME", "Self Serve Bay", "TRANSACTION_ID", "PA-1", "POS_TYPE", "iotdevice");
        assertTrue(screen().contains("Self Serve Bay"));
        openTab(tabs, "CarWashServices");
        idle();
        // The Wash tab reopens the running timer instead of the service list.
        assertEquals("CarWashServicesQrCodeTimer", screenName());
        assertTrue(screen().contains("Self Serve Bay\nPress the button below"));
    }

    @Test
    public void rainCheckGivesOneWashCodeThatStaysUntilFinished() throws Exception {
        open("rain@megawash.example", "north-1");
        openTab(tabs, "CarWashRainCheck");
        ListView list = view().findViewById(R.id.listview_car_wash_rain_check);
        // Waits for the single rain check the service holds for this user.
        idleUntil(() -> list.getCount() == 1);
        assertEquals("Ultimate Wash", list.getItemAtPosition(0));
        // No row view is passed, so the click handler must work without one.
        list.performItemClick(null, 0, 0);
        idle();
        waitFor("Created on");
        String washCode = text(R.id.text_car_wash_rain_check_wash_code);
        assertTrue(screen().contains("Ultimate Wash\nEnter this rain check wash code at the wash\n" + washCode));
        // The program's QR code, drawn by the stand-in, arrives and is sized to its 60% of the window width.
        View barcode = view().findViewById(R.id.img_car_wash_rain_check_barcode_top_screen);
        // 60% of the window width, for example (int) (0.6 × 1080) = 648 pixels, used for both
        // sides of the square.
        int width = (int) (0.6 * tabs.getResources().getDisplayMetrics().widthPixels);
        imageLoaded(() -> barcode.getLayoutParams().width == width && barcode.getLayoutParams().height == width);

        // Until finished, the tab shows the same code again without asking for another.
        openTab(tabs, "Settings");
        openTab(tabs, "CarWashRainCheck");
        assertTrue(screen().contains("Ultimate Wash\nEnter this rain check wash code at the wash\n" + washCode));
        // Reopening the tab reuses the stored code: still one request.
        assertEquals(1, requests("getcarwashcoderaincheck").size());

        tap("Finished");
        press(AlertDialog.BUTTON_POSITIVE);
        // Finished clears the stored rain-check code, and the tab then loads the list again and
        // finds it empty.
        assertEquals("", prefs().getString(K + "WASH_CODE_RAIN_CHECK", "x"));
        assertEquals("CarWashRainCheck", screenName());
        waitFor("You have no rain checks.");
    }
}
