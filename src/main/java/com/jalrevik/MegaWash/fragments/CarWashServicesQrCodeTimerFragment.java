package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Shows the selected program before the QR scan and saves the order details to shared preferences
 * so the timer flow can find them later.
 */
public class CarWashServicesQrCodeTimerFragment extends Fragment {

    // Class Attributes
    Context context;
    FrameLayout frameLayout;

    // Public Methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * The Activity overload still runs on older platforms that never call onAttach(Context); both
     * routes store the context the same way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");
        View view = layoutInflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onViewCreated...");
        // Both getArguments() and the "BUNDLE_PARAMETERS_MAP" entry must be present; a missing
        // bundle or map throws here before any view is set up.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String orderReferenceId = parametersMap.get("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID");
        String programId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
        String programName = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
        String transactionId = parametersMap.get("com.jalrevik.MegaWash.KEY_TRANSACTION_ID");
        String posType = parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");
        // Store the current order parameters under the QR code timer keys.
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE).edit();
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_PROGRAM_ID", programId);
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", programName);
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", transactionId);
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_TIMER_POS_TYPE", posType);
        // commit() writes synchronously, so the stored order is on disk before the user can press
        // scan; the values are only ever overwritten, never cleared, by this screen.
        editor.commit();
        JSONObject dynamicContent = AppManager.getInstance().appContent;
        // If "carwashservices" is absent, optJSONObject returns null and the next line throws, so
        // the app content must carry that section.
        dynamicContent = dynamicContent.optJSONObject("carwashservices");
        // optString returns an empty string for a missing key rather than null, so Picasso gets a
        // value it rejects rather than a null path.
        String carWashLogoImageUrl = dynamicContent.optString("carWashLogoImageUrl");
        ImageView imgCarWashServicesAppLogo =(ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(imgCarWashServicesAppLogo);
        TextView textCarWashServicesProgramName =(TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        textCarWashServicesProgramName.setText(programName);
        Button buttonScanQrCode = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        buttonScanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) CarWashServicesQrCodeTimerFragment.this.getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
            }
        });
        // One Animation instance per direction is shared by several views, so the thank-you,
        // program name and instructions texts slide in together with one timing.
        Animation zoomInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation zoomInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation zoomInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        TextView textCarWashServicesThankYou = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView textCarWashServicesInstructions = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);
        imgCarWashServicesAppLogo.startAnimation(zoomInTopFadeInAnimation);
        textCarWashServicesThankYou.startAnimation(zoomInLeftFadeInAnimation);
        textCarWashServicesProgramName.startAnimation(zoomInLeftFadeInAnimation);
        textCarWashServicesInstructions.startAnimation(zoomInLeftFadeInAnimation);
        buttonScanQrCode.startAnimation(zoomInBottomFadeInAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
        super.onDetach();
        // Clearing the context after detach keeps the fragment from holding the activity; the
        // click handler and view setup expect an attached fragment.
        context = null;
    }
}
