/*
 * Shows a car wash member the wash code and optional barcode for a chosen wash program, and keeps
 * that code across restarts of the screen. onViewCreated first reads the program from the fragment
 * arguments, then lets any wash code saved in shared preferences override them; only when nothing
 * is saved does it request a new code from the web service. The success handler fills the fields,
 * saves them and calls refreshView, which rebuilds every visible value from those fields. When a
 * response carries a pre-authorization transaction id, a timer polls the transaction status every
 * 1.5 seconds and the Finished button stays disabled until a completed status arrives. Finishing
 * clears the saved values and moves to the member club summary screen.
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
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold the displayed wash state; onViewCreated resets them to defaults, then
 * fills them from the arguments, from saved preferences or from the wash code response, and
 * refreshView reads them back into the views.
 */
public class CarWashMemberClubWashCodeFragment extends Fragment {

    /**
     * Set on attach and set to null in onDetach, so callbacks that arrive after detach see null
     * here; dialogs and image loads use it as their context.
     */
    Context context;
    /**
     * Holds the placeholder "....." until a code is restored or received; refreshView copies it
     * into washCodeValue.
     */
    String sWashCode;
    /**
     * An empty value means no barcode image is requested, even when the barcode display style is
     * switched on.
     */
    String sBarcodeValue;
    /**
     * Defaults to code39; the value "qrcode" switches refreshView to the QR image request and to
     * square sizing of the image view.
     */
    String sBarcodeType;
    /**
     * Kept as text and parsed with Double.valueOf only after a barcode image has loaded; values
     * below 0.9 shrink the image, anything else leaves the layout width.
     */
    String sBarcodePercentWidth;
    /**
     * A non-empty id marks a pre-authorized transaction: the Finished button is disabled and the
     * status timer polls until the server reports completion.
     */
    String sPreAuthorizationTransactionId;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sPosType;
    /**
     * Starts as "N" and is set from the wash code response; it is not written to preferences, so a
     * restored code never shows the limit alert.
     */
    String sLimitReached;
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();
    /**
     * Creation time in epoch milliseconds; 0 hides the timestamp label, and any other value is
     * compared with the current time for the six-hour alert.
     */
    long washCodeTimestampUTC;
    ImageView barcodeImageViewTopScreen;
    TextView programName;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    TextView vehicleMakeModelColor;
    TextView licensePlateNumber;
    TextView vehicleMakeModelColorUnderTopBarcode;
    TextView licensePlateNumberUnderTopBarcode;
    Button finishedButton;
    TextView thankYou;
    /**
     * Non-null only while polling; setupStatusCheckTimer uses null as its "not started" test, so
     * repeated calls do not start a second timer.
     */
    Timer timer;
    String sVehicleId;
    /**
     * Saved in onStart before the brightness may be raised, and written back in onStop.
     */
    float currentScreenBrightness;

