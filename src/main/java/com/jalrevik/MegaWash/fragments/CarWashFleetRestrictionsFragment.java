/*
 * Asks a fleet customer whether the vehicle has restrictions, records the Yes or No answer as Y or
 * N in the parameters map from the fragment arguments, and then opens CarWashFleetSelectProgram
 * with that map. onViewCreated styles the screen from AppManager's app content: a Picasso-loaded
 * background that may be blurred by shrinking, blurring and enlarging it, the fleet logo, an
 * optional restrictions image, colors for the question and buttons, and entry animations. A help
 * link opens a dialog about the six inch accessory limit. If a required JSON value is missing, the
 * JSONException path still wires both answer buttons through setAnswerListener.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashFleetRestrictionsFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Host context saved in onAttach. The logo load, the animations and the help dialog read it,
     * and onDetach sets it to null.
     */
    Context context;


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload, so both overloads store the host through
     * onAttachToContext.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }


    private void onAttachToContext(Context context) {

        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_restrictions, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onViewCreated...");

        try {
            // getJSONObject and getString throw JSONException when "styles" or the URL is missing.
            // In that case the rest of setup is skipped, and only the Yes/No buttons are given
            // click handlers in the catch below.
            final String backgroundUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is not added to the layout. It only serves as Picasso's load target,
            // and its drawable is later copied into the frame layout's background.
            final ImageView imageView = new ImageView(view.getContext());

            // Kept in a field because the Picasso callback runs asynchronously, after
            // onViewCreated has returned, and must still reach the container.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_restrictions_container);

            Picasso.with(view.getContext()).load(backgroundUrl).into(imageView, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundUrl + "]");

                    // styles is known to exist here, because getJSONObject succeeded above.
                    // optString returns an empty string when the blur flag is absent.
                    String blurBackground = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The condition reduces to "a non-empty flag other than Y", which uses the
                    // image sharp. An empty flag or Y goes to the blur branch. For example, N
                    // keeps the image sharp, while a missing flag blurs it.
                    if (!blurBackground.isEmpty() && (blurBackground.isEmpty() || !blurBackground.equals("Y"))) {

                        frameLayout.setBackground(imageView.getDrawable());
                    }

                    else {

                        try {

                            // The cast requires the drawable Picasso set on the image view to be a
                            // BitmapDrawable.
                            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                            // Use scaledBitmap instead of bitmap for Blur effect

                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();

                            // Each side shrinks to a quarter, truncated to an int. A 1000 by 800
                            // image becomes 250 by 200, which is a sixteenth of the pixels to
                            // blur.
                            int scaledWidth = (int) (0.25 * bitmapWidth); // 0.25 = 1/4 i.e. 1/2x1/2.
                            int scaledHeight = (int) (0.25 * bitmapHeight);

                            // Passing filter as false scales without bilinear filtering.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

                            scaledBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                            // Scale blurred image back to original size so it fills the container...

                            bitmapWidth = scaledBitmap.getWidth();
                            bitmapHeight = scaledBitmap.getHeight();

                            // Each side of the bitmap returned by blurImage is multiplied by four.
                            // 250 by 200 goes back to 1000 by 800, but the earlier truncation can
                            // lose pixels: a width of 1003 becomes 250 and then 1000.
                            scaledWidth = (int) (4.0 * bitmapWidth); // 4 = 2x2.
                            scaledHeight = (int) (4.0 * bitmapHeight);

                            bitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledWidth, scaledHeight, false);

                            imageView.setImageBitmap(bitmap);

                            // The image view now holds the blurred bitmap, so the background gets
                            // the blurred version.
                            frameLayout.setBackground(imageView.getDrawable());
                        }

                        catch (OutOfMemoryError e) {

                            // If memory runs out while scaling or blurring, the image view still
                            // holds Picasso's original drawable. That drawable becomes the
                            // background, unblurred.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(imageView.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {

                    // On failure no background is set here, and the rest of the screen is
                    // unaffected.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // getJSONObject and getString throw if carwashfleet or its logo URL is missing. The
            // jump to the catch then happens after the background load has already started.
            String carWashFleetAppLogoUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");

            final ImageView imageViewCarWashFleetAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);

            Picasso.with(context).load(carWashFleetAppLogoUrl).into(imageViewCarWashFleetAppLogo);



            String carWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");

            // The image loads only when the URL is non-empty and contains http somewhere.
            // Otherwise the image view is left as the layout made it.
            if ((!carWashRestrictionsImageUrl.isEmpty()) && (carWashRestrictionsImageUrl.indexOf("http") >= 0)) {

                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");

                ImageView imageViewCarWashRestrictions = (ImageView) view.findViewById(R.id.img_car_wash_fleet_restrictions);
                imageViewCarWashRestrictions.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // NO_CACHE skips Picasso's memory cache lookup, so a changed image at the same URL
                // is not served from memory.
                Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageViewCarWashRestrictions);
            }



            TextView textViewCarWashFleetRestrictionsHelp = (TextView) view.findViewById(R.id.text_car_wash_fleet_restrictions_help);
            textViewCarWashFleetRestrictionsHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CLICK FOR HELP...");

                    // A ruler image built with the AppManager instance as its context is shown as
                    // the dialog's custom view beneath the message.
                    ImageView imageViewAccessoryUseWarningRuler = new ImageView(AppManager.getInstance());
                    imageViewAccessoryUseWarningRuler.setImageResource(R.drawable.ruler_6_inches);

                    // The dialog is built on the host saved in onAttach, so the help link is meant
                    // to be tapped while the fragment is attached.
                    AlertDialog accessoryWarningAlertDialog = new AlertDialog.Builder(context).create();

                    accessoryWarningAlertDialog.setTitle("Vehicle Accessories Warning");
                    accessoryWarningAlertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    accessoryWarningAlertDialog.setView(imageViewAccessoryUseWarningRuler);
                    // The only button is neutral, and it just closes the dialog.
                    accessoryWarningAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
                    accessoryWarningAlertDialog.show();
                }
            });



            Button buttonCarWashFleetRestrictionsYes = (Button) view.findViewById(R.id.button_car_wash_fleet_restrictions_yes);

            buttonCarWashFleetRestrictionsYes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed YES...");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // The map is read from the arguments on each tap. Y is stored under the
                    // restrictions key before the map goes to program selection.
                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    parametersMap.put("com.jalrevik.MegaWash.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "Y");

                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    String tabTitle = "";
                    tabsActivity.displayFragment("CarWashFleetSelectProgram", tabTitle, false, parametersMap);
                }
            });



            Button buttonCarWashFleetRestrictionsNo = (Button) view.findViewById(R.id.button_car_wash_fleet_restrictions_no);

            buttonCarWashFleetRestrictionsNo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed NO...");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Same flow as Yes, but the map records N.
                    parametersMap.put("com.jalrevik.MegaWash.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "N");

                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    String tabTitle = "";
                    tabsActivity.displayFragment("CarWashFleetSelectProgram", tabTitle, false, parametersMap);
                }
            });



            TextView textViewCarWashFleetRestrictionsQuestion = (TextView) view.findViewById(R.id.text_car_wash_fleet_restrictions_question);

            String carWashMembershipTextColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // A color is applied only when the style string is non-empty and contains rgb.
            // getColorWithRGB turns it into a color int.
            if ((!carWashMembershipTextColorRGB.isEmpty()) && (carWashMembershipTextColorRGB.indexOf("rgb") >= 0)) {

                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColorRGB);

                textViewCarWashFleetRestrictionsQuestion.setTextColor(color);
            }

            if ((!carWashMembershipButtonColorRGB.isEmpty()) && (carWashMembershipButtonColorRGB.indexOf("rgb") >= 0)) {

                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColorRGB);

                // One rectangle with an 8 dp corner radius, converted to pixels, is set as the
                // background of both answer buttons.
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // set corner radius.
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(color); // set background color.

                buttonCarWashFleetRestrictionsYes.setBackground(gradientDrawable);
                buttonCarWashFleetRestrictionsNo.setBackground(gradientDrawable);
            }



            // Animate the views into view from various directions...

            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // The restrictions image view is looked up again here because the earlier lookup sat
            // inside the URL check. This way it animates whether or not a URL was given.
            ImageView imageViewCarWashFleetRestrictions = (ImageView) view.findViewById(R.id.img_car_wash_fleet_restrictions);

            imageViewCarWashFleetAppLogo.startAnimation(slideInTopFadeInAnimation);

            // The question, the restrictions image and the help link share one left-slide
            // animation, and both buttons share the bottom one.
            textViewCarWashFleetRestrictionsQuestion.startAnimation(slideInLeftFadeInAnimation);
            imageViewCarWashFleetRestrictions.startAnimation(slideInLeftFadeInAnimation);
            textViewCarWashFleetRestrictionsHelp.startAnimation(slideInLeftFadeInAnimation);

            buttonCarWashFleetRestrictionsYes.startAnimation(slideInBottomFadeInAnimation);
            buttonCarWashFleetRestrictionsNo.startAnimation(slideInBottomFadeInAnimation);
        }

        catch (JSONException e) {

            // Reached when styles, its background URL, carwashfleet or the logo URL is missing. In
            // that case styling, the help link and the animations may be skipped for the rest of
            // the screen.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");

            setAnswerListener(view, R.id.button_car_wash_fleet_restrictions_yes, "Y");
            setAnswerListener(view, R.id.button_car_wash_fleet_restrictions_no, "N");
        }
    }


    /**
     * Gives the button with buttonId the same tap behavior as the Yes and No listeners in
     * onViewCreated: a click sound, the answer stored under the restrictions key, then program
     * selection with an empty title and no back button. answer is final so the listener can
     * capture it.
     */
    private void setAnswerListener(View view, int buttonId, final String answer) {

        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                parametersMap.put("com.jalrevik.MegaWash.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", answer);

                ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
            }
        });
    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so the saved host is not kept past detachment.
        context = null;
    }
}
