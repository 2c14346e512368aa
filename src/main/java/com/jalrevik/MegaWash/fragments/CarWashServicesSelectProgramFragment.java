/*
 * Shows the programs for one chosen car wash service and sends the user on to the next step when a
 * row is tapped. onViewCreated styles the screen from AppManager's appContent (a background image
 * that may be blurred, a logo, the location name, text colours and animations), finds the list and
 * message views, and then calls getCarWashPrograms. That method sends a GET request; its response
 * listener stores the JSON array and calls refreshCarWashPrograms, which filters the entries into
 * the shared programs list and binds a new adapter to it. The adapter builds each row's price,
 * discount text and background, and a row tap copies that program's fields into the arguments map
 * before opening the extras, check-in or payment fragment. The views must be found before the
 * request is sent, because getCarWashPrograms and its callbacks change their visibility and text.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are assigned in onViewCreated and read later by the Volley callbacks and by
 * refreshCarWashPrograms, which can run long after setup has returned.
 */
public class CarWashServicesSelectProgramFragment extends Fragment
{
    // Layout Views
    FrameLayout frameLayout;
    /**
     * One text view is used for three states: "Loading..." while the request is pending, an error
     * text if it fails, and "No Programs Available" when the filtered list is empty.
     */
    TextView infoMessage;
    /**
     * Visible only when the restrictions flag is "Y" and the filter dropped at least one program
     * from the response.
     */
    TextView restrictionsMessage;
    ListView listView;

    // Data (JSON) and Data Structures
    ArrayList<CarWashProgramItem> programs = new ArrayList<CarWashProgramItem>();
    /**
     * Null until the first successful response arrives; refreshCarWashPrograms reads its length
     * both to build the list and to decide whether the restrictions message is shown.
     */
    JSONArray jsonCarWashPrograms;

    // Other
    Context context;

    /**
     * Both onAttach overloads pass the context to onAttachToContext. On older platforms only the
     * Activity form is called, so recording it in both places keeps the context field set either
     * way; when both run, the same reference is stored again.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Context)...");

        // Record the Context
        onAttachToContext(context);
    }

    /**
     * Activity form of onAttach, kept for platforms that do not call the Context form.
     */
    @Override
    public void onAttach(Activity parentActivity)
    {
        super.onAttach(parentActivity);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Activity)...");