    /**
     * Android calls onAttach(Context) on newer API levels and the deprecated onAttach(Activity) on
     * older ones; both route through onAttachToContext so the context field is set either way.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");
        // Passing false for attachToRoot leaves it to the framework to add the returned view to
        // the container.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        // Display App Custom Logo View
        String sCarWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        // The logo URL comes from the carwashmembership block of the app content, and Picasso
        // loads it into the view asynchronously.
        ImageView customLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(this.context).load(sCarWashLogoImageUrl).into(customLogoImageView);

        // Assign View References from Layout
        programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Reset View Parameters to Default
        this.sWashCode = ".....";
        // These defaults apply whenever neither the arguments nor saved state supply a value; the
        // placeholder code stays on screen until a response arrives.
        this.sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        sVehicleId = "";
        sLimitReached = "N";

        // Retrieve Parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // getArguments() is dereferenced directly, so the arguments bundle must exist; this check
        // only covers a missing map. Optional keys that are absent fall back to the defaults just
        // set, e.g. no barcode type keeps code39 and no percent width keeps 0.9.
        if (parametersMap != null) {
            this.sCarWashServiceId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID");
            this.sCarWashProgramId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
            this.sCarWashProgramName = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
            this.sPosType = parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE") == null ? "" : parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");
            this.sBarcodeType = parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_TYPE") == null ? "code39" : parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_TYPE");
            this.sBarcodePercentWidth = parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH");
            this.sVehicleId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID") == null ? "" : parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID");
            String selectedCarWashExtrasJson = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS");
            // The selected extras arrive as JSON and are turned into CarWashExtraItem objects,
            // which refreshView uses to build the "(+ ...)" suffix after the program name.
            if (selectedCarWashExtrasJson != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(selectedCarWashExtrasJson);
            }
        }

        // Retrieve Saved Wash Code Data
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Empty strings and 0 are the "nothing saved" defaults; the barcode type and width fall
        // back to code39 and 0.9 like the fields above.
        String savedWashCode = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE", "");
        String savedBarcodeValue = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_BARCODE", "");
        long savedTimestampUTC = sharedPreferences.getLong("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        String savedCarWashServiceId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", "");
        String savedCarWashProgramId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", "");
        String savedCarWashProgramName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", "");
        String savedTransactionId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_TRANSACTION_ID", "");
        String savedPosType = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        String savedBarcodeType = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        String savedBarcodePercentWidth = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        String savedSelectedCarWashExtrasJson = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        String savedVehicleId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");
        // A saved wash code wins over the arguments: the code, barcode, timestamp, ids, program
        // name, POS type, barcode settings and vehicle id are all replaced by the saved copies, so
        // reopening the screen shows the earlier code instead of requesting one for the program
        // that was just passed in.
        if (!savedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + savedWashCode + "], Program ID [" + savedCarWashProgramId + "], Program Name [" + savedCarWashProgramName + "]");
            this.sWashCode = savedWashCode;
            this.sBarcodeValue = savedBarcodeValue;
            this.washCodeTimestampUTC = savedTimestampUTC;
            this.sCarWashServiceId = savedCarWashServiceId;
            this.sCarWashProgramId = savedCarWashProgramId;
            this.sCarWashProgramName = savedCarWashProgramName;
            sPreAuthorizationTransactionId = savedTransactionId;
            sPosType = savedPosType;
            sBarcodeType = savedBarcodeType;
            sBarcodePercentWidth = savedBarcodePercentWidth;
            sVehicleId = savedVehicleId;
            // Extras from the arguments are kept when the saved extras JSON is empty.
            if (!savedSelectedCarWashExtrasJson.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(savedSelectedCarWashExtrasJson);
            }
            // If Pre-Authorization Transaction ID Is Valid, Setup Status Check Timer
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                // Restarts polling for a transaction whose id is still saved, which keeps the
                // Finished button waiting for the completed status after the screen is recreated.
                setupStatusCheckTimer();
            }
        }

        // Define Resources
        vehicleMakeModelColor = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        licensePlateNumber = (TextView) view.findViewById(R.id.text_car_wash_member_club_license_plate_number);
        vehicleMakeModelColorUnderTopBarcode = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color_under_top_barcode);
        licensePlateNumberUnderTopBarcode = (TextView) view.findViewById(R.id.text_car_wash_member_club_license_plate_number_under_top_barcode);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code);
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_member_barcode_top_screen);
        // The barcode stays GONE unless displayWashBarcode is exactly "Y"; onStart and refreshView
        // read the same setting to raise brightness and to load the image.
        int barcodeImageViewTopScreenVisibility = View.GONE;  // Default to Not Showing Top Screen Barcode
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            barcodeImageViewTopScreenVisibility = View.VISIBLE;
        }
        barcodeImageViewTopScreen.setVisibility(barcodeImageViewTopScreenVisibility);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);
        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);
        // The time-charge text is set first; the POS type branches below run afterwards and
        // overwrite it, so a recognized POS type takes precedence.
        if (parametersMap != null && (parametersMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE") != null && parametersMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE").equals("Y"))) {
            instructions.setText("Please have the cashier scan this code");
        }
        // Each recognized POS type gets its own instruction text and a larger wash code font; an
        // empty or unrecognized type keeps whatever text the layout or the time-charge check set.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            String instructionsIcsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            // The ics instructions can be replaced through the washCodeInstructionsIcs style; an
            // empty style value uses the built-in sentence.
            instructions.setText((instructionsIcsText.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : instructionsIcsText));
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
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
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_member_club_finished);

        // Define Button Click Listeners
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed FINISHED...");

                // Play Button Click Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // A vacuum program skips the confirmation and goes straight to the summary after
                // clearing the saved wash state; every other program asks the user to confirm
                // first.
                if (sCarWashProgramId.equals("vacuum")) {
                    resetStoredParameters();
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    // Display Alert for User to Confirm Finish Action Prior to Display of Next Screen
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // Title and message come from the styles block and fall back to built-in text
                    // when empty.
                    String carWashFinishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    if (carWashFinishedAlertTitle.isEmpty()) {
                        carWashFinishedAlertTitle = "Finished Your Wash?";
                    }
                    String carWashFinishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    if (carWashFinishedAlertMessage.isEmpty()) {
                        carWashFinishedAlertMessage = "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.";
                    }
                    alertDialog.setTitle(carWashFinishedAlertTitle);
                    alertDialog.setMessage(carWashFinishedAlertMessage);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Yes clears the saved wash state and navigates through displayNextView; No
                    // only dismisses, so the code stays on screen and in preferences.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Display Next View
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }

            }
        });
        thankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);

        // Set Text Color
        String appCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // The color is applied only when the style text contains "rgb", which is then converted by
        // getColorWithRGB; otherwise the layout's text colors remain.
        if (!appCarWashMembershipTextColor.isEmpty() && appCarWashMembershipTextColor.indexOf("rgb") >= 0) {
            int textColor = AppManager.getInstance().getColorWithRGB(appCarWashMembershipTextColor);
            thankYou.setTextColor(textColor);
            programName.setTextColor(textColor);
            instructions.setTextColor(textColor);
            washCodeValue.setTextColor(textColor);
        }

        // Set Button Background Color(s)
        String topLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String bottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // A gradient needs both corner colors present, not the literal text "null", non-empty and
        // containing "rgb". For example, with only the top-left color set, the solid color branch
        // is tried next, and with no usable color at all the button keeps its layout background.
        boolean useGradient = (((topLeftColor != null && !"null".equals(topLeftColor)) && !topLeftColor.isEmpty() && topLeftColor.indexOf("rgb") >= 0) && ((bottomRightColor != null && !"null".equals(bottomRightColor)) && !bottomRightColor.isEmpty() && bottomRightColor.indexOf("rgb") >= 0));
        if (useGradient) {
            int colors[] = new int[]{AppManager.getInstance().getColorWithRGB(topLeftColor), AppManager.getInstance().getColorWithRGB(bottomRightColor)};
            // The gradient runs vertically from the first color to the second, with 8 dp rounded
            // corners converted to pixels.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        } else if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {
            // The solid background uses the same 8 dp rounded rectangle shape as the gradient one.
            int buttonSolidColor = AppManager.getInstance().getColorWithRGB(buttonColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(buttonSolidColor);
            finishedButton.setBackground(gradientDrawable);
        }

        // Refresh View
        refreshView();

        // Retrieve Wash Code from Web Service
        if (savedWashCode.isEmpty()) {
            // A new code is requested only when nothing was restored; refreshView above has
            // already shown either the placeholder or the restored code.
            getCarWashCode(sCarWashProgramId, sCarWashServiceId);
        }

        // Determine if Vehicle Details Should Be Displayed or Not
        String appDisplayMembershipVehicleInfo = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");
        // All four vehicle labels are hidden first; getVehicleDetails reveals one pair when the
        // style value is "Y", otherwise they stay hidden.
        vehicleMakeModelColor.setVisibility(View.GONE);
        licensePlateNumber.setVisibility(View.GONE);
        vehicleMakeModelColorUnderTopBarcode.setVisibility(View.GONE);
        licensePlateNumberUnderTopBarcode.setVisibility(View.GONE);
        if (appDisplayMembershipVehicleInfo.equals("Y")) {
            getVehicleDetails();
        }

        // Load Slide In Animation Resources
        final Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // These animations are loaded fresh for each view creation and started immediately after.
        final Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Add Animation to Views
        customLogoImageView.startAnimation(slideInTopFadeInAnimation);
        // The same Animation instance drives both programName and instructions, so the two slide
        // in together.
        programName.startAnimation(slideInLeftFadeInAnimation);
        instructions.startAnimation(slideInLeftFadeInAnimation);
        finishedButton.startAnimation(slideInBottomFadeInAnimation);

        // Get Container RelativeLayout
        final RelativeLayout containerRelativeLayout = (RelativeLayout) view.findViewById(R.id.container_car_wash_member_club_wash_code);
        // Create Global Layout Listener
        ViewTreeObserver viewTreeObserver = containerRelativeLayout.getViewTreeObserver();
        // The listener removes itself after its first callback, so the overlap check runs once per
        // view creation; getVehicleDetails runs it again after it shows the vehicle labels.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                containerRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Speak Text to Introduce View, If Applicable
        String appSpeakTextEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionWashCode");
        // The style value is both the switch and the text that is spoken; an empty value means
        // nothing is spoken.
        if (!appSpeakTextEnabled.isEmpty()) {
            AppManager.getInstance().speakText(appSpeakTextEnabled);
        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");
        super.onStart();

        // refreshView runs again on every start, re-reading the fields, reloading the barcode
        // image and repeating any alerts its checks call for.
        refreshView();

        // Store Current Screen Brightness
        Activity activity = getActivity();
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The brightness is read before it may be raised, so onStop can put back the window's own
        // value.
        this.currentScreenBrightness = layoutParams.screenBrightness;

        // Set Screen Brightness to Maximum Brightness If Top Of Screen Barcode Is Set to Be Visible via App Settings
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // 1.0f is the maximum window brightness; it is set only when the top-of-screen barcode
            // is enabled.
            layoutParams.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(layoutParams);
        }

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");
        super.onStop();

        // Reset Screen Brightness to Saved Screen Brightness
        Activity activity = getActivity();
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The saved value is written back on every stop, including when onStart did not raise it,
        // which then leaves the brightness unchanged.
        layoutParams.screenBrightness = this.currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");
        super.onDetach();

        // Clearing the context lets late response handlers detect detach; the timer is cancelled
        // right after, so no more status requests are queued.
        context = null;

        // Stop Timer
        stopStatusCheckTimer();

    }

    /**
     * Rebuilds the screen from the fields: program name with extras, wash code, barcode image,
     * Finished button state, timestamp label and alerts. It is called from onViewCreated, onStart
     * and the wash code response.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        String carWashExtrasLabel = "";
        if (!selectedCarWashExtras.isEmpty()) {
            // Display Car Wash Extras
            ArrayList<String> carWashExtrasNames = new ArrayList<String>();
            for (CarWashExtraItem selectedCarWashExtra : selectedCarWashExtras) {
                carWashExtrasNames.add(selectedCarWashExtra.getExtraName());
            }
            // Extras are joined with ", ". For example, program "Basic" with extras "Wax" and
            // "Tire Shine" is shown as "Basic (+ Wax, Tire Shine)".
            carWashExtrasLabel = TextUtils.join(", ", carWashExtrasNames);
        }
        String programNameWithExtrasLabel = (carWashExtrasLabel.isEmpty() ? sCarWashProgramName : sCarWashProgramName + " (+ " + carWashExtrasLabel + ")");
        programName.setText(programNameWithExtrasLabel);
        washCodeValue.setText(sWashCode);

        // Show Barcode, If Applicable - At Top of Screen
        String displayBarcodeEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The image is requested only when the display style is "Y" and a barcode value exists;
        // before a code is received the value is empty and the view keeps its layout content.
        if (!displayBarcodeEnabled.isEmpty() && displayBarcodeEnabled.equals("Y") &&
            !sBarcodeValue.isEmpty()) {
            try {
                // Linear barcodes are fetched from the barcode endpoint with the URL-encoded value
                // and the barcode type; for "qrcode" the URL is replaced by the QR endpoint keyed
                // by app id and the raw value. The try block catches exceptions from encoding and
                // from starting the load.
                String barcodeImageUrl = "https://www.carwash-backend.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                if (sBarcodeType.equals("qrcode")) {
                    barcodeImageUrl = "https://www.carwash-backend.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }
                Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");
                // Picasso shows the loading placeholder until the image arrives, then calls back
                // on success or error.
                Picasso.with(context).load(barcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");
                        // Resizing happens only after a successful load while the fragment is
                        // attached, and only for widths below 0.9. For example, 0.5 on a
                        // 1080-pixel-wide screen gives 540 pixels; for a QR code the height is
                        // also set to 540, so the image stays square.
                        if ((getActivity() != null) && (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9"))) {
                            // Determine Screen Width
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int width = displayMetrics.widthPixels;
                            // Determine Image View Updated Width Based On Percentage of Full Screen Width
                            int newWidth = (int)(Double.valueOf(sBarcodePercentWidth) * width);
                            Log.i("INFO", "Barcode Image... Window Width [" + width + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + newWidth + "]");
                            barcodeImageViewTopScreen.getLayoutParams().width = newWidth;
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = newWidth;
                            }
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }
                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });
            } catch (Exception exception) {
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            }
        }
        Log.i("INFO", "Display Barcode [" + displayBarcodeEnabled + "], Barcode Value [" + sBarcodeValue + "]");

        // A non-empty transaction id disables Finished and relabels it according to the
        // time-charge argument; with no id the button stays enabled with its current label.
        // processTransactionStatusUpdate restores the "Finished" label and enables it again.
        boolean magneticStripeSwipe = (!this.sPreAuthorizationTransactionId.isEmpty());
        if (magneticStripeSwipe) {
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if ((parametersMap != null) && ("Y".equals(parametersMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE")))) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        finishedButton.setEnabled(!magneticStripeSwipe);

        if (this.washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // The timestamp is formatted with the device's default locale and time zone.
            String timestampPrettyFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a").format(new Date(Long.valueOf(this.washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + timestampPrettyFormat);
            double currentTimestampUTC = System.currentTimeMillis();
            long sixHoursInMilliseconds = (DateUtils.HOUR_IN_MILLIS * 6);
            // Six hours is 21,600,000 ms. For example, a code created at 10:00 and shown again at
            // 16:30 triggers the old-code alert, while one shown at 15:59 does not.
            if (currentTimestampUTC > (this.washCodeTimestampUTC + sixHoursInMilliseconds)) {
                // Wash Code Over 6 Hours Old
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + timestampPrettyFormat + "." + "\n\n" + "If this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + this.washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }

        // Display Limit Reached Alert, If Applicable
        if (sLimitReached.equals("Y")) {
            // The limit alert needs three things: the server flag "Y", the
            // washClubLimitReachedMessageEnabled style "Y", and non-empty alert text.
            String carWashMembershipLimitReachedAlertEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageEnabled");
            String carWashMembershipLimitReachedAlertText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLimitReachedMessageText");
            if (!carWashMembershipLimitReachedAlertEnabled.isEmpty() && carWashMembershipLimitReachedAlertEnabled.equals("Y")) {
                if (!carWashMembershipLimitReachedAlertText.isEmpty()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Wash Code Alert");
                    alertDialog.setMessage(carWashMembershipLimitReachedAlertText);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        }

    }

    /**
     * Hides the thank-you text when the wash code's bottom edge lies below the top of the vehicle
     * make/model/color label, i.e. when they overlap. The visibility test means this happens only
     * once the vehicle label has been made visible by the vehicle details response, which is why
     * that response calls this check again.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");
        int vehicleMakeModelLabelCoordinateY = vehicleMakeModelColor.getTop();
        int washCodeBottomCoordinateY = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + vehicleMakeModelLabelCoordinateY + "], Wash Code Bottom Y [" + washCodeBottomCoordinateY + "]");
        if (washCodeBottomCoordinateY > vehicleMakeModelLabelCoordinateY) {
            // Determine If Vehicle Make / Model / Color Is Displayed
            if (vehicleMakeModelColor.getVisibility() == View.VISIBLE) {
                thankYou.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by the Yes confirmation and the transaction-complete alert; clearing before
     * navigating means the next visit to this screen requests a fresh code instead of restoring
     * this one.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");

        // Reset Stored Parameters
        resetStoredParameters();

        // Navigate to Car Wash Membership Club Summary View
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Empties every wash code key the success handler saves, though not the two review prompt
     * counters; commit writes synchronously. Restoring depends on the wash code being non-empty,
     * so the emptied barcode type and width are never read back as real values.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        // Clear Stored Wash Code Parameters
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE", "");
        sharedPreferencesEditor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_TRANSACTION_ID", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");
        sharedPreferencesEditor.commit();
    }

    /**
     * The dialog context falls back from the stored context to the activity. The request can fail
     * after detach, and with neither available no alert is shown.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Define Context, If Necessary
        Context alertContext = this.context;
        if (alertContext == null) {
            alertContext = getActivity();
        }
        if (alertContext == null) {
            return;
        }

        // Display Alert Informing User of Error
        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        // Cancel goes back to the summary; the error path never saved anything, so nothing needs
        // clearing here.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * Email is used only when the contactUsMethod style is exactly "email"; any other value,
     * including empty, opens the dialer.
     */
    private void contactSupport() {
        String appContactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + appContactMethod + "]");
        if ((!appContactMethod.isEmpty()) && (appContactMethod.equals("email"))) {
            // Send Email
            String contactEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/email");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { contactEmailAddress });
            // The email body starts with blank lines for the user's message, followed by the
            // device manufacturer, model and Android release.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.1");
            startActivity(Intent.createChooser(sendIntent, "Send Email"));
        } else {
            // Make Call
            String contactPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + contactPhoneNumber));
            startActivity(callIntent);
        }
    }

    /**
     * The Timer runs its task on its own background thread, first after 1.5 seconds and then every
     * 1.5 seconds; the null test keeps a second call from starting a second timer.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Cancelling and then setting the field to null lets setupStatusCheckTimer start a new timer
     * later. It is called on detach and when the transaction completes.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The timer thread reaches this through the status response; dialogs and button changes are
     * posted to the UI thread, and nothing happens if the fragment has no activity.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Check for Completed Transaction
                    Log.i("INFO", "UI Thread Run Method");
                    // Only "Y" ends polling; any other status, or a missing field, leaves the
                    // timer running for the next check.
                    if (jsonResponse.optString("transactionComplete").equals("Y")) {
                        // Build Alert Message with User First Name, If Available
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String firstName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_FIRST_NAME", "");
                        // A saved first name personalizes the message; without one the generic
                        // thanks is used.
                        String alertMessage = (firstName.isEmpty() ? "Your member wash is now complete. Thank you for your visit!" : "Your member wash is now complete. Thank you for your visit, " + firstName + "!");
                        // Display Alert Informing User
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        AlertDialog ad = alertDialog.create();
                        ad.setTitle("Transaction Complete!");
                        ad.setMessage(alertMessage);
                        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Display Next View
                                displayNextView();
                            }
                        });
                        // The timer is stopped after the alert is shown so further polls do not
                        // keep hitting this branch, and the button returns to "Finished" and is
                        // enabled again.
                        ad.show();
                        // Stop Timer
                        stopStatusCheckTimer();
                        // Reset Finished Button Title and Enable Button
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Builds a GET request from saved user data, the arguments map and the app content, then
     * queues it; on success the response fills the fields, refreshes the view, may start polling
     * and saves everything for later restoring.
     */
    private void getCarWashCode(String programId, String serviceId) {

        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        // Get User Email and Location ID Parameters
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        String simpleDateFormat = "yyyy-MM-dd";
        // Only the date in yyyy-MM-dd form is sent as local time, formatted in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
        Date currentDate = new Date();
        String timestamp = sdf.format(currentDate);

        // Retrieve Bundle Parameters
        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Retrieve Member Car Wash Package Plan ID - If Applicable
        String carWashMemberCarWashPackagePlanId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        // Retrieve Vehicle Plan ID - If Applicable
        String carWashClubPaymentPlanId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID");
        // Retrieve Vehicle Plan Email Address - If Applicable
        String carWashClubPaymentLinkedAccountEmail = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");
        // Retrieve Member Car Wash Package Plan Vehicle ID - If Applicable
        final String carWashMemberCarWashPackagePlanVehicleId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID");
        // Retrieve Pre-Authorization Amount
        String carWashMemberCarWashPackagePlanPreAuthAmount = parametersMap.get("com.jalrevik.MegaWash.KEY_PRE_AUTHORIZATION_AMOUNT");

        // Retrieve Membership Discount Club ID and Order Reference IDs
        String discountClubId = parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // Only the email is URL-encoded; the other values go into the URL as they are, and an
        // entry missing from the map is written as the text null.
        String discountClubOrderReferenceId = parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        // A missing extras order reference becomes an empty string rather than null.
        String extrasOrderReferenceId = (parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null ? parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") : "");

        // The member's own email is sent unless linked accounts are enabled ("Y") and the
        // arguments carry a non-empty linked account email, which then replaces it.
        String appEmailAddress = email;
        String appLinkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        if (appLinkedAccountsEnabled.isEmpty()) {
            appLinkedAccountsEnabled = "N";
        }
        if ((appLinkedAccountsEnabled.equals("Y")) && (carWashClubPaymentLinkedAccountEmail != null) && !carWashClubPaymentLinkedAccountEmail.isEmpty()) {
            appEmailAddress = carWashClubPaymentLinkedAccountEmail;
        }

        // Define URL
        String url = "https://www.carwash-backend.example/ws/mobile/getcarwashcodemember.php" +
                "?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId +
                "&email=" + Uri.encode(appEmailAddress) +
                "&programid=" + programId +
                "&serviceid=" + serviceId +
                "&localtime=" + timestamp +
                "&planid=" + carWashMemberCarWashPackagePlanId +
                "&vehicleid=" + carWashMemberCarWashPackagePlanVehicleId +
                "&preauthamount=" + carWashMemberCarWashPackagePlanPreAuthAmount +
                "&discountclub=" + discountClubId +
                "&discountcluborderid=" + discountClubOrderReferenceId +
                "&vehicleplanid=" + carWashClubPaymentPlanId +
                "&extrasorderid=" + extrasOrderReferenceId;

        // On success, the server's error flag decides between showing its message and storing the
        // new code; any missing key throws JSONException, which is only logged, so nothing is
        // saved and the placeholder code remains.
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jsonResponse.toString() + "]");

                // Check for Non-Error Response from Server
                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");
                        final String transactionId = jsonResponse.getString("transactionId");
                        final String limitReached = jsonResponse.getString("limitReached");

                        // Update User Interface Controls
                        if (getActivity() != null) {
                            // While attached, the fields are updated and the view refreshed on the
                            // UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    sLimitReached = limitReached;
                                    // The creation time is the device clock when the response
                                    // arrives, not a time given by the server.
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            // After detach the fields are still updated so the save below stores
                            // the new code; the view is refreshed only if the context is still
                            // set.
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            sLimitReached = limitReached;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            if (context != null) {
                                refreshView();
                            }
                        }

                        // If Pre-Authorization Transaction ID Is Valid, Setup Status Check Timer
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            // Polling starts only while attached; a code received after detach
                            // keeps its transaction id in preferences, and onViewCreated restarts
                            // polling from it next time.
                            setupStatusCheckTimer();
                        }

                        // Retrieve Car Wash Program Extras Parameter
                        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // The extras are saved as the original JSON from the arguments, or as an
                        // empty string when there were none.
                        String selectedCarWashProgramExtrasJson = (parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS"));

                        // Save Wash Code View Parameters to Shared Preferences on Device Storage
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // These keys mirror the ones read in onViewCreated and cleared in
                        // resetStoredParameters, so the next visit restores this exact code.
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE", washCode);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE", barcodeValue);
                        sharedPreferencesEditor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_EXTRAS", selectedCarWashProgramExtrasJson);
                        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", carWashMemberCarWashPackagePlanVehicleId);
                        // Update Yelp and Google Review Prompt Interaction Counts, If Applicable
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // Both review prompt counters go up by one for each code received for
                            // a program whose id does not contain "vacuum"; this is a substring
                            // test, while the Finished handler compares for exact equality.
                            int yelpReviewInteractionCount = sharedPreferences.getInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            sharedPreferencesEditor.putInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (yelpReviewInteractionCount + 1));
                            int googleReviewInteractionCount = sharedPreferences.getInt("com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            sharedPreferencesEditor.putInt("com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (googleReviewInteractionCount + 1));
                        }
                        sharedPreferencesEditor.commit();
                    }
                } catch (final JSONException e) {
                    // A malformed response ends here without saving, so the next visit requests a
                    // code again.
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        // Any network or HTTP failure shows the same message, offering Cancel and Contact Support;
        // the alert is skipped when no context is available.
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };
        // A null request body makes this a GET; each request carries the app's access token
        // header.
        JsonObjectRequest httpRequest = new JsonObjectRequest(url, null, onSuccess, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Prevent Caching
        httpRequest.setShouldCache(false);
        // Disable HTTP Request Retries
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The retry policy has an initial timeout of 0 and a retry limit of -1, so a failed
        // attempt is not retried.
        httpRequest.setRetryPolicy(retryPolicy);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * Runs on the timer thread every 1.5 seconds and reads the current transaction id field for
     * each request.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        // Define Post Parameters Map
        Map<String,String> postParametersMap = new HashMap<String,String>();
        // The id is sent as a JSON body of the form {"id": transactionId}.
        postParametersMap.put("id", this.sPreAuthorizationTransactionId);

        // Define URL
        String url = "https://www.carwash-backend.example/ws/exacta/gettransactionstatus.php";

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // Process Transaction Status Update
                processTransactionStatusUpdate(jsonResponse);
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // A non-null JSON body makes this request a POST; the response goes to
        // processTransactionStatusUpdate, and errors are only logged so the next tick simply tries
        // again.
        JsonObjectRequest httpRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), onSuccess, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Prevent Caching
        httpRequest.setShouldCache(false);
        // Disable HTTP Request Retries
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // With no retries, a failed poll is dropped and the next timer tick sends a fresh request.
        httpRequest.setRetryPolicy(retryPolicy);
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");

    }

    /**
     * Fetches make, model, color and plate for the saved vehicle id and shows them either under
     * the top barcode or in the regular labels, depending on the
     * displayMemberWashCodeVehicleInfoUnderBarcode style.
     */
    private void getVehicleDetails() {

        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + sVehicleId + "]");

        // Define URL
        String url = "https://www.carwash-backend.example/ws/mobile/getvehicledetails.php?id=" + this.sVehicleId;

        // The response handler reads all five fields before touching the UI, and the label updates
        // run on the UI thread.
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {

                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + jsonResponse.toString() + "]");

                // All five keys are required; if any is missing, JSONException is logged and the
                // labels stay hidden.
                try {
                    final String sMake = jsonResponse.getString("make");
                    final String sModel = jsonResponse.getString("model");
                    final String sColor = jsonResponse.getString("color");
                    final String sLicensePlateNumber = jsonResponse.getString("licensePlateNumber");
                    final String sLicensePlateStateCode = jsonResponse.getString("licensePlateStateCode");
                    Log.i("INFO", "Make [" + sMake + "], Model [" + sModel + "], Color [" + sColor + "], License Plate Number [" + sLicensePlateNumber + "], State Code [" + sLicensePlateStateCode + "]");

                    // Update User Interface Controls
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INFO", "UI Thread Run Method");
                                String displayMemberWashCodeVehicleInfoUnderBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfoUnderBarcode");
                                // The state code is appended in parentheses when present. For
                                // example, plate "ABC123" with state "CA" gives "Plate # ABC123
                                // (CA)", and with an empty state gives "Plate # ABC123".
                                String licensePlateNumberText = "Plate # " + (sLicensePlateStateCode.isEmpty() ? sLicensePlateNumber : sLicensePlateNumber + " (" + sLicensePlateStateCode + ")");
                                // Make, model and color are joined with single spaces.
                                String makeModelColorText = sMake + " " + sModel + " " + sColor;

                                // Only "Y" uses the pair under the barcode; any other value fills
                                // the regular pair.
                                if (displayMemberWashCodeVehicleInfoUnderBarcode.equals("Y")) {
                                    licensePlateNumberUnderTopBarcode.setVisibility(View.VISIBLE);
                                    licensePlateNumberUnderTopBarcode.setText(licensePlateNumberText);
                                    vehicleMakeModelColorUnderTopBarcode.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColorUnderTopBarcode.setText(makeModelColorText);
                                } else {
                                    licensePlateNumber.setVisibility(View.VISIBLE);
                                    licensePlateNumber.setText(licensePlateNumberText);
                                    vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColor.setText(makeModelColorText);
                                }
                                // Re-runs the overlap check now that a vehicle label may be
                                // visible, which can hide the thank-you text on small screens.
                                checkSmallScreenLayout();
                            }
                        });
                    }
                } catch (final JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Like the wash code request, this is a GET with the access token header.
        JsonObjectRequest httpRequest = new JsonObjectRequest(url, null, onSuccess, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Prevent Caching
        httpRequest.setShouldCache(false);
        // No retry policy is set here, so this request keeps its default policy, unlike the two
        // requests above.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

}
