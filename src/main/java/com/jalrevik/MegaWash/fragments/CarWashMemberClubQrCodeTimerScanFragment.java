/*
 * Scans a QR code with the camera and sends it to a web service that activates a timer, along with
 * the program, plan and vehicle from the fragment's arguments. onViewCreated builds a QR-only
 * barcode detector and camera source, then configureCamera either attaches the preview or asks for
 * camera permission; onRequestPermissionsResult calls configureCamera again once permission is
 * granted. The detector's processor runs off the UI thread, and the first detection sets
 * displayedModalDialog and posts processTimerQrCodeMember to the UI thread. That method opens a
 * non-cancelable status dialog and queues the request. The response listener records
 * timerActivationSuccess and the transaction ID in shared preferences, and the dialog's close
 * button reads both to choose the next fragment.
 */
package com.jalrevik.MegaWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeTimerScanFragment extends Fragment {

    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Blocks handling of more than one detection. It starts false and this class only ever sets it
     * to true, so one fragment instance processes at most one QR code.
     */
    private boolean displayedModalDialog = false;
    /**
     * Created on the first detection that plays a tone, and released and cleared in onDetach.
     */
    private ToneGenerator toneGenerator;
    TextView qrCodeValue;
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Set to true only when the response's "error" field is false. The dialog's close button reads
     * it to choose between the count-up screen and going back to the timer screen to scan again.
     */
    boolean timerActivationSuccess = false;
    /**
     * Set by both onAttach overloads and cleared in onDetach. Besides building the detector,
     * camera source and dialog, it is also the lock object for detections.
     */
    Context context;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform releases deliver attachment only through this overload, so both overloads
     * forward to the same helper to store the context.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onViewCreated...");
        // getArguments must hold this map; the same map goes back to the timer screen when the
        // user closes or retries.
        final HashMap<String,Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Close Button
        Button closeButton = (Button)view.findViewById(R.id.button_close);
        // Returns to the timer fragment with the unchanged parameter map, abandoning the scan.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
        });

        // Record Google Play Services support
        boolean isGooglePlayServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
        String logMessage = "Inside CarWashMemberClubQrCodeTimerScanFragment (onCreate)... Google Play Services Available [" + isGooglePlayServicesAvailable + "]... ";
        cameraView = (SurfaceView)view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView)view.findViewById(R.id.text_qrcodevalue);
        // The preview stays hidden until displayCameraPreview runs, which happens only once camera
        // permission is confirmed.
        cameraView.setVisibility(View.INVISIBLE);

        int displayFlags = Barcode.QR_CODE;
        // Restricting the formats to QR_CODE means other barcode types in the frame produce no
        // detections.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(displayFlags).build();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        // The builder takes width then height, but the display height is passed first, so a 1080 x
        // 2340 px portrait screen requests a 2340 x 1080 landscape frame; the camera picks its
        // closest supported size.
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(displayHeight, displayWidth).setAutoFocusEnabled(true).build();
        logMessage += "Camera Window Height [" + displayHeight + " px]... Camera Window Width [" + displayWidth + " px]... ";

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {
                // If needed release any resources
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();
                // Frames with no barcode are ignored, and the detector keeps delivering frames.
                if (barcodeSparseArray.size() != 0) {

                    // Detection callbacks can arrive back to back, so the check and the set of
                    // displayedModalDialog happen under one lock.
                    synchronized (context) {

                        if (!displayedModalDialog) {

                            if (toneGenerator == null) {

                                // Volume 100 is the top of ToneGenerator's 0 to 100 range; the
                                // beep plays for 150 ms on each detection made before the dialog
                                // flag is set.
                                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                            }
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        }

                        // When several QR codes are in one frame, only the first entry of the
                        // sparse array is used.
                        String rawValue = barcodeSparseArray.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + rawValue + "]");

                        // QR codes encoded as URLs carry the numeric code after the marker
                        if (rawValue.contains("carwashqrcode_")) {

                            String[] rawValueParts = rawValue.split("carwashqrcode_");
                            // For "abc/carwashqrcode_12345" the split gives ["abc/", "12345"] and
                            // the last part "12345" is kept. If the marker ends the string, split
                            // drops the trailing empty piece and the text before the marker is
                            // kept.
                            rawValue = rawValueParts[rawValueParts.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + rawValue + "]");
                        }

                        // The flag is set here before the runnable is posted, so it blocks every
                        // later detection, including frames delivered before the runnable runs.
                        if (getActivity() != null && !displayedModalDialog) {

                            displayedModalDialog = true;
                            // rawValue may be reassigned above, so a final copy is needed for the
                            // anonymous Runnable to capture.
                            final String sQrCodeValue = rawValue;
                            // The text view, the dialog and the request setup touch views, so they
                            // must run on the main thread rather than the detector's thread.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Log.i("INFO", "Execute Code on Main Thread");
                                    qrCodeValue.setText("QR Code Detected");
                                    processTimerQrCodeMember(sQrCodeValue);
                                }
                            });
                        }
                    }
                }
            }
        });

        // Record Barcode Detector support
        boolean barcodeDetectorIsOperational = barcodeDetector.isOperational();
        logMessage += "Barcode Detector Is Operational [" + barcodeDetectorIsOperational + "]... ";
        // isOperational is false while the detector's native dependencies have not yet been
        // downloaded to the device.
        if(!barcodeDetector.isOperational()) {

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast, if any. A non-null
            // result means the low-storage broadcast is active, which keeps the dependency
            // download from finishing.
            boolean hasLowStorage = (getActivity().registerReceiver(null, intentFilter) != null);
            logMessage += "Has Low Storage [" + hasLowStorage + "]... ";
            if (hasLowStorage) {

                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Called last because displayCameraPreview uses cameraSource and cameraView, which must
        // already be built.
        configureCamera();
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onDetach...");
        super.onDetach();
        context = null;
        // Frees the camera once the fragment leaves its activity; the surface callback only stops
        // it.
        cameraSource.release();
        if (toneGenerator != null) {

            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private void configureCamera() {

        // Before API 23, permissions are granted at install time, so the runtime check applies
        // only from API 23 up.
        boolean cameraPermissionGranted = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED));
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

        if(cameraPermissionGranted) {

            displayCameraPreview();
        }
        else {

            // The request code must match the value checked in onRequestPermissionsResult, or a
            // granted permission will not start the preview.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    private void displayCameraPreview() {

        Log.i("INFO", "Display Camera Preview");

        // The camera can only start once the surface exists, so startup waits for surfaceCreated
        // instead of running here.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                Log.i("INFO", "Camera Surface Created...");
                try {

                    // start throws SecurityException without the permission, so the check is
                    // repeated here before using the camera.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {

                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch(IOException ioException) {

                    ioException.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                // Stops the camera when the surface goes away; surfaceCreated starts it again if
                // the view returns.
                cameraSource.stop();
            }
        });

        // Enable the camera view on the layout
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a spinner and hides the close button until a response arrives. It also assigns the
     * responseMessage, progressBar and closeDialogButton fields that both response listeners
     * update, so it must run before the request is queued.
     */
    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
        final View qrCodeStatusDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(qrCodeStatusDialogView);
        // Neither the back key nor an outside touch can dismiss the dialog, so the close button is
        // the only way out and its navigation always runs.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);
        responseMessage = (TextView)qrCodeStatusDialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar)qrCodeStatusDialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button)qrCodeStatusDialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();

                // On success the stored transaction ID decides the next screen; on failure the
                // user goes back to scan again.
                if(timerActivationSuccess) {

                    final HashMap<String,Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Read the transaction ID stored from the web service response
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String transactionId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                    // optString returns an empty string when the response has no "transactionId",
                    // so a success without one clears the stored state and goes to the first tab.
                    if (!transactionId.isEmpty()) {

                        // Start the Count Up timer
                        SharedPreferences.Editor updateSharedPreferences = sharedPreferences.edit();
                        updateSharedPreferences.putBoolean("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        // commit writes synchronously, so the count-up fragment shown next already
                        // sees the started flag.
                        updateSharedPreferences.commit();
                        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                    }
                    else {

                        resetStoredParameters();

                        // Programmatically tap the first tab
                        LinearLayout topLevelMenuLayout = (LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);
                        String fragmentId = ((TabsActivity.MenuItem)topLevelMenuLayout.getTag()).getFragmentId();
                        String fragmentTitle = ((TabsActivity.MenuItem)topLevelMenuLayout.getTag()).getMenuItemId();

                        ((TabsActivity)getActivity()).highlightSelectedTab(fragmentTitle);
                        ((TabsActivity)getActivity()).displayFragment(fragmentId, "", false, null);
                    }
                }
                else {

                    // Return to the previous fragment to enable the user to try scanning again
                    final HashMap<String,Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * Blanks every stored timer value, including the transaction ID, and clears the count-up flag
     * so no timer appears to be running.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor updateSharedPreferences = sharedPreferences.edit();
        updateSharedPreferences.putString("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        updateSharedPreferences.putString("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
        updateSharedPreferences.putString("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
        updateSharedPreferences.putString("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
        updateSharedPreferences.putString("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        updateSharedPreferences.putString("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
        updateSharedPreferences.putBoolean("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
        updateSharedPreferences.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Matches the request code passed to requestPermissions in configureCamera.
        if (requestCode == 50000) {

            // grantResults is empty when the permission request is interrupted, which is treated
            // the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for CAMERA Granted");

                if(getActivity() != null) {

                    // configureCamera changes the camera view's callback and visibility, so it is
                    // posted to the main thread when an activity is available.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                }
                else {

                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            }
            else {

                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Called once per fragment instance, from the detection path on the UI thread.
     */
    private void processTimerQrCodeMember(String qrCodeId) {

        Log.i("INFO", "Process Timer QR Code Member... QR Code ID [" + qrCodeId + "]");
        // The dialog comes first so the view fields used by the listeners are set before any
        // response can arrive.
        displayQrCodeStatusDialog();

        final HashMap<String,Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
        String planId = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID");
        String vehicleId = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID");
        String discountClub = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String discountClubOrderReferenceId = (String)parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        // A missing order reference is sent as an empty string; the other values are sent as read
        // from the map.
        discountClubOrderReferenceId = (discountClubOrderReferenceId == null) ? "" : discountClubOrderReferenceId;

        // Sends only the device's local date in yyyy-MM-dd form, with no time of day, using the
        // default time zone.
        String sCurrentTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // The keys are the form field names the web service reads from the JSON body.
        Map<String,String> parameters = new HashMap<>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("email", email);
        parameters.put("programid", programId);
        parameters.put("qrcodeid", qrCodeId);
        parameters.put("localtime", sCurrentTime);
        parameters.put("planid", planId);
        parameters.put("vehicleid", vehicleId);
        parameters.put("discountclub", discountClub);
        parameters.put("discountcluborderid", discountClubOrderReferenceId);
        parameters.put("vehicleplanid", vehiclePlanId);

        Response.Listener<JSONObject> postResultListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject postResponse) {

                Log.i("INFO", "Web Service Response (Process Timer QR Code Member) = [" + postResponse.toString() + "]");

                // Update the screen messaging based on the result of the operation
                try {

                    // getBoolean throws JSONException if "error" is missing or is not a boolean;
                    // the catch block then shows the generic message and timerActivationSuccess
                    // stays false.
                    boolean error = postResponse.getBoolean("error");
                    if(!error) {

                        timerActivationSuccess = true;
                    }

                    // The transaction ID is stored even when "error" is true, and an empty string
                    // is stored if the field is absent; the close button reads it only on success.
                    String transactionId = postResponse.optString("transactionId");
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor updateSharedPreferences = sharedPreferences.edit();
                    updateSharedPreferences.putString("com.jalrevik.MegaWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);
                    updateSharedPreferences.commit();

                    String serverResponse = postResponse.optString("responseMessage");

                    // Shows the server's own message, then swaps the spinner for the close button
                    // so the user can move on.
                    responseMessage.setText(serverResponse);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException jsonException) {

                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Member)... Message [" + jsonException.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Add error listener to determine whether the web service call succeeded
        Response.ErrorListener postResultErrorListener = new Response.ErrorListener() {

            // Network failures, timeouts and HTTP error statuses end here; timerActivationSuccess
            // is left false, so closing the dialog leads back to scanning.
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Member)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Send the web service request
        JsonObjectRequest httpRequest = new JsonObjectRequest("https://api.carwash.example/ws/iotdevice/timeractivation/processrequestmember.php", new JSONObject(parameters), postResultListener, postResultErrorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Each request carries the current access token from AppManager as a header, read
                // again each time the headers are built.
                Map<String, String> authenticationHeaders = new HashMap<>();
                authenticationHeaders.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return authenticationHeaders;
            }
        };

        // Caching is turned off so every scan reaches the server instead of reusing a stored
        // reply.
        httpRequest.setShouldCache(false);
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // The library's default timeout bounds the wait on the connection. With -1 retries, Volley's retry
        // check fails at once, so the request is sent only once.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        httpRequest.setRetryPolicy(policy);
        // Volley runs the request in the background and delivers both listeners on the main
        // thread, where they can update the dialog views.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [https://api.carwash.example/ws/iotdevice/timeractivation/processrequestmember.php], Post Parameters [" + parameters.toString() + "]");
    }
}
