/*
 * Scans a QR code with the camera and uses it to activate an automatic car wash purchase; the
 * order, program and POS type come from the fragment's argument map. onViewCreated builds a
 * detector that reads only QR codes and a camera source on top of it. configureCamera then shows
 * the preview, or asks for camera permission and is called again from onRequestPermissionsResult.
 * The first accepted scan beeps, checks whether the stored check-in has expired, and sends a
 * purchase request whose endpoint and flow depend on the POS type. The synchronous flow shows the
 * server's final answer at once; the asynchronous flow gets a transaction id and polls its status
 * every 1.5 seconds until the server reports it complete, and both report into one status dialog
 * whose close button routes on washActivationSuccess.
 */
package com.jalrevik.MegaWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Every navigation casts getActivity() to TabsActivity, so this fragment must be hosted by that
 * activity, and getArguments() must carry the BUNDLE_PARAMETERS_MAP entry before the view is
 * created.
 */
public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment
{
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
	 * recognise the camera permission answer.
	 */
	private static final int RC_HANDLE_CAMERA_PERMISSION = 50000;

	/**
	 * Purchase endpoints for the synchronous flow; processAutomaticWashQrCodePurchaseSynchronous
	 * picks the first for POS type "mobilepos", the second for its second named type and the third
	 * for every other type.
	 */
	private static final String PROCESS_MOBILE_POS_REQUEST_PURCHASE_WEB_SERVICE_URL = "https://api.washpos.example/ws/tunneldevice/processrequestpurchase.php";
	private static final String PROCESS_WASHDDI_REQUEST_PURCHASE_WEB_SERVICE_URL = "https://api.washpos.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
	private static final String PROCESS_REQUEST_PURCHASE_WEB_SERVICE_URL = "https://api.washpos.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
	/**
	 * Trigger endpoints for the asynchronous flow; the first answers for the first asynchronous
	 * POS type and the second for every other type that reaches that method.
	 */
	private static final String TRIGGER_EXACTA_WASHBAY_WASH_TRANSACTION_WEB_SERVICE_URL = "https://api.washpos.example/ws/exacta/washbaytriggerpurchase.php";
	private static final String TRIGGER_UNITEC_WASHBAY_WASH_TRANSACTION_WEB_SERVICE_URL = "https://api.washpos.example/ws/unitec/washbaytriggerpurchase.php";
	/**
	 * Status endpoints that getTransactionStatus polls with the transaction id the trigger call
	 * returned, chosen by the same POS type test.
	 */
	private static final String GET_EXACTA_WASHBAY_TRANSACTION_STATUS_WEB_SERVICE_URL = "https://api.washpos.example/ws/exacta/getwashbaytriggertransactionstatus.php";
	private static final String GET_TRANSACTION_STATUS_WEB_SERVICE_URL = "https://api.washpos.example/ws/unitec/gettransactionstatus.php";

	/**
	 * Host context stored on attach and set to null in onDetach; the detection callback also locks
	 * on it.
	 */
	Context context;
	private SurfaceView cameraView;
	private CameraSource cameraSource;
	private BarcodeDetector barcodeDetector;
    TextView qrCodeValue;
	private ToneGenerator toneGenerator;

    /**
     * Set by the first scan that starts a purchase and never cleared in this fragment, so each
     * instance sends at most one purchase request.
     */
    private boolean displayedModalDialog = false;
	/**
	 * Set when the expired check-in alert appears; after that no scan in this instance can start a
	 * purchase, because the alert's button leaves the screen.
	 */
	private boolean displayedTimeoutAlert = false;

	/**
	 * These three views belong to the status dialog; displayQrCodeStatusDialog assigns them, and
	 * the response listeners update them afterwards.
	 */
	Button closeDialogButton;
    ProgressBar progressBar;
	TextView responseMessage;
	/**
	 * Decides where the dialog's close button goes; the synchronous flow sets it when the server
	 * reports no error, and the asynchronous flow sets it from the final status update.
	 */
	boolean washActivationSuccess = false;

	/**
	 * Polling timer for the asynchronous flow; null means no polling is running, which keeps
	 * startTimer from creating a second timer.
	 */
	Timer timer;
	/**
	 * Id returned by the asynchronous trigger call and sent as "id" on every status poll.
	 */
	String sTransactionId = "";

	/**
	 * Both attach callbacks store the host through onAttachToContext, so context is set whichever
	 * overload the platform invokes.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");
		View view = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

		// The same map is passed back unchanged when the user closes the scanner, so the previous
		// screen gets its order and program again.
		HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		Log.i("INFO", "Order Reference ID [" + (String) parametersMap.get("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID") + "], Program ID [" + (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID") + "], Program Name [" + (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME") + "], POS Type [" + (String) parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE") + "]");

		Button closeButton = (Button) view.findViewById(R.id.button_close);
		// Returns to the automatic QR code screen with the original parameters, without starting a
		// purchase.
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.i("INFO", "Pressed CLOSE...");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
			}
		});

		int googlePlayServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		String debugInfo = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (googlePlayServicesAvailability == ConnectionResult.SUCCESS) + "]... ";

		cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
		qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

		// The preview stays hidden until camera permission is confirmed; displayCameraPreview
		// makes it visible, and that is when the surface whose callback starts the camera is
		// created.
		cameraView.setVisibility(View.INVISIBLE);

		int qrcode = Barcode.QR_CODE;
		// Restricting the detector to QR codes means receiveDetections is only called with that
		// format.
		barcodeDetector = new BarcodeDetector.Builder(context)
				.setBarcodeFormats(qrcode)
				.build();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int cameraWindowHeight = displayMetrics.heightPixels;
		int cameraWindowWidth = displayMetrics.widthPixels;

		// The preview size is requested as the display height followed by its width in pixels, for
		// example 1920 then 1080 on a 1080 by 1920 portrait screen; autofocus helps read codes
		// held close to the camera.
		cameraSource = new CameraSource.Builder(context, barcodeDetector)
				.setRequestedPreviewSize(cameraWindowHeight, cameraWindowWidth)
				.setAutoFocusEnabled(true)
				.build();
		debugInfo += "Camera Window Height [" + cameraWindowHeight + " px]... Camera Window Width [" + cameraWindowWidth + " px]... ";

		// receiveDetections runs off the main thread for each processed frame, so every view and
		// dialog change is posted through runOnUiThread.
		barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
		{
			@Override
			public void release()
			{

			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections)
			{
				final SparseArray<Barcode> barcodes = detections.getDetectedItems();
				// Frames without a code are ignored; when several codes are in view, only the
				// first item of the array is used.
				if (barcodes.size() != 0)
				{
					// Holding the host context's lock makes concurrent detection callbacks handle
					// codes one at a time.
					synchronized (context)
					{
						String qrCode = barcodes.valueAt(0).rawValue;
						Log.i("INFO", "QR Code Detected... Value [" + qrCode + "]");

						// A code that contains the marker keeps only the text after its last
						// occurrence, for example "site/carwashqrcode_1234" gives "1234"; a value
						// that ends with the marker keeps only the text before it, because split
						// drops trailing empty strings.
						if (qrCode.contains("carwashqrcode_"))
						{
							String[] splitStrings = qrCode.split("carwashqrcode_");
							qrCode = splitStrings[splitStrings.length - 1];
							Log.i("INFO", "Extracted Numeric QR Code from URL [" + qrCode + "]");
						}

						// The flag is checked here to avoid posting work for every frame once a
						// purchase has started, and it is checked again on the main thread because
						// several runnables can be queued before it is set.
						if (getActivity() != null && !displayedModalDialog)
						{
							final String sQrCodeValue = qrCode;
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Log.i("INFO", "Execute Code on Main Thread");

									// One tone generator is created lazily at full volume on the
									// music stream and reused for every beep; onDetach releases
									// it.
									if (toneGenerator == null)
									{
										toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
									}
									// A 150 ms pip confirms the scan even when the timeout alert
									// follows.
									toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

									qrCodeValue.setText("QR Code Detected");

									// A purchase checked in longer ago than the configured timeout requires checking in again
									String sQrCodeTimeoutSeconds = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashQrCodeTimeoutSeconds");
									// An empty or non-positive timeout turns the check-in expiry
									// off. The value may be a decimal number of seconds.
									if (!sQrCodeTimeoutSeconds.isEmpty() && Double.valueOf(sQrCodeTimeoutSeconds) > 0.0)
									{
										// No stored check-in reads as 0, and the check below then
										// skips the alert.
										long checkInTimestamp = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getLong("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);
										// Example: a check-in at 1,000,000 ms with a timeout of
										// "1.5" gives a threshold of 1,001,500 ms, so a scan at
										// 1,001,501 ms or later shows the alert.
										long qrCodeTimeoutThresholdTimestamp = checkInTimestamp + (long) (Double.valueOf(sQrCodeTimeoutSeconds) * 1000);
										long currentTimestamp = System.currentTimeMillis();

										Log.i("INFO", "QR Timeout Seconds [" + sQrCodeTimeoutSeconds + "], Check In Timestamp [" + checkInTimestamp + "], Timeout Threshold [" + qrCodeTimeoutThresholdTimestamp + "], Current Timestamp [" + currentTimestamp + "]");

										// Requiring a positive check-in time means a purchase
										// cleared by resetStoredParameters, which writes 0, never
										// triggers the alert.
										if (checkInTimestamp > 0 && (qrCodeTimeoutThresholdTimestamp < currentTimestamp) && !displayedTimeoutAlert)
										{
											displayedTimeoutAlert = true;
											Log.i("INFO", "Display Timeout Alert");
											AlertDialog mAlertDialog = new AlertDialog.Builder(context).create();
											mAlertDialog.setTitle("Please Check In Again");
											mAlertDialog.setMessage("\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.");
											mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
													((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
												}
											});
											mAlertDialog.show();
											// Returning here skips the purchase;
											// displayedTimeoutAlert stays true, so later scans in
											// this fragment neither show the alert again nor
											// purchase.
											return;
										}
									}

									// This check runs on the main thread, where the flag is set,
									// so only the first queued runnable reaches the purchase.
									if (!displayedTimeoutAlert && !displayedModalDialog)
									{
										displayedModalDialog = true;

										// The first two POS types tested use the asynchronous
										// trigger and poll flow; every other value, including one
										// with no branch of its own, uses the synchronous request.
										String sPosType = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");

										if (sPosType.equals("exacta"))
										{
											processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
										}
										else if (sPosType.equals("unitec"))
										{
											processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
										}
										else if (sPosType.equals("washddi"))
										{
											processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
										}
										else
										{
											processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
										}
									}
								}
							});
						}
					}
				}
			}
		});
        debugInfo += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

		/*
		 * The barcode detector is not operational until its native dependencies are available on the device.
		 */
		if (!barcodeDetector.isOperational())
		{
			Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
			// Registering a null receiver for the sticky low storage broadcast only returns the
			// last such intent; a non-null result means the device is currently low on storage.
			IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
			debugInfo += "Has Low Storage [" + hasLowStorage + "]... ";

			if (hasLowStorage)
			{
				Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
				Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
			}
		}

		// Runs after the detector and camera source exist, because displayCameraPreview starts
		// cameraSource once the surface is ready.
		configureCamera();
	}

	@Override
	public void onStart()
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");
		super.onStop();
	}

	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");
		super.onDetach();
		// The camera is released and polling stopped on detach, so no more detections arrive and
		// the Timer thread no longer sends status requests.
		context = null;
		cameraSource.release();
		stopTimer();
		if (toneGenerator != null)
		{
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/**
	 * Below Android 6.0 the permission is granted at install, so only newer versions can reach the
	 * runtime request.
	 */
	private void configureCamera()
	{
		boolean cameraPermissionCheck;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			cameraPermissionCheck = false;
		}
		else
		{
			cameraPermissionCheck = true;
		}

		Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionCheck + "]");

		if (cameraPermissionCheck)
		{
			displayCameraPreview();
		}
		else
		{
			// Requesting through the fragment sends the answer to this fragment's
			// onRequestPermissionsResult, which calls configureCamera again.
			requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERMISSION);
		}
	}

	private void displayCameraPreview()
	{
		Log.i("INFO", "Display Camera Preview");
		// The callback ties the camera to the surface's lifetime: it starts when the surface is
		// created and stops when the surface is destroyed, so it restarts when the surface is
		// created again.
		cameraView.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{

			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				Log.i("INFO", "Camera Surface Created...");
				try
				{
					// Permission is checked again because the camera cannot start without it; if
					// start throws an IOException, the preview stays blank and no scans arrive.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					{
						Log.i("INFO", "Camera Source Start");
						cameraSource.start(cameraView.getHolder());
					}
				}
				catch (IOException ie)
				{
					ie.printStackTrace();
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				cameraSource.stop();
			}
		});

		// Making the view visible lets the SurfaceView create its surface, which fires
		// surfaceCreated above.
		cameraView.setVisibility(View.VISIBLE);
	}

	/**
	 * Must run before any purchase request is queued, because the response listeners write into
	 * responseMessage, progressBar and closeDialogButton, which are assigned here.
	 */
	private void displayQrCodeStatusDialog()
	{
		Log.i("INFO", "Display QR Code Status Dialog");
		getView().playSoundEffect(SoundEffectConstants.CLICK);
		final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view;

		view = inflater.inflate(R.layout.dialog_qr_code_status, null);
		qrCodeStatusDialog.setView(view);
		// The dialog cannot be dismissed by back or an outside tap, so the user waits on the
		// spinner until a listener reveals the close button.
		qrCodeStatusDialog.setCancelable(false);
		qrCodeStatusDialog.setCanceledOnTouchOutside(false);

		responseMessage = (TextView) view.findViewById(R.id.qr_code_status_description);

		progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner_qr_code_status);
		progressBar.setVisibility(View.VISIBLE);

		closeDialogButton = (Button) view.findViewById(R.id.button_qr_code_status_close);
		// Hidden while a request is pending; listeners show it once there is a final answer or,
		// during polling, after a status request fails.
		closeDialogButton.setVisibility(View.GONE);
		closeDialogButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.i("INFO", "Pressed CLOSE");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				qrCodeStatusDialog.dismiss();

				// On success the user goes to claim tickets only when the style flag is exactly
				// "Y"; otherwise the first bottom tab is highlighted and opened.
				if (washActivationSuccess)
				{
					String sEnableClaimTickets = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableSingleWashClaimTicketNavigation");
					if (!sEnableClaimTickets.isEmpty() && sEnableClaimTickets.equals("Y"))
					{
						((TabsActivity) getActivity()).displayFragment("CarWashClaimTickets", "", false, null);
					}
					else
					{
						// The wrapper at index 0 of the bottom bar carries a MenuItem tag that
						// names the fragment and the menu item for that first tab.
						LinearLayout bottomButtonWrapperLayout = (LinearLayout) ((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);
						String clickedFragmentId = ((TabsActivity.MenuItem) bottomButtonWrapperLayout.getTag()).getFragmentId();
						String clickedMenuItemId = ((TabsActivity.MenuItem) bottomButtonWrapperLayout.getTag()).getMenuItemId();
						((TabsActivity) getActivity()).highlightSelectedTab(clickedMenuItemId);
						((TabsActivity) getActivity()).displayFragment(clickedFragmentId, "", false, null);
					}
				}
				else
				{
					// After a failure the automatic QR code screen is reopened with the original
					// arguments, so the same order can be scanned again.
					HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
				}
			}
		});

		qrCodeStatusDialog.show();
	}

	/**
	 * Clears the saved automatic purchase after a successful activation; the zero check-in time
	 * also turns off the timeout alert for later scans.
	 */
	private void resetStoredParameters()
	{
		Log.i("INFO", "Reset Stored Parameters");
		SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storedPreferences.edit();
		editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
		editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
		editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
		editor.putString("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
		editor.putLong("com.jalrevik.MegaWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);
		// commit writes synchronously, so the cleared values are in place before the user leaves
		// the dialog.
		editor.commit();
	}

	/**
	 * Polling starts 1500 ms after the trigger succeeds and repeats every 1500 ms on the Timer's
	 * own thread, for example at 1.5 s, 3 s and 4.5 s, until stopTimer cancels it.
	 */
	private void startTimer()
	{
		Log.i("INFO", "Start Timer");
		if (timer == null)
		{
			timer = new Timer();
			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					getTransactionStatus();
				}
			};
			timer.schedule(timerTask, 1500, 1500);
		}
	}

	/**
	 * Cancelling stops future runs; setting the field to null lets startTimer create a fresh timer
	 * later.
	 */
	private void stopTimer()
	{
		Log.i("INFO", "Stop Timer");
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Status responses may be handled off the main thread, so the update is posted to it, and it
	 * is skipped once the fragment no longer has an activity.
	 */
	private void processTransactionStatusUpdate(final JSONObject jsonResponse)
	{
		Log.i("INFO", "Process Transaction Status Update");
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.i("INFO", "UI Thread Run Method");
					// optString returns an empty string for a missing key, so a reply without
					// "transactionComplete" counts as still running and polling continues.
					String transactionComplete = jsonResponse.optString("transactionComplete");
					String sMessage = jsonResponse.optString("responseMessage");
					boolean isSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");

					// Each poll shows the server's latest message, including interim progress
					// text.
					responseMessage.setText(sMessage);

					// Only a complete transaction fixes the outcome, hides the spinner and stops
					// polling; a completed failure leaves the stored purchase in place.
					if (transactionComplete.equals("Y"))
					{
						washActivationSuccess = isSuccess;
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);

						if (washActivationSuccess)
						{
							resetStoredParameters();
						}

						stopTimer();
					}
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("INFO", "Got Request Permission Result");

		if (requestCode == RC_HANDLE_CAMERA_PERMISSION)
		{
			// An empty grantResults array means the permission request was interrupted, and it is
			// handled like a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.i("INFO", "Permission for CAMERA Granted");

				// configureCamera touches views, so it is posted to the main thread whenever an
				// activity is available.
				if (getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Log.i("INFO", "Call Configure Camera on Main UI Thread");
							configureCamera();
						}
					});
				}
				else
				{
					Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
					configureCamera();
				}
			}
			else
			{
				// On denial the preview stays hidden and no scanning happens until the screen is
				// opened again.
				Log.i("INFO", "Permission for CAMERA Denied");
			}
		}
	}

	/**
	 * Sends one purchase request for the scanned code and shows the server's final answer in the
	 * status dialog; there is no polling in this flow.
	 */
	private void processAutomaticWashQrCodePurchaseSynchronous(String sQrCodeValue)
	{
		final String qrCodeId = sQrCodeValue;
		Log.i("INFO", "Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + qrCodeId + "]");

		displayQrCodeStatusDialog();

		// Order, program and POS type are read from the arguments again rather than passed in by
		// the detection callback.
		HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sOrderReferenceId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID");
		final String sCarWashProgramId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
		final String sPosType = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");

		// "localtime" carries only the device's calendar date in its default time zone, not the
		// time of day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String sLocalTime = dateFormat.format(new Date());

		final SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sLocationId = storedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
		String sUserEmailAddress = storedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
		String sWebServiceUrl;

		// The POS type here is never one of the two asynchronous types, because the detection
		// callback sends those elsewhere.
		if (sPosType.equals("mobilepos"))
		{
			sWebServiceUrl = PROCESS_MOBILE_POS_REQUEST_PURCHASE_WEB_SERVICE_URL;
		}
		else if (sPosType.equals("washddi"))
		{
			sWebServiceUrl = PROCESS_WASHDDI_REQUEST_PURCHASE_WEB_SERVICE_URL;
		}
		else
		{
			sWebServiceUrl = PROCESS_REQUEST_PURCHASE_WEB_SERVICE_URL;
		}

		// The map becomes the JSON body; the location id and email fall back to empty strings when
		// they were never stored.
		Map<String, String> webServicePostParams = new HashMap<String, String>();
		webServicePostParams.put("appid", AppManager.getInstance().getAppId());
		webServicePostParams.put("locationid", sLocationId);
		webServicePostParams.put("email", sUserEmailAddress);
		webServicePostParams.put("orderid", sOrderReferenceId);
		webServicePostParams.put("programid", sCarWashProgramId);
		webServicePostParams.put("qrcodeid", qrCodeId);
		webServicePostParams.put("localtime", sLocalTime);
		webServicePostParams.put("postype", sPosType);

		Response.Listener httpResponseListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject jsonObject)
			{
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + jsonObject.toString() + "]");

				try
				{
					boolean requestError = jsonObject.getBoolean("error");

					if (!requestError)
					{
						// Success is decided only by the "error" flag, before the message is read;
						// a missing or non-boolean "error" goes to the catch block with the
						// generic message.
						washActivationSuccess = true;

						resetStoredParameters();

						// Programs whose id contains "vacuum" leave the two review-prompt
						// interaction counters unchanged; every other successful activation adds 1
						// to each.
						if (!sCarWashProgramId.contains("vacuum"))
						{
							SharedPreferences.Editor editor = storedPreferences.edit();
							editor.putInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", storedPreferences.getInt("com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
							editor.putInt("com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", storedPreferences.getInt("com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1);
							editor.commit();
						}
					}

					// A missing "responseMessage" throws here even after a successful activation,
					// so the generic error text is shown while washActivationSuccess remains true.
					String message = jsonObject.getString("responseMessage");
					responseMessage.setText(message);
					progressBar.setVisibility(View.GONE);
					closeDialogButton.setVisibility(View.VISIBLE);
				}
				catch (JSONException e)
				{
					Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + e.getMessage() + "]");

					responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
					progressBar.setVisibility(View.GONE);
					closeDialogButton.setVisibility(View.VISIBLE);
				}
			}
		};

		Response.ErrorListener httpErrorResponseListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
				// Network failures and error HTTP statuses both land here; washActivationSuccess
				// stays false, so closing returns to the automatic QR code screen.
				Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + volleyError.getMessage() + "]");
				responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
				progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
			}
		};

		// A JsonObjectRequest with a non-null body is sent as a POST, and the access token header
		// is added on each send.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceUrl, new JSONObject(webServicePostParams), httpResponseListener, httpErrorResponseListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				HashMap<String, String> headers = new HashMap<>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		// Disabling the cache makes each request reach the server instead of reusing an earlier
		// purchase response.
		jsonObjectRequest.setShouldCache(false);
		// Volley's default timeout with a negative retry count means the purchase request is sent
		// once and never retried by the queue, so a single scan cannot trigger two activations.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + webServicePostParams.toString() + "]");
	}

	/**
	 * Asks the server to trigger the wash and, when it accepts, keeps the dialog's spinner running
	 * while startTimer polls for the final result.
	 */
	private void processAutomaticWashQrCodePurchaseAsynchronous(String sQrCodeValue)
	{
		final String qrCodeId = sQrCodeValue;
		Log.i("INFO", "Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + qrCodeId + "]");

		displayQrCodeStatusDialog();

		HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sOrderReferenceId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_ORDER_REFERENCE_ID");
		final String sCarWashProgramId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID");
		final String sPosType = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String sLocalTime = dateFormat.format(new Date());

		final SharedPreferences storedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String sLocationId = storedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
		String sUserEmailAddress = storedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
		String sWebServiceUrl;

		// The first asynchronous POS type gets its own trigger endpoint; the other one that
		// reaches this method gets the second.
		if (sPosType.equals("exacta"))
		{
			sWebServiceUrl = TRIGGER_EXACTA_WASHBAY_WASH_TRANSACTION_WEB_SERVICE_URL;
		}
		else
		{
			sWebServiceUrl = TRIGGER_UNITEC_WASHBAY_WASH_TRANSACTION_WEB_SERVICE_URL;
		}

		Map<String, String> webServicePostParams = new HashMap<String, String>();
		webServicePostParams.put("appid", AppManager.getInstance().getAppId());
		webServicePostParams.put("locationid", sLocationId);
		webServicePostParams.put("email", sUserEmailAddress);
		webServicePostParams.put("orderid", sOrderReferenceId);
		webServicePostParams.put("programid", sCarWashProgramId);
		webServicePostParams.put("qrcodeid", qrCodeId);
		webServicePostParams.put("localtime", sLocalTime);
		webServicePostParams.put("postype", sPosType);

		Response.Listener httpResponseListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject jsonObject)
			{
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + jsonObject.toString() + "]");

				try
				{
					// The server message is shown right away in both branches, so an accepted
					// trigger can display interim text while polling runs.
					boolean requestError = jsonObject.getBoolean("error");
					String message = jsonObject.getString("responseMessage");
					responseMessage.setText(message);

					if (requestError)
					{
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
					}
					else
					{
						// A reply with no error but without "transactionId" throws, and the catch
						// block replaces the shown message with the generic error.
						String transactionId = jsonObject.getString("transactionId");

						sTransactionId = transactionId;
						// The id is stored before the timer starts because each poll reads
						// sTransactionId when it builds its request.
						startTimer();
					}
				}
				catch (JSONException e)
				{
					// A parse failure ends the flow with the close button visible;
					// washActivationSuccess stays false, so closing returns to the automatic QR
					// code screen.
					Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + e.getMessage() + "]");

					responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
					progressBar.setVisibility(View.GONE);
					closeDialogButton.setVisibility(View.VISIBLE);
				}
			}
		};

		Response.ErrorListener httpErrorResponseListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
				Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + volleyError.getMessage() + "]");
				responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
				progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
			}
		};

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceUrl, new JSONObject(webServicePostParams), httpResponseListener, httpErrorResponseListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				HashMap<String, String> headers = new HashMap<>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + webServicePostParams.toString() + "]");
	}

	/**
	 * Runs on the Timer thread for each poll; it queues one request, and
	 * processTransactionStatusUpdate applies the reply on the main thread.
	 */
	private void getTransactionStatus()
	{
		Log.i("INFO", "Get Transaction Status");
		// The POS type is re-read for each poll, so the status endpoint matches the trigger
		// endpoint chosen in the asynchronous purchase.
		HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String sPosType = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_POS_TYPE");

		String sWebServiceUrl;

		if (sPosType.equals("exacta")) sWebServiceUrl = GET_EXACTA_WASHBAY_TRANSACTION_STATUS_WEB_SERVICE_URL;
		else sWebServiceUrl = GET_TRANSACTION_STATUS_WEB_SERVICE_URL;

		Map<String, String> webServicePostParams = new HashMap<String, String>();
		// Only the transaction id is sent; status requests carry no order, program or user fields.
		webServicePostParams.put("id", sTransactionId);

		Response.Listener httpResponseListener = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject jsonObject)
			{
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonObject.toString() + "]");
				// Whether polling stops is decided in processTransactionStatusUpdate, based on the
				// reply's "transactionComplete" value.
				processTransactionStatusUpdate(jsonObject);
			}
		};

		Response.ErrorListener httpErrorResponseListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
				Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "]");
				// The close button lets the user leave the dialog while polling goes on.
				closeDialogButton.setVisibility(View.VISIBLE);
			}
		};

		// Like the purchase requests, each poll is an uncached POST that is sent once; a slow
		// reply does not delay the next timer tick, so polls can overlap.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceUrl, new JSONObject(webServicePostParams), httpResponseListener, httpErrorResponseListener)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				HashMap<String, String> headers = new HashMap<>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				return headers;
			}
		};
		jsonObjectRequest.setShouldCache(false);
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + webServicePostParams.toString() + "]");
	}
}
