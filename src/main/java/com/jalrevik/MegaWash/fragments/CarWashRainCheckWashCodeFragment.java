/*
 * Shows the wash code for a rain check, along with its barcode, creation time and instructions for
 * the point-of-sale type. onViewCreated reads the rain-check id, program name, POS type, barcode
 * type and width fraction from the arguments map. A wash code already saved in shared preferences
 * replaces all of those values and stops the network fetch. Otherwise getCarWashCodeRainCheck asks
 * the web service for a code, puts it in the fields, calls refreshView to fill the views, and
 * saves every field so a later visit shows the same code. onStart raises screen brightness while
 * barcodes are shown and onStop puts it back. Confirming the Finished button clears the saved
 * values through resetStoredParameters, then switches back to the rain-check fragment.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashRainCheckWashCodeFragment extends Fragment {

    /**
     * Set by either onAttach overload and set to null in onDetach. The dialogs, Picasso loads and
     * animations in this class read it, so it is null whenever the fragment is detached.
     */
    Context context;

    TextView programName;

    TextView thankYou;

    TextView washCodeValue;

    TextView washCodeTimestamp;

    Button finishedButton;

    ImageView barcodeImageViewTopScreen;

    /**
     * Text shown in the wash code view. It starts as five dots and keeps them until a fetch
     * succeeds or a stored code is restored.
     */
    String sWashCode;

    String sBarcodeValue;

    /**
     * Epoch milliseconds at which the code was received. The value 0 means unknown, and
     * refreshView then hides the creation line.
     */
    long washCodeTimestampUTC;

    String sCarWashProgramName;

    String sRainCheckWashId;

    String sPosType;

    /**
     * Sent as the codetype parameter of the barcode image URL. The value qrcode switches
     * refreshView to a different image URL and makes the resized image square.
     */
    String sBarcodeType;

    /**
     * Fraction of the window width, kept as a string and parsed with Double.valueOf in the image
     * callback. Values of 0.9 or more leave the layout's width untouched.
     */
    String sBarcodePercentWidth;

    /**
     * Window brightness captured in onStart, so onStop can restore what was there before this
     * screen raised it.
     */
    float currentScreenBrightness;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call this Activity overload instead of the Context one. Both
     * overloads route to onAttachToContext, so context is set whichever one runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreateView...");
        // Inflated without attaching to the container. Each view is looked up and wired in
        // onViewCreated.
        View view = inflater.inflate(R.layout.fragment_car_wash_rain_check_wash_code, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onViewCreated...");

        String sImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_app_logo);
        Picasso.with(context).load(sImageUrl).into(imageView);

        programName = (TextView) view.findViewById(R.id.text_car_wash_rain_check_program_name);
        // Defaults for the case where neither the arguments nor the preferences supply a value.
        // The dots stay visible until a code arrives.
        sWashCode = ".....";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0l;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // getArguments must be non-null here. A missing map, or a missing key, just leaves the
        // defaults set above. The optional keys each fall back to the same defaults.
        HashMap<String, Object> parameters = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parameters != null) {
            sRainCheckWashId = (String) parameters.get("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_ID");
            sCarWashProgramName = (String) parameters.get("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME");
            sPosType = (parameters.get("com.jalrevik.MegaWash.KEY_RAIN_CHECK_POS_TYPE") == null) ? "" : (String) parameters.get("com.jalrevik.MegaWash.KEY_RAIN_CHECK_POS_TYPE");
            sBarcodeType = (parameters.get("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_TYPE") == null) ? "code39" : (String) parameters.get("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_TYPE");
            sBarcodePercentWidth = (parameters.get("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH") == null) ? "0.9" : (String) parameters.get("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH");
        }
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sWashCodeStored = preferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_RAIN_CHECK", "");
        String sWashBarcodeStored = preferences.getString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_RAIN_CHECK", "");
        long longWashCodeTimestampStored = preferences.getLong("com.jalrevik.MegaWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0L);
        String sRainCheckWashIdStored = preferences.getString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_ID", "");
        String sCarWashProgramStored = preferences.getString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
        String sPosTypeStored = preferences.getString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_POS_TYPE", "");
        String sBarcodeTypeStored = preferences.getString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_TYPE", "code39");
        String sBarcodePercentWidthStored = preferences.getString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.9");
        // A non-empty stored code means an earlier fetch succeeded and Finished was never
        // confirmed. Every stored field then overrides the arguments, including the rain-check id,
        // so the screen reproduces the earlier code instead of the one the caller passed.
        if (!sWashCodeStored.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sWashCodeStored + "], Rain Check Wash ID [" + sRainCheckWashIdStored + "], Program Name [" + sCarWashProgramStored + "]");
            sWashCode = sWashCodeStored;
            sBarcodeValue = sWashBarcodeStored;
            washCodeTimestampUTC = longWashCodeTimestampStored;
            sRainCheckWashId = sRainCheckWashIdStored;
            sCarWashProgramName = sCarWashProgramStored;
            sPosType = sPosTypeStored;
            sBarcodeType = sBarcodeTypeStored;
            sBarcodePercentWidth = sBarcodePercentWidthStored;
        }

        thankYou = (TextView) view.findViewById(R.id.text_car_wash_rain_check_thank_you);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_rain_check_wash_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_rain_check_wash_code_timestamp);
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_barcode_top_screen);

        // Only the exact value Y shows the barcode. The same flag is read again in onStart and in
        // refreshView.
        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int visibility = View.GONE;
        if ((!sDisplayWashBarcode.isEmpty()) && (sDisplayWashBarcode.equals("Y"))) {
            visibility = View.VISIBLE;
        }
        barcodeImageViewTopScreen.setVisibility(visibility);

        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_rain_check_instructions);
        // Each recognised POS type sets its own instruction text and a code text size from
        // getPixelValueFromDpValue(30). An empty or unrecognised type keeps the layout's own text
        // and size.
        if ((!sPosType.isEmpty()) && ("drb".equals(sPosType))) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("ics".equals(sPosType))) {
            String sWashCodeInstructionsIcs = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            // An empty configured string falls back to the built-in ICS instructions.
            sWashCodeInstructionsIcs = (sWashCodeInstructionsIcs.isEmpty()) ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : sWashCodeInstructionsIcs;
            instructions.setText(sWashCodeInstructionsIcs);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("washify".equals(sPosType))) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("unitec".equals(sPosType))) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }
        else if ((!sPosType.isEmpty()) && ("hamilton".equals(sPosType))) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        finishedButton = (Button) view.findViewById(R.id.button_car_wash_rain_check_finished);
        // Only the Yes button of the confirmation dialog clears the stored code and leaves this
        // screen. No just dismisses the dialog, and the code stays saved for the next visit.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                // An empty configured title or message falls back to the built-in text.
                String sTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                sTitle = (sTitle.isEmpty()) ? "Finished Your Wash?" : sTitle;

                String sMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                sMessage = (sMessage.isEmpty()) ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : sMessage;

                alertDialog.setTitle(sTitle);
                alertDialog.setMessage(sMessage);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
                alertDialog.show();
            }
        });

        // Runs before any fetch so that restored values, or the placeholder dots, appear straight
        // away.
        refreshView();

        // A restored code is never refreshed from the server. A new code is requested only when
        // nothing was stored.
        if (sWashCodeStored.isEmpty()) {
            getCarWashCodeRainCheck(sRainCheckWashId);
        }


        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_rain_check_thank_you);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_rain_check_instructions);


        String sButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String sCarWashPackageButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // The gradient needs both corner colours to be present, to differ from the literal string
        // null and to contain rgb. For example, a top-left of rgb(10,20,30) with an empty
        // bottom-right turns the gradient off and falls through to the single-colour branch.
        boolean bButtonGradientEnabled = ((sButtonEnabledBackgroundColorTopLeft != null) && (!"null".equals(sButtonEnabledBackgroundColorTopLeft)) && (!sButtonEnabledBackgroundColorTopLeft.isEmpty()) && (sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0)) ? true : false;
        bButtonGradientEnabled = ((bButtonGradientEnabled) && (sButtonEnabledBackgroundColorBottomRight != null) && (!"null".equals(sButtonEnabledBackgroundColorBottomRight)) && (!sButtonEnabledBackgroundColorBottomRight.isEmpty()) && (sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0)) ? true : false;


        if ((bButtonGradientEnabled)) {
            int[] colors = {AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        }
        else if ((!sCarWashPackageButtonColor.isEmpty()) && (sCarWashPackageButtonColor.indexOf("rgb") >= 0)) {
            int color = AppManager.getInstance().getColorWithRGB(sCarWashPackageButtonColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(color);
            finishedButton.setBackground(gradientDrawable);
        }

        // Three animations are loaded. The left one is shared by three views so they slide in
        // together.
        Animation slideInAnimationFadeInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInAnimationFadeInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        Animation slideInAnimationFadeInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        imageView.startAnimation(slideInAnimationFadeInTop);
        thankYouTextView.startAnimation(slideInAnimationFadeInLeft);
        programName.startAnimation(slideInAnimationFadeInLeft);
        instructionsTextView.startAnimation(slideInAnimationFadeInLeft);
        finishedButton.startAnimation(slideInAnimationFadeInBottom);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStart...");
        super.onStart();

        // The current brightness is saved even when no barcode is shown, so onStop restores the
        // value seen here.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layoutParams.screenBrightness;

        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if ((!sDisplayWashBarcode.isEmpty()) && (sDisplayWashBarcode.equals("Y"))) {
            // set the brightness of the screen to max
            layoutParams.screenBrightness = 1;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStop...");
        super.onStop();

        // set the brightness of the screen back to original levels
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onDetach...");
        super.onDetach();
        // With context null, later network callbacks fall back to getActivity, as
        // displayWashCodeErrorAlert does.
        context = null;
    }

    /**
     * Pushes the current fields into the views. It is called from onViewCreated and again after a
     * successful fetch. A fetch sets the timestamp to the current time, so the old-code alert can
     * only come from a restored timestamp.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);

        washCodeValue.setText(sWashCode);

        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // An image is requested only when displayWashBarcode is Y and a barcode value exists. The
        // placeholder-dots state has an empty value and loads nothing.
        if ((!sDisplayWashBarcode.isEmpty()) && (sDisplayWashBarcode.equals("Y")) && (!sBarcodeValue.isEmpty())) {
            try {
                // The barcode endpoint receives the URL-encoded value. The QR URL below appends
                // sBarcodeValue as it is.
                String sBarcodeFinal = URLEncoder.encode(sBarcodeValue, "UTF-8");
                String sImageUrl = "https://www.appservice.example/lib/barcode/barcode.php?text=" + sBarcodeFinal + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
                if (sBarcodeType.equals("qrcode")) {
                    sImageUrl = "https://www.appservice.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                }
                Log.i("INFO", "Barcode Image URL [" + sImageUrl + "]");
                // Picasso shows the loading drawable until the image arrives. The callback runs
                // later, possibly after the fragment has been detached, which is why it checks
                // getActivity.
                Picasso.with(context).load(sImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Barcode Image Load Callback Success");
                        // Only fractions below 0.9 resize the view. For example, 0.5 on a
                        // 1080-pixel window gives a width of 540, and a QR code also gets a height
                        // of 540 so it stays square. The fraction must parse as a number.
                        if ((getActivity() != null) && (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9"))) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int windowWidth = metrics.widthPixels;
                            int finalWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);
                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + finalWidth + "]");
                            barcodeImageViewTopScreen.getLayoutParams().width = finalWidth;
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = finalWidth;
                            }
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }
                    @Override
                    public void onError() {
                        Log.i("INFO", "Barcode Image Load Callback Error");
                    }
                });
            } catch (Exception e) {
                // An exception while building the URL or starting the load is only logged, and the
                // barcode view is left as it was.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        Log.i("INFO", "Display Barcode [" + sDisplayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // A zero timestamp, as when no code has been received yet, hides the creation line.
        if (washCodeTimestampUTC > 0l) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // SimpleDateFormat uses the device's default time zone and locale. The epoch value
            // shows as local day, short month name and year, then 12-hour time with an AM/PM
            // marker.
            DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String sLocalDateTime = dateFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + sLocalDateTime);
            double dCurrentTimeMillis = System.currentTimeMillis();
            // warn when the wash code is older than six hours
            if (dCurrentTimeMillis > (washCodeTimestampUTC + 21600000l)) {
                // The alert only warns. The code stays on screen, and leaving is up to the user
                // through Finished.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + sLocalDateTime + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + dCurrentTimeMillis + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Blanks every preference key that onViewCreated restores, and the empty wash code makes the
     * next visit fetch again. The blank barcode type and width are only read back alongside a
     * non-empty stored code. commit writes synchronously, before displayNextView switches
     * fragments.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_RAIN_CHECK", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_RAIN_CHECK", "");
        editor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0l);
        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_ID", "");
        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_POS_TYPE", "");
        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_TYPE", "");
        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "");
        editor.commit();
    }

    private void displayWashCodeErrorAlert(final String sMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + sMessage + "]");
        // The fragment's context is cleared in onDetach, so the alert falls back to the activity.
        // A late network callback after the fragment has left its activity shows no dialog.
        if (getActivity() == null) {
            return;
        }
        // Prefers the attached context, falling back to the activity once onDetach has cleared it.
        Context alertContext = (context == null) ? getActivity() : context;
        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(sMessage);
        // Cancel returns to the rain-check fragment. Contact Support opens email or the dialer,
        // and this screen is left showing the dots.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() != null) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alertDialog.show();
    }

    private void contactSupport() {
        // Only the exact method email opens a send chooser. Any other value, including empty,
        // opens the dialer with the configured phone number.
        String sContactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + sContactUsMethod + "]");
        if ((!sContactUsMethod.isEmpty()) && (sContactUsMethod.equals("email"))) {
            String sEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sEmailAddress });
            String sBody = "";
            // The body is a run of blank lines followed by a footer giving manufacturer, model and
            // OS release.
            sBody += "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n";
            sBody += Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.1";
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
            startActivity(Intent.createChooser(intent, "Send Email"));
        }
        else {
            String sPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in. It does not place the
            // call.
            intent.setData(Uri.parse("tel:" + sPhoneNumber));
            startActivity(intent);
        }
    }

    private void displayNextView() {
        // Clears stored values before switching so the rain-check flow starts fresh. The cast to
        // TabsActivity needs the fragment to still be attached when this runs.
        Log.i("INFO", "Display Next View");
        resetStoredParameters();
        ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
    }

    /**
     * Sends a GET, because the request body is null, carrying the app id, the location id and user
     * email from preferences, and the rain-check id. Each user value goes through Uri.encode. The
     * access token travels in a header, not the URL.
     */
    private void getCarWashCodeRainCheck(final String sRainCheckWashId) {
        Log.i("INFO", "Get Car Wash Code Rain Check... Rain Check Wash ID [" + sRainCheckWashId + "]");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = preferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = preferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        String url = "https://www.appservice.example/ws/mobile/getcarwashcoderaincheck.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&raincheckwashid=" + Uri.encode(sRainCheckWashId);
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Rain Check) = [" + response.toString() + "]");
                try {
                    // If error, washCode or barcodeValue is missing, JSONException is thrown and
                    // the catch below only logs it. The screen then keeps its dots and nothing is
                    // stored.
                    boolean bError = response.getBoolean("error");
                    if (bError) {
                        // A service-reported error shows the server's own message, unlike the
                        // network failure path.
                        final String sErrorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(sErrorMessage);
                    }
                    else {
                        final String sWashCode = response.getString("washCode");
                        final String sBarcodeValue = response.getString("barcodeValue");

                        // Volley delivers responses on the main thread by default, and
                        // runOnUiThread runs at once when called there. The fields, including the
                        // timestamp saved below, are therefore set before the preference write.
                        // Without an activity, the fields are set and refreshView runs directly.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + sWashCode + "], Barcode Value [" + sBarcodeValue + "]");
                                    CarWashRainCheckWashCodeFragment.this.sWashCode = sWashCode;
                                    CarWashRainCheckWashCodeFragment.this.sBarcodeValue = sBarcodeValue;
                                    CarWashRainCheckWashCodeFragment.this.washCodeTimestampUTC = System.currentTimeMillis();
                                    CarWashRainCheckWashCodeFragment.this.refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + sWashCode + "], Barcode Value [" + sBarcodeValue + "]");
                            CarWashRainCheckWashCodeFragment.this.sWashCode = sWashCode;
                            CarWashRainCheckWashCodeFragment.this.sBarcodeValue = sBarcodeValue;
                            CarWashRainCheckWashCodeFragment.this.washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // store successful response values on local device
                        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_RAIN_CHECK", sWashCode);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_RAIN_CHECK", sBarcodeValue);
                        editor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", CarWashRainCheckWashCodeFragment.this.washCodeTimestampUTC);
                        // sRainCheckWashId here is the method parameter. The other saved values
                        // come from the fields as onViewCreated left them.
                        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_ID", sRainCheckWashId);
                        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", sCarWashProgramName);
                        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_POS_TYPE", sPosType);
                        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.jalrevik.MegaWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        // Once this is written, a later onViewCreated restores this code instead
                        // of fetching a new one.
                        editor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };
        // Any network or HTTP failure shows one generic message, and nothing is stored, so the
        // next visit fetches again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Rain Check)... Error Message [" + error.getMessage() + "]");

                String sErrorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(sErrorMessage);
            }
        };
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The access token from AppManager is added as a request header on every attempt.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // With caching off, each fetch reaches the server. A maximum retry count of -1 means
        // Volley makes no retry, so one failure goes straight to errorListener.
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

}
