/*
 * Shows the signed-in user's loyalty points balance and a list of rewards, and lets the user
 * redeem a reward through a web service. All displayed data is read from the shared
 * `AppManager.appContent` JSON: `onViewCreated` styles the screen and calls `refreshView`, which
 * rebuilds the reward list and its adapter. A REDEEM tap opens a confirm dialog, and confirming
 * sends the request. On success the fragment asks the activity to reload app content with a
 * balance-refresh source tag. The inner receiver, registered only between `onStart` and `onStop`,
 * matches that tag in the resulting broadcast and calls `refreshView` again. A signed-out user is
 * sent to the account overview screen, with extras that let the app return to this screen later.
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
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that needs arguments with `FRAGMENT_ID`, `MENU_ITEM_TITLE` and `INCLUDE_BACK_BUTTON`,
 * and a host activity that is both a `TabsActivity` and a `BaseActivity`, since it casts
 * `getActivity()` to each.
 */
public class LoyaltyPointsFragment extends Fragment {

    /**
     * Host context, set on attach and cleared in `onDetach`. The alert and adapter code checks it
     * for null and falls back to the activity.
     */
    Context context;
    /**
     * Created fresh in each `onStart` and unregistered in `onStop`, so it only gets broadcasts
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    TextView loyaltyPointsBalance;
    FrameLayout frameLayout;
    ListView listView;
    /**
     * One list shared by every adapter that `refreshView` creates. It is cleared and refilled in
     * place on each refresh.
     */
    ArrayList<LoyaltyPointsRewardItem> rewardItems = new ArrayList<LoyaltyPointsRewardItem>();
    /**
     * Replaced on every refresh rather than reused.
     */
    LoyaltyRewardItemArrayAdapter loyaltyRewardItemArrayAdapter;