        // Record the Context
        onAttachToContext(parentActivity);
    }

    /**
     * The one place that stores the context, so the two overloads cannot record different values.
     */
    private void onAttachToContext(Context context)
    {
        // Record the Context
        this.context = context;
    }

    /**
     * No state is restored here; the program list is fetched again every time the view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreate...");
    }

    /**
     * attachToRoot is false because the container adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreateView...");

        // Inflate the Fragment Layout
        View fragmentView = layoutInflater.inflate(R.layout.fragment_car_wash_services_select_program, viewGroup, false);

        return fragmentView;
    }

    /**
     * All setup runs inside one try block. A JSONException from any getJSONObject or getString
     * call, for example a missing "styles" or "carwashservices" object, skips every later step, so
     * the program request is never sent and the list views are never assigned.
     */
    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onViewCreated...");

        try
        {
            // Retrieve JSONObject for Application Content
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // Set the view Background Image (Blur it for Performance and Appearance)
            final ImageView imageView = new ImageView(fragmentView.getContext());
            // The frame must be looked up here, before the Picasso callback can fire, because
            // onSuccess runs later and sets the background through this field.
            frameLayout = (FrameLayout) fragmentView.findViewById(R.id.fragment_car_wash_services_select_program_container);
            // Picasso loads into an ImageView that is never added to the layout. The view only
            // holds the bitmap so onSuccess can optionally blur it and then use its drawable as
            // the frame's background.
            Picasso.with(fragmentView.getContext()).load(viewBackgroundImageUrl).into(imageView, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    // Runs once the image has been decoded into imageView, so getDrawable holds
                    // the loaded image.
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                    // Blur the Background Image
                    if ((AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur").isEmpty()) || ((AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur").isEmpty() == false) && (AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur").equals("Y"))))
                    {
                        // Reached when the style value "viewBackgroundImageBlur" is empty or
                        // missing (optString gives "") or equals "Y"; any other value, such as
                        // "N", goes to the else branch and uses the image unblurred.
                        try
                        {
                            // The image is shrunk to blurFraction percent, blurred, and then
                            // scaled back up by scaleFactor, so the two values must stay
                            // reciprocal (25% and 4.0). For example, 1080x1920 becomes 270x480 and
                            // then 1080x1920 again. A width of 1081 truncates to 270 and comes
                            // back as 1080.
                            int blurFraction = 25;
                            double scaleFactor = 4.0;
                            // The cast relies on the drawable that Picasso put into the view being
                            // a BitmapDrawable.
                            Bitmap sourceBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            // Blurring the quarter-size copy touches one sixteenth of the pixels.
                            // The final false turns off bilinear filtering for the resize.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,(int) (sourceBitmap.getWidth() * (blurFraction / 100.0)),(int) (sourceBitmap.getHeight() * (blurFraction / 100.0)), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            // Enlarging the blurred bitmap by 4 restores about the original size,
                            // and the stretch softens the image further.
                            imageView.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * scaleFactor),(int) (blurredBitmap.getHeight() * scaleFactor), false));
                            frameLayout.setBackground(imageView.getDrawable());
                        }
                        catch (OutOfMemoryError outOfMemoryError)
                        {
                            // An OutOfMemoryError in either createScaledBitmap call happens before
                            // setImageBitmap runs, so imageView still holds the original image,
                            // and that unblurred image becomes the background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                            frameLayout.setBackground(imageView.getDrawable());
                        }
                    }
                    else
                    {
                        // Any other blur setting uses the loaded image as it is.
                        frameLayout.setBackground(imageView.getDrawable());
                    }
                }

                @Override
                public void onError()
                {
                    // On failure the frame keeps whatever background the layout defines; nothing
                    // else changes.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Retrieve JSONObject for Application Content
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");

            // Load the Car Wash Logo Image
            ImageView imageViewLogo = (ImageView) fragmentView.findViewById(R.id.img_car_wash_services_app_logo);
            // The logo goes straight into its on-screen view and uses the context recorded in
            // onAttach.
            Picasso.with(context).load(carWashLogoImageUrl).into(imageViewLogo);

            // Retrieve Bundle of Parameters Passed to Fragment
            HashMap parametersHashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // The arguments hold a HashMap under "BUNDLE_PARAMETERS_MAP" that carries values
            // between fragments. This fragment reads the location name and service id from it
            // here, and a row tap later adds the selected program's fields to the same map.
            String locationName = (String) parametersHashMap.get("com.jalrevik.MegaWash.KEY_LOCATION_NAME");

            // Initialize TextViews on the Fragment (Location Name)
            TextView textViewLocationName = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_location_name);
            textViewLocationName.setText(locationName);

            // Only Display the Location Name if > 1
            JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
            // The name is shown only when appContent lists two or more locations; with one
            // location it is hidden.
            if (jsonLocations.length() > 1)
            {
                textViewLocationName.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewLocationName.setVisibility(View.GONE);
            }

            // Initialize TextViews on the Fragment (Info Message, Restrictions Message)
            infoMessage = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_select_program_info_message);
            restrictionsMessage = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_select_program_restrictions_message);

            // Initialize ListView of Car Wash Programs
            listView = (ListView) fragmentView.findViewById(R.id.listview_car_wash_services_programs);

            // Invoke Web Service to Retrieve Car Wash Programs
            String selectedServiceId = (String) parametersHashMap.get("com.jalrevik.MegaWash.KEY_SELECTED_SERVICE_ID");
            // Must run after listView, infoMessage and restrictionsMessage are assigned, because
            // it changes their visibility and text at once, and the response listener uses them
            // later.
            getCarWashPrograms(selectedServiceId);

            // Initialize Question TextView
            TextView questionTextView = (TextView) fragmentView.findViewById(R.id.text_car_wash_services_program_question);

            // Change Text Color (if applicable)
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // The colour is applied only when the style string contains "rgb" (for example
            // "rgb(20,20,20)"); getColorWithRGB turns that into a colour int. infoMessage keeps
            // its layout colour.
            if ((carWashMembershipTextColor.isEmpty() == false) && (carWashMembershipTextColor.indexOf("rgb") >= 0))
            {
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                questionTextView.setTextColor(textColor);
                textViewLocationName.setTextColor(textColor);
                restrictionsMessage.setTextColor(textColor);
            }

            // Load Animations
            Animation fadeInFromTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // The left-slide animation object is shared by the location name and the question, so
            // both start and move together.
            Animation fadeInFromLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation fadeInFromBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Activate Animations
            imageViewLogo.startAnimation(fadeInFromTopAnimation);
            // The logo slides from the top, the text from the left and the list from the bottom,
            // each fading in.
            textViewLocationName.startAnimation(fadeInFromLeftAnimation);
            questionTextView.startAnimation(fadeInFromLeftAnimation);
            listView.startAnimation(fadeInFromBottomAnimation);

            // Set Question Text for Fragment
            questionTextView.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION"));
        }
        catch (JSONException jsonException)
        {
            // Setup errors are only logged; the fragment stays with whatever had been set up
            // before the exception.
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        // The context is cleared after super.onDetach. A response that arrives later finds it
        // null, and refreshCarWashPrograms and the adapter then fall back to getActivity() or the
        // AppManager instance.
        Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onDetach...");

        super.onDetach();

        // Remove the Context
        context = null;
    }

    /**
     * Rebuilds programs from jsonCarWashPrograms. It is called only from the response listener, so
     * the array is already set. hasRestrictions comes from the arguments map; when it is "Y", only
     * entries with allowRestrictions "Y" are kept, otherwise every entry is kept. The list is
     * cleared first, so a repeated response replaces the rows instead of appending to them.
     */
    private void refreshCarWashPrograms()
    {
        Log.i("INFO", "Refresh Car Wash Programs...");

        // Are the Car Wash Services Restricted?
        String hasRestrictions = ((String) ((HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get("com.jalrevik.MegaWash.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS"));

        // Reset Car Wash Program Items ArrayList
        programs.clear();

        // Process JSON Array of Car Wash Programs Returned
        for (int index = 0; index < jsonCarWashPrograms.length(); index++)
        {
            // Obtain JSONObject at Index in JSONArray of Car Wash Programs
            JSONObject jsonCarWashProgram = jsonCarWashPrograms.optJSONObject(index);

            // Extract Car Wash Program Properties to Strings
            String programId = jsonCarWashProgram.optString("programId");
            // optString returns "" for a missing key and "null" for a JSON null value. This is why
            // the colour checks in getView compare against both "" and "null".
            String programName = jsonCarWashProgram.optString("programName");
            String programDescription = jsonCarWashProgram.optString("programDescription");
            String checkRestrictions = jsonCarWashProgram.optString("checkRestrictions");
            String allowRestrictions = jsonCarWashProgram.optString("allowRestrictions");
            String price = jsonCarWashProgram.optString("price");
            String discountPrice = jsonCarWashProgram.optString("discountPrice");
            String perMinute = jsonCarWashProgram.optString("perMinute");
            String preAuthorizationAmount = jsonCarWashProgram.optString("preAuthorizationAmount");
            String hidePrice = jsonCarWashProgram.optString("hidePrice");
            String timeCharge = jsonCarWashProgram.optString("timeCharge");
            String activationMethod = jsonCarWashProgram.optString("activationMethod");
            String nayaxMachineId = jsonCarWashProgram.optString("nayaxMachineId");
            String programBackgroundColor = jsonCarWashProgram.optString("backgroundColor");
            String programTextColor = jsonCarWashProgram.optString("textColor");
            String programGradientTopColor = jsonCarWashProgram.optString("gradientTopColor");
            String programGradientBottomColor = jsonCarWashProgram.optString("gradientBottomColor");
            String applyDiscount = jsonCarWashProgram.optString("applyDiscount");
            String variablePricing = jsonCarWashProgram.optString("variablePricing");
            String hasExtras = jsonCarWashProgram.optString("hasExtras");
            String vehicleRequired = jsonCarWashProgram.optString("vehicleRequired");
            String posType = jsonCarWashProgram.optString("posType");
            String barcodeType = jsonCarWashProgram.optString("barcodeType");
            String barcodePercentWidth = jsonCarWashProgram.optString("barcodePercentWidth");
            String checkOutOfService = jsonCarWashProgram.optString("checkOutOfService");
            String applySalesTax = jsonCarWashProgram.optString("applySalesTax");
            String salesTaxAmount = jsonCarWashProgram.optString("salesTaxAmount");
            String rainCheckEnabled = jsonCarWashProgram.optString("rainCheckEnabled");

            // Example: a response of five programs with two marked allowRestrictions "Y" gives two
            // rows when hasRestrictions is "Y", and five rows when the flag is missing or any
            // value other than "Y".
            if((hasRestrictions != null) && (hasRestrictions.equals("Y")))
            {
                // Conditionally Add Program to ArrayList of Car Wash Programs
                if (allowRestrictions.equals("Y"))
                {
                    // The constructor takes 28 positional strings, so the argument order here must
                    // match its parameter order exactly. Swapping two of them still compiles.
                    programs.add(new CarWashProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, programBackgroundColor, programTextColor, programGradientTopColor, programGradientBottomColor, applyDiscount, variablePricing, hasExtras, vehicleRequired, posType, barcodeType, barcodePercentWidth, checkOutOfService, applySalesTax, salesTaxAmount, rainCheckEnabled));
                }
            }
            else
            {
                programs.add(new CarWashProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, programBackgroundColor, programTextColor, programGradientTopColor, programGradientBottomColor, applyDiscount, variablePricing, hasExtras, vehicleRequired, posType, barcodeType, barcodePercentWidth, checkOutOfService, applySalesTax, salesTaxAmount, rainCheckEnabled));
            }
        }

        // Initialize Car Wash Program ArrayAdapter
        Context context = this.context;
        // The adapter needs a non-null context to inflate rows. Because the response can arrive
        // after onDetach, the code falls back to the activity and then to the AppManager instance.
        if (context == null)
        {
            if (getActivity() != null)
            {
                context = getActivity();
            }
            else
            {
                context = AppManager.getInstance();
            }
        }
        // The adapter is given the same programs list object, so it shows whatever that list holds
        // when it draws.
        CarWashProgramItemArrayAdapter dataAdapter = new CarWashProgramItemArrayAdapter(context, R.layout.list_row_car_wash_program_item_gradient, programs);

        // Attach DataAdapter to ListView
        listView.setAdapter(dataAdapter);

        // Notify change in ArrayAdapter data
        dataAdapter.notifyDataSetChanged();

        // Handle Display of Info Message (if necessary)
        if (programs.isEmpty())
        {
            // The response listener has just shown the list and hidden the message; when filtering
            // leaves nothing, this reverses that so the empty state is visible.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }

        // Handle Display of Restrictions Message (if necessary)
        int restrictionsViewVisibility = View.GONE;
        if ((hasRestrictions != null) && (hasRestrictions.equals("Y")))
        {
            // Compares the raw response length with the kept count. With 5 received and 2 kept, 5
            // != 2 shows the message; with 4 received and 4 kept it stays hidden.
            if (jsonCarWashPrograms.length() != programs.size())
            {
                restrictionsViewVisibility = View.VISIBLE;
            }
        }
        // Set on every refresh, so a message shown by an earlier refresh is hidden again when
        // nothing is filtered.
        restrictionsMessage.setVisibility(restrictionsViewVisibility);
    }

    /**
     * Puts the screen into its loading state, then builds and queues a GET request. The request
     * sends the app id, the stored location id, the service id and the user's email. Results
     * arrive asynchronously, in the two listeners below.
     */
    private void getCarWashPrograms(String selectedServiceId)
    {
        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        // Hide ListView and Restrictions Message
        listView.setVisibility(View.GONE);
        // The list and the restrictions message stay hidden until onResponse, so the old rows are
        // not shown while loading.
        restrictionsMessage.setVisibility(View.GONE);

        // Show Info Message
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Obtain Selected Location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values come from the app's private shared preferences and default to "" when
        // absent. Only the email is passed through Uri.encode; the location id, service id and app
        // id are added to the URL as they are.
        String locationId = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_LOCATION_ID", "");

        // Obtain Email Address of User
        String emailAddress = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Formulate URL for Invoking Web Service (Get Car Wash Programs)
        String url = "https://www.appvendor.example/ws/mobile/getcarwashprogramspurchase.php?" +
                "appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId +
                "&serviceid=" + selectedServiceId +
                "&email=" + Uri.encode(emailAddress);

        // Generate Listener for Web Service (Get Car Wash Programs)
        Response.Listener responseListener = new Response.Listener<JSONArray>()
        {
            // Volley delivers responses on the main thread, so the views can be changed directly
            // here.
            @Override
            public void onResponse(JSONArray response)
            {
                // The response array is stored before refreshCarWashPrograms runs, because that
                // method reads from the field rather than taking a parameter.
                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + response.toString() + "]");

                // Record the JSONArray of Car Wash Programs
                jsonCarWashPrograms = response;

                // Show ListView
                listView.setVisibility(View.VISIBLE);

                // Hide Info Message
                infoMessage.setVisibility(View.GONE);

                // Refresh Program List (based on API Response)
                refreshCarWashPrograms();
            }
        };

        // Generate Error Listener for Web Service (Get Car Wash Programs)
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On failure the list stays hidden and the loading text is replaced with an error
                // text. No retry is made, and the user must reopen the screen to request again.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");

                // Update Text of Info Message
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        // Build JsonArrayRequest using URL, Response Listener and Error Listener
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener)
        {
            // Each request carries the current access token from AppManager in a custom header;
            // the header map is rebuilt on every call.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headerMap =new HashMap<String, String>();
                headerMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerMap;
            }
        };
        // Caching is off, so every visit fetches the current program list rather than a stored
        // response.
        jsonArrayRequest.setShouldCache(false);

        // Invoke the Web Service by adding the JsonArrayRequest on the volley RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        // Indicate the Web Service URL that is being Invoked
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one program's fields as the raw strings from the JSON, with no parsing. Flags are
     * compared to "Y" and prices are concatenated as text where they are used. Because it is a
     * non-static inner class, each item keeps a reference to the fragment.
     */
    public class CarWashProgramItem
    {
        private String programId;
        private String programName;
        private String programDescription;
        private String checkRestrictions;
        private String allowRestrictions;
        private String price;
        private String discountPrice;
        private String perMinute;
        private String preAuthorizationAmount;
        private String hidePrice;
        private String timeCharge;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String applyDiscount;
        private String variablePricing;
        private String hasExtras;
        private String vehicleRequired;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String checkOutOfService;
        private String applySalesTax;
        private String salesTaxAmount;
        private String rainCheckEnabled;

        /**
         * Copies the 28 values in parameter order; no value is checked or converted.
         */
        public CarWashProgramItem(String programId, String programName, String programDescription, String checkRestrictions, String allowRestrictions, String price, String discountPrice, String perMinute, String preAuthorizationAmount, String hidePrice, String timeCharge, String activationMethod, String nayaxMachineId, String backgroundColor, String textColor, String gradientTopColor, String gradientBottomColor, String applyDiscount, String variablePricing, String hasExtras, String vehicleRequired, String posType, String barcodeType, String barcodePercentWidth, String checkOutOfService, String applySalesTax, String salesTaxAmount, String rainCheckEnabled)
        {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.price = price;
            this.discountPrice = discountPrice;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.hidePrice = hidePrice;
            this.timeCharge = timeCharge;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.applyDiscount = applyDiscount;
            this.variablePricing = variablePricing;
            this.hasExtras = hasExtras;
            this.vehicleRequired = vehicleRequired;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
            this.checkOutOfService = checkOutOfService;
            this.applySalesTax = applySalesTax;
            this.salesTaxAmount = salesTaxAmount;
            this.rainCheckEnabled = rainCheckEnabled;
        }

        public String getProgramId()
        {
            return programId;
        }

        public String getProgramName()
        {
            return programName;
        }

        public String getProgramDescription()
        {
            return programDescription;
        }

        public String getCheckRestrictions()
        {
            return checkRestrictions;
        }

        public String getAllowRestrictions()
        {
            return allowRestrictions;
        }

        public String getPrice()
        {
            return price;
        }

        public String getDiscountPrice()
        {
            return discountPrice;
        }

        public String getPerMinute()
        {
            return perMinute;
        }

        public String getPreAuthorizationAmount()
        {
            return preAuthorizationAmount;
        }

        public String getHidePrice()
        {
            return hidePrice;
        }

        public String getTimeCharge()
        {
            return timeCharge;
        }

        public String getActivationMethod()
        {
            return activationMethod;
        }

        public String getNayaxMachineId()
        {
            return nayaxMachineId;
        }

        public String getBackgroundColor()
        {
            return backgroundColor;
        }

        public String getTextColor()
        {
            return textColor;
        }

        public String getGradientTopColor()
        {
            return gradientTopColor;
        }

        public String getGradientBottomColor()
        {
            return gradientBottomColor;
        }

        public String getApplyDiscount()
        {
            return applyDiscount;
        }

        public String getVariablePricing()
        {
            return variablePricing;
        }

        public String getHasExtras()
        {
            return hasExtras;
        }

        public String getVehicleRequired()
        {
            return vehicleRequired;
        }

        public String getPosType()
        {
            return posType;
        }

        public String getBarcodeType()
        {
            return barcodeType;
        }

        public String getBarcodePercentWidth()
        {
            return barcodePercentWidth;
        }

        public String getCheckOutOfService()
        {
            return checkOutOfService;
        }

        public String getApplySalesTax()
        {
            return applySalesTax;
        }

        public String getSalesTaxAmount()
        {
            return salesTaxAmount;
        }

        public String getRainCheckEnabled()
        {
            return rainCheckEnabled;
        }
    }

    /**
     * A non-static inner class, so getView can call the fragment's getActivity, getContext and
     * getArguments when building rows and handling taps.
     */
    public class CarWashProgramItemArrayAdapter extends ArrayAdapter<CarWashProgramItem>
    {
        private final Context context;
        private final int resourceId;
        /**
         * The same list object that refreshCarWashPrograms fills, held here for direct access by
         * position.
         */
        private final List<CarWashProgramItem> values;

        public CarWashProgramItemArrayAdapter(Context context, int textViewResourceId, List<CarWashProgramItem> values)
        {
            super(context, textViewResourceId, values);
            this.context = context;
            this.resourceId = textViewResourceId;
            this.values = values;
        }

        /**
         * Inflates a new row on every call (convertView is not reused), fills it from the item at
         * position, chooses its background, and attaches a click listener that holds that item's
         * values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Determine the Context to Inflate with
            int viewTextColor;
            // Same fallback order as refreshCarWashPrograms: the stored context, then the
            // activity, then the AppManager instance.
            Context context = this.context;
            if (context == null)
            {
                if (getActivity() != null)
                {
                    context = getActivity();
                }
                else
                {
                    context = AppManager.getInstance();
                }
            }

            // Inflate the Row Layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the returned row itself.
            View rowViewLayout = inflater.inflate(this.resourceId, parent, false);

            // Instantiate TextView Widgets
            TextView textViewProgramName = (TextView) rowViewLayout.findViewById(R.id.text_car_wash_program_name);
            TextView textViewProgramPrice = (TextView) rowViewLayout.findViewById(R.id.text_car_wash_program_price);
            TextView textViewDiscountDescription = (TextView) rowViewLayout.findViewById(R.id.text_car_wash_discount_description);

            // Retrieve CarWashProgramItem for Specified Position
            CarWashProgramItem carWashProgramItem = values.get(position);
            // These locals are read later by the click listener, which captures them, so each row
            // remembers its own program values.
            String programId = carWashProgramItem.getProgramId();
            String programName = carWashProgramItem.getProgramName();
            String programDescription = carWashProgramItem.getProgramDescription();
            String checkRestrictions = carWashProgramItem.getCheckRestrictions();
            String allowRestrictions = carWashProgramItem.getAllowRestrictions();
            String price = carWashProgramItem.getPrice();
            String discountPrice = carWashProgramItem.getDiscountPrice();
            String perMinute = carWashProgramItem.getPerMinute();
            String preAuthorizationAmount = carWashProgramItem.getPreAuthorizationAmount();
            String hidePrice = carWashProgramItem.getHidePrice();
            String timeCharge = carWashProgramItem.getTimeCharge();
            String activationMethod = carWashProgramItem.getActivationMethod();
            String nayaxMachineId = carWashProgramItem.getNayaxMachineId();
            String backgroundColor = carWashProgramItem.getBackgroundColor();
            String textColor = carWashProgramItem.getTextColor();
            String gradientTopColor = carWashProgramItem.getGradientTopColor();
            String gradientBottomColor = carWashProgramItem.getGradientBottomColor();
            String applyDiscount = carWashProgramItem.getApplyDiscount();
            String variablePricing = carWashProgramItem.getVariablePricing();
            String hasExtras = carWashProgramItem.getHasExtras();
            String vehicleRequired = carWashProgramItem.getVehicleRequired();
            String posType = carWashProgramItem.getPosType();
            String barcodeType = carWashProgramItem.getBarcodeType();
            String barcodePercentWidth = carWashProgramItem.getBarcodePercentWidth();
            String checkOutOfService = carWashProgramItem.getCheckOutOfService();
            String applySalesTax = carWashProgramItem.getApplySalesTax();
            String salesTaxAmount = carWashProgramItem.getSalesTaxAmount();
            String rainCheckEnabled = carWashProgramItem.getRainCheckEnabled();
            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + programId + "], Program Name [" + programName + "], Check Restrictions [" + checkRestrictions + "], Allow Restrictions [" + allowRestrictions + "], Price [" + price + "], Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "], Has Extras [" + hasExtras + "]");

            // Determine View Text Color (White by Default)
            if ((textColor == null) || ("null".equals(textColor)) || (textColor.isEmpty()) || (textColor.indexOf("rgb") < 0))
            {
                // White is the default when textColor is null, the text "null" (a JSON null read
                // by optString), empty, or missing "rgb"; otherwise the string is parsed.
                viewTextColor = Color.rgb(255, 255, 255);
            }
            else
            {
                viewTextColor = AppManager.getInstance().getColorWithRGB(textColor);
            }

            // Update Program Name Text View
            textViewProgramName.setText(programName);
            textViewProgramName.setTextColor(viewTextColor);

            // Update Program Price Text View
            String programPriceString = "";
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // The discounted price is shown only when applyDiscount is "Y" and the two price
            // strings differ. The test compares text, not numbers, so "8.00" and "8.0" count as
            // different.
            if ((applyDiscount.equals("Y")) && (price.equals(discountPrice) == false))
            {
                programPriceString = currencySymbol + discountPrice;
            }
            else
            {
                programPriceString = currencySymbol + price;
            }
            // Removes every ".00" in the string, so "$10.00" becomes "$10" while "$9.50" is
            // unchanged. With perMinute "Y" the result becomes "$10 / min".
            programPriceString = programPriceString.replace(".00", "");
            if (perMinute.equals("Y"))
            {
                programPriceString = programPriceString + " / min";
            }
            // The price text is always built, but the view is left blank when hidePrice or
            // variablePricing is "Y".
            textViewProgramPrice.setText((hidePrice.equals("Y") || variablePricing.equals("Y")) ? "" : programPriceString);

            textViewProgramPrice.setTextColor(viewTextColor);

            // Determine Discount Description and Apply Discount Visibility
            String discountDescription = "";
            if (perMinute.equals("Y"))
            {
                // Built for every row whether or not it will be shown. For example, a
                // discountPrice of "8.00" and a price of "10.00" per minute, with "$" as the
                // symbol, give "Discount Price $8 / min (Regular Price $10 / min)" after the ".00"
                // removal below.
                discountDescription = "Discount Price " + currencySymbol + discountPrice + " / min " + "(Regular Price " + currencySymbol + price + " / min" + ")";
            }
            else
            {
                discountDescription = "Discount Price " + currencySymbol + discountPrice + " (Regular Price " + currencySymbol + price + ")";
            }
            discountDescription = discountDescription.replace(".00", "");
            int applyDiscountVisibility = View.GONE;
            // Same condition as the price choice above, so the discount line appears exactly when
            // the discounted price is the one displayed.
            if ((applyDiscount.equals("Y")) && (price.equals(discountPrice) == false))
            {
                applyDiscountVisibility = View.VISIBLE;
            }

            // Update Discount Description and Apply Discount Visibility
            textViewDiscountDescription.setVisibility(applyDiscountVisibility);
            textViewDiscountDescription.setText(discountDescription);

            // Initialize Description TextView
            TextView descriptionTextView = (TextView) rowViewLayout.findViewById(R.id.text_car_wash_program_description);
            descriptionTextView.setText(programDescription);
            descriptionTextView.setTextColor(viewTextColor);

            // Generate Program Button Background according to Button Color (if applicable)
            Drawable background;
            // Style-level button colour, used only when the program has neither a complete
            // gradient nor its own background colour.
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            boolean gradientTopColorExists = false;
            // A gradient colour counts only when it contains "rgb"; empty, "null" or other formats
            // are treated as absent.
            if ((gradientTopColor == null) || ("null".equals(gradientTopColor)) || (gradientTopColor.isEmpty()) || (gradientTopColor.indexOf("rgb") < 0))
            {
                gradientTopColorExists = false;
            }
            else
            {
                gradientTopColorExists = true;
            }
            boolean gradientBottomColorExists = false;
            if ((gradientBottomColor == null) || ("null".equals(gradientBottomColor)) || (gradientBottomColor.isEmpty()) || (gradientBottomColor.indexOf("rgb") < 0))
            {
                gradientBottomColorExists = false;
            }
            else
            {
                gradientBottomColorExists = true;
            }
            // Background order: a top-to-bottom gradient when both ends are valid, then the
            // program's own backgroundColor, then the style button colour, then the default
            // drawable resource. Every generated shape is a rectangle with 8dp corners.
            if ((gradientTopColorExists) && (gradientBottomColorExists))
            {
                int[] colors = {AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor)};
                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable) background).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) background).setShape(GradientDrawable.RECTANGLE);
            }
            else if ((backgroundColor == null) || ("null".equals(backgroundColor)) || (backgroundColor.isEmpty()) || (backgroundColor.indexOf("rgb") < 0))
            {
                if ((carWashMembershipButtonColor.isEmpty()) || (carWashMembershipButtonColor.indexOf("rgb") < 0))
                {
                    // Used when neither the program nor the style supplies an "rgb" colour; the
                    // resource is loaded through the fragment's getContext().
                    background = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                }
                else
                {
                    // A solid style-wide colour, used for every program that has no colour of its
                    // own.
                    int colorPhase = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    background = new GradientDrawable();
                    ((GradientDrawable) background).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    ((GradientDrawable) background).setShape(GradientDrawable.RECTANGLE);
                    ((GradientDrawable) background).setColor(colorPhase);
                }
            }
            else
            {
                // The program's own solid colour, used when its gradient is incomplete.
                int colorPhase = AppManager.getInstance().getColorWithRGB(backgroundColor);
                background = new GradientDrawable();
                ((GradientDrawable) background).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) background).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) background).setColor(colorPhase);
            }
            rowViewLayout.setBackground(background);

            // Handle Click Events on Row Views
            rowViewLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Program... ID [" + programId + "]");

                    // Play Sound Effect
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Update HashMap (Key-Value Pairs Next Fragment)
                    HashMap parametersHashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Adds the tapped program's values to the arguments map and passes that map to
                    // displayFragment. This is how the next screens receive the program id, the
                    // prices, the flags and the barcode and tax settings. A later tap on another
                    // row overwrites the same keys.
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_ID", programId);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_NAME", programName);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_PRICE", price);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_DISCOUNT_PRICE", discountPrice);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SELECTED_PROGRAM_PER_MINUTE", perMinute);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_HIDE_PRICE", hidePrice);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_TIME_CHARGE", timeCharge);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_ACTIVATION_METHOD", activationMethod);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_APPLY_DISCOUNT", applyDiscount);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_VARIABLE_PRICING", variablePricing);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_VEHICLE_REQUIRED", vehicleRequired);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_POS_TYPE", posType);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_BARCODE_TYPE", barcodeType);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_CHECK_OUT_OF_SERVICE", checkOutOfService);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_APPLY_SALES_TAX", applySalesTax);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_SALES_TAX_AMOUNT", salesTaxAmount);
                    parametersHashMap.put("com.jalrevik.MegaWash.KEY_RAIN_CHECK_ENABLED", rainCheckEnabled);

                    // Display the Next Fragment based on the Selected Program
                    if (hasExtras.equals("Y"))
                    {
                        // Transition to Car Wash Services: Select Extras
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectExtras", "" /* No Transition Text Specified */, false, parametersHashMap);
                    }
                    else
                    {
                        // Has Check-In after Menu Toggle been Enabled?
                        String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                        // Reached only when hasExtras is not "Y"; a program with extras always
                        // goes to the extras screen first. When the style flag
                        // singleWashCheckInAfterMenu is "Y", the check-in screen comes next;
                        // otherwise the user goes straight to payment.
                        if ((singleWashCheckInAfterMenu.isEmpty() == false) && (singleWashCheckInAfterMenu.equals("Y")))
                        {
                            // Transition to Car Wash Services: Check-In
                            ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "" /* No Transition Text Specified */, false, parametersHashMap);
                        }
                        else
                        {
                            // Does the Car Wash Service use Realex, Moneris or Stripe Payment Processing?
                            String paymentFragment = ((Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe");
                            // The payment fragment name comes from the compile-time
                            // PAYMENT_PROCESSOR constant. The first line picks one of two names,
                            // and this line replaces the result when the constant matches the
                            // third processor. Because the constant holds one value, at most one
                            // of the two tests matches.
                            paymentFragment = ((Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : paymentFragment);

                            // Transition to Car Wash Services: Payment
                            ((TabsActivity) getActivity()).displayFragment(paymentFragment, "" /* No Transition Text Specified */, false, parametersHashMap);
                        }
                    }
                }
            });

            // The row is returned with its background and click listener set; the ListView shows
            // it at the given position.
            return rowViewLayout;
        }
    }
}
