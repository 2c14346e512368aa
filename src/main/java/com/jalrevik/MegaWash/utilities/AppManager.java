/*
 * Serves as the app's Application object. It holds the downloaded content JSON, one Volley request
 * queue, a URL-keyed bitmap cache, a text-to-speech engine and a static English and Italian string
 * table. onCreate publishes the instance through getInstance, creates the queue and installs the
 * push handlers. It also stores the push ids in the shared preferences file and posts them to the
 * server once a device ID is stored there. Most helpers read that preferences file or appContent;
 * the styling, currency, credit-prompt and preload helpers need appContent loaded first. The rest
 * format relative dates, convert units and colors, blur bitmaps, and encode cart options and
 * extras as delimited strings.
 */
package com.jalrevik.MegaWash.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android creates one instance of this class per process, before any activity starts. onCreate
 * stores it in the static field that getInstance returns, so code that has no Context can still
 * reach the shared state. The public fields are plain mutable state open to any class. Of them,
 * only bitmapCache is a concurrent map; none of the others is guarded by a lock. Every helper that
 * reads preferences uses the same file name, so values written by one method are visible to the
 * others.
 */
public class AppManager extends Application {

    //
    // App Content Variables
    //

    public String getAppId() {
        // The app chosen on the network summary, stored when the user starts washing.
        return getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalrevik.MegaWash.KEY_APP_ID", "");
    }

    /**
     * Parsed content JSON, null until something assigns it. Methods here read its "styles", "app",
     * "balance" and "locations" members. getLocalizedString, getStripePublishableKey and
     * getFavoriteLocationName test it for null first. sendDebugMessage,
     * checkDisplayDownloadCreditPrompt, getCurrencySymbol, the configure helpers and preloadImages
     * dereference it directly, so it must be set before any of them runs.
     */
    public JSONObject appContent = null;
    public JSONObject networkAppContent = null;
    public JSONArray menuItems = null;
    // Cache the push notification history.
    public JSONArray pushNotificationHistory = null;
    // Cached Stripe customer.
    public JSONObject stripeCustomer = null;
    // Cached Moneris customer.
    public JSONObject monerisCustomer = null;
    // Http Queue for Web Service Calls
    public RequestQueue httpRequestQueue = null;
    // Debit or Credit Card for Payment
    public Card creditDebitCard = null;
    // Shopping Cart Items
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();
    // Text to Speech
    public TextToSpeech textToSpeech = null;
    /**
     * Turns true only when the engine's init callback reports SUCCESS. speakText silently drops
     * text while this is false, and nothing in this class sets it back to false once it is true.
     */
    private boolean textToSpeechReady = false;
    // Set when a push notification is opened.
    public boolean openedPushNotification = false;
    // Save bitmaps in memory cache.
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();
    // Localized strings.
    private static Map<String, Map<String, String>> localizedStrings;

    //
    // Initialize Static Variables
    //

