/*
 * Shows the fleet invitation screen, or sends the user elsewhere based on login state and app
 * content held by AppManager. When the screen opens, a user who is not signed in goes to sign-in,
 * one with a stored fleet wash code goes to the wash-code screen, and an active fleet member goes
 * to a member screen chosen by activation method. Otherwise the fragment asks the activity for
 * fresh app content and builds the invitation view. A receiver registered from onStart to onStop
 * listens for the content broadcast and repeats the membership check when the reply carries this
 * screen's source tag.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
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
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashFleetFragment extends Fragment {

	/**
	 * Host context, set on attach and cleared on detach; the logo load and animation loading use
	 * it, so they depend on the fragment being attached.
	 */
	Context context;
	Button contactUsButton;
	FrameLayout frameLayout;
	/**
	 * Created again on every onStart, so onStop always unregisters the instance that the latest
	 * onStart registered.
	 */
	BroadcastReceiver broadcastReceiver;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");
		// Either onAttach overload may be the one the platform calls, and both store the same
		// context through onAttachToContext.
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onStart() {  
		
		super.onStart();
		Log.i("INFO", "Inside CarWashFleetFragment onStart...");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashFleetFragmentReceiver(this);
        // Registration lasts only while the fragment is started, so a refresh reply that arrives
        // after onStop is not seen here.
        getActivity().registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onStop() {  
		
		super.onStop();
		Log.i("INFO", "Inside CarWashFleetFragment onStop...");
		// Pairs with the registration in onStart; unregistering a receiver that was never
		// registered throws, so these two lifecycle calls must stay matched.
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");
		View view = inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");
		try {
			SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			// A missing flag counts as logged out, so new installs take the sign-in branch.
			boolean isUserLoggedIn = prefs.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);
	
			// Read before the login check so that sign-in can be told how to reopen this same
			// fragment afterwards; getArguments must be non-null here.
			String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
			String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
	
			if (isUserLoggedIn == false) {
				
				// Stop here if we're not logged in
				HashMap<String, String> preLoginParams = new HashMap<String, String>();
				preLoginParams.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
				preLoginParams.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
				// The boolean is sent as "Y"/"N" because the parameter map holds only strings.
				preLoginParams.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton == true ? "Y" : "N");
				preLoginParams.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET"));
				((TabsActivity) getActivity()).displayFragment("AccountSignIn", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_SIGN_IN"), false, preLoginParams);
				// Returning here skips all view setup, because the sign-in fragment replaces this
				// screen.
				return;
			}
			else {
				String carWashRegCode = prefs.getString("com.jalrevik.MegaWash.KEY_WASH_CODE_FLEET", "");
				// A stored fleet wash code wins over membership state; an empty default means no
				// code is stored.
				if (carWashRegCode.isEmpty() == false) {
					((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);
					return;
				}
	
				String activeFleetMember = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("activeMember");
				Log.i("INFO", "Car Wash Active Fleet Member ["+activeFleetMember+"]");
				// Only the exact value "Y" counts as active; a missing key gives an empty string
				// and falls through to the refresh.
				if (activeFleetMember.equals("Y") == true) {
					String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
					// Routing: "attendant" opens QR scanning, "lpr" opens plate-recognition
					// instructions, and any other value, including empty, opens fleet check-in.
					// checkActiveFleetMemberStatus repeats this same mapping.
					if (memberActivationMethod.equals("attendant") == true) {
						((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
					}
					else if (memberActivationMethod.equals("lpr") == true) {
						((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
					}
					else {
						((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
					}
					return;
				}
				else {
					// Refresh App Content
					((BaseActivity) getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_CAR_WASH_FLEET_REFRESH");
				}
	
				String backgroundImageUrl = AppManager.getInstance().appContent
						.getJSONObject("styles").getString("viewBackgroundImageUrl");
				// Off-screen ImageView used only as the target for Picasso's download; its
				// drawable is then copied into the container's background.
				final ImageView backgroundImage = new ImageView(view.getContext());
				
				frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_container);
				Picasso.with(view.getContext())
				.load(backgroundImageUrl)
				.into(backgroundImage,
						new Callback() {
	
							@Override
							public void onSuccess() {
								Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
								
								String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
								// In effect, a non-empty value other than "Y" uses the image
								// unchanged, while an empty value or "Y" takes the blur path.
								if (viewBackgroundImageBlur.isEmpty() == false && (viewBackgroundImageBlur.isEmpty() == true || viewBackgroundImageBlur.equals("Y") == false)) {
									frameLayout.setBackground(backgroundImage.getDrawable());
								}
								else {
									try {
										Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
										// Blurs at quarter size to cut the work, then scales back
										// up. For example, 1080x1920 becomes 270x480, is blurred,
										// and returns to 1080x1920. Integer truncation can leave
										// each side up to 3 pixels short.
										int width = (int) (bitmap.getWidth() * 0.25);
										int height = (int) (bitmap.getHeight() * 0.25);
										bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
										
										bitmap = AppManager.getInstance().blurImage(bitmap);
										// Scales by 4.0, the inverse of the 0.25 above, so the
										// background keeps about the source size.
										width = (int) (bitmap.getWidth() * 4.0);
										height = (int) (bitmap.getHeight() * 4.0);
										bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
										
										backgroundImage.setImageBitmap(bitmap);
										
										frameLayout.setBackground(backgroundImage.getDrawable());
									}
									catch (OutOfMemoryError e) {
										Log.e("ERROR", "OutOfMemoryError Occurred... Message ["+e.getMessage()+"]");
										frameLayout.setBackground(backgroundImage.getDrawable());
									}
								}
							}
	
							@Override
							public void onError() {
								// On failure the container keeps its layout background; nothing
								// else is changed.
								Log.i("INFO", "Failed to Load Background Image with Picasso...");
							}
	
						});
	
				// getJSONObject and getString throw JSONException when a key is missing, which
				// drops to the catch below and leaves the rest of the view unconfigured.
				String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
				ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
				Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);
	
				String carWashFleetInvitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");
				TextView invitationTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_invitation);
				invitationTextView.setText(carWashFleetInvitationText);
				
	            contactUsButton = (Button) view.findViewById(R.id.button_car_wash_fleet_contact_us);
	            contactUsButton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						
						Log.i("INFO", "Pressed CONTACT US...");
						contactSupport();
					}
					
	            });
	
	            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
	    		TextView fragmentTitleTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_title);
	    		// The colour is applied only when the value contains "rgb", as it is to both title
	    		// and invitation text.
	    		if (carWashMembershipTextColor.isEmpty() == false && carWashMembershipTextColor.indexOf("rgb") >= 0) {
	    			int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
	    			fragmentTitleTextView.setTextColor(textColor);
	    			invitationTextView.setTextColor(textColor);
	    		}
	
	            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
	    		String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
	    		String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
	    		
	    		boolean buttonGradientAvailable = false;
	    		boolean buttonGradientEndColorAvailable = false;
	    		// A gradient end counts as usable only when it is non-null, not the literal
	    		// "null", non-empty and contains "rgb"; both ends must pass for the gradient
	    		// branch.
	    		if (buttonEnabledBackgroundColorTopLeft == null || buttonEnabledBackgroundColorTopLeft != null && (buttonEnabledBackgroundColorTopLeft.equals("null") || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0)) {
	    			buttonGradientAvailable = false;
	    		}
	    		else {
	    			buttonGradientAvailable = true;
	    		}
	    		if (buttonEnabledBackgroundColorBottomRight == null || buttonEnabledBackgroundColorBottomRight != null && (buttonEnabledBackgroundColorBottomRight.equals("null") || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0)) {
	    			buttonGradientEndColorAvailable = false;
	    		}
	    		else {
	    			buttonGradientEndColorAvailable = true;
	    		}
	    		if (buttonGradientAvailable == true && buttonGradientEndColorAvailable == true) {
	    			int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
	    			int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
	    			int[] colors = {topLeftColor, bottomRightColor};
	    			// TOP_BOTTOM runs from the top-left colour to the bottom-right colour
	    			// vertically, with 8dp corners turned into pixels for this display.
	    			GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
	    			gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
	    			gradient.setShape(GradientDrawable.RECTANGLE);
	    			contactUsButton.setBackground(gradient);
				}
				else if (carWashMembershipButtonColor.isEmpty() == false && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
					int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
					GradientDrawable gradient = new GradientDrawable();
					gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					gradient.setShape(GradientDrawable.RECTANGLE);
					gradient.setColor(backgroundColor);
					contactUsButton.setBackground(gradient);
				}
	
				Animation topSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
				Animation leftSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
				Animation bottomSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
	
				carWashLogoImageView.startAnimation(topSlideAnimation);
	
				// Title and invitation share one Animation object, so they slide in together.
				fragmentTitleTextView.startAnimation(leftSlideAnimation);
				invitationTextView.startAnimation(leftSlideAnimation);
				contactUsButton.startAnimation(bottomSlideAnimation);
	
				fragmentTitleTextView.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE"));
				contactUsButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US"));
	            AppManager.getInstance().configureActionButtonFont(context, contactUsButton);
			}
		}
		catch (JSONException e) {
			// Logs the failure only, so the fragment stays with whatever part of the view was set
			// before the missing key.
			Log.e("ERROR", "Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
		}
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashFleetFragment onDetach...");
		super.onDetach();
		// Cleared so the fragment does not keep a detached activity; code that runs later and
		// reads context sees null.
		context = null;
	}
	
	private void contactSupport() {

		// Provide support contact by phone call or email
		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
		Log.i("INFO", "Contact Support ["+contactUsMethod+"]");
		// Only "email" selects email; any other value, including empty, falls to the phone dialer.
		if (contactUsMethod.isEmpty() == false && contactUsMethod.equals("email") == true) {
			
			String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

			String fleetAccountContactEmail = AppManager.getInstance().appContent .optJSONObject("styles").optString("fleetAccountContactEmail");
			// The fleet-specific address replaces the general contact address only when it is
			// non-empty and passes the activity's isValidEmail check.
			if (fleetAccountContactEmail.isEmpty() == false && ((TabsActivity) getActivity()).isValidEmail(fleetAccountContactEmail) == true) {
				emailAddress = fleetAccountContactEmail;
			}
	
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/email");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
			// The leading blank lines leave room for the user's message above the device details
			// appended for support.
			emailIntent.putExtra(Intent.EXTRA_TEXT,
					"\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\n"
					+ "To help us debug issues:\n" + Build.MANUFACTURER + " "
					+ Build.MODEL + ", Android OS " + Build.VERSION.RELEASE
					+ ", v1.1");
	
			// Goes through a chooser so the user picks the mail app, not a fixed default handler.
			startActivity(Intent.createChooser(emailIntent, "Send Email"));
		}
		else {
			String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
			// ACTION_DIAL only fills in the dialer; the user must still place the call, so no call
			// permission is used here.
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
			phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(phoneIntent);
		}
	}

	/**
	 * Called after refreshed content arrives; if the member flag is still not "Y", nothing happens
	 * and the invitation screen stays up.
	 */
	private void checkActiveFleetMemberStatus() {
		
		// Move on to the member screens once we have become an active fleet member
		String activeFleetMember = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");
		Log.i("INFO", "Car Wash Active Fleet Member ["+activeFleetMember+"]");
		if (activeFleetMember.equals("Y") == true) {
			String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
			if (memberActivationMethod.equals("attendant") == true) {
				((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
			}
			else if (memberActivationMethod.equals("lpr") == true) {
				((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
			}
			else {
				((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
			}
		}
	}

	/**
	 * Receives the app-content broadcast and forwards only replies tagged with this screen's
	 * refresh source to the fragment it was built with.
	 */
	public class CarWashFleetFragmentReceiver extends BroadcastReceiver {

		private CarWashFleetFragment fragment = null;
		
		public CarWashFleetFragmentReceiver(CarWashFleetFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.i("", "CarWashFleetFragmentReceiver Got Intent Action ["+intent.getAction()+"]");
			if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED") == true) {			
				// Other screens also request app content, so replies with a different source tag
				// are ignored here; a missing source extra would fail on the equals call.
				String source = intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE");
				if (source.equals("com.jalrevik.MegaWash.SOURCE_CAR_WASH_FLEET_REFRESH") == true) {
					fragment.checkActiveFleetMemberStatus();
				}
			}
		}
		
	}
	
}