    /**
     * Both attach overloads funnel into `onAttachToContext`, so the context is stored whichever
     * one the running platform version calls.
     */
    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Context)...");

        onAttachToContext(c);
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Activity)...");

        onAttachToContext(a);
    }

    private void onAttachToContext(Context c) {
        this.context = c;
    }

    /**
     * Registers for app content broadcasts so a reload started by a redemption can update the list
     * while the fragment is visible.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStart...");

        super.onStart();

        // Register for Content update events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // Passes this fragment so the receiver can call the private `refreshView`.
        this.broadcastReceiver = new LoyaltyPointsFragmentReceiver(LoyaltyPointsFragment.this);
        getActivity().registerReceiver(this.broadcastReceiver, intentFilter);
    }

    /**
     * Unregisters the receiver created in `onStart`. The two calls must stay paired, or a stale
     * receiver would remain registered with the activity.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStop...");

        super.onStop();

        // Unregister for Content update events
        getActivity().unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside LoyaltyPointsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyPointsFragment onCreateView...");

        // The layout is not attached here; the container attaches it. All view binding happens in
        // `onViewCreated`.
        View view = inflater.inflate(R.layout.fragment_loyalty_points, container, false);

        return view;
    }

    /**
     * Takes one of two paths based on the stored login flag. Signed in, it styles and fills the
     * screen. Signed out, it replaces this screen with the account overview and passes along the
     * arguments needed to come back here.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LoyaltyPointsFragment onViewCreated...");

        // A missing login flag defaults to false, which takes the signed-out path.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        boolean loggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

        // `getArguments()` must be non-null, since all three values are read from it without a
        // check.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (loggedIn) {
            // `optJSONObject("styles")` has to exist in app content. Only the string lookups
            // inside it are allowed to be absent, and a missing key gives an empty string.
            final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

            // A detached `ImageView` used only as a download target. Its drawable is then used as
            // the container background instead of placing the view in the layout.
            final ImageView backgroundImage = new ImageView(v.getContext());
            frameLayout = (FrameLayout) v.findViewById(R.id.fragment_loyalty_points_container);

            // Picasso loads the image asynchronously, so these callbacks run after the rest of
            // `onViewCreated` has already filled the screen.
            Picasso.with(v.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String blurredSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // A non-empty setting other than "Y" uses the image unblurred. An empty
                    // setting or "Y" takes the blur path.
                    if (!blurredSetting.isEmpty() && (!blurredSetting.isEmpty() && (!blurredSetting.equals("Y")))) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        try {
                            // Assumes Picasso produced a `BitmapDrawable`, which gives access to
                            // the raw bitmap for scaling.
                            Bitmap inputBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Create a scaled version to improve performance of blurring ultra-large images
                            int scaledWidth = (int) (inputBitmap.getWidth() * 0.25);
                            int scaledHeight = (int) (inputBitmap.getHeight() * 0.25);
                            Bitmap scaledInputBitmap = Bitmap.createScaledBitmap(inputBitmap, scaledWidth, scaledHeight, false);

                            // Blur the scaled down image
                            Bitmap outputBitmap = AppManager.getInstance().blurImage(scaledInputBitmap);

                            // Get size for scaled back up image
                            int scaledBackUpWidth = (int) (outputBitmap.getWidth() * 4);
                            // Scaling back up by 4 after truncating can lose a few pixels. For
                            // example, 2001x1203 becomes 500x300 and then 2000x1200. The
                            // background drawable scales it to fit anyway.
                            int scaledBackUpHeight = (int) (outputBitmap.getHeight() * 4);

                            // Scale back up and set blurred image into background Image
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(outputBitmap, scaledBackUpWidth, scaledBackUpHeight, false));

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            // Default to unblurred Background Image if an error occurs
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }
                // On a failed load the background is never set, so the layout's own background
                // stays.
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // The card that holds the balance. It also receives the slide-in animation below.
            RelativeLayout loyaltyPointsContainer = (RelativeLayout) v.findViewById(R.id.loyalty_points_container);

            String cardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
            String cardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

            // The gradient is applied only when both colors are non-empty and contain "rgb", the
            // format `getColorWithRGB` parses. Otherwise the layout's card background stays.
            if (!cardGradientTopColor.isEmpty() && (cardGradientTopColor.indexOf("rgb") >= 0)) {
                if (!cardGradientBottomColor.isEmpty() && (cardGradientBottomColor.indexOf("rgb") >= 0)) {
                    int[] colors = {AppManager.getInstance().getColorWithRGB(cardGradientTopColor), AppManager.getInstance().getColorWithRGB(cardGradientBottomColor)};
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    // The 8 dp corner radius is converted to pixels for the current screen
                    // density.
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradient.setShape(GradientDrawable.RECTANGLE);

                    loyaltyPointsContainer.setBackground(gradient);
                }
            }

            // These two views must be bound before `refreshView`, which writes to both without
            // null checks.
            loyaltyPointsBalance = (TextView) v.findViewById(R.id.text_loyalty_points_balance);
            listView = (ListView) v.findViewById(R.id.listview_loyalty_points_rewards);

            // Update view with current Content
            refreshView();

            // Animations are loaded from the stored attach context, so the fragment must already
            // be attached when this runs.
            Animation animationDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

            RelativeLayout rewardChartContainer = (RelativeLayout) v.findViewById(R.id.loyalty_points_reward_chart_container);

            loyaltyPointsContainer.startAnimation(animationDown);
            rewardChartContainer.startAnimation(animationRight);

            TextView pageTitle = (TextView) v.findViewById(R.id.text_loyalty_points_title);
            TextView pageSubTitle = (TextView) v.findViewById(R.id.loyalty_points_reward_chart_title);

            // Titles come from localized string keys, not from layout text, so they follow the
            // app's content language.
            pageTitle.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE"));
            pageSubTitle.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE"));

            AppManager.getInstance().configureHeaderFont(context, pageTitle);
            AppManager.getInstance().configureHeaderFont(context, pageSubTitle);

        } else {

            // Extras go into a map of strings only, so the boolean back-button flag is encoded
            // below as "Y" or "N".
            HashMap<String, String> xtras = new HashMap<String, String>();

            xtras.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            xtras.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            xtras.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));

            // Texts that adapt the shared account overview, sign-up and sign-in screens to the
            // loyalty points context.
            xtras.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_YOUR_POINTS_BALANCE"));
            xtras.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS"));

            xtras.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP"));
            xtras.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));

            // After the extras are filled, the host tab activity shows the "AccountOverview"
            // fragment in place of this one, keeping the same back-button setting.
            xtras.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS"));

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, xtras);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onDetach...");

        super.onDetach();

        // Cleared after detach so the async callbacks below can tell the fragment is gone and fall
        // back or return early.
        context = null;
    }

    /**
     * Reads the balance and the rewards array from `appContent`, rebuilds `rewardItems`, and
     * attaches a new adapter. Each row then reads the balance again on its own to decide whether
     * it can be redeemed.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String content;

        // Set loyalty balance Template to display
        content = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

        // The balance is shown exactly as the string in app content. An absent key shows an empty
        // text.
        loyaltyPointsBalance.setText(content);

        // Update roster
        rewardItems.clear();

        // `optJSONArray` returns null when "rewards" is missing, so the array must be present for
        // the loop to run. An empty array gives an empty list.
        JSONArray rewards = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optJSONArray("rewards");
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject li = rewards.optJSONObject(i);

            // Every field is read with `optString`, so a missing key becomes an empty string
            // rather than null.
            LoyaltyPointsRewardItem loyaltyPointsRewardItem = new LoyaltyPointsRewardItem(li.optString("rewardId"), li.optString("pointsRequired"), li.optString("balanceReward"), li.optString("balanceCreditAmount"), li.optString("title"), li.optString("imageUrl"));
            rewardItems.add(loyaltyPointsRewardItem);
        }

        // Uses the attach context captured earlier. The adapter falls back to other contexts when
        // it is null.
        loyaltyRewardItemArrayAdapter = new LoyaltyRewardItemArrayAdapter(context, R.layout.list_row_loyalty_points_reward_item, rewardItems);
        listView.setAdapter(loyaltyRewardItemArrayAdapter);
        loyaltyRewardItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a yes/no dialog. Only the positive button starts the network redemption, so nothing
     * is sent until the user confirms.
     */
    private void displayRedeemConfirmAlert(final String rewardItemId, final String rewardItemTitle, final String balanceReward, final String balanceCreditAmount) {
        Log.i("INFO", "Display Redeem Confirm Alert... Reward ID [" + rewardItemId + "], Title [" + rewardItemTitle + "], Balance Reward [" + balanceReward + "], Credit Amount [" +  balanceCreditAmount + "]");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        String alertTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM");
        String alertBody;
        String balanceAlertMessage1 = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1");
        String balanceAlertMessage2 = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2");
        // Only the exact string "Y" counts as a balance reward. For example, with "$" and amount
        // "5.00" the body is message1 + "$5.00" + message2. Any other value, including empty,
        // gives the hand-to-employee text.
        if (balanceReward.equals("Y")) {
            alertBody = balanceAlertMessage1 + currencySymbol + balanceCreditAmount + balanceAlertMessage2;
        } else {
            alertBody = "Please hand your phone to an employee when you are ready to redeem your \"" + rewardItemTitle + "\".";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is created first and then configured through its own setters rather than
        // through the builder.
        final AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(alertBody);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_NO"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_YES"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismisses before sending the request. The outcome is shown later in a separate
                // success or error dialog.
                redeemLoyaltyPointsReward(rewardItemId, rewardItemTitle, balanceReward, balanceCreditAmount);
            }
        });

        alertDialog.show();
    }

    private void displayRedeemRewardErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Redeem Reward Error Alert [" + errorMessage + "]");

        // The context is cleared in onDetach, so the alert falls back to the activity, and is
        // skipped when the reply arrives after the fragment is gone.
        Context alertContext;
        if (this.context != null) {
            alertContext = this.context;
        } else if (getActivity() == null) {
            return;
        } else {
            alertContext = getActivity();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(alertContext);
        final AlertDialog alertDialog = builder.create();

        // The title and button text are fixed English strings here, unlike the localized confirm
        // dialog.
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Runs from the Volley success callback, possibly after the user has left the screen. It
     * starts a content reload and congratulates the user.
     */
    private void processSuccessfulRedemption(String rewardItemTitle, String balanceReward, String balanceCreditAmount) {
        Log.i("INFO", "Process Successful Redemption... Reward Item Title [" + rewardItemTitle + "]");

        // Returns early when detached, since both the activity cast and the dialog need a live
        // host. Otherwise it asks the `BaseActivity` to reload app content with the
        // balance-refresh source, the tag the receiver below waits for to refresh the list.
        if (getActivity() == null || context == null) {
            return;
        }

        ((BaseActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        AppManager appManager = AppManager.getInstance();

        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        // An empty first name, which is also the default, selects the plain congratulations title.
        String firstName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");

        String alertTitle;
        if (firstName.isEmpty()) {
            alertTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CONGRATULATIONS");
        } else {
            alertTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CONGRATULATIONS_COMMA") + firstName + "!";
        }

        String currencySymbol = appManager.getCurrencySymbol();
        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String alertBody = "You just added " + currencySymbol + balanceCreditAmount + " to your account balance (wallet). Enjoy!";
        // Checks run in order, so the reward-item message overrides both balance texts. For
        // example, language "it" with `balanceReward` "N" still shows the English redeemed-item
        // sentence.
        if (languageCode.equals("it")) {
            alertBody = "Hai appena aggiunto " + currencySymbol + balanceCreditAmount + " al saldo del tuo account (Prepagato). Divertiti!";
        }
        if (!balanceReward.equals("Y")) {
            alertBody = "You just redeemed your " + rewardItemTitle + ". Enjoy!";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(alertBody);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Builds the GET request from stored user data and queues it on the shared Volley queue. Its
     * listeners send the result to the success or error dialogs.
     */
    private void redeemLoyaltyPointsReward(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {
        Log.i("INFO", "Redeem Loyalty Points Reward... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        // Missing email or location id fall back to empty strings, which are sent as empty query
        // values.
        String userEmail = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // `Uri.encode` percent-encodes the location, email and reward id, so characters such as
        // "@", "&" or spaces in them cannot break up the query string.
        String url = "https://api.rewards-service.example/ws/mobile/redeemloyaltypointsreward.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmail) + "&rewardid=" + Uri.encode(sRewardItemId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Redeem Loyalty Points Reward) = [" + response.toString() + "]");

                try {
                    // `getBoolean` and `getString` throw `JSONException` when a key is missing or
                    // has the wrong type. That lands in the catch below and shows the generic
                    // message.
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String errorMessage = response.getString("errorMessage");

                        displayRedeemRewardErrorAlert(errorMessage);
                    } else {
                        // Successful Redemption
                        processSuccessfulRedemption(sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.";
                    displayRedeemRewardErrorAlert(errorMessage);
                }
            }
        };

        // Network failures, timeouts and HTTP error statuses arrive here instead of `onResponse`,
        // and all show the same generic message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Points Reward)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.";
                displayRedeemRewardErrorAlert(errorMessage);
            }
        };

        // Anonymous subclass that adds the access token header to every attempt of this request.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off, so a redemption is never answered from a stored response.
        jsObjRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Inner, non-static receiver, so the `getActivity()` calls inside it refer to the enclosing
     * fragment's activity.
     */
    public class LoyaltyPointsFragmentReceiver extends BroadcastReceiver {

        /**
         * The fragment whose list gets refreshed. The registration passes the enclosing instance.
         */
        private LoyaltyPointsFragment lpf = null;

        public LoyaltyPointsFragmentReceiver(LoyaltyPointsFragment f) {
            this.lpf = f;
        }

        @Override
        public void onReceive(final Context context, Intent intent) {

            Log.i("", "LoyaltyPointsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // `getExtras()` and the SOURCE string must be non-null for this action, or the chained
            // calls throw.
            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Only reloads started by a redemption refresh this list. Content broadcasts from
                // other sources are ignored.
                if (intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE").equals("com.jalrevik.MegaWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH")) {

                    // Posts the refresh to the UI thread because it replaces the list adapter and
                    // sets text. It calls directly when no activity is available.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("INFO", "Execute on Main UI Thread");
                                lpf.refreshView();
                            }
                        });
                    } else {
                        this.lpf.refreshView();
                    }
                }
            }
        }
    }

    /**
     * Row model holding the reward fields as raw strings, exactly as read with `optString`.
     * Numeric fields are parsed only when a row is drawn.
     */
    public class LoyaltyPointsRewardItem {

        private String rewardItemId;
        private String pointsRequired;
        private String balanceReward;
        private String balanceCreditAmount;
        private String title;
        private String imageUrl;

        public LoyaltyPointsRewardItem(String sRewardId, String sPointsRequired, String sBalanceReward, String sBalanceCreditAmount, String sTitle, String sImageUrl) {
            this.rewardItemId = sRewardId;
            this.pointsRequired = sPointsRequired;
            this.balanceReward = sBalanceReward;
            this.balanceCreditAmount = sBalanceCreditAmount;
            this.title = sTitle;
            this.imageUrl = sImageUrl;
        }

        public String getRewardItemId() { return this.rewardItemId; }
        public String getPointsRequired() { return this.pointsRequired; }
        public String getBalanceReward() { return this.balanceReward; }
        public String getBalanceCreditAmount() { return this.balanceCreditAmount; }
        public String getTitle() { return this.title; }
        public String getImageUrl() { return this.imageUrl; }
    }

    /**
     * Builds one row per reward and wires its REDEEM button. It decides at draw time, from the
     * current balance in app content, whether the button opens the confirm dialog or a shortfall
     * message.
     */
    public class LoyaltyRewardItemArrayAdapter extends ArrayAdapter<LoyaltyPointsRewardItem> {
        /**
         * The fragment context at the time the adapter was created. It is also used for Picasso,
         * fonts and the shortfall dialog below.
         */
        private final Context context;
        private final List<LoyaltyPointsRewardItem> values;
        private final int resourceId;

        public LoyaltyRewardItemArrayAdapter(Context context, int resourceId, List<LoyaltyPointsRewardItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * A new row is inflated on every call, and `convertView` is not used.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Chooses the inflater context: the stored context first, then the activity. When
            // neither exists it uses the `AppManager` singleton, which is itself a `Context`.
            Context rewardItemsViewContext = null;
            if (this.context != null) {
                rewardItemsViewContext = this.context;
            } else if (getActivity() == null) {
                rewardItemsViewContext = AppManager.getInstance();
            } else {
                rewardItemsViewContext = getActivity();
            }

            LayoutInflater inflater = (LayoutInflater) rewardItemsViewContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(this.resourceId, parent, false);

            LoyaltyPointsRewardItem loyaltyPointsRewardItem = this.values.get(position);

            final String sRewardItemId = loyaltyPointsRewardItem.getRewardItemId();
            final String sRewardItemPointsRequired = loyaltyPointsRewardItem.getPointsRequired();
            final String sBalanceReward = loyaltyPointsRewardItem.getBalanceReward();
            final String sBalanceCreditAmount = loyaltyPointsRewardItem.getBalanceCreditAmount();
            final String sRewardItemTitle = loyaltyPointsRewardItem.getTitle();
            final String sImageUrl = loyaltyPointsRewardItem.getImageUrl();

            ImageView rewardImageView = (ImageView) rowView.findViewById(R.id.img_loyalty_points_reward_item_icon);
            rewardImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Rounds image corners by 5 dp and keeps a rectangular shape instead of an oval.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();

            // Picasso fills the image asynchronously after the row is returned.
            Picasso.with(this.context).load(sImageUrl).transform(transformation).into(rewardImageView);

            TextView rewardItemTitle = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_title);
            rewardItemTitle.setText(sRewardItemTitle);

            TextView rewardItemPoints = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_points_required);
            rewardItemPoints.setText(sRewardItemPointsRequired + " " + AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS"));


            // Check if the user has enough points for this reward item and enable/disable REDEEM button based on this
            String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

            boolean pointsSufficient = false;
            // Both values must be integer strings. An empty or decimal string makes
            // `Integer.valueOf` throw `NumberFormatException`, and this method does not catch it.
            Integer iLoyaltyPointsBalance = Integer.valueOf(sLoyaltyPointsBalance).intValue();
            Integer iRewardItemPointsRequired = Integer.valueOf(sRewardItemPointsRequired).intValue();

            // An equal balance is enough. For example, a balance of 100 and a requirement of 100
            // enables redeeming, while 99 does not.
            if (iLoyaltyPointsBalance >= iRewardItemPointsRequired) {
                pointsSufficient = true;
            }

            // Starts from the disabled look and is replaced only when points suffice. Newer
            // platform versions pass a null theme to `getDrawable`.
            Drawable redeemButtonBackground = null;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                redeemButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                redeemButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

            if (pointsSufficient) {

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    redeemButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes);
                } else {
                    redeemButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes, null);
                }

                // Update button color based on template
                String redeemLoyaltyPointsButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("loyaltyPointsRedeemButtonColor");

                // A template color replaces the default enabled drawable only when it is non-empty
                // and in the "rgb" format.
                if (!redeemLoyaltyPointsButtonColor.isEmpty() && (redeemLoyaltyPointsButtonColor.indexOf("rgb") >= 0)) {
                    int colorCode = AppManager.getInstance().getColorWithRGB(redeemLoyaltyPointsButtonColor);
                    GradientDrawable redeemButtonDrawable = new GradientDrawable();
                    redeemButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    redeemButtonDrawable.setShape(GradientDrawable.RECTANGLE);
                    redeemButtonDrawable.setColor(colorCode);

                    redeemButtonBackground = redeemButtonDrawable;
                }
            }


            Button rewardItemRedeemButton = (Button) rowView.findViewById(R.id.button_loyalty_points_reward_redeem);
            rewardItemRedeemButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM"));
            rewardItemRedeemButton.setBackground(redeemButtonBackground);

            // Update button font based on template
            String redeemButtonFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("redeemLoyaltyPointsButtonFont");
            // An empty font setting keeps the button's default typeface.
            if (!redeemButtonFont.isEmpty()) {
                String buttonFontFileName = AppManager.getInstance().getFontFileName(redeemButtonFont);

                // A null file name from `getFontFileName` also keeps the default typeface, so the
                // asset path is only built for known fonts.
                if (buttonFontFileName != null) {

                    // Load custom fonts from assets (if specified in template)
                    Typeface tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/" + buttonFontFileName);
                    rewardItemRedeemButton.setTypeface(tf);
                }
            }


            // Copied into a final local so the click listener can read the result computed for
            // this row.
            final boolean redeemReady = pointsSufficient;

            rewardItemRedeemButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REDEEM for ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // The button stays clickable either way. Only the dialog it opens differs.
                    if (redeemReady) {
                        // Display confirm alert
                        displayRedeemConfirmAlert(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    } else {
                        // Display error alert
                        Integer iMoreNeeded = iRewardItemPointsRequired - iLoyaltyPointsBalance;

                        // The shortfall is required minus balance. For example, requiring 150 with
                        // a balance of 120 puts 30 between the two localized message parts.
                        String alertMessage1 = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1");
                        String alertMessage2 = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2");
                        String errorMessage = alertMessage1 + iMoreNeeded + alertMessage2;

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        final AlertDialog alertDialog = builder.create();

                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage(errorMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    }
                }
            });

            // The row is returned right away, while the image may still be loading.
            return rowView;
        }
    }
}
