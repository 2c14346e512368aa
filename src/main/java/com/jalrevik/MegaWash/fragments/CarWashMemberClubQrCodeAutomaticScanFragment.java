/*
 * Runs a camera screen that scans a member QR code and asks a web service to activate a car wash
 * for it. The barcode detector hands each frame's codes over on a background thread. The first
 * code is trimmed to the text after its last marker, then passed to the UI thread, where a
 * one-time flag admits a single activation. The POS type in the argument map picks the flow: one
 * POST whose reply ends the attempt, or a POST that returns a transaction id followed by a timer
 * that polls its status until the server reports completion. Both flows first build a status
 * dialog whose message, spinner and close-button fields the network callbacks then update. The
 * close button leads to a summary screen on success, or back to the previous screen with the same
 * arguments.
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
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Host context stored on attach and cleared in onDetach; the detection callback also locks on
     * it, so detection batches are handled one at a time.
     */
    Context context;

    private SurfaceView cameraView;
    /**
     * Status label under the preview; it gets a fixed text once a code is accepted.
     */
    TextView qrCodeValue;

    private BarcodeDetector barcodeDetector;
    /**
     * Owns the camera and feeds its frames to barcodeDetector; started in surfaceCreated, stopped
     * in surfaceDestroyed and released only in onDetach.
     */
    private CameraSource cameraSource;

    /**
     * Set to true on the UI thread when the first code is accepted and never cleared in this
     * class, so every later detection in this fragment instance is ignored.
     */
    private boolean displayedModalDialog = false;
    /**
     * responseMessage, progressBar and closeDialogButton are bound each time the status dialog is
     * built, and the network callbacks write to them; that is why both activation methods show the
     * dialog before sending their request.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Polling timer for the trigger-and-poll flow; null whenever no polling is active, which
     * startTimer relies on so that it never schedules a second timer.
     */
    Timer timer;
    /**
     * Read by the dialog close button to choose the next screen; set from the single-request reply
     * or from a completed status poll.
     */
    boolean washActivationSuccess = false;
    /**
     * Id returned by the trigger call and sent as "id" on each status poll; stays empty until a
     * trigger reply is accepted.
     */
    String sTransactionId = "";

    /**
     * Beep generator on the music stream at volume 100, the top of the tone volume range; created
     * together with the fragment instance.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

    /**
     * Both attach overloads route through onAttachToContext, so context is set whichever one the
     * platform calls; when both run, the second call stores the same host again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this Activity overload, so context is still set there.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        // Inflates without attaching to the container; the fragment framework adds the returned
        // root itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container,
                false);
    }

    /**
     * Builds the whole scan pipeline in order: close button, detector, camera source, detection
     * processor, and finally the camera permission check. The arguments must carry a serializable
     * HashMap under BUNDLE_PARAMETERS_MAP.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");

        // Held in a final local so the close button and the detection Runnable can read it and
        // pass it back when navigating.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments()
                .getSerializable("BUNDLE_PARAMETERS_MAP");

        final Button closeButton = (Button) view.findViewById(R.id.button_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE...");

                // Returns to the automatic QR screen with the same parameter map, so that screen
                // gets back the inputs it passed here.
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment(
                        "CarWashMemberClubQrCodeAutomatic",
                        "",
                        false,
                        parametersMap
                );
            }
        });

        // Play Services availability is only added to logMessage; setup continues whatever the
        // result.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int iPlayServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(context);
        String logMessage = "Inside CarWashMemberClubQrCodeAutomaticScanFragment " +
                "(onCreate)... " +
                "Google Play Services Available [" + (iPlayServicesAvailable == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        //Start this as INVISIBLE, later on when we check the permission for the Camera service, if it
        //is granted, then we make the Camera service view VISIBLE
        cameraView.setVisibility(View.INVISIBLE);

        // Limiting the detector to QR codes means other barcode formats never reach
        // receiveDetections.
        barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // The preview size requested below is taken from the window's pixel size on the activity's
        // default display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int iWindowWidth = displayMetrics.widthPixels;
        int iWindowHeight = displayMetrics.heightPixels;
        final int iHeight = iWindowHeight;
        final int iWidth = iWindowWidth;

        // Autofocus is enabled. The source is built here but is started only in surfaceCreated,
        // once a surface exists and permission is confirmed.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(iHeight, iWidth)
                .setAutoFocusEnabled(true)
                .build();

        logMessage += "Camera Window Height [" + iHeight + " px]... Camera Window Width ["
                + iWidth + " px]... ";

        // receiveDetections runs on the detector's worker thread for each processed frame, not on
        // the UI thread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();

                // Frames without codes are skipped silently. For a frame with codes, the tone
                // plays before the dialog flag is checked, so it sounds for each such frame, even
                // after a code has been accepted.
                if (qrcodes.size() != 0) {
                    // Locking on the host context means overlapping detection batches are handled
                    // one at a time.
                    synchronized (context) {
                        
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        
                        // Only the first code in the frame is used when several are detected.
                        String sQrCodeValue = qrcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Codes without the marker are sent whole as the QR code id.
                        if (sQrCodeValue.contains("carwashqrcode_")) {

                            // split takes a regular expression, and the marker contains no special
                            // characters, so it matches literally. For example,
                            // "xcarwashqrcode_42" splits into "x" and "42", and "42" becomes the
                            // qrcodeid sent to the server.
                            String[] urlArray = sQrCodeValue.split("carwashqrcode_");

                            //The LAST element in the string array holds the QR code value
                            String sCarWashTunnelDeviceId = urlArray[urlArray.length - 1];
                            sQrCodeValue = sCarWashTunnelDeviceId;

                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }

                        // This check runs off the UI thread, while the flag is set on it. Two
                        // detections can both pass before the posted Runnable runs, so the
                        // Runnable checks the flag again.
                        if(getActivity() != null && !displayedModalDialog){
                            // Copied into a final local so the Runnable can capture it, since
                            // sQrCodeValue is reassigned above.
                            final String sQrCodeValueConst = sQrCodeValue;

                            //Invoke the UI Element from the Main UI Thread
                            //For this to work, you need to run it via getActivity().runOnUiThread()
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Code that uses UI elements and needs to run on the Main UI thread goes here...
                                    Log.i("INFO", "Execute Code on Main Thread");

                                    if(displayedModalDialog){
                                        return;
                                    }

                                    qrCodeValue.setText("QR Code Detected");

                                    //Also, display a modal
                                    displayedModalDialog = true;

                                    // KEY_POS_TYPE is required, because equals is called on its
                                    // value. "exacta" and "unitec" take the trigger-and-poll flow.
                                    // Every other value, including "washddi" and unknown ones,
                                    // takes the single-request flow.
                                    String sPosType = parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");

                                    if(sPosType.equals("exacta")){
                                        //Display the appropriate modal dialog to provide the user with the
                                        //status of this operation.
                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValueConst);
                                    }else
                                    if(sPosType.equals("unitec")){
                                        //Display the appropriate modal dialog to provide the user with the
                                        //status of this operation.
                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValueConst);
                                    }else
                                    if(sPosType.equals("washddi")){
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCodeValueConst);
                                    }else
                                    {
                                        //Default to the following behavior for any other POS Type
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCodeValueConst);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // isOperational stays false while the detector's native dependencies are not yet on the
        // device; setup still continues below.
        logMessage = logMessage + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // A null receiver only reads the current sticky broadcast for the filter and registers
            // nothing, so a non-null intent means the low-storage state is in effect.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            Intent intent = getActivity().registerReceiver(null, lowStorageFilter);
            boolean hasLowStorage = (intent != null);

            logMessage += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Called last, so the preview can start only after the detector's processor is attached.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    /**
     * Clears context, releases the camera and cancels any polling timer, so no further status
     * polls are scheduled once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        context = null;

        //Release the Camera Source
        cameraSource.release();

        stopTimer();
    }

    /**
     * Shows the preview if CAMERA is granted, and otherwise asks for it. Runtime checks apply only
     * from API 23 (M); below that, the install-time grant counts. After a grant,
     * onRequestPermissionsResult calls this again, and it then takes the preview branch.
     */
    private void configureCamera(){
        boolean permissionGranted = false;

        //If this is true, check the permission for the Camera service
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            } else {
                permissionGranted = true;
            }
        }else{
            //For older versions of Android use the following code block instead.
            permissionGranted = true;
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + permissionGranted + "]");

        if(permissionGranted){
            displayCameraPreview();
        }else{
            //The result of this request is handled in onRequestPermissionsResult(int, String[], int[])
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * The surface callback is registered before the view is made visible below, so it is already
     * in place when the surface appears.
     */
    private void displayCameraPreview(){
        Log.i("INFO", "Display Camera Preview");

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // Permission is checked again because surface creation can happen later than
                    // configureCamera ran; without a grant the camera stays off. An IOException
                    // from start is only printed, which leaves a blank preview.
                    boolean permissionGranted = false;

                    //If this is true, check the permission for the Camera service
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                        } else {
                            permissionGranted = true;
                        }
                    }else{
                        //For older versions of Android use the following code block instead.
                        permissionGranted = true;
                    }

                    if (permissionGranted) {
                       cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("INFO", "Camera Surface Changed...");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Destroyed...");
                // Stopping on surface destruction frees the camera while the view is gone; the
                // source is released only in onDetach, so a new surface can start it again.
                cameraSource.stop();
            }
        });

        // A SurfaceView creates its surface only once it is visible in a window, so this line
        // leads to surfaceCreated and the camera start.
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a dialog with the spinner showing and the close button hidden. The callbacks reveal
     * the button once a reply, an error or a failed poll arrives, and that button is the only way
     * out of the dialog. Each call rebinds responseMessage, progressBar and closeDialogButton to
     * the new dialog's views.
     */
    private void displayQrCodeStatusDialog(){
        Log.i("INFO", "Display QR Code Status Dialog");
        // getView must still be present here; both callers run on the UI thread while the fragment
        // has its view.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
        View customView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(customView);
        // Back press and outside touches cannot dismiss the dialog, so the close button's routing
        // always runs.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) customView.findViewById(
                R.id.qr_code_status_description);

        //Make the Progress bar visible
        progressBar = (ProgressBar) customView.findViewById(
                R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) customView.findViewById(
                R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                qrCodeStatusDialog.dismiss();

                // On success, goes to the summary screen with no parameters; otherwise it rereads
                // the arguments and returns to the automatic QR screen with the same inputs.
                if(washActivationSuccess){
                    //Launch the "Car Wash Member Club Summary" Fragment
                    ((TabsActivity)getActivity()).displayFragment
                            (
                                    "CarWashMemberClubSummary",
                                    "",
                                    false,
                                    null
                            );
                }else{
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments()
                            .getSerializable("BUNDLE_PARAMETERS_MAP");

                    //Go back to the "CarWashMemberClubQrCodeAutomatic" Fragment
                    ((TabsActivity)getActivity()).displayFragment
                            (
                                    "CarWashMemberClubQrCodeAutomatic",
                                    "",
                                    false,
                                    parametersMap
                            );
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * Blanks the stored discount-club and member-extras values by writing empty strings rather
     * than removing the keys, so later reads get "" instead of their defaults.
     */
    private void resetStoredParameters(){
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

        editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

        // commit writes to storage synchronously on the calling thread before returning.
        editor.commit();
    }

    /**
     * Creates the polling timer only when none exists, so a repeated call adds no second poller.
     * getTransactionStatus runs on the timer's own background thread, first one interval after the
     * start and then each interval until stopTimer cancels it.
     */
    private void startTimer(){
        Log.i("INFO", "Start Timer");

        if(timer == null) {
            timer = new Timer();
            TimerTask transactionStatusTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            //Poll the transaction status every 1500 ms
            timer.schedule(transactionStatusTimerTask, 1500, 1500);
        }
    }

    /**
     * Cancels and drops the timer. A poll that is already running may still finish, and its reply
     * can still reach processTransactionStatusUpdate; the null lets a later startTimer create a
     * fresh timer.
     */
    private void stopTimer(){
        Log.i("INFO", "Stop Timer");

        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Applies one poll reply on the UI thread, and drops it when getActivity is null, as after
     * detach. The message is shown for every reply, but the spinner, close button, success flag
     * and timer change only when transactionComplete is "Y".
     */
    private void processTransactionStatusUpdate(final JSONObject jsonObject){
        Log.i("INFO", "Process Transaction Status Update");

        if(getActivity() != null) {
            //Invoke the UI Element from the Main UI Thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString gives "" for missing keys, so a reply without
                    // washActivationSuccess counts as a failure, and one without
                    // transactionComplete keeps polling.
                    String transactionComplete = jsonObject.optString ("transactionComplete");
                    String responseMessageStr = jsonObject.optString ("responseMessage");
                    boolean washActivationSuccessStr = jsonObject.optString("washActivationSuccess")
                            .equals("Y");

                    responseMessage.setText (responseMessageStr);

                    // Example: {"transactionComplete":"N"} only updates the text.
                    // {"transactionComplete":"Y","washActivationSuccess":"Y"} ends polling, clears
                    // the stored values and sends the close button to the summary screen.
                    if(transactionComplete.equals("Y")){
                        washActivationSuccess = washActivationSuccessStr;

                        //Make Progress bar invisible
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        if(washActivationSuccess){
                            //Reset the stored parameters for this process
                            resetStoredParameters();
                        }

                        // Stopping the timer here is what ends polling in the normal case;
                        // otherwise it runs until onDetach.
                        stopTimer();
                    }
                }
            });
        }
    }

    /**
     * Handles only request code 50000 from configureCamera; an empty grant array counts as denied.
     * On denial the camera view stays invisible and scanning never starts, while the close button
     * still works.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {
            case 50000:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for CAMERA Granted");

                    // On a grant, configureCamera runs again, posted to the UI thread when the
                    // activity is present, and this time it finds the permission and shows the
                    // preview.
                    if(getActivity() != null) {
                        //Invoke the UI Element from the Main UI Thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INFO", "Call Configure Camera on Main UI Thread");
                                configureCamera();
                            }
                        });
                    }else{
                        Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                        configureCamera();
                    }

                } else {
                    Log.i("INFO", "Permission for CAMERA Denied");
                }
                return;
        }
    }

    /**
     * Single-request activation used for every POS type except "exacta" and "unitec". It shows the
     * status dialog, gathers ids from the argument map and user values from shared preferences,
     * and posts them once. The reply settles the dialog: the server's message on a parsed reply,
     * or a generic message on a parse or network error.
     */
    private void processAutomaticWashQrCodeMemberSynchronous(final String qrCodeId){
        Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + qrCodeId + "]");
        displayQrCodeStatusDialog();

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments()
                .getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sCarWashProgramId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
        final String sSelectedPlanId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        final String sVehiclePlanId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID");
        final String sVehiclePlanEmailAddress = parametersMap.get
                ("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");

        final String sCarWashMemberDiscountClub = parametersMap
                .get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");

        // Null or empty order reference ids become "", so the key is always sent with a string
        // value.
        final String sCarWashMemberDiscountClubOrderReferenceId = TextUtils.isEmpty(
                parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"))
                ? ""
                : parametersMap
                        .get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        final String sPosType = parametersMap
                .get("com.jalrevik.MegaWash.KEY_POS_TYPE");

        /**
         * Pull the Car Wash Member Extras Order Reference ID value.
         */
        final String sCarWashMemberExtrasOrderReferenceId = TextUtils.isEmpty(
                parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID"))
                ? ""
                : parametersMap
                .get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");

        //yyyy-MM-dd
        String LOCAL_TIME_FORMAT = "yyyy-MM-dd";
        // Date only, formatted in the device's default time zone and locale; the server receives
        // no time of day.
        SimpleDateFormat localTimeDateFormat = new SimpleDateFormat(LOCAL_TIME_FORMAT);
        Date localTimeDate = new Date();
        String localTime = localTimeDateFormat.format(localTimeDate);

        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY",
                        Context.MODE_PRIVATE);
        final String sLocationId = sharedPreferences.getString(
                "com.jalrevik.MegaWash.KEY_LOCATION_ID",
                ""
        );
        final String sUserEmailAddress = sharedPreferences.getString(
                "com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS",
                ""
        );

        //Check and see if the Wash Club Linked Accounts feature is enabled
        String sWashClubLinkedAccountsEnabled = "N";
        // The linked-accounts flag defaults to "N" when it is missing or empty. The lookup
        // requires appContent to hold a "styles" object.
        if((!TextUtils.isEmpty(AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled")))){
            sWashClubLinkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        }

        // The vehicle plan email is sent only when the flag is "Y" and that email is non-empty;
        // otherwise the signed-in user's stored email is sent. Example: flag "Y" with an empty
        // plan email gives the user email, and flag "N" with a plan email set also gives the user
        // email.
        final String sEmailAddress = (sWashClubLinkedAccountsEnabled.equals("Y")
                && (!TextUtils.isEmpty(sVehiclePlanEmailAddress)))
                ? sVehiclePlanEmailAddress
                : sUserEmailAddress;

        // "mobilepos" and "washddi" each have their own endpoint; every other POS type that
        // reaches this method uses the third.
        String postUrl = "";

        //Select the web service API endpoint for the POS Type
        if(sPosType.equals("mobilepos")) {
            postUrl = (
                    "https://www.service-host.example/ws/tunneldevice/processrequestmember.php"
            );

        }else if(sPosType.equals("washddi")){
            postUrl = (
                    "https://www.service-host.example/ws/washddi/automaticwashactivation/processrequestmember.php"
            );
        }else{
            postUrl = (
                    "https://www.service-host.example/ws/iotdevice/automaticwashactivation/processrequestmember.php"
            );
        }

        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("appid", AppManager.getInstance().getAppId());
        postParam.put("locationid", sLocationId);
        postParam.put("email", sEmailAddress);
        postParam.put("programid", sCarWashProgramId);
        postParam.put("qrcodeid", qrCodeId);
        postParam.put("localtime", localTime);
        postParam.put("planid", sSelectedPlanId);
        postParam.put("vehicleid", sVehicleId);
        postParam.put("discountclub", sCarWashMemberDiscountClub);
        postParam.put("discountcluborderid", sCarWashMemberDiscountClubOrderReferenceId);
        postParam.put("vehicleplanid", sVehiclePlanId);
        postParam.put("postype", sPosType);
        postParam.put("extrasorderid", sCarWashMemberExtrasOrderReferenceId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + jsonResponse.toString() + "]");

                try {
                    // getBoolean throws if "error" is missing or not boolean-like, which lands in
                    // the catch and shows the generic message.
                    boolean error = jsonResponse.getBoolean("error");
                    if(!error) {
                        // Success is recorded before the message is read. A reply with error false
                        // but no responseMessage therefore still marks success and clears the
                        // stored values, yet shows the generic message.
                        washActivationSuccess = true;
                        resetStoredParameters();

                        // Program ids containing "vacuum" are not counted. Other successful
                        // activations add one to each of two review-prompt counters: an unset
                        // counter becomes 1, and 3 becomes 4.
                        if(!sCarWashProgramId.contains("vacuum")) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt(
                                    "com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",
                                    sharedPreferences.getInt(
                                            "com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",
                                            0
                                    ) + 1
                            );
                            editor.putInt(
                                    "com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT",
                                    sharedPreferences.getInt(
                                            "com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT",
                                            0
                                    ) + 1
                            );
                            editor.commit();
                        }
                    }

                    String responseMessageStr = jsonResponse.getString ("responseMessage");
                    responseMessage.setText (responseMessageStr);

                    //Make Progress bar invisible
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                } catch (JSONException jsone) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + jsone.getMessage() + "]");

                    String sGenericErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                    responseMessage.setText (sGenericErrorMessage);

                    //Make Progress bar invisible
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");

                String sGenericErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                responseMessage.setText (sGenericErrorMessage);

                //Make Progress bar invisible
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // The parameter map becomes the JSON request body, and with a body present Volley sends
        // the request as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( postUrl, new JSONObject(postParam),
                listener, errorListener
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it performs the request, so the access token
                // AppManager holds at that moment is the one sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put(
                        "X-Beacon-Mobile-Access-Token",
                        AppManager.getInstance().getAccessToken()
                );
                return headers;
            }
        };
        // Volley keeps no cached copy of this reply.
        jsonObjectRequest.setShouldCache(false);

        // The timeout is Volley's own default request timeout. A retry count of -1
        // means no retries, so a timed-out activation is never sent twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0f));

        // The shared queue from AppManager runs the request and calls back the listener or
        // errorListener.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + postUrl + "], Post Parameters [" + postParam.toString() + "]");
    }

    /**
     * Trigger-and-poll activation for "exacta" and "unitec". It posts the same fields as the
     * single-request flow except extrasorderid, always with the user's stored email. An accepted
     * trigger keeps the spinner going while startTimer polls with the returned transactionId; an
     * error flag, a parse failure or a network error settles the dialog at once.
     */
    private void processAutomaticWashQrCodeMemberAsynchronous(final String qrCodeId){
        Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + qrCodeId + "]");
        displayQrCodeStatusDialog();

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments()
                .getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sCarWashProgramId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
        final String sSelectedPlanId = parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_ID");
        final String sVehiclePlanId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID");

        final String sCarWashMemberDiscountClub = parametersMap
                .get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");

        final String sCarWashMemberDiscountClubOrderReferenceId = TextUtils.isEmpty(
                parametersMap.get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"))
                ? ""
                : parametersMap
                .get("com.jalrevik.MegaWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        final String sPosType = parametersMap
                .get("com.jalrevik.MegaWash.KEY_POS_TYPE");

        //yyyy-MM-dd
        String LOCAL_TIME_FORMAT = "yyyy-MM-dd";
        SimpleDateFormat localTimeDateFormat = new SimpleDateFormat(LOCAL_TIME_FORMAT);
        Date localTimeDate = new Date();
        String localTime = localTimeDateFormat.format(localTimeDate);

        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY",
                        Context.MODE_PRIVATE);
        final String sLocationId = sharedPreferences.getString(
                "com.jalrevik.MegaWash.KEY_LOCATION_ID",
                ""
        );
        final String sEmailAddress = sharedPreferences.getString(
                "com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS",
                ""
        );

        String postUrl = "";

        // Only "exacta" has its own trigger endpoint; any other POS type reaching here uses the
        // "unitec" one.
        if(sPosType.equals("exacta")){
            postUrl = ("https://www.service-host.example/ws/exacta/washbaytriggermember.php");
        }else{
            postUrl = ("https://www.service-host.example/ws/unitec/washbaytriggermember.php");
        }

        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("appid", AppManager.getInstance().getAppId());
        postParam.put("locationid", sLocationId);
        postParam.put("email", sEmailAddress);
        postParam.put("programid", sCarWashProgramId);
        postParam.put("qrcodeid", qrCodeId);
        postParam.put("localtime", localTime);
        postParam.put("planid", sSelectedPlanId);
        postParam.put("vehicleid", sVehicleId);
        postParam.put("discountclub", sCarWashMemberDiscountClub);
        postParam.put("discountcluborderid", sCarWashMemberDiscountClubOrderReferenceId);
        postParam.put("vehicleplanid", sVehiclePlanId);
        postParam.put("postype", sPosType);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + jsonResponse.toString() + "]");

                try {
                    boolean error = jsonResponse.getBoolean("error");
                    // Both error and responseMessage must be present; if either is missing, the
                    // catch replaces the text with the generic message.
                    String responseMessageStr = jsonResponse.getString ("responseMessage");

                    responseMessage.setText (responseMessageStr);

                    if(error){
                        //Make Progress bar invisible
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }else{
                        // A missing transactionId throws before startTimer, so polling never
                        // starts without an id, and the catch shows the generic message.
                        String transactionId = jsonResponse.getString ("transactionId");

                        //Start a Timer to poll the status of this transaction
                        sTransactionId = transactionId;
                        // The dialog keeps its spinner and hidden close button until a poll
                        // reports completion or fails.
                        startTimer();
                    }
                } catch (JSONException jsone) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + jsone.getMessage() + "]");

                    String sGenericErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                    responseMessage.setText (sGenericErrorMessage);

                    //Make Progress bar invisible
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");

                String sGenericErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                responseMessage.setText (sGenericErrorMessage);

                //Make Progress bar invisible
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( postUrl, new JSONObject(postParam),
                listener, errorListener
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put(
                        "X-Beacon-Mobile-Access-Token",
                        AppManager.getInstance().getAccessToken()
                );
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0f));

        //Use the shared Volley Request Queue from the AppManager
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + postUrl + "], Post Parameters [" + postParam.toString() + "]");
    }

    /**
     * One status poll, run on the timer thread. It rereads the POS type from the arguments, so
     * they must stay reachable while polling, and it posts only the stored transaction id.
     */
    private void getTransactionStatus(){
        Log.i("INFO", "Get Transaction Status");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments()
                .getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPosType = parametersMap
                .get("com.jalrevik.MegaWash.KEY_POS_TYPE");

        //If the POS Type is Exacta, invoke the appropriate endpoint
        String postUrl = "";
        // "exacta" polls its own status endpoint; every other POS type uses the "unitec" one,
        // matching the trigger choice.
        if(sPosType.equals("exacta")) {
            postUrl = ("https://www.service-host.example/ws/exacta/getwashbaytriggertransactionstatus.php"
            );
        }else{ //all other POS Types
            postUrl = ("https://www.service-host.example/ws/unitec/gettransactionstatus.php"
            );
        }



        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("id", sTransactionId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");

                // processTransactionStatusUpdate moves its work onto the UI thread, so the
                // listener needs no thread handling of its own.
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");

                // The close button lets the user leave the dialog while polling goes on.
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( postUrl, new JSONObject(postParam),
                listener, errorListener
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put(
                        "X-Beacon-Mobile-Access-Token",
                        AppManager.getInstance().getAccessToken()
                );
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);

        //Override the Socket Timeout for this request
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0f));

        // Each timer tick only queues a request and returns, so a slow poll can overlap the next
        // one; each reply is applied in the order it arrives.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + postUrl + "], Post Parameters [" + postParam.toString() + "]");
    }
}
