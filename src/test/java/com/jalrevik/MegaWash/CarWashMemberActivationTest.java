/*
 * Runs member wash activations from the app's start under Robolectric. Each test reaches a member
 * screen through CarWashMemberClubTest.startWashing, AppTestSupport.openTabs or a direct
 * displayFragment call. It drives the screen with clicks and fake camera frames, then checks the
 * status dialog's text, shared preferences and the request log that WebServiceStandIn keeps. The
 * machine's side is played by report, which writes status fields into the transaction the service
 * stored, so the app's next status poll answers with them. Reads and writes of
 * WebServiceStandIn.data hold the class lock, the same lock that AppTestSupport.callsDown takes.
 */
package com.jalrevik.MegaWash;

import static com.jalrevik.MegaWash.AppTestSupport.callsDown;
import static com.jalrevik.MegaWash.AppTestSupport.dialog;
import static com.jalrevik.MegaWash.AppTestSupport.displayed;
import static com.jalrevik.MegaWash.AppTestSupport.idleUntil;
import static com.jalrevik.MegaWash.AppTestSupport.lastRequest;
import static com.jalrevik.MegaWash.AppTestSupport.openTab;
import static com.jalrevik.MegaWash.AppTestSupport.openTabs;
import static com.jalrevik.MegaWash.AppTestSupport.prefs;
import static com.jalrevik.MegaWash.AppTestSupport.requests;
import static com.jalrevik.MegaWash.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.fragments.AccountOverviewFragment;
import com.jalrevik.MegaWash.fragments.CarWashLprInstructionsFragment;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubNayaxFragment;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubQrCodeAutomaticScanFragment;
import com.jalrevik.MegaWash.fragments.CarWashMemberClubSummaryFragment;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Member activations: Nayax machines, automatic bays scanned by QR code, self-serve timers, and the member's
// licence-plate and QR-code tabs, from the app's start against the web-service stand-in.
// A phone-sized screen, so that the member's lists show their rows as on a device.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CarWashMemberActivationTest {

    /**
     * APP and LOCATION are the car wash and location that most tests open, and EMAIL is the
     * signed-in member. K is the shared-preferences key prefix, without the "KEY_" that params
     * adds after it.
     */
    static final String APP = "megawash-north", LOCATION = "north-1", EMAIL = "pat@example.com", K = "com.jalrevik.MegaWash.";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the service's data reset and every
        // billing flag unpaid.
        AppTestSupport.startStandIn();
    }

    @After
    public void tearDown() {
        // Cancels this test's pending requests and stops the request queue, so an answer that
        // arrives late cannot land in the next test's activity.
        AppTestSupport.dropLateAnswers();
    }

    // --- jobs ---

    @Test
    public void nayaxMachineIsActivatedAndFollowedToTheSale() throws Exception {
        // Chooses the Nayax activation before washing starts, so the flow that follows opens the
        // Nayax screen checked on the next lines.
        CarWashMemberClubTest.activationMethod("nayax");
        TabsActivity tabs = CarWashMemberClubTest.startWashing(LOCATION, EMAIL, null, "Member Vacuum");
        assertTrue(displayed(tabs) instanceof CarWashMemberClubNayaxFragment);
        View screen = displayed(tabs).getView();
        assertTrue(texts(screen).contains("Member Vacuum"));
        screen.findViewById(R.id.button_activate_nayax_machine).performClick();
        idleUntil(() -> dialogText().contains("Contacting Machine..."));
        // The request is read back from the transaction the service stored for machine NX-100, not
        // from the app. Its six fields are joined into one string, so a single assertion shows
        // every field that differs.
        JSONObject sent = transactionOf("NX-100").getJSONObject("request");
        assertEquals(EMAIL + " member-vacuum north-basic V100 VP1 " + LOCATION, sent.getString("email") + " " + sent.getString("programid") + " " + sent.getString("planid")
            + " " + sent.getString("vehicleid") + " " + sent.getString("vehicleplanid") + " " + sent.getString("locationid"));

        // A step the app doesn't know changes nothing and the polling goes on.
        report("NX-100", "currentStep", "CARD_READ");
        // Polls are counted after the unknown step is reported. Waiting for two more then shows
        // polling went on past CARD_READ, not just that it had started.
        int polls = requests("nayax/gettransactionstatus").size();
        idleUntil(() -> requests("nayax/gettransactionstatus").size() >= polls + 2);
        assertTrue(dialogText().startsWith("Contacting Machine..."));

        report("NX-100", "currentStep", "AUTHORIZATION_RECEIVED", "responseMessage", "Choose your vacuum time");
        idleUntil(() -> dialogText().contains("Choose your vacuum time"));
        // Close is absent after authorization, so the dialog is still waiting for the sale.
        assertFalse(dialogText().contains("Close"));
        // getappcontent requests are counted before the sale, so the wait below can detect the
        // content reload that the sale triggers.
        int contentLoads = requests("getappcontent").size();
        report("NX-100", "currentStep", "SALE_RECEIVED");
        idleUntil(() -> dialogText().contains("Thank you for stopping by today") && dialogText().contains("Close"));
        // The sale refreshes the balance; then the polling stops.
        idleUntil(() -> requests("getappcontent").size() > contentLoads);
        // The status-poll count is taken once the reload has been seen, and it must be the same
        // two seconds later.
        int finalPolls = requests("nayax/gettransactionstatus").size();
        Thread.sleep(2000);
        assertEquals(finalPolls, requests("nayax/gettransactionstatus").size());
    }

    @Test
    public void automaticBayIsTriggeredByItsQrCodeAndPolledUntilTheWashStarts() throws Exception {
        // Starts on the member's automatic-bay screen for Member Express Wash, through
        // qrCodeAutomatic.
        TabsActivity tabs = qrCodeAutomatic();
        String shown = texts(displayed(tabs).getView());
        assertTrue(shown, shown.contains("Member Express Wash") && shown.contains("Ready to start your wash?"));
        // The logo has to arrive as a BitmapDrawable before the scan button is pressed and the
        // screen is replaced.
        waitForImage(displayed(tabs).getView().findViewById(R.id.img_car_wash_member_club_app_logo));
        displayed(tabs).getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        // Idling commits the fragment transaction, so displayed(tabs) returns the scan fragment
        // and not the screen before it.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment scanner = displayed(tabs);
        assertTrue(scanner instanceof CarWashMemberClubQrCodeAutomaticScanFragment);

        // No camera permission yet: the preview waits for it.
        View camera = scanner.getView().findViewById(R.id.live_camera_view);
        // The preview is INVISIBLE, not GONE, while the camera permission is missing.
        assertEquals(View.INVISIBLE, camera.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant goes to the shadow application first. Then the fragment's callback is called
        // directly with PERMISSION_GRANTED, as the system would deliver the answer to the
        // permission request.
        scanner.onRequestPermissionsResult(50000, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, camera.getVisibility());

        // The code is the full URL. The request checked below carries qrcodeid 1001, so the app
        // sends only the number that follows "carwashqrcode_". Later tests pass
        // "carwashqrcode_1001" and a bare "1002", which shows all three forms work.
        scan(scanner, "https://www.washcodes.example/bay?carwashqrcode_1001");
        idleUntil(() -> dialogText().contains("Contacting Bay 1..."));
        JSONObject sent = transactionOf("1001").getJSONObject("request");
        // programid, planid, vehicleid, vehicleplanid and discountclub come from the member's plan
        // chosen in startWashing, not from memberParams.
        assertEquals("1001 member-express north-basic V100 VP1 N", sent.getString("qrcodeid") + " " + sent.getString("programid") + " " + sent.getString("planid")
            + " " + sent.getString("vehicleid") + " " + sent.getString("vehicleplanid") + " " + sent.getString("discountclub"));
        // The status call is failed only after the first poll has gone out. The Close button then
        // comes from a failing poll and not from the trigger request.
        idleUntil(() -> requests("exacta/getwashbaytriggertransactionstatus").size() > 0);
        assertFalse(dialogText().contains("Close"));
        // While the status service fails the dialog offers Close, and polling follows the wash once it answers again.
        callsDown("exacta/getwashbaytriggertransactionstatus");
        idleUntil(() -> dialogText().contains("Close"));
        // With no arguments, callsDown stores an empty list, so the next poll is answered normally
        // again.
        callsDown();

        // A finished, successful transaction: transactionComplete and washActivationSuccess are
        // both Y, and responseMessage is the text the dialog shows.
        report("1001", "transactionComplete", "Y", "washActivationSuccess", "Y", "responseMessage", "Your wash has started in Bay 1");
        idleUntil(() -> dialogText().contains("Your wash has started in Bay 1") && dialogText().contains("Close"));
        dialog().findViewById(R.id.button_qr_code_status_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        // Closing after a started wash goes back to the club summary, while a failed wash returns
        // to the bay screen, as failedActivationsSendTheMemberBackToScanAgain shows.
        assertTrue(displayed(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void washDdiBayStartsInOneRequestForTheLinkedAccount() throws Exception {
        // Uses the other car wash, megawash-south, whose bay 4001 answers the first request with a
        // finished wash.
        TabsActivity tabs = openTabs("megawash-south", "south-1", EMAIL);
        HashMap<String, String> params = memberParams("washddi");
        // The vehicle plan's email is a linked account's. The request checked below carries it
        // instead of the signed-in EMAIL, together with the extras order id EX-7.
        params.put(K + "KEY_VEHICLE_PLAN_EMAIL_ADDRESS", "sam@example.com");
        params.put(K + "KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "EX-7");
        tabs.displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, params);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(displayed(tabs).getView()).contains("Pull into the bay, then scan the QR code on the kiosk."));
        displayed(tabs).getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A bare code, without the URL or prefix.
        scan(displayed(tabs), "4001");
        // The final message comes without any status poll: both status calls below have zero
        // requests.
        idleUntil(() -> dialogText().contains("Your wash is starting at Harbor Bay. Enjoy!") && dialogText().contains("Close"));
        JSONObject sent = transactionOf("4001").getJSONObject("request");
        assertEquals("sam@example.com EX-7", sent.getString("email") + " " + sent.getString("extrasorderid"));
        // A started wash counts one review-prompt interaction, up from the default of 0.
        assertEquals(1, prefs().getInt(K + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0));
        // The default "x" tells a key that was stored as "" apart from a key that was never
        // written.
        assertEquals("", prefs().getString(K + "KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "x"));
        assertEquals(0, requests("unitec/gettransactionstatus").size() + requests("exacta/getwashbaytriggertransactionstatus").size());
    }

    @Test
    public void selfServeTimerStartsAndTheCountUpFollows() throws Exception {
        TabsActivity tabs = openTabs(APP, LOCATION, EMAIL);
        // A self-serve timer scanned with the iotdevice POS type.
        tabs.displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, new HashMap<String, Object>(memberParams("iotdevice")));
        shadowOf(Looper.getMainLooper()).idle();
        scan(displayed(tabs), "https://www.washcodes.example/carwashqrcode_2001");
        idleUntil(() -> dialogText().contains("Self-Serve Bay 1 is on. Your time has started.") && dialogText().contains("Close"));
        String transactionId = transactionOf("2001").getString("transactionId");
        // The transaction id the service issued is stored, so the count-up can follow that
        // transaction after the dialog closes.
        assertEquals(transactionId, prefs().getString(K + "KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", ""));
        dialog().findViewById(R.id.button_qr_code_status_close).performClick();
        // The count-up flag is set when the dialog is closed, not when the wash starts.
        assertTrue(prefs().getBoolean(K + "KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false));
    }

    @Test
    public void plateTabSignsTheUserInThenShowsTheInstructions() throws Exception {
        // No email, so no sign-in is stored and the plate tab first shows the sign-in screen.
        TabsActivity tabs = openTabs(APP, LOCATION, null);
        openTab(tabs, "CarWashLprInstructions");
        assertTrue(displayed(tabs) instanceof AccountOverviewFragment);
        View signIn = displayed(tabs).getView();
        // The email field and the sign-in button are found as children 2 and 3 of the sign-in
        // layout's root, so changing the layout's child order breaks this test.
        assertTrue(texts(signIn).contains("Your Benefits Await"));
        ((android.view.ViewGroup) signIn).getChildAt(2).requestFocus();
        ((EditText) ((android.view.ViewGroup) signIn).getChildAt(2)).setText("pat@example.com");
        ((android.view.ViewGroup) signIn).getChildAt(3).performClick();
        // Sign-in goes through the service, so the test waits for the instructions screen instead
        // of expecting it at once.
        idleUntil(() -> displayed(tabs) instanceof CarWashLprInstructionsFragment);
        String shown = texts(displayed(tabs).getView());
        // "Pat" is taken from the signed-in account, and the instructions explain the plate
        // reading.
        assertTrue(shown, shown.contains("Welcome, Pat!") && shown.contains("the camera reads your licence plate"));
    }

    @Test
    public void scanTabShowsTheMemberQrCodeAndWaitsForTheMemberId() throws Exception {
        // An account whose member id is not issued yet: the content reports it as null until it is.
        WebServiceStandIn.user(APP, EMAIL).put("userId", "");
        // The account's userId was emptied before the tabs open.
        TabsActivity tabs = openTabs(APP, LOCATION, EMAIL);
        openTab(tabs, "CarWashScanQrCode");
        View screen = displayed(tabs).getView();
        // The id is read only after the tab has opened; the assertion on the next line shows a
        // non-empty id has been set by then.
        String memberId = WebServiceStandIn.user(APP, EMAIL).getString("userId");
        assertFalse(memberId.isEmpty());
        // Waits until the shown id matches, since the screen first shows what the content reported
        // before the id was issued.
        idleUntil(() -> ((TextView) screen.findViewById(R.id.text_car_wash_scan_qr_code_id)).getText().toString().equals(memberId));
        String shown = texts(screen);
        // startsWith checks the order as well as the texts: the tab title, the greeting, then the
        // instruction.
        assertTrue(shown, shown.startsWith("Scan\nWelcome!\nShow this code to the attendant"));
        // The code image is the member's QR code: it carries the member id.
        ImageView image = screen.findViewById(R.id.img_car_wash_scan_qr_code);
        waitForImage(image);
        // The QR image is requested with the signed-in email in the query string.
        assertTrue(lastRequest("getqrcode").contains("email=" + EMAIL));
        // The bitmap on screen is decoded with ZXing, so the check proves the image encodes the
        // member id and is not just some image.
        assertEquals(memberId, decode(((BitmapDrawable) image.getDrawable()).getBitmap()));
    }

    // --- rules and error paths ---

    @Test
    public void nayaxMachineOfAnotherCarWashIsRefused() throws Exception {
        // The vacuum station's machine is at Main Street, not at Lakeside.
        CarWashMemberClubTest.activationMethod("nayax");
        // Location north-2 is Lakeside, and the refusal message names it.
        TabsActivity tabs = CarWashMemberClubTest.startWashing("north-2", EMAIL, null, "Member Vacuum");
        TextView activate = displayed(tabs).getView().findViewById(R.id.button_activate_nayax_machine);
        activate.performClick();
        idleUntil(() -> dialogText().contains("This code is not for a machine that can be started here at MegaWash Lakeside.") && dialogText().contains("Close"));
        // 1.7 seconds of real time, then one idle, so that any poll that had been queued would run
        // before the count is checked.
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests("nayax/gettransactionstatus").size());
    }

    @Test
    public void failedActivationsSendTheMemberBackToScanAgain() throws Exception {
        // Starts from the member's automatic-bay screen, with the exacta activation chosen there.
        TabsActivity tabs = qrCodeAutomatic();
        // A unitec bay's code scanned for an exacta activation: refused at once, no polling.
        displayed(tabs).getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scan(displayed(tabs), "1002");
        idleUntil(() -> dialogText().contains("This code is not for a bay that can be started here") && dialogText().contains("Close"));
        dialog().findViewById(R.id.button_qr_code_status_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(displayed(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        // A refused code sends no trigger request, so no status polling follows.
        assertEquals(0, requests("exacta/getwashbaytriggertransactionstatus").size());

        // The bay reports that the wash could not start: back to retry, the program kept.
        displayed(tabs).getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The code with its "carwashqrcode_" prefix and no URL.
        scan(displayed(tabs), "carwashqrcode_1001");
        // report needs the transaction to exist first: transactionOf returns null until the
        // trigger request has been stored, and report would then throw a NullPointerException.
        idleUntil(() -> transactionOf("1001") != null);
        // Complete but not successful, so the flow returns to the bay screen with the program
        // kept.
        report("1001", "transactionComplete", "Y", "washActivationSuccess", "N", "responseMessage", "Bay 1 is busy");
        idleUntil(() -> dialogText().contains("Bay 1 is busy") && dialogText().contains("Close"));
        dialog().findViewById(R.id.button_qr_code_status_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(displayed(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment && texts(displayed(tabs).getView()).contains("Member Express Wash"));
    }

    @Test
    public void posTypePicksTheActivationAndOneScanSendsOneRequest() throws Exception {
        TabsActivity tabs = openTabs(APP, LOCATION, EMAIL);
        // Each row holds a POS type, a device code for that type, and the activation call the app
        // must send for it.
        String[][] cases = {{"unitec", "1002", "unitec/washbaytriggermember"}, {"mobilepos", "1005", "tunneldevice/processrequestmember"},
            {"sonnys", "1004", "iotdevice/automaticwashactivation/processrequestmember"}};
        for (String[] posCase : cases) {
            // memberParams fills in the program and plan, and sets the POS type that decides which
            // call is used.
            tabs.displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, memberParams(posCase[0]));
            shadowOf(Looper.getMainLooper()).idle();
            scan(displayed(tabs), posCase[1]);
            // The same frame is sent twice, like a camera that sees the code twice. The count
            // below must still be 1.
            scan(displayed(tabs), posCase[1]);
            // Waiting for a showing dialog also needs the dismiss at the end of each round, or the
            // previous case's dialog would satisfy it at once.
            idleUntil(() -> transactionOf(posCase[1]) != null && !dialogText().isEmpty());
            assertEquals(posCase[0], 1, requests(posCase[2]).size());
            assertFalse(dialogText().contains("not for a bay"));
            // Only unitec polls its transaction after the trigger, so its first status request is
            // awaited before the dialog goes.
            if (posCase[0].equals("unitec"))
                idleUntil(() -> requests("unitec/gettransactionstatus").size() > 0);
            // Dismissing makes dialogText return "" until the next case's dialog shows.
            dialog().dismiss();
        }
    }

    @Test
    public void timerOutcomesDecideWhatComesNext() throws Exception {
        TabsActivity tabs = openTabs(APP, LOCATION, EMAIL);
        // A bay that isn't a self-serve timer: refused, no count-up.
        tabs.displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, new HashMap<String, Object>(memberParams("iotdevice")));
        shadowOf(Looper.getMainLooper()).idle();
        // 1004 is an automatic-wash device, so the timer scan refuses it.
        scan(displayed(tabs), "1004");
        idleUntil(() -> dialogText().contains("This code is not for a bay that can be started here") && dialogText().contains("Close"));
        dialog().findViewById(R.id.button_qr_code_status_close).performClick();
        assertFalse(prefs().getBoolean(K + "KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false));

        // A fixed-cycle bay starts with no time to follow: the stored timer is cleared and the first tab chosen.
        prefs().edit().putString(K + "KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "gold").commit();
        // A tab other than the first is highlighted, so the assertions below can show that the
        // fixed-cycle outcome moved the highlight to the first tab.
        tabs.highlightSelectedTab("3");
        tabs.displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, new HashMap<String, Object>(memberParams("iotdevice")));
        shadowOf(Looper.getMainLooper()).idle();
        scan(displayed(tabs), "2002");
        idleUntil(() -> dialogText().contains("Self-Serve Bay 2 is on for one full cycle.") && dialogText().contains("Close"));
        dialog().findViewById(R.id.button_qr_code_status_close).performClick();
        assertEquals("", prefs().getString(K + "KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "x"));
        // The default is true here, so the assertion passes only if false was actually stored.
        assertFalse(prefs().getBoolean(K + "KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true));
        // After the fixed-cycle wash, the first bar child has the highlight colour and child 2 is
        // transparent.
        assertEquals(Color.rgb(0, 137, 123), ((ColorDrawable) tabs.getBottomButtonBar().getChildAt(0).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) tabs.getBottomButtonBar().getChildAt(2).getBackground()).getColor());
    }

    // --- helpers ---

    // The member's automatic bay activation, from the Wash Club tab through the check-in.
    static TabsActivity qrCodeAutomatic() throws Exception {
        // Chooses the QR-code automatic activation before startWashing opens the washing flow.
        CarWashMemberClubTest.activationMethod("qrcodeautomatic");
        TabsActivity tabs = CarWashMemberClubTest.startWashing(LOCATION, EMAIL, null, "Member Express Wash");
        assertTrue(displayed(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        return tabs;
    }

    /**
     * Takes key/value pairs and builds each full key from K plus "KEY_". For example,
     * params("POS_TYPE", "unitec") maps "com.jalrevik.MegaWash.KEY_POS_TYPE" to "unitec". An odd
     * count of arguments throws ArrayIndexOutOfBoundsException on the last key.
     */
    static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(K + "KEY_" + keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    /**
     * The fixed member context the activation screens read: program gold, plan-1, vehicle v-1,
     * discount club Y with order R-9. Only the POS type changes between calls.
     */
    static HashMap<String, String> memberParams(String posType) {
        return params("SELECTED_PROGRAM_ID", "gold", "SELECTED_PROGRAM_NAME", "Gold Club", "SELECTED_PLAN_ID", "plan-1", "VEHICLE_ID", "v-1",
            "VEHICLE_PLAN_ID", "vp-1", "CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y", "CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "R-9", "POS_TYPE", posType);
    }

    // The camera stand-in: a frame with that QR code reaches the detector that the scan screen set up.
    static void scan(Fragment scanner, String code) throws Exception {
        // getDeclaredField looks only at the fragment's own class, so barcodeDetector must be
        // declared there, or NoSuchFieldException is thrown. The scan screen must already have
        // created the detector before a frame can be fed to it.
        Field detector = scanner.getClass().getDeclaredField("barcodeDetector");
        detector.setAccessible(true);
        ((BarcodeDetector) detector.get(scanner)).receiveFrame(new Barcode(Barcode.QR_CODE, code));
    }

    // Picasso batches its results on a delay of the Robolectric clock, so the clock is moved on while waiting.
    static void waitForImage(ImageView image) throws Exception {
        // Each of up to 200 rounds moves the Robolectric clock on by 250 ms before the check, so
        // Picasso's delayed delivery gets a chance to run.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() instanceof BitmapDrawable;
        });
    }

    /**
     * Copies the bitmap's ARGB pixels row by row (stride equals width) into one array. ZXing then
     * turns them into luminance, binarizes them and reads the QR code. If no code is found, the
     * reader throws instead of returning null.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    static String dialogText() {
        // Returns "" when no dialog is showing, so contains checks fail and the isEmpty check in
        // posTypePicksTheActivationAndOneScanSendsOneRequest holds.
        return (dialog() == null || !dialog().isShowing()) ? "" : texts(dialog().getWindow().getDecorView());
    }

    // The device's latest transaction as the stand-in stores it, or null.
    static JSONObject transactionOf(String deviceId) {
        synchronized (WebServiceStandIn.class) {
            // WebServiceStandIn.data must hold memberActivationTransactions, or the loop throws a
            // NullPointerException.
            JSONObject transactions = WebServiceStandIn.data.optJSONObject("memberActivationTransactions"), latest = null;
            for (Iterator<String> ids = transactions.keys(); ids.hasNext(); ) {
                JSONObject transaction = transactions.optJSONObject(ids.next());
                // Every transaction is checked, and the match seen last in key order is kept. A
                // device scanned twice in one test, like 1001 in
                // failedActivationsSendTheMemberBackToScanAgain, gives its later entry only if the
                // keys come in the order they were stored.
                if (transaction.optString("deviceId").equals(deviceId))
                    latest = transaction;
            }
            return latest;
        }
    }

    // The machine reports on its transaction, as it would to the server.
    static void report(String deviceId, String... keysAndValues) throws Exception {
        // The class lock is held across every put, so code that reads the transaction under the
        // same lock sees either all of the reported pairs or none of them.
        synchronized (WebServiceStandIn.class) {
            for (int i = 0; i < keysAndValues.length; i += 2)
                transactionOf(deviceId).put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }


}
