/*
 * Shows the signed-in user's virtual card balance and a row of reload amount buttons built from
 * the app content JSON, and passes the chosen amount and bonus on to a payment fragment. When the
 * shared preferences say the user is logged out, onViewCreated opens the account overview fragment
 * instead and binds no views. Otherwise onViewCreated binds the views, loads the background image
 * and wires the payment button. onStart then resets the selection, registers a receiver, requests
 * fresh app content and draws the row through refreshView. The receiver calls refreshView again
 * when the balance-refresh reply arrives, and onStop unregisters it.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

/**
 * This Fragment class displays the Moneris Reload Balance view.
 */

public class BalanceMonerisFragment extends Fragment
{
    //class variables
    Context context;
    /**
     * Holder for the background image; the Picasso callback sets its background later, so it is
     * assigned before the load starts.
     */
    FrameLayout frameLayout;
    /**
     * These view fields are bound only in the logged-in branch of onViewCreated and are read by
     * refreshView, so refreshView must not run before that binding.
     */
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button selectPaymentMethodButton;
    /**
     * Amount text of the tapped entry, taken before any '+' (e.g. "25.00"). Null means nothing is
     * selected, which keeps the payment button disabled. onStart resets it to null.
     */
    String selectedReloadAmount = null;
    /**
     * Bonus text after the last '+' of the selected entry, or empty when it has none. It is never
     * null, since it starts empty and is only set from bonusAmount, which is never null.
     */
    String selectedBonusAmount = "";
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so each registration
     * is paired with exactly one removal.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * The platform calls the Context overload on API 23 and later and the Activity overload on
     * older releases. On newer releases both may run, which only stores the same host twice.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside BalanceMonerisFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Covers releases before API 23, where onAttach(Context) is not called.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        // Used to build the animations, the dialog and the button views; onDetach clears it, so
        // those uses only work while the fragment is attached.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside BalanceMonerisFragment onCreateView...");
        // Inflated without attaching to container (false), because the fragment manager adds the
        // returned root itself.
        return inflater.inflate(R.layout.fragment_balance_moneris, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside BalanceMonerisFragment onViewCreated...");
        // A JSONException from a missing styles or balance object or key jumps to the catch at the
        // end and skips all setup after the failing call. Views bound later then stay null, and
        // the payment button gets no listener.
        try
        {
            //check if user is logged in
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Same preferences file and key that onStart checks; a missing key counts as logged
            // out.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

            //get pre login fragment id, menu title and display back button from fragment arguments
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            // getArguments() must not be null here. These three values are read on every path but
            // used only for the logged-out redirect.
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            //if user is not logged in, send to account overview
            if (!userLoggedIn)
            {
                //navigate to account overview section for login/register
                HashMap<String,String> extraFragmentArgs = new HashMap<>();
                // A logged-out user is redirected. The account overview fragment gets this
                // fragment's id, title and back flag under the pre-login keys, plus the texts it
                // should show. Nothing else in this branch runs, so the view fields stay null.
                extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID",preLoginFragmentId);
                extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE",preLoginMenuItemTitle);
                // The extra arguments map holds only strings, so the back-button flag is sent as
                // "Y" or "N".
                extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",(preLoginIncludeBackButton ? "Y" : "N"));
                extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE","Your Account Balance");
                extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION","Create your account to make\npurchases within the app\nat your convenience.");
                extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE","Account Sign Up");
                extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION","Just enter your info below so we\nknow where to send your rewards.");
                extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION","Just enter your login info below\nto access your rewards.");
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, extraFragmentArgs);
            }
            else
            {
                //get background view image url
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                //download, resize and blur background image
                final ImageView backgroundImage = new ImageView(view.getContext());
                // The ImageView is never added to the layout. It only serves as Picasso's target,
                // and the callback copies its drawable to the frame's background.
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_balance_moneris_container);
                // Picasso loads asynchronously, so the callback can run after onViewCreated has
                // already returned.
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        //check if image needs to be blurred
                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // Blurring happens only when the value is exactly "Y". An empty value or
                        // any other text leaves the downloaded image as the background unchanged.
                        if (!viewBackgroundImageBlur.isEmpty())
                        {
                            if (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))
                            {
                                //image does not need to be blurred
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            else
                            {
                                try
                                {
                                    //get downloaded image size
                                    Bitmap backgroundImageBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                    // The image is shrunk to a quarter, blurred, then scaled back
                                    // up by 4. For example 1003x601 becomes 250x150, because the
                                    // int casts truncate 250.75 and 150.25. After the 4x step it
                                    // becomes 1000x600, so the result can be up to 3 pixels
                                    // smaller per side than the download.
                                    int backgroundImageBitmapScaledWidth = (int)((double)backgroundImageBitmap.getWidth() * 0.25);
                                    int backgroundImageBitmapScaledHeight = (int)((double)backgroundImageBitmap.getHeight() * 0.25);

                                    //resize image at 25% size
                                    backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, backgroundImageBitmapScaledWidth, backgroundImageBitmapScaledHeight, false);

                                    //blur image
                                    backgroundImageBitmap = AppManager.getInstance().blurImage(backgroundImageBitmap);

                                    //get blurred image size
                                    int newBackgroundImageBitmapScaledWidth = (int)((double)backgroundImageBitmap.getWidth() * 4);
                                    int newBackgroundImageBitmapScaledHeight = (int)((double)backgroundImageBitmap.getHeight() * 4);

                                    //display blurred image
                                    backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, newBackgroundImageBitmapScaledWidth, newBackgroundImageBitmapScaledHeight, false);
                                    // The enlarged bitmap is placed in the ImageView so that
                                    // getDrawable on the next line returns it rather than the
                                    // original download.
                                    backgroundImage.setImageBitmap(backgroundImageBitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError oom)
                                {
                                    // On running out of memory, the fallback background is
                                    // whatever the ImageView holds. That is the original download
                                    // unless setImageBitmap had already run.
                                    Log.e("ERROR","OutOfMemoryError Occurred... Message [" + oom.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                        }
                        else
                        {
                            //no blur setting, use image as is
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }

                    @Override
                    public void onError()
                    {
                        // The frame's background is left unchanged on failure.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                //get virtual card name
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");

                //display card name
                TextView virtualCardNameTextView = (TextView)view.findViewById(R.id.text_virtual_card_name);
                virtualCardNameTextView.setText(virtualCardName);

                //get views
                virtualCardBalance = (TextView)view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView)view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout)view.findViewById(R.id.reload_buttons_container);
                paymentAmount = (TextView)view.findViewById(R.id.text_balance_moneris_payment_amount);
                selectPaymentMethodButton = (Button)view.findViewById(R.id.button_balance_moneris_select_payment_method);

                //set button handler
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO","Pressed SELECT PAYMENT METHOD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        //get reload amount
                        String reloadAmount = "0";
                        // The payment button is disabled while nothing is selected (see
                        // refreshView), so the "0" defaults cover only the null and empty cases.
                        // Both values go on as text; for example, a selected "25.00+5" entry sends
                        // "25.00" and "5".
                        if (selectedReloadAmount != null)
                        {
                            reloadAmount = selectedReloadAmount;
                        }

                        //get reload bonus
                        String reloadBonusAmount = "0";
                        if (!selectedBonusAmount.isEmpty())
                        {
                            reloadBonusAmount = selectedBonusAmount;
                        }

                        //payment page
                        HashMap<String,String> extraFragmentArgs = new HashMap<>();
                        extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_BALANCE_RELOAD_AMOUNT",reloadAmount);
                        extraFragmentArgs.put("com.jalrevik.MegaWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT",reloadBonusAmount);
                        ((TabsActivity)getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, extraFragmentArgs);
                    }
                });

                //define animations
                Animation animationVirtualCardContainer = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation animationVirtualCardButtonScrollView = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation animationVirtualCardBottomContainer = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                //get containers and buttons to animate
                RelativeLayout virtualCardContainer = (RelativeLayout)view.findViewById(R.id.virtual_card_container);
                RelativeLayout bottomContainer = (RelativeLayout)view.findViewById(R.id.balance_moneris_bottom_container);
                TextView ctaText = (TextView)view.findViewById(R.id.text_virtual_card_call_to_action);

                //run fade in animations
                virtualCardContainer.startAnimation(animationVirtualCardContainer);
                // One Animation instance drives both the call-to-action text and the scroll view,
                // so the two slide in together.
                ctaText.startAnimation(animationVirtualCardButtonScrollView);
                reloadButtonScrollview.startAnimation(animationVirtualCardButtonScrollView);
                bottomContainer.startAnimation(animationVirtualCardBottomContainer);
            }
        }
        catch (JSONException e)
        {
            Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
         }
    }

    @Override
    public void onStart()
    {
        Log.i("INFO","Inside BalanceMonerisFragment onStart...");
        super.onStart();

        //register intents to listen to
        IntentFilter intentFilter = new IntentFilter();
        // Only the app-content action is registered; the receiver then filters further by the
        // SOURCE extra.
        intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        //register receiver to listen for result of web service calls
        broadcastReceiver = new BalanceMonerisFragmentReceiver(this);
        // The receiver is registered before getAppContent is called below, so the broadcast that
        // answers that request can be heard.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        //initialize selected amounts
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        //check if user is logged in
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The Moneris customer is fetched only while monerisCustomer is still null and the user is
        // logged in. App content is requested on every start, tagged with the balance-refresh
        // source the receiver waits for, whether or not the user is logged in.
        boolean userLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

        //get Moneris customer if user is logged in and it has not been obtained yet
        if ((AppManager.getInstance().monerisCustomer == null) && userLoggedIn)
        {
            ((BaseActivity)getActivity()).monerisGetCustomer();
        }
        ((BaseActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        //refresh view (if user is logged in)
        if (userLoggedIn)
        {
            // This first draw uses the content already held in AppManager; the receiver redraws
            // when the requested content arrives.
            refreshView();
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO","Inside BalanceMonerisFragment onStop...");
        // Removes the receiver that onStart registered, so a stopped fragment gets no refresh
        // broadcasts.
        super.onStop();

        //unregister intent filter
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside BalanceMonerisFragment onDetach...");
        // context is cleared after super.onDetach, so refreshView, the dialog and the button views
        // must not be built after detachment.
        super.onDetach();

        //initialize values
        this.context = null;
    }

    /**
     * Rebuilds the whole reload row and the labels from the two selection fields and AppManager's
     * appContent. It is called from onStart, from each reload button click and from the receiver,
     * and it needs the views bound in onViewCreated.
     */
    private void refreshView()
    {
        Log.i("INFO","Refresh View...");

        //define process payment button background
        Drawable buttonBackground;
        // The payment button is enabled exactly when an amount is selected. The disabled drawable
        // is loaded first and replaced below when the button is enabled.
        boolean enableProcessPaymentButton = false;
        if (selectedReloadAmount != null)
        {
            enableProcessPaymentButton = true;
        }

        //check if button is to be enabled or not
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // getDrawable with a Theme argument exists only from Lollipop, so older releases use
            // the one-argument form; the same split repeats for each drawable in this method.
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if (enableProcessPaymentButton)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        //get currency symbol
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        //get shared prefs
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        //check if download credit alert has not been displayed yet
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED",false);
        // The credit alert is shown only when downloadCredit is non-empty, parses to more than
        // zero, and the preferences flag is not yet set. The flag is then stored, so the alert
        // appears once. For example, "5" with the flag false shows the alert and saves true, while
        // "0" or "" never shows it.
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        if (!downloadCredit.isEmpty() && (Double.valueOf(downloadCredit) > 0) && !downloadCreditAlertDisplayed)
        {
            //get user first name
            String userFirstName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME","");

            //show alert message
            String alertTitle = (userFirstName.isEmpty()) ? AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CONGRATULATIONS") : "Congratulations, " + userFirstName + "!";
            // The title uses the stored first name when there is one, otherwise the localized
            // congratulations string. The message joins the currency symbol, the credit and the
            // card name from the balance content.
            String alertMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            alertDialog.show();

            //mark as download credit alert displayed
            SharedPreferences.Editor editor = sharedPreferences .edit();
            // commit writes synchronously, so the flag is already saved when a later refreshView
            // from the receiver reads it.
            editor.putBoolean("com.jalrevik.MegaWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED",true);
            editor.commit();
        }

        //get user's current virtual card balance
        String virtualCardAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        //display balance
        virtualCardBalance.setText(currencySymbol + virtualCardAmount);

        //get horizontal scroll view scroll x
        int scrollXStartingPosition = reloadButtonScrollview.getScrollX();

        //clear container
        reloadButtonContainer.removeAllViews();

        //get padding and margin
        int buttonPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        // The row's scroll position is read before the row is cleared and restored after it is
        // rebuilt, so tapping a button far to the right does not jump the row back to its start.
        // Padding of 10dp and margin of 5dp are converted to pixels because setPadding and
        // setMargins take pixel values.
        int buttonMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        //get reload amounts
        String reloadAmountsString = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // reloadAmounts is a comma-separated list whose entries may carry a bonus after '+', e.g.
        // "10.00,25.00+5". Runs of two or three commas collapse to one before the split, so
        // "10.00,,,25.00" yields two entries. split also drops trailing empty strings.
        reloadAmountsString = reloadAmountsString.replace(",,,", ",").replace(",,", ",");
        String[] reloadAmounts = reloadAmountsString.split(",");
        for (final String reloadAmount : reloadAmounts)
        {
            //check if there are any free amounts
            final String bonusAmount;
            // The bonus is the text after the last '+', and only when something follows it.
            // "25.00+5" gives "5", while "25.00+" gives "" because the index after '+' equals the
            // length.
            if ((reloadAmount.lastIndexOf("+") >= 0) && ((reloadAmount.lastIndexOf("+") + 1) < reloadAmount.length()))
            {
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }
            else
            {
                bonusAmount = "";
            }

            //parse full reload amount
            final String fullReloadAmount;
            // The amount ends at the first '+', so "25.00+5+2" gives the amount "25.00" and, from
            // the check above, the bonus "2".
            if (reloadAmount.indexOf("+") >= 0)
            {
                fullReloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }
            else
            {
                fullReloadAmount = reloadAmount;
            }

            //display vertical linear view
            LinearLayout buttonLayout = new LinearLayout(context);

            //set orientation (vertical/horizontal)
            buttonLayout.setOrientation(LinearLayout.VERTICAL);

            //set background color
            Drawable stepIndicatorLayoutBackgroundColor;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                stepIndicatorLayoutBackgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            }
            else
            {
                stepIndicatorLayoutBackgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }
            // A button is highlighted when its amount text equals selectedReloadAmount. The match
            // is on text, so "25" and "25.00" count as different.
            if ((selectedReloadAmount != null) && fullReloadAmount.equals(selectedReloadAmount))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    stepIndicatorLayoutBackgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                }
                else
                {
                    stepIndicatorLayoutBackgroundColor = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            //set margins and layout params
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            listParams.setMargins(buttonMargin, 0, buttonMargin, 0);
            buttonLayout.setLayoutParams(listParams);

            //set background & padding and make clickable
            buttonLayout.setBackground(stepIndicatorLayoutBackgroundColor);
            buttonLayout.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            buttonLayout.setClickable(true);
            buttonLayout.setGravity(Gravity.CENTER);
            // A click stores this entry's amount and bonus and calls refreshView. That rebuilds
            // every button, so the highlight, the payment text and the button state all follow
            // from the two fields.
            buttonLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO","Selected Reload Amount [" + fullReloadAmount + "], Bonus Amount [" + bonusAmount + "]");
                    selectedReloadAmount = fullReloadAmount;
                    selectedBonusAmount = bonusAmount;
                    refreshView();
                }
            });

            //set button text
            TextView buttonText = new TextView(context);
            // Only the substring ".00" is removed for display: "25.00" shows as the symbol plus
            // "25", while "25.50" stays as is. The stored amount keeps ".00".
            buttonText.setText(currencySymbol + fullReloadAmount.replace(".00",""));
            buttonText.setPadding(0,0,0,0);
            buttonText.setAllCaps(false);
            buttonText.setGravity(Gravity.CENTER);
            buttonText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            buttonText.setTextSize(18);
            buttonText.setTextColor(Color.rgb(255,255,255));
            buttonText.setBackgroundColor(Color.TRANSPARENT);
            buttonText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            //add button text
            buttonLayout.addView(buttonText);

            //check if a bonus amount is available
            if (!bonusAmount.isEmpty())
            {
                //set free button text
                TextView freeButtonText = new TextView(context);
                // Added only when the entry has a bonus. The bonus is shown as written, with no
                // ".00" trimming.
                freeButtonText.setText("+ " + currencySymbol + bonusAmount + " FREE");
                freeButtonText.setPadding(0,AppManager.getInstance().getPixelValueFromDpValue(2),0,0);
                freeButtonText.setAllCaps(false);
                freeButtonText.setGravity(Gravity.CENTER);
                freeButtonText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                freeButtonText.setTextSize(11);
                freeButtonText.setTextColor(Color.rgb(255,255,255));
                freeButtonText.setBackgroundColor(Color.TRANSPARENT);
                freeButtonText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                //add free button text
                buttonLayout.addView(freeButtonText);
            }

            //add button to container
            reloadButtonContainer.addView(buttonLayout);
        }

        //refresh scroll x starting position
        reloadButtonScrollview.setScrollX(scrollXStartingPosition);

        //set colors
        int textColor = Color.rgb(255,255,0);
        // Yellow text marks the prompt shown while nothing is selected; it turns white once an
        // amount is chosen.
        if (selectedReloadAmount != null)
        {
            textColor = Color.rgb(255,255,255);
        }

        //display payment amount text
        String paymentText = "Select reload amount above";
        // For example, amount "25.00" with bonus "5" reads as the symbol, "25 (+ ", the symbol, "5
        // FREE)". With no bonus it reads just the symbol and "25".
        if (selectedReloadAmount != null)
        {
            if (selectedBonusAmount.isEmpty())
            {
                paymentText = currencySymbol + selectedReloadAmount.replace(".00","");
            }
            else
            {
                paymentText = currencySymbol + selectedReloadAmount.replace(".00","") + " (+ " + currencySymbol + selectedBonusAmount + " FREE)";
            }
        }
        paymentAmount.setText(paymentText);
        paymentAmount.setTextColor(textColor);

        //enable/disable button
        selectPaymentMethodButton.setEnabled(enableProcessPaymentButton);
        // Both the enabled state and the background come from enableProcessPaymentButton, computed
        // at the top, so the button's look and its clickability always agree.
        selectPaymentMethodButton.setBackground(buttonBackground);
    }

    /**
     * This receiver handles the results of web service calls.
     */

    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver
    {
        //class variables
        private BalanceMonerisFragment fragment = null;

        //constructor
        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragment)
        {
            // Keeps the fragment passed in by onStart. As an inner class, the receiver may call
            // that fragment's private refreshView.
            this.fragment = fragment;
        }

        //handles service methods completion
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Acts only on the app-content action whose SOURCE extra is the balance-refresh
            // source, i.e. the reply to onStart's request, and ignores other sources of the same
            // action. That action's intent must carry extras with a SOURCE string.
            Log.i("","BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            //check if update user balance source
            if ((intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) && (intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE").equals("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")))
            {
                //refresh view
                fragment.refreshView();
            }
        }
    }
}