    static {

        // The outer key is a string constant such as com.jalrevik.MegaWash.STRING_WELCOME, and the
        // inner map goes from language code to display text. The table is filled once, when the
        // class is initialized. After that it is only read, and only by getLocalizedString, since
        // the field is private.
        localizedStrings = new HashMap<>();

        // Static initialization runs once per process, when the class is first loaded. That
        // happens before the Application constructor and onCreate run, so this log line always
        // appears ahead of the onCreate log.
        Log.i("INFO", "Inside Static Initializer for App Manager");

        localizedStrings = new HashMap<>();

        // Welcome
        Map<String, String> welcome = new HashMap<>();
        // Each entry in this block puts exactly two values, one for "en" and one for "it".
        // getLocalizedString does no fallback between languages. Supporting another language code
        // therefore needs a put for that code in every entry, or lookups in that language return
        // null.
        welcome.put("en", "Welcome");
        welcome.put("it", "Benvenuto");
        // This key string is what callers pass to getLocalizedString, and it must match character
        // for character. A constant not present in this map gives a null inner map, and the lookup
        // then throws NullPointerException when it calls get on it.
        localizedStrings.put("com.jalrevik.MegaWash.STRING_WELCOME", welcome);

        // "Ready to experience" (line 1)
        Map<String, String> welcomeFragmentGreetingLine1 = new HashMap<>();
        // The greeting is split over two keys, LINE_1 here and LINE_2 below, so each half can be
        // displayed on its own. Read in order, the two en halves form a single question.
        welcomeFragmentGreetingLine1.put("en", "Ready to experience the");
        welcomeFragmentGreetingLine1.put("it", "Pronto a sperimentare");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", welcomeFragmentGreetingLine1);

        // "future of car washing?" (line 2)
        Map<String, String> welcomeFragmentGreetingLine2 = new HashMap<>();
        welcomeFragmentGreetingLine2.put("en", "future of car washing?");
        welcomeFragmentGreetingLine2.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", welcomeFragmentGreetingLine2);

        // "Get Started"
        Map<String, String> welcomeFragmentGetStarted = new HashMap<>();
        welcomeFragmentGetStarted.put("en", "Get Started");
        welcomeFragmentGetStarted.put("it", "Iniziamo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_WELCOME_FRAGMENT_GET_STARTED", welcomeFragmentGetStarted);

        // "Location Verification"
        Map<String, String> requestLocationFragmentPageTitle = new HashMap<>();
        requestLocationFragmentPageTitle.put("en", "Location Verification");
        requestLocationFragmentPageTitle.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", requestLocationFragmentPageTitle);

        // "In order to activate some of our..."
        Map<String, String> requestLocationFragmentPageDescription = new HashMap<>();
        // The en text embeds "\n" to force three lines.
        requestLocationFragmentPageDescription.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        // The it text has no line breaks, so its wrapping is left to whatever widget displays it.
        // Adding "\n" here would change its layout independently of the en text.
        requestLocationFragmentPageDescription.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", requestLocationFragmentPageDescription);

        // "No Thanks"
        Map<String, String> requestLocationFragmentButtonNo = new HashMap<>();
        requestLocationFragmentButtonNo.put("en", "No Thanks");
        requestLocationFragmentButtonNo.put("it", "No Grazie");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", requestLocationFragmentButtonNo);

        // "Yes, Confirm My Location"
        Map<String, String> requestLocationFragmentButtonYes = new HashMap<>();
        requestLocationFragmentButtonYes.put("en", "Yes, Confirm My Location");
        requestLocationFragmentButtonYes.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", requestLocationFragmentButtonYes);

        // "Wallet Balance"
        Map<String, String> homeDashboardFragmentWalletBalance = new HashMap<>();
        homeDashboardFragmentWalletBalance.put("en", "Wallet Balance");
        homeDashboardFragmentWalletBalance.put("it", "Saldo Disponibile");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", homeDashboardFragmentWalletBalance);

        // "Reward Points"
        Map<String, String> homeDashboardFragmentRewardPoints = new HashMap<>();
        homeDashboardFragmentRewardPoints.put("en", "Reward Points");
        homeDashboardFragmentRewardPoints.put("it", "Punti Premio");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", homeDashboardFragmentRewardPoints);

        // "Welcome"
        Map<String, String> homeDashboardFragmentWelcome = new HashMap<>();
        homeDashboardFragmentWelcome.put("en", "Welcome");
        homeDashboardFragmentWelcome.put("it", "Benvenuto");
        // This has the same en and it text as STRING_WELCOME but is stored under its own key.
        // Editing one entry leaves the others with the same wording unchanged, which holds for
        // every repeated label in this block.
        localizedStrings.put("com.jalrevik.MegaWash.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", homeDashboardFragmentWelcome);

        // "More" (menu item)
        Map<String, String> menuItemMore = new HashMap<>();
        menuItemMore.put("en", "More");
        menuItemMore.put("it", "Altro");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_MENU_ITEM_MORE", menuItemMore);

        // "Member Summary"
        Map<String, String> carWashMemberClubSummaryFragmentTitle = new HashMap<>();
        carWashMemberClubSummaryFragmentTitle.put("en", "Member Summary");
        carWashMemberClubSummaryFragmentTitle.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", carWashMemberClubSummaryFragmentTitle);

        // "Vehicle and Plan"
        Map<String, String> carWashMemberClubSummaryFragmentVehiclePlanTitle = new HashMap<>();
        carWashMemberClubSummaryFragmentVehiclePlanTitle.put("en", "Vehicle and Plan");
        carWashMemberClubSummaryFragmentVehiclePlanTitle.put("it", "Veicolo e Piano");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", carWashMemberClubSummaryFragmentVehiclePlanTitle);

        // "Your membership summary"
        Map<String, String> carWashMemberClubSummaryFragmentOverview = new HashMap<>();
        carWashMemberClubSummaryFragmentOverview.put("en", "Your membership summary");
        carWashMemberClubSummaryFragmentOverview.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", carWashMemberClubSummaryFragmentOverview);

        // "Welcome"
        Map<String, String> carWashMemberClubSummaryFragmentWelcome = new HashMap<>();
        carWashMemberClubSummaryFragmentWelcome.put("en", "Welcome");
        carWashMemberClubSummaryFragmentWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", carWashMemberClubSummaryFragmentWelcome);

        // "Change Plan"
        Map<String, String> carWashMemberClubSummaryFragmentChangePlan = new HashMap<>();
        carWashMemberClubSummaryFragmentChangePlan.put("en", "Change Plan");
        carWashMemberClubSummaryFragmentChangePlan.put("it", "Cambia Piano");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", carWashMemberClubSummaryFragmentChangePlan);

        // "License Plate Scanning"
        Map<String, String> carWashLprInstructionsFragmentTitle = new HashMap<>();
        carWashLprInstructionsFragmentTitle.put("en", "License Plate Scanning");
        carWashLprInstructionsFragmentTitle.put("it", "Scansione Targa");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", carWashLprInstructionsFragmentTitle);

        // "Welcome"
        Map<String, String> carWashLprInstructionsFragmentWelcome = new HashMap<>();
        carWashLprInstructionsFragmentWelcome.put("en", "Welcome");
        carWashLprInstructionsFragmentWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", carWashLprInstructionsFragmentWelcome);

        // "Update Plan"
        Map<String, String> carWashMemberClubSummaryFragmentUpdatePlan = new HashMap<>();
        carWashMemberClubSummaryFragmentUpdatePlan.put("en", "Update Plan");
        carWashMemberClubSummaryFragmentUpdatePlan.put("it", "Aggiorna Piano");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", carWashMemberClubSummaryFragmentUpdatePlan);

        // "Cancel Plan"
        Map<String, String> carWashMemberClubUpdatePlanFragmentCancelPlan = new HashMap<>();
        // Both languages embed a newline, so this label splits into two lines in either language.
        carWashMemberClubUpdatePlanFragmentCancelPlan.put("en", "Cancel\nPlan");
        carWashMemberClubUpdatePlanFragmentCancelPlan.put("it", "Cancella\nPiano");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", carWashMemberClubUpdatePlanFragmentCancelPlan);

        // "Continue"
        Map<String, String> carWashMemberClubUpdatePlanFragmentContinue = new HashMap<>();
        carWashMemberClubUpdatePlanFragmentContinue.put("en", "Continue");
        carWashMemberClubUpdatePlanFragmentContinue.put("it", "Continua");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", carWashMemberClubUpdatePlanFragmentContinue);

        // "Cancel Plan"
        Map<String, String> carWashMemberClubCancelPlanFragmentCancelPlan = new HashMap<>();
        // This is a single-line variant under a different key from the two-line
        // UPDATE_PLAN_FRAGMENT_CANCEL_PLAN entry above; callers pick the layout by picking the
        // key.
        carWashMemberClubCancelPlanFragmentCancelPlan.put("en", "Cancel Plan");
        carWashMemberClubCancelPlanFragmentCancelPlan.put("it", "Cancella Piano");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", carWashMemberClubCancelPlanFragmentCancelPlan);

        // "EMAIL"
        Map<String, String> carWashMemberClubCancelPlanFragmentEmail = new HashMap<>();
        // The en and it values are identical, but both are still stored. getLocalizedString looks
        // up by the exact language code, so omitting the "it" put would return null for Italian.
        carWashMemberClubCancelPlanFragmentEmail.put("en", "EMAIL");
        carWashMemberClubCancelPlanFragmentEmail.put("it", "EMAIL");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", carWashMemberClubCancelPlanFragmentEmail);

        // "VEHICLE"
        Map<String, String> carWashMemberClubCancelPlanFragmentVehicle = new HashMap<>();
        carWashMemberClubCancelPlanFragmentVehicle.put("en", "VEHICLE");
        carWashMemberClubCancelPlanFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", carWashMemberClubCancelPlanFragmentVehicle);

        // "PLAN"
        Map<String, String> carWashMemberClubCancelPlanFragmentPlan = new HashMap<>();
        carWashMemberClubCancelPlanFragmentPlan.put("en", "PLAN");
        carWashMemberClubCancelPlanFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", carWashMemberClubCancelPlanFragmentPlan);

        // "Cancel My Plan"
        Map<String, String> carWashMemberClubCancelPlanFragmentButton = new HashMap<>();
        carWashMemberClubCancelPlanFragmentButton.put("en", "Cancel My Plan");
        carWashMemberClubCancelPlanFragmentButton.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", carWashMemberClubCancelPlanFragmentButton);

        // "We are sorry to see you go!..."
        Map<String, String> carWashMemberClubCancelPlanFragmentCancellationOverview = new HashMap<>();
        // "\n\n" leaves an empty line between the opening sentence and the instructions. The it
        // version breaks its lines at different points from the en version.
        carWashMemberClubCancelPlanFragmentCancellationOverview.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        carWashMemberClubCancelPlanFragmentCancellationOverview.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", carWashMemberClubCancelPlanFragmentCancellationOverview);

        // "Update Billing"
        Map<String, String> carWashMemberClubUpdatePlanFragmentUpdateBilling = new HashMap<>();
        carWashMemberClubUpdatePlanFragmentUpdateBilling.put("en", "Update Billing");
        carWashMemberClubUpdatePlanFragmentUpdateBilling.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", carWashMemberClubUpdatePlanFragmentUpdateBilling);

        // "Update Plan"
        Map<String, String> carWashMemberClubUpdateBillingFragmentRegister = new HashMap<>();
        carWashMemberClubUpdateBillingFragmentRegister.put("en", "Update Plan");
        carWashMemberClubUpdateBillingFragmentRegister.put("it", "Registra");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", carWashMemberClubUpdateBillingFragmentRegister);

        // "Ready to get cleaning?..."
        Map<String, String> carWashMemberClubUpdateBillingFragmentPaymentOverview = new HashMap<>();
        // This is the same wording as the ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW entry further
        // down. The two are independent keys, so changing one does not change the other.
        carWashMemberClubUpdateBillingFragmentPaymentOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        carWashMemberClubUpdateBillingFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", carWashMemberClubUpdateBillingFragmentPaymentOverview);

        // "CARD"
        Map<String, String> carWashMemberClubUpdateBillingFragmentCard = new HashMap<>();
        carWashMemberClubUpdateBillingFragmentCard.put("en", "CARD");
        carWashMemberClubUpdateBillingFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", carWashMemberClubUpdateBillingFragmentCard);

        // "VEHICLE"
        Map<String, String> carWashMemberClubUpdateBillingFragmentVehicle = new HashMap<>();
        carWashMemberClubUpdateBillingFragmentVehicle.put("en", "VEHICLE");
        carWashMemberClubUpdateBillingFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", carWashMemberClubUpdateBillingFragmentVehicle);

        // "PLAN"
        Map<String, String> carWashMemberClubUpdateBillingFragmentPlan = new HashMap<>();
        carWashMemberClubUpdateBillingFragmentPlan.put("en", "PLAN");
        carWashMemberClubUpdateBillingFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", carWashMemberClubUpdateBillingFragmentPlan);

        // "TOTAL"
        Map<String, String> carWashMemberClubUpdateBillingFragmentTotal = new HashMap<>();
        carWashMemberClubUpdateBillingFragmentTotal.put("en", "TOTAL");
        carWashMemberClubUpdateBillingFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", carWashMemberClubUpdateBillingFragmentTotal);

        // "Select reload amount above"
        Map<String, String> balanceStripeFragmentSelectReload = new HashMap<>();
        balanceStripeFragmentSelectReload.put("en", "Select reload amount above");
        balanceStripeFragmentSelectReload.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", balanceStripeFragmentSelectReload);

        // "Want to add value to your card?..."
        Map<String, String> balanceStripeFragmentCallToAction = new HashMap<>();
        balanceStripeFragmentCallToAction.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        balanceStripeFragmentCallToAction.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", balanceStripeFragmentCallToAction);

        // "Select your wash type below"
        Map<String, String> carWashServicesSelectProgramFragmentQuestion = new HashMap<>();
        carWashServicesSelectProgramFragmentQuestion.put("en", "Select your wash type below");
        carWashServicesSelectProgramFragmentQuestion.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", carWashServicesSelectProgramFragmentQuestion);

        // "My Reward Points"
        Map<String, String> loyaltyPointsFragmentTitle = new HashMap<>();
        loyaltyPointsFragmentTitle.put("en", "My Reward Points");
        loyaltyPointsFragmentTitle.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", loyaltyPointsFragmentTitle);

        // "Reward Chart"
        Map<String, String> loyaltyPointsFragmentChartTitle = new HashMap<>();
        loyaltyPointsFragmentChartTitle.put("en", "Reward Chart");
        loyaltyPointsFragmentChartTitle.put("it", "Tabella Premi");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", loyaltyPointsFragmentChartTitle);

        // "Ready to Redeem?"
        Map<String, String> loyaltyPointsFragmentReadyToRedeem = new HashMap<>();
        loyaltyPointsFragmentReadyToRedeem.put("en", "Ready to Redeem?");
        loyaltyPointsFragmentReadyToRedeem.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", loyaltyPointsFragmentReadyToRedeem);

        // "eGift Cards"
        Map<String, String> giftCardStripeFragmentGiftCard = new HashMap<>();
        giftCardStripeFragmentGiftCard.put("en", "eGift Cards");
        giftCardStripeFragmentGiftCard.put("it", "eGift Cards");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", giftCardStripeFragmentGiftCard);

        // "Select your gift amount..."
        Map<String, String> giftCardStripeFragmentCallToAction = new HashMap<>();
        giftCardStripeFragmentCallToAction.put("en", "Select your gift amount and pay!");
        giftCardStripeFragmentCallToAction.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", giftCardStripeFragmentCallToAction);

        // "RECIPIENT"
        Map<String, String> giftCardStripeFragmentRecipient = new HashMap<>();
        giftCardStripeFragmentRecipient.put("en", "RECIPIENT");
        giftCardStripeFragmentRecipient.put("it", "DESTINATARIO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", giftCardStripeFragmentRecipient);

        // "CARD"
        Map<String, String> giftCardStripeFragmentCard = new HashMap<>();
        giftCardStripeFragmentCard.put("en", "CARD");
        giftCardStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", giftCardStripeFragmentCard);

        // "DELIVERY DATE"
        Map<String, String> giftCardDeliveryDate = new HashMap<>();
        giftCardDeliveryDate.put("en", "DELIVERY DATE");
        giftCardDeliveryDate.put("it", "DATA DI CONSEGNA");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_DELIVERY_DATE", giftCardDeliveryDate);

        // "Choose date"
        Map<String, String> giftCardStripeFragmentChooseDate = new HashMap<>();
        giftCardStripeFragmentChooseDate.put("en", "Choose date");
        giftCardStripeFragmentChooseDate.put("it", "Scegli la data");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", giftCardStripeFragmentChooseDate);

        // "TOTAL"
        Map<String, String> giftCardStripeFragmentTotal = new HashMap<>();
        giftCardStripeFragmentTotal.put("en", "TOTAL");
        giftCardStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", giftCardStripeFragmentTotal);

        // "Select gift amount above"
        Map<String, String> giftCardStripeFragmentSelectAmount = new HashMap<>();
        giftCardStripeFragmentSelectAmount.put("en", "Select gift amount above");
        giftCardStripeFragmentSelectAmount.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", giftCardStripeFragmentSelectAmount);

        // "Enter gift recipient email"
        Map<String, String> giftCardStripeFragmentEnterEmail = new HashMap<>();
        giftCardStripeFragmentEnterEmail.put("en", "Enter gift recipient email");
        giftCardStripeFragmentEnterEmail.put("it", "Inserisci l'indirizzo email");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", giftCardStripeFragmentEnterEmail);

        // "Enter Recipient Email"
        Map<String, String> giftCardRecipientEntryFragmentTitle = new HashMap<>();
        giftCardRecipientEntryFragmentTitle.put("en", "Enter Recipient Email");
        giftCardRecipientEntryFragmentTitle.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", giftCardRecipientEntryFragmentTitle);

        // "Recipient Email Address"
        Map<String, String> giftCardRecipientEntryFragmentRecipientEmail = new HashMap<>();
        giftCardRecipientEntryFragmentRecipientEmail.put("en", "Recipient Email Address");
        giftCardRecipientEntryFragmentRecipientEmail.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", giftCardRecipientEntryFragmentRecipientEmail);

        // "Earn Free Money"
        Map<String, String> referralCodeFragmentTitle = new HashMap<>();
        referralCodeFragmentTitle.put("en", "Earn Free Money");
        referralCodeFragmentTitle.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE", referralCodeFragmentTitle);

        // "View My Completed Referrals"
        Map<String, String> referralCodeFragmentReferralHistory = new HashMap<>();
        referralCodeFragmentReferralHistory.put("en", "View My Completed Referrals");
        referralCodeFragmentReferralHistory.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", referralCodeFragmentReferralHistory);

        // "SEND YOUR PROMO CODE".
        Map<String, String> referralCodeFragmentSendPromoCode = new HashMap<>();
        referralCodeFragmentSendPromoCode.put("en", "SEND YOUR PROMO CODE");
        referralCodeFragmentSendPromoCode.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", referralCodeFragmentSendPromoCode);

        // "Address".
        Map<String, String> contactFragmentAddress = new HashMap<>();
        contactFragmentAddress.put("en", "Address");
        contactFragmentAddress.put("it", "Indirizzo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_ADDRESS", contactFragmentAddress);

        // "Get Directions".
        Map<String, String> contactFragmentGetDirections = new HashMap<>();
        contactFragmentGetDirections.put("en", "Get Directions");
        contactFragmentGetDirections.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", contactFragmentGetDirections);

        // "Phone".
        Map<String, String> contactFragmentPhone = new HashMap<>();
        contactFragmentPhone.put("en", "Phone");
        contactFragmentPhone.put("it", "Telefono");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_PHONE", contactFragmentPhone);

        // "Call Us".
        Map<String, String> contactFragmentCallUs = new HashMap<>();
        contactFragmentCallUs.put("en", "Call Us");
        contactFragmentCallUs.put("it", "Chiamaci");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_CALL_US", contactFragmentCallUs);

        // "Hours".
        Map<String, String> contactFragmentHours = new HashMap<>();
        contactFragmentHours.put("en", "Hours");
        contactFragmentHours.put("it", "Ore");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_HOURS", contactFragmentHours);

        // "Email".
        Map<String, String> contactFragmentEmail = new HashMap<>();
        contactFragmentEmail.put("en", "Email");
        contactFragmentEmail.put("it", "Email");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_EMAIL", contactFragmentEmail);

        // "Email Us".
        Map<String, String> contactFragmentEmailUs = new HashMap<>();
        contactFragmentEmailUs.put("en", "Email Us");
        contactFragmentEmailUs.put("it", "Inviaci Una Email");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_EMAIL_US", contactFragmentEmailUs);

        // "Website".
        Map<String, String> contactFragmentWebsite = new HashMap<>();
        contactFragmentWebsite.put("en", "Website");
        contactFragmentWebsite.put("it", "Website");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_WEBSITE", contactFragmentWebsite);

        // "Open".
        Map<String, String> contactFragmentOpen = new HashMap<>();
        contactFragmentOpen.put("en", "Open");
        contactFragmentOpen.put("it", "Apri");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONTACT_FRAGMENT_OPEN", contactFragmentOpen);

        // "Fleet Wash Program".
        Map<String, String> carWashFleetFragmentTitle = new HashMap<>();
        carWashFleetFragmentTitle.put("en", "Fleet Wash Program");
        carWashFleetFragmentTitle.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", carWashFleetFragmentTitle);

        // "Contact Us".
        Map<String, String> carWashFleetFragmentContactUs = new HashMap<>();
        carWashFleetFragmentContactUs.put("en", "Contact Us");
        carWashFleetFragmentContactUs.put("it", "Contattaci");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", carWashFleetFragmentContactUs);

        // "Wash History".
        Map<String, String> menuItemUsageHistory = new HashMap<>();
        menuItemUsageHistory.put("en", "Wash History");
        menuItemUsageHistory.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_MENU_ITEM_USAGE_HISTORY", menuItemUsageHistory);

        // "Messages".
        Map<String, String> menuItemMessages = new HashMap<>();
        menuItemMessages.put("en", "Messages");
        menuItemMessages.put("it", "Messaggi");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_MENU_ITEM_MESSAGES", menuItemMessages);

        // "Rate This App".
        Map<String, String> menuItemRateThisApp = new HashMap<>();
        menuItemRateThisApp.put("en", "Rate This App");
        menuItemRateThisApp.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_MENU_ITEM_RATE_THIS_APP", menuItemRateThisApp);

        // "Tell a Friend".
        Map<String, String> menuItemTellFriend = new HashMap<>();
        menuItemTellFriend.put("en", "Tell a Friend");
        menuItemTellFriend.put("it", "Condividi con un Amico");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_MENU_ITEM_TELL_FRIEND", menuItemTellFriend);

        // "Settings".
        Map<String, String> menuItemSettings = new HashMap<>();
        menuItemSettings.put("en", "Settings");
        menuItemSettings.put("it", "Impostazioni");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_MENU_ITEM_SETTINGS", menuItemSettings);

        // "ACCOUNT".
        Map<String, String> settingsFragmentAccount = new HashMap<>();
        settingsFragmentAccount.put("en", "ACCOUNT");
        settingsFragmentAccount.put("it", "ACCOUNT");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_ACCOUNT", settingsFragmentAccount);

        // "Enter Your Phone Number".
        Map<String, String> settingsFragmentEnterPhoneNumber = new HashMap<>();
        settingsFragmentEnterPhoneNumber.put("en", "Enter Your Phone Number");
        settingsFragmentEnterPhoneNumber.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", settingsFragmentEnterPhoneNumber);

        // "Update Phone Number".
        Map<String, String> settingsFragmentUpdatePhoneNumber = new HashMap<>();
        settingsFragmentUpdatePhoneNumber.put("en", "Update Phone Number");
        settingsFragmentUpdatePhoneNumber.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", settingsFragmentUpdatePhoneNumber);

        // "Update Your Card".
        Map<String, String> settingsFragmentUpdateYourCard = new HashMap<>();
        settingsFragmentUpdateYourCard.put("en", "Update Your Card");
        settingsFragmentUpdateYourCard.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", settingsFragmentUpdateYourCard);

        // "Update Card".
        Map<String, String> settingsFragmentUpdateCard = new HashMap<>();
        settingsFragmentUpdateCard.put("en", "Update Card");
        settingsFragmentUpdateCard.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", settingsFragmentUpdateCard);

        // "Change Your Password".
        Map<String, String> settingsFragmentChangeYourPassword = new HashMap<>();
        settingsFragmentChangeYourPassword.put("en", "Change Your Password");
        settingsFragmentChangeYourPassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", settingsFragmentChangeYourPassword);

        // "Change Password".
        Map<String, String> settingsFragmentChangePassword = new HashMap<>();
        settingsFragmentChangePassword.put("en", "Change Password");
        settingsFragmentChangePassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", settingsFragmentChangePassword);

        // "Redeem".
        Map<String, String> loyaltyPointsFragmentButtonRedeem = new HashMap<>();
        loyaltyPointsFragmentButtonRedeem.put("en", "Redeem");
        loyaltyPointsFragmentButtonRedeem.put("it", "Riscatta");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", loyaltyPointsFragmentButtonRedeem);

        // "Start Washing".
        Map<String, String> carWashMemberClubSummaryFragmentStartWashing = new HashMap<>();
        carWashMemberClubSummaryFragmentStartWashing.put("en", "Start Washing");
        carWashMemberClubSummaryFragmentStartWashing.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", carWashMemberClubSummaryFragmentStartWashing);

        // "Points".
        Map<String, String> loyaltyPointsFragmentPoints = new HashMap<>();
        loyaltyPointsFragmentPoints.put("en", "Points");
        loyaltyPointsFragmentPoints.put("it", "Punti");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", loyaltyPointsFragmentPoints);

        // "BONUS".
        Map<String, String> giftCardStripeFragmentBonus = new HashMap<>();
        giftCardStripeFragmentBonus.put("en", "BONUS");
        giftCardStripeFragmentBonus.put("it", "BONUS");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", giftCardStripeFragmentBonus);

        // "BONUS for You".
        Map<String, String> giftCardStripeFragmentBonusForYou = new HashMap<>();
        giftCardStripeFragmentBonusForYou.put("en", "BONUS for You");
        giftCardStripeFragmentBonusForYou.put("it", "BONUS per Te");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", giftCardStripeFragmentBonusForYou);

        // "BONUS".
        Map<String, String> balanceStripeFragmentBonus = new HashMap<>();
        balanceStripeFragmentBonus.put("en", "BONUS");
        balanceStripeFragmentBonus.put("it", "BONUS");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", balanceStripeFragmentBonus);

        // "CARD".
        Map<String, String> balanceStripeFragmentCard = new HashMap<>();
        balanceStripeFragmentCard.put("en", "CARD");
        balanceStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_CARD", balanceStripeFragmentCard);

        // "TOTAL".
        Map<String, String> balanceStripeFragmentTotal = new HashMap<>();
        balanceStripeFragmentTotal.put("en", "TOTAL");
        balanceStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", balanceStripeFragmentTotal);

        // "Manage Devices".
        Map<String, String> settingsFragmentManageDevices = new HashMap<>();
        settingsFragmentManageDevices.put("en", "Manage Devices");
        settingsFragmentManageDevices.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", settingsFragmentManageDevices);

        // "NOTIFICATIONS"
        Map<String, String> settingsFragmentNotifications = new HashMap<>();
        settingsFragmentNotifications.put("en", "NOTIFICATIONS");
        settingsFragmentNotifications.put("it", "NOTIFICHE");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", settingsFragmentNotifications);

        // "Push Notifications".
        Map<String, String> settingsFragmentPushNotifications = new HashMap<>();
        settingsFragmentPushNotifications.put("en", "Push Notifications");
        settingsFragmentPushNotifications.put("it", "Notifiche Push");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", settingsFragmentPushNotifications);

        // "HELP".
        Map<String, String> settingsFragmentHelp = new HashMap<>();
        settingsFragmentHelp.put("en", "HELP");
        settingsFragmentHelp.put("it", "AIUTO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_HELP", settingsFragmentHelp);

        // "Contact Support".
        Map<String, String> settingsFragmentContactSupport = new HashMap<>();
        settingsFragmentContactSupport.put("en", "Contact Support");
        settingsFragmentContactSupport.put("it", "Contatto di Supporto");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", settingsFragmentContactSupport);

        // "Version".
        Map<String, String> settingsFragmentVersion = new HashMap<>();
        settingsFragmentVersion.put("en", "Version");
        settingsFragmentVersion.put("it", "Versione");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_VERSION", settingsFragmentVersion);

        // "Sign Out".
        Map<String, String> settingsFragmentSignOut = new HashMap<>();
        settingsFragmentSignOut.put("en", "Sign Out");
        settingsFragmentSignOut.put("it", "Disconnettiti");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT", settingsFragmentSignOut);

        // "Ready to get washing?..."
        Map<String, String> carWashServicesPaymentStripeFragmentPaymentOverview = new HashMap<>();
        carWashServicesPaymentStripeFragmentPaymentOverview.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        carWashServicesPaymentStripeFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", carWashServicesPaymentStripeFragmentPaymentOverview);

        // "CARD".
        Map<String, String> carWashServicesPaymentStripeFragmentCard = new HashMap<>();
        carWashServicesPaymentStripeFragmentCard.put("en", "CARD");
        carWashServicesPaymentStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", carWashServicesPaymentStripeFragmentCard);

        // "SERVICE".
        Map<String, String> carWashServicesPaymentStripeFragmentService = new HashMap<>();
        carWashServicesPaymentStripeFragmentService.put("en", "SERVICE");
        carWashServicesPaymentStripeFragmentService.put("it", "SERVIZIO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", carWashServicesPaymentStripeFragmentService);

        // "TOTAL".
        Map<String, String> carWashServicesPaymentStripeFragmentTotal = new HashMap<>();
        carWashServicesPaymentStripeFragmentTotal.put("en", "TOTAL");
        carWashServicesPaymentStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", carWashServicesPaymentStripeFragmentTotal);

        // "REFERRAL CODE".
        Map<String, String> carWashServicesPaymentStripeFragmentReferralCode = new HashMap<>();
        carWashServicesPaymentStripeFragmentReferralCode.put("en", "REFERRAL CODE");
        carWashServicesPaymentStripeFragmentReferralCode.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", carWashServicesPaymentStripeFragmentReferralCode);

        // "COUPON CODE".
        Map<String, String> carWashServicesPaymentStripeFragmentCouponCode = new HashMap<>();
        carWashServicesPaymentStripeFragmentCouponCode.put("en", "COUPON CODE");
        carWashServicesPaymentStripeFragmentCouponCode.put("it", "CODICE COUPON");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", carWashServicesPaymentStripeFragmentCouponCode);

        // "VEHICLE".
        Map<String, String> carWashServicesPaymentStripeFragmentVehicle = new HashMap<>();
        carWashServicesPaymentStripeFragmentVehicle.put("en", "VEHICLE");
        carWashServicesPaymentStripeFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", carWashServicesPaymentStripeFragmentVehicle);

        // "Enter Referral Code".
        Map<String, String> carWashServicesPaymentStripeFragmentReferralCodeModalTitle = new HashMap<>();
        carWashServicesPaymentStripeFragmentReferralCodeModalTitle.put("en", "Enter Referral Code");
        carWashServicesPaymentStripeFragmentReferralCodeModalTitle.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", carWashServicesPaymentStripeFragmentReferralCodeModalTitle);

        // "Please enter your friend's referral code..."
        Map<String, String> carWashServicesPaymentStripeFragmentReferralCodeModalBody = new HashMap<>();
        carWashServicesPaymentStripeFragmentReferralCodeModalBody.put("en", "Please enter your friend's referral code below and you will both save money");
        carWashServicesPaymentStripeFragmentReferralCodeModalBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", carWashServicesPaymentStripeFragmentReferralCodeModalBody);

        // "Enter Coupon Code".
        Map<String, String> carWashServicesPaymentStripeFragmentCouponCodeModalTitle = new HashMap<>();
        carWashServicesPaymentStripeFragmentCouponCodeModalTitle.put("en", "Enter Coupon Code");
        carWashServicesPaymentStripeFragmentCouponCodeModalTitle.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", carWashServicesPaymentStripeFragmentCouponCodeModalTitle);

        // "Please enter a valid coupon code..."
        Map<String, String> carWashServicesPaymentStripeFragmentCouponCodeModalBody = new HashMap<>();
        carWashServicesPaymentStripeFragmentCouponCodeModalBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        carWashServicesPaymentStripeFragmentCouponCodeModalBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", carWashServicesPaymentStripeFragmentCouponCodeModalBody);

        // "My Vehicles".
        Map<String, String> carWashVehiclesFragmentTitle = new HashMap<>();
        carWashVehiclesFragmentTitle.put("en", "My Vehicles");
        carWashVehiclesFragmentTitle.put("it", "I Miei Veicoli");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", carWashVehiclesFragmentTitle);

        // "Done".
        Map<String, String> carWashVehiclesFragmentDone = new HashMap<>();
        carWashVehiclesFragmentDone.put("en", "Done");
        carWashVehiclesFragmentDone.put("it", "Fatto");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", carWashVehiclesFragmentDone);

        // "Select or add a vehicle".
        Map<String, String> carWashVehiclesFragmentOverview = new HashMap<>();
        carWashVehiclesFragmentOverview.put("en", "Select or add a vehicle");
        carWashVehiclesFragmentOverview.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", carWashVehiclesFragmentOverview);

        // "Vehicle".
        Map<String, String> carWashVehiclesFragmentVehicleTitle = new HashMap<>();
        carWashVehiclesFragmentVehicleTitle.put("en", "Vehicle");
        carWashVehiclesFragmentVehicleTitle.put("it", "VEICOLO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", carWashVehiclesFragmentVehicleTitle);

        // "Add Vehicle".
        Map<String, String> carWashVehiclesAddVehicle = new HashMap<>();
        carWashVehiclesAddVehicle.put("en", "Add Vehicle");
        carWashVehiclesAddVehicle.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", carWashVehiclesAddVehicle);

        // "Add New Plan".
        Map<String, String> vehiclePlanButtonTextAddVehicle = new HashMap<>();
        vehiclePlanButtonTextAddVehicle.put("en", "Add New Plan");
        vehiclePlanButtonTextAddVehicle.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", vehiclePlanButtonTextAddVehicle);

        // "Select Plan".
        Map<String, String> carWashMemberClubSelectPlanFragmentTitle = new HashMap<>();
        carWashMemberClubSelectPlanFragmentTitle.put("en", "Select Plan");
        carWashMemberClubSelectPlanFragmentTitle.put("it", "Seleziona Piano");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", carWashMemberClubSelectPlanFragmentTitle);

        // "Continue".
        Map<String, String> carWashMemberClubSelectPlanFragmentContinue = new HashMap<>();
        carWashMemberClubSelectPlanFragmentContinue.put("en", "Continue");
        carWashMemberClubSelectPlanFragmentContinue.put("it", "Continua");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", carWashMemberClubSelectPlanFragmentContinue);

        // "Add Billing".
        Map<String, String> carWashMemberClubAddBillingFragmentTitle = new HashMap<>();
        carWashMemberClubAddBillingFragmentTitle.put("en", "Add Billing");
        carWashMemberClubAddBillingFragmentTitle.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", carWashMemberClubAddBillingFragmentTitle);

        // "Ready to get cleaning?..."
        Map<String, String> carWashMemberClubAddBillingFragmentPaymentOverview = new HashMap<>();
        carWashMemberClubAddBillingFragmentPaymentOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        carWashMemberClubAddBillingFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", carWashMemberClubAddBillingFragmentPaymentOverview);

        // "CARD".
        Map<String, String> carWashMemberClubAddBillingFragmentCard = new HashMap<>();
        carWashMemberClubAddBillingFragmentCard.put("en", "CARD");
        carWashMemberClubAddBillingFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", carWashMemberClubAddBillingFragmentCard);

        // "VEHICLE".
        Map<String, String> carWashMemberClubAddBillingFragmentVehicle = new HashMap<>();
        carWashMemberClubAddBillingFragmentVehicle.put("en", "VEHICLE");
        carWashMemberClubAddBillingFragmentVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", carWashMemberClubAddBillingFragmentVehicle);

        // "PLAN".
        Map<String, String> carWashMemberClubAddBillingFragmentPlan = new HashMap<>();
        carWashMemberClubAddBillingFragmentPlan.put("en", "PLAN");
        carWashMemberClubAddBillingFragmentPlan.put("it", "PIANO");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", carWashMemberClubAddBillingFragmentPlan);

        // "TOTAL".
        Map<String, String> carWashMemberClubAddBillingFragmentTotal = new HashMap<>();
        carWashMemberClubAddBillingFragmentTotal.put("en", "TOTAL");
        carWashMemberClubAddBillingFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", carWashMemberClubAddBillingFragmentTotal);

        // "COUPON CODE".
        Map<String, String> carWashMemberClubAddBillingFragmentCouponCode = new HashMap<>();
        carWashMemberClubAddBillingFragmentCouponCode.put("en", "COUPON CODE");
        carWashMemberClubAddBillingFragmentCouponCode.put("it", "CODICE COUPON");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", carWashMemberClubAddBillingFragmentCouponCode);

        // "REFERRAL CODE".
        Map<String, String> carWashMemberClubAddBillingFragmentReferralCode = new HashMap<>();
        carWashMemberClubAddBillingFragmentReferralCode.put("en", "REFERRAL CODE");
        carWashMemberClubAddBillingFragmentReferralCode.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", carWashMemberClubAddBillingFragmentReferralCode);

        // "Select your vehicle".
        Map<String, String> carWashMemberClubAddBillingFragmentSelectVehicle = new HashMap<>();
        carWashMemberClubAddBillingFragmentSelectVehicle.put("en", "Select your vehicle");
        carWashMemberClubAddBillingFragmentSelectVehicle.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", carWashMemberClubAddBillingFragmentSelectVehicle);

        // "Enter to save".
        Map<String, String> carWashMemberClubAddBillingFragmentEnterToSave = new HashMap<>();
        carWashMemberClubAddBillingFragmentEnterToSave.put("en", "Enter to save");
        carWashMemberClubAddBillingFragmentEnterToSave.put("it", "Invio per salvare");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", carWashMemberClubAddBillingFragmentEnterToSave);

        // "Purchase Plan".
        Map<String, String> carWashMemberClubAddBillingFragmentRegister = new HashMap<>();
        carWashMemberClubAddBillingFragmentRegister.put("en", "Purchase Plan");
        carWashMemberClubAddBillingFragmentRegister.put("it", "Registrati");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", carWashMemberClubAddBillingFragmentRegister);

        // "Per Month".
        Map<String, String> carWashMemberClubAddBillingFragmentPerMonth = new HashMap<>();
        carWashMemberClubAddBillingFragmentPerMonth.put("en", "Per Month");
        carWashMemberClubAddBillingFragmentPerMonth.put("it", "Al Mese");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", carWashMemberClubAddBillingFragmentPerMonth);

        // "Enter Referral Code".
        Map<String, String> carWashMemberClubAddBillingFragmentReferralCodeModalTitle = new HashMap<>();
        carWashMemberClubAddBillingFragmentReferralCodeModalTitle.put("en", "Enter Referral Code");
        carWashMemberClubAddBillingFragmentReferralCodeModalTitle.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", carWashMemberClubAddBillingFragmentReferralCodeModalTitle);

        // "Please enter your friend's referral code below..."
        Map<String, String> carWashMemberClubAddBillingFragmentReferralCodeModalBody = new HashMap<>();
        carWashMemberClubAddBillingFragmentReferralCodeModalBody.put("en", "Please enter your friend's referral code below and you will both save money");
        carWashMemberClubAddBillingFragmentReferralCodeModalBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", carWashMemberClubAddBillingFragmentReferralCodeModalBody);

        // Enter Coupon Code.
        Map<String, String> carWashMemberClubAddBillingFragmentCouponCodeModalTitle = new HashMap<>();
        carWashMemberClubAddBillingFragmentCouponCodeModalTitle.put("en", "Enter Coupon Code");
        carWashMemberClubAddBillingFragmentCouponCodeModalTitle.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", carWashMemberClubAddBillingFragmentCouponCodeModalTitle);

        // "Please enter a valid coupon code below to save money on your wash program"
        Map<String, String> carWashMemberClubAddBillingFragmentCouponCodeModalBody = new HashMap<>();
        carWashMemberClubAddBillingFragmentCouponCodeModalBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        carWashMemberClubAddBillingFragmentCouponCodeModalBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", carWashMemberClubAddBillingFragmentCouponCodeModalBody);

        // "Per Month".
        Map<String, String> carWashMemberClubUpdateBillingFragmentPerMonth = new HashMap<>();
        carWashMemberClubUpdateBillingFragmentPerMonth.put("en", "Per Month");
        carWashMemberClubUpdateBillingFragmentPerMonth.put("it", "Per Mese");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", carWashMemberClubUpdateBillingFragmentPerMonth);

        // "Completed Referrals".
        Map<String, String> referralHistoryFragmentTitle = new HashMap<>();
        referralHistoryFragmentTitle.put("en", "Completed Referrals");
        referralHistoryFragmentTitle.put("it", "Referral Completati");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", referralHistoryFragmentTitle);

        // "No Completed\nReferrals Yet".
        Map<String, String> referralHistoryFragmentNoReferrals = new HashMap<>();
        referralHistoryFragmentNoReferrals.put("en", "No Completed\nReferrals Yet");
        referralHistoryFragmentNoReferrals.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", referralHistoryFragmentNoReferrals);

        // "Enter to save".
        Map<String, String> carWashServicesPaymentStripeFragmentEnterToSave = new HashMap<>();
        carWashServicesPaymentStripeFragmentEnterToSave.put("en", "Enter to save");
        carWashServicesPaymentStripeFragmentEnterToSave.put("it", "Invio per salvare");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", carWashServicesPaymentStripeFragmentEnterToSave);

        // "Select your vehicle".
        Map<String, String> carWashServicesPaymentStripeFragmentSelectVehicle = new HashMap<>();
        carWashServicesPaymentStripeFragmentSelectVehicle.put("en", "Select your vehicle");
        carWashServicesPaymentStripeFragmentSelectVehicle.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", carWashServicesPaymentStripeFragmentSelectVehicle);

        // "Enter account email"
        Map<String, String> carWashMemberClubCancelPlanFragmentEnterAccountEmail = new HashMap<>();
        carWashMemberClubCancelPlanFragmentEnterAccountEmail.put("en", "Enter account email");
        carWashMemberClubCancelPlanFragmentEnterAccountEmail.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", carWashMemberClubCancelPlanFragmentEnterAccountEmail);

        // "Please enter the email address of the recipient..."
        Map<String, String> giftCardRecipientEntryFragmentRecipientMessage = new HashMap<>();
        giftCardRecipientEntryFragmentRecipientMessage.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        giftCardRecipientEntryFragmentRecipientMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", giftCardRecipientEntryFragmentRecipientMessage);

        // "Add New Vehicle".
        Map<String, String> carWashAddVehicleFragmentTitle = new HashMap<>();
        carWashAddVehicleFragmentTitle.put("en", "Add New Vehicle");
        carWashAddVehicleFragmentTitle.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", carWashAddVehicleFragmentTitle);

        // "Enter the details of your vehicle below".
        Map<String, String> carWashAddVehicleFragmentInstructions = new HashMap<>();
        carWashAddVehicleFragmentInstructions.put("en", "Enter the details of your vehicle below");
        carWashAddVehicleFragmentInstructions.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", carWashAddVehicleFragmentInstructions);

        // "Save".
        Map<String, String> carWashAddVehicleFragmentSave = new HashMap<>();
        carWashAddVehicleFragmentSave.put("en", "Save");
        carWashAddVehicleFragmentSave.put("it", "Salva");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", carWashAddVehicleFragmentSave);

        // "Select Make".
        Map<String, String> carWashAddVehicleFragmentSelectMake = new HashMap<>();
        carWashAddVehicleFragmentSelectMake.put("en", "Select Make");
        carWashAddVehicleFragmentSelectMake.put("it", "Seleziona Marca");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", carWashAddVehicleFragmentSelectMake);

        // "Select Model".
        Map<String, String> carWashAddVehicleFragmentSelectModel = new HashMap<>();
        carWashAddVehicleFragmentSelectModel.put("en", "Select Model");
        carWashAddVehicleFragmentSelectModel.put("it", "Seleziona il Modello");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", carWashAddVehicleFragmentSelectModel);

        // "Select Color".
        Map<String, String> carWashAddVehicleFragmentSelectColor = new HashMap<>();
        carWashAddVehicleFragmentSelectColor.put("en", "Select Color");
        carWashAddVehicleFragmentSelectColor.put("it", "Seleziona il Colore");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", carWashAddVehicleFragmentSelectColor);

        // "Enter License Plate Number".
        Map<String, String> carWashAddVehicleFragmentEnterLicensePlate = new HashMap<>();
        carWashAddVehicleFragmentEnterLicensePlate.put("en", "Enter License Plate Number");
        carWashAddVehicleFragmentEnterLicensePlate.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", carWashAddVehicleFragmentEnterLicensePlate);

        // "Thank you for your purchase..." (line 1)
        Map<String, String> carWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1 = new HashMap<>();
        // The en and it values end in "is " with a trailing space because the order reference ID
        // is appended right after them, followed by the ATTENDANT_2 text. For example, ID 4821
        // gives "…your order reference ID is 4821. The attendant will scan…".
        carWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        carWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", carWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1);

        // "The attendant will scan your phone..." (line 2)
        Map<String, String> carWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2 = new HashMap<>();
        // Both values start with ". " so that they close the sentence opened by ATTENDANT_1 once
        // the order ID sits between the two.
        carWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2.put("en", ". The attendant will scan your phone to verify your purchase.");
        carWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", carWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2);

        // "Order Complete!".
        Map<String, String> carWashServicesPaymentStripeFragmentOrderComplete = new HashMap<>();
        carWashServicesPaymentStripeFragmentOrderComplete.put("en", "Order Complete!");
        carWashServicesPaymentStripeFragmentOrderComplete.put("it", "Ordine Completato!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", carWashServicesPaymentStripeFragmentOrderComplete);

        // "Plate".
        Map<String, String> carWashMemberClubSummaryFragmentPlate = new HashMap<>();
        carWashMemberClubSummaryFragmentPlate.put("en", "Plate");
        carWashMemberClubSummaryFragmentPlate.put("it", "Targa");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", carWashMemberClubSummaryFragmentPlate);

        // "Next Billing Date".
        Map<String, String> carWashMemberClubSummaryFragmentNextBillingDate = new HashMap<>();
        carWashMemberClubSummaryFragmentNextBillingDate.put("en", "Next Billing Date");
        carWashMemberClubSummaryFragmentNextBillingDate.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", carWashMemberClubSummaryFragmentNextBillingDate);

        // "Cancellation Date".
        Map<String, String> carWashMemberClubSummaryFragmentCancellationDate = new HashMap<>();
        carWashMemberClubSummaryFragmentCancellationDate.put("en", "Cancellation Date");
        carWashMemberClubSummaryFragmentCancellationDate.put("it", "Data di Annullamento");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", carWashMemberClubSummaryFragmentCancellationDate);

        // "Not enough points yet! You need "
        Map<String, String> loyaltyPointsFragmentErrorMessage1 = new HashMap<>();
        // This is the first half of a message whose number goes in the middle. The trailing space
        // separates it from the count, so 150 gives "Not enough points yet! You need 150 more
        // points to redeem." once ERROR_MESSAGE_2 is appended.
        loyaltyPointsFragmentErrorMessage1.put("en", "Not enough points yet! You need ");
        loyaltyPointsFragmentErrorMessage1.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", loyaltyPointsFragmentErrorMessage1);

        // " more points to redeem."
        Map<String, String> loyaltyPointsFragmentErrorMessage2 = new HashMap<>();
        // The leading space keeps the appended points count from running into this text. Both
        // languages keep the space.
        loyaltyPointsFragmentErrorMessage2.put("en", " more points to redeem.");
        loyaltyPointsFragmentErrorMessage2.put("it", " punti in piu.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", loyaltyPointsFragmentErrorMessage2);

        // "Just click 'Yes' below if you would like to add "
        Map<String, String> loyaltyPointsFragmentRedeemBalanceMessage1 = new HashMap<>();
        // This is the first half of a confirmation with an amount inserted between it and
        // REDEEM_BALANCE_MESSAGE_2. The trailing space in both languages separates the two.
        loyaltyPointsFragmentRedeemBalanceMessage1.put("en", "Just click 'Yes' below if you would like to add ");
        loyaltyPointsFragmentRedeemBalanceMessage1.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", loyaltyPointsFragmentRedeemBalanceMessage1);

        // " to your account balance (wallet)."
        Map<String, String> loyaltyPointsFragmentRedeemBalanceMessage2 = new HashMap<>();
        // The leading space follows the inserted amount; without it the amount and "to" would
        // join.
        loyaltyPointsFragmentRedeemBalanceMessage2.put("en", " to your account balance (wallet).");
        loyaltyPointsFragmentRedeemBalanceMessage2.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", loyaltyPointsFragmentRedeemBalanceMessage2);

        // "Please select a card".
        Map<String, String> balanceStripeFragmentSelectCard = new HashMap<>();
        balanceStripeFragmentSelectCard.put("en", "Please select a card");
        balanceStripeFragmentSelectCard.put("it", "Seleziona una carta");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", balanceStripeFragmentSelectCard);

        // "Pay with ".
        Map<String, String> balanceStripeFragmentPayWith = new HashMap<>();
        // The trailing space separates whatever text is appended to this prefix. The same wording
        // also exists under STRING_PAY_WITH, but the two are separate keys.
        balanceStripeFragmentPayWith.put("en", "Pay with ");
        balanceStripeFragmentPayWith.put("it", "Paga con ");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", balanceStripeFragmentPayWith);

        // "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address."
        Map<String, String> giftCardRecipientEntryFragmentMessage = new HashMap<>();
        giftCardRecipientEntryFragmentMessage.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        giftCardRecipientEntryFragmentMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", giftCardRecipientEntryFragmentMessage);

        // "Your Account Balance".
        Map<String, String> balanceStripeFragmentAccountOverviewTitle = new HashMap<>();
        balanceStripeFragmentAccountOverviewTitle.put("en", "Your Account Balance");
        balanceStripeFragmentAccountOverviewTitle.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", balanceStripeFragmentAccountOverviewTitle);

        // "Create your account to make..."
        Map<String, String> balanceStripeFragmentAccountOverviewDescription = new HashMap<>();
        balanceStripeFragmentAccountOverviewDescription.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        balanceStripeFragmentAccountOverviewDescription.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", balanceStripeFragmentAccountOverviewDescription);

        // "Pay with ".
        Map<String, String> payWith = new HashMap<>();
        // This is a general-purpose copy of the BALANCE_STRIPE_FRAGMENT_PAY_WITH text, and it also
        // ends in a space for appended text.
        payWith.put("en", "Pay with ");
        payWith.put("it", "Paga con ");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_PAY_WITH", payWith);

        // "Please select a card".
        Map<String, String> pleaseSelectCard = new HashMap<>();
        pleaseSelectCard.put("en", "Please select a card");
        pleaseSelectCard.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_PLEASE_SELECT_CARD", pleaseSelectCard);

        // "Processing...".
        Map<String, String> processing = new HashMap<>();
        processing.put("en", "Processing...");
        processing.put("it", "In Lavorazione...");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_PROCESSING", processing);

        // "Payment Successful".
        Map<String, String> paymentSuccessful = new HashMap<>();
        paymentSuccessful.put("en", "Payment Successful");
        paymentSuccessful.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_PAYMENT_SUCCESSFUL", paymentSuccessful);

        // "Pay".
        Map<String, String> pay = new HashMap<>();
        pay.put("en", "Pay");
        pay.put("it", "Pagare");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_PAY", pay);

        // "Buy Using Wallet".
        Map<String, String> buyUsingBalance = new HashMap<>();
        buyUsingBalance.put("en", "Buy Using Wallet");
        buyUsingBalance.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BUY_USING_BALANCE", buyUsingBalance);

        // "Buy Using Coupon".
        Map<String, String> buyUsingCoupon = new HashMap<>();
        buyUsingCoupon.put("en", "Buy Using Coupon");
        buyUsingCoupon.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BUY_USING_COUPON", buyUsingCoupon);

        // "Use Coupon & Balance".
        Map<String, String> buyUsingBalanceCoupon = new HashMap<>();
        buyUsingBalanceCoupon.put("en", "Use Coupon & Balance");
        buyUsingBalanceCoupon.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BUY_USING_BALANCE_COUPON", buyUsingBalanceCoupon);

        // "Use".
        Map<String, String> use = new HashMap<>();
        use.put("en", "Use");
        use.put("it", "Usa");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_USE", use);

        // "Balance".
        Map<String, String> balance = new HashMap<>();
        balance.put("en", "Balance");
        balance.put("it", "Prepagato");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE", balance);

        // "Coupon".
        Map<String, String> coupon = new HashMap<>();
        coupon.put("en", "Coupon");
        coupon.put("it", "Coupon");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_COUPON", coupon);

        // "Please be sure to enter a referral code...".
        Map<String, String> referralCodeError = new HashMap<>();
        referralCodeError.put("en", "Please be sure to enter a referral code in order to save it.");
        referralCodeError.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REFERRAL_CODE_ERROR", referralCodeError);

        // "Congratulations!".
        Map<String, String> congratulations = new HashMap<>();
        // checkDisplayDownloadCreditPrompt uses this key as its dialog title when no first name is
        // stored.
        congratulations.put("en", "Congratulations!");
        congratulations.put("it", "Congratulazioni!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONGRATULATIONS", congratulations);

        // "Congratulations, ".
        Map<String, String> congratulationsComma = new HashMap<>();
        // The trailing space is for an appended name. checkDisplayDownloadCreditPrompt builds its
        // name-bearing title from its own English literal rather than reading this key.
        congratulationsComma.put("en", "Congratulations, ");
        congratulationsComma.put("it", "Congratulazioni, ");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONGRATULATIONS_COMMA", congratulationsComma);

        // "Is This Email Correct?".
        Map<String, String> isThisEmailCorrect = new HashMap<>();
        isThisEmailCorrect.put("en", "Is This Email Correct?");
        isThisEmailCorrect.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_IS_THIS_EMAIL_CORRECT", isThisEmailCorrect);

        // "No".
        Map<String, String> no = new HashMap<>();
        no.put("en", "No");
        no.put("it", "No");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_NO", no);

        // "Yes".
        Map<String, String> yes = new HashMap<>();
        yes.put("en", "Yes");
        yes.put("it", "Si");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_YES", yes);

        // "Change Password".
        Map<String, String> changePassword = new HashMap<>();
        changePassword.put("en", "Change Password");
        changePassword.put("it", "Cambia la Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CHANGE_PASSWORD", changePassword);

        // "Current Password".
        Map<String, String> currentPassword = new HashMap<>();
        currentPassword.put("en", "Current Password");
        currentPassword.put("it", "Password Attuale");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CURRENT_PASSWORD", currentPassword);

        // "New Password".
        Map<String, String> newPassword = new HashMap<>();
        newPassword.put("en", "New Password");
        newPassword.put("it", "Nuova Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_NEW_PASSWORD", newPassword);

        // "Confirm New Password".
        Map<String, String> confirmNewPassword = new HashMap<>();
        confirmNewPassword.put("en", "Confirm New Password");
        confirmNewPassword.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONFIRM_NEW_PASSWORD", confirmNewPassword);

        // "Change Your Password".
        Map<String, String> changeYourPassword = new HashMap<>();
        changeYourPassword.put("en", "Change Your Password");
        changeYourPassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CHANGE_YOUR_PASSWORD", changeYourPassword);

        // "Update Card".
        Map<String, String> updateCard = new HashMap<>();
        updateCard.put("en", "Update Card");
        updateCard.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_UPDATE_CARD", updateCard);

        // "Add New Card Details".
        Map<String, String> addNewCardDetails = new HashMap<>();
        addNewCardDetails.put("en", "Add New Card Details");
        addNewCardDetails.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ADD_NEW_CARD_DETAILS", addNewCardDetails);

        // "No Usage Yet".
        Map<String, String> noUsageYet = new HashMap<>();
        noUsageYet.put("en", "No Usage Yet");
        noUsageYet.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_NO_USAGE_YET", noUsageYet);

        // "Tap Here to Continue".
        Map<String, String> tapHereToContinue = new HashMap<>();
        // The embedded newline puts "Tap Here" and the rest of the prompt on separate lines in
        // both languages.
        tapHereToContinue.put("en", "Tap Here\nto Continue");
        tapHereToContinue.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_TAP_HERE_TO_CONTINUE", tapHereToContinue);

        // "Unable to Access Camera...".
        Map<String, String> cameraPermissionError = new HashMap<>();
        // This is multi-line text with a blank line in the en version. The en and it versions
        // break at different points, so each has its own layout.
        cameraPermissionError.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        cameraPermissionError.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CAMERA_PERMISSION_ERROR", cameraPermissionError);

        // "No Internet Connection".
        Map<String, String> noInternetConnectionTitle = new HashMap<>();
        noInternetConnectionTitle.put("en", "No Internet Connection");
        noInternetConnectionTitle.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_NO_INTERNET_CONNECTION_TITLE", noInternetConnectionTitle);

        // "This app requires an active Internet connection to function..."
        Map<String, String> noInternetConnectionMessage = new HashMap<>();
        noInternetConnectionMessage.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        noInternetConnectionMessage.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_NO_INTERNET_CONNECTION_MESSAGE", noInternetConnectionMessage);

        // "Here's a free credit on "
        Map<String, String> referralCreditEmailSubject = new HashMap<>();
        // The trailing space separates the text appended after this prefix, in both languages.
        referralCreditEmailSubject.put("en", "Here's a free credit on ");
        referralCreditEmailSubject.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", referralCreditEmailSubject);

        // "Error".
        Map<String, String> error = new HashMap<>();
        error.put("en", "Error");
        error.put("it", "Errore");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ERROR", error);

        // "Referral Code".
        Map<String, String> referralCode = new HashMap<>();
        referralCode.put("en", "Referral Code");
        referralCode.put("it", "Codice Passaparola");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_REFERRAL_CODE", referralCode);

        // "Done".
        Map<String, String> done = new HashMap<>();
        done.put("en", "Done");
        done.put("it", "Fatto");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_DONE", done);

        // "Cancel".
        Map<String, String> cancel = new HashMap<>();
        cancel.put("en", "Cancel");
        cancel.put("it", "Cancella");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CANCEL", cancel);

        // "Save Card".
        Map<String, String> saveCard = new HashMap<>();
        saveCard.put("en", "Save Card");
        saveCard.put("it", "Salva Carta");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SAVE_CARD", saveCard);

        // "Order Complete!".
        Map<String, String> orderComplete = new HashMap<>();
        orderComplete.put("en", "Order Complete!");
        orderComplete.put("it", "Ordine Completato!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ORDER_COMPLETE", orderComplete);

        // "Thank you for your purchase!..."
        Map<String, String> balanceStripeFragmentOrderSuccessMessage = new HashMap<>();
        // This has the same text and trailing space as the ORDER_SUCCESS_MESSAGE_ATTENDANT_1
        // entry, so an order reference ID can be appended directly.
        balanceStripeFragmentOrderSuccessMessage.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        balanceStripeFragmentOrderSuccessMessage.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", balanceStripeFragmentOrderSuccessMessage);

        // "Loading vehicles... please wait a second and try again."
        Map<String, String> loadingVehiclesErrorMessage = new HashMap<>();
        loadingVehiclesErrorMessage.put("en", "Loading vehicles... please wait a second and try again.");
        loadingVehiclesErrorMessage.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_LOADING_VEHICLES_ERROR_MESSAGE", loadingVehiclesErrorMessage);

        // "Is This Email Correct?".
        Map<String, String> isEmailCorrect = new HashMap<>();
        isEmailCorrect.put("en", "Is This Email Correct?");
        isEmailCorrect.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_IS_EMAIL_CORRECT", isEmailCorrect);

        // "Current Stored Card".
        Map<String, String> currentStoredCard = new HashMap<>();
        currentStoredCard.put("en", "Current Stored Card");
        currentStoredCard.put("it", "Carta Memorizzata");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CURRENT_STORED_CARD", currentStoredCard);

        // "Sign Up or Sign Into Your Account".
        Map<String, String> signUpOrSignIn = new HashMap<>();
        signUpOrSignIn.put("en", "Sign Up or Sign Into Your Account");
        signUpOrSignIn.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SIGN_UP_OR_SIGN_IN", signUpOrSignIn);

        // "Check out this great new app I'm using".
        Map<String, String> shareEmailBody = new HashMap<>();
        shareEmailBody.put("en", "Check out this great new app I'm using");
        shareEmailBody.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SHARE_EMAIL_BODY", shareEmailBody);

        // "How do you like this app so far".
        Map<String, String> rateAppHowDoYouLike = new HashMap<>();
        rateAppHowDoYouLike.put("en", "How do you like this app so far");
        rateAppHowDoYouLike.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_RATE_APP_HOW_DO_YOU_LIKE", rateAppHowDoYouLike);

        // "It's OK".
        Map<String, String> itsOk = new HashMap<>();
        itsOk.put("en", "It's OK");
        itsOk.put("it", "E' OK");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ITS_OK", itsOk);

        // "It's Great!".
        Map<String, String> itsGreat = new HashMap<>();
        itsGreat.put("en", "It's Great!");
        itsGreat.put("it", "E' GRANDE!");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ITS_GREAT", itsGreat);

        // "We'd love to hear more".
        Map<String, String> rateLoveToHearMore = new HashMap<>();
        rateLoveToHearMore.put("en", "We'd love to hear more");
        rateLoveToHearMore.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_RATE_LOVE_TO_HEAR_MORE", rateLoveToHearMore);

        // "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?"
        Map<String, String> negativeRatingPromptBody = new HashMap<>();
        negativeRatingPromptBody.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        negativeRatingPromptBody.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_NEGATIVE_RATING_PROMPT_BODY", negativeRatingPromptBody);

        // "Not Now".
        Map<String, String> notNow = new HashMap<>();
        notNow.put("en", "Not Now");
        notNow.put("it", "Non Adesso");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_NOT_NOW", notNow);

        // "Give Feedback".
        Map<String, String> giveFeedback = new HashMap<>();
        giveFeedback.put("en", "Give Feedback");
        giveFeedback.put("it", "Scrivici");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIVE_FEEDBACK", giveFeedback);

        // "Excellent".
        Map<String, String> excellent = new HashMap<>();
        excellent.put("en", "Excellent");
        excellent.put("it", "Eccellente");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_EXCELLENT", excellent);

        // "Give Rating".
        Map<String, String> giveRating = new HashMap<>();
        giveRating.put("en", "Give Rating");
        giveRating.put("it", "Scrivi Recensione");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_GIVE_RATING", giveRating);

        // "So glad you've had a great experience so far!..."
        Map<String, String> positiveRatingPromptBody = new HashMap<>();
        // "\n\n" splits the body into three paragraphs in both languages.
        positiveRatingPromptBody.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        positiveRatingPromptBody.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_POSITIVE_RATING_PROMPT_BODY", positiveRatingPromptBody);

        // "Cancellation Complete"
        Map<String, String> cancellationComplete = new HashMap<>();
        cancellationComplete.put("en", "Cancellation Complete");
        cancellationComplete.put("it", "Cancellazione Completata");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CANCELLATION_COMPLETE", cancellationComplete);

        // "Reset Your Password"
        Map<String, String> resetYourPassword = new HashMap<>();
        resetYourPassword.put("en", "Reset Your Password");
        resetYourPassword.put("it", "Resetta la tua Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_RESET_YOUR_PASSWORD", resetYourPassword);

        // "Just enter the email address for your\naccount and we will email you a reset\npassword."
        Map<String, String> resetYourPasswordDescription = new HashMap<>();
        resetYourPasswordDescription.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        resetYourPasswordDescription.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", resetYourPasswordDescription);

        // "Email Address"
        Map<String, String> emailAddress = new HashMap<>();
        emailAddress.put("en", "Email Address");
        emailAddress.put("it", "Indirizzo Email");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_EMAIL_ADDRESS", emailAddress);

        // "Confirm Email Address"
        Map<String, String> confirmEmailAddress = new HashMap<>();
        confirmEmailAddress.put("en", "Confirm Email Address");
        confirmEmailAddress.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONFIRM_EMAIL_ADDRESS", confirmEmailAddress);

        // "Password"
        Map<String, String> password = new HashMap<>();
        password.put("en", "Password");
        password.put("it", "Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_PASSWORD", password);

        // "Confirm Password"
        Map<String, String> confirmPassword = new HashMap<>();
        confirmPassword.put("en", "Confirm Password");
        confirmPassword.put("it", "Conferma Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_CONFIRM_PASSWORD", confirmPassword);

        // "Reset My Password"
        Map<String, String> resetMyPassword = new HashMap<>();
        resetMyPassword.put("en", "Reset My Password");
        resetMyPassword.put("it", "Resetta la Password");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_RESET_MY_PASSWORD", resetMyPassword);

        // "Your Password is Reset"
        Map<String, String> yourPasswordIsReset = new HashMap<>();
        yourPasswordIsReset.put("en", "Your Password is Reset");
        yourPasswordIsReset.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_YOUR_PASSWORD_IS_RESET", yourPasswordIsReset);

        // "Forgot Your Password?"
        Map<String, String> forgotYourPassword = new HashMap<>();
        forgotYourPassword.put("en", "Forgot Your Password?");
        forgotYourPassword.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_FORGOT_YOUR_PASSWORD", forgotYourPassword);

        // "Sign In"
        Map<String, String> signIn = new HashMap<>();
        signIn.put("en", "Sign In");
        signIn.put("it", "Accedi");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SIGN_IN", signIn);

        // "Sign Up"
        Map<String, String> signUp = new HashMap<>();
        signUp.put("en", "Sign Up");
        signUp.put("it", "Iscriviti");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SIGN_UP", signUp);

        // "Create New Account"
        Map<String, String> joinNow = new HashMap<>();
        joinNow.put("en", "Create New Account");
        joinNow.put("it", "Crea Account");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_JOIN_NOW", joinNow);

        // "Your Membership Awaits"
        Map<String, String> yourMembershipAwaits = new HashMap<>();
        yourMembershipAwaits.put("en", "Your Membership Awaits");
        yourMembershipAwaits.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_YOUR_MEMBERSHIP_AWAITS", yourMembershipAwaits);

        // "Join our member wash program and enjoy..." (Member Club)
        Map<String, String> accountOverviewDescriptionMemberClub = new HashMap<>();
        accountOverviewDescriptionMemberClub.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        accountOverviewDescriptionMemberClub.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", accountOverviewDescriptionMemberClub);

        // "Member Sign Up"
        Map<String, String> memberSignUp = new HashMap<>();
        memberSignUp.put("en", "Member Sign Up");
        memberSignUp.put("it", "Iscrizione Membro");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_MEMBER_SIGN_UP", memberSignUp);

        // "Just enter your info below so we..." (Member Club)
        Map<String, String> accountSignUpDescriptionMemberClub = new HashMap<>();
        accountSignUpDescriptionMemberClub.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        accountSignUpDescriptionMemberClub.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", accountSignUpDescriptionMemberClub);

        // "Just enter your login info below to..." (Member Club)
        Map<String, String> accountSignInDescriptionMemberClub = new HashMap<>();
        accountSignInDescriptionMemberClub.put("en", "Just enter your login info below\nto access your member perks.");
        accountSignInDescriptionMemberClub.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", accountSignInDescriptionMemberClub);

        // "Start Washing Now"
        Map<String, String> startWashingNow = new HashMap<>();
        startWashingNow.put("en", "Start Washing Now");
        startWashingNow.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_START_WASHING_NOW", startWashingNow);

        // "Create your wash account and enjoy our convenient..." (Single Wash)
        Map<String, String> accountOverviewDescriptionSingleWash = new HashMap<>();
        accountOverviewDescriptionSingleWash.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        accountOverviewDescriptionSingleWash.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", accountOverviewDescriptionSingleWash);

        // "Sign Up Now"
        Map<String, String> signUpNow = new HashMap<>();
        signUpNow.put("en", "Sign Up Now");
        signUpNow.put("it", "Iscriviti Ora");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SIGN_UP_NOW", signUpNow);

        // "Just enter your login info below to..." (Single Wash)
        Map<String, String> accountSignInDescriptionSingleWash = new HashMap<>();
        accountSignInDescriptionSingleWash.put("en", "Just enter your login info below\nto access your wash account.");
        accountSignInDescriptionSingleWash.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", accountSignInDescriptionSingleWash);

        // "Your eGift Account"
        Map<String, String> yourEgiftAccount = new HashMap<>();
        yourEgiftAccount.put("en", "Your eGift Account");
        yourEgiftAccount.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_YOUR_EGIFT_ACCOUNT", yourEgiftAccount);

        // "Create your account to send..." (Gift Card)
        Map<String, String> accountOverviewDescriptionGiftCard = new HashMap<>();
        accountOverviewDescriptionGiftCard.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        accountOverviewDescriptionGiftCard.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", accountOverviewDescriptionGiftCard);

        // "Account Sign Up"
        Map<String, String> accountSignUp = new HashMap<>();
        accountSignUp.put("en", "Account Sign Up");
        accountSignUp.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP", accountSignUp);

        // "Just enter your info below so we..." (Gift Card)
        Map<String, String> accountSignUpDescriptionGiftCard = new HashMap<>();
        accountSignUpDescriptionGiftCard.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        accountSignUpDescriptionGiftCard.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", accountSignUpDescriptionGiftCard);

        // "Just enter your login info below..." (Gift Card)
        Map<String, String> accountSignInDescriptionGiftCard = new HashMap<>();
        accountSignInDescriptionGiftCard.put("en", "Just enter your login info below\nto send a gift card now.");
        accountSignInDescriptionGiftCard.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", accountSignInDescriptionGiftCard);

        // "Your Bonus Awaits"
        Map<String, String> yourBonusAwaits = new HashMap<>();
        yourBonusAwaits.put("en", "Your Bonus Awaits");
        yourBonusAwaits.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_YOUR_BONUS_AWAITS", yourBonusAwaits);

        // "Join our referral program and earn FREE..." (Referral Code)
        Map<String, String> accountOverviewDescriptionReferralCode = new HashMap<>();
        accountOverviewDescriptionReferralCode.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        accountOverviewDescriptionReferralCode.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", accountOverviewDescriptionReferralCode);

        // "Just enter your info below... (Referral Code)"
        Map<String, String> accountSignUpDescriptionReferralCode = new HashMap<>();
        accountSignUpDescriptionReferralCode.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        accountSignUpDescriptionReferralCode.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", accountSignUpDescriptionReferralCode);

        // "Just enter your info below so we know where..." (Balance Stripe)
        Map<String, String> accountSignUpDescriptionBalance = new HashMap<String, String>();
        // The explicit type arguments are equivalent to the diamond form used elsewhere; the
        // resulting map is the same.
        accountSignUpDescriptionBalance.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        accountSignUpDescriptionBalance.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", accountSignUpDescriptionBalance);

        // "Just enter your login info below to... (Balance Stripe)"
        Map<String, String> accountSignInDescriptionBalance = new HashMap<String, String>();
        accountSignInDescriptionBalance.put("en", "Just enter your login info below\nto access your rewards.");
        accountSignInDescriptionBalance.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", accountSignInDescriptionBalance);

        // "Your Points Balance"
        Map<String, String> yourPointsBalance = new HashMap<>();
        yourPointsBalance.put("en", "Your Points Balance");
        yourPointsBalance.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_YOUR_POINTS_BALANCE", yourPointsBalance);

        // "Create your account to earn loyalty reward..."
        Map<String, String> accountOverviewDescriptionLoyaltyPoints = new HashMap<>();
        accountOverviewDescriptionLoyaltyPoints.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        accountOverviewDescriptionLoyaltyPoints.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", accountOverviewDescriptionLoyaltyPoints);

        // "Just enter your login info below to..." (Loyalty Points)
        Map<String, String> accountSignInDescriptionLoyaltyPoints = new HashMap<>();
        accountSignInDescriptionLoyaltyPoints.put("en", "Just enter your login info below\nto access your reward points.");
        accountSignInDescriptionLoyaltyPoints.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", accountSignInDescriptionLoyaltyPoints);

        // "Just enter the fleet account login info..."
        Map<String, String> accountSignInDescriptionFleet = new HashMap<>();
        accountSignInDescriptionFleet.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        accountSignInDescriptionFleet.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", accountSignInDescriptionFleet);

        // "Your Account"
        Map<String, String> yourAccount = new HashMap<>();
        yourAccount.put("en", "Your Account");
        yourAccount.put("it", "Il Tuo Account");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_YOUR_ACCOUNT", yourAccount);

        // "Create a free account for easy access to premium features..." (Settings Sign In)
        Map<String, String> accountOverviewDescriptionSettingsSignIn = new HashMap<>();
        accountOverviewDescriptionSettingsSignIn.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        accountOverviewDescriptionSettingsSignIn.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", accountOverviewDescriptionSettingsSignIn);

        // "Just enter your info below to create your account..." (Settings Sign In)
        Map<String, String> accountSignUpDescriptionSettingsSignIn = new HashMap<>();
        accountSignUpDescriptionSettingsSignIn.put("en", "Just enter your info below to\ncreate your account.");
        accountSignUpDescriptionSettingsSignIn.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", accountSignUpDescriptionSettingsSignIn);

        // "Just enter your login info below to..." (Settings Sign In)
        Map<String, String> accountSignInDescriptionSettingsSignIn = new HashMap<>();
        accountSignInDescriptionSettingsSignIn.put("en", "Just enter your login info below\nto access your account.");
        accountSignInDescriptionSettingsSignIn.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", accountSignInDescriptionSettingsSignIn);

        // "First Name"
        Map<String, String> firstName = new HashMap<>();
        firstName.put("en", "First Name");
        firstName.put("it", "Nome di Battesimo");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_FIRST_NAME", firstName);

        // "Sign Me Up"
        Map<String, String> signMeUp = new HashMap<>();
        signMeUp.put("en", "Sign Me Up");
        signMeUp.put("it", "Iscrivimi");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_SIGN_ME_UP", signMeUp);

        // "How to Redeem"
        Map<String, String> howToRedeem = new HashMap<>();
        howToRedeem.put("en", "How to Redeem");
        howToRedeem.put("it", "Come Riscattare");
        localizedStrings.put("com.jalrevik.MegaWash.STRING_HOW_TO_REDEEM", howToRedeem);

        // "Coupon Details"
        Map<String, String> couponDetails = new HashMap<>();
        couponDetails.put("en", "Coupon Details");
        couponDetails.put("it", "Dettagli del Coupon");
        // Entries can go anywhere in this block, since lookups are by key and order plays no part.
        // A repeated key would silently replace the earlier entry's map.
        localizedStrings.put("com.jalrevik.MegaWash.STRING_COUPON_DETAILS", couponDetails);
    }

