/*
 * Robolectric tests that drive TabsActivity through the pet wash member club and the food & drink
 * plan cancellation, acting on real views and dialogs. Each test opens the tabs as a given user or
 * signed out, and may seed the server's data held in WebServiceStandIn. It then clicks through the
 * screens and checks what is displayed, the requests recorded and the server data that results.
 * The private helpers chain the navigation, and each one ends in screen(), which waits until the
 * named fragment is displayed with its view built. Every direct edit of WebServiceStandIn data
 * here is made while holding the WebServiceStandIn class lock.
 */
package com.jalrevik.MegaWash;

import static com.jalrevik.MegaWash.AppTestSupport.callsDown;
import static com.jalrevik.MegaWash.AppTestSupport.displayed;
import static com.jalrevik.MegaWash.AppTestSupport.idle;
import static com.jalrevik.MegaWash.AppTestSupport.idleUntil;
import static com.jalrevik.MegaWash.AppTestSupport.openTab;
import static com.jalrevik.MegaWash.AppTestSupport.openTabs;
import static com.jalrevik.MegaWash.AppTestSupport.pickItem;
import static com.jalrevik.MegaWash.AppTestSupport.requests;
import static com.jalrevik.MegaWash.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.fragments.FoodDrinkMemberClubFragment;
import com.jalrevik.MegaWash.fragments.PetWashMemberClubFragment;
import com.jalrevik.MegaWash.standin.PetWashCalls;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The pet wash member club from its tab (gate, plan choice, subscribe, summary, plan change, Nayax machine) and the food & drink plans from theirs.
@RunWith(RobolectricTestRunner.class)
public class PetWashFoodDrinkTest {

    /**
     * APP is both the app id given to openTabs and the key under which the server keeps per-app
     * pet wash and food & drink data. EMAIL is the pet wash user, and DINER owns the food & drink
     * plans.
     */
    static final String APP = "megawash-north", EMAIL = "robin@example.com", DINER = "diner@example.com";

    /**
     * JUnit runs this before every test, so the server is started before any openTabs call in a
     * test body.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIn();
    }

    /**
     * Runs after every test, whether it passed or failed, because several flows here start
     * background calls whose answers can arrive after the test's last assertion.
     */
    @After
    public void tearDown() {
        AppTestSupport.dropLateAnswers();
    }

    @Test
    public void signedOutUserSignsInFromThePetWashTabAndContinuesOnceContentIsFresh() throws Exception {
        // A null user opens the tabs signed out, so the pet wash tab shows its sign-in view
        // instead of the club.
        final TabsActivity tabs = openTabs(APP, "north-1", null);
        openTab(tabs, "PetWashMemberClub");
        // The sign-in view is read by child position: child 2 is the email field and child 3 the
        // button. A change to that layout's order breaks this test and the food & drink sign-in
        // test.
        ViewGroup signIn = (ViewGroup) displayed(tabs).getView();
        assertTrue(texts(signIn).startsWith("Your Membership Awaits"));
        ((EditText) signIn.getChildAt(2)).setText(EMAIL);
        signIn.getChildAt(3).performClick();
        // The continue button is enabled only once the refreshed content is in, so this one wait
        // covers both the switch to the club screen and the content load.
        idleUntil(() -> displayed(tabs) instanceof PetWashMemberClubFragment && find(displayed(tabs), R.id.button_pet_wash_member_club_continue).isEnabled());
        assertTrue(texts(displayed(tabs).getView()).contains("Pet Wash Member Club\nJoin the Pet Wash Member Club and wash your pet"));
        find(displayed(tabs), R.id.button_pet_wash_member_club_continue).performClick();
        Fragment plans = screen(tabs, "PetWashMemberClubSelectPlan");
        // Both plan rows with their monthly prices must be listed before the back button is tried.
        idleUntil(() -> texts(plans.getView()).contains("Pet Wash Basic - $19 Per Month\nPet Wash Plus - $29.50 Per Month\n"));
        // Back from the plan list must land on the club start screen again, which screen() waits
        // for.
        find(plans, R.id.img_pet_wash_member_club_select_plan_back_button).performClick();
        screen(tabs, "PetWashMemberClub");
    }

