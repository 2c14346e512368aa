/*
 * Lets a club member start a wash machine for a chosen program and follows the transaction until
 * it ends. The view shows the program name and a logo taken from the shared app content. Pressing
 * Activate disables the button, opens a status dialog that cannot be cancelled, and POSTs the
 * member, machine, program, plan and vehicle ids to the notify service. When a transaction id
 * comes back, a timer starts polling the status service, and each reply is turned into dialog text
 * on the UI thread. A final step stops the timer and sets exitScreen, so the dialog's Close button
 * then moves to the summary screen; onDetach also stops the timer.
 */
package com.jalrevik.MegaWash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CarWashMemberClubNayaxFragment class that acts as the controller for the Car Wash Member Club Nayax fragment
 **/
public class CarWashMemberClubNayaxFragment extends Fragment {

    // Instance fields
    Context context;
    /**
     * The activate button is looked up once in onViewCreated. The close button is looked up again
     * each time a status dialog is built, so the listeners always change the newest dialog.
     */
    Button activateMachineButton, closeDialogButton;
    /**
     * Holds the label the activate button had before it was switched to the processing text; both
     * notify failure paths put it back from here.
     */
    CharSequence activateButtonText;
    /**
     * Points into the most recent status dialog, so it is null until
     * displayTransactionStatusDialog has run once.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    /**
     * Holds the id returned by a notify reply without the error flag; every status poll sends it
     * as id.
     */
    String nayaxTransactionId = "";
    /**
     * Set once an outcome is final (a notify error or a terminal step). It decides whether Close
     * only dismisses the dialog or also opens the summary screen, and nothing in this class resets
     * it.
     */
    boolean exitScreen = false;
    /**
     * Non-null exactly while polling is scheduled: setupStatusCheckTimer creates and schedules it,
     * and stopStatusCheckTimer cancels and clears it.
     */
    Timer timer;
    FrameLayout frameLayout;