    //
    // Instance of This Class
    //
    private static AppManager instance;

    /**
     * Returns the object that onCreate stored. It is null before onCreate runs, so static callers
     * such as getLocalizedString, and code running before the Application is created, cannot rely
     * on it.
     */
    public static AppManager getInstance() {
        return instance;
    }

    //
    // Inner Class for Preloading Images
    //

    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        // Save URL for caching when finished.
        private String imageUrl;

        /**
         * Runs on a background thread, so the blocking network read stays off the main thread. The
         * result goes to onPostExecute.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            // Only the first URL is used; preloadImages starts each task with exactly one. The URL
            // is kept in a field because onPostExecute receives only the bitmap and needs the URL
            // as the cache key.
            imageUrl = (String)urls[0];
            try {
                // openStream opens the connection for the URL's protocol.
                // BitmapFactory.decodeStream returns null for data it cannot decode, so a bad
                // image leaves bitmap null without an exception.
                InputStream inputStream = new URL(imageUrl).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            catch (Exception e) {
                // Any exception, for example a malformed URL or a failed connection, is logged and
                // swallowed. The task then returns null to onPostExecute.
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
            }
            return bitmap;
        }

        /**
         * Runs on the main thread after doInBackground finishes.
         */
        protected void onPostExecute(Bitmap resultBitmap) {
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + imageUrl +"]");
            // A null result is not cached. A later preloadImages call therefore still sees the URL
            // as missing and starts a fresh download.
            if (resultBitmap != null)
                bitmapCache.put(imageUrl, resultBitmap);
        }

    }

    //
    // Global Overrides
    //

    @Override
    public void onCreate() {

        // The framework's own setup runs first, before this class touches the application context.
        super.onCreate();

        // Stored before the push and speech setup below. The idsAvailable callback calls
        // getInstance and expects this value when it fires.
        instance = (AppManager)this;

        // Create HTTP Request Queue for Web Service Calls
        httpRequestQueue = Volley.newRequestQueue(AppManager.this.getApplicationContext());

        // Logs the device's API level once per process start.
        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // Registers callbacks that log each activity lifecycle event for every activity in this
        // process.
        AppManager.this.registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // Received notifications trigger a broadcast and opened ones set openedPushNotification.
        // init() finishes the builder chain and starts the push SDK with both handlers attached.
        OneSignal.startInit(AppManager.this)
            .setNotificationReceivedHandler(new PushNotificationReceivedHandler())
            .setNotificationOpenedHandler(new PushNotificationOpenedHandler())
            .init();

        // The handler runs when the push SDK has a player ID and device token, which can be after
        // onCreate has returned. It stores both values, then sends them to the server only if a
        // device ID is already saved.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {

            // Receives the push player ID and the messaging registration token.
            @Override
            public void idsAvailable(String playerId, String registrationId) {

                Log.i("INFO", "----------------------------------------------------------------");
                Log.i("INFO", "OneSignal Player ID [" + playerId + "], Device Token [" + registrationId + "]");
                Log.i("INFO", "----------------------------------------------------------------");

                // Save OneSignal Player ID and device token for push notifications.
                Context applicationContext = AppManager.this.getApplicationContext();
                // Writes to the same preferences file that getAppUserDeviceId, getAccessToken and the
                // other readers use. Changing this name would hide every stored value from them.
                SharedPreferences prefs = applicationContext.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Writes to the same preferences file that getAppUserDeviceId, getAccessToken and
                // the other readers use. Changing this file name would hide every stored value
                // from them.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The KEY_ONESIGNAL_PLAYER_ID and KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN keys
                // are overwritten each time the handler runs, so the stored values are the latest
                // ones reported.
                prefsEditor.putString("com.jalrevik.MegaWash.KEY_ONESIGNAL_PLAYER_ID", playerId);
                prefsEditor.putString("com.jalrevik.MegaWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", registrationId);
                // commit writes to disk synchronously and returns only after the file is saved,
                // unlike apply. The ids are therefore persisted before the server call below is
                // queued.
                prefsEditor.commit();

                // If the device ID is already saved when the player ID and device token are first downloaded, then save them on the server.
                if (!AppManager.getInstance().getAppUserDeviceId().equals(""))
                    AppManager.getInstance().saveDeviceTokenPlayerId(registrationId, playerId);
                else
                    Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");

            }

        });

        // When the app is initialized, call the text to speech engine.
        textToSpeech = new TextToSpeech(AppManager.this.getApplicationContext(), new TextToSpeech.OnInitListener() {

            // Called by the engine when its asynchronous initialization ends, with SUCCESS or an
            // error status.
            @Override
            public void onInit(int status) {
                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");
                // Any status other than SUCCESS leaves textToSpeechReady false, so speakText stays
                // silent for the rest of the process.
                if (status == TextToSpeech.SUCCESS)
                    textToSpeechReady = true;
            }

        });
        // Called right after the constructor, on the engine object itself; the US English locale
        // applies to later speak calls.
        textToSpeech.setLanguage(Locale.US);

    }

    // Handle Low memory conditions.
    @Override
    public void onLowMemory() {
        // Only logs. The bitmap cache and the other in-memory state are kept as they are.
        super.onLowMemory();
        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    @Override
    public void onTerminate() {
        // The framework calls onTerminate only in emulated process environments. On real devices
        // the process is killed without it, so nothing should depend on this running.
        super.onTerminate();
        Log.i("INFO", "Inside Application onTerminate()...");
    }

    //
    // Interface Implementations for Push Notifications
    //

    // This fires when a notification is opened.
    class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        /**
         * Runs when the user opens a notification.
         */
        @Override
        public void notificationOpened(OSNotificationOpenResult osNotificationOpenResult) {
            // Logs both the display body and the full raw payload for debugging.
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + osNotificationOpenResult.notification.payload.body + "], Raw Payload [" + osNotificationOpenResult.notification.payload.rawPayload + "]");
            // Only sets the flag. Nothing in this class reads or clears it, so it stays true for
            // the rest of the process once any notification is opened.
            openedPushNotification = true;
        }

    }

    // This fires when a notification is received.
    class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

        /**
         * Runs when a notification arrives, whether or not the app is in focus; isAppInFocus in
         * the log shows which case applied.
         */
        @Override
        public void notificationReceived(OSNotification osNotification) {
            // Logs the raw payload; none of it is passed on to the broadcast.
            Log.i("INFO", "Received OneSignal Push Notification... App in Focus [" + osNotification.isAppInFocus + "], Payload [" + osNotification.payload.rawPayload + "]");
            // The intent carries only the custom action and no extras or target package. Any
            // registered receiver learns only that a notification arrived and must fetch the
            // content itself.
            Intent intent = new Intent();
            intent.setAction("com.jalrevik.MegaWash.PUSH_NOTIFICATION_RECEIVED");
            // This calls the enclosing Application's sendBroadcast, since this inner class is not
            // static and has no context of its own.
            sendBroadcast(intent);
        }

    }

    // Track Activity Lifecycle.
    private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        /**
         * The callbacks in this class only log activity lifecycle events. None of them holds a
         * reference to an activity, so nothing leaks after an activity is destroyed.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // getLocalClassName gives the activity's class name relative to the app package, which
            // keeps the log lines short.
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        // An Activity has been Destroyed.
        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        // An Activity has been Paused.
        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        // An Activity has been Resumed.
        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        /**
         * Logs when an activity saves its state, which happens before it may be stopped or
         * destroyed.
         */
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        // An Activity has been Started.
        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        // An Activity has been Stopped.
        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }

    }

    /**
     * Posts the device ID, app ID, messaging token and push player ID as one JSON body to the
     * device registration service. Only the outcome is logged; no state changes on success or
     * failure.
     */
    public void saveDeviceTokenPlayerId(String deviceToken, String playerId) {

        // Save device token and player ID on the server.
        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId + "]");
        Context applicationContext = AppManager.this.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Read from KEY_DEVICE_ID. The idsAvailable handler calls this only when that value is
        // non-empty, but this method itself sends whatever is stored, including "".
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        // Create HTTP Post Parameters for Web Service.
        Map<String, String> postParams = new HashMap<String, String>();
        // Add App ID
        postParams.put("appid", AppManager.getInstance().getAppId());
        // The JSON field names must match what the server script expects: appid, deviceid,
        // devicetoken and playerid.
        postParams.put("deviceid", deviceId);
        postParams.put("devicetoken", deviceToken);
        postParams.put("playerid", playerId);

        // The success listener only logs; the server reply is not checked for an error flag here.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }

        };

        // Define Error Listener with Anonymous Inner Class Implementation.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            // Volley calls this for network failures, timeouts and HTTP error statuses;
            // error.getMessage() can be null, which the string concatenation prints as "null".
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }

        };

        // Invoke Web Service and Parse Resulting JSON Message.
        JsonObjectRequest stringPostRequest = new JsonObjectRequest("https://www.mobileservices.example/ws/mobile/savedevicetokenplayerid.php", new JSONObject(postParams), responseListener, errorListener);
        // Disables Volley's response cache so that every call really reaches the server.
        stringPostRequest.setShouldCache(false);
        // Uses this instance's queue, which onCreate creates before registering the push callback
        // that leads here.
        httpRequestQueue.add(stringPostRequest);
        // The post parameters are logged in full.
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobileservices.example/ws/mobile/savedevicetokenplayerid.php], Post Parameters [" + postParams.toString() + "]");

    }

    /**
     * Sends free text to the debug service only when the downloaded styles enable it. It needs
     * appContent and its "styles" object to be present, since both are dereferenced without a null
     * check.
     */
    public void sendDebugMessage(String debugMessage) {

        // If debug email is enabled, send debug message to back-end service.
        String toggleSendDebugMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        // Only the exact value "Y" enables sending; "y", "Yes" or a missing key (optString gives
        // "") leave it off, and the method returns without a request.
        boolean sendDebugMessageEnabled = (!toggleSendDebugMessage.isEmpty() && toggleSendDebugMessage.equals("Y")) ? true : false;
        if (!sendDebugMessageEnabled)
            return;

        Log.i("INFO", "Send Debug Message [" + debugMessage + "]");

        // Create HTTP Post Parameters for Web Service.
        Map<String, String> postParams = new HashMap<String, String>();
        // Only the message is sent, with no app or device identifiers, so the server cannot tell
        // which device sent it.
        postParams.put("debugmessage", debugMessage);

        // Only logs the response.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");
            }

        };

        // Define Error Listener with Anonymous Inner Class Implementation.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
            }

        };

        // Invoke Web Service and Parse Resulting JSON Message.
        JsonObjectRequest stringPostRequest = new JsonObjectRequest("https://www.mobileservices.example/ws/mobile/senddebugmessage.php", new JSONObject(postParams), responseListener, errorListener);
        // Not cached, so repeated identical messages each reach the server.
        stringPostRequest.setShouldCache(false);
        httpRequestQueue.add(stringPostRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobileservices.example/ws/mobile/senddebugmessage.php], Post Parameters [" + postParams.toString() + "]");

    }

    /**
     * Asks the server to create a payment customer for the stored email and location. On a
     * response whose "error" is false, it records KEY_STRIPE_CUSTOMER_ID_CREATED = true in
     * preferences for other screens to check.
     */
    public void createStripeCustomerId() {

        String email = "";
        Context applicationContext = AppManager.this.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Both values come from preferences that other screens write; an empty string means it has
        // not been set yet.
        String locationId = prefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        email = prefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Logs the email and location it is about to use, even when the method then returns early.
        Log.i("INFO", "Create Stripe Customer ID... Email [" + email + "], Location ID [" + locationId + "]");

        // Make sure we have been assigned our email address and our location ID.
        if (locationId.isEmpty() || email.isEmpty())
            return;

        // Create HTTP Post Parameters for Web Service.
        Map<String, String> postParams = new HashMap<String, String>();
        // Add App ID
        postParams.put("appid", AppManager.getInstance().getAppId());
        // appid, locationid and email are the three fields the server script receives.
        postParams.put("locationid", locationId);
        postParams.put("email", email);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Runs on the main thread when Volley delivers the response.
                Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");
                try {
                    // getBoolean throws JSONException when "error" is missing or not a boolean.
                    // The catch below then logs it and the flag stays unset.
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        // Set flag to let the activities know the customer was created successfully.
                        Context applicationContext = AppManager.this.getApplicationContext();
                        SharedPreferences prefs = applicationContext.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        // Only ever set to true here, never back to false. Once a customer is
                        // created the flag stays set across app restarts.
                        prefsEditor.putBoolean("com.jalrevik.MegaWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                        // commit makes the flag durable before the callback returns.
                        prefsEditor.commit();
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + e.getMessage() + "]");
                }
            }

        };

        // Define Error Listener with Anonymous Inner Class Implementation.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
            }

        };

        // Invoke Web Service and Parse Resulting JSON Message.
        JsonObjectRequest stringPostRequest = new JsonObjectRequest("https://www.mobileservices.example/ws/mobile/stripecreatecustomerid.php", new JSONObject(postParams), responseListener, errorListener);
        stringPostRequest.setShouldCache(false);
        // This reaches the same queue as the field through getInstance.
        AppManager.getInstance().httpRequestQueue.add(stringPostRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobileservices.example/ws/mobile/stripecreatecustomerid.php], Post Parameters [" + postParams.toString() + "]");

    }

    /**
     * Reports a scanned tag ID together with the device, location and app IDs. Empty device or
     * location IDs are sent as they are, without an early return.
     */
    public void processNfcTag(String nfcId) {
        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");

        Context applicationContext = AppManager.this.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        // Defaults to "" when no location has been stored.
        String locationId = prefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // Create HTTP Post Parameters for Web Service.
        Map<String, String> postParams = new HashMap<String, String>();
        // Add App ID
        postParams.put("appid", AppManager.getInstance().getAppId());
        // The field names deviceid, locationid and nfcid must match the server script.
        postParams.put("deviceid", deviceId);
        postParams.put("locationid", locationId);
        postParams.put("nfcid", nfcId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Only logs the reply.
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }

        };

        // Define Error Listener with Anonymous Inner Class Implementation.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }

        };

        // Invoke Web Service and Parse Resulting JSON Message.
        JsonObjectRequest stringPostRequest = new JsonObjectRequest("https://www.mobileservices.example/ws/mobile/processnfctag.php", new JSONObject(postParams), responseListener, errorListener);
        stringPostRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(stringPostRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobileservices.example/ws/mobile/processnfctag.php], Post Parameters [" + postParams.toString() + "]");

    }

    /**
     * Returns "" when no token has been stored, so callers test for the empty string rather than
     * null.
     */
    public String getAccessToken() {
        Context applicationContext = getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("com.jalrevik.MegaWash.KEY_ACCESS_TOKEN", "");
        return accessToken;
    }

    /**
     * Returns "" until something stores KEY_DEVICE_ID. The idsAvailable handler relies on that
     * empty value to postpone registering the push ids.
     */
    public String getAppUserDeviceId() {
        Context applicationContext = getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("com.jalrevik.MegaWash.KEY_DEVICE_ID", "");
        return deviceId;
    }

    /**
     * Picks the publishable key of the location whose locationId matches the stored
     * KEY_LOCATION_ID. It returns "" when appContent is null, when no location matches, or when
     * the match has no key.
     */
    public String getStripePublishableKey() {
        // Determine the correct key to use based on the selected location.
        String stripePublishableKey = "";
        // The null check only guards appContent itself.
        if (AppManager.getInstance().appContent != null) {
            Context applicationContext = getApplicationContext();
            SharedPreferences prefs = applicationContext.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId = prefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
            // A "locations" array must exist whenever appContent is set. optJSONArray returns null
            // when the member is missing, and the loop would then fail on length().
            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            // The loop has no break, so if two locations share an ID the last one's key is
            // returned.
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.optJSONObject(i);
                String currentLocationId = location.optString("locationId");
                // optString returns "" for a missing locationId, which never equals a non-empty
                // stored ID but does match an empty one.
                if (currentLocationId.equals(locationId))
                    stripePublishableKey = location.optString("stripeApiPublishableKey");
            }
        }
        // The publishable key is written to the log.
        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");
        return stripePublishableKey;
    }

    // Convert DP values to Pixels
    public int getPixelValueFromDpValue (int dp) {

        // Get Display Metrics
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Calculate pixel conversion
        int pixels = (int)(dp * (displayMetrics.densityDpi / 160.0));
        // pixels = dp × densityDpi / 160, and the int cast truncates. At densityDpi 480, 16 dp
        // gives exactly 48; at 420, 10 dp is 26.25 and returns 26.
        return pixels;

    }

    // Blur an image.
    @SuppressLint("NewApi")
    public Bitmap blurImage(Bitmap inputImage) {
        // Stays null when the input is null, so a null image returns null.
        Bitmap outputBitmap = null;
        if (inputImage != null) {
            // Creates the output bitmap that the blur result is copied into; it has the same size
            // and configuration as the input.
            outputBitmap = Bitmap.createBitmap(inputImage);
            // A new RenderScript context is created on every call and destroyed at the end, so
            // nothing is kept between calls.
            final RenderScript renderScript = RenderScript.create(AppManager.this);
            // Both allocations are backed by bitmaps; Element.U8_4 below means four 8-bit
            // channels, which matches ARGB_8888 pixels.
            Allocation inputAllocation = Allocation.createFromBitmap(renderScript, inputImage);
            Allocation outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 25 is the largest radius this intrinsic blur accepts, so this gives its strongest
            // blur.
            scriptIntrinsicBlur.setRadius(25f);
            scriptIntrinsicBlur.setInput(inputAllocation);
            // The input allocation is read and the result is written into the output allocation,
            // whose contents copyTo then moves into outputBitmap.
            scriptIntrinsicBlur.forEach(outputAllocation);
            outputAllocation.copyTo(outputBitmap);
            // Native resources are released in reverse order of creation: allocations first, then
            // the script, then the context.
            inputAllocation.destroy();
            outputAllocation.destroy();
            scriptIntrinsicBlur.destroy();
            renderScript.destroy();
        }
        return outputBitmap;
    }

    // Determine if the user should see a prompt that they have earned a FREE download credit.
    public void checkDisplayDownloadCreditPrompt(Context context) {

        // Only display the alert if the user should be given download credit.
        // Once the alert has been shown, set the local flag.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // This local flag makes the dialog show at most once per install, since it is never reset
        // here.
        boolean downloadCreditDisplayed = prefs.getBoolean("com.jalrevik.MegaWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        // It needs appContent with a "balance" object, whose "downloadCreditReceived" must be
        // numeric text.
        String downloadCreditReceived = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        // Double.valueOf throws NumberFormatException for empty or non-numeric text, for example a
        // missing key, so the value must always be present.
        double downloadCreditAmount = Double.valueOf(downloadCreditReceived);
        // Example: "5.00" parses to 5.0 > 0, so the dialog shows if it was not shown before; "0"
        // skips it without setting the flag, so it can still appear later if credit arrives.
        if ((downloadCreditAmount > 0) && !downloadCreditDisplayed) {

            String firstName = prefs.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
            // Without a stored first name, the title is the localized STRING_CONGRATULATIONS. With
            // a name, it is "Congratulations, <name>!" built from an English literal.
            String title = firstName.isEmpty() ? AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";
            String virtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // The amount is the raw text from the server, not the parsed double. For example
            // symbol "$", text "5.00" and card "Wash Card" give "You earned a FREE $5.00 credit on
            // your Wash Card for signing up…".
            String message = "You earned a FREE " + AppManager.getInstance().getCurrencySymbol() + downloadCreditReceived + " credit on your " + virtualCardName + " for signing up and being a valued customer!";

            // The dialog is built on the caller's context, which must be an activity able to show
            // windows.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            // One neutral "OK" button that only dismisses the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            );
            // show() returns at once; it does not wait for the user.
            alertDialog.show();

            // The flag is saved right after show(), so it counts as displayed even if the user
            // never taps OK.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("com.jalrevik.MegaWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            prefsEditor.commit();
        }
    }

    public String getCurrencySymbol() {
        // Both reads need appContent with an "app" object. optString returns "" for a missing key.
        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        // The currency code overrides the configured symbol for five codes. USD, CAD and AUD give
        // "$", and GBP and EUR give their Unicode currency signs. Any other code, or an empty one,
        // keeps the configured symbol, which is "" when unset. For example code "CAD" with symbol
        // "C$" returns "$".
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // If the currency code is defined, use that to figure out the symbol instead.
        if (currencyCode.equals("USD"))
            currencySymbol = "$";
        if (currencyCode.equals("CAD"))
            currencySymbol = "$";
        if (currencyCode.equals("AUD"))
            currencySymbol = "$";
        if (currencyCode.equals("GBP"))
            currencySymbol = "\u00A3";
        if (currencyCode.equals("EUR"))
            currencySymbol = "\u20AC";
        // The returned symbol is put straight in front of amounts, with no space, for example in
        // checkDisplayDownloadCreditPrompt.
        return currencySymbol;
    }

    /**
     * Turns a date string like "Wed Aug 27 13:08:45 +0000 2008" into relative text such as "5
     * minutes ago", or into "August 27, 2008" once it is older than nine days.
     */
    public String getTwitterDisplayDate(String dateString) {

        // All the units below are in seconds, so MINUTE is 60, HOUR 3600, DAY 86400 and WEEK
        // 604800.
        final long SECOND = 1;
        final long MINUTE = 60 * SECOND;
        final long HOUR = 60 * MINUTE;
        final long DAY = 24 * HOUR;
        final long WEEK = 7 * DAY;

        // Starts as the input, so a parse failure returns the original string unchanged.
        String displayDate = dateString;
        try {
            // The pattern is weekday, month, day, 24-hour time, numeric zone offset and year.
            // Built without a Locale, it reads day and month names in the device's default locale.
            SimpleDateFormat sf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
            Date parsedDate = sf.parse(dateString);
            Date now = new Date();
            long time = parsedDate.getTime();
            long nowTime = now.getTime();
            // Whole seconds between now and the parsed time, truncated. A time in the future gives
            // a negative value, which the first test below turns into "just now".
            long difference = (nowTime - time) / 1000;
            // Traces: 0–1 s gives "just now", 12 s "12 seconds ago", 30 s "half a minute ago", 45
            // s "less than a minute ago", 75 s "one minute ago", 600 s "10 minutes ago", 4000 s "1
            // hour ago", 10800 s "3 hours ago", 30 h "1 day ago", 3 days "3 days ago", 8 days "1
            // week ago".
            if (difference <= SECOND)
                displayDate = "just now";
            else if (difference < 20 * SECOND)
                displayDate = difference + " seconds ago";
            else if (difference < 40 * SECOND)
                displayDate = "half a minute ago";
            else if (difference < MINUTE)
                displayDate = "less than a minute ago";
            else if (difference <= 90 * SECOND)
                displayDate = "one minute ago";
            else if (difference <= 59 * MINUTE)
                displayDate = ((int)(difference / MINUTE)) + " minutes ago";
            else if (difference <= 90 * MINUTE)
                displayDate = "1 hour ago";
            else if (difference <= 24 * HOUR)
                displayDate = ((int)(difference / HOUR)) + " hours ago";
            else if (difference <= 36 * HOUR)
                displayDate = "1 day ago";
            else if (difference < WEEK)
                displayDate = ((int)(difference / DAY)) + " days ago";
            else if (difference >= 7 * DAY && difference <= 9 * DAY)
                displayDate = "1 week ago";
            else {
                // Reached only for more than nine days (777600 s). The output uses the full month
                // name, day without padding and year, for example "March 4, 2019", with the month
                // name in the default locale.
                sf = new SimpleDateFormat("MMMM d, yyyy");
                displayDate = sf.format(parsedDate);
            }
        }
        catch (ParseException pe) {
            // Only a ParseException is caught. displayDate still holds the input at this point.
            Log.e("ERROR", "Exception [" + pe.getClass().getSimpleName() + "] Occurred... Message [" + pe.getMessage() + "]");
        }
        return displayDate;

    }

    /**
     * Turns a Unix timestamp in seconds, given as text, into a compact age: seconds, minutes,
     * hours, days or weeks with a one-letter suffix.
     */
    public String getInstagramDisplayDate(String dateString) {

        final long SECOND = 1;
        final long MINUTE = 60 * SECOND;
        final long HOUR = 60 * MINUTE;
        final long DAY = 24 * HOUR;
        final long WEEK = 7 * DAY;

        // Starts empty, so any failure below returns "".
        String displayDate = "";
        try {
            // Long.valueOf throws for non-numeric text, which the catch turns into an empty
            // result. The value is multiplied by 1000 because Date takes milliseconds.
            Date parsedDate = new Date(Long.valueOf(dateString) * 1000L);
            Date now = new Date();
            long time = parsedDate.getTime();
            long nowTime = now.getTime();
            long difference = (nowTime - time) / 1000;
            // Each bucket uses truncating division. 45 s gives "45s", 90 s "1m", 7200 s "2h",
            // 259200 s "3d", and 20 days (1728000 s) gives 2.86 weeks, shown as "2w". A future
            // timestamp gives a negative difference, for example "-30s".
            if (difference < MINUTE)
                displayDate = difference + "s";
            else if (difference < HOUR)
                displayDate = ((int)(difference / MINUTE)) + "m";
            else if (difference < DAY)
                displayDate = ((int)(difference / HOUR)) + "h";
            else if (difference < WEEK)
                displayDate = ((int)(difference / DAY)) + "d";
            else
                displayDate = ((int)(difference / WEEK)) + "w";
        }
        catch (Exception e) {
            // Catches any exception, including NumberFormatException from Long.valueOf.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        return displayDate;

    }

    /**
     * Maps a configured font family name to a font file under assets/fonts. It returns null for
     * any family not listed.
     */
    public String getFontFileName(String fontFamily) {

        // Create HashMap of Font File Names
        HashMap<String, String> fontNamesMap = new HashMap<String, String>();
        // The map is rebuilt on every call. Lookups are exact and case-sensitive, so
        // "OpenSansbold" gives null.
        fontNamesMap.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontNamesMap.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontNamesMap.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontNamesMap.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontNamesMap.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontNamesMap.put("OpenSansLight", "OpenSans-Light.ttf");
        fontNamesMap.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontNamesMap.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontNamesMap.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontNamesMap.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        fontNamesMap.put("RussoOne", "RussoOne.ttf");
        // Most keys drop the hyphen of their file name, but this one keeps it. The configured
        // family name must use the key exactly as written here.
        fontNamesMap.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");

        // Custom fonts.
        fontNamesMap.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        // Retrieve Font File from HashMap.
        String fontFileName = fontNamesMap.get(fontFamily);
        // The log shows a null file name when the family is unknown.
        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + fontFamily + "]");
        // Each configure helper in this class checks for null before loading the asset, so an
        // unknown family just leaves the default typeface.
        return fontFileName;

    }

    /**
     * Styles a navigation bar from the downloaded "styles" object: title color and font, optional
     * transparent background, and optional back arrow tint. A style that is missing or malformed
     * is skipped and leaves the layout's value.
     */
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBarView, TextView navigationTitleView, ImageView navigationArrowView) {

        // Set navigation bar title color.
        String titleColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // The "rgb" check only tests that the text contains "rgb". The value must still have the
        // rgb(r,g,b) form that getColorWithRGB parses.
        if (!titleColor.isEmpty() && (titleColor.indexOf("rgb") >= 0)) {
            int titleColorResource = AppManager.getInstance().getColorWithRGB(titleColor);
            navigationTitleView.setTextColor(titleColorResource);
        }

        // Set the navigation bar title font.
        String titleFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        // An empty value means no custom font is configured.
        if (!titleFont.isEmpty()) {
            String fontFileName = AppManager.getInstance().getFontFileName(titleFont);
            if (fontFileName != null) {
                // The path is built as "fonts/" plus the mapped file name, so the file must exist
                // in the app's assets/fonts folder under exactly that name.
                Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                navigationTitleView.setTypeface(customFont);
            }
        }

        // Set background clear.
        String backgroundClear = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        // Only the exact value "Y" clears the background.
        if (!backgroundClear.isEmpty()) {
            // Alpha 0 makes the bar fully transparent, so whatever lies behind it shows through.
            // Any other value leaves the layout's background untouched.
            if (backgroundClear.equals("Y"))
                navigationBarView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }

        // Set back arrow color if the arrow is defined in the layout file.
        if (navigationArrowView != null) {
            // Layouts without a back arrow pass null, and in that case the arrow color is never
            // read.
            String navigationArrowColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            if (!navigationArrowColor.isEmpty() && (navigationArrowColor.indexOf("rgb") >= 0)) {
                int arrowColorResource = AppManager.getInstance().getColorWithRGB(navigationArrowColor);
                // setColorFilter tints the whole arrow image with the parsed color.
                navigationArrowView.setColorFilter(arrowColorResource);
            }
        }

    }

    /**
     * Applies the configured "actionButtonFont" to one button; with no configured or mapped font,
     * the button keeps its current typeface.
     */
    public void configureActionButtonFont(Context context, Button actionButton) {

        // Configure the font for use in action buttons.
        String actionFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        // Needs appContent with a "styles" object; an empty value skips the font change.
        if (!actionFont.isEmpty()) {
            String fontFileName = AppManager.getInstance().getFontFileName(actionFont);
            if (fontFileName != null) {
                Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                actionButton.setTypeface(customFont);
            }
        }

    }

    /**
     * Applies the configured "headerFont" to a text view in the same way as
     * configureActionButtonFont.
     */
    public void configureHeaderFont(Context context, TextView headerText) {

        // Configure the font for use in header text.
        String headerFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("headerFont");
        if (!headerFont.isEmpty()) {
            String fontFileName = AppManager.getInstance().getFontFileName(headerFont);
            if (fontFileName != null) {
                Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                headerText.setTypeface(customFont);
            }
        }

    }

    /**
     * Loads a remote back-arrow image into the given view when "leftArrowImageUrl" looks like a
     * web address. Otherwise the layout's own image stays.
     */
    public void configureBackButtonImage(Context context, ImageView backButtonImage) {

        // Configure the back button in the navigation bar.
        String leftArrowImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        // Only values containing "http" are loaded. Picasso fetches asynchronously and sets the
        // image when it arrives, so the view shows its current image until then.
        if (!leftArrowImageUrl.isEmpty() && (leftArrowImageUrl.indexOf("http") >= 0))
            Picasso.with(context).load(leftArrowImageUrl).into(backButtonImage);

    }

    /**
     * Parses text in the form "rgb(R,G,B)" into an opaque color int.
     */
    public int getColorWithRGB(String colorStringRGB) {
        Log.i("INFO", "Get Color from RGB [" + colorStringRGB + "]");
        // Example: "rgb(12,34,56)" becomes "12,34,56", splits into "12", "34", "56", and returns
        // Color.rgb(12, 34, 56).
        String numericString = colorStringRGB.replace("rgb(", "").replace(")", "");
        String[] colorStringTokens = numericString.split(",");
        // Integer.parseInt rejects spaces and fewer than three parts give an index error.
        // Components must therefore be comma-separated with no spaces, as in "rgb(12,34,56)".
        int numericRed = Integer.parseInt(colorStringTokens[0]);
        int numericGreen = Integer.parseInt(colorStringTokens[1]);
        int numericBlue = Integer.parseInt(colorStringTokens[2]);
        // Alpha is fixed at 255, so the result is always opaque; Color.rgb does not clamp the
        // components to 0–255, so out-of-range values bleed into the neighbouring channel's bits.
        return Color.rgb(numericRed, numericGreen, numericBlue);
    }

    /**
     * Logs a JSON object pretty-printed with four-space indents, split into pieces so that long
     * documents are not cut off by the log's per-message size limit.
     */
    public void printFormattedJsonObject(JSONObject jsonObject) {
        // The compact form is the fallback if indented printing throws.
        String formattedJsonObject = jsonObject.toString();
        try {
            formattedJsonObject = jsonObject.toString(4);
        }
        catch (JSONException e) {
            // Nothing to do.
        }
        // Print json object in chunks of 4000 characters.
        int maximumBytes = 4000;
        // Each pass logs the first 4000 characters and keeps the rest. A 9500-character string is
        // logged as 4000, 4000 and then 1500 characters by the final check.
        while (formattedJsonObject.length() > maximumBytes) {
            String chunk = formattedJsonObject.substring(0, maximumBytes);
            Log.i("INFO", chunk);
            formattedJsonObject = formattedJsonObject.substring(maximumBytes);
        }
        // Skips logging an empty remainder, for example when the length was an exact multiple of
        // 4000.
        if (formattedJsonObject.length() > 0)
            Log.i("INFO", formattedJsonObject);
    }

    /**
     * Does the same for a JSON array: four-space indents, compact fallback and 4000-character log
     * pieces.
     */
    public void printFormattedJsonArray(JSONArray jsonArray) {
        String formattedJsonArray = jsonArray.toString();
        try {
            formattedJsonArray = jsonArray.toString(4);
        }
        catch (JSONException e) {
            // Nothing to do.
        }
        // Print json array in chunks of 4000 characters.
        int maximumBytes = 4000;
        // Pieces are cut at fixed character positions, so a line of the formatted JSON may be
        // split across two log entries.
        while (formattedJsonArray.length() > maximumBytes) {
            String chunk = formattedJsonArray.substring(0, maximumBytes);
            Log.i("INFO", chunk);
            formattedJsonArray = formattedJsonArray.substring(maximumBytes);
        }
        if (formattedJsonArray.length() > 0)
            Log.i("INFO", formattedJsonArray);
    }

    /**
     * Returns the smallest allowed charge in major currency units for the payment processor
     * selected in Constants.PAYMENT_PROCESSOR.
     */
    public double getMinimumChargeAmount() {
        double minimumChargeAmount = 0.0;
        // Minimum charge for Stripe is 50 cents.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
            minimumChargeAmount = 0.50;
        // Minimum charge for Realex is 10 cents.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
            minimumChargeAmount = 0.10;
        // Minimum charge for Moneris is 10 cents.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
            minimumChargeAmount = 0.10;
        // Stripe gives 0.50 and the other two checked processors 0.10. Any processor not checked
        // above returns 0.0, meaning no minimum.
        return minimumChargeAmount;
    }

    /**
     * Returns the display name of the location whose locationId matches the stored
     * KEY_LOCATION_ID. It returns "" when appContent is null or no location matches.
     */
    public String getFavoriteLocationName() {
        String favoriteLocationName = "";
        if (AppManager.getInstance().appContent != null) {
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId = prefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
            // As in getStripePublishableKey, a non-null appContent needs a "locations" array, or
            // the loop's length() call fails.
            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.optJSONObject(i);
                String currentLocationId = location.optString("locationId");
                // Unlike getStripePublishableKey, this stops at the first match, so with duplicate
                // IDs the first location's name is returned.
                if (currentLocationId.equals(locationId)) {
                    favoriteLocationName = location.optString("locationName");
                    break;
                }
            }
        }
        return favoriteLocationName;
    }

    // De-serialize menu item option values from application preferences.
    // Make sure information is not missing or corrupted.
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String menuItemOptionValues) {

        // Parses a stored string back into option values. Records are separated by "<VALUES>",
        // fields by "<PARAMS>", and each field is a label such as "price:" followed by its value.
        ArrayList<MenuItemOptionValue> menuItemOptionValuesList = new ArrayList<MenuItemOptionValue>();

        // Example:
        // "categoryId:3<PARAMS>itemId:7<PARAMS>optionId:2<PARAMS>valueId:5<PARAMS>title:Large<PARAMS>price:1.50"
        // has no "<VALUES>" and yields one value with price "1.50". An empty string yields an
        // empty list.
        if (menuItemOptionValues.contains("<VALUES>")) {

            // split takes a regex, but "<" and ">" are not special in it, so the delimiter is
            // matched literally. Trailing empty records are dropped by split.
            String[] menuOptionValues = menuItemOptionValues.split("<VALUES>");
            for (String menuOptionValue : menuOptionValues) {

                // Field order does not matter; each piece is matched by its label prefix.
                String[] parameters = menuOptionValue.split("<PARAMS>");

                // These start empty so that the checks below can tell whether each field was
                // found.
                String categoryId = "";
                String itemId = "";
                String optionId = "";
                String valueId = "";
                String title = "";
                String price = "";

                for (String parameter : parameters) {
                    // The isEmpty guard keeps the first non-empty occurrence of each label. For
                    // example, a second "title:" piece is ignored once a title has been set.
                    if (parameter.startsWith("categoryId:") && categoryId.isEmpty())
                        categoryId = parameter.replace("categoryId:", "");
                    if (parameter.startsWith("itemId:") && itemId.isEmpty())
                        itemId = parameter.replace("itemId:", "");
                    if (parameter.startsWith("optionId:") && optionId.isEmpty())
                        optionId = parameter.replace("optionId:", "");
                    if (parameter.startsWith("valueId:") && valueId.isEmpty())
                        valueId = parameter.replace("valueId:", "");
                    if (parameter.startsWith("title:") && title.isEmpty())
                        title = parameter.replace("title:", "");
                    if (parameter.startsWith("price:") && price.isEmpty())
                        price = parameter.replace("price:", "");
                }

                // All six fields must be non-empty. A record missing any one, for example without
                // a price, is skipped silently rather than added.
                if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty())
                    menuItemOptionValuesList.add(new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price));

            }

        } else {

            // A single record without "<VALUES>" is parsed with the same label rules.
            String[] parameters = menuItemOptionValues.split("<PARAMS>");

            String categoryId = "";
            String itemId = "";
            String optionId = "";
            String valueId = "";
            String title = "";
            String price = "";

            for (String parameter : parameters) {
                if (parameter.startsWith("categoryId:") && categoryId.isEmpty())
                    categoryId = parameter.replace("categoryId:", "");
                if (parameter.startsWith("itemId:") && itemId.isEmpty())
                    itemId = parameter.replace("itemId:", "");
                if (parameter.startsWith("optionId:") && optionId.isEmpty())
                    optionId = parameter.replace("optionId:", "");
                if (parameter.startsWith("valueId:") && valueId.isEmpty())
                    valueId = parameter.replace("valueId:", "");
                if (parameter.startsWith("title:") && title.isEmpty())
                    title = parameter.replace("title:", "");
                if (parameter.startsWith("price:") && price.isEmpty())
                    price = parameter.replace("price:", "");
            }

            // Fields are required here as in the multi-record branch, so one incomplete record
            // gives an empty list.
            if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty())
                menuItemOptionValuesList.add(new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price));

        }

        // The list may be shorter than the number of stored records, since incomplete records are
        // skipped.
        return menuItemOptionValuesList;

    }

    // Reserialize menu item option values for storage in application preferences.
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValues) {

        // Builds the exact format deserializeMenuItemOptionValues reads back. Field values must
        // not contain "<PARAMS>" or "<VALUES>", or the round trip splits them.
        ArrayList<String> valuesList = new ArrayList<String>();

        // Each value becomes one record with all six labels in a fixed order.
        for (MenuItemOptionValue menuItemOptionValue : menuItemOptionValues)
            valuesList.add("categoryId:" + menuItemOptionValue.getCategoryId() + "<PARAMS>itemId:" + menuItemOptionValue.getItemId() + "<PARAMS>optionId:" + menuItemOptionValue.getOptionId() + "<PARAMS>valueId:" + menuItemOptionValue.getValueId() + "<PARAMS>title:" + menuItemOptionValue.getTitle() + "<PARAMS>price:" + menuItemOptionValue.getPrice());

        // Records are joined with "<VALUES>". An empty list gives "", which deserializes back to
        // an empty list.
        String serializedValues = TextUtils.join("<VALUES>", valuesList);

        return serializedValues;

    }

    // De-serialize car wash extra items from application preferences.
    // Make sure information is not missing or corrupted.
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String carWashExtras) {

        // Parses stored car wash extras. The delimiters and label rules match
        // deserializeMenuItemOptionValues, but with eleven labelled fields.
        ArrayList<CarWashExtraItem> carWashExtraItems = new ArrayList<CarWashExtraItem>();

        // One record is stored without "<VALUES>"; several are joined with it.
        if (carWashExtras.contains("<VALUES>")) {

            // The delimiter is taken literally, since its characters are not special in a regex.
            String[] carWashExtraValues = carWashExtras.split("<VALUES>");
            for (String carWashExtraValue : carWashExtraValues) {

                String[] parameters = carWashExtraValue.split("<PARAMS>");

                // extraDescription and tagIds are read like the other fields but are allowed to
                // stay empty.
                String extraId = "";
                String extraName = "";
                String extraDescription = "";
                String price = "";
                String textColor = "";
                String gradientTopColor = "";
                String gradientBottomColor = "";
                String downgrade = "";
                String tagIds = "";
                String applySalesTax = "";
                String salesTaxAmount = "";

                for (String parameter : parameters) {
                    // The first non-empty occurrence of each label wins; any later repeat is
                    // ignored.
                    if (parameter.startsWith("extraId:") && extraId.isEmpty())
                        extraId = parameter.replace("extraId:", "");
                    if (parameter.startsWith("extraName:") && extraName.isEmpty())
                        extraName = parameter.replace("extraName:", "");
                    if (parameter.startsWith("extraDescription:") && extraDescription.isEmpty())
                        extraDescription = parameter.replace("extraDescription:", "");
                    if (parameter.startsWith("price:") && price.isEmpty())
                        price = parameter.replace("price:", "");
                    if (parameter.startsWith("textColor:") && textColor.isEmpty())
                        textColor = parameter.replace("textColor:", "");
                    if (parameter.startsWith("gradientTopColor:") && gradientTopColor.isEmpty())
                        gradientTopColor = parameter.replace("gradientTopColor:", "");
                    if (parameter.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty())
                        gradientBottomColor = parameter.replace("gradientBottomColor:", "");
                    if (parameter.startsWith("downgrade:") && downgrade.isEmpty())
                        downgrade = parameter.replace("downgrade:", "");
                    if (parameter.startsWith("tagIds:") && tagIds.isEmpty())
                        tagIds = parameter.replace("tagIds:", "");
                    if (parameter.startsWith("applySalesTax:") && applySalesTax.isEmpty())
                        applySalesTax = parameter.replace("applySalesTax:", "");
                    if (parameter.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty())
                        salesTaxAmount = parameter.replace("salesTaxAmount:", "");
                }

                // Nine fields are required: extraId, extraName, price, textColor, both gradient
                // colors, downgrade, applySalesTax and salesTaxAmount. A record missing any of
                // them is dropped. An empty description or tag list still passes.
                if (!extraId.isEmpty() && !extraName.isEmpty() && !price.isEmpty() && !textColor.isEmpty() && !gradientTopColor.isEmpty() && !gradientBottomColor.isEmpty() && !downgrade.isEmpty() && !applySalesTax.isEmpty() && !salesTaxAmount.isEmpty())
                    carWashExtraItems.add(new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount));

            }

        } else {

            // Single-record path with the same parsing and requirements.
            String[] parameters = carWashExtras.split("<PARAMS>");

            String extraId = "";
            String extraName = "";
            String extraDescription = "";
            String price = "";
            String textColor = "";
            String gradientTopColor = "";
            String gradientBottomColor = "";
            String downgrade = "";
            String tagIds = "";
            String applySalesTax = "";
            String salesTaxAmount = "";

            for (String parameter : parameters) {
                if (parameter.startsWith("extraId:") && extraId.isEmpty())
                    extraId = parameter.replace("extraId:", "");
                if (parameter.startsWith("extraName:") && extraName.isEmpty())
                    extraName = parameter.replace("extraName:", "");
                if (parameter.startsWith("extraDescription:") && extraDescription.isEmpty())
                    extraDescription = parameter.replace("extraDescription:", "");
                if (parameter.startsWith("price:") && price.isEmpty())
                    price = parameter.replace("price:", "");
                if (parameter.startsWith("textColor:") && textColor.isEmpty())
                    textColor = parameter.replace("textColor:", "");
                if (parameter.startsWith("gradientTopColor:") && gradientTopColor.isEmpty())
                    gradientTopColor = parameter.replace("gradientTopColor:", "");
                if (parameter.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty())
                    gradientBottomColor = parameter.replace("gradientBottomColor:", "");
                if (parameter.startsWith("downgrade:") && downgrade.isEmpty())
                    downgrade = parameter.replace("downgrade:", "");
                if (parameter.startsWith("tagIds:") && tagIds.isEmpty())
                    tagIds = parameter.replace("tagIds:", "");
                if (parameter.startsWith("applySalesTax:") && applySalesTax.isEmpty())
                    applySalesTax = parameter.replace("applySalesTax:", "");
                if (parameter.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty())
                    salesTaxAmount = parameter.replace("salesTaxAmount:", "");
            }

            // A lone record that fails the nine-field check gives an empty list.
            if (!extraId.isEmpty() && !extraName.isEmpty() && !price.isEmpty() && !textColor.isEmpty() && !gradientTopColor.isEmpty() && !gradientBottomColor.isEmpty() && !downgrade.isEmpty() && !applySalesTax.isEmpty() && !salesTaxAmount.isEmpty())
                carWashExtraItems.add(new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount));

        }

        // Extras appear in the same order as their records in the stored string.
        return carWashExtraItems;

    }

    // Reserialize carwash extras for storage in application preferences.
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> carWashExtraItems) {

        // Builds the format that deserializeCarWashExtras reads back. Values must not contain
        // "<PARAMS>" or "<VALUES>".
        ArrayList<String> valuesList = new ArrayList<String>();

        // All eleven labels are written every time, including the empty optional ones, and empty
        // fields still carry their label.
        for (CarWashExtraItem carWashExtraItem : carWashExtraItems)
            valuesList.add("extraId:" + carWashExtraItem.getExtraId() + "<PARAMS>extraName:" + carWashExtraItem.getExtraName() + "<PARAMS>extraDescription:" + carWashExtraItem.getExtraDescription() + "<PARAMS>price:" + carWashExtraItem.getPrice() + "<PARAMS>textColor:" + carWashExtraItem.getTextColor() + "<PARAMS>gradientTopColor:" + carWashExtraItem.getGradientTopColor() + "<PARAMS>gradientBottomColor:" + carWashExtraItem.getGradientBottomColor() + "<PARAMS>downgrade:" + carWashExtraItem.getDowngrade() + "<PARAMS>tagIds:" + carWashExtraItem.getTagIds() + "<PARAMS>applySalesTax:" + carWashExtraItem.getApplySalesTax() + "<PARAMS>salesTaxAmount:" + carWashExtraItem.getSalesTaxAmount());

        // Records are joined with "<VALUES>". An empty list gives "", which deserializes to an
        // empty list.
        String serializedValues = TextUtils.join("<VALUES>", valuesList);

        return serializedValues;

    }

    // Return localized strings.
    public static String getLocalizedString(String stringConstant) {
        // The language code comes from appContent's "app" object once content is loaded, and "en"
        // is used before then. After loading, a missing "languageCode" gives "", which matches no
        // entry and returns null.
        String languageCode;
        // Check to see if the content has been downloaded yet.
        if (AppManager.getInstance().appContent != null)
            languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        else
            languageCode = "en";
        // An unknown constant gives a null inner map here, and the next line then throws
        // NullPointerException.
        Map<String, String> localizedString = localizedStrings.get(stringConstant);
        // Only "en" and "it" have values, so any other code returns null.
        return localizedString.get(languageCode);
    }

    // Expose text to speech to activities.
    public void speakText(String textToSpeak) {
        // The requested text is logged even when the engine is not ready and nothing is spoken.
        Log.i("INFO", "Speak Text [" + textToSpeak + "]");
        // QUEUE_ADD appends to whatever is already being spoken instead of interrupting it. Before
        // successful initialization the request is dropped, not queued.
        if (textToSpeechReady)
            textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null);
    }

    // Check to see if the bitmap has been preloaded.
    public boolean bitmapCacheContainsImage(String imageUrl) {
        // True only for a non-empty URL containing "http" whose bitmap is already cached.
        boolean cacheContainsImage;
        // A failed download is never cached, so a URL that could not be loaded keeps returning
        // false.
        if (!imageUrl.isEmpty() && (imageUrl.indexOf("http") >= 0) && (bitmapCache.get(imageUrl) != null))
            cacheContainsImage = true;
        else
            cacheContainsImage = false;
        // Each check is logged with its result.
        Log.i("INFO", "Bitmap Cache Contains [" + imageUrl + "] ... [" + cacheContainsImage + "]");
        return cacheContainsImage;
    }

    // Preload puzzle game bitmaps into cache.
    public void preloadImages() {
        // Starts one background download per configured puzzle image URL that is not cached yet.
        // It needs appContent with a "styles" object.
        Log.i("INFO", "Preload Images...");
        String imageUrl;
        // Download and cache puzzle game images in background threads.
        imageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        // Eight style keys are read: a background, a title and six piece images. Missing keys give
        // "" and are skipped below.
        String puzzleGameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");
        // Each URL must be non-empty, contain "http" and be absent from the cache. A URL already
        // cached is not downloaded again.
        if (!imageUrl.isEmpty() && (imageUrl.indexOf("http") >= 0) && (bitmapCache.get(imageUrl) == null))
            new DownloadBitmapTask().execute(imageUrl);
        // Every download runs as its own task; the cache is filled as each one finishes, in no
        // fixed order.
        if (!puzzleGameTitleImageUrl.isEmpty() && (puzzleGameTitleImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGameTitleImageUrl) == null))
            new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
        if (!puzzleGamePiece1RetinaImageUrl.isEmpty() && (puzzleGamePiece1RetinaImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece1RetinaImageUrl) == null))
            new DownloadBitmapTask().execute(puzzleGamePiece1RetinaImageUrl);
        if (!puzzleGamePiece2RetinaImageUrl.isEmpty() && (puzzleGamePiece2RetinaImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece2RetinaImageUrl) == null))
            new DownloadBitmapTask().execute(puzzleGamePiece2RetinaImageUrl);
        if (!puzzleGamePiece3RetinaImageUrl.isEmpty() && (puzzleGamePiece3RetinaImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece3RetinaImageUrl) == null))
            new DownloadBitmapTask().execute(puzzleGamePiece3RetinaImageUrl);
        if (!puzzleGamePiece4RetinaImageUrl.isEmpty() && (puzzleGamePiece4RetinaImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece4RetinaImageUrl) == null))
            new DownloadBitmapTask().execute(puzzleGamePiece4RetinaImageUrl);
        if (!puzzleGamePiece5RetinaImageUrl.isEmpty() && (puzzleGamePiece5RetinaImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece5RetinaImageUrl) == null))
            new DownloadBitmapTask().execute(puzzleGamePiece5RetinaImageUrl);
        // The method returns at once without waiting. Callers check bitmapCacheContainsImage to
        // see which images have arrived.
        if (!puzzleGamePiece6RetinaImageUrl.isEmpty() && (puzzleGamePiece6RetinaImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece6RetinaImageUrl) == null))
            new DownloadBitmapTask().execute(puzzleGamePiece6RetinaImageUrl);
    }

}
