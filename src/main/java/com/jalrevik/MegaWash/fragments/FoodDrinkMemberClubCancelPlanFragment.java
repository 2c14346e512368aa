/*
 * Shows a screen for cancelling a food and drink club plan: the user first enters and confirms an
 * email matching the one stored in shared preferences, which enables the cancel button, and
 * pressing it posts the cancellation to a web service. The field verifiedAccountEmail is the
 * shared state. The email dialog sets it after confirmation, and refreshView reads it to set the
 * email label and the button's enabled state and background. The arguments bundle supplies the
 * plan name, plan IDs and previous toolbar title through one serializable map. A failed reply
 * shows an error and restores the button; a successful one shows an alert whose OK returns to the
 * club screen.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are wired in onViewCreated, context is kept from attach until detach, and every dialog
 * here is built from that context, so dialogs and callbacks must run while the fragment is
 * attached.
 */
public class FoodDrinkMemberClubCancelPlanFragment extends Fragment
{
    /**
     * Set by both onAttach overloads and reset to null in onDetach; the animation loading and
     * every AlertDialog builder below read it.
     */
    Context context;

    TextView accountEmail;
    ImageView accountEmailButton;
    Button cancelPlanButton;

    /**
     * Stays null until the user answers Yes in the confirmation dialog; refreshView enables the
     * cancel button only while it is non-null, and nothing in this class sets it back to null.
     */
    String verifiedAccountEmail = null;

    // region Fragment Lifecycle Overrides
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both onAttach overloads route here so the context is captured whichever one the platform
     * calls; when both run, the second call stores the same host again.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onCreateView...");

