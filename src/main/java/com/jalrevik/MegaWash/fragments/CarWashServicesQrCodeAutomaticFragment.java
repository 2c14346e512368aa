/*
 * Shows the confirmation screen after a purchase at an automatic wash station, saves the order
 * details to shared preferences and controls a button that opens the QR code scan screen.
 * onViewCreated reads a parameter map from the fragment arguments, writes the order values, fills
 * in the logo and program name, and starts the entry animations. The shared
 * scanQrCodeButtonEnabled flag is set at once only when no order reference was stored before;
 * otherwise getCarWashPosType posts a request and its success callback sets the flag. refreshView
 * turns the flag into the button's enabled state and background, and needs scanQrCodeButton to be
 * assigned first.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared in onDetach; Picasso, the animation loader and the
     * failure toast all depend on it, and the toast checks it for null first.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Stays false until onViewCreated finds no stored order reference or the POS type request
     * succeeds.
     */
    private boolean scanQrCodeButtonEnabled = false;
    private Button scanQrCodeButton;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both attach overloads lead into onAttachToContext, so context is set whichever one the
     * platform calls; if both run, the field is simply given the same object again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        /**************************************************************************************
        //
        //  Retrieve the parameters that we passed from the last screen.
        //
        /**************************************************************************************/

        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Each value is cast to String; a missing key gives null.
        String orderReferenceId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID");
        String selectedProgramId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
        String posType = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");

        Log.i("INFO", "Order ID [" + orderReferenceId + "], POS Type [" + posType + "]");

        /**************************************************************************************
        //
        //  Store the current order values for this station.
        //  The check-in timestamp is only set on the first purchase.
        //
        /**************************************************************************************/

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // All edits below are batched in this one editor and written together by the commit after
        // them.
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // The empty default means that no order reference has been saved yet.
        String qrCodeAutomaticOrderReferenceId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

        // Example: on a first visit the stored value is "", so the timestamp is written and the
        // button is enabled at once; if the stored value is "A1", the flag stays false and the POS
        // type is fetched from the server.
        if (qrCodeAutomaticOrderReferenceId.isEmpty() == true) {

            // We only allow the user to check in on the first purchase...
            sharedPreferencesEditor.putLong("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());

            scanQrCodeButtonEnabled = true;

            Log.i("INFO", "First Time Purchase");
        }

        // Overwritten on every visit, so the next visit sees a non-empty reference. Passing null
        // to putString removes the key instead, which makes the next visit count as a first
        // purchase again.
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderReferenceId);
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", selectedProgramId);
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", selectedProgramName);
        sharedPreferencesEditor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posType);

        // commit writes synchronously and its boolean result is ignored; the values are saved
        // before any network request starts.
        sharedPreferencesEditor.commit();

        /**************************************************************************************
        //
        //  Set the program name and app logo image on the view.
        //
        /**************************************************************************************/

        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso loads the image asynchronously and fills the view when it arrives.
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageView);

        TextView selectedProgramNameTextView = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        selectedProgramNameTextView.setText(selectedProgramName);

        /**************************************************************************************
        //
        //  Button ID "button_car_wash_services_scan_qr_code" processes the
        //  press of the scan QR code button.
        //
        /**************************************************************************************/

        scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        // The listener only fires once refreshView has enabled the button.
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed SCAN QR CODE...");

                // The click sound is played explicitly in this handler.
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                String parentScreenTag = "";

                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", parentScreenTag, false, parametersMap);
            }
        });

        /**************************************************************************************
        //
        //  Load up all the animations and apply them to the onscreen elements.
        //
        /**************************************************************************************/

        Animation slideInFromTopAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInFromLeftAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInFromBottomAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextTextView = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        // A missing "styles" object would make this chain throw; an empty or missing string
        // selects the built-in instructions below.
        String qrCodeActivationInstructionsSinglePurchase = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsSinglePurchase");

        if (qrCodeActivationInstructionsSinglePurchase.isEmpty() == true) {

            instructionsTextView.setText("Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk");
        }
        else {

            instructionsTextView.setText(qrCodeActivationInstructionsSinglePurchase);
        }

        appLogoImageView.startAnimation(slideInFromTopAnim);
        thankYouTextTextView.startAnimation(slideInFromLeftAnim);
        // The same Animation instance drives three views, so they slide in together.
        selectedProgramNameTextView.startAnimation(slideInFromLeftAnim);
        instructionsTextView.startAnimation(slideInFromLeftAnim);
        scanQrCodeButton.startAnimation(slideInFromBottomAnim);

        /**************************************************************************************
        //
        //  All set - allow the button to be pressed if we have the relevant information.
        //
        /**************************************************************************************/

        if (scanQrCodeButtonEnabled == false) {

            getCarWashPosType();
        }

        refreshView();
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Clearing the reference makes a late failure callback skip its toast once the fragment is
        // detached.
        context = null;
    }

    /**************************************************************************************
    //
    //  Refresh Onscreen View
    //
    /**************************************************************************************/

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        /**************************************************************************************
        //
        //  Set the button graphics based on whether scanning is enabled.
        //
        /**************************************************************************************/

        Drawable scanQrCodeButtonBackground;

        // The one-argument getDrawable is used below API 21; from Lollipop on, the overload with a
        // null theme is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            scanQrCodeButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {

            scanQrCodeButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (scanQrCodeButtonEnabled == true) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                scanQrCodeButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {

                scanQrCodeButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean isButtonEnabledBackgroundColorTopLeftValid = false;
            boolean isButtonEnabledBackgroundColorBottomRightValid = false;

            // A colour counts as valid only if it is non-null, is not the literal text "null"
            // (what optString gives for a JSON null), is not empty, and contains "rgb". For
            // example, "rgb(0,120,255)" passes, while "#0078FF" fails and leaves the enabled
            // drawable in place.
            if (buttonEnabledBackgroundColorTopLeft != null && "null".equals(buttonEnabledBackgroundColorTopLeft) == false && buttonEnabledBackgroundColorTopLeft.isEmpty() == false && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {

                isButtonEnabledBackgroundColorTopLeftValid = true;
            }

            if (buttonEnabledBackgroundColorBottomRight != null && "null".equals(buttonEnabledBackgroundColorBottomRight) == false && buttonEnabledBackgroundColorBottomRight.isEmpty() == false && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {

                isButtonEnabledBackgroundColorBottomRightValid = true;
            }

            // Both colours must be valid; if only one is valid, the plain enabled drawable is
            // kept.
            if (isButtonEnabledBackgroundColorTopLeftValid == true && isButtonEnabledBackgroundColorBottomRightValid == true) {

                int colors[] = { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                        AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight) };

                // TOP_BOTTOM puts the first colour at the top and the second at the bottom, so the
                // gradient runs vertically rather than corner to corner.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                scanQrCodeButtonBackground = gradientDrawable;

                // The radius is set after the drawable is assigned, which still works because both
                // refer to the same object; 8 dp is converted to pixels for the screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
        }

        // setEnabled is what actually blocks clicks; the background only reflects that state.
        scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
        scanQrCodeButton.setBackground(scanQrCodeButtonBackground);
    }

    /**************************************************************************************
    //
    //  Get Car Wash POS Type
    //
    /**************************************************************************************/

    private void getCarWashPosType() {

        Log.i("INFO", "Get Car Wash POS Type");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty string is sent if no location id has been stored.
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // The map is read again from the arguments and made final so the success callback can put
        // the POS type into it.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String programId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");

        Map<String, String> postParameters = new HashMap<String, String>();

        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", locationId);
        postParameters.put("programid", programId);

        // Volley delivers this callback on the main thread, so refreshView can safely touch the
        // button from here.
        Response.Listener<JSONObject> successCallback = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = [" + response.toString() + "]");

                final String KEY_POS_TYPE = "posType";

                try {

                    // getString throws JSONException if "posType" is missing; that is caught
                    // below, and the button then stays disabled.
                    String posType = response.getString(KEY_POS_TYPE);

                    // Stores the POS type from the server in the argument map, in place of any
                    // value passed in from the previous screen.
                    parametersMap.put("com.jalrevik.MegaWash.KEY_POS_TYPE", posType);

                    scanQrCodeButtonEnabled = true;

                    refreshView();
                }
                catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message [" + e.getMessage() + "]");
                }
            }
        };

        // On failure the button stays disabled and nothing here retries the request; the user only
        // sees a toast.
        Response.ErrorListener failureCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message [" + error.getMessage() + "]");

                if (context != null) {

                    Toast.makeText(context, "Unable to reach the server. Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        };

        // Given a non-null JSON body, this constructor sends a POST whose body holds the three
        // parameters as a JSON object.
        JsonObjectRequest httpRequest = new JsonObjectRequest("https://www.service-host.example/ws/mobile/getcarwashpostype.php", new JSONObject(postParameters), successCallback, failureCallback);

        // Turning off caching makes every call reach the server instead of reusing an earlier
        // response.
        httpRequest.setShouldCache(false);
        // With a retry limit of -1, the first failure is not retried, because a retry count of 1
        // is already above the limit; the backoff multiplier of 1.0 leaves the timeout unchanged.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Adding the request to the queue starts it asynchronously, so this method returns before
        // either callback runs.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://www.service-host.example/ws/mobile/getcarwashpostype.php], Post Parameters [" + postParameters.toString() + "]");
    }
}
