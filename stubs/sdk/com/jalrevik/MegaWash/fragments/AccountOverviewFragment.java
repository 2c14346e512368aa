// Stand-in for the sign-in screens (AccountOverview and AccountSignIn), which are not in this project, and
// for the sign-in service behind them: it takes an email, stores what the app reads for a signed-in user,
// reloads the app content and returns to the screen that sent the user here.
package com.jalrevik.MegaWash.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.HashMap;
import java.util.UUID;

public class AccountOverviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final HashMap<String, String> params = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(getActivity());
        title.setText(params.containsKey("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE") ? params.get("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE") : getArguments().getString("MENU_ITEM_TITLE"));
        title.setTextSize(20);
        TextView description = new TextView(getActivity());
        description.setText(params.containsKey("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION") ? params.get("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION") : params.get("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION"));
        final EditText email = new EditText(getActivity());
        email.setHint("Email");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final Button signIn = new Button(getActivity());
        signIn.setText("Sign In");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailAddress = email.getText().toString().trim();
                if (!((TabsActivity) getActivity()).isValidEmail(emailAddress)) {
                    email.setError("Please enter a valid email address.");
                    return;
                }
                signIn.setEnabled(false);
                AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                    .putBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", true)
                    .putString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", emailAddress)
                    .putString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", emailAddress.substring(0, 1).toUpperCase() + emailAddress.substring(1, emailAddress.indexOf('@')))
                    .putString("com.jalrevik.MegaWash.KEY_ACCESS_TOKEN", UUID.randomUUID().toString())
                    .commit();
                final TabsActivity activity = (TabsActivity) getActivity();
                activity.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (!"com.jalrevik.MegaWash.SOURCE_SIGN_IN".equals(intent.getStringExtra("com.jalrevik.MegaWash.SOURCE")))
                            return;
                        activity.unregisterReceiver(this);
                        activity.displayFragment(params.get("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID"), params.get("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE"), "Y".equals(params.get("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON")), null);
                    }
                }, new IntentFilter("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED"));
                activity.getAppContent("com.jalrevik.MegaWash.SOURCE_SIGN_IN");
            }
        });
        layout.addView(title);
        layout.addView(description);
        layout.addView(email);
        layout.addView(signIn);
        return layout;
    }

}
