/*
 * Runs the screen where a member moves a vehicle to a different wash plan and pays for it with a
 * card through Stripe. Plan and vehicle details come from the "BUNDLE_PARAMETERS_MAP" argument.
 * Each change (card entry, the customer-received broadcast, a sales tax reply) calls refreshView,
 * which recomputes the price text, the card label and whether REGISTER is enabled. REGISTER sends
 * either a new Stripe token or a saved card id to the subscribe endpoint. On success it fires
 * order-details and vehicle-plan requests, sets a push tag and a stored flag, then shows a
 * confirmation that leads to the summary screen.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared between the view callbacks, the network callbacks and refreshView,
 * all of which run on the main thread. The card source is read in this order of priority: the card
 * typed into the widget, then AppManager's creditDebitCard, then the Stripe customer record held
 * by AppManager.
 */
public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment
{
	/**
	 * Set by onAttachToContext and cleared to null in onDetach. displayChargeProcessingError and
	 * processSuccessfulPayment test it for null before building a dialog, so late network
	 * callbacks after detach show nothing there.
	 */
	Context context;
	
	ImageView selectPaymentMethodButton;
	RelativeLayout stripeCardInputWidgetContainer;
	CardInputWidget stripeCardInputWidget;
	TextView stripeCardInputCompleteButton;
	TextView cardName;
	TextView planMonthlyPrice;
	Button registerButton;
	FrameLayout frameLayout;	
	
	/**
	 * Becomes true only when the tax endpoint answers without error, and nothing in this class
	 * sets it back to false. While it is false and a ZIP code is stored, refreshView keeps
	 * REGISTER disabled and requests the tax again.
	 */
	boolean salesTaxCalculationComplete = false;	
	/**
	 * Both strings stay empty until processBillingZipCode succeeds. refreshView parses the amount
	 * with Double.valueOf to decide whether to show the tax, and
	 * saveSubscriptionOrderDetailsUpdate sends both values as they are.
	 */
	String sSalesTaxRate = "", sSalesTaxAmount = "";
	/**
	 * Set by the card widget's Done label. It makes the next refreshView prompt for a ZIP code
	 * even when one is already stored; refreshView then clears it, so the prompt appears once per
	 * card entry.
	 */
	boolean defaultSourceUpdated = false;
	
	/**
	 * Filled from the subscribe response before processSuccessfulPayment runs, because
	 * saveSubscriptionOrderDetailsUpdate reads it when it builds its request.
	 */
	String stripeSubscriptionId = "";
	
	/**
	 * A new receiver is created and registered in each onStart and unregistered in onStop, so it
	 * only delivers broadcasts while the fragment is started.
	 */
	BroadcastReceiver broadcastReceiver;
	
	

	/**
	 * Either overload may be the one the platform calls, and both route to the same setter. If
	 * both run, the field is simply assigned the same host twice.
	 */
	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}


	/**
	 * Stores the host that is later used for dialogs, the Stripe client and the input method
	 * service.
	 */
	private void onAttachToContext(Context context) 
	{
		this.context = context;
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");
	}

	

	/**
	 * attachToRoot is false because the fragment framework adds the returned view to the container
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);
	}



	/**
	 * Builds the static text, wires every click and card listener, then calls refreshView once so
	 * the button and labels start in a consistent state.
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");		
		
		// Precondition: the arguments must hold a serializable HashMap under this key, and the
		// vehicle, plan and price entries read here and in refreshView must be non-null Strings.
		// isEmpty and equals are called on some of them directly.
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sVehicleMake = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_MAKE");
		final String sVehicleModel = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_MODEL");
		final String sVehicleColor = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_COLOR");
		final String sLicensePlateNumber = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_LICENSE_PLATE_NUMBER");
		final String sUpdatedPlanName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_NAME");
		final String sPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_ID");		
		
		ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Log.i("INFO", "Pressed BACK");
				v.playSoundEffect(SoundEffectConstants.CLICK);
				
				TabsActivity tabsActivity = (TabsActivity) getActivity();				
				// The same parameter map is passed back, so the plan screen receives the values it
				// handed to this one.
				tabsActivity.displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
			}			
		});
		
		
		TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
		
		String sVehicleDescription;
		// With make "Civic", model "LX", colour "Red" and plate "ABC123" the text becomes "Civic
		// LX Red (ABC123)". With an empty plate, the brackets are left off.
		if (sLicensePlateNumber.isEmpty())
			sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
		else
		{
			sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " +
					sVehicleColor + " " + "(" + sLicensePlateNumber + ")";
		}
		
		vehicleDescription.setText(sVehicleDescription);
		TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
		planName.setText(sUpdatedPlanName);
		// Kept in a field because refreshView rewrites this text whenever the sales tax amount
		// arrives.
		planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);
		
		cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
		// The card label and the arrow image both open or close the card entry panel.
		cardName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
				v.playSoundEffect(SoundEffectConstants.CLICK);
				toggleStripeCardInputContainer();	
			}			
		});
		
		selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
		// Tints the arrow image white.
		selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
		selectPaymentMethodButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
				v.playSoundEffect(SoundEffectConstants.CLICK);
				toggleStripeCardInputContainer();				
			}			
		});
		
		
		stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
		// The card entry panel starts hidden and is shown only through
		// toggleStripeCardInputContainer.
		stripeCardInputWidgetContainer.setVisibility(View.GONE);
		
		stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
		// Every focus change or completed field recolours the Done label. That way it reads "Save
		// Card" as soon as the widget yields a card, and "Cancel" otherwise.
		stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() 
		{
			@Override
			public void onFocusChange(String s) 
			{
				Log.i("INFO", "Stripe Focus Change on Field [" + s + "]");
				updateStripeCardInputCompleteButton();
			}
			
			@Override
			public void onCardComplete() 
			{
				Log.i("INFO", "Stripe Card Number Complete");
				updateStripeCardInputCompleteButton();
			}
			
			@Override
			public void onExpirationComplete() 
			{
				Log.i("INFO", "Stripe Expiration Date Complete");
				updateStripeCardInputCompleteButton();
			}
			
			@Override
			public void onCvcComplete() 
			{
				Log.i("INFO", "Stripe CVC Complete");
				updateStripeCardInputCompleteButton();
			}			
		});
		
		stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
		stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.i("INFO", "Pressed DONE for Payment Method");		
				
				// Hides the soft keyboard first. The focus check is needed because getCurrentFocus
				// can return null and its window token is read.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (getActivity() != null && getActivity().getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				
				stripeCardInputWidgetContainer.setVisibility(View.GONE);
				
				// A card already held in AppManager is not replaced here. The widget card still
				// wins in refreshView and on REGISTER while the widget keeps it.
				if (stripeCardInputWidget.getCard() != null &&
						AppManager.getInstance().creditDebitCard == null)
				{
					AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();				
				}
				
				// Forces the ZIP prompt on the following refreshView when the plan charges sales
				// tax, so the billing ZIP is confirmed for the card just entered.
				defaultSourceUpdated = true;
				refreshView();
			}
		});
		// Sets the initial "Cancel" state before the user types anything.
		updateStripeCardInputCompleteButton();
		
		registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
		registerButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.i("INFO", "Pressed REGISTER");
				v.playSoundEffect(SoundEffectConstants.CLICK);		
				
				// The button is disabled at once so a second tap cannot start a second
				// subscription. Every error path calls refreshView, which restores the label and
				// the enabled state. On success it stays disabled and shows the success text.
				registerButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PROCESSING"));
				registerButton.setEnabled(false);
				
				// With no typed or stored card, the customer's saved Stripe card is charged
				// instead, and no token is created.
				if (stripeCardInputWidget.getCard() == null &&
						AppManager.getInstance().creditDebitCard == null)
				{
					if (AppManager.getInstance().stripeCustomer != null) 
					{
						// optString yields an empty string when the customer has no
						// default_source.
						String stripeCustomerCardId = AppManager.getInstance().stripeCustomer.optString("default_source");
						if (stripeCustomerCardId.isEmpty()) 
						{
							if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
									AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)
							{
								// No default card, so use the last Stripe customer card
								JSONArray stripeCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
								// With an empty card list the id stays empty and is passed on
								// unchanged.
								for(int z = 0; z < stripeCards.length(); z++)
									stripeCustomerCardId = stripeCards.optJSONObject(z).optString("id");
							}
						}
						
						// A saved card id travels in the same slot as a token id.
						// subscribeCustomerUpdate sends either one as "source".
						subscribeCustomerUpdate(stripeCustomerCardId, sPlanId);
					}
				}
				else
				{
					try
					{
						// A Stripe client is built on each tap with the publishable key from
						// AppManager.
						Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
						// The card in the widget takes priority over the one kept in AppManager.
						Card cardToSave = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard;		
						// Tokenizing is asynchronous, so the subscribe request is only sent from
						// onSuccess, once the token id is known.
						stripe.createToken(cardToSave, new TokenCallback() 
						{
							@Override
							public void onSuccess(Token token)
							{
								final String sTokenId = token.getId();
								Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");
								
								subscribeCustomerUpdate(sTokenId, sPlanId);
							}
							
							@Override
							public void onError(Exception exception) 
							{
								// refreshView puts the button label back and re-enables the button
								// if a card is still available.
								displayChargeProcessingError("The following error occurred when processing your payment: " + exception.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
								refreshView();
							}
						});
					}
					catch (Exception e) 
					{
						// Catches exceptions thrown while building the client or starting the
						// token request, as opposed to failures reported later through onError.
						displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
						refreshView();
					}
				}															
			}			
		});
		
		
		// For Multi-lingual Support
    	TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_billing_title);
    	// The section titles and toolbar title are filled from localized strings rather than from
    	// the layout.
    	TextView paymentOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
		TextView cardText = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
		TextView vehicleText = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
		TextView planText = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
		TextView totalText = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
		topToolbarTitle.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING"));
		paymentOverview.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW"));
		cardText.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD"));
		vehicleText.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE"));
		planText.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN"));
		totalText.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL"));		
		
		// Show or hide view elements
		refreshView();
	}
	
	
	
	@Override
	public void onStart()
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");	
		// The receiver is registered before the customer fetch is started, so a customer-received
		// broadcast sent after the fetch cannot arrive before anything is listening.
		super.onStart();
		
		// Register the receiver to receive broadcast messages		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalrevik.MegaWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
		broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
		
		
		// Get Stripe User
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The location of the selected plan, taken from the arguments. processBillingZipCode
		// instead reads a location id from shared preferences.
		final String sPlanLocationId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_LOCATION_ID");
		
		BaseActivity baseActivity = (BaseActivity) getActivity();
		// When the customer-received action is broadcast, the receiver registered above calls
		// refreshView, which can then show the saved card and enable REGISTER.
		baseActivity.stripeGetCustomer(sPlanLocationId);
	}
	
	
	
	@Override
	public void onStop()
	{
		Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");	
		super.onStop();
		
		// Pairs with the registration in onStart. Unregistering a receiver that was never
		// registered would throw, so the two calls must stay in matching lifecycle methods.
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	
	
	@Override
	public void onDetach()
	{		
		Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");
		super.onDetach();
		// Clearing the context makes the null-checked dialog methods do nothing once the fragment
		// has left its activity.
		context = null;
	}
	
	
	
	/**
	 * Recomputes everything that depends on the card and tax state, and may start a ZIP dialog or
	 * a tax request as a side effect. It is called from onViewCreated, the panel toggle, the Done
	 * label, the broadcast receiver, every payment error path and the tax success handler. The
	 * button's enabled state, drawable and label are applied together at the end, so each branch
	 * only changes local values.
	 */
	private void refreshView()
	{
		Log.i("", "Refresh View...");
		
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// Compared with "Y" below through equals on this value, so the entry must be present.
		final String sSalesTaxApplied = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX");		
		
		final String sPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_ID");
		String sMonthlyCharges = "";
		String sMonthlyPrice = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_MONTHLY_PRICE");
		String sBillingFrequency = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_BILLING_FREQUENCY");
		
		// Starts from the disabled look. Each path that enables REGISTER replaces it, and the ZIP
		// and tax branches set it back.
		Drawable buttonDrawable = null;
		// getDrawable(int, Theme) exists from Lollipop on. Older releases need the single-argument
		// form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		else
			buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		
		// Yellow marks the "Please select a card" state. Both enabled paths switch the label to
		// white.
		int textColor = Color.rgb(255, 255, 0);
		boolean registerButtonEnabled = false;
		String sButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		String sButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");		
		// A colour is accepted only if it is non-null, not the literal text "null" (what optString
		// gives for a JSON null), non-empty and contains "rgb". Both corner colours must pass
		// before the gradient is used.
		boolean validTopLeftColor = (sButtonEnabledBackgroundColorTopLeft != null && !"null".equals(sButtonEnabledBackgroundColorTopLeft) &&
    			!sButtonEnabledBackgroundColorTopLeft.isEmpty() && sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) ? true : false;    	
		boolean validBottomRightColor = (sButtonEnabledBackgroundColorBottomRight != null && !"null".equals(sButtonEnabledBackgroundColorBottomRight) &&
    			!sButtonEnabledBackgroundColorBottomRight.isEmpty() && sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) ? true : false;
    	
    	// Single fill colour used when the two-colour gradient is not available. It is applied
    	// only if it is non-empty and contains "rgb".
    	String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");	
    	
    	String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
    	// Double.valueOf throws NumberFormatException if the tax endpoint returned a non-numeric
    	// amount. An amount of "0" or "0.00" is treated like no tax.
    	if (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0)
    	{
    		// Display Sales Tax amount 
    		sMonthlyPrice = sMonthlyPrice.replace(".00", "");
    		// With symbol "$", price "19.00", frequency "monthly" and tax "1.52", this yields "$19
    		// monthly (+ $1.52 Sales Tax)". replace removes every ".00", so "19.50" is left
    		// unchanged.
    		sMonthlyCharges = sCurrencySymbol + sMonthlyPrice + " " + sBillingFrequency + " (+ " + sCurrencySymbol + sSalesTaxAmount + " Sales Tax)";
    	}
    	else
		{
    		sMonthlyPrice = sMonthlyPrice.replace(".00", "");
    		sMonthlyCharges = sCurrencySymbol + sMonthlyPrice + " " + sBillingFrequency;    		
		}    	
		
		
		planMonthlyPrice.setText(sMonthlyCharges);
		
		String sCardSelected = "Please select a card";
		// Only when neither the widget nor AppManager holds a card does the label fall back to the
		// customer's saved cards.
		if (stripeCardInputWidget.getCard() == null &&
				AppManager.getInstance().creditDebitCard == null)
		{
			if (AppManager.getInstance().stripeCustomer != null) 
			{
				String stripeCustomerCardId = AppManager.getInstance().stripeCustomer.optString("default_source");
				// These stay null unless the loop below runs at least once. When they are null,
				// the label stays at "Please select a card" and REGISTER stays disabled.
				String stripeCustomerCardBrand = null, stripeCustomerCardLast4 = null;
				if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
						AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)
				{
					// Get each Stripe customer card and return the default card
					JSONArray stripeCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
					// Each pass overwrites brand and last4, and the loop stops at the card whose
					// id matches the default source. If nothing matches, including when there is
					// no default, the last card's details remain. That is the same card REGISTER
					// falls back to when there is no default.
					for(int z = 0; z < stripeCards.length(); z++)
					{
						JSONObject obj = stripeCards.optJSONObject(z);
						stripeCustomerCardBrand = obj.optString("brand");
						stripeCustomerCardLast4 = obj.optString("last4");
						if (obj.optString("id") != null && obj.optString("id").equals(stripeCustomerCardId)) 
							break;
					}					
				}
				
				// optString returns an empty string rather than null, so once any card was read
				// this is true, even if brand or last4 is empty.
				if (stripeCustomerCardBrand != null && stripeCustomerCardLast4 != null)
				{
					sCardSelected = stripeCustomerCardBrand + " (**** " + stripeCustomerCardLast4 + ")";

					// Enable the REGISTER button
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
						buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
					else
						buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);	
								
					// Preference order for the enabled look: the two-colour top-to-bottom
					// gradient, then the single action colour, otherwise the enabled drawable
					// resource loaded just above.
					if (validTopLeftColor && validBottomRightColor)
					{
						int[] colors = { AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight) };		    				
						GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		    			// An 8 dp corner radius is converted to pixels for the current screen
		    			// density.
		    			gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
		    			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
						buttonDrawable = gradientDrawable;	    			
					}
					else if (!sCarWashMembershipActionButtonColor.isEmpty() && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0)
					{
						int actionButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
			    		GradientDrawable gradientDrawable = new GradientDrawable();
						gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
						gradientDrawable.setShape(GradientDrawable.RECTANGLE);
						gradientDrawable.setColor(actionButtonBackgroundColor);						
						buttonDrawable = gradientDrawable;
					}			
							
					textColor = Color.rgb(255, 255, 255);
					registerButtonEnabled = true;
				}				
			}
		}
		else
		{		
			// The widget card is described first. Otherwise this branch was reached because
			// AppManager holds a card, so that one is non-null here.
			sCardSelected = (stripeCardInputWidget.getCard() != null) ? 
					stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" :
					AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
	
			// Enable the REGISTER button
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			else
				buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);	
							
			if (validTopLeftColor && validBottomRightColor)
			{
				int[] colors = { AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight) };		    				
				GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		    	gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
		    	gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				buttonDrawable = gradientDrawable;	    			
			}
			else if (!sCarWashMembershipActionButtonColor.isEmpty() && sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0)
			{
				int actionButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);
		    	GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setColor(actionButtonBackgroundColor);						
				buttonDrawable = gradientDrawable;
			}			
							
			textColor = Color.rgb(255, 255, 255);
			registerButtonEnabled = true;			
		}
		cardName.setText(sCardSelected);
		cardName.setTextColor(textColor);
		
		
		// Enable or disable REGISTER button based on whether ZIP code is required
		boolean paymentOrCardAvailable = false;
		// The tax and ZIP steps run only when some payment source exists. A fetched customer
		// counts even if it has no cards.
		if (stripeCardInputWidget.getCard() != null ||
				AppManager.getInstance().creditDebitCard != null ||
				AppManager.getInstance().stripeCustomer != null)
		{			
			paymentOrCardAvailable = true;
		}		
			
		// Both branches below override the enabled result computed above, so with sales tax
		// REGISTER stays disabled until a ZIP is known and the tax has been calculated.
		if (sSalesTaxApplied.equals("Y") && paymentOrCardAvailable)
		{
			// Get Billing ZIP Code
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
			// The ZIP is written to preferences only by a successful tax reply, so a ZIP that was
			// rejected or never answered is not found here.
			String billingZipCode = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_BILLING_ZIP_CODE", "");
			
			if (billingZipCode.isEmpty() || defaultSourceUpdated)
			{
				// Prompt for ZIP code
				registerButtonEnabled = false;				
		    	// Cleared now so the next refreshView, including the one made after the tax reply,
		    	// does not prompt again.
		    	defaultSourceUpdated = false;
				
		    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
				else
					buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
				// The amount argument is empty. The dialog's Done button passes the ZIP on to
				// processBillingZipCode.
				displayZipCodeEntryDialog(sPlanId, "");
			}
			else
			{
				// Each refreshView made while this flag is false sends another tax request. The
				// success handler sets the flag before calling refreshView, which stops the
				// repeats; an error reply leaves it false.
				if (!salesTaxCalculationComplete)
				{
			    	// Keep REGISTER disabled until the Sales Tax calculation is done
			    	registerButtonEnabled = false;
			    	
			    	// Disable the REGISTER button programatically				
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
						buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
					else
						buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
					
					processBillingZipCode(billingZipCode, sPlanId, "");
				}
			}						
		}
			
		
		// Restores the label that the REGISTER tap replaced with the processing text.
		registerButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER"));
		registerButton.setEnabled(registerButtonEnabled);
		registerButton.setBackground(buttonDrawable);		
	}
	
	
	
	/**
	 * Flips the card panel between shown and hidden, then refreshes so the label and button
	 * reflect any card already in the widget.
	 */
	private void toggleStripeCardInputContainer()
	{
		int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
		stripeCardInputWidgetContainer.setVisibility(visibility);
		
		refreshView();
	}
	
	
	
	/**
	 * getCard returns a card only when the widget holds a complete entry. In that case Done reads
	 * "Save Card" in red; otherwise it reads "Cancel" in grey.
	 */
	private void updateStripeCardInputCompleteButton() 
	{
		String sBackNextLabel = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
		int textColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
		stripeCardInputCompleteButton.setText(sBackNextLabel);
		stripeCardInputCompleteButton.setTextColor(textColor);
	}
	
	
	
	/**
	 * Shows a payment failure in a dialog with a single OK button.
	 */
	private void displayChargeProcessingError(String sMessage)
	{
		Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");
		
		// Nothing is shown once the fragment has been detached
		if (context == null)
		{
			return;
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle("Error");
		alertDialog.setMessage(sMessage);	    	
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}				
		});
		alertDialog.show();
	}
	
	
	
	/**
	 * Prompts for a billing ZIP code. It uses getView, the context and the activity's inflater, so
	 * it must run while the fragment is attached and has a view. The plan id and amount are only
	 * passed through to processBillingZipCode.
	 */
	private void displayZipCodeEntryDialog(final String sPlanId, final String sOrderAmount)
	{
		Log.i("INFO", "Display ZIP Code Entry Dialog");
		
		getView().playSoundEffect(SoundEffectConstants.CLICK);
		
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code, null);
		alertDialog.setView(dialogView);		
		
		// Configure Done button
		Button done = (Button) dialogView.findViewById(R.id.button_zip_code_done);
		done.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_DONE"));
		done.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Only leading and trailing spaces are trimmed before the length test.
				String sZipCode = ((EditText) dialogView.findViewById(R.id.input_zip_code)).getText().toString().trim();
				
				Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				
				// Only the length is checked, so any five characters pass; "9021" or "902101"
				// would show the alert.
				if (sZipCode.isEmpty() || sZipCode.length() != 5)
				{
					// Onscreen alert that ZIP code is invalid
					displayZipCodeAlert();
				}
				else
				{
					// Save ZIP code and display Sales Tax fee to user    		
					processBillingZipCode(sZipCode, sPlanId, sOrderAmount);
					// The dialog closes only for a valid entry. On an invalid entry it stays open
					// with the alert shown on top, so the user can correct it.
					alertDialog.dismiss();
				}
			}				
		});
		alertDialog.show();
	}
	
	
	
	/**
	 * Explains the five-character rule and leaves the ZIP dialog open beneath it.
	 */
	private void displayZipCodeAlert() 
	{
		Log.i("INFO", "Display ZIP Code Alert");
		
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    alertDialog.setTitle("Oops!");
	    alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");	    	
	    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		dialog.dismiss();
	    	}				
	    });
	    alertDialog.show();		
	}
	
	
	
	/**
	 * Runs only after the subscribe endpoint reports no error. It fires two follow-up requests,
	 * whose results are only logged, then sets the subscription tag, stores the flag and confirms.
	 * The REGISTER button stays disabled afterwards.
	 */
	private void processSuccessfulPayment()
	{
		Log.i("INFO", "Process Successful Payment...");
		
		registerButton.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_PAYMENT_SUCCESSFUL"));
		
		// Generates the order id shown to the user. For a UUID "3f2a9c1e-7b4d-...", removing the
		// first hyphen and keeping 10 characters gives "3F2A9C1E7B": the first 8 hex digits plus 2
		// from the second group.
		String sOrderId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0,10).toUpperCase();
		
		// The plan name is read again here for the confirmation message.
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");		
		final String sPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_ID");
		final String sPlanName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_NAME");
		
		// Save Subscription Order Details
    	saveSubscriptionOrderDetailsUpdate(sOrderId, sPlanId);
    	
    	// Update Vehicle Plan
    	updateVehiclePlan();
    	
    	
    	// Set member tag and Update onesignaltagactivesubscription preference value
    	try
    	{
    		// Tags the push-notification user as having an active subscription. put throws
    		// JSONException only for invalid keys or values, which the catch logs.
    		JSONObject tags = new JSONObject();    		
    		tags.put("activeSubscription", "Y"); 
    		OneSignal.sendTags(tags);
    	}
    	catch(JSONException e)
    	{
    		Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
    	}
    		
        // commit writes the flag synchronously, so it is on disk before the confirmation dialog
        // appears.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        spEditor.putString("com.jalrevik.MegaWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        spEditor.commit();
    	
    	
    	// Onscreen confirmation that the payment was successful and the order was placed
    	if (context == null)
    	{
    		// When the fragment is already detached, no confirmation is shown and so no navigation
    		// happens. The requests above have already been queued and still run.
    		return;
    	}
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    alertDialog.setTitle("Update Complete!");
	    alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". Your order ID is " + sOrderId + ".");
	    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
	    {
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		dialog.dismiss();
				// Navigation to the summary happens only when the user presses OK.
				displayNextView();
	    	}				
	    });
	    alertDialog.show();
	}
	
	
	
	/**
	 * Shows a titled error dialog. Unlike displayChargeProcessingError it does not check the
	 * context for null before building the dialog.
	 */
	private void displayError(String sTitle, String sMessage)
	{
		Log.i("INFO", "Display Error... Title [" + sTitle + "], Message [" + sMessage + "]");
		
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(sTitle);
		alertDialog.setMessage(sMessage);	    	
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}				
		});
		alertDialog.show();
	}
	
	
	
	/**
	 * Moves to the summary screen without parameters. getActivity must be a TabsActivity here.
	 */
	public void displayNextView()
	{		
		Log.i("INFO", "Display Next View...");
		
		TabsActivity tabsActivity = (TabsActivity) getActivity();
		tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
	}
	
	
	
	/**
	 * Inner receiver that calls back into the fragment it was created with, which lets it reach
	 * the private refreshView.
	 */
	public class CarWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver
    {    	
    	private CarWashMemberClubUpdateBillingStripeFragment fragment = null;
    	
    	public CarWashMemberClubUpdateBillingStripeFragmentReceiver(CarWashMemberClubUpdateBillingStripeFragment fragment)
    	{
    		super();
    		this.fragment = fragment;
    	}
    	
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("", "CarWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

			// The filter only registers this action; the check keeps any other action from
			// triggering a refresh.
			if (intent.getAction().equals("com.jalrevik.MegaWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) 
			{
				// Show or hide view elements
				fragment.refreshView();
			}
		}
    	
    }	
	
	
	
	/**
	 * Sends the subscribe request. sTokenId is either a new Stripe token id or an existing saved
	 * card id, and it is sent as "source". Success stores the subscription id and runs
	 * processSuccessfulPayment; an error reply, bad JSON or a network failure shows a charge error
	 * and refreshes the button.
	 */
	private void subscribeCustomerUpdate(final String sTokenId, final String sPlanId) 
	{
		Log.i("INFO", "Subscribe Customer Update... Token ID [" + sTokenId + "], Subscription Plan ID [" + sPlanId + "]");
		
		final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
		// An empty string is sent if no email address is stored.
		final String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");		
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The vehicle plan id comes from the arguments and identifies the vehicle's current plan
		// record.
		final String sVehiclePlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID");
		final String sPlanLocationId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_LOCATION_ID");
		
		String makeWebServiceCall = "https://www.mobile-backend.example/ws/mobile/stripesubscribecustomerupdate.php";
    	Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);
        params.put("source", sTokenId);
        params.put("planid", sPlanId);
        params.put("locationid", sPlanLocationId);
        params.put("vehicleplanid", sVehiclePlanId);
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {        	
        	@Override
        	public void onResponse(JSONObject response) 
        	{
        		Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");
        		
        		try
        		{
	            	// getBoolean throws if "error" is missing, which sends a malformed reply to
	            	// the catch block below.
	            	final boolean error = response.getBoolean("error");

	            	if (error)
	            	{
	            		// Onscreen alert that payment was unsuccessful
	            		String sErrorMessage = response.getString("errorMessage");
	            		// The server's own error message is shown as is.
	            		displayChargeProcessingError(sErrorMessage);
	            		refreshView();
	            	}
	            	else
	            	{
	            		String sStripeSubscriptionId = response.getString("stripeSubscriptionId");
	            		// Stored before processSuccessfulPayment, because the order-details
	            		// request built there reads this field.
	            		stripeSubscriptionId = sStripeSubscriptionId;	            		
	            		
	            		processSuccessfulPayment();
	            	}
        		}
        		catch(JSONException e)
        		{
        			Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
        			
    				displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
    				refreshView();
        		}	          		
        	}
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
        	@Override
            public void onErrorResponse(VolleyError error) 
            {                        	
            	// No network response on timeouts or connection failures
            	String sStatusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
            	String sRawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
            	Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");
            	
            	displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
				refreshView();
            }
        };
        
        // With a non-null JSON body and no method argument, Volley sends this as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(makeWebServiceCall, new JSONObject((params)), listener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError 
            {
            	Map<String, String> headers = new HashMap<String, String>();
                // The access token is read when Volley asks for headers, that is when the request
                // is sent, not when it is queued.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());               
                return headers;
            }
        };
        // Responses are not cached. The retry policy set next uses a negative retry count, so a
        // failed attempt is not retried and a subscription cannot be sent twice by Volley itself.
        jsonObjectRequest.setShouldCache(false);
        
        /* Set retry policy */ 
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));  
        
        // Add request to queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + makeWebServiceCall + "], Post Parameters [" + params.toString() + "]");  
	}
	
	
	
	// Save Details of New Subscription Order
	private void saveSubscriptionOrderDetailsUpdate(final String sStripeReferenceId, final String sPlanId) 
	{
		// Records the new order on the server. The order id generated in processSuccessfulPayment
		// arrives as sStripeReferenceId. Both outcomes are only logged, so a failure here does not
		// change the screen.
		Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + sStripeReferenceId + "], Subscription Plan ID [" + sPlanId + "]");
		
		final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);		
		final String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
		// The ZIP read here is the one stored by the last successful tax reply, or an empty string
		// if there never was one.
		final String billingZipCode = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_BILLING_ZIP_CODE", "");
		
		String makeWebServiceCall = "https://www.mobile-backend.example/ws/mobile/savesubscriptiondetailsupdate.php";
    	Map<String, String> params = new HashMap<String, String>();
		
    	final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");    	
    	// Read from the arguments and sent as the "discount" field.
    	final String sDiscount = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_DISCOUNTED_PLANS");
        final String sPlanLocationId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_LOCATION_ID");    	
    	
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", email);
        params.put("orderid", sStripeReferenceId);
    	params.put("planid", sPlanId);
    	params.put("locationid", sPlanLocationId);
    	params.put("discount", sDiscount);
    	// Both values stay empty when the plan charges no sales tax, because processBillingZipCode
    	// never ran.
    	params.put("salestaxrate", sSalesTaxRate);
    	params.put("salestaxamount", sSalesTaxAmount);
    	params.put("billingzipcode", billingZipCode);
    	// Filled by the subscribe reply just before this request is built.
    	params.put("stripesubscriptionid", stripeSubscriptionId);		
		
    	Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {        	
        	@Override
        	public void onResponse(JSONObject response) 
        	{            		
        		Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
        	}
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
        	@Override
            public void onErrorResponse(VolleyError error) 
            {                        	
            	Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(makeWebServiceCall, new JSONObject((params)), listener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError 
            {
            	Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());               
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        
        /* Set retry policy */ 
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));  
        
        // Add request to queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + makeWebServiceCall + "], Post Parameters [" + params.toString() + "]");    		
	}
	
	
	
	// Update New Vehicle Plan
	private void updateVehiclePlan() 
	{
		// Points the vehicle's plan record at the new plan on the server. It is fire and forget,
		// like the order-details request, and its reply is only logged.
		Log.i("INFO", "Update Vehicle Plan");
		
		final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
		final String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
		
		String makeWebServiceCall = "https://www.mobile-backend.example/ws/mobile/updatevehicleplan.php";
    	Map<String, String> params = new HashMap<String, String>();
		
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");		
		final String sVehiclePlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_PLAN_ID");
		final String sPlanId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_ID");
		final String sPlanName = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_UPDATED_PLAN_NAME");
		// The vehicle id from the arguments, sent together with the vehicle plan id.
		final String sVehicleId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_VEHICLE_ID");
		final String sPlanLocationId = (String) parametersMap.get("com.jalrevik.MegaWash.KEY_SELECTED_PLAN_LOCATION_ID");				
		
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sPlanLocationId);
        params.put("email", email);
    	params.put("vehicleid", sVehicleId);
    	params.put("planid", sPlanId);
    	params.put("planname", sPlanName);
		params.put("vehicleplanid", sVehiclePlanId);		
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {        	
        	@Override
        	public void onResponse(JSONObject response) 
        	{
        		Log.i("INFO", "Web Service Response (Update Vehicle Plan) = [" + response.toString() + "]");           		            		
        	}
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
        	@Override
            public void onErrorResponse(VolleyError error) 
            {                        	
            	Log.i("INFO", "Error in Web Service Response (Update Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(makeWebServiceCall, new JSONObject((params)), listener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError 
            {
            	Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());               
                return headers;
            }
        };
        // Same request setup as the other calls: no caching, no retries, and added to the shared
        // queue held by AppManager.
        jsonObjectRequest.setShouldCache(false);
        
        /* Set retry policy */ 
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));  
        
        // Add request to queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + makeWebServiceCall + "], Post Parameters [" + params.toString() + "]");  		
	}
	
	
	
	// Calculate Sales Tax based on Billing ZIP Code
	private void processBillingZipCode(final String billingZipCode, final String planId, final String orderAmount) 
	{
		// Asks the server for the sales tax on this plan for the given ZIP. Only a successful
		// reply stores the ZIP, fills the tax fields, sets the completion flag and refreshes.
		// Error replies and failures show a dialog and leave REGISTER disabled.
		Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + billingZipCode + "], Plan ID [" + planId + "], Order Amount [" + orderAmount + "]");
		
		final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
		// The location id comes from shared preferences here, not from the plan location argument
		// used by the other requests.
		final String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");
		final String email = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");
		
		String makeWebServiceCall = "https://www.mobile-backend.example/ws/mobile/processbillingzipcode.php";
    	Map<String, String> params = new HashMap<String, String>();
		
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", email);
    	params.put("zipcode", billingZipCode);
    	params.put("planid", planId);
    	// Both callers in this class pass an empty amount.
    	params.put("amount", orderAmount);
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
        {        	
        	@Override
        	public void onResponse(JSONObject response) 
        	{
        		Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");
        		
        		try
        		{
	            	final boolean error = response.getBoolean("error");
	            	
	            	if (error)
	            	{
	            		String errorMessage = response.getString("errorMessage");
	            		// The flag stays false, so the next refreshView with a stored ZIP asks
	            		// again.
	            		displayError("Error", errorMessage);
	            	}
	            	else
	            	{
	            		final String salesTaxAmount = response.getString("salesTaxAmount");	            		
	            		// Read so that a reply without this field is treated as malformed.
	            		// Otherwise the value is only logged.
	            		final String salesTaxPlanId = response.getString("stripeSubscriptionPlanIdSalesTax");
	            		final String salesTaxRate = response.getString("salesTaxRate");	            		
	            		
	            		SharedPreferences.Editor spEditor = sharedPreferences.edit();
	            		// Saving only on success means a ZIP the server rejected is never stored,
	            		// and the user is prompted again.
	            		spEditor.putString("com.jalrevik.MegaWash.KEY_BILLING_ZIP_CODE", billingZipCode);
	            		spEditor.commit();
	            		
	            		Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + salesTaxAmount + "], Sales Tax Rate [" + salesTaxRate + "], Sales Tax Plan ID [" + salesTaxPlanId + "]");
	            		sSalesTaxRate = salesTaxRate;
	            		sSalesTaxAmount = salesTaxAmount;
	            		// The flag must be set before refreshView, otherwise that call would send
	            		// another tax request instead of enabling REGISTER.
	            		salesTaxCalculationComplete = true;		            		
	            		refreshView();
	            	}
        		}
        		catch(JSONException e)
        		{
        			Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");
        			
    				displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
        		}			
        	}
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
        	@Override
            public void onErrorResponse(VolleyError error) 
            {                        	
            	Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
            	
            	// Network failures only show a dialog. The next refreshView repeats the request
            	// because the flag is still false.
            	displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(makeWebServiceCall, new JSONObject((params)), listener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError 
            {
            	Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());               
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        
        /* Set retry policy */ 
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));  
        
        // Add request to queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + makeWebServiceCall + "], Post Parameters [" + params.toString() + "]");    		
	}

}
