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

public class BalanceRealexFragment extends Fragment
{
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView virtualCardBalance;
    String selectedReloadAmount = null;
    String selectedBonusAmount = "";
    TextView paymentAmount;
    Button payButton;
    FrameLayout frameLayout;

    //Context object
    Context context;
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");
        //Call to the on attach to context code
        onAttachToContext(context);
    }
    /**
     * This is the older attach callback. Both overloads store the context the same way, so if both
     * run on one attach the result is the same.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");
        //Call to the on attach to context code
        onAttachToContext(activity);
    }
    private void onAttachToContext(Context context)
    {
        //Caching the context
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");
        //Inflate the layout for this fragment
        return layoutInflater.inflate(
                R.layout.fragment_balance_realex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");
        try
        {
            //Get the value regarding whether or not the user is currently logged in
            SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = preferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

            //Getting the fragment Id and title from the arguments
            final String fragmentId = getArguments().getString("FRAGMENT_ID");
            final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            //Checking whether the user is currently logged in
            if (!userLoggedIn)
            {
                //Need to log in first...
                HashMap<String, String> parameters = new HashMap<String, String>();
                // These pre-login values let the account screen return to this fragment after
                // sign-in. The back-button flag is stored as "Y" or "N" because the map holds only
                // strings.
                parameters.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                parameters.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                parameters.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                parameters.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                //Present the account sign up or login prompt
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
            }
            else
            {
                //Getting the background image URL from the app content
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // This ImageView is never added to the layout. It only serves as Picasso's target,
                // and its drawable is copied onto the frame layout as a background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_balance_realex_container);

                //Loading the Background image
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        //Checking whether view background image blur if
                        //enabled on the server side and if so resizing and
                        //blurring the background image before setting it
                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                        //Only a non-empty value other than "Y" skips the blurring
                        if (!viewBackgroundImageBlur.isEmpty() && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y")))
                        {
                            //Setting the background of the frame layout to be the background image (not blurred)
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        else
                        {
                            //Wrapping the entire image manipulation code in a try catch block
                            try
                            {
                                //Creating a bitmap of the drawable from the image view
                                BitmapDrawable bitmapDrawable = (BitmapDrawable)backgroundImage.getDrawable();
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                // The image is shrunk to a quarter before blurring so the blur
                                // works on 1/16 of the pixels, then enlarged four times below. For
                                // example, 1000x800 becomes 250x200 and then 1000x800 again; an
                                // odd size such as 1001 becomes 250 and then 1000, because the int
                                // casts truncate.
                                int width= (int)(bitmap.getWidth()*0.25);
                                int height = (int)(bitmap.getHeight()*0.25);
                                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                                //Blurring the bitmap image received from the server
                                Bitmap finalBitmap = AppManager.getInstance().blurImage(resizedBitmap);

                                //Returning the final scaled image with modified blurred settings
                                int finalBitmapScaledWidth = (int)(finalBitmap.getWidth()*4.0);
                                // This scales back by the same factor of 4 used to shrink, so the
                                // blurred result roughly matches the original size. If the 0.25
                                // factor above changes, this one must change with it.
                                int finalBitmapScaledHeight = (int)(finalBitmap.getHeight()*4.0);
                                Bitmap finalBitmapScaled = Bitmap.createScaledBitmap(finalBitmap, finalBitmapScaledWidth, finalBitmapScaledHeight, false);

                                //Setting the blurred bitmap on the image view
                                backgroundImage.setImageBitmap(finalBitmapScaled);

                                //Setting the background of the frame layout to be the given background image
                                frameLayout.setBackground(backgroundImage.getDrawable());

                            }
                            //Catching the out of memory exception that can occur if the device that the application is being run on cannot handle
                            //the image processing described above due to its memory constraints
                            catch (OutOfMemoryError memoryError)
                            {
                                // On this error the unblurred drawable that Picasso loaded is
                                // used, so the background still appears on devices short of
                                // memory.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + memoryError.getMessage() + "]");

                                //Not blurring the image and just showing the background image as is
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                    }

                    @Override
                    public void onError()
                    {
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });



                //--------------------------------------------------
                //START SETTING UP THE VIEW DETAILS BASED ON THE APP
                //CONTENT DATA WITHIN THIS FRAGMENT
                //--------------------------------------------------

                //Setting the virtual card name
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                TextView textVirtualCardName = (TextView)view.findViewById(R.id.text_virtual_card_name);
                textVirtualCardName.setText(virtualCardName);

                //Setting up the controls (HorizontalScrollView, LinearLayout and text views
                //that make up the actual reload amount selection
                virtualCardBalance = (TextView)view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView)view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout)view.findViewById(R.id.reload_buttons_container);

                //Setting the payment amount and pay button to allow the user to see what
                //he/she has selected and to start the payment process
                paymentAmount = (TextView)view.findViewById(R.id.text_balance_realex_payment_amount);
                payButton = (Button)view.findViewById(R.id.button_balance_realex_pay);
                payButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        //Playing the click sound
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        //Getting data on the reload amount and bonus amount selected
                        String reloadAmount = ((selectedReloadAmount != null) ? selectedReloadAmount : "0");
                        String bonusAmount = ((!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0");

                        //Passing the reload amount and bonus amount on to the hosted payment page
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("com.jalrevik.MegaWash.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                        parameters.put("com.jalrevik.MegaWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                        //Display the hosted payment page fragment
                        ((TabsActivity)getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, parameters);
                    }
                });

                //Add slide in top animations to the elements located at the top
                Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);

                //Add slide in left animations to the elements located at the left
                Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

                //Add slide in bottom animations to the elements located at the bottom
                Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                //Applying animations
                RelativeLayout virtualCardContainer = (RelativeLayout)view.findViewById(R.id.virtual_card_container);
                RelativeLayout balanceRealexBottomContainer = (RelativeLayout)view.findViewById(R.id.balance_realex_bottom_container);
                TextView callToActionText = (TextView)view.findViewById(R.id.text_virtual_card_call_to_action);

                //Starting animations
                virtualCardContainer.startAnimation(animationSlideInTopFadeIn);
                callToActionText.startAnimation(animationSlideInLeftFadeIn);
                // The same animation instance is shared by the call-to-action text and the scroll
                // view, so the two run together.
                reloadButtonScrollview.startAnimation(animationSlideInLeftFadeIn);
                balanceRealexBottomContainer.startAnimation(animationSlideInBottomFadeIn);
            }
        }
        catch(JSONException exception)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onStart...");
        //Call to super class method
        super.onStart();

        //Create the broadcast receiver for web services
        //broadcasts and register it to receive the
        //requested intent filters
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The receiver is registered in onStart and unregistered in onStop. This pairing keeps
        // exactly one registration while the fragment is visible; moving either call breaks the
        // pairing.
        broadcastReceiver = new BalanceRealexFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        //Resetting the reload amount selection to null
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        //Getting the latest app content
        ((BaseActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        //Checking to see whether the user is logged in and if so, refresh the view
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = preferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);
        // When the user is logged in, the view is first drawn from the content already cached. The
        // broadcast redraws it after the fetch completes, so refreshView can run twice per start.
        if (userLoggedIn)
        {
            refreshView();
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onStop...");
        //Call to super class method
        super.onStop();

        //Call to unregister the broadcast receiver that
        //was registered in the onStart() method
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");
        //Call to super class method
        super.onDetach();


        //Releasing the context reference
        this.context = null;
    }

    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        //Showing the "Congratulations! You just earned a free $X credit!" alert popup if the amount of the free download
        //credit is greater than 0 AND the free download credit alert has not yet been displayed previously
        boolean freeDownloadCreditAlertDisplayed = preferences.getBoolean("com.jalrevik.MegaWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String freeDownloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // A missing downloadCredit counts as no credit.
        double freeDownloadCreditAmount = freeDownloadCredit.isEmpty() ? 0.0 : Double.valueOf(freeDownloadCredit);
        // The alert needs both a positive credit and no earlier display; a credit of "0" or "0.00"
        // never shows it.
        if (freeDownloadCreditAmount > 0.0 && !freeDownloadCreditAlertDisplayed)
        {
            String userFirstName = preferences.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
            String congratulationsTitle = (userFirstName.isEmpty()) ? AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CONGRATULATIONS") : "Congratulations, " + userFirstName + "!";
            String congratulationsMessage = "You just earned a FREE " + currencySymbol + freeDownloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            //Show the free download credit alert
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(congratulationsTitle);
            dialog.setMessage(congratulationsMessage);
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            dialog.show();

            //Setting the flag that the free download credit alert was shown to the user
            //and thereafter not have to display it again (i.e. only show it once)
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("com.jalrevik.MegaWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();
        }

        //Displaying the current balance amount for the user
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        //Getting the current horizontal scroll position
        int scrollPosition = reloadButtonScrollview.getScrollX();

        //Clearing all buttons that get added, if any
        reloadButtonContainer.removeAllViews();
        String reloadAmountList = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");

        //Collapsing repeated commas into a single comma before splitting the list
        //Caching the padding and margin values for the buttons that get added
        String reloadAmountListCleansed = reloadAmountList.replace(",,,", ",").replace(",,", ",");
        String[] reloadAmounts = reloadAmountListCleansed.split(",");
        int horizontalPaddingDp = 10;
        int horizontalPaddingPixel = AppManager.getInstance().getPixelValueFromDpValue(horizontalPaddingDp);
        int reloadAmountMarginDp = 5;
        int reloadAmountMarginPixel = AppManager.getInstance().getPixelValueFromDpValue(reloadAmountMarginDp);

        //Iterating through the reload amounts
        for (String reloadAmountFull : reloadAmounts)
        {
            String reloadAmount = reloadAmountFull,
                reloadBonusAmount = "";

            //Closure variable copies for onClick() method
            final String finalReloadAmount;
            final String finalReloadBonusAmount;

            int indexOfBonus = reloadAmount.lastIndexOf("+");
            // The bonus is the text after the last "+", and only when something follows it. For
            // example, "20.00+5" gives bonus "5", while "20.00+" leaves the bonus empty so no
            // bonus line is shown.
            if (indexOfBonus >= 0 && indexOfBonus+1 < reloadAmount.length())
            {
                //Grabbing the reload bonus amount and stripping out the
                //unnecessary "+" sign before the beginning of the bonus
                //amount
                reloadBonusAmount = reloadAmount.substring(indexOfBonus + "+".length());
            }

            //Grabbing just the reload amount component before
            //the "+" plus symbol and any subsequent values
            indexOfBonus = reloadAmount.indexOf("+");
            // The amount is cut at the first "+", not the last one. So "10+2+3" gives amount "10"
            // and bonus "3", and the middle value is dropped.
            if (indexOfBonus >= 0)
            {
                reloadAmount = reloadAmount.substring(0, indexOfBonus);
            }

            //Setting the final versions
            finalReloadAmount = reloadAmount;
            finalReloadBonusAmount = reloadBonusAmount;

            //Creating a new linear layout into which the
            //reload amount and bonus amount text views
            //will be added in a vertical fashion (i.e.
            //within the linear layout the orientation is
            //set to vertical and the gravity is set to center)
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // getDrawable(int, Theme) exists only from Lollipop onward, so older versions use the
            // single-argument form.
            Drawable buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            // The highlight compares only the amount part, so any entries that share an amount but
            // differ in bonus are highlighted together.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount))
            {
                buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
            }

            //Creating and assigning the layout parameters for the button linear layout container
            LinearLayout.LayoutParams linearLayoutParameters = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            linearLayoutParameters.setMargins(reloadAmountMarginPixel, 0, reloadAmountMarginPixel, 0);
            linearLayout.setLayoutParams(linearLayoutParameters);
            linearLayout.setBackground(buttonBackground);
            linearLayout.setPadding(horizontalPaddingPixel, horizontalPaddingPixel, horizontalPaddingPixel, horizontalPaddingPixel);
            linearLayout.setClickable(true);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Reload Amount [" + finalReloadAmount + "], Bonus Amount [" + finalReloadBonusAmount + "]");

                    //Setting the selected reload amount and bonus amount
                    selectedReloadAmount = finalReloadAmount;
                    selectedBonusAmount = finalReloadBonusAmount;

                    //Re-populate the reload amount scroller view
                    //in order to reflect the new disabled button
                    //and enabled button separation of state...
                    refreshView();
                }
            });

            //Creating the reload amount text view
            TextView reloadValue = new TextView(context);
            // Removing ".00" shortens whole amounts, so "20.00" is shown as "$20" (with the
            // configured symbol). The stored selection keeps the full "20.00".
            reloadValue.setText(currencySymbol + reloadAmount.replace(".00", ""));
            reloadValue.setPadding(0, 0, 0, 0);
            reloadValue.setAllCaps(false);
            reloadValue.setGravity(Gravity.CENTER);
            reloadValue.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            reloadValue.setTextSize(18);
            reloadValue.setTextColor(Color.rgb(255, 255, 255));
            reloadValue.setBackgroundColor(Color.TRANSPARENT);
            reloadValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            //Adding the view to the linear layout linear layout
            linearLayout.addView(reloadValue);

            //Adding the bonus amount text view
            //NOTE: If there is no bonus amount
            //then the bonusAmount text view will
            //NOT be displayed...
            if (!reloadBonusAmount.isEmpty())
            {
                TextView reloadBonus = new TextView(context);
                reloadBonus.setText("+ " + currencySymbol + reloadBonusAmount + " BONUS");
                reloadBonus.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                reloadBonus.setAllCaps(false);
                reloadBonus.setGravity(Gravity.CENTER);
                reloadBonus.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                reloadBonus.setTextSize(11);
                reloadBonus.setTextColor(Color.rgb(255, 255, 255));
                reloadBonus.setBackgroundColor(Color.TRANSPARENT);
                reloadBonus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                //Adding the view to the linear layout linear layout
                linearLayout.addView(reloadBonus);
            }

            //Adding the linear layout which contains the reload
            //amount and reload bonus amount to the reload amount
            //button container linear layout
            reloadButtonContainer.addView(linearLayout);
        }

        //Restoring the previous horizontal scroll position
        reloadButtonScrollview.setScrollX(scrollPosition);


        //Updating the paymentAmount text view and enabling or disabling the payButton
        int buttonColor = Color.rgb(255, 255, 255);
        boolean buttonEnabled = true;

        //No reload amount selected: disable the button and show the prompt in yellow
        if (selectedReloadAmount == null)
        {
            buttonEnabled = false;
            buttonColor = Color.rgb(255, 255, 0);
        }

        //Setting the payment amount, payment amount color according to whether
        //or not a reload amount has been selected by the user
        String paymentAmountText = (selectedReloadAmount != null) ? ((selectedBonusAmount.isEmpty()) ? currencySymbol + selectedReloadAmount.replace(".00", "") : currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)") : "Select reload amount above";
        paymentAmount.setText(paymentAmountText);
        paymentAmount.setTextColor(buttonColor);
        Drawable buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        //Using the enabled button background when a reload amount is selected
        if (buttonEnabled)
        {
            //Changing the button background to being enabled instead of disabled
            buttonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null);
        }

        //Setting the enabled/disabled state
        payButton.setEnabled(buttonEnabled);

        //Setting the button background
        payButton.setBackground(buttonBackground);
    }

    //Broadcast receiver for the intents that are registered
    BroadcastReceiver broadcastReceiver;
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver
    {
        private BalanceRealexFragment fragment = null;
        public BalanceRealexFragmentReceiver(BalanceRealexFragment fragment)
        {
            // The receiver keeps a reference to the fragment, and it is reachable only while
            // registered between onStart and onStop.
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                String source = intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE");
                // Broadcasts of the same action from other sources are ignored, so content fetched
                // for other screens does not redraw this one.
                if (source.equals("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH"))
                {
                    //Refreshing the view
                    fragment.refreshView();
                }
            }
        }
    }
}
