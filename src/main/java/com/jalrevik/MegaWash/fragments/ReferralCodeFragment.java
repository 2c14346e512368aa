/*
 * Shows the logged-in user's referral code and lets them copy it or send an invite by email, SMS
 * or share links, and sends users who are not logged in to an account overview screen instead.
 * onViewCreated reads the shared app content JSON held by the AppManager singleton and wires every
 * control. It then calls refreshView, which writes the code into its TextView and rebuilds the
 * invite texts that the click handlers read later from fields. While the code is still the "....."
 * placeholder, refreshView asks the activity to reload app content. The receiver registered in
 * onStart and removed in onStop calls refreshView again when a content broadcast tagged with the
 * referral-refresh source arrives. The SMS invite is sent only after the SEND_SMS permission
 * result comes back granted.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCodeFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Set on attach and cleared in onDetach, so it holds the host only while the fragment is
     * attached; the toast and the appearance helpers read it.
     */
    Context context;
    BroadcastReceiver broadcastReceiver;

    /**
     * Filled from the app content's "app.appName" in onViewCreated before refreshView runs,
     * because refreshView and the handlers splice it into labels and invite texts.
     */
    String sAppName;
    /**
     * Assigned in onViewCreated before refreshView, which writes the current code into it each
     * time content is refreshed.
     */
    TextView referralCode;
    /**
     * The invite texts below are rebuilt on every refreshView, so a handler always sends the text
     * from the latest content rather than from when the view was built.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;

    /**
     * Both attach overloads route to onAttachToContext, so context is set whichever one the
     * platform calls. On newer levels the default onAttach(Context) also forwards to
     * onAttach(Activity), and the second call stores the same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * A new receiver is registered on every start and paired with the unregister in onStop, so
     * refresh broadcasts reach the fragment only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside ReferralCodeFragment onStart...");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver keeps this fragment so it can call the private refreshView when its
        // broadcast matches.
        broadcastReceiver = new ReferralCodeFragment.ReferralCodeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside ReferralCodeFragment onStop...");
        // Must pass the same instance that onStart registered; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");
        // Passing false leaves attaching to the framework, which adds the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_referral_code,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");

        // All setup shares one JSONException handler, so a missing required key from getJSONObject
        // or getString stops the wiring at that point, and the later controls and refreshView are
        // then skipped.
        try {

            AppManager appManager = AppManager.getInstance();

            SharedPreferences preferences = appManager
                    .getSharedPreferences(
                            "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY",
                            Context.MODE_PRIVATE);

            // Defaults to false, so a missing flag is treated as logged out.
            boolean userLoggedIn = preferences.getBoolean(
                    "com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

            // Reads the arguments set by whoever displayed this fragment; the same values are
            // forwarded below when the user is sent to log in.
            String fragmentId = this.getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // For a logged-out user, passes this screen's id, title and back-button choice to the
            // account overview so it can return here. The boolean travels as "Y" or "N" because
            // the map holds only strings. The return skips all wiring below, including
            // refreshView.
            if (!userLoggedIn) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                parameters.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                parameters.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_YOUR_BONUS_AWAITS"));
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_MEMBER_SIGN_UP"));
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
                return;
            }

            FrameLayout referralCodeContainer = (FrameLayout) view.findViewById(R.id.fragment_referral_code_container);
            referralCodeContainer.setBackgroundColor(Constants.COLOR_WHITE);

            final TextView titleTextView = view.findViewById(R.id.top_toolbar_referral_code_title);
            titleTextView.setText(menuItemTitle);

            ImageView backButton = view.findViewById(R.id.img_referral_code_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // Reads the same argument as includeBackButton above, so the button shows only when
            // the opener asked for it.
            backButton.setVisibility(this.getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
            AppManager.getInstance().configureBackButtonImage(context, backButton);

            RelativeLayout topRelativeLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_referral_code);
            AppManager.getInstance().configureNavigationBarAppearance(context, topRelativeLayout, titleTextView, backButton);

            final ImageView giftBoxImage = view.findViewById(R.id.img_referral_code_gift_box);

            final String referralBonusImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");
            // optString yields "" for a missing key. The image loads only for a non-empty value
            // containing "http" anywhere; otherwise the layout's own image stays.
            if (!referralBonusImageUrl.isEmpty() && referralBonusImageUrl.indexOf("http") >= 0) {
                Picasso.with(context).load(referralBonusImageUrl).placeholder(R.drawable.referral_bonus_loading).into(giftBoxImage);
            }

            // getJSONObject and getString throw JSONException when "referralcode" or its
            // description is absent, which ends onViewCreated here.
            String referralIncentiveDescription = AppManager.getInstance().appContent.getJSONObject("referralcode").getString("referralIncentiveDescription");
            final TextView referralIncentiveDescriptionTextView = view.findViewById(R.id.text_referral_incentive_description);
            referralIncentiveDescriptionTextView.setText(referralIncentiveDescription);

            final TextView viewReferralHistoryTextView = (TextView) view.findViewById(R.id.text_referral_history);
            viewReferralHistoryTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
                }
            });

            // Must be set before refreshView runs at the end, since every invite text includes it.
            sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");

            referralCode = (TextView) view.findViewById(R.id.text_referral_code);
            referralCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Touched Referral Code...");

                    // Reads the code from the content at tap time rather than from the TextView,
                    // so the copy reflects the latest refresh. The "....." placeholder is neither
                    // copied nor announced.
                    String referralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");

                    if (!referralCode.equals(".....")) {

                        ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", referralCode);
                        clipboard.setPrimaryClip(clip);

                        Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            ImageButton emailInviteButton = (ImageButton) view.findViewById(R.id.button_referral_email_invite);
            emailInviteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Log.i("INFO", "Pressed EMAIL INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The body goes through Html.fromHtml so the <strong> and <br /> tags in
                    // emailInviteMessage become styled text. The subject is the localized prefix
                    // followed by the app name and "!".
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/email");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
            });

            ImageButton facebookInviteButton = (ImageButton) view.findViewById(R.id.button_referral_facebook_invite);
            facebookInviteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Log.i("INFO", "Pressed FACEBOOK INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    AppManager appManager = AppManager.getInstance();
                    SharedPreferences preferences = appManager.getSharedPreferences(
                            "com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY",
                            Context.MODE_PRIVATE);

                    // With no stored id, the default "" matches the first location whose
                    // locationId is missing or empty, because optString returns "" in both cases.
                    final String selectedLocationId = preferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
                    final JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

                    // Stays null when no location matches, and the plain site is opened instead of
                    // a share link.
                    String locationWebAddress = null;
                    for (int i = 0; i < locations.length(); i++) {
                        JSONObject location = locations.optJSONObject(i);
                        if (selectedLocationId.equals(location.optString("locationId"))) {
                            locationWebAddress = location.optString("locationWebAddress");
                            break;
                        }
                    }

                    String url = "https://www.facebook.com";
                    if (locationWebAddress != null) {
                        try {
                            url = "https://www.facebook.com/sharer/sharer.php?u=" + java.net.URLEncoder.encode(locationWebAddress, "UTF-8");
                        } catch (Exception e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                    }
                    Log.i("INFO", "Facebook URL for Sharing [" + url + "]");
                    // ACTION_VIEW hands the URL to whichever app handles the link, such as a
                    // browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });

            ImageButton twitterInviteButton = (ImageButton) view.findViewById(R.id.button_referral_twitter_invite);
            twitterInviteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Log.i("INFO", "Pressed TWITTER INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The plain home page is the fallback that stays in url if encoding throws.
                    // URLEncoder turns spaces into "+", so "Here is" becomes "Here+is" in the
                    // tweet text.
                    String url = "https://www.twitter.com";
                    try {
                        url = "https://twitter.com/intent/tweet?text=" + java.net.URLEncoder.encode(twitterInviteMessage, "UTF-8");
                    } catch (Exception e) {
                        Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    }
                    Log.i("INFO", "Twitter URL for Sharing [" + url + "]");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });

            ImageButton whatsAppInviteButton = (ImageButton) view.findViewById(R.id.button_referral_whatsapp_invite);
            whatsAppInviteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Log.i("INFO", "Pressed WHATSAPP INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Same pattern as the tweet link: the encoded WhatsApp text goes into the
                    // wa.me link, with the home page as the fallback.
                    String url = "https://www.whatsapp.com/";
                    try {
                        url = "https://wa.me/?text=" + java.net.URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
                    } catch (Exception e) {
                        Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    }
                    Log.i("INFO", "WhatsApp URL for Sharing [" + url + "]");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });

            // The SMS invite is sent from the permission result (request code 40000) below.
            ((ImageButton) view.findViewById(R.id.button_referral_sms_invite)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Asks on every tap; when the permission is already held, the platform reports
                    // it as granted without showing a dialog, so the result callback still sends
                    // the invite.
                    requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, 40000);
                }
            });

            final TextView referralCodeTitleTextView = (TextView) view.findViewById(R.id.text_referral_code_title);
            // Finds the same view as viewReferralHistoryTextView above, so it sets the label of
            // the control that already opens the history.
            final TextView referralHistoryTitleHextView = (TextView) view.findViewById(R.id.text_referral_history);
            final TextView referralShareTitleHextView = (TextView) view.findViewById(R.id.text_referral_share_title);

            String referralCodeTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");

            // A non-empty title from the content's "styles" wins; an empty or missing one falls
            // back to the localized string.
            referralCodeTitleTextView.setText(referralCodeTitle.isEmpty() ? AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE") : referralCodeTitle);
            referralHistoryTitleHextView.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
            referralShareTitleHextView.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));

            // Runs last because it needs both sAppName and the referralCode view assigned above.
            refreshView();

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so the fragment does not keep the host after detaching.
        this.context = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        // Only the request code used by the SMS button is handled; other codes fall through
        // silently.
        if (requestCode == 40000) {
            // grantResults is empty when the request is interrupted. Only one permission was
            // requested, so only the first entry is checked.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.i("INFO", "Permission for SEND SMS Granted");
                sendSmsButtonPressed();
            } else {
                Log.i("INFO", "Permission for SEND SMS Denied");
            }
        }
    }

    /**
     * Writes the current code into the view and rebuilds every invite text from the app content
     * and stored user name. Both onViewCreated and the receiver call it.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");
        String referralCodeValue = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
        referralCode.setText(referralCodeValue);
        // The reload is tagged with the source string the receiver matches. If the reloaded
        // content still holds the placeholder, the next refreshView requests again, and this
        // repeats while the fragment is started.
        if (referralCodeValue.equals(".....")) {
            // Placeholder code: request fresh app content; the receiver refreshes the view when it arrives
            ((BaseActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_REFERRAL_CODE_REFRESH");
        }

        // optString gives "" for missing keys, so a missing bonus reads "FREE $ credit" instead
        // of, with symbol "$" and bonus "5", "FREE $5 credit".
        String referralBonusUSD = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
        String appStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
        String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userFirstName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // An empty stored first name gives "Just gave you...", otherwise "<name> just gave
        // you...". The HTML tags are meant for the Html.fromHtml conversion in the email handler.
        emailInviteMessage = (userFirstName.isEmpty() ? "Just" : userFirstName + " just") +
                " gave you a FREE " + currencySymbol + referralBonusUSD +
                " credit on " + sAppName + "!" +
                " To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + referralCodeValue + "'</strong>" + " on the payment screen inside the app.<br /><br />" +
                "iOS Download: " + appStoreUrl + "<br />" +
                "Android Download: " + googlePlayStoreUrl;

        // SMS text is plain with no markup, since it is passed as the raw sms_body extra.
        smsInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "!" +
                " Just enter my referral code '" + referralCodeValue + "'" + " on the payment screen inside the app to claim your award." + " The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;

        facebookInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "!" +
                " Just enter my referral code '" + referralCodeValue + "'" + " on the payment screen inside the app to claim your award." + " The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;

        // The tweet and WhatsApp texts are a shorter form that puts the store links inline after
        // "iOS" and "Android".
        twitterInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "!" +
                " Just enter '" + referralCodeValue + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;

        whatsAppInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "!" +
                " Just enter '" + referralCodeValue + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;

        // Italian content replaces only the email and WhatsApp texts; the SMS and tweet texts stay
        // in English. These two texts also use a fixed euro sign instead of currencySymbol.
        if ("it".equals(languageCode)) {
            emailInviteMessage = (userFirstName.isEmpty() ? "Ti ha appena" : userFirstName + " ti ha appena") +
                    " donato \u20AC" + referralBonusUSD + " di credito GRATUITO da usare con l'APP" +
                    " " + sAppName +
                    "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e" +
                    " assicurati di inserire il codice passaparola <strong>'" + referralCodeValue + "'</strong>" +
                    " in fase di pagamento all'interno dell'APP.<br /><br />" +
                    "iOS APP: " + appStoreUrl + "<br />" +
                    "Android APP: " + googlePlayStoreUrl;

            whatsAppInviteMessage = "Hai appena ricevuto \u20AC" + referralBonusUSD + " di credito GRATUITO da usare con l'APP" +
                    " " + sAppName +
                    "! Per riscattare il credito gratuito, scarica l'APP e" +
                    " assicurati di inserire il codice passaparola '" + referralCodeValue + "'" +
                    " in fase di pagamento all'interno dell'APP iOS " + appStoreUrl +
                    " o Android " + googlePlayStoreUrl;
        }
    }

    /**
     * Opens an SMS app with the invite text prefilled. It is reached from the permission result
     * above, which the SMS invite button asks for.
     */
    private void sendSmsButtonPressed() {
        Log.i("INFO", "Send SMS Button Pressed");
        // "smsto:" with no number leaves the recipient for the user to fill in, and the sms_body
        // extra prefills the message.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"));
        intent.putExtra("sms_body", smsInviteMessage);
        // When no installed app handles the intent, nothing starts and no message is shown.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Refreshes the fragment only for content broadcasts tagged with the referral-refresh source,
     * so reloads requested elsewhere do not trigger it.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver {

        private ReferralCodeFragment fragment = null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intentAction + "]");

            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Expects the broadcast to carry extras with a source string; this action is
                // matched only when the sender includes that extra.
                String source = intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE");
                if (source.equals("com.jalrevik.MegaWash.SOURCE_REFERRAL_CODE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }
    }
}
