/*
 * Shows the fleet wash step that comes before QR scanning. It reads the selected program name from
 * the parameters map in the fragment arguments and shows it with the fleet logo named in
 * AppManager's app content. The views then animate in. Tapping the scan button passes the same map
 * on to the CarWashFleetQrCodeAutomaticScan screen through TabsActivity.displayFragment. The
 * context saved in onAttach is used for Picasso and for loading animations in onViewCreated, and
 * it is cleared in onDetach.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashFleetQrCodeAutomaticFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Host context stored by onAttachToContext. It is set before onViewCreated runs and set back
     * to null in onDetach, so it is only valid while the fragment is attached.
     */
    Context context;


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload, so both overloads go through
     * onAttachToContext. Where both are called, the field simply receives the same host twice.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {

        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onViewCreated...");
        // The arguments must hold a serializable HashMap under BUNDLE_PARAMETERS_MAP. The variable
        // is final so the scan button listener can forward this same map object.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedProgramName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");

        // The carwashfleet object must exist in the app content. optString gives an empty string
        // when the logo key is absent.
        String appLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");

        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(appLogoUrl).into(appLogoImageView);


        TextView programNameTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_name);
        programNameTextView.setText(selectedProgramName);


        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_fleet_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                String tabTitle = "";
                // The tab title is empty and the back button flag is false. The map still carries
                // the selected program name and every other entry from earlier steps.
                tabsActivity.displayFragment("CarWashFleetQrCodeAutomaticScan", tabTitle, false, parametersMap);
            }
        });


        // Animate the views into view from various directions...

        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // Each animation resource is loaded once and then reused on several views below.
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_instructions);

        appLogoImageView.startAnimation(slideInTopFadeInAnimation);

        // One Animation object is started on the thank you, program name and instructions views,
        // so all three slide in from the left together.
        thankYouTextView.startAnimation(slideInLeftFadeInAnimation);
        programNameTextView.startAnimation(slideInLeftFadeInAnimation);
        instructionsTextView.startAnimation(slideInLeftFadeInAnimation);

        scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStart...");
        super.onStart();
    }


    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStop...");
        super.onStop();
    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so the fragment keeps no reference to the host once it is
        // detached.
        context = null;
    }
}
