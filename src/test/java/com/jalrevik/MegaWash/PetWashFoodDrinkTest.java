package com.jalrevik.MegaWash;

import static com.jalrevik.MegaWash.AppTestSupport.displayed;
import static com.jalrevik.MegaWash.AppTestSupport.idle;
import static com.jalrevik.MegaWash.AppTestSupport.idleUntil;
import static com.jalrevik.MegaWash.AppTestSupport.openTab;
import static com.jalrevik.MegaWash.AppTestSupport.openTabs;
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
import android.widget.TextView;

import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.fragments.PetWashMemberClubFragment;
import com.jalrevik.MegaWash.standin.PetWashCalls;
import com.jalrevik.MegaWash.standin.WebServiceStandIn;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.stripe.android.Stripe;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// The pet wash member club (gate, subscribe, plan update, Nayax machine) and the food & drink plan cancel.
@RunWith(RobolectricTestRunner.class)
public class PetWashFoodDrinkTest {

    static final String APP = "megawash-north", EMAIL = "robin@example.com", DINER = "diner@example.com";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIn();
    }

    @Test
    public void signedOutUserSignsInFromThePetWashTabAndContinuesOnceContentIsFresh() throws Exception {
        final TabsActivity tabs = openTabs(APP, "north-1", null);
        openTab(tabs, "PetWashMemberClub");
        ViewGroup signIn = (ViewGroup) displayed(tabs).getView();
        assertTrue(texts(signIn).startsWith("Your Membership Awaits"));
        ((EditText) signIn.getChildAt(2)).setText(EMAIL);
        signIn.getChildAt(3).performClick();
        idleUntil(() -> displayed(tabs) instanceof PetWashMemberClubFragment && find(displayed(tabs), R.id.button_pet_wash_member_club_continue).isEnabled());
        assertTrue(texts(displayed(tabs).getView()).contains("Pet Wash Member Club\nJoin the Pet Wash Member Club and wash your pet"));
        find(displayed(tabs), R.id.button_pet_wash_member_club_continue).performClick();
        assertTrue(logged("No Screen for Fragment ID [PetWashMemberClubSelectPlan]"));
    }

    @Test
    public void aPlanBoughtSinceTheContentLoadedIsFoundByTheRefresh() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        openTab(tabs, "PetWashMemberClub");
        View continueButton = find(displayed(tabs), R.id.button_pet_wash_member_club_continue);
        idleUntil(() -> logged("No Screen for Fragment ID [PetWashMemberClubSummary]"));
        assertFalse(continueButton.isEnabled());
    }

    @Test
    public void memberSubscribesWithCardAndCodesThenThePetWashTabGoesToTheSummary() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        Stripe.setTestToken("tok_visa");
        PetWashCalls.setBillingPaid(true);
        Fragment f = addBilling(tabs, "PET-PLUS", "Pet Wash Plus", "29.50");
        Button register = find(f, R.id.button_pet_wash_member_club_register);
        assertTrue(texts(f.getView()).contains("Pet Wash Plus\n$29.50 Per Month\n"));
        assertEquals("Please select a card", text(f, R.id.text_pet_wash_membership_payment_method));
        assertFalse(register.isEnabled());

        find(f, R.id.text_referral_code_value).performClick();
        enter(dialog(), R.id.input_referral_code, R.id.button_referral_code_done, "anna-paws");
        idleUntil(() -> text(f, R.id.text_referral_code_value).equals("anna-paws"));
        find(f, R.id.text_coupon_code_value).performClick();
        enter(dialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "PAWS5");
        idleUntil(() -> text(f, R.id.text_coupon_code_value).equals("PAWS5"));
        typeCard(f);
        assertEquals("Save Card", text(f, R.id.text_stripe_card_widget_done));
        find(f, R.id.text_stripe_card_widget_done).performClick();
        assertEquals("Visa (**** 4242)", text(f, R.id.text_pet_wash_membership_payment_method));

        register.performClick();
        idleUntil(() -> "Registration Complete!".equals(title(dialog())));
        assertTrue(message(dialog()).contains("you are now subscribed to Pet Wash Plus."));
        JSONObject member = WebServiceStandIn.user(APP, EMAIL).optJSONObject("petWash");
        JSONObject coupon = WebServiceStandIn.data.getJSONObject("petWash").getJSONObject(APP).getJSONObject("couponCodes").getJSONObject("PAWS5");
        idleUntil(() -> member.optJSONArray("orders").length() == 1 && "PET-PLUS".equals(member.optJSONObject("pets").optJSONObject("PET-1").optString("planId"))
            && "ANNA-PAWS".equals(member.optString("referredBy")) && coupon.optJSONArray("usedBy").length() == 1
            && "Y".equals(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased")));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(logged("No Screen for Fragment ID [PetWashMemberClubSummary]"));

        ShadowLog.clear();
        openTab(tabs, "PetWashMemberClub");
        assertTrue(logged("No Screen for Fragment ID [PetWashMemberClubSummary]"));
    }

    @Test
    public void referralAndCouponCodesAreCheckedBeforeTheyAreKept() throws Exception {
        Fragment f = addBilling(openTabs(APP, "north-1", EMAIL), "PET-BASIC", "Pet Wash Basic", "19.00");
        find(f, R.id.text_referral_code_value).performClick();
        enter(dialog(), R.id.input_referral_code, R.id.button_referral_code_done, "   ");
        assertEquals("Oops!", title(dialog()));
        assertEquals(0, requests("validatereferralcode").size());

        find(f, R.id.img_enter_referral_code).performClick();
        enter(dialog(), R.id.input_referral_code, R.id.button_referral_code_done, "NOPE");
        idleUntil(() -> "Error".equals(title(dialog())));
        assertEquals("The referral code NOPE is not valid.", message(dialog()));

        find(f, R.id.img_enter_coupon_code).performClick();
        enter(dialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "WASHDAY");
        idleUntil(() -> "Error".equals(title(dialog())));
        assertEquals("The coupon code WASHDAY is not valid.", message(dialog()));
        assertEquals("Enter to save", text(f, R.id.text_referral_code_value));
        assertEquals("Enter to save", text(f, R.id.text_coupon_code_value));
    }

    @Test
    public void declinedCardsLeaveNoPlanAndRegisterCanBeTriedAgain() throws Exception {
        Fragment f = addBilling(openTabs(APP, "north-1", EMAIL), "PET-BASIC", "Pet Wash Basic", "19.00");
        Button register = find(f, R.id.button_pet_wash_member_club_register);
        typeCard(f);
        find(f, R.id.text_stripe_card_widget_done).performClick();
        register.performClick();
        idleUntil(() -> message(dialog()).contains("Your card was declined"));
        assertEquals(0, requests("stripesubscribecustomer").size());
        assertTrue(register.isEnabled());

        // Stripe takes the card now, but the subscription's billing is still declined.
        Stripe.setTestToken("tok_visa");
        register.performClick();
        idleUntil(() -> "Your card was declined.".equals(message(dialog())) && register.isEnabled());
        assertEquals("Register", register.getText().toString());
        assertNull(WebServiceStandIn.user(APP, EMAIL).optJSONObject("petWash"));
        assertEquals(0, requests("savesubscriptiondetails").size());
    }

    @Test
    public void withoutATypedCardTheCustomersDefaultSourcePays() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        WebServiceStandIn.user(APP, EMAIL).put("stripeCustomer", new JSONObject("{\"id\": \"cus_1\", \"default_source\": \"card_2\", \"sources\": {\"data\": ["
            + "{\"id\": \"card_1\", \"brand\": \"Visa\", \"last4\": \"4242\"}, {\"id\": \"card_2\", \"brand\": \"MasterCard\", \"last4\": \"4444\"},"
            + " {\"id\": \"card_3\", \"brand\": \"Visa\", \"last4\": \"1111\"}]}}"));
        PetWashCalls.setBillingPaid(true);
        Fragment f = addBilling(tabs, "PET-BASIC", "Pet Wash Basic", "19.00");
        idleUntil(() -> text(f, R.id.text_pet_wash_membership_payment_method).equals("MasterCard (**** 4444)"));
        find(f, R.id.button_pet_wash_member_club_register).performClick();
        idleUntil(() -> "Registration Complete!".equals(title(dialog())));
        assertTrue(requests("stripesubscribecustomer").get(0).contains("\"source\":\"card_2\""));
    }

    @Test
    public void memberMovesTheirPetToAnotherPlan() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        Stripe.setTestToken("tok_mastercard");
        PetWashCalls.setBillingPaid(true);
        Fragment f = updateBilling(tabs, "PET-PLUS", "Pet Wash Plus");
        assertTrue(texts(f.getView()).contains("Pet Wash Plus\n$29.50 Per Month\n"));
        typeCard(f);
        find(f, R.id.text_stripe_card_widget_done).performClick();
        find(f, R.id.button_pet_wash_member_club_register).performClick();
        idleUntil(() -> "Update Complete!".equals(title(dialog())));
        JSONObject member = WebServiceStandIn.user(APP, EMAIL).optJSONObject("petWash");
        idleUntil(() -> member.optJSONArray("orders").length() == 1 && "PET-PLUS".equals(member.optJSONObject("pets").optJSONObject("PET-1").optString("planId")));
        assertEquals("PET-PLUS", member.getJSONObject("subscriptions").getJSONObject("sub_1").getString("planId"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(logged("No Screen for Fragment ID [PetWashMemberClubSummary]"));
    }

    @Test
    public void updatingToTheCurrentPlanIsRefusedAndRegisterComesBack() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        Stripe.setTestToken("tok_visa");
        PetWashCalls.setBillingPaid(true);
        Fragment f = updateBilling(tabs, "PET-BASIC", "Pet Wash Basic");
        Button register = find(f, R.id.button_pet_wash_member_club_register);
        typeCard(f);
        find(f, R.id.text_stripe_card_widget_done).performClick();
        register.performClick();
        idleUntil(() -> "You are already subscribed to this plan.".equals(message(dialog())) && register.isEnabled());
        assertEquals("Register", register.getText().toString());
        assertEquals(0, requests("savepetplan").size());
    }

    @Test
    public void activatingAPetWashMachineFollowsItsTransactionToTheEnd() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        Fragment f = nayax(tabs, "NX-7002");
        assertTrue(texts(f.getView()).contains("Pet Wash Deluxe\nPet Wash Deluxe\n"));
        Button activate = find(f, R.id.button_activate_nayax_machine);
        activate.performClick();
        assertFalse(activate.isEnabled());
        AlertDialog status = dialog();
        TextView text = status.findViewById(R.id.nayax_transaction_status_description);
        idleUntil(() -> text.getText().toString().equals("Contacting Machine..."));
        JSONObject transaction = WebServiceStandIn.data.getJSONObject("nayaxTransactions").getJSONObject("NXT-1");
        assertEquals("NX-7002 PET-1 PW-DELUXE", transaction.getString("nayaxid") + " " + transaction.getString("petid") + " " + transaction.getString("programid"));
        machineReports(transaction, "AUTHORIZATION_RECEIVED");
        idleUntil(() -> text.getText().toString().startsWith("Please refer to the machine"));
        machineReports(transaction, "SALE_END_NOTIFICATION_RECEIVED");
        View close = status.findViewById(R.id.button_nayax_transaction_status_close);
        idleUntil(() -> close.getVisibility() == View.VISIBLE);
        assertTrue(text.getText().toString().startsWith("Thank you for stopping by today."));
        int polls = requests("nayax/gettransactionstatus").size();
        Thread.sleep(2000);
        idle();
        assertEquals("polling stops at the last step", polls, requests("nayax/gettransactionstatus").size());
        close.performClick();
        idle();
        assertTrue(logged("No Screen for Fragment ID [PetWashMemberClubSummary]"));
    }

    @Test
    public void aMachineOfAnotherLocationIsRefusedAndClosingLeavesTheScreen() throws Exception {
        TabsActivity tabs = openTabs(APP, "north-1", EMAIL);
        member(EMAIL);
        find(nayax(tabs, "NX-7101"), R.id.button_activate_nayax_machine).performClick();
        AlertDialog status = dialog();
        View close = status.findViewById(R.id.button_nayax_transaction_status_close);
        idleUntil(() -> close.getVisibility() == View.VISIBLE);
        assertEquals("This machine is not available at this location.", ((TextView) status.findViewById(R.id.nayax_transaction_status_description)).getText().toString());
        assertEquals(View.GONE, status.findViewById(R.id.progress_spinner_nayax_transaction_status).getVisibility());
        assertFalse(WebServiceStandIn.data.has("nayaxTransactions") && WebServiceStandIn.data.getJSONObject("nayaxTransactions").length() > 0);
        close.performClick();
        idle();
        assertTrue(logged("No Screen for Fragment ID [PetWashMemberClubSummary]"));
    }

    @Test
    public void dinerConfirmsTheirEmailAndCancelsTheirPlan() throws Exception {
        Fragment f = cancelPlan(openTabs(APP, "north-1", DINER), "FD-COFFEE", "FDP-101");
        Button cancel = find(f, R.id.button_food_drink_member_club_cancel_plan);
        assertTrue(texts(f.getView()).startsWith("Coffee Club\n"));
        assertEquals("Enter account email", text(f, R.id.text_food_drink_membership_email));
        assertFalse(cancel.isEnabled());
        find(f, R.id.img_chevron_food_drink_membership_email).performClick();
        enter(dialog(), R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, " Diner@Example.com ");
        assertEquals("Is This Email Correct?", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Diner@Example.com", text(f, R.id.text_food_drink_membership_email));
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        idleUntil(() -> "Cancellation Complete!".equals(title(dialog())));
        assertEquals("Your Coffee Club plan is now cancelled and billing has stopped.", message(dialog()));
        assertEquals("cancelled", WebServiceStandIn.data.getJSONObject("foodDrinkPlans").getJSONObject(APP).getJSONObject(DINER).getJSONObject("FD-COFFEE").getString("status"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(logged("No Screen for Fragment ID [FoodDrinkMemberClub]"));
    }

    @Test
    public void onlyTheSignedInEmailConfirmedWithYesUnlocksCancel() throws Exception {
        Fragment f = cancelPlan(openTabs(APP, "north-1", DINER), "FD-COFFEE", "FDP-101");
        for (String typed : new String[] {"diner@", "someone@example.com"}) {
            find(f, R.id.text_food_drink_membership_email).performClick();
            AlertDialog entry = dialog();
            enter(entry, R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, typed);
            assertEquals(typed, "Oops!", title(dialog()));
            entry.dismiss();
        }
        find(f, R.id.text_food_drink_membership_email).performClick();
        enter(dialog(), R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, DINER);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Enter account email", text(f, R.id.text_food_drink_membership_email));
        assertFalse(find(f, R.id.button_food_drink_member_club_cancel_plan).isEnabled());
    }

    @Test
    public void aPlanAlreadyCancelledShowsTheServerErrorAndTheButtonComesBack() throws Exception {
        Fragment f = cancelPlan(openTabs(APP, "north-1", DINER), "FD-SMOOTHIE", "FDP-102");
        Button cancel = find(f, R.id.button_food_drink_member_club_cancel_plan);
        find(f, R.id.text_food_drink_membership_email).performClick();
        enter(dialog(), R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, DINER);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        cancel.performClick();
        idleUntil(() -> "Error".equals(title(dialog())) && cancel.isEnabled());
        assertEquals("This plan is already cancelled.", message(dialog()));
        assertEquals("Cancel My Plan", cancel.getText().toString());
    }

    // Screens whose screen before is not in this project, opened as it would open them.
    private static Fragment addBilling(TabsActivity tabs, String planId, String name, String price) throws Exception {
        return show(tabs, "PetWashMemberClubAddBillingStripe", "KEY_SELECTED_PLAN_ID", planId, "KEY_SELECTED_PLAN_NAME", name, "KEY_SELECTED_PLAN_MONTHLY_PRICE", price);
    }

    private static Fragment updateBilling(TabsActivity tabs, String planId, String name) throws Exception {
        return show(tabs, "PetWashMemberClubUpdateBillingStripe", "KEY_SELECTED_PLAN_ID", planId, "KEY_SELECTED_PLAN_NAME", name, "KEY_SELECTED_PLAN_MONTHLY_PRICE", "29.50", "KEY_PET_ID", "PET-1");
    }

    private static Fragment nayax(TabsActivity tabs, String machineId) throws Exception {
        return show(tabs, "PetWashMemberClubNayax", "KEY_SELECTED_PROGRAM_NAME", "Pet Wash Deluxe", "KEY_SELECTED_PROGRAM_PRICE", "0.00", "KEY_NAYAX_MACHINE_ID", machineId,
            "KEY_SELECTED_PROGRAM_ID", "PW-DELUXE", "KEY_SELECTED_PLAN_ID", "PET-BASIC", "KEY_PET_ID", "PET-1");
    }

    private static Fragment cancelPlan(TabsActivity tabs, String planId, String foodDrinkPlanId) throws Exception {
        return show(tabs, "FoodDrinkMemberClubCancelPlan", "KEY_FOOD_DRINK_CLUB_PLAN_NAME", planId.equals("FD-COFFEE") ? "Coffee Club" : "Smoothie Club", "KEY_PREVIOUS_TOOLBAR_TITLE", "Food & Drink",
            "KEY_FOOD_DRINK_CLUB_PLAN_ID", planId, "KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID", foodDrinkPlanId);
    }

    private static Fragment show(final TabsActivity tabs, final String screen, String... params) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.put("com.jalrevik.MegaWash." + params[i], params[i + 1]);
        tabs.displayFragment(screen, "", false, map);
        idleUntil(() -> displayed(tabs).getClass().getSimpleName().equals(screen + "Fragment") && displayed(tabs).getView() != null);
        return displayed(tabs);
    }

    // The pet wash club as the server holds it for a member whose pet PET-1 is on the basic plan.
    private static void member(String email) throws Exception {
        synchronized (WebServiceStandIn.class) {
            WebServiceStandIn.user(APP, email).put("petWash", new JSONObject("{\"subscriptions\": {\"sub_1\": {\"planId\": \"PET-BASIC\", \"status\": \"active\"}},"
                + " \"pets\": {\"PET-1\": {\"planId\": \"PET-BASIC\", \"stripeSubscriptionId\": \"sub_1\"}}, \"orders\": []}"));
        }
    }

    // The machine tells the Nayax server how the transaction goes on.
    private static void machineReports(JSONObject transaction, String step) throws Exception {
        synchronized (WebServiceStandIn.class) {
            transaction.put("status", step);
        }
    }

    private static void typeCard(Fragment f) {
        find(f, R.id.img_select_payment_method).performClick();
        ViewGroup widget = find(f, R.id.card_input_widget);
        ((EditText) widget.getChildAt(0)).setText("4242 4242 4242 4242");
        ((EditText) widget.getChildAt(1)).setText("12/40");
        ((EditText) widget.getChildAt(2)).setText("123");
    }

    private static void enter(AlertDialog dialog, int input, int done, String text) {
        idle();
        ((EditText) dialog.findViewById(input)).setText(text);
        dialog.findViewById(done).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Fragment f, int id) {
        return (T) f.getView().findViewById(id);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) find(f, id)).getText().toString();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return (dialog == null) ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message(AlertDialog dialog) {
        return (dialog == null) ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

}
