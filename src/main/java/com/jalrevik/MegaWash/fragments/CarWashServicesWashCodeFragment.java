/*
 * Shows the wash code the customer gets after buying a car wash program, along with a barcode
 * image, the program name and a warning when the code is old. onViewCreated builds starting values
 * in three layers: fixed defaults, then the arguments map, then any purchase stored in shared
 * preferences, which overrides both. If no stored code exists, it asks the web service for a new
 * code, either through the plain purchase request or the pre-authorized request. The reply fills
 * the fields, refreshView draws them, and the purchase is written back to preferences so the
 * screen can be rebuilt after the process is killed. For pre-authorized transactions, a Timer
 * polls the transaction status every 1.5 seconds and keeps the Finished button disabled until the
 * reply reports completion. Tapping Finished and confirming clears the stored purchase before
 * returning to the services home screen.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

// Displays the car wash code after a purchase
public class CarWashServicesWashCodeFragment extends Fragment {

    /**
     * Identifier of the selected service. It comes from the arguments map, is replaced by the
     * stored value when a purchase is restored, and is written back to preferences once a code
     * arrives.
     */
    String sCarWashServiceId;
    /**
     * Program identifier. It is sent as the programid query value, and the Finished dialog treats
     * exactly "vacuum" as a vacuum purchase.
     */
    String sCarWashProgramId;
    /**
     * Program name shown in the program label by refreshView, with any selected extras appended in
     * parentheses.
     */
    String sCarWashProgramName;
    /**
     * Starts empty so refreshView can iterate safely before any extras are read. Deserialization
     * replaces the list rather than adding to it.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();
    /**
     * Holds the placeholder "....." until a web service reply or a restored purchase supplies the
     * real code. A non-empty stored code is what triggers the restore path.
     */
    String sWashCode;
    /**
     * Empty means no free vacuum code, and refreshView then hides its label.
     */
    String sFreeVacuumCode;
    /**
     * Value encoded into the barcode image. While it is empty, refreshView never requests an
     * image, even when the style asks for a barcode.
     */
    String sBarcodeValue;
    /**
     * Milliseconds from System.currentTimeMillis at the moment the code arrived. Zero means no
     * code yet, which hides the timestamp label and skips the six-hour age check.
     */
    long washCodeTimestampUTC;
    /**
     * POS type name that picks the instruction text and the wash code text size. An empty string
     * keeps the layout's default instructions.
     */
    String sPosType;
    /**
     * Passed as the codetype query value of the barcode image request. The value "qrcode" switches
     * to the QR image request and makes the image square.
     */
    String sBarcodeType;
    /**
     * Fraction of the window width, kept as a string and parsed with Double.valueOf in the barcode
     * load callback. Only values below 0.9 shrink the image.
     */
    String sBarcodePercentWidth;

    /**
     * Set when the fragment attaches and cleared in onDetach. Picasso, the dialogs, the animations
     * and the font setup all use it.
     */
    Context context;
    ImageView barcodeImageViewTopScreen;
    TextView thankYou;
    TextView programName;
    TextView washCodeValue;
    TextView freeVacuumCodeValue;
    TextView washCodeTimestamp;
    Button finishedButton;
    /**
     * Non-null only while status polling is active. setupStatusCheckTimer checks for null so a
     * second timer is never started, and stopStatusCheckTimer sets it back to null.
     */
    Timer timer;

    /**
     * Window brightness saved in onStart before it may be forced to full, so that onStop can put
     * it back.
     */
    float currentScreenBrightness;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        // Both attach overloads go through onAttachToContext, so the context field is set
        // whichever one the platform calls.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        // Holds the host as a plain Context. Later code casts getActivity(), not this field, when
        // it needs TabsActivity.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

        // Retrieve the parameters variable from main activity if it was passed
        @SuppressWarnings("unchecked")
        final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set the app logo image
        JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        // optString returns an empty string when the key is absent. Picasso loads the logo
        // asynchronously into the view found next.
        String imageUrl = jsonStyles.optString("carWashLogoImageUrl");
        ImageView imageView = (ImageView) rootView.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context)
                .load(imageUrl)
                .into(imageView);

        // Initialize properties
        barcodeImageViewTopScreen = (ImageView) rootView.findViewById(R.id.img_car_wash_services_barcode_top_screen);
        JSONObject jsonAppStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        String displayWashBarcodeAtTopOfScreen = jsonAppStyles.optString("displayWashBarcode");
        // The top barcode is visible only when the style value is exactly "Y". Any other value,
        // including a missing key, gives GONE, although the "sonnys" POS branch later forces it
        // visible.
        int barcodeImageVisibility = !displayWashBarcodeAtTopOfScreen.isEmpty() && displayWashBarcodeAtTopOfScreen.equals("Y") ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(barcodeImageVisibility);
        washCodeValue = (TextView) rootView.findViewById(R.id.text_car_wash_services_wash_code);
        // Defaults are assigned first, so the argument and preference stages below only need to
        // override the values they actually have.
        sWashCode = ".....";
        sFreeVacuumCode = "";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Read and use any parameters if passed
        String transactionId = ""; // used if the purchase is pre-authorized
        String orderReferenceId = ""; // used if the purchase is not pre-authorized
        // The arguments override the defaults. Without a map, every value stays at its default,
        // and both transactionId and orderReferenceId stay empty.
        if (parametersMap != null) {
            sCarWashServiceId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
            orderReferenceId = parametersMap.get("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID");
            transactionId = parametersMap.get("com.jalrevik.MegaWash.KEY_TRANSACTION_ID");
            // These ternaries keep the default when a key is missing. For example, with no barcode
            // type key, sBarcodeType stays "code39" and the width stays "0.9".
            sPosType = parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE") == null ? "" : parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");
            sBarcodeType = parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_TYPE") == null ? "code39" : parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH");

            String selectedExtras = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS");
            if (selectedExtras != null) {
                // Extras arrive as one serialized string, and AppManager turns it back into
                // CarWashExtraItem objects for refreshView.
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(selectedExtras);
            }
        }

        // Restore the screen display if fragment instance is killed in the background by the device OS
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // These reads use the same preference keys the web service reply handlers write, with
        // defaults matching the in-code defaults for barcode type and width.
        String washCodeRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE", "");
        String washCodeFreeVacuumRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String washBarcodeValueRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_PURCHASE", "");
        long washCodeTimestampUTCRestoredPurchase = prefs.getLong("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        String programIdRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", "");
        String carWashProgramIdRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", "");
        String carWashProgramNameRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", "");
        String posTypeRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        String barcodeTypeRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39");
        String barcodePercentWidthRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9");
        String selectedExtrasRestoredPurchase = prefs.getString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // Restore the screen if killed
        if (!washCodeRestoredPurchase.isEmpty()) {
            // A stored wash code means a purchase was already shown before the fragment was
            // recreated. Every stored value then replaces what the arguments supplied, so the
            // saved purchase always wins.
            Log.i("INFO","Restoring Wash Code View... Wash Code [" + washCodeRestoredPurchase + "], Barcode Value [" + washBarcodeValueRestoredPurchase + "], Program ID [" + carWashProgramIdRestoredPurchase + "], Program Name [" + carWashProgramNameRestoredPurchase + "]");
            sWashCode = washCodeRestoredPurchase;
            sFreeVacuumCode = washCodeFreeVacuumRestoredPurchase;
            sBarcodeValue = washBarcodeValueRestoredPurchase;
            washCodeTimestampUTC = washCodeTimestampUTCRestoredPurchase;
            sCarWashServiceId = programIdRestoredPurchase;
            sCarWashProgramId = carWashProgramIdRestoredPurchase;
            sCarWashProgramName = carWashProgramNameRestoredPurchase;
            sPosType = posTypeRestoredPurchase;
            sBarcodeType = barcodeTypeRestoredPurchase;
            sBarcodePercentWidth = barcodePercentWidthRestoredPurchase;

            // Extras are replaced only when a non-empty stored string exists. Otherwise, the
            // extras from the arguments remain.
            if (!selectedExtrasRestoredPurchase.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(selectedExtrasRestoredPurchase);
            }
        }

        // Display a message to ask them to remind the cashier to scan their app if it's a cashier style program
        final TextView instructions = (TextView) rootView.findViewById(R.id.text_car_wash_services_instructions);
        // The cashier message is set first, and a matching POS branch below runs afterwards and
        // overwrites it.
        if (parametersMap != null && parametersMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE").equals("Y")) {
            instructions.setText("Please have the cashier scan this code");
        }

        // Customize the instruction text if the car wash program has a POS transmitter
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            // The 30 dp size is converted to pixels through AppManager before it is passed to
            // setTextSize.
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // Check if the instruction text is customized at the business
            String customInstructionsIcs = jsonAppStyles.optString("washCodeInstructionsIcs");
            // For "ics", a non-empty washCodeInstructionsIcs style value replaces the built-in
            // text. A missing key yields an empty string, so the default text is shown.
            instructions.setText(customInstructionsIcs.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : customInstructionsIcs);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "sonnys".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            // The "sonnys" type makes the top barcode view visible even when the
            // displayWashBarcode style is not "Y". refreshView still loads an image only when that
            // style is "Y".
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        thankYou = (TextView) rootView.findViewById(R.id.text_car_wash_services_thank_you);
        programName = (TextView) rootView.findViewById(R.id.text_car_wash_services_program_name);
        freeVacuumCodeValue = (TextView) rootView.findViewById(R.id.text_car_wash_services_free_vacuum_code);
        washCodeTimestamp = (TextView) rootView.findViewById(R.id.text_car_wash_services_wash_code_timestamp);

        // Set the finished button tap listener
        finishedButton = (Button) rootView.findViewById(R.id.button_car_wash_services_finished);
        // The Finished tap always asks for confirmation first. Only the Yes button clears the
        // stored purchase and leaves the screen.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                // The title is chosen in priority order: cashier time charge first, then a program
                // id equal to "vacuum", then the wash default. A non-empty style override then
                // replaces whichever was picked.
                String dialogTitle = (parametersMap != null && parametersMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE").equals("Y")) ? "Cashier Finished?" : sCarWashProgramId.equals("vacuum") ? "Finished Your Vacuum?" : "Finished Your Wash?";
                String dialogTitleOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                dialogTitle = !dialogTitleOverride.isEmpty() ? dialogTitleOverride : dialogTitle;
                String dialogMessage = (parametersMap != null && parametersMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE").equals("Y")) ? "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen." : sCarWashProgramId.equals("vacuum") ? "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code." : "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";
                String dialogMessageOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                // The message follows the same order as the title, and a non-empty
                // washCodeFinishedAlertMessage style value wins over the built-in text.
                dialogMessage = !dialogMessageOverride.isEmpty() ? dialogMessageOverride : dialogMessage;
                alertDialog.setTitle(dialogTitle);
                alertDialog.setMessage(dialogMessage);
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No only closes the dialog. The stored purchase and the screen stay as
                        // they are.
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Yes goes through displayNextView, which clears the stored purchase
                        // before navigating, so a later visit does not restore this code.
                        displayNextView();
                    }
                });
                alertDialog.show();
            }
        });

        // Disable the Finished button while the transaction is not yet complete (a timer checks in the background to see if the transaction is complete)
        boolean transactionInProgress = (transactionId != null && !transactionId.isEmpty());
        // A non-empty transaction id from the arguments marks a pre-authorized purchase. The
        // button gets a waiting label here and is restored to "Finished" by
        // processTransactionStatusUpdate.
        if (transactionInProgress) {
            if (parametersMap != null && parametersMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE").equals("Y")) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        // The button stays disabled until a status reply reports transactionComplete as "Y". For
        // ordinary purchases it is enabled at once.
        finishedButton.setEnabled(!transactionInProgress);

        // Display the current wash code from shared preferences (or placeholder value if no stored value yet)
        refreshView();

        // Generate a new wash code if no stored one was restored
        if (washCodeRestoredPurchase.isEmpty()) {
            // A new code is requested only when nothing was restored. The transaction id picks the
            // pre-authorized request, and otherwise the order reference is sent. A restored
            // pre-authorized purchase resumes polling instead of asking again.
            if (transactionId != null && !transactionId.isEmpty()) {
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, transactionId);
            } else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, orderReferenceId);
            }
        } else if (transactionInProgress) {
            // Resume checking the status of a restored pre-authorized transaction
            setupStatusCheckTimer();
        }

        // Set the text color if we can determine the RGB color from the JSON property
        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // The color is applied only when the style string contains "rgb". The free vacuum and
        // timestamp labels keep their layout colors.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            int newTextColor = AppManager.getInstance().getColorWithRGB(textColor);
            thankYou.setTextColor(newTextColor);
            programName.setTextColor(newTextColor);
            instructions.setTextColor(newTextColor);
            washCodeValue.setTextColor(newTextColor);
        }

        // Set the button color if we can determine the RGB color from the JSON property
        String backgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String backgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String backgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // A border color counts only when it is non-null, not the literal text "null", non-empty,
        // and contains "rgb".
        boolean hasTopLeft = (backgroundColorTopLeft != null && !"null".equals(backgroundColorTopLeft) && !backgroundColorTopLeft.isEmpty() && backgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean hasBottomRight = (backgroundColorBottomRight != null && !"null".equals(backgroundColorBottomRight) && !backgroundColorBottomRight.isEmpty() && backgroundColorBottomRight.indexOf("rgb") >= 0);
        // Both gradient ends must be usable to draw a top-to-bottom gradient. Otherwise, a single
        // carWashMembershipButtonColor is tried, and if neither works, the layout background
        // stays.
        if (hasTopLeft && hasBottomRight) {
            int startColor = AppManager.getInstance().getColorWithRGB(backgroundColorTopLeft);
            int endColor = AppManager.getInstance().getColorWithRGB(backgroundColorBottomRight);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, endColor });
            // Both backgrounds use 8 dp rounded corners converted to pixels, so the two styles
            // look the same apart from their fill.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        } else if (!backgroundColor.isEmpty() && backgroundColor.indexOf("rgb") >=0) {
            int newBackgroundColor = AppManager.getInstance().getColorWithRGB(backgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(newBackgroundColor);
            finishedButton.setBackground(gradientDrawable);
        }

        // Configure the button custom font if supported
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // Load animations for different views
        Animation slideFromTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideFromLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideFromBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Start animations for different views
        imageView.startAnimation(slideFromTopAnimation);
        // One slide-from-left Animation object drives the three labels, so they move together.
        thankYou.startAnimation(slideFromLeftAnimation);
        programName.startAnimation(slideFromLeftAnimation);
        instructions.startAnimation(slideFromLeftAnimation);
        finishedButton.startAnimation(slideFromBottomAnimation);

        // Remove the "Thank You" label if there isn't enough room on the screen
        final RelativeLayout containerLayout = (RelativeLayout) rootView.findViewById(R.id.container_car_wash_services_wash_code);
        // Positions are valid only after the first layout pass, so the small-screen check waits
        // for a global layout callback.
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        checkSmallScreenLayout();

                        // Remove the listener since we only want this logic to run once
                        containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
        super.onStart();

        // Refresh the current fragment view
        refreshView();

        // Adjust the screen brightness to display wash barcode at top of screen if the style specifies this
        Activity currentActivity = this.getActivity();
        WindowManager.LayoutParams layoutParams = currentActivity.getWindow().getAttributes();
        // The value is read before any change, so onStop restores the brightness the user had, not
        // the forced full value.
        currentScreenBrightness = layoutParams.screenBrightness;
        JSONObject jsonAppStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        String displayWashBarcodeAtTopOfScreen = jsonAppStyles.optString("displayWashBarcode");
        if (!displayWashBarcodeAtTopOfScreen.isEmpty() && displayWashBarcodeAtTopOfScreen.equals("Y")) {
            // A brightness of 1.0f is full brightness, which applies only to this window and is
            // set only when the barcode style is "Y".
            layoutParams.screenBrightness = 1.0f;
            currentActivity.getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
        super.onStop();

        // Restore the screen brightness saved in onStart
        Activity currentActivity = this.getActivity();
        WindowManager.LayoutParams layoutParams = currentActivity.getWindow().getAttributes();
        // This writes back the value saved in onStart whether or not onStart changed it, which
        // leaves the window unchanged when no barcode was shown.
        layoutParams.screenBrightness = currentScreenBrightness;
        currentActivity.getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
        super.onDetach();
        // The context is cleared here, so late network callbacks cannot rely on it.
        // displayWashCodeErrorAlert falls back to getActivity for that reason.
        context = null;

        // Stop the auto status check timer when screen closes
        stopStatusCheckTimer();
    }

    // Method to refresh the current view with the current class properties
    private void refreshView() {
        // refreshView redraws every label from the fields alone and makes no request except the
        // barcode image load. It is called from onViewCreated, from onStart and after each wash
        // code reply.
        Log.i("INFO","Refresh View...");

        // Retrieve the selected car wash extras and update the program name label
        String extrasText = "";
        // Extra names are joined with a comma and a space, and the program name is used alone when
        // the list is empty.
        if (!selectedCarWashExtras.isEmpty()) {
            ArrayList<String> items = new ArrayList<>();
            for (CarWashExtraItem item : selectedCarWashExtras) {
                items.add(item.getExtraName());
            }
            extrasText = TextUtils.join(", ", items);
        }
        // For program "Deluxe" with extras "Tire Shine" and "Wax", the label reads "Deluxe (+ Tire
        // Shine, Wax)".
        String displayText = extrasText.isEmpty() ? sCarWashProgramName : sCarWashProgramName + " (+ " + extrasText + ")";
        programName.setText(displayText);

        // Update display with the current wash and free vacuum code values
        washCodeValue.setText(sWashCode);
        // An empty free vacuum code hides the label entirely. A value "123" shows as "Free Vacuum
        // 123".
        if (sFreeVacuumCode.isEmpty()) {
            freeVacuumCodeValue.setVisibility(View.GONE);
        } else {
            freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
        }

        // Display a barcode image at the top of the screen if the style is set
        JSONObject jsonAppStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        String displayWashBarcodeAtTopOfScreen = jsonAppStyles.optString("displayWashBarcode");
        // The image loads only when the style is "Y" and a barcode value exists, so the
        // placeholder code never produces a request.
        if (!displayWashBarcodeAtTopOfScreen.isEmpty() && displayWashBarcodeAtTopOfScreen.equals("Y") && (!sBarcodeValue.isEmpty())) {
            try {
                // The barcode value is URL-encoded as UTF-8 so that spaces or symbols survive as a
                // single query parameter.
                String encodedBarcodeValue = URLEncoder.encode(sBarcodeValue, "UTF-8");
                String imageUrl = "https://www.appservice.example/lib/barcode/barcode.php?text=" + encodedBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                // Override the barcode image if the type is QR code
                if (sBarcodeType.equals("qrcode")) {
                    // A QR code uses a different image request that takes the app id and the
                    // barcode value instead of the size and codetype parameters.
                    String appId = AppManager.getInstance().getAppId();
                    imageUrl = "https://www.appservice.example/lib/qrcode/getqrcode.php?appid=" + appId + "&code=" + sBarcodeValue;
                }
                Log.i("INFO","Barcode Image URL [" + imageUrl + "]");

                // Load the barcode image from the remote web URL
                 Picasso.with(context)
                        .load(imageUrl)
                        .placeholder(R.drawable.barcode_image_loading)
                        .into(barcodeImageViewTopScreen, new Callback() {
                            // This runs after Picasso has placed the image. The size is changed
                            // only while the fragment still has an activity.
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Barcode Image Load Callback Success");

                                // Check if we need to modify the image width
                                if ((getActivity() != null) && (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9"))) {
                                    // Resize the image width to the configured percentage of the window width
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                    // The width is the fraction times the window width. For
                                    // example, 0.75 times 1080 px gives 810 px, and a value of 0.9
                                    // or more leaves the layout width alone.
                                    int newImageWidth = (int)(Double.valueOf(sBarcodePercentWidth) * displayMetrics.widthPixels);
                                    Log.i("INFO","Barcode Image... Window Width [" + displayMetrics.widthPixels + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + newImageWidth + "]");
                                    barcodeImageViewTopScreen.getLayoutParams().width = newImageWidth;

                                    // Modify the image height if the type is QR code
                                    if (sBarcodeType.equals("qrcode")) {
                                        // A QR image gets a height equal to its width, so an 810
                                        // px width gives an 810 by 810 square.
                                        barcodeImageViewTopScreen.getLayoutParams().height = newImageWidth;
                                    }
                                    // Changing the LayoutParams fields directly does not
                                    // re-measure the view, so requestLayout is needed for the new
                                    // size to take effect.
                                    barcodeImageViewTopScreen.requestLayout();
                                }
                            }

                            @Override
                            public void onError() {
                                Log.i("INFO","Barcode Image Load Callback Error");
                            }
                        });
            } catch (Exception ex) {
                // This catches an encoding failure from URLEncoder and any other exception while
                // building the request. The screen then simply shows no barcode.
                Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
            }
        }
        Log.i("INFO", "Display Barcode [" + displayWashBarcodeAtTopOfScreen + "], Barcode Value [" + sBarcodeValue + "]");

        // Display the wash code generated timestamp and show a warning if the code was generated more than 6 hours ago
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // The date uses the device's default locale and time zone, giving the day, short month
            // name and year, then the hour and minute with AM or PM.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String formattedDate = dateFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + formattedDate);
            // The current time is held as a double and compared with the stored milliseconds plus
            // the six-hour limit.
            double currentOSTime = System.currentTimeMillis();

            // Display the stored timestamp alert if this was generated more than 6 hours ago
            if (currentOSTime > (washCodeTimestampUTC + (360 * 60 * 1000))) {
                // The limit is 360 × 60 × 1000 = 21,600,000 ms. A code created at 09:00 and viewed
                // at 15:30 is past it, so the alert appears.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                String dialogMessage = "The wash code displayed on this screen was generated on " + formattedDate + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.";
                alertDialog.setMessage(dialogMessage);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO","Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentOSTime + "]");
        } else {
            // With no timestamp, the label is hidden, which also makes checkSmallScreenLayout
            // leave the thank-you label visible.
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    private void checkSmallScreenLayout() {
        Log.i("INFO","Check Small Screen Layout...");

        // Hide the "Thank You" label if the wash code extends below the top of the visible timestamp label
        int timestampTop = washCodeTimestamp.getTop();
        int washCodeBottom = washCodeValue.getBottom();

        Log.i("INFO", "Global Layout Complete... Wash Code Timestamp Label Top Y [" + timestampTop + "], Wash Code Bottom Y [" + washCodeBottom + "]");
        if ((washCodeBottom > timestampTop) && (washCodeTimestamp.getVisibility() == View.VISIBLE)) {
            thankYou.setVisibility(View.GONE);
        }
    }

    // Method to display the next view
    private void displayNextView() {
        // The order matters here: clearing the preferences first means the home screen and any
        // later wash code screen start without a restored purchase.
        Log.i("INFO","Display Next View...");

        // Clear the stored record that we have a current wash code
        resetStoredParameters();

        // Go to the car wash services home screen
        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    // Method to reset stored parameters
    private void resetStoredParameters() {
        // Each key the reply handlers write is cleared, including the extras and the free vacuum
        // code. The review prompt counters are kept.
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // An empty wash code is what onViewCreated treats as "nothing to restore". The other
        // cleared values are read only when this key is non-empty.
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_PURCHASE", "");
        editor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        // commit writes synchronously before navigation continues, so the cleared state is on disk
        // when the next screen reads it.
        editor.commit();
    }

    // Method to display an error message when trying to initialize the screen
    private void displayWashCodeErrorAlert(String errorMessage) {
        // This is reached from the web service reply and error listeners, possibly after the
        // fragment has left its activity, hence the guard and the context fallback below.
        Log.i("INFO","Display Wash Code Error Alert [" + errorMessage + "]");

        // No alert can be shown once the fragment is no longer attached to its activity
        if (getActivity() == null) {
            return;
        }

        // Network callbacks can arrive after onDetach has cleared context, so the dialog builder
        // falls back from the saved context to the activity.
        Context tc = context == null ? getActivity() : context;

        // Allow the customer to start a new purchase if this was an error with getting the wash code from the web service
        AlertDialog alertDialog = new AlertDialog.Builder(tc).create();
        // The error text is either the server's errorMessage or the fixed connection message from
        // the error listeners.
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Contact Support leaves the fragment on screen and opens either an email chooser
                // or the phone dialer.
                contactSupport();
            }
        });
        alertDialog.show();
    }

    private void contactSupport() {
        // The email route is used only when contactUsMethod is exactly "email". Any other value,
        // including a missing key, dials the phone number from the contact section.
        JSONObject jsonAppStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        String contactUsMethod = jsonAppStyles.optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        // Use email only if configured, otherwise dial the support phone number
        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
            // The leading blank lines leave room to type above the device details, which are
            // appended as the make, the model and the Android release.
            String debugText = "\n\n\n\n\n\n\n\n\n\n\n\n" + "-------------------------------------" + "\n" + "To help us debug issues:" + "\n";
            debugText = debugText + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.1";
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, debugText);
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } else {
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(phoneIntent);
        }
    }

    // Method to setup the status check timer
    private void setupStatusCheckTimer() {
        // This can be called from the pre-authorized reply and from the restore path. The null
        // check keeps one polling timer at most.
        Log.i("INFO", "Setup Status Check Timer");
        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {

                    // Invoke web service to check the status of the transaction
                    getTransactionStatus();
                }
            };
            // The first status check runs after 1.5 seconds, then every 1.5 seconds on the timer's
            // own thread. Each tick queues a new request without waiting for the previous reply.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    // Method to stop the status check timer
    private void stopStatusCheckTimer() {
        // Called once the transaction completes and from onDetach, so polling does not continue
        // after the screen closes.
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {

            // Cancel the timer and mark it ready for garbage collection
            timer.cancel();
            // Clearing the field lets setupStatusCheckTimer create a fresh timer later, since a
            // cancelled Timer cannot schedule again.
            timer = null;
        }
    }

    // Method to process the transaction status update
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        // Replies arrive through the request callback and are handed to the UI thread, since the
        // dialog, the button and navigation must be touched there.
        Log.i("INFO","Process Transaction Status Update");

        // Display a notification the transaction completed
        if (getActivity() != null) {
            // When the fragment has no activity, the reply is dropped, and the timer, already
            // stopped by onDetach, sends no more requests.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // Display the completed purchase description and stop the status check timer if transaction is complete
                    if (jsonResponse.optString("transactionComplete").equals("Y")) {
                        // The amounts stay as strings here. getPurchaseDescription parses them, so
                        // each must be numeric text in the reply.
                        String totalAmount = jsonResponse.optString("totalAmount");
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        String accountBalance = jsonResponse.optString("accountBalance");
                        String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                        String couponAmount = jsonResponse.optString("couponAmount");
                        String message = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated, couponAmount);

                        // Display the completed purchase description
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Display the next screen
                                displayNextView();
                            }
                        });
                        alertDialog.show();

                        // Refresh the account balance to get the updated amount
                        ((TabsActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop the timer
                        stopStatusCheckTimer();

                        // Enable the Finished button
                        finishedButton.setText("Finished");
                        // The button is enabled only after the timer stops, so no further ticks
                        // run behind the completion dialog.
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    // Method to get the purchase description
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated, String couponAmount) {
        // The description comes from three flags: balance used (the starting and updated balances
        // differ), coupon used (coupon above zero) and charge needed (charge above zero). Amounts
        // are formatted with two decimals in US number format.
        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");

        // Get the currency used by the business location
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Determine if balance is used (if the updated balance is different from the starting balance)
        boolean isBalanceUsed = (Double.parseDouble(accountBalance) != Double.parseDouble(accountBalanceUpdated));

        // Determine if a coupon was applied
        boolean isCouponUsed = (Double.valueOf(couponAmount) > 0);

        // Determine if a charge was submitted to the payment gateway for processing
        boolean isAdditionalChargeNeeded = Double.valueOf(chargeAmount) > 0;

        // Display the completed purchase description
        String messageText = "";
        // As an example of a charge, a balance of 5.00 updated to 0.00, a coupon of 2.00 and a
        // charge of 3.00 gives "apply 5.00 from your account balance plus 2.00 from your coupon",
        // with 3.00 remaining and a new balance of 0.00.
        if (isAdditionalChargeNeeded) {
            if (isBalanceUsed && isCouponUsed) {
                // The applied balance is the starting balance minus the updated one. For example,
                // 20.00 minus 12.50 gives 7.50.
                double balanceApplied = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                messageText = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceApplied) + " from your account balance to this order plus " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else if (isBalanceUsed) {
                double balanceApplied = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                messageText = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", balanceApplied) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else if (isCouponUsed) {
                messageText = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            } else {
                messageText = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
            }
        } else {
            // With no charge, the order was fully covered by the balance, the coupon or both.
            if (isBalanceUsed && isCouponUsed) {
                messageText = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " plus the coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else if (isBalanceUsed) {
                // For a balance of 20.00, an order of 7.50 and an updated balance of 12.50, this
                // produces three lines: starting 20.00, used 7.50 and current 12.50.
                messageText = "Starting Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + "\n" + "Balance Used Today: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + "\n" + "Current Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated));
            } else if (isCouponUsed) {
                messageText = "Your coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed.";
            }
        }

        // When nothing was charged and neither a balance nor a coupon was used, no branch sets the
        // text, and an empty string is returned.
        return messageText;
    }

    // Method to retrieve the car wash code
    private void getCarWashCode(String carWashProgramId, String carWashServiceId, String orderReference) {
        // This sends a GET request to the purchase endpoint. Its reply sets the code fields,
        // redraws the screen, and stores the purchase and the review counters in preferences.
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "], Order Reference ID [" + orderReference + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = prefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = prefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only the device's local calendar date, in yyyy-MM-dd form, is sent as localtime. No time
        // of day is included.
        String currentLocalDate = dateFormat.format(new Date());

        // Send a request to the web service API
        String url = "https://www.appservice.example/ws/mobile/getcarwashcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + carWashProgramId + "&orderid=" + orderReference + "&localtime=" + currentLocalDate;

        // Each getString below throws JSONException when its key is missing, and the catch at the
        // end only logs it, so the placeholder code stays on screen.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");

                try {

                    // Display the error if we have one
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {

                        // A server-reported error shows the error dialog, whose Cancel button
                        // returns to the services home screen without storing anything.
                        displayWashCodeErrorAlert(jsonResponse.getString("errorMessage"));

                    } else {

                        final String washCode = jsonResponse.getString("washCode");
                        final String freeVacuumCode = jsonResponse.getString("freeVacuumCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        // Update the display (on the UI thread when the fragment is attached)
                        if (getActivity() != null) {
                            // The fields are set and the screen is redrawn inside a UI-thread
                            // runnable when an activity exists. The preference writes below run
                            // without waiting for it.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");
                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            // Without an activity, the fields are updated directly, so a restored
                            // fragment still reads current values.
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Log the current car wash code purchase to shared preferences so we can restore the current app state if suspended
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // Extras are stored as the same serialized string that came in the
                        // arguments, and an empty string when none were passed.
                        String selectedExtras = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS");
                        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // These keys mirror the restore block in onViewCreated. Each value written
                        // here comes back unchanged when the fragment is recreated.
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE", washCode);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        editor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS", selectedExtras);

                        // Do not increment Yelp and Google Reviews prompt interaction counts for vacuum purchases
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Both review prompt counters go up by one per code. Any program id
                            // containing "vacuum" is skipped, which is a broader match than the
                            // equals("vacuum") test in the Finished dialog.
                            int yelpReviewPromptInteractionCount = prefs.getInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            yelpReviewPromptInteractionCount += 1;
                            editor.putInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);
                            int googleReviewsPromptInteractionCount = prefs.getInt("com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            googleReviewsPromptInteractionCount += 1;
                            editor.putInt("com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewsPromptInteractionCount);
                        }

                        // All of this response's preference changes are written together in one
                        // synchronous commit.
                        editor.commit();
                    }
                } catch (JSONException jsonException) {
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + volleyError.getMessage() + "]");

                // Network failures and timeouts show the same fixed message through the shared
                // error dialog.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // With a null body, this request is a GET. The access token travels in a header and not in
        // the query.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerMap;
            }
        };

        // Disable caching for this web request
        jsonObjectRequest.setShouldCache(false);

        // Avoid retrying the request if it times out
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // The request is queued on the shared AppManager queue and completes asynchronously
        // through the two listeners above.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Method to retrieve the pre-authorized car wash code
    private void getCarWashCodePreAuthorization(String carWashProgramId, String carWashServiceId, String transactionId) {
        // This is the pre-authorized variant. It sends a transaction id instead of an order
        // reference, reads no free vacuum code, and starts status polling after a successful
        // reply.
        Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "], Transaction ID [" + transactionId + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = prefs.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = prefs.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentLocalDate = dateFormat.format(new Date());

        // Send a request to the web service API
        String url = "https://www.appservice.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + carWashProgramId + "&transactionid=" + transactionId + "&localtime=" + currentLocalDate;

        // As in the purchase path, missing JSON keys are only logged, and the button stays
        // disabled because polling never starts.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + jsonResponse.toString() + "]");

                try {

                    // Display the error if we have one
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {

                        displayWashCodeErrorAlert(jsonResponse.getString("errorMessage"));

                    } else {

                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");

                        // Update the display (on the UI thread when the fragment is attached)
                        if (getActivity() != null) {
                            // The reply updates the code, the barcode and the timestamp.
                            // sFreeVacuumCode keeps whatever value it had before.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Periodically check the status of the transaction and enable the Finished button after it is complete
                        setupStatusCheckTimer();

                        // Increase the Yelp review interaction count
                        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // Only the Yelp counter goes up here, with no vacuum exclusion, and the
                        // Google counter is left untouched.
                        int yelpReviewPromptInteractionCount = prefs.getInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                        yelpReviewPromptInteractionCount += 1;

                        // Log the current car wash code purchase to shared preferences so we can restore the current app state if suspended
                        SharedPreferences.Editor editor = prefs.edit();
                        // Unlike the purchase path, this one writes no free vacuum code and no
                        // extras. The restore therefore uses whatever those keys already hold,
                        // empty after a reset.
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE", washCode);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        editor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);
                        // The commit runs after setupStatusCheckTimer, so polling may already be
                        // scheduled when the stored purchase is written.
                        editor.commit();
                    }
                } catch (JSONException jsonException) {
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + volleyError.getMessage() + "]");

                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // The same token header and queue are used as for the plain purchase request. Only the
        // endpoint and the transaction parameter differ.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerMap;
            }
        };

        // Disable caching for this web request
        jsonObjectRequest.setShouldCache(false);

        // Avoid retrying the request if it times out
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // Pre-authorized cashier pay feature... Method to call the web service to get the transaction status
    private void getTransactionStatus() {
        // This runs on the timer thread on each tick. It reads the transaction id from the
        // arguments again instead of from a field.
        Log.i("INFO", "Get Transaction Status");

        // Retrieve the transaction ID from the fragment parameters
        @SuppressWarnings("unchecked")
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The id comes only from the arguments map, not from preferences, so a restored screen
        // polls with the id its arguments still carry.
        String transactionId = parametersMap.get("com.jalrevik.MegaWash.KEY_TRANSACTION_ID");

        // Send a request to the payment gateway web service API
        String url = "https://www.appservice.example/ws/exacta/gettransactionstatus.php";

        // Every successful reply is passed on, and processTransactionStatusUpdate ignores replies
        // that are not complete.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures are only logged, and the timer keeps polling on its next tick.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        // Store the post parameters
        Map<String, String> postParams = new HashMap<>();
        // The transaction id is sent as the "id" field of a JSON request body.
        postParams.put("id", transactionId);

        // A non-null JSON body makes this constructor send a POST request, with the token header
        // added the same way as in the other requests.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerMap;
            }
        };

        // Disable caching for this web request
        jsonObjectRequest.setShouldCache(false);

        // Avoid retrying the request if it times out
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Requests pile up on the shared queue at the timer's rate whenever replies take longer
        // than 1.5 seconds.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }
}
