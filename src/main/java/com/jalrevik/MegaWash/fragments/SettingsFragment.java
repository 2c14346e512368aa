/*
 * Builds the settings screen: it fills labels with localized strings and shows or hides rows based
 * on the login flag in shared preferences and flags in AppManager's appContent JSON. onViewCreated
 * looks the views up into fields and ends by calling refreshView, which sets visibility and click
 * handlers from that state. signOut clears the stored login keys, calls refreshView again and then
 * asks the host activity to reload app content. Flipping the push switch posts a JSON request on
 * the shared Volley queue, and a reply without an error makes the host TabsActivity reload app
 * content too.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an arguments bundle: onViewCreated and the sign-in click read INCLUDE_BACK_BUTTON,
 * FRAGMENT_ID and MENU_ITEM_TITLE from getArguments() directly. Navigation always goes through the
 * host activity cast to TabsActivity, and signOut casts it to BaseActivity.
 */
public class SettingsFragment extends Fragment {

    /**
     * Holds the host from onAttach until onDetach sets it to null. The dialog builder and the
     * AppManager styling calls read it, so it is only usable while the fragment is attached.
     */
    Context context;

    FrameLayout frameLayout;
    RelativeLayout accountHeaderContainer;
    TextView firstName;
    TextView emailAddress;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowManageDevices;
    TextView phoneNumber;
    /**
     * Its checked state is reset from settings.enablePushNotifications on each refreshView, and
     * user toggles are sent to the server.
     */
    Switch pushNotificationsSwitch;
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;
    RelativeLayout rowContactSupport;
    Button signOutButton;

