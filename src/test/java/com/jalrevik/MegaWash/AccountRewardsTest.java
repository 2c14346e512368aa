/*
 * Drives the account tabs of TabsActivity under Robolectric, with a WebServiceStandIn answering
 * the app's web requests. Each test opens the tabs for an app, a location and a signed-in email,
 * or none, and switches to one tab. It then reads the shown fragment's text, taps views and idles
 * the main looper until asynchronous answers arrive. Assertions check that text, the latest
 * dialog, the intents the activity started and which requests AppTestSupport.requests recorded.
 * Payments start out declined in each payment test until the test turns on
 * HPPManager.setTestResultPaid or AppCalls.setTestMonerisPaid.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.fragments.AccountOverviewFragment;
import com.jalrevik.MegaWash.fragments.BalanceMonerisFragment;
import com.jalrevik.MegaWash.fragments.BalanceRealexFragment;
import com.jalrevik.MegaWash.fragments.ReferralCodeFragment;
import com.jalrevik.MegaWash.fragments.SettingsFragment;
import com.jalrevik.MegaWash.standin.AppCalls;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.realexpayments.hpp.HPPManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// The account screens from their tabs: balance reload (Realex, Moneris), loyalty points, referral code, settings.
@RunWith(RobolectricTestRunner.class)
public class AccountRewardsTest {

    // A user whom the stand-in's seed gives 120 points, a $5.00 balance from a $5 download credit and a phone number.
    static final String REWARDS_USER = "rewards@example.com";

    /**
     * Every test depends on AppTestSupport.startStandIn running first, because the screens'
     * requests and seeded users such as REWARDS_USER come from WebServiceStandIn.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIn();
    }

    @After
    public void tearDown() {
        AppTestSupport.dropLateAnswers();
    }

    /**
     * Opens the megawash-north app at location north-1 with the given email signed in, or signed
     * out when email is null, then switches to the named tab; all tests but the south support test
     * start here.
     */
    private static TabsActivity open(String email, String tab) throws Exception {
        TabsActivity tabs = openTabs("megawash-north", "north-1", email);
        openTab(tabs, tab);
        return tabs;
    }

    /**
     * Yields an empty string while no fragment is shown or its view is not yet built, so contains
     * checks inside idleUntil keep polling instead of throwing.
     */
    private static String screen(TabsActivity tabs) {
        Fragment fragment = displayed(tabs);
        return (fragment == null || fragment.getView() == null) ? "" : texts(fragment.getView());
    }

    /**
     * Polls the joined screen text, so an expected string with a line break, such as
     * "Card\n$0.00", only matches two adjacent texts.
     */
    private static void waitFor(TabsActivity tabs, String text) throws Exception {
        idleUntil(() -> screen(tabs).contains(text));
    }

    /**
     * Idling the main looper right after the click runs the tasks the click posted, such as
     * fragment changes and dialogs, before the next assertion reads the screen.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives "title: message" for a showing dialog and an empty string once it is dismissed, which
     * lets tests poll for a replacement dialog's text.
     */
    private static String message(AlertDialog dialog) {
        return dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : "";
    }

    // The page that the app opens for an ACTION_VIEW link, or the shared intent inside a chooser.
    private static Intent started(TabsActivity tabs) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // the next start; if nothing was started it returns null and getAction throws
        // NullPointerException.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    // Taps the Pay button of the payment screen (on the Realex page, the page's own).
    private static void pay(TabsActivity tabs) {
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains "Pay" regardless of case, so
        // labels like "Payment Details" match too; the last match is tapped, and an empty list
        // throws IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        displayed(tabs).getView().findViewsWithText(found, "Pay", View.FIND_VIEWS_WITH_TEXT);
        click(found.get(found.size() - 1));
    }

    @Test
    public void balanceReloadThroughTheRealexPageAddsAmountAndBonusOnlyWhenPaid() throws Exception {
        TabsActivity tabs = open("ann@example.com", "BalanceRealex");
        // The user begins with a $0.00 card balance; waiting for it also means the screen has
        // loaded before its amount buttons are read.
        waitFor(tabs, "MegaWash North Card\n$0.00");
        // Three amounts are offered: $10 with no bonus, $25 with a $5 bonus and $50 with a $10
        // bonus, and Pay stays off until one is chosen.
        assertTrue(screen(tabs), screen(tabs).contains("$10\n$25\n+ $5 BONUS\n$50\n+ $10 BONUS\nSelect reload amount above"));
        View pay = tabs.findViewById(R.id.button_balance_realex_pay);
        assertFalse(pay.isEnabled());
        ViewGroup amounts = tabs.findViewById(R.id.reload_buttons_container);
        // Child 1 is the $25 button, following the order of the listed amounts.
        click(amounts.getChildAt(1));
        assertTrue(screen(tabs), screen(tabs).contains("$25 (+ $5 BONUS)"));
        // Choosing $10 replaces the earlier $25 choice rather than adding to it, so the screen
        // ends with just $10 and Pay.
        click(amounts.getChildAt(0));
        assertTrue(screen(tabs), screen(tabs).endsWith("$10\nPay\n"));
        assertTrue(pay.isEnabled());
        click(amounts.getChildAt(1));
        click(pay);
        // The Realex page shows the amount with cents and also as 2500 USD, which is 25 × 100,
        // above its own Pay button.
        assertTrue(screen(tabs), screen(tabs).startsWith("$25.00 (+ $5.00 BONUS)\n2500 USD\nPay"));
        pay(tabs);
        // Before setTestResultPaid(true) the page returns a decline, and the app shows the page's
        // error in a dialog.
        assertEquals("Error: Your payment failed with the following error: Payment declined. Your account balance was not changed.", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(tabs, "MegaWash North Card\n$0.00");
        // A declined payment sends no updatebalance request, which is why the balance is still
        // $0.00.
        assertTrue(requests("updatebalance").isEmpty());
        HPPManager.setTestResultPaid(true);
        // The views are looked up again through the activity instead of reusing amounts and pay,
        // so the taps reach whatever views the screen shows after the error.
        click(((ViewGroup) tabs.findViewById(R.id.reload_buttons_container)).getChildAt(1));
        click(tabs.findViewById(R.id.button_balance_realex_pay));
        pay(tabs);
        idleUntil(() -> message(dialog()).startsWith("Reload Complete!"));
        // The new balance is $0 + $25 + $5 bonus = $30.00.
        assertEquals("Reload Complete!: Thank you for your purchase! Your new account balance is $30.00.", message(dialog()));
        click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        // Dismissing the dialog leaves the user on the Realex balance screen, which then shows the
        // new balance.
        assertTrue(displayed(tabs) instanceof BalanceRealexFragment);
        waitFor(tabs, "MegaWash North Card\n$30.00");
    }

    @Test
    public void monerisReloadGetsTheCustomerAndAddsAmountAndBonusOnlyWhenPaid() throws Exception {
        TabsActivity tabs = open("ann@example.com", "BalanceMoneris");
        // This screen words its bonus as FREE where the Realex screen says BONUS.
        waitFor(tabs, "+ $10 FREE");
        // Opening the screen fetches the payment customer: the test waits for
        // AppManager.monerisCustomer to be set and a monerisgetcustomer request to have been made.
        idleUntil(() -> AppManager.getInstance().monerisCustomer != null);
        assertFalse(requests("monerisgetcustomer").isEmpty());
        View next = tabs.findViewById(R.id.button_balance_moneris_select_payment_method);
        assertFalse(next.isEnabled());
        // Child 2 is the $50 amount with its $10 extra; choosing it turns the next button on.
        click(((ViewGroup) tabs.findViewById(R.id.reload_buttons_container)).getChildAt(2));
        assertTrue(screen(tabs), screen(tabs).contains("$50 (+ $10 FREE)\nSelect Payment Method"));
        assertTrue(next.isEnabled());
        click(next);
        assertTrue(screen(tabs), screen(tabs).startsWith("Payment Details\n$50.00 (+ $10.00 FREE)\n"));
        ((EditText) ((ViewGroup) displayed(tabs).getView()).getChildAt(2)).setText("4242 4242 4242 4242");
        // The card number goes into the form's third child by position alone; the first attempt is
        // declined and the error text shows on the same screen.
        pay(tabs);
        waitFor(tabs, "Your card was declined.");
        assertTrue(requests("updatebalance").isEmpty());
        // With a paid result the same form is sent again, the app returns to the balance screen
        // and the balance is 0 + 50 + 10 = $60.00.
        AppCalls.setTestMonerisPaid(true);
        pay(tabs);
        idleUntil(() -> displayed(tabs) instanceof BalanceMonerisFragment);
        waitFor(tabs, "MegaWash North Card\n$60.00");
    }

    @Test
    public void downloadCreditAlertShowsOnceAcrossBothBalanceScreens() throws Exception {
        TabsActivity tabs = open(REWARDS_USER, "BalanceRealex");
        // The $5.00 balance of REWARDS_USER comes from the download credit, whose Congratulations
        // alert shows on this first visit.
        waitFor(tabs, "$5.00");
        AlertDialog alert = dialog();
        assertEquals("Congratulations!: You just earned a FREE $5 credit on your MegaWash North Card for signing up and being a valued customer!", message(alert));
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Each later visit waits for its screen's bonus label, so both screens have loaded before
        // the check.
        openTab(tabs, "BalanceMoneris");
        waitFor(tabs, "FREE");
        openTab(tabs, "BalanceRealex");
        waitFor(tabs, "BONUS");
        // The latest dialog is still the first alert, so neither balance screen raised the prompt
        // again.
        assertSame(alert, dialog());
    }

    @Test
    public void signedOutScreensSendToSignInAndComeBack() throws Exception {
        // With a null email each account tab shows AccountOverviewFragment, and each tab gets its
        // own heading.
        TabsActivity tabs = open(null, "BalanceMoneris");
        assertTrue(displayed(tabs) instanceof AccountOverviewFragment);
        assertTrue(screen(tabs), screen(tabs).startsWith("Your Account Balance\n"));
        openTab(tabs, "LoyaltyPoints");
        assertTrue(screen(tabs), screen(tabs).startsWith("Your Points Balance\n"));
        openTab(tabs, "CarWashRainCheck");
        assertTrue(screen(tabs), screen(tabs).startsWith("Your Rain Checks\n"));
        openTab(tabs, "ReferralCode");
        assertTrue(screen(tabs), screen(tabs).startsWith("Your Bonus Awaits"));
        // In the sign-in view, child 2 is the email field and child 3 the sign-in button, by
        // position alone.
        ViewGroup signIn = (ViewGroup) displayed(tabs).getView();
        ((EditText) signIn.getChildAt(2)).setText("zoe@example.com");
        click(signIn.getChildAt(3));
        // After signing in the app returns to the tab that asked for it and shows the new user's
        // referral code.
        idleUntil(() -> displayed(tabs) instanceof ReferralCodeFragment);
        waitFor(tabs, "ZOE1");
    }

    @Test
    public void redeemingABalanceRewardSpendsPointsAndCreditsTheBalance() throws Exception {
        TabsActivity tabs = open(REWARDS_USER, "LoyaltyPoints");
        // REWARDS_USER starts with 120 points.
        waitFor(tabs, "My Reward Points\n120\n");
        // The $5 credit reward costs 100 points: 120 − 100 leaves the 20 shown after redeeming.
        redeemButton(tabs, "$5 Wash Card Credit").performClick();
        AlertDialog confirm = dialog();
        assertEquals("Ready to Redeem?: Just click 'Yes' below if you would like to add $5.00 to your account balance (wallet).", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation is replaced by a result dialog once the server answers, so the test
        // polls for a different dialog object.
        idleUntil(() -> dialog() != confirm);
        assertEquals("Congratulations!: You just added $5.00 to your account balance (wallet). Enjoy!", message(dialog()));
        waitFor(tabs, "My Reward Points\n20\n");
        openTab(tabs, "BalanceRealex");
        // The balance goes from $5.00 to $10.00.
        waitFor(tabs, "$10.00");
    }

    @Test
    public void redeemChecksPointsInTheAppAndOnTheServer() throws Exception {
        TabsActivity tabs = open(REWARDS_USER, "LoyaltyPoints");
        waitFor(tabs, "\n120\n");
        // Too few points: the app says how many more are needed and asks nothing of the server.
        redeemButton(tabs, "Free Ultimate Wash").performClick();
        // The Ultimate Wash needs 250 points: 250 − 120 = 130 more.
        assertEquals("Oops!: Not enough points yet! You need 130 more points to redeem.", message(dialog()));
        assertTrue(requests("redeemloyaltypointsreward").isEmpty());
        // An item reward is handed over at the counter; No sends nothing.
        redeemButton(tabs, "Air Freshener").performClick();
        AlertDialog confirm = dialog();
        assertEquals("Ready to Redeem?: Please hand your phone to an employee when you are ready to redeem your \"Air Freshener\".", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(requests("redeemloyaltypointsreward").isEmpty());
        // Points spent meanwhile on another device: the server refuses and the app shows its reason.
        WebServiceStandIn.user("megawash-north", REWARDS_USER).put("loyaltyPoints", "30");
        redeemButton(tabs, "Air Freshener").performClick();
        AlertDialog again = dialog();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialog() != again);
        // The Air Freshener costs 50 points, so with 30 the server asks for 20 more and the app
        // shows that reason as its error.
        assertEquals("Error: You need 20 more points for the Air Freshener.", message(dialog()));
        // The refused redeem leaves the shown 120 points as they were.
        assertTrue(screen(tabs), screen(tabs).contains("\n120\n"));
    }

    /**
     * Waits until the list has a child row for every adapter item before searching rows, then
     * returns the redeem button of the first row whose text contains the title, or fails the test.
     */
    private static View redeemButton(TabsActivity tabs, String title) throws Exception {
        ListView rewards = tabs.findViewById(R.id.listview_loyalty_points_rewards);
        idleUntil(() -> rewards.getChildCount() == rewards.getAdapter().getCount());
        for (int i = 0; i < rewards.getChildCount(); i++)
            if (texts(rewards.getChildAt(i)).contains(title))
                return rewards.getChildAt(i).findViewById(R.id.button_loyalty_points_reward_redeem);
        throw new AssertionError("No reward " + title);
    }

    @Test
    public void referralCodeIsCopiedAndShared() throws Exception {
        TabsActivity tabs = open("ann@example.com", "ReferralCode");
        waitFor(tabs, "Give a friend $5 on MegaWash North");
        String code = ((android.widget.TextView) tabs.findViewById(R.id.text_referral_code)).getText().toString();
        // The code is the user's name in capitals followed by digits.
        assertTrue(code, code.matches("ANN\\d+"));
        click(tabs.findViewById(R.id.text_referral_code));
        // Tapping the code puts it on the clipboard as the first item and confirms with a toast.
        assertEquals(code, ((ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Copied Referral Code to Clipboard!", ShadowToast.getTextOfLatestToast());
        click(tabs.findViewById(R.id.button_referral_email_invite));
        // The email invite carries the app's name and the code in its subject and text.
        Intent email = started(tabs);
        assertEquals("Here's a free credit on MegaWash North!", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Just gave you a FREE $5 credit on MegaWash North! To claim your free gift, just download the app (see links below) and be sure to enter the referral code '" + code + "'"));
        click(tabs.findViewById(R.id.button_referral_facebook_invite));
        // The share link carries the app's page URL percent-encoded as its u parameter.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.megawash-north.example%2Fmain-street", started(tabs).getDataString());
        click(tabs.findViewById(R.id.button_referral_twitter_invite));
        // Uri.decode turns escapes such as %24 and %27 back into $ and ' but leaves + alone, which
        // is why the expected text keeps + between words.
        assertTrue(Uri.decode(started(tabs).getDataString()).startsWith("https://twitter.com/intent/tweet?text=Here+is+a+FREE+$5+credit+on+MegaWash+North!+Just+enter+'" + code + "'"));
        click(tabs.findViewById(R.id.button_referral_whatsapp_invite));
        // Compared without decoding, so the dollar sign appears as %24 before the 5.
        assertTrue(started(tabs).getDataString().startsWith("https://wa.me/?text=Here+is+a+FREE+%245+credit"));
        // The referral history screen is not in this project: the screen stays.
        click(tabs.findViewById(R.id.text_referral_history));
        assertTrue(displayed(tabs) instanceof ReferralCodeFragment);
    }

    @Test
    public void smsInviteIsSentOnlyWhenThePermissionIsGranted() throws Exception {
        TabsActivity tabs = open("ann@example.com", "ReferralCode");
        waitFor(tabs, "ANN");
        // Registers an activity that handles ACTION_SENDTO on smsto:, so the SMS intent has an app
        // to resolve to.
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "com.example.sms";
        smsApp.activityInfo.name = "Compose";
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), smsApp);
        // Runs the invite twice: first with the permission denied, then granted.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            click(tabs.findViewById(R.id.button_referral_sms_invite));
            // The tap asks for the permission with a start for result under request code 40000;
            // the answer comes back as a RESULT_OK intent naming SEND_SMS with the chosen result.
            ShadowActivity.IntentForResult request = shadowOf(tabs).getNextStartedActivityForResult();
            assertEquals(40000, request.requestCode);
            shadowOf(tabs).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.SEND_SMS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
            shadowOf(Looper.getMainLooper()).idle();
            Intent sms = null;
            // Drains every started intent and keeps the last ACTION_SENDTO one, so other starts do
            // not count.
            for (Intent started; (started = shadowOf(tabs).getNextStartedActivity()) != null; )
                sms = Intent.ACTION_SENDTO.equals(started.getAction()) ? started : sms;
            // An SMS intent is started exactly when the permission was granted.
            assertEquals(result == PackageManager.PERMISSION_GRANTED, sms != null);
            if (sms != null) {
                assertEquals("smsto:", sms.getDataString());
                assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("Just enter my referral code 'ANN"));
            }
        }
    }

    @Test
    public void settingsShowTheAccountAndSaveThePushSetting() throws Exception {
        TabsActivity tabs = open(REWARDS_USER, "Settings");
        waitFor(tabs, REWARDS_USER);
        // The account section shows the seeded phone number.
        assertTrue(screen(tabs), screen(tabs).contains("ACCOUNT\nPhone 555-0142\nChange Your Password\nNOTIFICATIONS"));
        Switch push = tabs.findViewById(R.id.switch_settings_row_push_notifications);
        // Push notifications start on for this user.
        assertTrue(push.isChecked());
        click(push);
        // Turning the switch off sends updatepushnotificationsetting and changes
        // settings.enablePushNotifications in AppManager.appContent away from Y.
        idleUntil(() -> !requests("updatepushnotificationsetting").isEmpty() && !AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications").equals("Y"));
        // The setting is kept for this device: the screen shows it off when opened again.
        openTab(tabs, "ReferralCode");
        // Leaving and reopening the tab builds the switch again from the stored setting.
        openTab(tabs, "Settings");
        assertFalse(((Switch) tabs.findViewById(R.id.switch_settings_row_push_notifications)).isChecked());
    }

    @Test
    public void contactSupportMailsWhenTheAppNamesNoPage() throws Exception {
        TabsActivity tabs = open(null, "Settings");
        // The north app names no support page, so the row starts an ACTION_SEND mail to the
        // support address whose text ends with the app version.
        click(tabs.findViewById(R.id.settings_row_contact_support));
        Intent mail = started(tabs);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@cleanride.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(", v1.1"));
    }

    @Test
    public void contactSupportOpensThePageThatTheAppNames() throws Exception {
        TabsActivity tabs = openTabs("megawash-south", "south-1", null);
        openTab(tabs, "Settings");
        click(tabs.findViewById(R.id.settings_row_contact_support));
        // The south app names a support page, so the same row opens that page instead.
        assertEquals("https://www.megawash-south.example/support", started(tabs).getDataString());
    }

    @Test
    public void signOutAsksFirstThenSettingsOfferSignInAgain() throws Exception {
        TabsActivity tabs = open("ann@example.com", "Settings");
        click(tabs.findViewById(R.id.button_settings_sign_out));
        // Sign-out asks first; choosing No leaves KEY_USER_LOGGED_IN true in prefs.
        assertEquals("Sign Out?", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(prefs().getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false));
        click(tabs.findViewById(R.id.button_settings_sign_out));
        // Choosing Yes signs out: the settings screen drops the email and the sign-out button and
        // offers sign-in instead.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen(tabs), screen(tabs).contains("ann@example.com") || screen(tabs).contains("Sign Out"));
        assertTrue(screen(tabs), screen(tabs).contains("ACCOUNT\nSign Up or Sign Into Your Account\nNOTIFICATIONS"));
        // The content reloads for nobody signed in.
        idleUntil(() -> AppManager.getInstance().appContent.getJSONObject("referralcode").getString("referralCode").equals("....."));
        // Signing in from the settings row returns to SettingsFragment, which asks for a phone
        // number because this user has none.
        click(tabs.findViewById(R.id.settings_row_account_sign_up_sign_in));
        ViewGroup signIn = (ViewGroup) displayed(tabs).getView();
        ((EditText) signIn.getChildAt(2)).setText("ann@example.com");
        click(signIn.getChildAt(3));
        idleUntil(() -> displayed(tabs) instanceof SettingsFragment);
        waitFor(tabs, "Ann\nann@example.com\nACCOUNT\nEnter Your Phone Number");
    }

}