        View v = inflater.inflate(R.layout.fragment_food_drink_member_club_cancel_plan, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onViewCreated...");

        // The fragment must be created with arguments holding a HashMap under this key; the plan
        // name, plan IDs and previous toolbar title are all read from it, and a missing bundle or
        // map fails here.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String planName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_FOOD_DRINK_CLUB_PLAN_NAME");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_food_drink_member_club_cancel_plan_back_button);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The title is read at click time from the same map that is handed back to the
                // activity, so the club screen receives the parameters it originally passed in.
                String previousToolbarTitle = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_PREVIOUS_TOOLBAR_TITLE");

                ((TabsActivity) getActivity()).displayFragment("FoodDrinkMemberClub", previousToolbarTitle, false, parametersMap);
            }
        });

        // Top Container - Plan Name
        TextView planNameLabel = (TextView) view.findViewById(R.id.text_food_drink_membership_plan_name);
        planNameLabel.setText(planName);

        // Top Container - Account Email
        accountEmail = (TextView) view.findViewById(R.id.text_food_drink_membership_email);

        accountEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        accountEmailButton = (ImageView) view.findViewById(R.id.img_chevron_food_drink_membership_email);
        // Tints the chevron white; tapping it or the email label opens the same entry dialog.
        accountEmailButton.setColorFilter(Color.rgb(255, 255, 255));

        accountEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        // Bottom Container - Cancel Plan Button
        cancelPlanButton = (Button) view.findViewById(R.id.button_food_drink_member_club_cancel_plan);

        // refreshView, called later in this method, sets the button label again, so this text is
        // replaced before the screen settles.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));

        cancelPlanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CANCEL PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Disabling before sending blocks a second tap from queuing another request while
                // the first is in flight; the response handlers either restore the button through
                // refreshView or leave it disabled after success.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);

                cancelFoodDrinkPlan();
            }
        });

        // Dynamic View Layout
        refreshView();

        // Both animations are loaded from the attached context; the overview text slides in from
        // the left while the bottom container holding the cancel button slides up from the bottom.
        Animation slideInLeftOfFadeOnAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideUpFadeOnAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.food_drink_member_club_cancel_plan_bottom_container);

        TextView cancelPlanOverviewDescription = (TextView) view.findViewById(R.id.text_food_drink_member_club_cancel_plan_overview);

        cancelPlanOverviewDescription.startAnimation(slideInLeftOfFadeOnAnimation);
        bottomContainer.startAnimation(slideUpFadeOnAnimation);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside FoodDrinkMemberClubCancelPlanFragment onDetach...");
        super.onDetach();

        context = null;
    }
    // endregion

    private void refreshView()
    {
        // Recomputes the email label and cancel button purely from verifiedAccountEmail; it runs
        // after setup, after the email is confirmed, and after a failed, unparseable or errored
        // response.
        Log.i("", "Refresh View...");

        // Without a verified email the label prompts for one in yellow; once verified it shows the
        // address in white.
        String accountEmailLabelText = (verifiedAccountEmail == null) ? "Enter account email" : verifiedAccountEmail;
        int accountEmailLabelTextColor = (verifiedAccountEmail != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

        accountEmail.setText(accountEmailLabelText);
        accountEmail.setTextColor(accountEmailLabelTextColor);

        boolean cancelPlanButtonEnabled = (verifiedAccountEmail != null);
        // Starts from the disabled background; the pre-Lollipop branch uses the one-argument
        // getDrawable because the overload that takes a theme exists only from API 21.
        Drawable cancelPlanButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (cancelPlanButtonEnabled)
        {
            cancelPlanButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // optString returns an empty string for a missing key, so an absent style value fails
            // the checks below and leaves the enabled drawable in place.
            String buttonBackgroundGradientColorStartRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonBackgroundGradientColorEndRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A colour counts as defined only when it is non-empty, is not the text "null", and
            // contains "rgb"; for example "rgb(10,20,30)" passes, while "#0A141E" fails and falls
            // back to the drawable.
            boolean buttonBackgroundGradientStartColorDefined = (buttonBackgroundGradientColorStartRGB != null && !"null".equals(buttonBackgroundGradientColorStartRGB) && !buttonBackgroundGradientColorStartRGB.isEmpty() && buttonBackgroundGradientColorStartRGB.indexOf("rgb") >= 0);
            boolean buttonBackgroundGradientEndColorDefined = (buttonBackgroundGradientColorEndRGB != null && !"null".equals(buttonBackgroundGradientColorEndRGB) && !buttonBackgroundGradientColorEndRGB.isEmpty() && buttonBackgroundGradientColorEndRGB.indexOf("rgb") >= 0);

            // Both ends must pass; if either fails, the background stays the enabled drawable
            // chosen above.
            if (buttonBackgroundGradientStartColorDefined == true && buttonBackgroundGradientEndColorDefined == true)
            {
                int gradientStartColor = AppManager.getInstance().getColorWithRGB(buttonBackgroundGradientColorStartRGB);
                int gradientEndColor = AppManager.getInstance().getColorWithRGB(buttonBackgroundGradientColorEndRGB);
                int colors[] = {gradientStartColor, gradientEndColor};
                // The gradient runs top to bottom from the TopLeft value to the BottomRight value,
                // giving a vertical blend between the two configured colours.
                GradientDrawable buttonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The radius is 8 passed through getPixelValueFromDpValue and applied to all four
                // corners of the rectangle.
                buttonBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonBackground.setShape(GradientDrawable.RECTANGLE);
                cancelPlanButtonBackground = buttonBackground;
            }
        }

        // Writing the label here replaces the "processing" text set by the click handler, so an
        // error reply brings back the normal label along with the enabled state.
        cancelPlanButton.setText("Cancel My Plan");
        // Enabled exactly when an email has been verified; before verification the button cannot
        // start a cancellation.
        cancelPlanButton.setEnabled(cancelPlanButtonEnabled);
        cancelPlanButton.setBackground(cancelPlanButtonBackground);
    }

    private void enterAccountEmailButtonPressed()
    {
        Log.i("INFO", "Enter Account Email Button Pressed");

        // getView() is non-null here because this runs only from click listeners on views inside
        // that layout.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Kept final so the Yes handler of the nested confirmation dialog can dismiss this entry
        // dialog too.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater dialogBuilder = getActivity().getLayoutInflater();

        View dialogView = dialogBuilder.inflate(R.layout.dialog_cancel_plan_member_email, null);

        alertDialog.setView(dialogView);

        final EditText accountEmailInput = (EditText) dialogView.findViewById(R.id.input_cancel_plan_member_email);

        // Pre-populate the account email that has been previously verified.
        if (verifiedAccountEmail != null)
            accountEmailInput.setText(verifiedAccountEmail);

        // Dialog Layout Controls
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_cancel_plan_member_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_cancel_plan_member_done);

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimming drops surrounding spaces, so stray whitespace around a typed address
                // does not cause a mismatch.
                final String sAccountEmail = accountEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Account Email [" + sAccountEmail + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Reads the signed-in user's stored email; the second argument is the value
                // returned when nothing is saved under the key.
                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String sUserEmailAddress = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

                // Empty input and input that fails the host activity's format check share the same
                // alert as a mismatch below, so all three cases show one message.
                if (sAccountEmail.isEmpty() || !((BaseActivity) getActivity()).isValidEmail(sAccountEmail))
                {
                    displayInvalidAccountEmailAlert();
                }
                else if (!sAccountEmail.toLowerCase().equals(sUserEmailAddress.toLowerCase()))
                {
                    // Both sides are lowercased before comparing, so addresses that differ only in
                    // letter case are accepted as a match.
                    displayInvalidAccountEmailAlert();
                }
                else
                {
                    String popupTitle = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_IS_THIS_EMAIL_CORRECT");
                    String popupDescription = "Please confirm that\n\n\"" + sAccountEmail +"\"\n\nis the correct email address under which this membership account is registered.";

                    // The entry dialog stays open behind this confirmation, so answering No
                    // returns the user to their typed text.
                    AlertDialog confirmDialog = new AlertDialog.Builder(context).create();

                    confirmDialog.setTitle(popupTitle);
                    confirmDialog.setMessage(popupDescription);

                    confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_NO"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // No dismisses only the confirmation; verifiedAccountEmail and the
                            // button stay as they were.
                            dialog.dismiss();
                        }
                    });

                    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_YES"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            // Also close the account email entry dialog.
                            alertDialog.dismiss();

                            // Storing the address before refreshView is what enables the cancel
                            // button and shows the address in white.
                            verifiedAccountEmail = sAccountEmail;

                            refreshView();
                        }
                    });

                    confirmDialog.show();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown for empty, malformed or mismatched entries; its OK dismisses only this alert and
     * leaves the entry dialog open for correction.
     */
    private void displayInvalidAccountEmailAlert()
    {
        Log.i("INFO", "Display Invalid Account Email Alert");

        String alertTitle = "Oops!";
        String alertMessage = "Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(alertMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void displayCancelPlanSuccessAlert()
    {
        Log.i("INFO", "Display Cancel Plan Success Alert");

        // The button is still disabled from the click handler, and this path never calls
        // refreshView, so the button keeps this text and stays disabled until the screen changes.
        cancelPlanButton.setText("Cancellation Successful");

        // Build the alert message body
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Re-reads the plan name from the arguments map so the message names the plan that was
        // cancelled.
        String planName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_FOOD_DRINK_CLUB_PLAN_NAME");

        String alertMessage = "Your " + planName + " plan is now cancelled and billing has stopped.";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CANCELLATION_COMPLETE") + "!");
        alertDialog.setMessage(alertMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Navigation happens only after the user acknowledges the alert, not when the
                // server replies.
                displayNextView();
            }
        });

        alertDialog.show();
    }

    /**
     * Used for server-reported errors and unparseable replies; each caller runs refreshView
     * afterwards so the button is re-enabled with its normal label.
     */
    private void displayErrorAlert(String alertMessage)
    {
        Log.i("INFO", "Display Error Alert... Message [" + alertMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(alertMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Returns to the club screen with the same parameters map but an empty toolbar title, whereas
     * the back button passes the previous title from the map.
     */
    public void displayNextView()
    {
        Log.i("INFO", "Display Next View...");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        ((TabsActivity) getActivity()).displayFragment("FoodDrinkMemberClub", "", false, parametersMap);
    }

    /**
     * Builds a JSON POST from the stored email and the plan IDs, queues it and returns at once;
     * the outcome arrives later on the Volley listeners, which update the button and show alerts.
     */
    private void cancelFoodDrinkPlan()
    {
        Log.i("INFO", "Cancel Food Drink Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Sends the stored address, not verifiedAccountEmail; verification only succeeds when the
        // two match ignoring case, so they can differ only in letter case.
        String sUserEmailAddress = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Build the POST parameters map
        Map<String, String> postParametersMap = new HashMap<>();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Both IDs are cast to String, so a value stored under either key as another type throws
        // ClassCastException here.
        String sPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_FOOD_DRINK_CLUB_PLAN_ID");
        String sFoodDrinkPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID");

        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sUserEmailAddress);
        postParametersMap.put("planid", sPlanId);
        postParametersMap.put("fooddrinkplanid", sFoodDrinkPlanId);

        // Success
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObjectResponse)
            {
                Log.i("INFO", "Web Service Response (Cancel Food Drink Plan) = [" + jsonObjectResponse.toString() + "]");

                try
                {
                    // getBoolean throws JSONException when "error" is missing or cannot be read as
                    // a boolean, sending the reply to the catch block below.
                    boolean error = jsonObjectResponse.getBoolean("error");

                    if (error)
                    {
                        // A true error without an "errorMessage" string also throws and ends in
                        // the generic alert from the catch block.
                        String sErrorMessage = jsonObjectResponse.getString("errorMessage");
                        displayErrorAlert(sErrorMessage);
                        refreshView();
                    }
                    else
                    {
                        displayCancelPlanSuccessAlert();
                    }
                }
                catch (JSONException ex)
                {
                    Log.i("INFO", "Error Parsing JSON (Cancel Food Drink Plan)... Message [" + ex.getMessage() + "]");
                    // Any reply this code cannot read gets a fixed message, and refreshView then
                    // re-enables the button so the user can try again.
                    displayErrorAlert("An unexpected error occurred when processing your request. Please contact us at support@vendor.example to resolve this issue.");
                    refreshView();
                }
            }
        };

        // Error
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network and HTTP failures are only logged and show no alert; refreshView
                // re-enables the button and restores its label.
                Log.i("INFO", "Error in Web Service Response (Cancel Food Drink Plan)... Error Message [" + error.getMessage() + "]");
                refreshView();
            }
        };

        String sWebServiceURL = "https://api.vendor.example/ws/mobile/cancelfooddrinkplan.php";
        // The map becomes the JSON request body, sent with the four keys appid, email, planid and
        // fooddrinkplanid.
        JSONObject postParametersJsonObject = new JSONObject(postParametersMap);

        // With a non-null body this Volley constructor sends a POST; the anonymous subclass only
        // adds the access-token header.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL, postParametersJsonObject, responseListener, errorListener)
        {
            // Pass in custom headers to the web service.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Headers are built on each call, so the token is read from AppManager when Volley
                // sends the request rather than when it is created.
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Turning off caching means a stored response is never reused for this request.
        jsonObjectRequest.setShouldCache(false);
        // A zero initial timeout, a negative retry count and a backoff of 1.0 mean Volley makes no
        // retry after the first attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // The request runs through the app's shared queue, and the listeners above handle its
        // result after this method has returned.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
