/*
 * Shows the pet wash member club invitation screen, or sends the user elsewhere when it does not
 * apply: logged-out users go to the account overview, and users whose app content marks the
 * membership as purchased go to the summary. For everyone else, the continue button starts
 * disabled while the hosting activity is asked to refresh the app content. The inner receiver,
 * registered between onStart and onStop, catches the broadcast tagged with the pet wash membership
 * refresh source and calls checkPurchasedStatus, which either moves to the summary or re-enables
 * the button. bRefreshPending carries an unanswered refresh across a stop so it is requested again
 * on the next start. The logo, invitation text and colors all come from the shared AppManager app
 * content.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.BaseActivity;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment {

	BroadcastReceiver broadcastReceiver;
	/**
	 * Set on attach and cleared on detach; Picasso uses it to load the logo.
	 */
	Context context;
	FrameLayout frameLayout;
	Button continueButton;
	/**
	 * True only between onStop and the next onStart, and only when the continue button was still
	 * disabled at the stop, meaning the refresh broadcast had not yet been handled.
	 */
	boolean bRefreshPending = false;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	/**
	 * Both attach overloads funnel into onAttachToContext, so the context is stored whichever one
	 * the platform invokes.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	//This registers the PetWashMemberClubFragmentReceiver which will respond to the intent with intent action of
	//MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED...
	@Override
	public void onStart() {
		super.onStart();
		Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
		broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);
		// A new receiver is created at each start and kept in a field, because onStop must
		// unregister that same instance.
		getActivity().registerReceiver(broadcastReceiver, filter);
		// A refresh left waiting at onStop is requested again so its broadcast arrives while registered.
		if(bRefreshPending) {
			bRefreshPending = false;
			((BaseActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");
		// The button is disabled only while a refresh is outstanding, and a broadcast arriving
		// after unregistering would be lost. On the logged-out path the button is never assigned,
		// so null gives false; on the purchased path it stays enabled, which also gives false.
		bRefreshPending = continueButton != null && !continueButton.isEnabled();
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO","Inside PetWashMemberClubFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("INFO","Inside PetWashMemberClubFragment onCreateView...");
		//Generate the layout for this fragment.
		return inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO","Inside PetWashMemberClubFragment onViewCreated...");
		SharedPreferences sharedPreferences = 
				AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			
		// A missing flag reads as false, so a user who has never logged in takes the account
		// overview path.
		boolean bUserLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);
		
		// getArguments must be non-null; these values describe this screen and are forwarded below
		// so the account screens know which fragment asked for login.
		String sPreLoginFragmentIdentifier = getArguments().getString("FRAGMENT_ID");
		String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
		
		if(bUserLoggedIn == false) {
			//Show account overview!!!
			HashMap<String, String> customData = new HashMap<String, String>();
			customData.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", sPreLoginFragmentIdentifier);
			customData.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle);
			// The map holds only strings, so the boolean is encoded as "Y" or "N".
			customData.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", bIncludeBackButton ? "Y" : "N");
			customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
			customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
			customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
			customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
			customData.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

			((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, customData);

			// Returning here leaves continueButton null.
			return;
			
		}
		
		continueButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_continue);
		
		// The carwashmembership object must exist in the app content, since optString is called on
		// the result directly. Only the exact string "Y" counts as purchased; any other value,
		// including an empty string for a missing key, keeps the user on this screen.
		final String sPurchasedPetWashMembership = 
				AppManager.getInstance().appContent
					.optJSONObject("carwashmembership")
					.optString("purchased");
		
		Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");
		
		if(sPurchasedPetWashMembership.equals("Y")) {
			((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
			// Returning before the button is disabled leaves it enabled, so onStop schedules no
			// refresh for this path.
			return;
		}

		// The disabled state both blocks clicks until the refresh answer arrives and is what
		// onStop reads to decide whether a refresh is still outstanding.
		continueButton.setEnabled(false);
		
		//Ask the activity to refresh the app content that is in memory; the receiver re-enables the button afterwards.
		((BaseActivity)getActivity()).getAppContent("com.jalrevik.MegaWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");
				
		//Get the image Url for Car Wash app logo
		String sPetWashLogoImageUrl = 
			AppManager.getInstance().appContent
				.optJSONObject("carwashmembership")
				.optString("carWashLogoImageUrl");
		
		ImageView mainImageView = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
		// The load runs asynchronously into the image view, using the stored context.
		Picasso.with(context).load(sPetWashLogoImageUrl).into(mainImageView);
		
		String sPetWashMemberClubInvitationText = 
				AppManager.getInstance().appContent
					.optJSONObject("carwashmembership")
					.optString("petWashMemberClubInvitationText");
		
		TextView petWashMemberInviteViewOverview = 
				(TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
		petWashMemberInviteViewOverview.setText(sPetWashMemberClubInvitationText);
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			
			// Only checkPurchasedStatus re-enables the button, so a click always follows a
			// completed refresh.
			public void onClick(View view) {
				Log.i("INFO", "Pressed CONTINUE...");

				view.playSoundEffect(SoundEffectConstants.CLICK);
				
				if(sPurchasedPetWashMembership.equals("Y")) {
					((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
				}else {
					//Need to send parent fragment information so the Car Wash Membership Select Plan can be displayed...
					HashMap<String, String> customDataMap = new HashMap<String,String>();
					//Note: to add more items to customDataMap, use the put method as shown below...
					customDataMap.put("com.jalrevik.MegaWash.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
					((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, customDataMap);
				}
				
			}
		});

		/////////////////////////////////////
		// Start - Apply app styles to UI
		// /////////////////////////////////
		String sCarWashMembershipTextColor = AppManager.getInstance().appContent
				.optJSONObject("styles").optString("carWashMembershipTextColor");
		
		String sCarWashMembershipButtonColor = AppManager.getInstance().appContent
				.optJSONObject("styles").optString("carWashMembershipButtonColor");
		
		TextView titleTextViewPetWashMember = (TextView) view.findViewById(R.id.text_pet_wash_member_club_title);
		TextView membershipTextViewPetWashMember = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
		
		String sButtonEnabledStartGradientColor = AppManager.getInstance().appContent
				.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		String sButtonEnabledEndGradientColor = AppManager.getInstance().appContent
				.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
		
		// Starts true so that a missing or partial gradient pair falls back to the single legacy
		// button color.
		boolean bUseDefaultColorSettings = true;
		
		//The gradient colors are used only when both of them are specified as rgb values
		if(sButtonEnabledStartGradientColor != null && !sButtonEnabledStartGradientColor.equals("null") && !sButtonEnabledStartGradientColor.isEmpty()
				&& sButtonEnabledStartGradientColor.indexOf("rgb") >= 0
				&& sButtonEnabledEndGradientColor != null && !sButtonEnabledEndGradientColor.equals("null") && !sButtonEnabledEndGradientColor.isEmpty()
				&& sButtonEnabledEndGradientColor.indexOf("rgb") >= 0) {
			// If, for example, the top-left value contains rgb but the bottom-right value is
			// empty, the condition fails and the legacy color is used instead.
			bUseDefaultColorSettings = false;
		}
		
		if (sCarWashMembershipTextColor.isEmpty() == false) {
			// A value without "rgb" is ignored and the layout's text colors stay. Both the title
			// and the overview view that already holds the invitation text get the same color.
			if(sCarWashMembershipTextColor.indexOf("rgb") >= 0) {
				int color = AppManager.getInstance().getColorWithRGB(sCarWashMembershipTextColor);
				titleTextViewPetWashMember.setTextColor(color);
				membershipTextViewPetWashMember.setTextColor(color);
			}
		}
		
		if(bUseDefaultColorSettings) {
			//If the gradient colors are not specified, use the legacy color setting (assuming that it exists)
			if (sCarWashMembershipButtonColor.isEmpty() == false) {
				if(sCarWashMembershipButtonColor.indexOf("rgb") >= 0) {
					int carWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipButtonColor);
					GradientDrawable gradientDrawable = new GradientDrawable();
					// GradientDrawable takes its radius in pixels, so 8 dp is converted first. The
					// gradient branch uses the same radius so both styles have matching corners.
					gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					gradientDrawable.setShape(GradientDrawable.RECTANGLE);
					gradientDrawable.setColor(carWashMembershipButtonColor);
					
					continueButton.setBackground(gradientDrawable);
				}
			}
		} else {
			//Use the gradient colors as the drawable (these will override the legacy color setting)
			int startColor = AppManager.getInstance().getColorWithRGB(sButtonEnabledStartGradientColor);
			int endColor = AppManager.getInstance().getColorWithRGB(sButtonEnabledEndGradientColor);
			int[] colors = {startColor, endColor};
			
			// TOP_BOTTOM puts the start color at the top edge and blends to the end color at the
			// bottom.
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			
			continueButton.setBackground(gradientDrawable);
		}
		/////////////////////////////////////
		//  Finish - Apply app styles to UI
		///////////////////////////////////
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO","Inside PetWashMemberClubFragment onDetach...");
		super.onDetach();
		// The context is only needed while attached; onViewCreated runs after attach, so Picasso
		// receives a non-null value.
		context = null;
	}
	
	public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

		/**
		 * The fragment whose purchased status is re-checked when the matching broadcast arrives.
		 */
		private PetWashMemberClubFragment fragment = null;
		
		public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

			// Re-check the purchased status once the pet wash membership refresh has completed
			if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				// getExtras must be non-null and carry the source. Broadcasts from refreshes with
				// any other source fall through without effect.
				String sSourceOfAction = intent.getExtras().getString("com.jalrevik.MegaWash.SOURCE");
				
				if(sSourceOfAction.equals("com.jalrevik.MegaWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {
					fragment.checkPurchasedStatus();
				}
				
			}
		}
	}
	
	/**
	 * Runs after the refresh broadcast, so it reads the updated app content rather than the value
	 * captured in onViewCreated. "Y" switches to the summary; anything else re-enables the button,
	 * which also ends the waiting state that onStop checks.
	 */
	private void checkPurchasedStatus() {
		final String sPurchasedPetWashMembership = 
				AppManager.getInstance().appContent
					.optJSONObject("carwashmembership").optString("purchased");
		
		Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedPetWashMembership + "]");
		
		if(sPurchasedPetWashMembership.equals("Y")) {
			((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
		} else {
			continueButton.setEnabled(true);
		}
	}
}