    @Test
    public void aPlanBoughtSinceTheContentLoadedIsFoundByTheRefresh() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        // The pet wash record is put on the server after the tabs have already loaded their
        // content.
        member(EMAIL);
        // The cached content still says no plan was bought, so the summary at the next step can
        // only come from the refresh the tab makes when opened.
        assertEquals("N", AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("purchased"));
        openTab(tabs, "PetWashMemberClub");
        assertTrue(texts(summary(tabs).getView()).contains("PET-1 - Pet Wash Basic\nChange Plan\nStart at NX-7001\nStart at NX-7002\n"));
    }

    @Test
    public void memberSubscribesWithCardAndCodesThenThePetWashTabGoesToTheSummary() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        // The comment in the declined-card test shows that once this token is set, the card step
        // succeeds.
        Stripe.setTestToken("tok_visa");
        // Without this, the subscription billing is declined even when the card is accepted.
        PetWashCalls.setBillingPaid(true);
        Fragment f = addBilling(tabs, "Pet Wash Plus");
        Button register = find(f, R.id.button_pet_wash_member_club_register);
        assertTrue(texts(f.getView()).contains("Pet Wash Plus\n$29.50 Per Month\n"));
        // With no card chosen, the payment label shows its prompt and Register stays disabled.
        assertEquals("Please select a card", text(f, R.id.text_pet_wash_membership_payment_method));
        assertFalse(register.isEnabled());

        find(f, R.id.text_referral_code_value).performClick();
        enter(dialog(), R.id.input_referral_code, R.id.button_referral_code_done, "anna-paws");
        // The code is shown as typed, in lower case. The wait further down expects the server's
        // referredBy to hold it in upper case.
        idleUntil(() -> text(f, R.id.text_referral_code_value).equals("anna-paws"));
        find(f, R.id.text_coupon_code_value).performClick();
        enter(dialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "PAWS5");
        idleUntil(() -> text(f, R.id.text_coupon_code_value).equals("PAWS5"));
        typeCard(f);
        // Once the card fields are filled, the widget's done label reads Save Card. Clicking it
        // sets the payment label to the brand and the last four digits.
        assertEquals("Save Card", text(f, R.id.text_stripe_card_widget_done));
        find(f, R.id.text_stripe_card_widget_done).performClick();
        assertEquals("Visa (**** 4242)", text(f, R.id.text_pet_wash_membership_payment_method));

        register.performClick();
        idleUntil(() -> "Registration Complete!".equals(title(dialog())));
        assertTrue(message(dialog()).contains("you are now subscribed to Pet Wash Plus."));
        // This is read after the completion dialog, when the petWash record exists. The wait below
        // then keeps re-reading these same objects until five things have landed: one order, the
        // pet's move to PET-PLUS, the upper-cased referral, one use of the coupon, and the
        // refreshed app content marked as purchased.
        JSONObject member = WebServiceStandIn.user(APP, EMAIL).optJSONObject("petWash");
        JSONObject coupon = WebServiceStandIn.data.getJSONObject("petWash").getJSONObject(APP).getJSONObject("couponCodes").getJSONObject("PAWS5");
        idleUntil(() -> member.optJSONArray("orders").length() == 1 && "PET-PLUS".equals(member.optJSONObject("pets").optJSONObject("PET-1").optString("planId"))
            && "ANNA-PAWS".equals(member.optString("referredBy")) && coupon.optJSONArray("usedBy").length() == 1
            && "Y".equals(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased")));
        // The neutral button closes the success dialog and moves on to the summary.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(texts(summary(tabs).getView()).contains("PET-1 - Pet Wash Plus\n"));

        // Opening the tab again goes straight to the summary, because the content now marks the
        // plan as bought.
        openTab(tabs, "PetWashMemberClub");
        assertTrue(texts(summary(tabs).getView()).contains("PET-1 - Pet Wash Plus\n"));
    }

    @Test
    public void referralAndCouponCodesAreCheckedBeforeTheyAreKept() throws Exception {
        Fragment f = addBilling(openTabs(APP, "north-1", EMAIL), "Pet Wash Basic");
        find(f, R.id.text_referral_code_value).performClick();
        // A code of only spaces is refused on the device with an Oops dialog, and no validation
        // request is sent.
        enter(dialog(), R.id.input_referral_code, R.id.button_referral_code_done, "   ");
        assertEquals("Oops!", title(dialog()));
        assertEquals(0, requests("validatereferralcode").size());

        // The icon next to the field opens the same entry dialog as the value text does.
        find(f, R.id.img_enter_referral_code).performClick();
        enter(dialog(), R.id.input_referral_code, R.id.button_referral_code_done, "NOPE");
        // A code the server rejects gets an Error dialog that names the code.
        idleUntil(() -> "Error".equals(title(dialog())));
        assertEquals("The referral code NOPE is not valid.", message(dialog()));

        find(f, R.id.img_enter_coupon_code).performClick();
        enter(dialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "WASHDAY");
        idleUntil(() -> "Error".equals(title(dialog())));
        assertEquals("The coupon code WASHDAY is not valid.", message(dialog()));
        // Neither rejected code is kept, so both fields still show their placeholder.
        assertEquals("Enter to save", text(f, R.id.text_referral_code_value));
        assertEquals("Enter to save", text(f, R.id.text_coupon_code_value));
    }

    @Test
    public void declinedCardsLeaveNoPlanThenThePaidPlansPetStartsAMachine() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        Fragment f = addBilling(tabs, "Pet Wash Basic");
        Button register = find(f, R.id.button_pet_wash_member_club_register);
        // No test token is set in this test, so the card step itself is declined.
        typeCard(f);
        find(f, R.id.text_stripe_card_widget_done).performClick();
        register.performClick();
        idleUntil(() -> message(dialog()).contains("Your card was declined"));
        // Because the card step is declined, no subscribe request is made and Register is enabled
        // again for another try.
        assertEquals(0, requests("stripesubscribecustomer").size());
        assertTrue(register.isEnabled());

        // Stripe takes the card now, but the subscription's billing is still declined.
        Stripe.setTestToken("tok_visa");
        register.performClick();
        // This second decline comes from the subscription billing. The button's label returns to
        // Register, no petWash record is created and no subscription details are saved.
        idleUntil(() -> "Your card was declined.".equals(message(dialog())) && register.isEnabled());
        assertEquals("Register", register.getText().toString());
        assertNull(WebServiceStandIn.user(APP, EMAIL).optJSONObject("petWash"));
        assertEquals(0, requests("savesubscriptiondetails").size());

        PetWashCalls.setBillingPaid(true);
        register.performClick();
        // The wait ends only when both the dialog is shown and PET-1 appears under the new petWash
        // record, so the summary below has a pet to start a machine for.
        idleUntil(() -> "Registration Complete!".equals(title(dialog())) && WebServiceStandIn.user(APP, EMAIL).optJSONObject("petWash").optJSONObject("pets").has("PET-1"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pickItem(find(summary(tabs), R.id.listview_pet_wash_nayax_machines), "Start at NX-7001");
        find(screen(tabs, "PetWashMemberClubNayax"), R.id.button_activate_nayax_machine).performClick();
        idleUntil(() -> ((TextView) dialog().findViewById(R.id.nayax_transaction_status_description)).getText().toString().equals("Contacting Machine..."));
        JSONObject transaction = WebServiceStandIn.data.getJSONObject("nayaxTransactions").getJSONObject("NXT-1");
        // The transaction records the machine that was picked, the pet and the pet's plan. Compare
        // the Deluxe machine test, which checks the program id instead of the plan id.
        assertEquals("NX-7001 PET-1 PET-BASIC", transaction.getString("nayaxid") + " " + transaction.getString("petid") + " " + transaction.getString("planid"));
    }

    @Test
    public void withoutATypedCardTheCustomersDefaultSourcePays() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        // The customer has three saved cards, and the default is card_2, which is the second card
        // and not the first.
        WebServiceStandIn.user(APP, EMAIL).put("stripeCustomer", new JSONObject("{\"id\": \"cus_1\", \"default_source\": \"card_2\", \"sources\": {\"data\": ["
            + "{\"id\": \"card_1\", \"brand\": \"Visa\", \"last4\": \"4242\"}, {\"id\": \"card_2\", \"brand\": \"MasterCard\", \"last4\": \"4444\"},"
            + " {\"id\": \"card_3\", \"brand\": \"Visa\", \"last4\": \"1111\"}]}}"));
        PetWashCalls.setBillingPaid(true);
        Fragment f = addBilling(tabs, "Pet Wash Basic");
        // With no card typed, the payment label fills in from the default source: MasterCard
        // ending 4444, taken from card_2.
        idleUntil(() -> text(f, R.id.text_pet_wash_membership_payment_method).equals("MasterCard (**** 4444)"));
        find(f, R.id.button_pet_wash_member_club_register).performClick();
        idleUntil(() -> "Registration Complete!".equals(title(dialog())));
        // The subscribe request pays with the default source card_2, not with the first card in
        // the list.
        assertTrue(requests("stripesubscribecustomer").get(0).contains("\"source\":\"card_2\""));
    }

    @Test
    public void memberMovesTheirPetToAnotherPlan() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        Stripe.setTestToken("tok_mastercard");
        PetWashCalls.setBillingPaid(true);
        // updatePlan brings up the Change Plan list, and updateBilling picks Pet Wash Plus on it
        // and goes to the billing screen.
        Fragment f = updateBilling(tabs, updatePlan(tabs), "Pet Wash Plus");
        assertTrue(texts(f.getView()).contains("Pet Wash Plus\n$29.50 Per Month\n"));
        typeCard(f);
        find(f, R.id.text_stripe_card_widget_done).performClick();
        find(f, R.id.button_pet_wash_member_club_register).performClick();
        // A plan change ends with Update Complete! instead of Registration Complete!.
        idleUntil(() -> "Update Complete!".equals(title(dialog())));
        JSONObject member = WebServiceStandIn.user(APP, EMAIL).optJSONObject("petWash");
        idleUntil(() -> member.optJSONArray("orders").length() == 1 && "PET-PLUS".equals(member.optJSONObject("pets").optJSONObject("PET-1").optString("planId")));
        // The existing subscription sub_1 is moved to the new plan in place, alongside the pet's
        // planId.
        assertEquals("PET-PLUS", member.getJSONObject("subscriptions").getJSONObject("sub_1").getString("planId"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(texts(summary(tabs).getView()).contains("PET-1 - Pet Wash Plus\n"));
    }

    @Test
    public void onlyAnotherPlanCanBeChosenAndADeclinedUpdateLeavesThePetsPlan() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        Stripe.setTestToken("tok_visa");
        Fragment plans = updatePlan(tabs);
        assertTrue(texts(plans.getView()).contains("PET-1 - Pet Wash Basic\n"));
        // Picking the pet's current plan leaves Continue disabled, so only a different plan can go
        // on to billing.
        pickItem(find(plans, R.id.listview_pet_wash_membership_plans), "Pet Wash Basic");
        assertFalse(find(plans, R.id.button_pet_wash_update_plan_continue).isEnabled());
        Fragment f = updateBilling(tabs, plans, "Pet Wash Plus");
        Button register = find(f, R.id.button_pet_wash_member_club_register);
        typeCard(f);
        find(f, R.id.text_stripe_card_widget_done).performClick();
        register.performClick();
        // setBillingPaid is not called in this test, so the update's billing is declined even
        // though the card token is set.
        idleUntil(() -> "Your card was declined.".equals(message(dialog())) && register.isEnabled());
        assertEquals("Register", register.getText().toString());
        // With the billing declined, no request to save the pet's plan is sent, so PET-1 stays on
        // PET-BASIC.
        assertEquals(0, requests("savepetplan").size());
    }

    @Test
    public void activatingAPetWashMachineFollowsItsTransactionToTheEnd() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        Fragment f = nayax(tabs, "NX-7002");
        // The machine screen shows the Deluxe program's name twice.
        assertTrue(texts(f.getView()).contains("Pet Wash Deluxe\nPet Wash Deluxe\n"));
        Button activate = find(f, R.id.button_activate_nayax_machine);
        activate.performClick();
        // Activate is disabled as soon as it is clicked, before any answer arrives.
        assertFalse(activate.isEnabled());
        AlertDialog status = dialog();
        TextView text = status.findViewById(R.id.nayax_transaction_status_description);
        idleUntil(() -> text.getText().toString().equals("Contacting Machine..."));
        JSONObject transaction = WebServiceStandIn.data.getJSONObject("nayaxTransactions").getJSONObject("NXT-1");
        // This transaction carries the machine, the pet and the program id PW-DELUXE.
        assertEquals("NX-7002 PET-1 PW-DELUXE", transaction.getString("nayaxid") + " " + transaction.getString("petid") + " " + transaction.getString("programid"));
        // Each status change made on the server is picked up by the dialog's polling and shown as
        // new text. First comes the prompt to go to the machine, then the thank-you text and the
        // close button.
        machineReports(transaction, "AUTHORIZATION_RECEIVED");
        idleUntil(() -> text.getText().toString().startsWith("Please refer to the machine"));
        machineReports(transaction, "SALE_END_NOTIFICATION_RECEIVED");
        View close = status.findViewById(R.id.button_nayax_transaction_status_close);
        idleUntil(() -> close.getVisibility() == View.VISIBLE);
        assertTrue(text.getText().toString().startsWith("Thank you for stopping by today."));
        // The request count is taken once the last step is shown. It must still be the same after
        // two seconds of wall time and a looper drain.
        int polls = requests("nayax/gettransactionstatus").size();
        Thread.sleep(2000);
        idle();
        assertEquals("polling stops at the last step", polls, requests("nayax/gettransactionstatus").size());
        close.performClick();
        // Closing the finished dialog goes back to the summary.
        summary(tabs);
    }

    @Test
    public void aPetWhosePlanEndedIsRefusedAndClosingGoesBackToTheSummary() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        Fragment f = nayax(tabs, "NX-7001");
        // The subscription is cancelled on the server after the machine screen has opened, so the
        // screen itself does not know.
        synchronized (WebServiceStandIn.class) {
            WebServiceStandIn.user(APP, EMAIL).getJSONObject("petWash").getJSONObject("subscriptions").getJSONObject("sub_1").put("status", "cancelled");
        }
        find(f, R.id.button_activate_nayax_machine).performClick();
        AlertDialog status = dialog();
        View close = status.findViewById(R.id.button_nayax_transaction_status_close);
        idleUntil(() -> close.getVisibility() == View.VISIBLE);
        assertEquals("This pet has no active pet wash plan.", ((TextView) status.findViewById(R.id.nayax_transaction_status_description)).getText().toString());
        // The refusal comes without any transaction being created, and the spinner is hidden.
        assertEquals(View.GONE, status.findViewById(R.id.progress_spinner_nayax_transaction_status).getVisibility());
        assertFalse(WebServiceStandIn.data.has("nayaxTransactions") && WebServiceStandIn.data.getJSONObject("nayaxTransactions").length() > 0);
        close.performClick();
        // Back on the summary, the pet no longer counts, because its subscription is cancelled.
        assertEquals("No Pets", text(summary(tabs), R.id.text_pet_wash_member_club_info_message));
    }

    @Test
    public void whileTheStatusServiceFailsThePetWashDialogClosesToTryAgain() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        Fragment f = nayax(tabs, "NX-7001");
        // Once the status polling fails, the dialog offers close. Closing it stays on the same
        // machine screen with Activate enabled again.
        callsDown("nayax/gettransactionstatus");
        Button activate = find(f, R.id.button_activate_nayax_machine);
        activate.performClick();
        View close = dialog().findViewById(R.id.button_nayax_transaction_status_close);
        idleUntil(() -> close.getVisibility() == View.VISIBLE);
        close.performClick();
        assertTrue(displayed(tabs) == f && activate.isEnabled());
    }

    @Test
    public void dinerConfirmsTheirEmailAndCancelsTheirPlan() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", DINER);
        Fragment f = cancelPlan(tabs, "Coffee Club");
        Button cancel = find(f, R.id.button_food_drink_member_club_cancel_plan);
        assertTrue(texts(f.getView()).startsWith("Coffee Club\n"));
        assertEquals("Enter account email", text(f, R.id.text_food_drink_membership_email));
        assertFalse(cancel.isEnabled());
        find(f, R.id.img_chevron_food_drink_membership_email).performClick();
        // The typed email has spaces around it and different case, yet it passes the check. After
        // confirmation it is shown trimmed, with the typed case kept.
        enter(dialog(), R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, " Diner@Example.com ");
        // Even a matching email needs a yes on the confirmation dialog before it is set.
        assertEquals("Is This Email Correct?", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Diner@Example.com", text(f, R.id.text_food_drink_membership_email));
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        idleUntil(() -> "Cancellation Complete!".equals(title(dialog())));
        assertEquals("Your Coffee Club plan is now cancelled and billing has stopped.", message(dialog()));
        // The server marks FD-COFFEE as cancelled under this app and user.
        assertEquals("cancelled", WebServiceStandIn.data.getJSONObject("foodDrinkPlans").getJSONObject(APP).getJSONObject(DINER).getJSONObject("FD-COFFEE").getString("status"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Fragment plans = screen(tabs, "FoodDrinkMemberClub");
        // Back on the plan list, both plans are now cancelled. As the comment in the next test
        // notes, Smoothie Club was already cancelled.
        idleUntil(() -> texts(plans.getView()).contains("Coffee Club (cancelled)\nSmoothie Club (cancelled)\n"));
    }

    @Test
    public void signedInFromTheTabOnlyTheirEmailConfirmedWithYesUnlocksCancel() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", null);
        openTab(tabs, "FoodDrinkMemberClub");
        ViewGroup signIn = (ViewGroup) displayed(tabs).getView();
        ((EditText) signIn.getChildAt(2)).setText(DINER);
        signIn.getChildAt(3).performClick();
        // A cancelled plan has nothing to cancel.
        pickItem(find(screen(tabs, "FoodDrinkMemberClub"), R.id.listview_food_drink_plans), "Smoothie Club");
        // Picking a cancelled plan leaves the list screen where it is.
        assertTrue(displayed(tabs) instanceof FoodDrinkMemberClubFragment);
        Fragment f = cancelPlan(tabs, "Coffee Club");
        // Two emails are each refused with Oops: one incomplete, one complete but not the
        // account's. Each entry dialog is dismissed before the next try.
        for (String typed : new String[] {"diner@", "someone@example.com"}) {
            find(f, R.id.text_food_drink_membership_email).performClick();
            AlertDialog entry = dialog();
            enter(entry, R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, typed);
            assertEquals(typed, "Oops!", title(dialog()));
            entry.dismiss();
        }
        find(f, R.id.text_food_drink_membership_email).performClick();
        enter(dialog(), R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, DINER);
        // Answering no to the confirmation leaves the email unset, so Cancel stays disabled.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Enter account email", text(f, R.id.text_food_drink_membership_email));
        assertFalse(find(f, R.id.button_food_drink_member_club_cancel_plan).isEnabled());
    }

    @Test
    public void aPlanCancelledElsewhereShowsTheServerErrorAndTheButtonComesBack() throws Exception {
        Fragment f = cancelPlan(openTabs(APP, "north-1", DINER), "Coffee Club");
        // The plan is cancelled on the server after its screen has opened, so only the cancel
        // request finds out.
        synchronized (WebServiceStandIn.class) {
            WebServiceStandIn.data.getJSONObject("foodDrinkPlans").getJSONObject(APP).getJSONObject(DINER).getJSONObject("FD-COFFEE").put("status", "cancelled");
        }
        Button cancel = find(f, R.id.button_food_drink_member_club_cancel_plan);
        find(f, R.id.text_food_drink_membership_email).performClick();
        enter(dialog(), R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, DINER);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        cancel.performClick();
        // The server's error is shown, and the button is enabled again with its original label.
        idleUntil(() -> "Error".equals(title(dialog())) && cancel.isEnabled());
        assertEquals("This plan is already cancelled.", message(dialog()));
        assertEquals("Cancel My Plan", cancel.getText().toString());
    }

    // From the Pet Wash tab, as a user with no pet wash plan, through the plan choice to its billing screen.
    private static Fragment addBilling(TabsActivity tabs, String plan) throws Exception {
        openTab(tabs, "PetWashMemberClub");
        // Continue is enabled only after the tab's content refresh has finished, so clicking it
        // before then would do nothing.
        idleUntil(() -> find(displayed(tabs), R.id.button_pet_wash_member_club_continue).isEnabled());
        find(displayed(tabs), R.id.button_pet_wash_member_club_continue).performClick();
        pickItem(find(screen(tabs, "PetWashMemberClubSelectPlan"), R.id.listview_pet_wash_membership_plans), plan);
        return screen(tabs, "PetWashMemberClubAddBillingStripe");
    }

    // From the Pet Wash tab, as a member, through the summary's Change Plan.
    private static Fragment updatePlan(TabsActivity tabs) throws Exception {
        // Opening the tab as a member lands on the summary, where Change Plan is found.
        openTab(tabs, "PetWashMemberClub");
        find(summary(tabs), R.id.button_pet_wash_member_club_change_plan).performClick();
        return screen(tabs, "PetWashMemberClubUpdatePlan");
    }

    /**
     * Picks the plan on an already displayed plan-change list, then continues to the plan-change
     * billing screen. The continue click does nothing when the pet's current plan is picked.
     */
    private static Fragment updateBilling(TabsActivity tabs, Fragment plans, String plan) throws Exception {
        pickItem(find(plans, R.id.listview_pet_wash_membership_plans), plan);
        find(plans, R.id.button_pet_wash_update_plan_continue).performClick();
        return screen(tabs, "PetWashMemberClubUpdateBillingStripe");
    }

    // From the Pet Wash tab, as a member, through the summary's Start at that machine.
    private static Fragment nayax(TabsActivity tabs, String machineId) throws Exception {
        openTab(tabs, "PetWashMemberClub");
        // The summary labels each machine row as Start at plus the machine id, so picking by that
        // label opens that machine's screen.
        pickItem(find(summary(tabs), R.id.listview_pet_wash_nayax_machines), "Start at " + machineId);
        return screen(tabs, "PetWashMemberClubNayax");
    }

    // From the Food & Drink tab through that plan.
    private static Fragment cancelPlan(TabsActivity tabs, String plan) throws Exception {
        openTab(tabs, "FoodDrinkMemberClub");
        // Picking a cancelled plan does not move on, so this helper is only used with a plan that
        // is still active.
        pickItem(find(screen(tabs, "FoodDrinkMemberClub"), R.id.listview_food_drink_plans), plan);
        return screen(tabs, "FoodDrinkMemberClubCancelPlan");
    }

    // The summary once it lists the member's pets from the content it loads.
    private static Fragment summary(TabsActivity tabs) throws Exception {
        Fragment f = screen(tabs, "PetWashMemberClubSummary");
        // The info message reads Loading... until the pets are in. After that it may hold another
        // message, such as No Pets.
        idleUntil(() -> !text(f, R.id.text_pet_wash_member_club_info_message).equals("Loading..."));
        return f;
    }

    private static Fragment screen(final TabsActivity tabs, final String screen) throws Exception {
        // The screen is matched by the simple class name of the displayed fragment: for example,
        // PetWashMemberClubNayax waits for PetWashMemberClubNayaxFragment. The wait also needs the
        // fragment's view, because find() reads it straight away.
        idleUntil(() -> displayed(tabs).getClass().getSimpleName().equals(screen + "Fragment") && displayed(tabs).getView() != null);
        return displayed(tabs);
    }

    // The pet wash club as the server holds it for a member whose pet PET-1 is on the basic plan.
    private static void member(String email) throws Exception {
        // The whole petWash record is replaced: sub_1 is active on PET-BASIC, PET-1 is tied to
        // sub_1, and orders is empty. Tests then wait for the order count to reach 1.
        synchronized (WebServiceStandIn.class) {
            WebServiceStandIn.user(APP, email).put("petWash", new JSONObject("{\"subscriptions\": {\"sub_1\": {\"planId\": \"PET-BASIC\", \"status\": \"active\"}},"
                + " \"pets\": {\"PET-1\": {\"planId\": \"PET-BASIC\", \"stripeSubscriptionId\": \"sub_1\"}}, \"orders\": []}"));
        }
    }

    // The machine tells the Nayax server how the transaction goes on.
    private static void machineReports(JSONObject transaction, String step) throws Exception {
        synchronized (WebServiceStandIn.class) {
            // The status is written into the same transaction object the server keeps, so the
            // dialog's next status poll sees this step.
            transaction.put("status", step);
        }
    }

    private static void typeCard(Fragment f) {
        // The payment-method icon brings up the card widget. Its first three children are filled
        // in order: number, expiry and security code.
        find(f, R.id.img_select_payment_method).performClick();
        ViewGroup widget = find(f, R.id.card_input_widget);
        ((EditText) widget.getChildAt(0)).setText("4242 4242 4242 4242");
        ((EditText) widget.getChildAt(1)).setText("12/40");
        ((EditText) widget.getChildAt(2)).setText("123");
    }

    private static void enter(AlertDialog dialog, int input, int done, String text) {
        // The looper is drained first so the dialog's views exist. It is drained again after the
        // click so that any dialog or request the click starts has happened before the caller
        // checks.
        idle();
        ((EditText) dialog.findViewById(input)).setText(text);
        dialog.findViewById(done).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Fragment f, int id) {
        // The cast is unchecked, so asking for the wrong view type fails at the caller's
        // assignment. A fragment with no view throws here.
        return (T) f.getView().findViewById(id);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) find(f, id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // This returns the most recently shown dialog, which may be an earlier one if the last
        // click opened none.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // Gives null when there is no dialog yet, so waits that compare a literal against the
        // title keep polling instead of throwing.
        return (dialog == null) ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message(AlertDialog dialog) {
        // Gives an empty string when there is no dialog, so contains and equals checks inside
        // waits stay false instead of throwing.
        return (dialog == null) ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

}
