/*
 * Fragment screen for changing the billing on a pet wash membership plan. It shows the chosen plan
 * and price from its argument map and lets the user either type a card into a Stripe
 * CardInputWidget or reuse a payment source already on the customer's Stripe record. refreshView
 * alone decides the card label and whether Register is enabled, checking three shared sources in
 * order: the widget's card, AppManager.creditDebitCard, then AppManager.stripeCustomer. Register
 * either turns the card into a Stripe token or reuses an existing source id, then posts it to the
 * subscribe web service; on success processSuccessfulPayment queues two save requests, sets a
 * OneSignal tag and a preference, and shows a dialog that leads to the summary screen. onStart
 * registers a receiver and asks the activity for the customer record so the view can be redrawn
 * when it arrives, and onStop unregisters that receiver.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the view references found in onViewCreated and the receiver created in onStart; card and
 * customer state is read from AppManager, not kept in fields here.
 */
public class PetWashMemberClubUpdateBillingStripeFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; the dialog code checks it for null,
     * so network callbacks that arrive after detach show nothing.
     */
    Context context;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    FrameLayout frameLayout;
    Button registerButton;

    /**
     * A new receiver is created in each onStart and unregistered in onStop, so each registration
     * has a matching removal across start/stop cycles.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }


    /**
     * Older platforms call only this Activity overload, which is why the deprecation warning is
     * suppressed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    /**
     * Both overloads route here, so context is set whichever one the platform calls; if both run,
     * the same object is simply stored twice.
     */
    private void onAttachToContext(Context context) {

        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_update_billing_stripe, container, false);
    }


    /**
     * Wires every control, then ends with refreshView so the first frame already shows the right
     * card label and Register state.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        // Get the selected plan values
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The argument bundle must hold a map under BUNDLE_PARAMETERS_MAP with the plan name,
        // monthly price and plan id as Strings; without it the cast yields null and the first get
        // throws.
        String planName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME");
        String price = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        final String planId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");

        // Respond to back button presses
        //
        ImageView backButton = (ImageView) v.findViewById(R.id.img_pet_wash_member_club_update_billing_back_button);
        // Goes back to the plan picker and passes the same argument map back, so the plan chosen
        // there is kept.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");

                // Play click sound effect
                //
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        // Set the plan name and price
        TextView name = (TextView) v.findViewById(R.id.text_pet_wash_membership_plan_name);
        name.setText(planName);

        // The symbol comes from AppManager, so it follows whatever currency the app is set to
        // rather than the plan data.
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        TextView amount = (TextView) v.findViewById(R.id.text_pet_wash_membership_plan_amount);
        // Strips every ".00" before adding the symbol and suffix; for example, price "25.00" shows
        // as the symbol + "25 Per Month", while "25.50" stays as "25.50".
        amount.setText(currencySymbol + price.replace(".00", "") + " Per Month");

        cardName = (TextView) v.findViewById(R.id.text_pet_wash_membership_payment_method);
        // The label and the image button below do the same thing: each toggles the card entry
        // panel and redraws.
        cardName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                // Play click sound effect
                //
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Display the Stripe card input container
                //
                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = (ImageView) v.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                // Play click sound effect
                //
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Display the Stripe card input container
                //
                toggleStripeCardInputContainer();
            }
        });

        stripeCardInputWidgetContainer = (RelativeLayout) v.findViewById(R.id.stripe_card_input_widget_container);
        // The panel starts hidden and is shown only through toggleStripeCardInputContainer.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget) v.findViewById(R.id.card_input_widget);
        // Every field event re-checks the done button, so its label switches between Cancel and
        // Save Card as soon as the card becomes complete or incomplete.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {

            @Override
            public void onFocusChange(String focusField) {
                Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

                // Update the complete button
                //
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCardComplete() {
                Log.i("INFO", "Stripe Card Number Complete");

                // Update the complete button
                //
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onExpirationComplete() {
                Log.i("INFO", "Stripe Expiration Date Complete");

                // Update the complete button
                //
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCvcComplete() {
                Log.i("INFO", "Stripe CVC Complete");

                // Update the complete button
                //
                updateStripeCardInputCompleteButton();
            }
        });

        stripeCardInputCompleteButton = (TextView) v.findViewById(R.id.text_stripe_card_widget_done);
        // One handler serves both the Cancel and Save Card labels: it hides the keyboard and the
        // panel, keeps any complete card and redraws.
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed DONE for Payment Method");

                // Hide soft keyboard
                //
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // getActivity is null after detach and getCurrentFocus is null when no view has
                // focus; either case would throw a NullPointerException without this guard.
                if(getActivity() != null && getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // Hide the Stripe card input container
                //
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Set the card value in the app manager
                //
                if(stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Redraws so the card label and the Register button reflect the card just saved or
                // cancelled.
                refreshView();
            }
        });
        // Sets the initial Cancel state before any card input event arrives.
        updateStripeCardInputCompleteButton();

        // Respond to register button presses
        //
        registerButton = (Button) v.findViewById(R.id.button_pet_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed REGISTER");

                // Play click sound effect
                //
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Disable the register button.  It will be re-enabled if there is an error processing the request.
                //
                registerButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PROCESSING"));
                // Disabling the button blocks double submission while the token or web request is
                // running; every failure path then calls refreshView, which resets the text to
                // Register and re-enables the button if a card is still available.
                registerButton.setEnabled(false);

                // With no card typed or stored, the subscription reuses a payment source already
                // on the Stripe customer record; otherwise a new token is created from the card.
                if(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
                    if(AppManager.getInstance().stripeCustomer != null) {

                        // Find the end user's default payment method
                        //
                        String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                        // optString returns an empty string for a missing key, so this branch
                        // covers customers with no default_source.
                        if(defaultSource.isEmpty()) {
                            if(AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                                JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                                // The loop overwrites defaultSource on each pass, so the id of the
                                // last entry is sent; for example, sources [a, b] give "b". An
                                // empty list leaves it empty.
                                for(int i = 0; i < sources.length(); i++) {
                                    JSONObject source = sources.optJSONObject(i);

                                    defaultSource = source.optString("id");
                                }
                            }
                        }

                        // Subscribe the customer
                        //
                        subscribeCustomerUpdate(defaultSource, planId);
                    }
                }
                else {
                    try {

                        // Get the Stripe token
                        //
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        // The widget card is used before the stored one, in the same order
                        // refreshView uses to label the card, so the card charged is the card
                        // shown.
                        stripe.createToken(((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget .getCard() : AppManager.getInstance().creditDebitCard),
                                new TokenCallback() {

                                    @Override
                                    public void onSuccess(Token token) {

                                        // Get the token ID
                                        //
                                        String tokenId = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");

                                        // Subscribe the customer
                                        //
                                        subscribeCustomerUpdate(tokenId, planId);
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        // Token creation failures arrive here asynchronously, and
                                        // the message includes the Stripe library's own
                                        // description.
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                        // Enable the register button
                                        //
                                        refreshView();
                                    }
                                }
                        );
                    }
                    catch(Exception error) {
                        // Catches exceptions thrown synchronously while building the Stripe client
                        // or starting token creation; asynchronous failures go to onError above.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                        // Enable the register button
                        //
                        refreshView();
                    }
                }
            }
        });

        // Update the view
        //
        refreshView();
    }


    /**
     * Registers the receiver before asking for the customer, so a broadcast sent in reply cannot
     * arrive before the receiver exists.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onStart...");
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new PetWashMemberClubUpdateBillingStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Get the customer
        //
        ((BaseActivity) getActivity()).stripeGetCustomer();
    }


    /**
     * Removes the receiver registered in onStart; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so these two methods must
     * stay paired.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onStop...");
        super.onStop();

        getActivity().unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside PetWashMemberClubUpdateBillingStripeFragment onDetach...");
        super.onDetach();
        // The null checks in displayChargeProcessingError and processSuccessfulPayment depend on
        // this being cleared.
        context = null;
    }


    /**
     * Rebuilds the card label, its colour, and Register's enabled state and background from
     * scratch on every call, so any callback can run it safely. Card order is: widget card, then
     * AppManager.creditDebitCard, then a source on AppManager.stripeCustomer. With none of these,
     * the label stays "Please select a card" in yellow and Register stays disabled.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        // Initialize the card name text color and the action button color from the app styles
        //
        int textColor = Color.rgb(255, 255, 0);
        // Assumes appContent has a styles object; the colour string is used only if it contains
        // "rgb".
        String cssActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Initialize the card name text and the register button state
        //
        String cardNameText = "Please select a card";
        boolean registerButtonEnabled = false;

        // Initialize the disabled button background
        //
        Drawable registerButtonDisabledDrawable;
        // getDrawable(int, Theme) exists only from Lollipop on, so older devices use the
        // one-argument form.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            registerButtonDisabledDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            registerButtonDisabledDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Starts from the disabled look; only the branches that find a card switch to the enabled
        // one.
        Drawable registerButtonDrawable = registerButtonDisabledDrawable;

        // Set the end user's default payment method
        //
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

            if (AppManager.getInstance().stripeCustomer != null) {

                // Find the end user's default payment method
                //
                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    String cardType = null;
                    String cardNumber = null;
                    // Stops at the entry whose id matches default_source; without a match, the
                    // last entry's brand and last4 remain. For example, default "c2" with sources
                    // [c1, c2, c3] shows c2's brand followed by "(**** " and its last4.
                    for (int i = 0; i < sources.length(); i++) {
                        JSONObject source = sources.optJSONObject(i);

                        cardType = source.optString("brand");
                        cardNumber = source.optString("last4");

                        if (source.optString("id") != null && (source.optString("id").equals(defaultSource))) {
                            break;
                        }
                    }

                    // cardType stays null only when the list is empty, which leaves the
                    // placeholder label and the disabled button.
                    if (cardType != null && cardNumber != null) {
                        cardNameText = cardType + " (**** " + cardNumber + ")";

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        } else {
                            registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }

                        // A CSS-style "rgb(...)" colour from the app styles replaces the stock
                        // enabled drawable with a rectangle that has 8 dp rounded corners and is
                        // filled with that colour.
                        if (!cssActionButtonColor.isEmpty() && cssActionButtonColor.indexOf("rgb") >= 0) {
                            int actionButtonColor = AppManager.getInstance().getColorWithRGB(cssActionButtonColor);
                            GradientDrawable registerButtonShapeDrawable = new GradientDrawable();
                            registerButtonDrawable = registerButtonShapeDrawable;
                            registerButtonShapeDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            registerButtonShapeDrawable.setShape(GradientDrawable.RECTANGLE);
                            registerButtonShapeDrawable.setColor((actionButtonColor));
                        }

                        textColor = Color.rgb(255, 255, 255);
                        registerButtonEnabled = true;
                    }
                }
            }
        }
        else {
            // The label is the brand plus the last four digits, for example "Visa (**** 4242)",
            // taken from the widget card when it has one and from the stored card otherwise.
            cardNameText = ((stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");

            // Set the register button background color
            //
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                registerButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Uses the same styled override as the saved-source branch, so the button looks the
            // same whichever way the card was found.
            if (!cssActionButtonColor.isEmpty() && cssActionButtonColor.indexOf("rgb") >= 0) {
                int actionButtonColor = AppManager.getInstance().getColorWithRGB(cssActionButtonColor);
                GradientDrawable registerButtonShapeDrawable = new GradientDrawable();
                registerButtonDrawable = registerButtonShapeDrawable;
                registerButtonShapeDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                registerButtonShapeDrawable.setShape(GradientDrawable.RECTANGLE);
                registerButtonShapeDrawable.setColor((actionButtonColor));
            }

            textColor = Color.rgb(255, 255, 255);
            registerButtonEnabled = true;
        }

        // The text is always reset here, which undoes the Processing label that Register sets,
        // after an error.
        String registerButtonText = "Register";

        // Set the button text and text color
        //
        cardName.setText(cardNameText);
        cardName.setTextColor(textColor);
        registerButton.setText(registerButtonText);
        registerButton.setEnabled(registerButtonEnabled);
        registerButton.setBackground(registerButtonDrawable);
    }


    private void toggleStripeCardInputContainer() {

        // Toggle the Stripe card input widget container
        //
        stripeCardInputWidgetContainer.setVisibility((stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);

        // Redraws after each toggle so the label reflects any card saved while the panel was open.
        refreshView();
    }


    private void updateStripeCardInputCompleteButton() {

        // Set the button text
        //
        String completeButtonText = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
        // getCard() is null until the widget holds a complete, valid card, so the button reads
        // Cancel in grey and turns into Save Card in dark red once the card is complete.
        int completeButtonTextColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        // Update the complete button
        //
        stripeCardInputCompleteButton.setText(completeButtonText);
        stripeCardInputCompleteButton.setTextColor(completeButtonTextColor);
    }


    /**
     * Needs a non-null context, so it shows nothing once the fragment is detached.
     */
    private void displayChargeProcessingError(String errorMessage) {
        // Called for token errors, web service errors and unreadable responses; each caller runs
        // refreshView afterwards to re-enable Register.
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        // Display the alert dialog
        //
        if(context == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Error");
        dialog.setMessage(errorMessage);
        dialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Runs only after the subscribe service reports error false. The two save requests are queued
     * without waiting for their results, so the success dialog appears whether or not they
     * succeed, and Register keeps its success text and stays disabled.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        // Change any text
        //
        registerButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PAYMENT_SUCCESSFUL"));

        // Builds a 10-character id from a random UUID: removing the first hyphen joins the first
        // two groups, so for example "1b4e28ba-2fa1-..." becomes "1B4E28BA2F".
        String orderId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        // Reads the arguments again because the locals from onViewCreated are out of scope here.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        String planName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME");

        // Save the subscription details
        //
        saveSubscriptionOrderDetailsUpdate(orderId, planId);

        // Save the pet plan
        savePetPlan();

        // Create the JSON Object
        //
        try {
            JSONObject sendTags = new JSONObject();
            // Tags the OneSignal user as having an active subscription, for use in push
            // segmentation.
            sendTags.put("activeSubscription", "Y");

            // Update the OneSignal Tag
            //
            OneSignal.sendTags(sendTags);
        }
        catch(JSONException error) {
            Log.e("ERROR", "Exception [" + error.getClass().getSimpleName() + "] Occurred... Message [" + error.getMessage() + "]");
        }

        // Update the preference value
        //
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        // Keeps the same flag in shared preferences; commit writes synchronously on this thread,
        // unlike apply.
        editor.putString("com.jalrevik.MegaWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();

        // Display the alert dialog
        //
        if(context == null) {
            // If the fragment was detached in the meantime, the requests, tag and preference above
            // still go through; only the dialog and the navigation are skipped.
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Update Complete!");
        // Shows the same order id that was sent to the order details service, so the user and the
        // server records match.
        dialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + planName + ". Your order ID is " + orderId + ".");
        dialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Navigation waits until the user dismisses the dialog.
                dialog.dismiss();

                // Display the next view
                //
                displayNextView();
            }
        });
        dialog.show();
    }


    /**
     * Opens the summary screen with no argument map; the host activity must be a TabsActivity or
     * the cast fails.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Display the pet wash member club summary screen
        //
        ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
    }


    /**
     * tokenId is either a new Stripe token id or an existing source id of the customer, and is
     * sent as "source". Email and location come from shared preferences and become empty strings
     * when missing.
     */
    private void subscribeCustomerUpdate(String tokenId, String planId) {
        Log.i("INFO", "Subscribe Customer Update... Token ID [" + tokenId + "], Subscription Plan ID [" + planId + "]");

        // Get parameters needed
        //
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = settings.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = settings.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // Specify the URL
        //
        final String url = "https://www.appservices.example/ws/mobile/stripesubscribecustomerupdate.php";

        // Specify the parameters
        //
        Map<String, String> params = new HashMap<String, String>();
        // These entries become the JSON body; Volley sends a JsonObjectRequest built with a
        // non-null body as a POST.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);
        params.put("source", tokenId);
        params.put("planid", planId);
        params.put("locationid", locationId);

        // Invoke the web service and handle the response
        //
        final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when "error" is missing or not a boolean, which lands in
                    // the catch below and shows the generic message.
                    boolean error = response.getBoolean("error");
                    if(!error) {

                        // Save the subscription details
                        //
                        processSuccessfulPayment();
                    }
                    else {
                        // A missing errorMessage also throws JSONException, which likewise leads
                        // to the generic message.
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);

                        // Enable the register button
                        //
                        refreshView();
                    }
                }
                catch(JSONException error) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + error.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    // Enable the register button
                    //
                    refreshView();
                }
            }
        };

        // Create a handler for error responses
        //
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // There is no network response when the request fails without reaching the server
                //
                int statusCode = (error.networkResponse != null) ? error.networkResponse.statusCode : 0;
                // The body bytes are decoded with the platform default charset, and only for the
                // log line.
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                // Enable the register button
                //
                refreshView();
            }
        };

        // Build the JSON object request
        //
        JsonObjectRequest requestJsonObject = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {

            // Every request from this screen carries the app access token in this header; this
            // local map hides the outer params, so the log at the end of the method still prints
            // the body parameters.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Set shouldCache to false so the web service request executes even if there is a cached response.
        //
        requestJsonObject.setShouldCache(false);

        // Set a custom retry policy.
        //
        requestJsonObject.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add to request queue
        //
        AppManager.getInstance().httpRequestQueue.add(requestJsonObject);
        // The request runs asynchronously after being queued. The retry policy set above has a
        // negative retry count, so Volley does not resend a failed subscribe request.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }


    /**
     * Fire-and-forget: both listeners only log, so a failure here is not shown to the user and
     * does not undo the subscription. discount is always "N".
     */
    private void saveSubscriptionOrderDetailsUpdate(String orderId, String planId) {
        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + orderId + "], Subscription Plan ID [" + planId + "]");

        // Get parameters needed
        //
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = settings.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = settings.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // Specify the URL
        //
        final String url = "https://www.appservices.example/ws/mobile/savesubscriptiondetailsupdate.php";

        // Specify the parameters
        //
        Map<String, String> params = new HashMap<String, String>();
        // Uses the order id created in processSuccessfulPayment, which the user is also shown in
        // the dialog.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);
        params.put("orderid", orderId);
        params.put("planid", planId);
        params.put("locationid", locationId);
        params.put("discount", "N");

        // Invoke the web service and handle the response
        //
        final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
            }
        };

        // Create a handler for error responses
        //
        final Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Build the JSON object request
        //
        JsonObjectRequest requestJsonObject = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {

            // Same access token header as the subscribe request; the server call needs it to
            // identify the app session.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return params;
            }
        };

        // Set shouldCache to false so the web service request executes even if there is a cached response.
        //
        requestJsonObject.setShouldCache(false);

        // Set a custom retry policy.
        //
        requestJsonObject.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // Add to request queue
        //
        AppManager.getInstance().httpRequestQueue.add(requestJsonObject);
        // Queued with no retries and no caching, so a lost response is not sent again.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }


    /****************************************************************/
    // Save the pet plan via a web service
     /****************************************************************/
     private void savePetPlan() {
         // Sends the plan id and name and the pet id from the argument map; as with the order
         // details save, the result is only logged.
         Log.i("INFO", "Save Vehicle Plan");

         // Get parameters needed
         //
         SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
         String email = settings.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

         // Specify the URL
         //
         final String url = "https://www.appservices.example/ws/mobile/savepetplan.php";

         // Specify the parameters
         //
         Map<String, String> params = new HashMap<String, String>();
         // KEY_PET_ID is read only here; the other screens' keys match those read in
         // onViewCreated.
         HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
         String planId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
         String planName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME");
         String petId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_PET_ID");

         params.put("appid", AppManager.getInstance().getAppId());
         params.put("email", email);
         params.put("planid", planId);
         params.put("planname", planName);
         params.put("petid", petId);
         params.put("discount", "N");

         // Invoke the web service and handle the response
         //
         final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

             @Override
             public void onResponse(JSONObject response) {
                 Log.i("INFO", "Web Service Response (Save Pet Plan) = [" + response.toString() + "]");
             }
         };

         // Create a handler for error responses
         //
         final Response.ErrorListener errorListener = new Response.ErrorListener() {

             @Override
             public void onErrorResponse(VolleyError error) {
                 Log.i("INFO", "Error in Web Service Response (Save Pet Plan)... Error Message [" + error.getMessage() + "]");
             }
         };

         // Build the JSON object request.
         //
         JsonObjectRequest requestJsonObject = new JsonObjectRequest(url, new JSONObject(params), listener, errorListener) {

             // Adds the same access token header as the other two requests.
             @Override
             public Map<String, String> getHeaders() throws AuthFailureError {
                 HashMap<String, String> params = new HashMap<String, String>();
                 params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                 return params;
             }
         };

         // Set shouldCache to false so the web service request executes even if there is a cached response.
         //
         requestJsonObject.setShouldCache(false);

         // Set a custom retry policy.
         //
         requestJsonObject.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

         // Add to request queue
         //
         AppManager.getInstance().httpRequestQueue.add(requestJsonObject);
         // Logs the body parameters, not the headers, because the header map is local to
         // getHeaders.
         Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");


     }


    // Broadcast receiver to receive broadcast messages
    //
    public class PetWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {

        /**
         * Set once in the constructor; onReceive redraws this fragment through it.
         */
        private PetWashMemberClubUpdateBillingStripeFragment fragment = null;

        /**
         * onStart passes the fragment itself, so each new receiver points at the current fragment
         * instance.
         */
        public PetWashMemberClubUpdateBillingStripeFragmentReceiver(PetWashMemberClubUpdateBillingStripeFragment fragment) {
            this.fragment = fragment;
        }


        /**
         * Although only the customer-received action is registered, the action is still checked,
         * and any other action is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "PetWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The redraw picks up whatever AppManager.stripeCustomer holds when the broadcast
            // arrives, which can enable Register with a saved source.
            if(intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                // Update the view
                //
                fragment.refreshView();
            }
        }
    }
}
