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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetWashCodeFragment extends Fragment {

    // Parameters required for the web service to get a wash code for the selected program
    String sCarWashProgramId;
    String sCarWashProgramName;
	String sCarWashServiceId;

	// Application context for the fragment
	Context context;
	
	// Contains the wash code for the selected program
	String sWashCode;

    // Contains the barcode value
    String sBarcodeValue;

    // Contains the pre-authorization transaction ID
    String sPreAuthorizationTransactionId;

    // Contains the UTC timestamp of when the wash code and barcode image were first generated
    long washCodeTimestampUTC;

    // Contains the process running the Get Transaction Status web service on a set interval
    Timer timer;

    // Contains the point of sale type
    String sPosType;

    // Contains the value for the type of barcode to use
    String sBarcodeType;

    // Contains the value for the percentage width the barcode image should take up
    String sBarcodePercentWidth;

    // Contains references to the views that display the car wash program name, wash code, and wash code timestamp
	TextView programName;
	TextView washCodeValue;
	TextView washCodeTimestamp;

    // Contains reference to the view that displays the instructions and finished button and company name text view
    TextView thankYou;
    Button finishedButton;
    TextView companyNameText;

    // Contains reference to the barcode image view in the top navigation bar
    ImageView barcodeImageViewTopScreen;

    // Contains the brightness setting when the fragment was first started
    float currentScreenBrightness;
	
	
	public CarWashFleetWashCodeFragment() {
		// Required empty public constructor
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
	}


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        // Get the car wash logo image url from app content and set on the image view in the layout
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

        // Get the text view where the program name will be displayed
        programName = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_name);

        // Set defaults for the wash code, barcode, transaction and point of sale values
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // Determine if program ID, program name and wash code information was passed via a calling activity
        Bundle arguments = getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        if ( parametersMap != null ) {
            sCarWashServiceId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");

            // A missing key falls back to the same default set above. Without this, a key absent
            // from the map would overwrite the default with null.
            sPosType = parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE") == null ? "" : parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");
            sBarcodeType = parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_TYPE") == null ? "code39" : parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersMap.get("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH");
        }

        // Get the stored wash code, program, transaction and barcode settings from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String storedWashCode = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET", "");
        String storedBarcodeValue = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_FLEET", "");
        long storedWashCodeTimestamp = sharedPreferences.getLong("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        String storedProgramId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", "");
        String storedServiceId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", "");
        String storedProgramName = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", "");
        String storedPreAuthorizationTransactionId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_TRANSACTION_ID", "");
        String storedPosType = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        String storedBarcodeType = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");
        // An empty stored wash code means no active code. Any non-empty value wins over the
        // arguments, so a saved session replaces the program, service and barcode settings that
        // were passed in.
        if ( !storedWashCode.isEmpty() ) {
            // A wash code has already been generated. Restore the wash code by calling method to refresh the view using stored wash code and program information
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedProgramId + "], Program Name [" + storedProgramName + "]");
            sWashCode = storedWashCode;
            sBarcodeValue = storedBarcodeValue;
            washCodeTimestampUTC = storedWashCodeTimestamp;
            sCarWashServiceId = storedServiceId;
            sCarWashProgramId = storedProgramId;
            sCarWashProgramName = storedProgramName;
            sPreAuthorizationTransactionId = storedPreAuthorizationTransactionId;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth = storedBarcodePercentWidth;

            // Polling resumes for a restored time-charge session so the completion dialog can
            // still appear after the screen is recreated.
            if ( !sPreAuthorizationTransactionId.isEmpty() ) {
                // Start running the timer to try the get the transaction status
                setupStatusCheckTimer();
            }
        }

        // Get the reference to the text view displaying the thank you for visiting text
        thankYou = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);

        // Get reference to where the wash code value and timestamp will be displayed
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_fleet_wash_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);

        // Get the reference to the image view in the top navigation bar and determine if the barcode image should be displayed
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);
        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int visibility;
        // Only the exact value "Y" shows the top barcode. An empty string or any other value hides
        // it.
        if ( sDisplayWashBarcode.isEmpty() || !sDisplayWashBarcode.equals("Y") ) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        // Set the visibility based on whether or not the barcode display style is enabled
        barcodeImageViewTopScreen.setVisibility(visibility);

        // Determine if the time charge fleet instructions should be displayed
        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);
        if ( ( parametersMap != null ) && ( parametersMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE").equals("Y") ) ) {
            instructions.setText("Please have the cashier scan this code");
        }

        // Determine if any different instructions for different point of sale types should be displayed
        if ( !sPosType.isEmpty() && "drb".equals(sPosType) ) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if ( !sPosType.isEmpty() && "ics".equals(sPosType) ) {
            // Get the custom instructions from app content styles
            String instructionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            if ( instructionsText.isEmpty() ) {
                instructionsText = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            }
            // Display the custom instructions or default value
            instructions.setText(instructionsText);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if ( !sPosType.isEmpty() && "washify".equals(sPosType) ) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if ( !sPosType.isEmpty() && "unitec".equals(sPosType) ) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if ( !sPosType.isEmpty() && "hamilton".equals(sPosType) ) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        // Determine if the company name value exists in app content
        String sCompanyNameText = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("companyName");
        String companyNameTextToDisplay;
        companyNameText = (TextView) view.findViewById(R.id.text_car_wash_fleet_company_name);
        if ( sCompanyNameText.isEmpty() ) {
            companyNameTextToDisplay = "Fleet Account";
        } else {
            companyNameTextToDisplay = "Fleet Account" + " (" + sCompanyNameText + ")";
        }
        companyNameText.setText(companyNameTextToDisplay);

        // Get reference to the Finished Button and add an onClick listener to the button
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_fleet_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");

                // Play the button click sound effect
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Reset the stored car wash program and wash code value, and return to Fleet Check In View if this is a vacuum program
                if ( sCarWashProgramId.equals("vacuum") ) {
                    resetStoredParameters();
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                } else {
                    // Confirm with the user that the wash is finished and the code has been used
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    String signOutTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    if ( signOutTitle.isEmpty() ) {
                        signOutTitle = "Finished Your Wash?";
                    }
                    String signOutMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");;
                    if ( signOutMessage.isEmpty() ) {
                        signOutMessage = "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.";
                    }
                    alertDialog.setTitle(signOutTitle);
                    alertDialog.setMessage(signOutMessage);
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
            }
        });

        // Update the view with the values based on launching fragment or stored values
        refreshView();
        // A new code is requested only when none was restored. refreshView runs first, so the
        // "....." placeholder shows while the request is in flight.
        if ( storedWashCode.isEmpty() ) {
            // Invoke the get car wash code for fleet web service
            getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
        }

        // Set the custom style properties on the fragment's content views
        TextView thankYou = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        if ( !carWashMembershipTextColor.isEmpty() && ( carWashMembershipTextColor.indexOf("rgb") >= 0 ) ) {
            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            thankYou.setTextColor(textColor);
            programName.setTextColor(textColor);
            instructionsText.setTextColor(textColor);
            washCodeValue.setTextColor(textColor);
        }

        // Get color values for the buttonEnabledBackgroundColorTopLeft and buttonEnabledBackgroundColorBottomRight custom styles
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        boolean hasTopLeftGradientColor, hasBottomRightGradientColor;
        // A gradient is used only when both corner colours contain "rgb". Otherwise the single
        // button colour is tried, and if that is also missing the layout's own background stays.
        if ( ( buttonEnabledBackgroundColorTopLeft == null ) || ( "null".equals(buttonEnabledBackgroundColorTopLeft) ) || ( buttonEnabledBackgroundColorTopLeft.isEmpty() ) || ( buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0 ) ) {
            hasTopLeftGradientColor = false;
        } else {
            hasTopLeftGradientColor = true;
        }
        if ( ( buttonEnabledBackgroundColorBottomRight == null ) || ( "null".equals(buttonEnabledBackgroundColorBottomRight) ) || ( buttonEnabledBackgroundColorBottomRight.isEmpty() ) || ( buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0 ) ) {
            hasBottomRightGradientColor = false;
        } else {
            hasBottomRightGradientColor = true;
        }
        if ( ( hasTopLeftGradientColor ) && ( hasBottomRightGradientColor ) ) {
            // Apply the gradient background to the finished button
            int startColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int endColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
            int[] colors = {startColor, endColor};
            GradientDrawable orientedGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            orientedGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            orientedGradient.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(orientedGradient);
        } else {
            if ( ( !carWashMembershipButtonColor.isEmpty() ) && ( carWashMembershipButtonColor.indexOf("rgb") >= 0 ) ) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);
                finishedButton.setBackground(gradientDrawable);
            }
        }

        // Load and configure optional animations
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        carWashLogoImageView.startAnimation(slideInTopFadeIn);
        thankYou.startAnimation(slideInLeftFadeIn);
        programName.startAnimation(slideInLeftFadeIn);
        instructionsText.startAnimation(slideInLeftFadeIn);
        finishedButton.startAnimation(slideInBottomFadeIn);

        // Set the font properties on the finished button, if custom font properties are being used
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // Add a global layout listener to the content container that hides the thank you and company name text views if the
        // wash code overlaps the company name text, and then remove the global layout listener
        final RelativeLayout buttonContainer = (RelativeLayout) view.findViewById(R.id.container_car_wash_fleet_wash_code);
        // Positions are only valid after the first layout pass. The listener removes itself after
        // one check, so the text views are not re-evaluated on every later layout.
        buttonContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                buttonContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");
        super.onStart();

        // Get the current screen brightness level and store into the instance variable
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layoutParams.screenBrightness;

        // Determine if the barcode image should be displayed and increase brightness setting to maximum level is barcode image is being displayed
        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if ( !sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") ) {
            // 1 is full brightness, applied only while the barcode is shown, which helps scanners
            // read the screen.
            layoutParams.screenBrightness = 1;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }


    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");
        super.onStop();

        // Reset the screen brightness value back to the value when the fragment was first started
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // This restores the value saved in onStart, so leaving the screen does not keep the
        // brightness forced to full.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }
	
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");
		super.onDetach();

		// context is cleared on detach. displayWashCodeErrorAlert therefore falls back to the
		// activity, or shows nothing when there is none, when a late error arrives.
		context = null;

        // Stop the timer running the Get Transaction Status method
        stopStatusCheckTimer();
	}
	
	
	private void refreshView() {
		// Set the values ot the program name and wash code value views based on the current instance variable values
        Log.i("INFO", "Refresh View...");
		programName.setText(sCarWashProgramName);
		washCodeValue.setText(sWashCode);

        // Determine if the barcode image should be displayed
        String sDisplayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if ( !sDisplayWashBarcode.isEmpty() && sDisplayWashBarcode.equals("Y") ) {
            // Determine if the barcode value has been set
            if ( !sBarcodeValue.isEmpty() ) {
                // Get the string URL for the barcode image
                try {
                    // The barcode value is URL-encoded so characters such as spaces or '&' cannot
                    // split the query string. sBarcodeType is appended as it stands.
                    String sBarcodeImageUrl = "https://www.washcodes.example/lib/barcode/barcode.php?text=" + URLEncoder.encode(sBarcodeValue, "UTF-8") + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";

                    // QR codes use a different endpoint that takes the raw value and the app ID.
                    // The encoded URL built above is used only for the linear barcode types.
                    if ( sBarcodeType.equals("qrcode") ) {
                        sBarcodeImageUrl = "https://www.washcodes.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
                    }

                    Log.i("INFO", "Barcode Image URL [" + sBarcodeImageUrl + "]");

                    // Load the barcode image
                    Picasso.with(context).load(sBarcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Barcode Image Load Callback Success");

                            // Only widths below 0.9 resize the image. At 0.5 on a 1080 px wide
                            // window the image becomes 540 px wide. A QR code also gets 540 px
                            // height to stay square. A value that does not parse as a number
                            // throws here, inside the image callback.
                            if ( ( getActivity() != null ) && ( Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9") ) ) {

                                // Adjust the width and height of the image based on barcode percent width
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                int dpWidth = displayMetrics.widthPixels;
                                int calculatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * dpWidth);

                                Log.i("INFO", "Barcode Image... Window Width [" + dpWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + calculatedWidth + "]");

                                // Set the new width and height based on the calculated width
                                barcodeImageViewTopScreen.getLayoutParams().width = calculatedWidth;
                                if ( sBarcodeType.equals("qrcode") ) {
                                    barcodeImageViewTopScreen.getLayoutParams().height = calculatedWidth;
                                }
                                barcodeImageViewTopScreen.requestLayout();

                            }


                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Barcode Image Load Callback Error");
                        }
                    });
                } catch ( Exception ex ) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                }
            }
        }

        Log.i("INFO", "Display Barcode [" + sDisplayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");

		// If a pre-authorization transaction ID has been generated, update text displayed in the Finished Button and disable button
        boolean finishButtonEnabled = true;
		// A non-empty transaction ID means the fleet account is being charged by time. The button
		// stays disabled until processTransactionStatusUpdate sees transactionComplete "Y" and
		// enables it again.
		if ( !sPreAuthorizationTransactionId.isEmpty() ) {
		    // Set the text on the finished button and disable it based on time charge string
            HashMap<String, String> dataMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if ( ( dataMap != null ) && ( dataMap.get("com.jalrevik.MegaWash.KEY_TIME_CHARGE").equals("Y") ) ) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
            finishButtonEnabled = false;
        }
        finishedButton.setEnabled(finishButtonEnabled);

        // A timestamp of 0 means no code has been generated yet: it is the default and the value
        // resetStoredParameters writes. In that case the "Created on" line stays hidden and the
        // age check is skipped.
        if ( washCodeTimestampUTC > 0 ) {
            // Display the timestamp when the wash code was originally geneerated
            washCodeTimestamp.setVisibility(View.VISIBLE);
            SimpleDateFormat timestampFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String dateString = timestampFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + dateString);

            // Check if the fleet wash code has expired by seeing if it is more than 6 hours old
            double currentTimestamp = System.currentTimeMillis();
            // 21600000 ms is 6 h × 60 min × 60 s × 1000 ms, so a code stamped at 09:00 raises this
            // alert on any refresh after 15:00. The alert only warns; it never clears the stored
            // code.
            if ( currentTimestamp > ( washCodeTimestampUTC + 21600000 ) ) {
                // Display an alert explaining this code was generated more than six hours ago and ignore if it is being used or try to get a new code
                AlertDialog setupAlert = new AlertDialog.Builder(context).create();
                setupAlert.setTitle("Old Wash Code Alert");
                setupAlert.setMessage("The wash code displayed on this screen was generated on " + dateString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                setupAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                setupAlert.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestamp + "]");
        } else {
            // Hide the wash code timestamp display
            washCodeTimestamp.setVisibility(View.GONE);
        }
	}


    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        // Determine if the layout is larger than the view
        int companyNameTextViewTopPosition = companyNameText.getTop();
        int washCodeValueBottomPosition = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Company Name Text Top Y [" + companyNameTextViewTopPosition + "], Wash Code Bottom Y [" + washCodeValueBottomPosition + "]");
        // The views are hidden only when the wash code's bottom edge runs past the top of the
        // company name while the name is visible. This frees room for the Finished button on short
        // screens.
        if ( ( washCodeValueBottomPosition > companyNameTextViewTopPosition ) && ( companyNameText.getVisibility() == View.VISIBLE ) ) {
            // Hide the thank you and company name text views if needed to see the finished button
            thankYou.setVisibility(View.GONE);
            companyNameText.setVisibility(View.GONE);
        }
    }


	/**
	 * This clears every key that onViewCreated restores, so the next visit starts a new code
	 * request. Barcode type and width are written as empty strings, not as their "code39" and
	 * "0.9" defaults.
	 */
	private void resetStoredParameters() {
		Log.i("INFO", "Reset Stored Parameters");
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_FLEET", "");
        editor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
		editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", "");
		editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", "");
		editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.jalrevik.MegaWash.KEY_TRANSACTION_ID", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");

		// commit writes synchronously. The cleared state is therefore on disk before the check-in
		// fragment is shown.
		editor.commit();
	}


    /**
     * This picks whichever context is still available, because the request can fail after the
     * fragment has detached.
     */
    private void displayWashCodeErrorAlert(String message) {
        Log.i("INFO", "Display Wash Code Error Alert [" + message + "]");
        Context contextToUse;
        if ( context == null ) {
            if ( getActivity() == null ) {
                // No window is left to show a dialog on
                return;
            } else {
                contextToUse = getActivity();
            }
        } else {
            contextToUse = context;
        }

        // Let the user cancel back to the check in view or contact support
        AlertDialog alertDialog = new AlertDialog.Builder(contextToUse).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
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
        // Determine if the user should contact support by email or phone number
        String sContactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + sContactMethod + "]");
        if ( !sContactMethod.isEmpty() && sContactMethod.equals("email") ) {
            // Get the support email address from the application content
            String sSupportEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

            // Create an intent to send an email
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { sSupportEmailAddress } );

            String emailBody = "";
            // The blank lines leave room for the user's message above the device details.
            emailBody = emailBody.concat("\n\n\n\n\n\n\n\n\n\n\n\n");
            emailBody = emailBody.concat("-------------------------------------\n");
            emailBody = emailBody.concat("To help us debug issues:\n");
            emailBody = emailBody.concat(Build.MANUFACTURER + " ");
            emailBody = emailBody.concat(Build.MODEL + ", ");
            emailBody = emailBody.concat("Android OS " + Build.VERSION.RELEASE + ", ");
            emailBody = emailBody.concat("v1.1");

            intent.putExtra(Intent.EXTRA_TEXT, emailBody);

            // Launch the email intent
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
            // Get the contact us telephone number from the application content
            String sSupportPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

            // Create an intent to call the support telephone number
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in. The user still has to
            // place the call.
            intent.setData(Uri.parse("tel:" + sSupportPhoneNumber));
            startActivity(intent);
        }
    }


    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if ( timer == null ) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                // This runs on the Timer's background thread. processTransactionStatusUpdate
                // therefore posts its view changes to the UI thread.
                public void run() {
                    getTransactionStatus();
                }
            };
            // The status is polled every 1500 ms, with the first poll 1500 ms after scheduling.
            // The null check keeps a second call from starting a second Timer while one is
            // running.
            timer.schedule(timerTask, 1500, 1500);
        }
    }


    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if ( timer != null ) {
            // A cancelled Timer cannot be rescheduled. Setting the field to null lets
            // setupStatusCheckTimer create a fresh one later.
            timer.cancel();
            timer = null;
        }
    }


    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        // A poll can come back after the fragment has detached. With no activity the response is
        // dropped, and no dialog is shown on a dead window.
        if ( getActivity() != null ) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    String transactionComplete = jsonResponse.optString("transactionComplete");
                    if ( transactionComplete.equals("Y") ) {
                        // Display the final transaction amount on the screen
                        String totalAmount = jsonResponse.optString("totalAmount");
                        String message = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount + " for your total wash time. Thank you for your visit!";

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alertDialog.show();

                        // Stop the status check method timer
                        stopStatusCheckTimer();

                        // Enable the Finished Button
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }


    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        resetStoredParameters();
        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
    }


    /**
     * This requests a new wash code. On success it stores the session and starts status polling
     * when a transaction ID comes back. On failure it shows the error alert with the option to
     * contact support.
     */
    private void getCarWashCodeFleet(final String sProgramId, final String sServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + sProgramId + "], Service ID [" + sServiceId + "]");

        // Get the saved email address and location ID from the shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // Get the current date string
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTimeString = dateFormat.format(new Date());

        // Build the request URL
        String preAuthAmount = "";
        HashMap<String, String> dataMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if ( ( dataMap != null ) && ( dataMap.get("com.jalrevik.MegaWash.KEY_PRE_AUTHORIZATION_AMOUNT") != null ) ) {
            preAuthAmount = dataMap.get("com.jalrevik.MegaWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        }
        String requestUrl = "https://www.washcodes.example/ws/mobile/getcarwashcodefleet.php" +
                "?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmail) +
                "&programid=" + sProgramId + "&serviceid=" + sServiceId +
                "&localtime=" + sLocalTimeString + "&preauthamount=" + preAuthAmount;

        // Create the response listener
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + response.toString() + "]");
                try {
                    // getBoolean and getString throw if a key is missing. The catch below then
                    // only logs, and no alert is shown to the user.
                    boolean error = response.getBoolean("error");
                    if ( error ) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        final String transactionId = response.getString("transactionId");

                        // Update the user interface with the generated wash code
                        if ( getActivity() != null ) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Transaction ID [" + transactionId + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // This is read after the branch above. When the update was posted, the
                        // field may not be assigned yet at this point.
                        if ( !sPreAuthorizationTransactionId.isEmpty() && getActivity() != null ) {
                            // Start running the timer to try the get the transaction status
                            setupStatusCheckTimer();
                        }

                        // Store the generated wash code, barcode value, wash code update timestamp, program ID, and program name in the shared preferences
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET", washCode);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_BARCODE_FLEET", barcodeValue);
                        // This saves the timestamp set when the code arrived. It is the same value
                        // the six-hour age check in refreshView reads later.
                        editor.putLong("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.jalrevik.MegaWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        // Vacuum programs are not counted toward the review prompts. contains is
                        // used here, while the Finished button compares the program ID with
                        // equals.
                        if ( !sCarWashProgramId.contains("vacuum") ) {
                            // Increment the stored review prompt interaction counts by one
                            int yelpViewInteractionCount = sharedPreferences.getInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpViewInteractionCount + 1);
                            int googleViewInteractionCount = sharedPreferences.getInt("com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleViewInteractionCount + 1);
                        }

                        editor.commit();
                    }
                } catch (JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                }
            }
        };

        // Create the error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // Create the Get Car Wash Code request
        JsonObjectRequest getCarWashCodeRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null, listener, errorListener) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers= new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off, so every poll and code request reaches the server rather than returning
        // a stale response.
        getCarWashCodeRequest.setShouldCache(false);
        getCarWashCodeRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(getCarWashCodeRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");
    }


    /**
     * This makes one status poll for the current transaction ID, sent as a JSON body {"id": ...}.
     * Errors are only logged, and the next timer tick simply tries again.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("id", sPreAuthorizationTransactionId);

        // Create the response listener
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);
            }
        };

        // Create the error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Create the Get Transaction Status request
        String requestUrl = "https://www.washcodes.example/ws/exacta/gettransactionstatus.php";
        JsonObjectRequest getTransactionStatusRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, new JSONObject(postParameters), listener, errorListener) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers= new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        getTransactionStatusRequest.setShouldCache(false);
        getTransactionStatusRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(getTransactionStatusRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
	
}
