/*
 * Shows a logged-in user's QR code, user ID and welcome text, or sends a logged-out user to the
 * account overview screen. onViewCreated reads the login flag from shared preferences and either
 * passes this screen's menu arguments on to TabsActivity, so it can come back here after login, or
 * fills in the views. The QR image is fetched by Picasso from a web service URL built from the app
 * id and the stored email. While the fragment is started, the window brightness is raised to full
 * and a receiver listens for app content broadcasts. refreshView shows the user ID, and if none is
 * known it asks BaseActivity for fresh content; the receiver calls refreshView again when that
 * content arrives.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashScanQrCodeFragment extends Fragment {

    /**
     * Set by either onAttach variant and cleared in onDetach; Picasso uses it as its context in
     * onViewCreated.
     */
    Context context;
    /**
     * A new receiver is created in each onStart and must be unregistered in onStop, so these two
     * methods must stay paired.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Window brightness saved in onStart so that onStop can put it back.
     */
    float currentScreenBrightness;
    /**
     * Assigned only in the logged-in branch of onViewCreated, and refreshView dereferences it, so
     * refreshView must not run before that assignment.
     */
    TextView qrCodeId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both attach overloads are overridden so that context is set whichever one the platform
     * calls; older API levels call only this Activity variant.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The single place both attach paths store the context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");
        //noinspection ConstantConditions
        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPref.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);
        // Arguments must be present; these three values are read here so they can be passed on if
        // the user is sent off to log in.
        String menuItemFragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButtonInToolbar = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        // Not logged in: nothing in this fragment's layout is filled, and qrCodeId stays null.
        if (!isUserLoggedIn) {
            //user is not logged in, display AccountOverview screen to prompt to log in/ sign up
            HashMap<String, String> parameterNameValuePairsMap = new HashMap<>();
            parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", menuItemFragmentId);
            parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the boolean is passed on as "Y" or "N".
            parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButtonInToolbar ? "Y" : "N");
            parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parameterNameValuePairsMap.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            //noinspection ConstantConditions
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButtonInToolbar, parameterNameValuePairsMap);
        } else {
            //user is logged in, display expected view of this screen
            TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_car_wash_scan_qr_code_title);
            // The title comes from the same MENU_ITEM_TITLE argument that is passed on when the
            // user is not logged in.
            titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));
            String welcome = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_WELCOME");
            String userFirstName = sharedPref.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
            // If the localized text were "Welcome" and the first name "Ana", the result is
            // "Welcome, Ana!"; with no stored name it is "Welcome!".
            welcome += userFirstName.isEmpty() ? "!" : ", " + userFirstName + "!";
            TextView text = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_welcome);
            text.setText(welcome);
            // Instructions come from the cached app content JSON, not from local resources.
            String carWashScanQrCodeInstructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashScanQrCodeInstructions");
            TextView textView = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_instructions);
            textView.setText(carWashScanQrCodeInstructions);
            String userEmailAddress = sharedPref.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
            // Uri.encode escapes the email so that characters such as '+' or '@' reach the server
            // as literal text in the query string.
            String url = "https://www.vendor.example/ws/mobile/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);
            ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_scan_qr_code);
            // Picasso loads the image asynchronously, so the view may stay empty until the
            // download finishes.
            Picasso.with(context)
                    .load(url)
                    .into(imageView);
            // Must be set before refreshView, which writes the user ID into it.
            qrCodeId = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_id);
            refreshView();
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");
        super.onStart();
        // The current brightness is saved before it is overridden; a value of -1 means the window
        // follows the system setting, and restoring it in onStop hands control back to the system.
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        this.currentScreenBrightness = layoutParams.screenBrightness;
        // 1.0f is the maximum window brightness override.
        layoutParams.screenBrightness = 1.0f;
        window.setAttributes(layoutParams);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver keeps a reference to this fragment so that it can call the private
        // refreshView.
        broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);
        //noinspection ConstantConditions
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");
        super.onStop();
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Restores whatever value onStart saved, which undoes the full-brightness override.
        layoutParams.screenBrightness = this.currentScreenBrightness;
        window.setAttributes(layoutParams);

        //noinspection ConstantConditions
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Handles app content broadcasts while the fragment is between onStart and onStop.
     */
    public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {

        private CarWashScanQrCodeFragment fragment = null;

        public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle extras = intent.getExtras();
                String source = extras.getString("com.jalrevik.MegaWash.SOURCE");
                // Only content requests tagged by refreshView with this source refresh the view;
                // content loaded for any other reason is ignored.
                if (source.equals("com.jalrevik.MegaWash.SOURCE_UPDATED_USER_ID")) {
                    this.fragment.refreshView();
                }
            }
        }
    }

    /**
     * Shows the user ID from cached app content, or a blank label while a reload is requested.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh Scan QR Code View...");
        //noinspection ConstantConditions
        String userId = AppManager.getInstance().appContent.optJSONObject("settings").optString("userId");
        // optString turns an explicit JSON null into the text "null", so that text counts as
        // having no user ID.
        if (userId == null || userId.equals("null")) {
            //kick off web service call to get updated user id and callback to refresh view
            ((BaseActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_USER_ID");
            // Shows a blank label, not the text "null", while the reload is pending.
            userId = "";
        }
        qrCodeId.setText(userId);
    }

    /**
     * Not an override of any android.app.Fragment method; it plays a click sound and returns to
     * the home dashboard with no back button and no parameters.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        //noinspection ConstantConditions
        getView().playSoundEffect(AudioManager.FX_KEY_CLICK);
        //noinspection ConstantConditions
        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }
}
