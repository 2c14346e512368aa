/*
 * Shows a member-club screen telling the user to scan the kiosk QR code, then hands off to the
 * scan screen. When the view is created, it reads a parameters map from the fragment arguments. It
 * saves the discount-club selection and any extras order reference to shared preferences, then
 * writes the stored extras reference back into the map. It styles the logo, program name,
 * instructions and button from AppManager's app content, animates them in, and can speak a
 * configured text. The context field is set on attach and cleared on detach, so onViewCreated
 * depends on the fragment being attached.
 */
package com.jalrevik.MegaWash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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

public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {
    /**
     * Holds the host context between attach and detach; onViewCreated uses it for Picasso and for
     * loading the animations.
     */
    Context context;
    FrameLayout frameLayout;

    public CarWashMemberClubQrCodeAutomaticFragment() {
        // Required empty public constructor
    }

    /**
     * Both onAttach overloads send their argument through onAttachToContext, so the context is
     * stored whichever one the platform invokes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context is stored, shared by both attach overloads.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);

        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        // The arguments must be set and must hold a map under BUNDLE_PARAMETERS_MAP, because both
        // the bundle and the map are dereferenced directly.
        Bundle bundle = this.getArguments();
        // This map instance is changed below and then handed to the scan screen, so it carries the
        // extras reference onward.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        final String programId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
        final String programName = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
        final String planId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        final String vehicleId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID");
        final String orderReferenceId = parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        final String discountClub = parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        final String posType = parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");
        // An absent extras key leaves this empty, so the store step below is skipped and any
        // reference saved earlier stays in preferences.
        String extrasOrderReferenceId = "";
        if (parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) {
            extrasOrderReferenceId = parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        }
        // discountClub is the receiver of equals, so that key must be present. Only "Y" overwrites
        // the six stored discount-club values; any other value leaves the earlier ones untouched.
        if (discountClub.equals("Y")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", programId);
            editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", programName);
            editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", planId);
            editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", vehicleId);
            editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);
            // commit writes synchronously, so the values are in place before the scan button can
            // be pressed.
            editor.commit();
        }
        // Example: with "ORD1" passed in, "ORD1" replaces the stored reference; with the key
        // absent, the old stored reference is what gets copied into the map below.
        if (!extrasOrderReferenceId.isEmpty()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", extrasOrderReferenceId);
            editor.commit();
        }
        // Pass on the last stored extras order reference to the scan screen
        parametersMap.put("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", sharedPreferences.getString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));

        // appContent must contain a carwashmembership object; optString yields an empty string
        // when the logo URL key is missing.
        final JSONObject carwashmembershipObject = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        final String carWashLogoImageUrl = carwashmembershipObject.optString("carWashLogoImageUrl");
        final ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImageView);

        TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_program_name);
        programNameTextView.setText(programName);


        final Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // The host activity must be a TabsActivity, since the cast is not checked.
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                // Passes the map, including the extras reference just read back from preferences,
                // to the scan fragment.
                tabsActivity.displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // Each colour is read from the styles object of the app content, which must be present.
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A colour counts only if it is non-null, not the literal "null" that optString returns
        // for a JSON null, non-empty, and contains "rgb". For example, "rgb(0,120,255)" passes,
        // while "#0078FF" fails and the button keeps its layout background.
        boolean hasTopLeft = (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) ? false : true;
        boolean hasBottomRight = (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) ? false : true;
        // Both colours are required; with only one valid colour, the gradient is skipped entirely.
        if (hasTopLeft && hasBottomRight) {
            int colors[] = new int[] {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
            // The gradient runs vertically: the first colour is at the top and the second at the
            // bottom.
            GradientDrawable drawableBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // The 8dp corner radius is converted to pixels for the current display density.
            drawableBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawableBackground.setShape(GradientDrawable.RECTANGLE);
            scanQrCodeButton.setBackground(drawableBackground);
        }

        // These loads use the context field, so they need the fragment to be attached at this
        // point.
        final Animation topFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        final Animation leftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation bottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_instructions);

        String instructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub");
        // An empty string, from a missing key, falls back to the built-in instructions text.
        if (instructions.isEmpty()) {
            instructions = "Ready to start your wash?\n\nJust press the button below\n" +
                    "when the wash is available\n" +
                    "and scan the QR code\n" +
                    "on the payment kiosk";
        }
        instructionsTextView.setText(instructions);

        appLogoImageView.startAnimation(topFadeInAnimation);
        // One animation instance is shared by the three text views so they slide in together.
        thankYouTextView.startAnimation(leftFadeInAnimation);
        programNameTextView.startAnimation(leftFadeInAnimation);
        instructionsTextView.startAnimation(leftFadeInAnimation);
        scanQrCodeButton.startAnimation(bottomFadeInAnimation);

        final String speakTextMemberWashRedemptionQrCodeAutomatic = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionQrCodeAutomatic");
        // Speech only happens when the styles define a non-empty text for this screen.
        if (!speakTextMemberWashRedemptionQrCodeAutomatic.isEmpty()) {
            AppManager.getInstance().speakText(speakTextMemberWashRedemptionQrCodeAutomatic);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // Cleared after detach so the fragment does not keep a reference to a host it no longer
        // belongs to.
        context = null;
    }
}