    /**
     * Override of the Fragment OnAttach Life Cycle Method
     **/
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");
        // Where the platform calls onAttach(Context), its super call also invokes the Activity
        // overload, so this can run twice with the same host; repeating the assignment changes
        // nothing.
        onAttachToContext(context);
    }

    /**
     * Override of the Fragment OnAttach Life Cycle Method
     **/
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Method that sets the context
     **/
    private void onAttachToContext(Context context) {
        // The stored context builds the status dialog and the Picasso request; onDetach clears it.
        this.context = context;
    }

    /**
     * Override of the Fragment OnCreate Life Cycle Method
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");

    }

    /**
     * Override of the Fragment OnCreateView Life Cycle Method
     **/
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);
    }

    /**
     * Override of the Fragment OnViewCreated Life Cycle Method
     **/
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");

        // Retrieve the parameters map HashMap
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments bundle must hold a HashMap under BUNDLE_PARAMETERS_MAP, or this method
        // fails before any view is filled; a missing key only yields null.
        final String selectedProgramName = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_PRICE");
        // Price and machine id are only logged here; notifyNayax reads the map again when the
        // button is pressed.
        String nayaxId = parametersMap.get("com.jalrevik.MegaWash.KEY_NAYAX_MACHINE_ID");

        Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxId + "]");

        // Retrieve the logo image URL
        JSONObject appContent = AppManager.getInstance().appContent;
        // Requires appContent to be loaded already and to contain a carwashmembership object.
        JSONObject carWashMembershipJSONObject = appContent.optJSONObject("carwashmembership");
        String carWashLogoImageUrl = carWashMembershipJSONObject.optString("carWashLogoImageUrl");

        // Set the image resource
        ImageView logoImageView = view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Picasso fetches the image asynchronously and sets it on the view when it arrives.
        Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

        // Set the program name in the program name TextView and description TextView
        TextView programNameTextView = view.findViewById(R.id.text_car_wash_member_club_program_name);
        TextView descriptionTextView = view.findViewById(R.id.text_car_wash_services_item_description);
        programNameTextView.setText(selectedProgramName);
        // Both text views show the program name; the description has no other source in this
        // class.
        descriptionTextView.setText(selectedProgramName);

        // Retrieve the activate button and add a click listener to it
        activateMachineButton = view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ACTIVATE");

                // Play the click sound effect
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Set the button to show the processing state
                activateButtonText = activateMachineButton.getText();
                // The label is saved first so the failure paths can restore it. Disabling the
                // button stops a second tap from sending another notify request while this one is
                // pending.
                activateMachineButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PROCESSING"));
                activateMachineButton.setEnabled(false);

                // notifyNayax opens the dialog before sending, so the dialog views exist when any
                // response arrives.
                notifyNayax();
            }
        });


    }

    /**
     * Override of the Fragment OnStart Life Cycle Method
     **/
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");

        super.onStart();

    }

    /**
     * Override of the Fragment OnStop Life Cycle Method
     **/
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");

        super.onStop();

    }

    /**
     * Override of the OnDetach Fragment Life Cycle method
     **/
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");

        super.onDetach();
        // Clearing the context after detach means later dialog building would have no context to
        // use.
        context = null;
        // Ends polling when the fragment leaves its activity. Replies already in flight are then
        // dropped by the getActivity() check in processTransactionStatusUpdate.
        stopStatusCheckTimer();
    }

    /**
     * Method that displays the Nayax Transaction Status Dialog
     **/
    private void displayTransactionStatusDialog() {
        Log.i("INFO", "Display Transaction Status Dialog");

        // getView() is non-null here because the button tap that leads here comes from the
        // fragment's own view.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The dialog gets its content from the layout inflated below, which setView attaches
        // before show.
        final AlertDialog transactionStatusDialog = builder.create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own window.
        View dialogView = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogView);

        // Neither back nor an outside touch closes it. Close is the only way out, and it stays
        // hidden until an outcome or a failed request reveals it.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // Setup appropriate text for the dialog
        transactionStatus = dialogView.findViewById(R.id.nayax_transaction_status_description);

        progressBar = dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        // The spinner stays visible until a final outcome or a notify failure hides it.
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = dialogView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");

                // Play the click sound effect
                view.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

                // While exitScreen is still false, for example after a notify network failure,
                // Close only dismisses the dialog and leaves the restored activate button for
                // another try.
                if (exitScreen) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            }
        });

        transactionStatusDialog.show();
    }

    /**
     * Method that sets up the timer to check the status of a transaction
     **/
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // The null check stops a second call from starting another timer while one is active.
        if (timer == null) {
            this.timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread. It only queues a request, and the
                    // reply comes back through Volley's listeners.
                    getTransactionStatus();
                }
            };
            // First poll 1500 ms after the notify reply, then one every 1500 ms (at 1.5 s, 3 s,
            // 4.5 s, and so on) until a terminal step or onDetach cancels it. A tick does not wait
            // for the previous reply, so several polls can be in flight.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Method that stops the status check timer
     **/
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            // cancel stops future ticks; a request that is already queued still delivers its
            // response.
            timer.cancel();
            // Clearing the field lets setupStatusCheckTimer create a fresh timer later.
            timer = null;
        }
    }

    /**
     * Method that updates the transaction status dialog from a status response
     **/
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // getActivity() is null after detach, so a late reply is ignored instead of touching views
        // of a host that is gone.
        if (getActivity() != null) {
            // runOnUiThread runs at once on the main thread and otherwise posts to it, so the view
            // updates always happen there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing key, so a reply without
                    // currentStep, or with an unknown step, matches no branch and polling simply
                    // continues.
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");

                    // Non-terminal steps only update the text and leave the timer running; an
                    // empty responseMessage falls back to a fixed default.
                    if (currentStep.equals("NOTIFY_SENT")) {
                        if (responseMessage.isEmpty()) {
                            responseMessage = "Contacting Machine...";
                        }

                        transactionStatus.setText(responseMessage);

                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        if (responseMessage.isEmpty()) {
                            responseMessage = "Please refer to the machine and select your item(s)...";
                        }

                        transactionStatus.setText(responseMessage);

                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        // SETTLEMENT_RECEIVED, CANCEL_RECEIVED, REFUND_RECEIVED, SALE_RECEIVED and
                        // SALE_END_NOTIFICATION_RECEIVED are terminal. Each one sets exitScreen,
                        // hides the spinner, shows Close and stops the timer.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Get the updated app content to obtain the updated account balance
                        ((TabsActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Settlement and sale ask the activity for fresh app content, so the
                        // account balance is current, before polling stops. The cancel, refund and
                        // sale-end branches skip that refresh.
                        stopStatusCheckTimer();

                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        // A cancel shows its own text and requests no content refresh.
                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("REFUND_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Get the updated app content to obtain the updated account balance
                        ((TabsActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        // Sale end shows the same thank-you text as sale and settlement but does
                        // not refresh the balance.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    /**
     * Method that tells the Nayax machine to activate
     **/
    private void notifyNayax() {
        Log.i("INFO", "Notify Nayax");

        // The dialog is shown before the request is queued, so its views exist for whichever
        // listener fires.
        displayTransactionStatusDialog();

        // Retrieve the parameters map HashMap
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // These ids come from the same arguments map used in onViewCreated; a missing key gives
        // null here.
        final String nayaxId = parametersMap.get("com.jalrevik.MegaWash.KEY_NAYAX_MACHINE_ID");
        final String programId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
        final String planId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        final String vehicleId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID");
        final String vehiclePlanId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID");

        // Formats only year, month and day, using the device's default locale and time zone; no
        // clock time is included.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        final String localTime = dateFormatter.format(new Date());

        // Location and email fall back to empty strings when they are not stored, and are sent as
        // they are.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        final String emailAddress = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        String notifyNayaxUrl = "https://api.washvendor.example/ws/nayax/notifymember.php";

        // This map becomes a JSON object body through new JSONObject below, not form fields.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("email", emailAddress);
        parameters.put("nayaxid", nayaxId);
        parameters.put("programid", programId);
        parameters.put("localtime", localTime);
        parameters.put("planid", planId);
        parameters.put("vehicleid", vehicleId);
        parameters.put("vehicleplanid", vehiclePlanId);

        // Volley delivers both listeners on the main thread, which is why they change the dialog
        // views directly without runOnUiThread.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                try {

                    // getBoolean throws when error is missing or cannot be read as a boolean,
                    // which sends the reply to the catch block.
                    Boolean errorFlag = response.getBoolean("error");

                    // A reported error ends the attempt. exitScreen is set so Close leads to the
                    // summary screen, and the activate button is left in its processing state.
                    if (errorFlag) {
                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        exitScreen = true;

                    } else {
                        // A missing transactionId also throws and is handled like a parse error,
                        // so polling starts only once an id has been read.
                        String transactionId = response.getString("transactionId");
                        nayaxTransactionId = transactionId;

                        setupStatusCheckTimer();
                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please " +
                            "try again or contact support if the error continues.";
                    // After a parse failure no transaction id is stored and no polling starts; the
                    // activate button is restored so the user can try again.
                    transactionStatus.setText(errorMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    activateMachineButton.setText(activateButtonText);
                    activateMachineButton.setEnabled(true);

                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The network response is absent when no connection could be made
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "]" + ", Network Response Status Code ["
                        + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "]" + ", Raw Data ["
                        + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");

                // Uses the same message as the parse failure; exitScreen stays false, so Close
                // only dismisses the dialog.
                String errorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please " +
                        "try again or contact support if the error continues.";
                // After a network failure no polling is started; the activate button is restored
                // so the user can try again.
                transactionStatus.setText(errorMessage);
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
                activateMachineButton.setText(activateButtonText);
                activateMachineButton.setEnabled(true);
            }
        };

        // JsonObjectRequest sends a POST because the JSON body is non-null.
        JsonObjectRequest request = new JsonObjectRequest(notifyNayaxUrl, new JSONObject(parameters), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The access token is read from AppManager when Volley asks for headers, so each
                // request carries the token current at send time.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Disable caching
        request.setShouldCache(false);
        // Volley's default timeout and a maximum of -1 retries mean Volley sends the request once
        // and never resends it automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0f));

        // The shared queue runs the request on Volley's worker threads, so this method returns at
        // once.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + notifyNayaxUrl + "], Post Parameters [" + parameters.toString() + "]");
    }

    /**
     * Method that requests the current status of the Nayax transaction
     **/
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        String getTransactionStatusUrl = "https://api.washvendor.example/ws/nayax/gettransactionstatus.php";

        Map<String, String> parameters = new HashMap<String, String>();
        // Reads the id stored by the notify reply on every tick; the timer is only set up after
        // that id has been stored.
        parameters.put("id", nayaxTransactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                // processTransactionStatusUpdate still checks for a detached fragment before
                // touching the dialog.
                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The network response is absent when no connection could be made
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]" + ", Network Response Status Code ["
                        + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "]" + ", Raw Data ["
                        + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
                // A failed poll only reveals Close. The timer keeps running, so the next tick
                // tries again, and because exitScreen is unchanged, Close only dismisses the
                // dialog unless a step already ended the transaction.
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(getTransactionStatusUrl, new JSONObject(parameters), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Disable caching
        request.setShouldCache(false);
        // Each tick sends one request with the library's default timeout and no automatic resend,
        // so a lost reply reaches the error listener and the next scheduled poll tries again.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0f));

        // The status request is queued like the notify request; its reply goes to
        // processTransactionStatusUpdate or to the error listener above.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + getTransactionStatusUrl + "], Post Parameters [" + parameters.toString() + "]");
    }


}
