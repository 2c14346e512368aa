package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment {

    Button continueButton;
    FrameLayout frameLayout;

    Context context;
    BroadcastReceiver broadcastReceiver;

///////
// Lifecycle Methods
///////
    /**
     * Creates the view we show to the user.
     *
     * @param inflater  The LayoutInflater used to create views.
     * @param container The ViewGroup object to which our view is attached.
     * @param savedInstanceState  Previous activity state bundle, if needed.
     * @return  A View object which becomes the root view of this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");

        // Create the fragment's UI, and return it to the parent activity
        return inflater.inflate(R.layout.fragment_car_wash_membership,
                container,
                false);
    }

    /**
     * Route the user to the proper fragment, or set up the display and the ClickListeners for the user.
     *
     * @param view  The View object to which this fragment is attached.
     * @param savedInstanceState  Previous activity state bundle, if needed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");

///////
// UI SETUP
///////
        try {

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

            // These arguments must be set by whoever creates this fragment. getArguments() returns
            // null otherwise, and the calls fail before the login check.
            String args_fragmentId = getArguments().getString("FRAGMENT_ID");
            String args_menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean args_includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // A logged-out user is sent to the account screens instead. The current fragment id,
            // title and back-button flag are passed along so the caller can return here after
            // login. The boolean travels as "Y" or "N" because the map holds only strings.
            if (! userLoggedIn) {

                HashMap<String, String> specialParams = new HashMap<>();

                specialParams.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", args_fragmentId);
                specialParams.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", args_menuItemTitle);
                specialParams.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", args_includeBackButton ? "Y" : "N");

                specialParams.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                specialParams.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
                specialParams.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                specialParams.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                specialParams.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", args_includeBackButton, specialParams);

                return;

            }

            continueButton = view.findViewById(R.id.button_car_wash_membership_continue);

            // Put any user with a wash code straight to the wash code screen
            String washCode = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE", "");
            // The redirects are checked in this order: wash code, then purchased, then completed
            // onboarding. Only a user with none of these sees the onboarding screen below.
            if (washCode.isEmpty() == false) {

                // Replace the main content fragment container
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);

                // Nothing more to do...
                return;

            }

            // Put any user straight to the member summary (where they check in) if they have purchase, and encourage non paying users to change that.
            String purchased = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("purchased");
            Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");
            if (purchased.equals("Y")) {

                // Replace the main content fragment container
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);

                // Nothing more to do...
                return;

            }

            // The button stays disabled until the content refresh below comes back and
            // checkPurchasedStatus runs. Its flag may have changed on the server since the cached
            // content was loaded.
            continueButton.setEnabled(false);

            // OTAY, CHECK FOR A REFRESH OF THE APP CONTENT TO MAKE SURE WE HAVE THE LATEST PURCHASE INFO
            Activity activity = getActivity();
            ((BaseActivity) activity).getAppContent("com.jalrevik.MegaWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

            // User has completed onboarding, send them straight to the payment fragment
            boolean completedOnboarding = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);
            // The refresh has been requested before this redirect. A reply that arrives after this
            // fragment is replaced is dropped once onStop unregisters the receiver.
            if (completedOnboarding) {

                // Replace the main content fragment container
                ((TabsActivity) getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);

                // Nothing more to do...
                return;

            }

///////
// USER GETS ONBOARDED HERE
///////
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            final ImageView imageView = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_container);

            // Get our main content background image with Picasso
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(imageView, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                    // Check if the background image should be blurred
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The plain background is used only when the blur flag is present and is
                    // anything other than "Y". An empty or missing flag falls through to the blur
                    // branch, just as "Y" does.
                    if ((viewBackgroundImageBlur.isEmpty() == false) && (viewBackgroundImageBlur.isEmpty() || viewBackgroundImageBlur.equals("Y") == false)) {

                        frameLayout.setBackground(imageView.getDrawable());

                    } else {

                        // Blurring is enabled for this image, so resize the image to make it blur.
                        // Resizing the image makes it blur more when we resize it back to the desired size.
                        try {

                            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            // The image is shrunk to a quarter of its size before blurring, so the
                            // blur covers more of the picture relative to its size. A 1080x1920
                            // image becomes 270x480. Sizes are truncated to whole pixels.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            // The image is scaled back up by 4 with no filtering, which spreads
                            // the blurred pixels out further. The 270x480 example returns to
                            // 1080x1920. An odd source width such as 1081 comes back one pixel
                            // smaller, at 1080.
                            Bitmap fullSizeBlurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);

                            imageView.setImageBitmap(fullSizeBlurredBitmap);
                            frameLayout.setBackground(imageView.getDrawable());

                        } catch (OutOfMemoryError e) {

                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(imageView.getDrawable());

                        }

                    }

                }

                @Override
                public void onError() {

                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }

            });

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");

            ImageView appLogoImageview = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
            // This uses the context saved in onAttach, which is cleared again in onDetach.
            Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageview);

            String carWashWelcomeText1 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");

            TextView welcomeTextView = (TextView)view.findViewById(R.id.text_car_wash_membership_welcome_1);
            welcomeTextView.setText(carWashWelcomeText1);

            // If no subscription is marked primary, or the array is empty, the price stays empty
            // and the label reads "Just $ Per Month", assuming a "$" symbol.
            String monthlyPlanPriceUSD = "";
            JSONArray subscriptionsArray = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            for (int index = 0; index < subscriptionsArray.length(); ++index) {

                JSONObject subscriptionObj = subscriptionsArray.getJSONObject(index);
                String subscriptionIsPrimary = subscriptionObj.optString("primaryPlan");
                if ("Y".equals(subscriptionIsPrimary)) {

                    monthlyPlanPriceUSD = subscriptionObj.optString("monthlyAmountUSD");
                    break;

                }

            }

            // Strip off the cents part of the amount...
            monthlyPlanPriceUSD = monthlyPlanPriceUSD.replace(".00", "");

            TextView pricingTextView = (TextView)view.findViewById(R.id.text_car_wash_membership_pricing);
            pricingTextView.setText("Just " + AppManager.getInstance().getCurrencySymbol() + monthlyPlanPriceUSD + " Per Month");

            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CONTINUE...");

                    swipeLeft();

                }

            });

            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Colors are applied only when the value contains "rgb". Other formats, such as hex,
            // are ignored, and the layout's own colors remain.
            if ( (carWashMembershipTextColor.isEmpty() == false) && (carWashMembershipTextColor.indexOf("rgb") >= 0) ) {

                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                welcomeTextView.setTextColor(textColor);

            }

            if ( (carWashMembershipButtonColor.isEmpty() == false) && (carWashMembershipButtonColor.indexOf("rgb") >= 0) ) {

                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                // Create a GradientDrawable with the button color, so we can make the button look cool
                GradientDrawable gradientDrawable = new GradientDrawable();
                // A radius of 8dp is converted to pixels so the corner rounding looks the same on
                // every screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);

                // Change the background of the button
                continueButton.setBackground(gradientDrawable);

            }

            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            appLogoImageview.startAnimation(slideInTopFadeInAnimation);

            welcomeTextView.startAnimation(slideInLeftFadeInAnimation);
            // Both text views share one Animation instance, so they run on the same timing.
            pricingTextView.startAnimation(slideInLeftFadeInAnimation);

            continueButton.startAnimation(slideInBottomFadeInAnimation);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

    }

    /**
     * Called when the Fragment is no longer in use.  This is called
     * <em>before</em> the Fragment's owning Activity is notified.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");

        super.onDetach();

        // The context is dropped once detached, so the fragment does not keep a reference to the
        // old activity.
        this.context = null;

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    /**
     * The Activity overload is also called on older platform versions, so both paths store the
     * context the same way.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onStart() {

        super.onStart();

        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");

        // Register our custom broadcast receiver to handle the following broadcast intents as they occur...
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new CarWashMembershipFragmentReceiver(CarWashMembershipFragment.this);
        // A new receiver is created on every start. It must be unregistered in onStop with the
        // same instance.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }

    /**
     * Called when the fragment is no longer started.
     */
    @Override
    public void onStop() {

        super.onStop();

        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");

        // This unregisters the instance created in the matching onStart.
        getActivity().unregisterReceiver(broadcastReceiver);

    }

    /**
     * Do any local onCreate method work.
     *
     * @param savedInstance  Previous activity state bundle, if needed.
     */
    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");

    }

    /**
     * Handle swipe left for this/next fragment.
     */
    public void swipeLeft() {

        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
        // getView() is non-null only while the view exists. This method is reached only from the
        // continue button's click listener.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Replace the main content fragment container
        TabsActivity activity = (TabsActivity) getActivity();
        activity.displayFragment("CarWashMembershipOnboarding2", "", false, null);

    }

    /**
     * This is called only by the receiver after the membership refresh. A purchase sends the user
     * to check-in. Otherwise the continue button that was disabled during setup is enabled again.
     */
    private void checkPurchasedStatus() {

        // optJSONObject returns null if the "carwashmembership" section is missing, so the chained
        // optString call would throw.
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");

        if (purchased.equals("Y")) {

            // User has purchased a package, send them to the member summary (where they check in)
            TabsActivity activity = (TabsActivity) getActivity();
            activity.displayFragment("CarWashMemberClubSummary", "", false, null);

        } else {

            // continueButton is assigned only when setup gets past the login check, which happens
            // before the refresh is requested.
            continueButton.setEnabled(true);

        }

    }

///////
// Inner class for our custom broadcast receiver
///////
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {

        private CarWashMembershipFragment fragment = null;

        public CarWashMembershipFragmentReceiver(final CarWashMembershipFragment parentFragment) {

            fragment = parentFragment;

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // The source extra tells this fragment's own refresh apart from content loads
                // started elsewhere. getExtras() and the source value are assumed to be present
                // for this action.
                String source = intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE");

                // Only the refresh this fragment requested triggers the purchase check. Content
                // received for other sources is ignored here.
                if (source.equals("com.jalrevik.MegaWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {

                    fragment.checkPurchasedStatus();

                }

            }

        }

    }

}
