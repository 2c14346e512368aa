/*
 * Reads the reload and bonus amounts from the arguments map, shows them, then loads the payment
 * library's hosted page as a child fragment, charging the reload amount in cents. The hosting
 * TabsActivity receives the page's outcome and calls one of the three hpp methods here. On
 * success, reload and bonus are added to the stored balance and the total goes to the activity.
 * Every outcome ends in a dialog whose OK button returns to the BalanceRealex screen. The amounts
 * are fields because they are parsed in onViewCreated and used again when the result arrives.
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
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.RealexConsumerResponse;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;

import java.util.HashMap;
import java.util.Locale;

public class BalanceRealexHostedPaymentPageFragment extends Fragment {

    /**
     * Set on attach and cleared on detach. The result dialog is built from it, so a result must
     * arrive while the fragment is attached.
     */
    Context context;
    double reloadAmountDollars;
    double reloadBonusAmountDollars;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onAttach(Context)...");
        // Both attach overloads record the context, so it is set whichever one the platform calls.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_balance_realex_hosted_payment_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onViewCreated...");
        // The map must hold both amounts as decimal strings; Double.valueOf throws on a missing or
        // non-numeric value.
        HashMap<String, String> parameterNameValuePairsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String reloadAmount = parameterNameValuePairsMap.get("com.jalrevik.MegaWash.KEY_BALANCE_RELOAD_AMOUNT");
        String reloadBonusAmount = parameterNameValuePairsMap.get("com.jalrevik.MegaWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT");
        Log.i("INFO", "Retrieved Payment Parameters for Reload Amount [" + reloadAmount + "], Bonus Amount [" + reloadBonusAmount + "]");
        this.reloadAmountDollars = Double.valueOf(reloadAmount);
        this.reloadBonusAmountDollars = Double.valueOf(reloadBonusAmount);
        //show the reload amount (and its bonus, if any) above the payment page
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Locale.US keeps a dot as the decimal mark. With symbol $, reload 20 and bonus 5 the text
        // is $20.00 (+ $5.00 BONUS); a bonus of 0 leaves only $20.00.
        String paymentAmountText = currencySymbol + String.format(Locale.US, "%.2f", reloadAmountDollars);
        if (reloadBonusAmountDollars > 0)
            paymentAmountText += " (+ " + currencySymbol + String.format(Locale.US, "%.2f", reloadBonusAmountDollars) + " BONUS)";
        ((TextView) view.findViewById(R.id.text_balance_realex_hosted_payment_page_amount)).setText(paymentAmountText);
        // Runs after parsing because the page amount is built from reloadAmountDollars.
        displayHostedPaymentPage();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Only the success callback changes the balance; the error and cancel callbacks only report.
     */
    public void hppManagerCompletedWithResult(RealexConsumerResponse hppConsumerResponse) {
        Log.i("INFO", "[" + "BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! Response [" + hppConsumerResponse.toString() + "]");
        processSuccessfulPayment();
    }

    public void hppManagerFailedWithError(HPPError hppError) {
        Log.i("INFO", "[" + "BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error [" + hppError.getLocalizedMessage() + "]");
        displayAlertThenBalance("Error", "Your payment failed with the following error: " + hppError.getLocalizedMessage() + ". Your account balance was not changed.");
    }

    public void hppManagerCancelled() {
        Log.i("INFO", "[" + "BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");
        displayAlertThenBalance("Error", "Payment cancelled. Your account balance was not changed.");
    }

    private void displayHostedPaymentPage() {

        Log.i("INFO", "Display Hosted Payment Page...");

        // Initialise the HPPManager class
        final HPPManager manager = new HPPManager();

        //noinspection ConstantConditions
        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String userEmailAddress = sharedPref.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        // Both values default to empty when nothing is stored, and are still sent.
        final String locationId = sharedPref.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // The app content must hold an app object; its currencyCode goes to the page as it is.
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Set up the Checkout page structure.
        manager.setHppURL("https://pay.sandbox.realexpayments.com/pay");
        manager.setHppRequestProducerURL("https://www.vendor.example/ws/mobile/realexrequestproducer.php");
        manager.setHppResponseConsumerURL("https://www.vendor.example/ws/mobile/realexresponseconsumer.php");

        // Rounded, not truncated: 19.99 times 100 is 1998.9999999999998 in double arithmetic,
        // which rounds to 1999 where a cast would give 1998.
        int amountInCents = (int) Math.round(reloadAmountDollars * 100.0d);

        // Enter the merchant and order details for checkout.
        manager.setMerchantId("YOUR_MERCHANT_ID");
        manager.setAccount("internet");
        // Only the reload is charged; the bonus is credited on success but never sent to the page.
        manager.setAmount(String.valueOf(amountInCents));
        manager.setCurrency(currencyCode);

        // These three values go with the payment request alongside the amount.
        manager.setSupplementaryData("appId", AppManager.getInstance().getAppId());
        manager.setSupplementaryData("locationId", locationId);
        manager.setSupplementaryData("emailAddress", userEmailAddress);

        // Create the HPP fragment.
        Fragment hppFragment = manager.newInstance();

        // Load the HPP fragment into the container.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Added through the child fragment manager into this layout's container, so the page is
        // removed along with this fragment.
        fragmentTransaction.add(R.id.fragment_container_hpp, hppFragment);
        fragmentTransaction.commit();
    }

    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");
        //the balance update sets the balance, so it is sent the current balance plus the reload and its bonus
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String accountBalanceString = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // An empty balance counts as zero; otherwise the string must parse. With balance 12.50,
        // reload 20 and bonus 5, the new balance is 37.50.
        double accountBalance = accountBalanceString.isEmpty() ? 0.0 : Double.valueOf(accountBalanceString);
        String updatedBalance = String.format(Locale.US, "%.2f", accountBalance + reloadAmountDollars + reloadBonusAmountDollars);
        //noinspection ConstantConditions
        ((BaseActivity) getActivity()).updateAccountBalance(updatedBalance);
        displayAlertThenBalance("Reload Complete!", "Thank you for your purchase! Your new account balance is " + currencySymbol + updatedBalance + ".");
    }

    private void displayAlertThenBalance(final String title, final String message) {
        Log.i("INFO", "Display Alert Then Balance... Title [" + title + "], Message [" + message + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Every outcome ends here: OK rebuilds the BalanceRealex screen through
                        // TabsActivity with no parameters and no back button.
                        dialog.dismiss();
                        ((TabsActivity) getActivity()).displayFragment("BalanceRealex", "", false, null);
                    }
                });
        alertDialog.show();
    }
}
