/*
 * Works out how much of a car wash program's price is covered by the stored account balance and
 * how much must be charged to a card, then completes the purchase. onViewCreated computes the card
 * charge and new balance into two fields, confirms them in a dialog where needed, and then either
 * opens the hosted payment page or goes straight to processSuccessfulPayment. The payment page is
 * an HPPManager fragment placed in a child container. The three public hppManager callbacks either
 * report success or show an error and reopen the page. On success the new balance is sent to
 * BaseActivity, a short order reference is generated, and the order is posted with Volley. A
 * successful save shows a completion alert, and after that alert the next screen is opened with
 * the argument map.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.RealexConsumerResponse;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesPaymentRealexFragment extends Fragment {

    /**
     * Held from attach until detach; alert dialogs are only built while it is non-null, which
     * guards asynchronous callbacks that arrive after detach.
     */
    Context context;
    /**
     * Amount to charge to the card, set in onViewCreated and read when the payment page is built
     * and when the order is saved.
     */
    double creditCardChargeAmountDollars;
    /**
     * Formatted new balance; stays null when the balance does not change, which tells
     * processSuccessfulPayment to skip the balance update.
     */
    String updatedAccountBalance;

    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older API levels call only this deprecated variant, so both overloads store the context.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_payment_realex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onViewCreated...");
        // All purchase details arrive in one string map under BUNDLE_PARAMETERS_MAP; later methods
        // read it again from the arguments.
        HashMap<String, String> parameterNameValuePairsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = parameterNameValuePairsMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
        // If KEY_APPLY_DISCOUNT is "Y", the discount price is used; otherwise the regular program
        // price is used.
        String selectedProgramPrice = parameterNameValuePairsMap.get("Y".equals(parameterNameValuePairsMap.get("com.jalrevik.MegaWash.KEY_APPLY_DISCOUNT")) ? "com.jalrevik.MegaWash.KEY_DISCOUNT_PRICE" : "com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_PRICE");
        Log.i("INFO", "Retrieved Payment Parameters for Program [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Currency Code [" + AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode") + "]");
        //handle the case of updating prepaid account balance (i.e., balance credit)
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String accountBalanceString = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // An empty balance string counts as a balance of zero; a non-numeric string would throw.
        double accountBalance = accountBalanceString.isEmpty() ? 0.0 : Double.valueOf(accountBalanceString);
        double priceAmount = selectedProgramPrice == null || selectedProgramPrice.isEmpty() ? 0.0 : Double.valueOf(selectedProgramPrice);
        // Raw amount still owed after the balance is used; it is negative when the balance exceeds
        // the price.
        double creditCardChargeAmount = priceAmount - accountBalance;
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();
        double updatedBalance;
        // Example with a minimum of 1.00: a price of 20.00 and a balance of 5.00 give a charge of
        // 15.00 and a new balance of 0.
        if (creditCardChargeAmount >= minimumChargeAmount) {
            this.creditCardChargeAmountDollars = creditCardChargeAmount;
            updatedBalance = 0;
        } else if (creditCardChargeAmount < minimumChargeAmount && creditCardChargeAmount > 0) {
            this.creditCardChargeAmountDollars = minimumChargeAmount;
            double minimumAmountApplied = priceAmount - this.creditCardChargeAmountDollars;
            updatedBalance = accountBalance - minimumAmountApplied;
        } else {
            this.creditCardChargeAmountDollars = 0;
            updatedBalance = accountBalance - priceAmount;
        }
        Log.i("INFO", "Account Balance [" + String.format(Locale.US, "%s", accountBalanceString, Locale.US) + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", updatedBalance, Locale.US) + "], Program Price [" + selectedProgramPrice + "], Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", this.creditCardChargeAmountDollars, Locale.US) + "]");
        // The card charge is stored back into the argument map as a two-decimal string.
        parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_CREDIT_CARD_CHARGE_AMOUNT", String.format(Locale.US, "%.2f", this.creditCardChargeAmountDollars, Locale.US));
        // With no balance, for example 0 against a price of 20.00, the balance is unchanged and no
        // balance update is recorded.
        if (accountBalance != updatedBalance) {
            this.updatedAccountBalance = String.format(Locale.US, "%.2f", updatedBalance, Locale.US);
        }
        // The raw amount owed, not the clamped charge, picks between the card path and the
        // balance-only path.
        if (creditCardChargeAmount > 0) {
            // A dialog is shown only when part of the balance was used; the payment page opens
            // after the user taps OK.
            if (accountBalance != updatedBalance) {
                //prompt user to confirm remaining credit card charge amount and his remaining account balance, then display payment page
                String appliedAccountBalanceAmount = String.format(Locale.US, "%.2f", (accountBalance - updatedBalance), Locale.US);
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CONGRATULATIONS"));
                alertDialog.setMessage("We were able to apply " + currencySymbol + appliedAccountBalanceAmount + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars, Locale.US) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", updatedBalance, Locale.US) + ".");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayHostedPaymentPage();
                            }
                        });
                alertDialog.show();
            } else {
                //directly display payment page and do not prompt the user as the account balance remains exact same and no action would be performed
                displayHostedPaymentPage();
            }
        } else {
            //user's account balance was sufficient enough to cover the full charge amount, so move on to display the next screen
            //prompt user to confirm his updated balance amount then move on to next screen
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CONGRATULATIONS"));
            // Balance and price are shown as their original strings, while the new balance is
            // formatted to two decimals.
            alertDialog.setMessage("Your account balance of " + currencySymbol + accountBalanceString + " was enough to fully cover this " + currencySymbol + selectedProgramPrice + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", updatedBalance, Locale.US) + ".");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // No card payment is made here; the order goes straight to the success
                            // path.
                            processSuccessfulPayment();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesPaymentRealexFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Success callback for the hosted payment page; the response is only logged, and the order is
     * then saved.
     */
    public void hppManagerCompletedWithResult(RealexConsumerResponse hppConsumerResponse) {
        Log.i("INFO", "[" + "CarWashServicesPaymentRealexFragment] Realex HPP Operation Succeeded! Response [" + hppConsumerResponse.toString() + "]");
        processSuccessfulPayment();
    }

    /**
     * After the error alert the payment page is opened again so the user can retry.
     */
    public void hppManagerFailedWithError(HPPError hppError) {
        Log.i("INFO", "[" + "CarWashServicesPaymentRealexFragment] Realex HPP Operation Failed with Error... Error [" + hppError.getLocalizedMessage() + "]");
        displayChargeProcessingError("Your payment failed with the following error: " + hppError.getLocalizedMessage() + ". Please address the error and try again.");
        displayHostedPaymentPage();
    }

    /**
     * Cancelling is handled like a failure: an alert is shown and the page is reopened.
     */
    public void hppManagerCancelled() {
        Log.i("INFO", "[" + "CarWashServicesPaymentRealexFragment] Realex HPP Operation Was Cancelled");
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
        displayHostedPaymentPage();
    }

    /**
     * Builds a new hosted payment fragment for the current charge and places it in this fragment's
     * layout.
     */
    private void displayHostedPaymentPage() {

        Log.i("INFO", "Display Hosted Payment Page...");

        // Initialise the HPPManager class
        final HPPManager manager = new HPPManager();

        //noinspection ConstantConditions
        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String userEmailAddress = sharedPref.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        // An empty string is used when no location is stored.
        final String locationId = sharedPref.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        HashMap<String, String> parameterNameValuePairsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Currency code comes from the cached app content and is passed to the payment page
        // unchanged.
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Set up the Checkout page structure.
        manager.setHppURL("https://pay.sandbox.realexpayments.com/pay");
        // The request producer and response consumer are server endpoints that the HPP library
        // calls before and after payment.
        manager.setHppRequestProducerURL("https://www.vendor.example/ws/mobile/realexrequestproducer.php");
        manager.setHppResponseConsumerURL("https://www.vendor.example/ws/mobile/realexresponseconsumer.php");

        // The amount is sent in minor units; rounding absorbs floating-point error, so 19.999999
        // becomes 2000 and 15.00 becomes 1500.
        int amountInCents = (int) Math.round(creditCardChargeAmountDollars * 100.0d);

        // Enter the merchant and order details for checkout.
        manager.setMerchantId("YOUR_MERCHANT_ID");
        manager.setAccount("internet");
        manager.setAmount(String.valueOf(amountInCents));
        manager.setCurrency(currencyCode);

        // Supplementary data carries the app id, location and email to the server endpoints along
        // with the payment.
        manager.setSupplementaryData("appId", AppManager.getInstance().getAppId());
        manager.setSupplementaryData("locationId", locationId);
        manager.setSupplementaryData("emailAddress", userEmailAddress);

        // Create the HPP fragment.
        Fragment hppFragment = manager.newInstance();

        // Load the HPP fragment into the container.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The fragment is added through the child fragment manager, so it lives inside this
        // fragment and each call adds a new instance to the container.
        fragmentTransaction.add(R.id.fragment_container_hpp, hppFragment);
        fragmentTransaction.commit();
    }

    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");
        // Skipped when the balance is unchanged or the fragment is no longer attached to an
        // activity.
        if (updatedAccountBalance != null && getActivity() != null) {
            ((BaseActivity) getActivity()).updateAccountBalance(updatedAccountBalance);
        }
        UUID uuid = UUID.randomUUID();
        // Only the first hyphen is removed, so the ten characters are the 8 hex digits of the
        // first UUID group plus 2 of the second, upper-cased; for example 1b4e28ba-2fa1-... gives
        // 1B4E28BA2F.
        String uuidString = uuid.toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        HashMap<String, String> parameterNameValuePairsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = parameterNameValuePairsMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
        // The order is always saved as one item described by the program name.
        saveOrderDetails(uuidString, 1, selectedProgramName);
    }

    private void displayOrderCompleteAlert(final String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        // Response callbacks can arrive after detach, when there is no context to build a dialog.
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView(orderReferenceId);
                    }
                });
        alertDialog.show();
    }

    private void displayNextView(final String orderReferenceId) {
        Log.i("INFO", "Display Next View...");
        HashMap<String, String> parameterNameValuePairsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The order reference is added to the shared argument map before it is passed to the next
        // screen.
        parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);
        ((TabsActivity) getActivity()).displayFragment("qrcodeautomatic".equals(parameterNameValuePairsMap.get("com.jalrevik.MegaWash.KEY_ACTIVATION_METHOD")) ? "CarWashServicesQrCodeAutomatic" : "CarWashServicesWashCode", "", false, parameterNameValuePairsMap);
    }

    private void displayChargeProcessingError(final String message) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");
        if (context == null) {
            return;
        }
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
     * Posts the order to the server and shows either the completion alert or an error, depending
     * on the response.
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, String orderDescription) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");
        //noinspection ConstantConditions
        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPref.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPref.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        HashMap<String, String> parameterNameValuePairsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Same discount-or-regular choice as in onViewCreated, so orderamount is the price before
        // the balance is applied.
        String selectedProgramPrice = parameterNameValuePairsMap.get("Y".equals(parameterNameValuePairsMap.get("com.jalrevik.MegaWash.KEY_APPLY_DISCOUNT")) ? "com.jalrevik.MegaWash.KEY_DISCOUNT_PRICE" : "com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_PRICE");

        //web service call to save the order details
        String URL = "https://www.vendor.example/ws/mobile/saveorderdetails.php";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);
        postParams.put("orderid", orderReferenceId);
        // The amount charged to the card, which is 0.00 when the balance covered the whole order.
        postParams.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars, Locale.US));
        postParams.put("orderamount", selectedProgramPrice);
        //noinspection UnnecessaryBoxing
        postParams.put("itemcount", String.valueOf(itemCount));
        postParams.put("description", orderDescription);
        postParams.put("locationid", locationId);
        postParams.put("couponcode", "");
        // Order items are sent as a JSON array serialized into one string field, with a single
        // entry.
        JSONArray jArray = new JSONArray();
        Map<String, String> postItem;
        postItem = new HashMap<>();
        //noinspection UnnecessaryBoxing
        postItem.put("itemquantity", String.valueOf(itemCount));
        postItem.put("itemtitle", orderDescription);
        jArray.put(new JSONObject(postItem));
        postParams.put("orderitems", jArray.toString());
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                try {
                    // A response whose "error" flag is false counts as success; a missing flag
                    // throws JSONException and falls through to the generic error message.
                    boolean isSuccessful = !response.getBoolean("error");
                    if ( isSuccessful ) {
                        displayOrderCompleteAlert(orderReferenceId);
                    } else {
                        // The server's own error text is shown to the user as is.
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                // Network or HTTP failures show the same generic message, including the order
                // reference.
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@vendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };
        // With a non-null body and no explicit method, Volley sends this request as a POST with
        // the parameters as a JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URL, new JSONObject(postParams), responseListener, errorListener);
        // Caching is turned off so that each order save goes to the server.
        jsonObjectRequest.setShouldCache(false);
        //noinspection ConstantConditions
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParams.toString() + "]");
    }
}