    /**
     * On newer platform releases the framework's onAttach(Context) forwards to onAttach(Activity)
     * when an activity hosts the fragment. Both overrides then run and store the same object
     * twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform releases call only this overload, so it must also store the host for the
     * fragment to get a context there.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both attach paths end here, so the context field is set the same way whichever overload the
     * platform calls.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    @Override
    public View onCreateView(
        LayoutInflater layoutInflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself. Passing the container still lets the layout root's params be resolved.
        return layoutInflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onViewCreated...");

        // Configure back button
        TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_settings_title);
        toolbarTitle.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_MENU_ITEM_SETTINGS"));
        ImageView imgBackButton = (ImageView)view.findViewById(R.id.img_settings_back_button);
        // Back goes to the "More" fragment with no back button and no extra map.
        imgBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
            }

        });
        // Bundle.getBoolean returns false for a missing key, so without the argument the arrow is
        // GONE. A GONE view receives no clicks, even though its listener stays set.
        boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        int iVisibility = bIncludeBackButton ? View.VISIBLE : View.GONE;
        imgBackButton.setVisibility(iVisibility);
        // Styling runs after visibility is decided and after the listener is set. It gets the
        // toolbar container, title and arrow together so they can be configured as one bar.
        AppManager.getInstance().configureBackButtonImage(context, imgBackButton);
        RelativeLayout containerToolbar = (RelativeLayout)view.findViewById(R.id.top_toolbar_settings);
        AppManager.getInstance().configureNavigationBarAppearance(context, containerToolbar, toolbarTitle, imgBackButton);

        // These fields are what refreshView works on. They must be assigned before refreshView
        // runs, which is why refreshView is the last call here.
        accountHeaderContainer = (RelativeLayout)view.findViewById(R.id.settings_account_header_container);
        firstName = (TextView)view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView)view.findViewById(R.id.text_settings_account_header_email);
        rowSignUpSignIn = (RelativeLayout)view.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber = (RelativeLayout)view.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = (RelativeLayout)view.findViewById(R.id.settings_row_update_card);
        rowChangePassword = (RelativeLayout)view.findViewById(R.id.settings_row_change_password);
        rowManageDevices = (RelativeLayout)view.findViewById(R.id.settings_row_manage_devices);
        phoneNumber = (TextView)view.findViewById(R.id.text_settings_account_phone_number);
        pushNotificationsSwitch = (Switch)view.findViewById(R.id.switch_settings_row_push_notifications);
        rowTextMessages = (RelativeLayout)view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch)view.findViewById(R.id.switch_settings_row_text_messages);
        rowContactSupport = (RelativeLayout)view.findViewById(R.id.settings_row_contact_support);
        signOutButton = (Button)view.findViewById(R.id.button_settings_sign_out);

        String version = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_VERSION");
        TextView textFooter = (TextView)view.findViewById(R.id.text_settings_version);
        // Example: if the localized string is "Version", the footer reads "Version 1.1" with a
        // fixed credit line below it. The 1.1 is the same literal that the support email body
        // uses.
        textFooter.setText(version + " 1.1\n" + "Powered by Harbor Apps");

        TextView sectionTitleAccount = (TextView)view.findViewById(R.id.text_settings_account_section_title);
        // Same id as the phoneNumber field. The placeholder set on it below stays only until
        // refreshView writes the stored number, or the prompt, into that view.
        TextView textPhoneNumber = (TextView)view.findViewById(R.id.text_settings_account_phone_number);
        TextView textUpdateCard = (TextView)view.findViewById(R.id.text_settings_update_card);
        TextView textChangePassword = (TextView)view.findViewById(R.id.text_settings_change_password);
        TextView textManageDevices = (TextView)view.findViewById(R.id.text_settings_manage_devices);
        TextView sectionTitleNotifications = (TextView)view.findViewById(R.id.text_settings_notifications_section_title);
        TextView textPushNotifications = (TextView)view.findViewById(R.id.text_settings_push_notifications);
        TextView sectionTitleHelp = (TextView)view.findViewById(R.id.text_settings_help_section_title);
        TextView textContactSupport = (TextView)view.findViewById(R.id.text_settings_contact_support);
        TextView textSignUpSignIn = (TextView)view.findViewById(R.id.text_settings_account_sign_up_sign_in);

        sectionTitleAccount.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
        textPhoneNumber.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        textUpdateCard.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
        textChangePassword.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
        textManageDevices.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));
        sectionTitleNotifications.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
        textPushNotifications.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));
        sectionTitleHelp.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_HELP"));
        textContactSupport.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));
        textSignUpSignIn.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SIGN_UP_OR_SIGN_IN"));
        signOutButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));
        // Font styling runs after the localized label is set on the button.
        AppManager.getInstance().configureActionButtonFont(context, signOutButton);

        // Applies the login-dependent visibility and listeners now that every field it touches has
        // been found.
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside SettingsFragment onDetach...");

        super.onDetach();
        // Cleared after super.onDetach, so anything that reads context after detachment sees null
        // instead of the old host.
        context = null;
    }

    /**
     * Logs the user out locally, then redraws the screen and asks the host to reload content with
     * a sign-out source tag.
     */
    private void signOut() {
        Log.i("INFO", "Sign Out...");

        // Update device log-in status
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The name and email are overwritten with empty strings rather than removed. The "Welcome"
        // default in refreshView therefore applies only when the name key was never written.
        editor.putBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);
        editor.putBoolean("com.jalrevik.MegaWash.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        editor.putString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
        // commit() writes before returning, so the refreshView call right after reads the
        // logged-out flag and hides the account rows.
        editor.commit();

        // Redraws before the activity's content reload, so the account header, account rows and
        // sign-out button disappear at once.
        refreshView();

        ((BaseActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_SIGN_OUT_REFRESH");
    }

    /**
     * Reapplies the whole screen state from preferences and appContent; it is called from
     * onViewCreated and signOut. Each call replaces the earlier click listeners, since
     * setOnClickListener keeps only the latest one. A missing settings object or key throws
     * JSONException, which jumps to the catch, so every step after the throwing call is skipped
     * for that refresh.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        try {
            // User logged-in?
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A key that was never written reads as false, so a fresh install is treated as logged
            // out.
            boolean bUserIsLoggedIn = prefs.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);
            String emailAddr = prefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

            if(bUserIsLoggedIn) {
                // Show account header
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // The "Welcome" default shows only if the name key is absent. An empty string
                // stored by signOut would display as empty.
                String firstNameUser = prefs.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(firstNameUser);
                emailAddress.setText(emailAddr);
            } else {
                // Hide account header
                accountHeaderContainer.setVisibility(View.GONE);
            }

            if(bUserIsLoggedIn) {
                // User is logged-in, hide the Sign-up/Sign-in row
                rowSignUpSignIn.setVisibility(View.GONE);

                // Phone Number configuration
                // Hidden?  Include SMS verification process?
                String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                // optString returns "" for a missing key, so an absent flag counts as not set.
                String bHidePhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");
                // && binds tighter than ||, so the row hides when either flag equals "Y". Example:
                // includeSmsVerification "Y" with hideSettingsPhoneNumber "" hides it, and "N"
                // with "" shows it.
                if( (!includeSmsVerification.isEmpty()) && (includeSmsVerification.equals("Y")) ||
                    (!bHidePhoneNumber.isEmpty()) && (bHidePhoneNumber.equals("Y")) ) {
                    // Hide phone number row
                    rowPhoneNumber.setVisibility(View.GONE);
                } else {
                    // Show phone number row
                    rowPhoneNumber.setVisibility(View.VISIBLE);
                    String enterPhoneNumber = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");
                    // getString throws if settings or phoneNumber is missing, which skips the rest
                    // of the refresh. A JSON null value comes back as the text "null", so the next
                    // check catches it.
                    String strPhoneNumber = AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber");
                    // Example: "" or "null" shows the localized prompt, and "12345" shows "Phone
                    // 12345".
                    if(strPhoneNumber.isEmpty() || (strPhoneNumber.equals("null"))) {
                        strPhoneNumber = enterPhoneNumber;
                    } else {
                        strPhoneNumber = "Phone " + strPhoneNumber;
                    }
                    phoneNumber.setText(strPhoneNumber);
                    // Setup on-click for changing phone number
                    rowPhoneNumber.setOnClickListener(new RelativeLayout.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed PHONE NUMBER");
                            view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                            // Show the change phone number fragment
                            ((TabsActivity)getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                }

                // Payment processor-based menu item configuration
                int iRowVisibility = View.GONE;
                // Visibility depends only on the compile-time Constants.PAYMENT_PROCESSOR. Any
                // value other than STRIPE leaves the row GONE, though the click listener is still
                // attached below.
                if(Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                    iRowVisibility = View.VISIBLE;
                }
                rowUpdateCard.setVisibility(iRowVisibility);
                // Setup on-click for changing credit card
                rowUpdateCard.setOnClickListener(new RelativeLayout.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed UPDATE CARD");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // Show the change credit card fragment
                        ((TabsActivity)getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
                    }
                });

                // Show the change password menu item
                rowChangePassword.setVisibility(View.VISIBLE);
                // Setup on-click for changing password
                rowChangePassword.setOnClickListener(new RelativeLayout.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CHANGE PASSWORD");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // Show the change password fragment
                        ((TabsActivity)getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });
            } else {
                // Show Sign Up/Sign In and hide the other account rows
                rowSignUpSignIn.setVisibility(View.VISIBLE);
                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);

                // Set only for logged-out users. The rows hidden just above keep any listeners
                // from an earlier logged-in refresh, but GONE views get no clicks.
                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // Show the account overview fragment
                        String currentFragmentId = getArguments().getString("FRAGMENT_ID");
                        String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                        boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
                        // The map holds only strings, so the back-button flag travels as "Y" or
                        // "N"; for example, true becomes "Y". The PRE_LOGIN entries carry this
                        // fragment's id, title and flag along with the localized texts for the
                        // account screens.
                        String includeBackButton = bIncludeBackButton ? "Y" : "N";
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                        map.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                        map.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton);
                        map.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_YOUR_ACCOUNT"));
                        map.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));
                        map.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SIGN_UP"));
                        map.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));
                        map.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));
                        ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, map);
                    }
                });
            }

            // Show the manage devices menu item?
            String strIncludeDeviceManager = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // Only the exact value "Y" shows the row; a missing key gives "" and GONE. This row
            // does not depend on login state.
            int iDevicesVisibility = ((!strIncludeDeviceManager.isEmpty()) && (strIncludeDeviceManager.equals("Y"))) ? View.VISIBLE : View.GONE;
            rowManageDevices.setVisibility(iDevicesVisibility);

            // Setup on-click for managing devices
            rowManageDevices.setOnClickListener(new RelativeLayout.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed MANAGE DEVICES");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Show the devices fragment
                    ((TabsActivity)getActivity()).displayFragment("Devices", "Manage Devices", true, null);
                }
            });

            // Enable / Disable Push Notifications
            String pushNotificationsEnabled = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            // Only the exact string "Y" checks the switch; "N", "y" or anything else leaves it
            // off. On the first refresh no listener is attached yet, so setting the initial state
            // sends nothing. On later refreshes the previous listener is still attached while
            // setChecked runs, so a changed value reaches it.
            pushNotificationsSwitch.setChecked("Y".equals(pushNotificationsEnabled));
            pushNotificationsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");
                    // Converts the boolean into the "Y"/"N" form that the request body sends as
                    // "enabled".
                    String strChecked = isChecked ? "Y" : "N";
                    updatePushNotificationSetting(strChecked);
                }
            });

            // Text Messages row is always hidden
            rowTextMessages.setVisibility(View.GONE);

            // Configure Contact Support based on available styling
            rowContactSupport.setOnClickListener(new RelativeLayout.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTACT SUPPORT");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // The URL is read at click time, so it reflects the appContent present when
                    // the row is tapped, not at refresh.
                    String contactSupportUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");

                    // Any value containing "http" anywhere opens as a web link. A value without
                    // it, or an empty one, falls through to the email path.
                    if( (!contactSupportUrl.isEmpty()) && (contactSupportUrl.indexOf("http") >= 0) ) {
                        // Open the URL
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(contactSupportUrl));
                        startActivity(i);
                    } else {
                        // Send email with version check info in the body of the message
                        String supportEmail = "help@cleanride.example";
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/email");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                        // A run of blank lines leaves room for the user's message above the
                        // divider. Below it go the device maker, model, OS release and the same
                        // hard-coded 1.1 as the footer.
                        String emailBody = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------" +
                            "\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " +
                            Build.VERSION.RELEASE + ", v1.1";
                        i.putExtra(Intent.EXTRA_TEXT, emailBody);
                        // The chooser lets the user pick which app handles the send intent instead
                        // of using a default.
                        startActivity(Intent.createChooser(i, "Send Email"));
                    }
                }
            });

            // User logged-in?
            if(bUserIsLoggedIn) {
                // Sign Out button
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SIGN OUT");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        String signOutString = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT");
                        // Built from the context field, so it relies on the fragment being
                        // attached when the button is pressed.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(signOutString + "?");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CANCEL"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Only the positive button calls signOut. The dialog is dismissed first,
                        // and Cancel just dismisses it.
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_YES"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                signOut();
                            }
                        });
                        alertDialog.show();
                    }
                });

            } else {
                // Hide the Sign Out button
                signOutButton.setVisibility(View.GONE);
            }

        } catch(JSONException e) {
            // Reached when a required settings key is missing; it only logs, so the screen keeps
            // whatever state earlier steps already set.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Update the Push Notification setting.
     *
     * @param strPushNotificationEnabled 'Y' if push is enabled or 'N' when it is disabled.
     */
    private void updatePushNotificationSetting(String strPushNotificationEnabled) {
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + strPushNotificationEnabled + "]");

        // Retrieve preferences
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The request identifies the device rather than the user, so it does not depend on the
        // login state.
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        Map<String, String> map = new HashMap<String, String>();
        // These three string pairs become the JSON request body, with "enabled" carrying "Y" or
        // "N".
        map.put("appid", AppManager.getInstance().getAppId());
        map.put("deviceid", deviceId);
        map.put("enabled", strPushNotificationEnabled);

        // Make the request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");

                // Parse JSON result
                try {
                    // If the request was successful...
                    boolean isError = response.getBoolean("error");
                    if(!isError && getActivity() != null) {
                        // Refresh content and menu
                        ((TabsActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };
        // Network or HTTP failures are only logged, and the switch keeps the state the user chose.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };
        String serviceUrl = "https://www.harborapps.example/ws/mobile/updatepushnotificationsetting.php";
        // With a non-null body and no method given, Volley sends this request as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                serviceUrl,
                new JSONObject(map),
                listener,
                errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so every toggle reaches the server instead of being served a stored
        // reply.
        jsonObjectRequest.setShouldCache(false);

        // Queued on the app-wide queue; the method returns at once and the result arrives through
        // the listeners.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + map.toString() + "]");
    }

    /**
     * Update the Text Message setting.
     *
     * @param strTextMessagesEnabled 'Y' if text messages are enabled or 'N' when they are disabled.
     */
    private void updateTextMessageSetting(String strTextMessagesEnabled) {
        Log.i("INFO", "Update Text Message Setting... Enabled [" + strTextMessagesEnabled + "]");

        // Retrieve preferences
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The request is keyed by the stored email, which is an empty string if none was saved.
        String emailAddress = prefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Same body shape as the push update, except that "email" replaces "deviceid".
        Map<String, String> map = new HashMap<String, String>();
        map.put("appid", AppManager.getInstance().getAppId());
        map.put("email", emailAddress);
        map.put("enabled", strTextMessagesEnabled);

        // Make the request
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");

                // Parse JSON result
                try {
                    // If the request was successful...
                    boolean isError = response.getBoolean("error");
                    // When the reply has no error, this asks the host TabsActivity to reload
                    // content with a text-message source tag.
                    if(!isError) {
                        // Refresh content and menu
                        ((TabsActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Built and queued the same way as the push request: as a POST body, with the access token
        // header and caching off.
        String serviceUrl = "https://www.harborapps.example/ws/mobile/updatetextmessagesetting.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            serviceUrl,
            new JSONObject(map),
            listener,
            errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + serviceUrl + "], Post Parameters [" + map.toString() + "]");
    }
}
