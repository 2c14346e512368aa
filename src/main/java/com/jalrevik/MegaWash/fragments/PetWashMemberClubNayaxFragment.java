/*
 * Lets a member start a pet wash on a machine and then follows that machine transaction until it
 * ends. Pressing the activate button saves and replaces its label, disables it, opens a modal
 * status dialog and sends the activation request. The dialog's views go into fields that the
 * network callbacks and the status handler later write to. A successful reply stores the
 * transaction id and starts a timer that polls the status service every 1.5 seconds, applying each
 * reply on the UI thread until a final step stops the timer. The exitScreen flag decides whether
 * closing the dialog moves on to the summary screen or hands the button back for another try.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

public class PetWashMemberClubNayaxFragment extends Fragment {

    /**
     * Host context, set on attach and cleared on detach; the dialog builder and the logo image
     * load both need it while attached.
     */
    Context context;
    Button activateMachineButton;
    Button closeDialogButton;
    ProgressBar progressBar;
    TextView transactionStatus;
    /**
     * Non-null only while status polling is scheduled; the null check in setupStatusCheckTimer
     * relies on this so that at most one timer runs at a time.
     */
    Timer timer;
    /**
     * Starts false and is only ever set to true in the shown code, so once a transaction ends or
     * the service reports an error, every later close of the dialog leaves the screen.
     */
    boolean exitScreen = false;
    /**
     * Empty until the activation reply supplies an id; each status poll sends whatever value it
     * holds at that moment.
     */
    String nayaxTransactionId = "";
    FrameLayout frameLayout;
    /**
     * Label captured on each activate press so the close handler can put it back after a failed
     * attempt.
     */
    CharSequence activateMachineButtonText;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * On newer platform levels the Context overload's super call also invokes this Activity
     * overload. The helper can therefore run twice with the same host, and a repeat just assigns
     * the same value.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext (Context context) {
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_nayax, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");
        final Bundle arguments = this.getArguments();
        // Requires arguments holding a HashMap under BUNDLE_PARAMETERS_MAP; without them the cast
        // or the map lookups below throw before any view is filled.
        final HashMap <String, Object> parametersMap = (HashMap <String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String servicesItemName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME");
        final String servicesItemPrice = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_PRICE");
        final String machineId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_NAYAX_MACHINE_ID");
        Log.i("INFO", "Program Name [" + servicesItemName + "], Price [" + servicesItemPrice + "], Nayax ID [" + machineId + "]");
        // The logo URL comes from the shared app content's carwashmembership object; optString
        // yields an empty string when the key is absent.
        final String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        final ImageView carWashAppLogoImageView = view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashAppLogoImageView);
        final TextView carWashAppNameTextView = view.findViewById(R.id.text_pet_wash_member_club_program_name);
        final TextView servicesItemNameTextView = view.findViewById(R.id.text_pet_wash_services_item_description);
        // Both text views show the selected program name; the price is read above only for the log
        // line.
        carWashAppNameTextView.setText(servicesItemName);
        servicesItemNameTextView.setText(servicesItemName);
        activateMachineButton = view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Log.i("INFO", "Pressed ACTIVATE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Saved before the label is replaced with the localized processing text, so a
                // retry restores what the user originally saw.
                activateMachineButtonText = activateMachineButton.getText();
                activateMachineButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PROCESSING"));
                // Disabling the button blocks a second activation request while the first is in
                // flight. It is enabled again only when the dialog is closed without leaving the
                // screen.
                activateMachineButton.setEnabled(false);
                notifyNayax();
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach () {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");
        super.onDetach();

        // Clean up memory
        context = null;
        stopStatusCheckTimer();
    }

    private void displayTransactionStatusDialog () {
        Log.i("INFO", "Display Transaction Status Dialog");
        // getView is non-null here because this runs from the activate click handler, after the
        // view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog transactionStatusDialog = builder.create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog supplies its own container through setView.
        View dialogLayout = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogLayout);
        // Back and outside touches are disabled, so the close button is the only way out; it stays
        // hidden until a final step or an error reveals it.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);
        // These three views are kept in fields because the activation listeners, the poll error
        // listener and the status handler all update them after this method returns.
        transactionStatus = dialogLayout.findViewById(R.id.nayax_transaction_status_description);
        progressBar = dialogLayout.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = dialogLayout.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();
                // exitScreen is set only on a final transaction step or a service-reported error.
                // In those cases closing the dialog also moves on to the summary screen. After a
                // network or parse error the user stays here and may try again.
                if (exitScreen) {
                    ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                } else {
                    // Restores the label saved at the activate press; the button was disabled then
                    // and is enabled again only on this path.
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });
        transactionStatusDialog.show();
    }

    private void setupStatusCheckTimer () {
        Log.i("INFO", "Setup Status Check Timer");
        // A second call while a timer exists does nothing, so a repeated successful activation
        // reply cannot start a duplicate polling loop.
        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run () {
                    // Runs on the Timer's own background thread; getTransactionStatus only builds
                    // a request and adds it to the queue.
                    getTransactionStatus();
                }
            };
            long delay = 1500;
            long interval = 1500;
            // With a 1500 ms delay and a 1500 ms interval, polls go out at about 1.5 s, 3.0 s, 4.5
            // s and so on after the activation reply, until the timer is cancelled.
            timer.schedule(timerTask, delay, interval);
        }
    }

    private void stopStatusCheckTimer () {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            // Cancelling discards the scheduled polls. Setting the field to null lets a later
            // setup call create a new timer.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate (final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        // Skips the update when the fragment is no longer attached, since runOnUiThread and the
        // TabsActivity cast both need a host activity.
        if (getActivity() != null) {
            final Runnable run = new Runnable() {
                public void run () {
                    Log.i("INFO", "UI Thread Run Method");
                    // optString returns an empty string for a missing key, so a reply with no step
                    // or an unlisted step matches no branch. The dialog then stays as it is and
                    // polling continues.
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");
                    if (currentStep.equals("NOTIFY_SENT")) {
                        if (responseMessage.isEmpty()) {
                            // The service message is preferred; this default text appears only
                            // when it sends an empty or missing responseMessage.
                            responseMessage = "Contacting Machine...";
                        }
                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        if (responseMessage.isEmpty()) {
                            responseMessage = "Please refer to the machine and select your item(s)...";
                        }
                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        // Settlement is a final step. It shows a fixed thank-you text, reveals the
                        // close button and asks TabsActivity to refresh app content with the
                        // account-balance refresh source before stopping the polls.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        // Cancel and refund are final steps that end polling and show a fixed text
                        // without a balance refresh; any responseMessage from the service is
                        // ignored.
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
                        // Sale is handled like settlement, including the balance refresh. The
                        // sale-end notification below ends the flow the same way but without a
                        // refresh.
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }
                }
            };
            // Every branch touches views, so the work is posted to the main thread whichever
            // thread delivered the reply.
            getActivity().runOnUiThread(run);
        }
    }

    private void notifyNayax () {
        Log.i("INFO", "Notify Nayax");
        // The dialog must be shown first, because it assigns transactionStatus, progressBar and
        // closeDialogButton, which the listeners defined below write to.
        displayTransactionStatusDialog();
        final Bundle arguments = this.getArguments();
        final HashMap <String, Object> parametersMap = (HashMap <String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String nayaxId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_NAYAX_MACHINE_ID");
        final String programId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
        final String planId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        final String petId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_PET_ID");
        // Only the calendar date in the device's default time zone is sent under localtime, with
        // no time of day.
        final String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, so the request is still sent with blank
        // location or email values.
        final String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        final String userEmailAddress = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
        // The string map becomes the JSON request body, so each entry is sent as a JSON string
        // value, and a null id from the arguments is sent as well.
        final Map <String, String> postParameters = new HashMap <String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", locationId);
        postParameters.put("email", userEmailAddress);
        postParameters.put("nayaxid", nayaxId);
        postParameters.put("programid", programId);
        postParameters.put("localtime", localTime);
        postParameters.put("planid", planId);
        postParameters.put("petid", petId);
        Response.Listener <JSONObject> webServiceResponseListener = new Response.Listener <JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + jsonResponse.toString() + "]");
                try {
                    // getBoolean throws when the error key is absent or not boolean, which sends
                    // the reply to the catch block below.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // A service-reported error counts as final, so closing the dialog moves on
                        // to the summary screen instead of allowing a retry.
                        exitScreen = true;
                    } else {
                        String transactionId = jsonResponse.getString("transactionId");
                        nayaxTransactionId = transactionId;
                        // On success the dialog keeps its spinner and hidden close button; from
                        // here only status poll replies change it.
                        setupStatusCheckTimer();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax Pet)... Message [" + e.getMessage() + "]");
                    // exitScreen is left unchanged here, so closing the dialog re-enables the
                    // activate button for another attempt.
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Notify Nayax Pet)... Error Message [" + error.getMessage() + "]");
                // A transport failure, such as a timeout, no connection or an HTTP error status,
                // is treated like the parse failure above: the close button appears and a retry is
                // allowed.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };
        JsonObjectRequest webServiceRequest = new JsonObjectRequest("https://www.service-host.example/ws/nayax/notifymemberpet.php", new JSONObject(postParameters), webServiceResponseListener, webServiceErrorListener);
        // Caching is turned off so a repeated activation is never answered from a stored response.
        webServiceRequest.setShouldCache(false);
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // The library's default timeout bounds the wait on the connection. With -1 retries, the first
        // failure goes straight to the error listener with no retry.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        webServiceRequest.setRetryPolicy(policy);
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.service-host.example/ws/nayax/notifymemberpet.php], Post Parameters [" + postParameters.toString() + "]");
    }

    private void getTransactionStatus () {
        Log.i("INFO", "Get Transaction Status");
        final Map <String, String> postParameters = new HashMap <String, String>();
        // This method is reached only from the timer, which starts after the id has been stored,
        // so polls carry the id from the activation reply.
        postParameters.put("id", nayaxTransactionId);
        Response.Listener <JSONObject> webServiceResponseListener = new Response.Listener <JSONObject>() {
            @Override
            public void onResponse (JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                // Every reply, including one with an unknown step, goes to the status handler,
                // which decides whether polling stops.
                processTransactionStatusUpdate(jsonResponse);
            }
        };
        // A failed poll shows the close button, so the user is not held in the dialog. The timer
        // keeps running, so the next tick tries again.
        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error) {
                // No network response is available for timeouts and connection failures
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "n/a") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };
        JsonObjectRequest webServiceRequest = new JsonObjectRequest("https://www.service-host.example/ws/nayax/gettransactionstatus.php", new JSONObject(postParameters), webServiceResponseListener, webServiceErrorListener);
        webServiceRequest.setShouldCache(false);
        // The library default of 2500 ms is longer than the 1500 ms poll interval, so a slow poll
        // can still be pending when the next one is sent.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // Same timeout and no-retry setup as the activation call, so polling is paced only by the
        // timer interval.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        webServiceRequest.setRetryPolicy(policy);
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.service-host.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + postParameters.toString() + "]");
    }
}
