/*
 * Lets a user pay for a monthly membership plan passed in through the fragment arguments. Payment
 * uses either a card typed into a Stripe card widget or a card already saved on the Stripe
 * customer held by AppManager. refreshView works out the card label and whether Register is
 * enabled from those two sources, and runs again after every card, code or customer change.
 * Register turns a new card into a one-time token, or picks a saved source id, and posts it to the
 * subscription service. On success, processSuccessfulPayment starts the follow-up saves, coupon
 * and referral processing and a push tag; coupon and referral codes are validated remotely before
 * they are kept.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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
 * The host activity must be a TabsActivity for navigation and a BaseActivity for the customer
 * fetch and app-content reload, because both are reached by casting getActivity().
 */
public class PetWashMemberClubAddBillingStripeFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared in onDetach. It is used to build every AlertDialog, the
     * Stripe client and the input method manager, so those calls need the fragment to be attached.
     */
    Context context;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    /**
     * The Done control inside the card widget container. updateStripeCardInputCompleteButton
     * switches its text and colour between a save action and a cancel action.
     */
    TextView stripeCardInputCompleteButton;
    TextView couponCode;
    TextView referralCode;
    /**
     * Shows the chosen card's brand and last four digits, or a prompt. Tapping it shows or hides
     * the card widget container.
     */
    TextView cardName;

    Button registerButton;
    ImageView selectPaymentMethodButton;
    ImageView enterReferralCodeButton;
    ImageView enterCouponCodeButton;
    FrameLayout frameLayout;

    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop, so at
     * most one is registered while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Null means no referral code has been accepted. It is set only after the validation service
     * answers without error, and it is read by refreshView for the label and by
     * processSuccessfulPayment to decide whether to process the code.
     */
    String referralCodeValue = null;
    /**
     * Null means no coupon has been accepted. It is set only after a successful validation, and it
     * is sent with the order details and processed after payment.
     */
    String couponCodeValue = null;

    /**
     * Starts empty and is replaced with a fresh lowercase UUID only in processSuccessfulPayment.
     * subscribeCustomer reads it before that point, so the subscribe request carries the value
     * left from any earlier success, or the empty string on the first one.
     */
    String sTransactionId = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onAttach(Context)...");

        // The framework Fragment.onAttach(Context) itself calls onAttach(Activity) when hosted by
        // an activity. On newer platforms both overrides therefore run and store the same host
        // twice; older platforms call only the Activity version below.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself; attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_pet_wash_member_club_add_billing_stripe, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onViewCreated...");

        // The arguments must hold a serializable HashMap under BUNDLE_PARAMETERS_MAP with the plan
        // name, monthly price and plan id as Strings. A missing map or price throws here or at the
        // price formatting below.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String planName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME");
        final String monthlyPrice = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        final String sPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_add_billing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Passes the same parametersMap back so the plan selection screen receives the
                // values it handed to this one.
                TabsActivity activity = (TabsActivity) getActivity();
                activity.displayFragment("PetWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.text_pet_wash_membership_plan_name);
        textView.setText(planName);

        // Sort out currency format...
        String currencyFormat = AppManager.getInstance().getCurrencySymbol();

        textView = (TextView) view.findViewById(R.id.text_pet_wash_membership_plan_amount);
        // Only the literal ".00" is removed. A price of "25.00" shows as the currency symbol, then
        // "25 Per Month", while "19.99" is shown unchanged.
        textView.setText(currencyFormat + monthlyPrice.replace(".00", "") + " Per Month");

        referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
        referralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });

        enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
        // Tints the arrow icon white so it matches the white text used once a value is set.
        enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });

        couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
        couponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });

        enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });

        cardName = (TextView) view.findViewById(R.id.text_pet_wash_membership_payment_method);
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The label and the arrow icon below share this action, so either one opens or
                // closes the card entry area.
                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        // The card entry area starts hidden and is shown only through
        // toggleStripeCardInputContainer.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Every focus move and field completion re-evaluates the Done control, so it switches to a
        // save action as soon as the widget can produce a complete card.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange(String focusField) {
                Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCardComplete() {
                Log.i("INFO", "Stripe Card Number Complete");
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onExpirationComplete() {
                Log.i("INFO", "Stripe Expiration Date Complete");
                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCvcComplete() {
                Log.i("INFO", "Stripe CVC Complete");
                updateStripeCardInputCompleteButton();
            }
        });

        stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed DONE for Payment Method");

                // Hides the soft keyboard before the container collapses. The null checks cover a
                // detached fragment or a window with no focused view, where there is no token to
                // hide against.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // Copies the card into AppManager only when none is stored yet, so an earlier
                // stored card is not replaced here. The widget's card still takes priority in
                // refreshView and in Register for as long as the widget holds it.
                if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }
                // Redraws the label and button state now that the container is closed and a card
                // may have been stored.
                refreshView();
            }
        });

        // Sets the Done control's first state; before any input the widget has no card, so it
        // starts as the cancel action.
        updateStripeCardInputCompleteButton();

        registerButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed REGISTER");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Disables Register before any asynchronous work so repeated taps cannot start a
                // second subscription. Every failure path calls refreshView, which restores the
                // text and enabled state.
                registerButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PROCESSING"));
                registerButton.setEnabled(false);

                // With no card in the widget or in AppManager, the saved Stripe customer is the
                // only payment source. Otherwise a new one-time token is created from a card.
                if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
                    if (AppManager.getInstance().stripeCustomer != null) {
                        // optString returns an empty string when default_source is absent, which
                        // sends the code into the search of saved sources below.
                        String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                        if (defaultSourceId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                            JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            // Each pass overwrites the id, so after the loop it holds the id of
                            // the last entry in the data array. An empty array leaves it empty.
                            for (int i = 0; i < sources.length(); i++) {
                                defaultSourceId = sources.optJSONObject(i).optString("id");
                            }
                        }
                        // The saved source id is sent in the same "source" field that a new token
                        // id uses in subscribeCustomer.
                        subscribeCustomer(defaultSourceId, sPlanId);
                    }
                }
                else {
                    try {
                        // Create the token with Stripe API then invoke subscription with validated one-time token ID...

                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        // The widget's card is preferred over the stored AppManager card. This
                        // matches the order refreshView uses, so the card that gets charged is the
                        // one named on screen.
                        stripe.createToken(
                                stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                                new TokenCallback() {
                                    @Override
                                    public void onSuccess(Token token) {
                                        String sTokenId = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");

                                        subscribeCustomer(sTokenId, sPlanId);
                                    }
                                    @Override
                                    public void onError(Exception error) {
                                        // Stripe reports tokenisation failures here. refreshView
                                        // afterwards re-enables Register and resets its text so
                                        // the user can retry.
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                        refreshView();
                                    }
                                }
                        );
                    }
                    catch (Exception e) {
                        // Catches exceptions thrown while building the Stripe client or starting
                        // token creation, which would otherwise leave Register disabled in its
                        // processing state.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                }
            }
        });

        // Runs once all views are bound, because refreshView touches cardName, couponCode,
        // referralCode and registerButton.
        refreshView();
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // Register broadcast receiver...

        IntentFilter filter = new IntentFilter();
        // Only this action is handled; the receiver refreshes the view when the customer data
        // arrives.
        filter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new PetWashMemberClubAddBillingStripeFragmentReceiver(PetWashMemberClubAddBillingStripeFragment.this);
        // The receiver is registered before the customer fetch starts, so a broadcast sent in
        // answer cannot arrive while no receiver exists.
        getActivity().registerReceiver(broadcastReceiver, filter);

        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onStop...");

        // Unregisters the receiver registered in onStart. Keeping the two calls paired matters
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        super.onStop();

        // Unregister broadcast receiver...

        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onDetach...");

        super.onDetach();
        // Clears the host reference so the fragment does not keep a detached activity alive.
        this.context = null;
    }

    private void refreshView() {
        Log.i("", "Refresh View...");

        // Reads the configured action button colour from the styles section of the app content; an
        // empty string means none is set.
        String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Starts from the disabled drawable. The version check picks the theme-taking getDrawable
        // overload that exists from Lollipop on, and the older one below it.
        Drawable registerButtonBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        // Yellow marks a prompt and white marks a chosen value, the same scheme used for the
        // coupon and referral labels below.
        int colorToUse = Color.rgb(255, 255, 0);
        String creditCardLabel = "";
        boolean enabled = false;
        // First case: a card is in the widget or stored in AppManager. The widget's card wins, so
        // a label such as "Visa (**** 4242)" is built from it whenever both exist.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            creditCardLabel = (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");
            colorToUse = Color.rgb(255, 255, 255);

            registerButtonBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            int registerButtonRGB = 0;
            // Only a value containing "rgb" is turned into a colour by getColorWithRGB. Any other
            // value keeps the enabled drawable resource.
            if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {
                registerButtonRGB = AppManager.getInstance().getColorWithRGB(buttonColor);
                GradientDrawable rectangle = new GradientDrawable();
                // An 8 dp corner radius converted to pixels gives the coloured background rounded
                // corners.
                rectangle.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                rectangle.setShape(GradientDrawable.RECTANGLE);
                rectangle.setColor(registerButtonRGB);
                registerButtonBackground = rectangle;
            }

            colorToUse = Color.rgb(255, 255, 255);

            enabled = true;
        }
        else {
            // Second case: no card is present, so a card saved on the fetched Stripe customer is
            // used when one exists. If the customer has not arrived yet, the prompt stays until
            // the receiver triggers another refresh.
            if (AppManager.getInstance().stripeCustomer != null) {
                String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    String sourceBrand = null;
                    String sourceLastFour = null;
                    JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    // Stops at the source whose id equals default_source. If none matches, the
                    // brand and last four come from the last entry, the same source Register falls
                    // back to when there is no default.
                    for (int i = 0; i < sources.length(); i++) {
                        JSONObject source = sources.optJSONObject(i);
                        sourceBrand = source.optString("brand");
                        sourceLastFour = source.optString("last4");
                        if (source.optString("id") != null && source.optString("id").equals(defaultSourceId)) {
                            break;
                        }
                    }
                    // These stay null only when the data array is empty. optString never returns
                    // null, so a source missing brand or last4 still gives a label with empty
                    // parts.
                    if (sourceBrand != null && sourceLastFour != null) {
                        creditCardLabel = sourceBrand + " (**** " + sourceLastFour + ")";

                        registerButtonBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                        int registerButtonRGB = 0;
                        if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {
                            registerButtonRGB = AppManager.getInstance().getColorWithRGB(buttonColor);
                            GradientDrawable rectangle = new GradientDrawable();
                            rectangle.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            rectangle.setShape(GradientDrawable.RECTANGLE);
                            rectangle.setColor(registerButtonRGB);
                            registerButtonBackground = rectangle;
                        }

                        colorToUse = Color.rgb(255, 255, 255);

                        enabled = true;
                    }
                }
            }
            // Shown whenever neither case produced a label, with the button left disabled and the
            // label yellow.
            if (creditCardLabel.equals("")) {
                creditCardLabel = "Please select a card";
            }
        }
        cardName.setText(creditCardLabel);
        cardName.setTextColor(colorToUse);

        // The local copies shadow the fields; the prompt appears in yellow until a validated code
        // is stored.
        String couponCodeValue = this.couponCodeValue == null ? "Enter to save" : this.couponCodeValue;
        int couponCodeColor = this.couponCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        couponCode.setText(couponCodeValue);
        couponCode.setTextColor(couponCodeColor);

        String referralCodeValue = this.referralCodeValue == null ? "Enter to save" : this.referralCodeValue;
        int referralCodeColor = this.referralCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        referralCode.setText(referralCodeValue);
        referralCode.setTextColor(referralCodeColor);

        // Resetting the text here is what restores Register after the processing text set on tap;
        // this method decides whether it is enabled.
        registerButton.setText("Register");
        registerButton.setEnabled(enabled);
        registerButton.setBackground(registerButtonBackground);
    }

    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // The dialog takes the stored context, so it needs the fragment attached.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        Button buttonCancel = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button buttonDone = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText inputReferralCode = (EditText) dialogView.findViewById(R.id.input_referral_code);
                String referralCode = inputReferralCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The dialog is closed before validation, so any error alert appears on its own.
                alertDialog.dismiss();

                // The input is trimmed, so a code of only spaces counts as empty and shows the
                // missing-code alert without a network call.
                if (referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                }
                else {
                    validateReferralCode(referralCode);
                }
            }
        });

        alertDialog.show();
    }

    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the server's error message, or a generic one, for a rejected or unverifiable referral
     * code; the stored code is left as it was.
     */
    private void displayReferralCodeErrorAlert(String message) {
        Log.i("INFO", "Display Referral Code Error Alert [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Same flow as the referral dialog, but uses the coupon layout and its validation call.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        Button buttonCancel = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button buttonDone = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText inputCouponCode = (EditText) dialogView.findViewById(R.id.input_coupon_code);
                String couponCode = inputCouponCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                // Empty input after trimming is rejected locally; anything else goes to the coupon
                // validation service.
                if (couponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                }
                else {
                    validateCouponCode(couponCode);
                }
            }
        });

        alertDialog.show();
    }

    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * A failed coupon check leaves couponCodeValue untouched, so an earlier accepted coupon stays
     * in use.
     */
    private void displayCouponCodeErrorAlert(String message) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void toggleStripeCardInputContainer() {
        // Flips between GONE and VISIBLE. INVISIBLE is never set here, so the check against GONE
        // covers both states.
        stripeCardInputWidgetContainer.setVisibility(stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // The Stripe widget returns a card only when its number, expiry and CVC form a complete,
        // valid entry, so the control reads "Save Card" in dark red only then and "Cancel" in grey
        // otherwise.
        String buttonText = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int nButtonColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(nButtonColor);
    }

    /**
     * Shared by every payment failure path; callers follow it with refreshView to restore
     * Register.
     */
    private void displayChargeProcessingError(String message) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void processSuccessfulPayment(String subscriptionId) {
        // The new transaction ID is generated before any follow-up request, so the order details
        // and the coupon processing send the same new value.
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + subscriptionId + "]");

        // Generate a new transaction ID...

        sTransactionId = UUID.randomUUID().toString().toLowerCase();

        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // refreshView is not called on this path, so Register stays disabled and shows the success
        // text until the next screen is shown.
        registerButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PAYMENT_SUCCESSFUL"));

        // Removing the first hyphen of a UUID joins its first two groups, so the first 10
        // characters are 8 plus 2 hex digits. For example "3f2a9c1e-7b4d-..." gives "3F2A9C1E7B".
        final String orderReference = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The follow-up requests are queued without waiting for one another; their results are
        // only logged, and the success dialog appears no matter how they turn out.
        saveSubscriptionOrderDetails(orderReference, (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID"), subscriptionId);
        savePetPlan(subscriptionId);

        // Coupons and referrals are processed only when validated earlier. The coupon is sent with
        // processed flag "N".
        if (couponCodeValue != null) {
            processCouponCode(couponCodeValue, "N");
        }
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        // Add OneSignal tag...

        try {
            JSONObject json = new JSONObject();
            json.put("activeSubscription", "Y");
            // Tags the push subscription as active; a JSONException from building the tag is only
            // logged, and the preference below is still written.
            OneSignal.sendTags(json);
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Save OneSignal tag to shared preferences...

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        // commit writes synchronously, so the flag is stored before the dialog appears.
        sharedPreferencesEditor.commit();

        String planName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME");

        // Choosing OK both closes the dialog and moves on to the summary screen through
        // displayNextView.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + planName + ". Your order ID is " + orderReference + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
        alertDialog.show();
    }

    public void displayNextView() {
        Log.i("INFO", "Display Next View...");

        TabsActivity activity = (TabsActivity) getActivity();
        // The summary screen gets no parameters, unlike the back navigation, which passes the plan
        // map along.
        activity.displayFragment("PetWashMemberClubSummary", "", false, null);
    }

    // Validate Referral Code.

    private void validateReferralCode(final String referralCode) {

        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Email and code are URL-encoded so characters such as + or & cannot break the query; the
        // app id and other fixed parts are added as they are.
        String url = "https://www.appservices.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email) + "&referralcode=" + Uri.encode(referralCode);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    // A reply without a boolean "error", or an error reply without "errorMessage",
                    // throws JSONException and shows the generic alert instead.
                    boolean errorOccurred = response.getBoolean("error");
                    if (errorOccurred) {
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    }
                    else {
                        // Save referral code and refresh view...
                        referralCodeValue = referralCode;
                        // Runs after the code is stored, so the referral label turns white with
                        // the accepted code.
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        // Caching is off so every validation reaches the server rather than reusing an earlier
        // answer for the same URL.
        jsonObjectRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Validate Coupon Code.

    private void validateCouponCode(final String couponCode) {

        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // The coupon is checked against a zero total with source MEMBER and an empty rfid; the
        // location id comes from preferences and is not encoded.
        String url = "https://www.appservices.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&couponcode=" + Uri.encode(couponCode) + "&total=0.00&source=MEMBER&rfid=";
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {
                    boolean errorOccurred = response.getBoolean("error");
                    if (errorOccurred) {
                        String errorMessage = response.getString("errorMessage");
                        displayCouponCodeErrorAlert(errorMessage);
                    }
                    else {
                        // Save coupon code and refresh view...
                        couponCodeValue = couponCode;
                        // Runs after couponCodeValue is set, so the label shows the accepted
                        // coupon in white.
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Subscribe Member...

    private void subscribeCustomer(final String stripeTokenId, final String subscriptionPlanId) {
        // The token or saved source id is posted with the user's email, location, billing zip and
        // transaction id from shared preferences; missing preferences are sent as empty strings.
        Log.i("INFO", "Subscribe Customer... Token ID [" + stripeTokenId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        String billingZipCode = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_BILLING_ZIP_CODE", "");

        String urlString = "https://www.appservices.example/ws/mobile/stripesubscribecustomer.php";
        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", email);
        postParametersMap.put("source", stripeTokenId);
        postParametersMap.put("planid", subscriptionPlanId);
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("transactionid", sTransactionId);
        postParametersMap.put("billingzipcode", billingZipCode);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    boolean errorOccurred = response.getBoolean("error");
                    if (errorOccurred) {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        refreshView();
                    }
                    else {
                        // A success reply without stripeSubscriptionId throws JSONException, which
                        // leads to the generic error and a refresh below.
                        String subscriptionId = response.getString("stripeSubscriptionId");
                        processSuccessfulPayment(subscriptionId);
                    }
                }
                catch(JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // No network response is available when the request fails before reaching the server
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // networkResponse is null when no reply arrived, so both the status and body fall
                // back to empty strings; the body bytes are decoded with the platform default
                // charset.
                String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // The parameters map becomes the JSON request body, so every value is sent as a string
        // field.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, new JSONObject(postParametersMap), listener, errorListener);

        jsonObjectRequest.setShouldCache(false);
        // A zero initial timeout and a negative retry count: under Volley's DefaultRetryPolicy
        // this leaves no retry attempts, so a failed subscription request is not sent again
        // automatically.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    // Process Coupon Code.

    private void processCouponCode(final String couponCode, String isProcessed) {

        // isProcessed is passed straight into the processed query parameter;
        // processSuccessfulPayment always uses "N".
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + isProcessed + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");

        // Plan id and transaction id are appended unencoded; the plan id is read again from the
        // fragment arguments, so they must still be present.
        String url = "https://www.appservices.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&couponcode=" + Uri.encode(couponCode) + "&processed=" + isProcessed + "&source=MEMBER&planid=" + sPlanId + "&transactionid=" + sTransactionId;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            // The response is only logged; nothing on screen depends on coupon processing.
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Process Referral Code.

    private void processReferralCode(final String referralCode) {

        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Built like the validation URL but with the location id added; this call runs only after
        // a successful payment.
        String url = "https://www.appservices.example/ws/mobile/processreferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&referralcode=" + Uri.encode(referralCode);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Save Subscription Details.

    private void saveSubscriptionOrderDetails(String orderReference, String subscriptionPlanId, String stripeSubscriptionId) {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderReference + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        // No coupon is sent as an empty string rather than leaving the field out.
        String couponCode = couponCodeValue != null ? couponCodeValue : "";

        String urlString = "https://www.appservices.example/ws/mobile/savesubscriptiondetails.php";
        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", email);
        postParametersMap.put("orderid", orderReference);
        postParametersMap.put("planid", subscriptionPlanId);
        postParametersMap.put("locationid", locationId);
        // The discount flag is always "N" in this request, whatever discount value is in the
        // arguments.
        postParametersMap.put("discount", "N");
        postParametersMap.put("stripesubscriptionid", stripeSubscriptionId);
        postParametersMap.put("couponcode", couponCode);
        postParametersMap.put("transactionid", sTransactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // After the order is saved, BaseActivity is asked to reload app content tagged
                // with the membership-purchased source. The cast needs the fragment to still be
                // attached when the reply arrives.
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                ((BaseActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_PET_WASH_MEMBERSHIP_PURCHASED");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, new JSONObject(postParametersMap), listener, errorListener);

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    // Save Pet Plan.

    private void savePetPlan(String stripeSubscriptionId) {
        Log.i("INFO", "Save Pet Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        String urlString = "https://www.appservices.example/ws/mobile/savepetplan.php";
        Map<String, String> postParametersMap = new HashMap<>();
        // Plan id, name and discount list come from the same arguments map read in onViewCreated.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        String planName = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_NAME");
        String discount = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_DISCOUNTED_PLANS");

        // The pet id is sent empty; the plan is tied to the user by email and subscription id.
        postParametersMap.put("petid", "");
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", email);
        postParametersMap.put("planid", sPlanId);
        postParametersMap.put("planname", planName);
        postParametersMap.put("discount", discount);
        postParametersMap.put("stripesubscriptionid", stripeSubscriptionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Pet Plan) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Pet Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, new JSONObject(postParametersMap), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    // Broadcast receiver instance class...

    public class PetWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment whose view gets refreshed. Being a non-static inner class, the
         * receiver also holds the enclosing instance.
         */
        private PetWashMemberClubAddBillingStripeFragment fragment = null;

        public PetWashMemberClubAddBillingStripeFragmentReceiver(PetWashMemberClubAddBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "PetWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The receiver is registered only for this action, but the check keeps other actions
            // from triggering a refresh if more are added to the filter.
            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                // Calls the outer class's private refreshView, which reads the Stripe customer
                // that is now available and can turn the label from the prompt to the saved card.
                fragment.refreshView();
            }
        }
    }

}
