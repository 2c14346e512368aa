// Stand-in for the Moneris payment screen of a balance reload, which is not in this project (Moneris billing is
// not rebuilt here): it shows its title and the reload amount, takes a card number or, left empty, uses the
// Moneris customer's saved card, and asks the web-service stand-in's Moneris payment call (monerispurchase) for
// the charge. That call declines unless a test has called AppCalls.setTestMonerisPaid(true). Paid, it sets the
// balance to balance + reload + bonus with updateAccountBalance and returns to BalanceMoneris, as Back does.
package com.jalrevik.MegaWash.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class BalanceMonerisPaymentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HashMap<String, String> params = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final double reload = Double.parseDouble(params.get("com.jalrevik.MegaWash.KEY_BALANCE_RELOAD_AMOUNT"));
        final double bonus = Double.parseDouble(params.get("com.jalrevik.MegaWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT"));
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        JSONObject customer = AppManager.getInstance().monerisCustomer;
        final String dataKey = (customer == null) ? "" : customer.optString("dataKey");

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(getActivity());
        title.setText(getArguments().getString("MENU_ITEM_TITLE"));
        title.setTextSize(20);
        TextView amount = new TextView(getActivity());
        amount.setText(currencySymbol + String.format(Locale.US, "%.2f", reload) + (bonus > 0 ? " (+ " + currencySymbol + String.format(Locale.US, "%.2f", bonus) + " FREE)" : ""));
        final EditText card = new EditText(getActivity());
        card.setHint(dataKey.isEmpty() ? "Card number" : "Card number, or empty for your saved card " + customer.optString("maskedPan"));
        final TextView message = new TextView(getActivity());
        final Button pay = new Button(getActivity());
        pay.setText("Pay");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay.setEnabled(false);
                final String email = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
                HashMap<String, String> post = new HashMap<>();
                post.put("appid", AppManager.getInstance().getAppId());
                post.put("email", email);
                post.put("amount", String.format(Locale.US, "%.2f", reload));
                String pan = card.getText().toString().replace(" ", "");
                post.put(pan.isEmpty() ? "datakey" : "pan", pan.isEmpty() ? dataKey : pan);
                final TabsActivity activity = (TabsActivity) getActivity();
                AppManager.getInstance().httpRequestQueue.add(new JsonObjectRequest("https://www.appservices.example/ws/mobile/monerispurchase.php", new JSONObject(post), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pay.setEnabled(true);
                        if (response.optBoolean("error", true)) {
                            message.setText(response.optString("errorMessage"));
                            return;
                        }
                        String balance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
                        activity.updateAccountBalance(String.format(Locale.US, "%.2f", (balance.isEmpty() ? 0 : Double.parseDouble(balance)) + reload + bonus));
                        activity.displayFragment("BalanceMoneris", "", false, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pay.setEnabled(true);
                        message.setText("The payment could not be made. Please try again.");
                    }
                }));
            }
        });
        Button back = new Button(getActivity());
        back.setText("Back");
        back.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabsActivity) getActivity()).displayFragment("BalanceMoneris", "", false, null);
            }
        });
        layout.addView(title);
        layout.addView(amount);
        layout.addView(card);
        layout.addView(pay);
        layout.addView(message);
        layout.addView(back);
        return layout;
    }

}
