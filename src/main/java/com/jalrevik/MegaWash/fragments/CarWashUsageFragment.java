/*
 * Fetches the signed-in user's car wash usage history from a web service and shows it in a list.
 * When the view is created it checks a logged-in flag in shared preferences; if the flag is
 * missing it passes this fragment's arguments, plus account-screen texts, to the host TabsActivity
 * to show an account screen, and stops there. Otherwise it wires the back button and toolbar,
 * shows a loading message and queues a GET request. On success the JSON array is stored, and
 * refreshUsage rebuilds the item list and adapter from it, or shows an empty-history message. The
 * inner adapter renders each row.
 */
package com.jalrevik.MegaWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalrevik.MegaWash.R;
import com.jalrevik.MegaWash.activities.TabsActivity;
import com.jalrevik.MegaWash.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashUsageFragment extends Fragment {
    /**
     * Latest array from the service, assigned only in the success listener; refreshUsage reads it,
     * so it must not run before a response has arrived.
     */
    JSONArray jsonCarWashUsage;
    /**
     * Backing list handed to each adapter; refreshUsage clears and refills it, so stale rows never
     * mix with new ones.
     */
    ArrayList<CarWashUsageItem> carWashUsageList = new ArrayList<CarWashUsageItem>();
    /**
     * Set on attach and cleared on detach; code that needs a Context falls back to the activity or
     * the AppManager instance when this is null.
     */
    Context context;

    ListView listView;
    TextView infoMessage;

    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this Activity overload, so both overloads route into
     * onAttachToContext to capture the host either way.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_usage, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.jalrevik.MegaWash.KEY_USER_LOGGED_IN", false);

        // getArguments() must be non-null here; these values are read on every view creation but
        // used only to forward a signed-out user under the pre-login keys.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if(!userLoggedIn) {
            HashMap params = new HashMap();
            params.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            params.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The back-button flag travels as "Y" or "N" so that every value in the map is a
            // string.
            params.put("com.jalrevik.MegaWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Usage History");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\nhistory of all your usage\nin the app.");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            params.put("com.jalrevik.MegaWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, params);
            // Returning here skips the view lookups and the request, so listView and infoMessage
            // stay null for this instance.
            return;
        }

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_usage_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
            }
        });
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        listView = (ListView) view.findViewById(R.id.listview_car_wash_usage);
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_usage_info_message);

        TextView navigationBarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_usage_title);
        navigationBarTitle.setText(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_MENU_ITEM_USAGE_HISTORY")); //Populating the title
        RelativeLayout navigationBarLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_car_wash_usage);
        AppManager.getInstance().configureNavigationBarAppearance(context, navigationBarLayout, navigationBarTitle, backButton);

        // The request must start after listView and infoMessage are assigned, because it
        // immediately changes their visibility.
        getCarWashUsage();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashUsageFragment onDetach...");
        super.onDetach();
        // Clearing the context lets a late response fall back to the activity or AppManager
        // instead of using a detached host.
        context = null;
    }

    private void refreshUsage() {
        Log.i("INFO", "Refresh Usage");

        carWashUsageList.clear();

        // Each entry is expected to be a JSON object; optString gives an empty string for a
        // missing field and the text "null" for a JSON null.
        for(int i = 0; i < jsonCarWashUsage.length(); i++) {
            JSONObject jsonCarWashUsageItem = jsonCarWashUsage.optJSONObject(i);
            String programName = jsonCarWashUsageItem.optString("programName");
            String source = jsonCarWashUsageItem.optString("source");
            String locationName = jsonCarWashUsageItem.optString("locationName");
            String price = jsonCarWashUsageItem.optString("price");
            String createDateTimeUTC = jsonCarWashUsageItem.optString("createDateTimeUTC");
            carWashUsageList.add(new CarWashUsageItem(programName, source, locationName, price, createDateTimeUTC));
        }

        // Fallback order is the captured context, then the attached activity, then the AppManager
        // instance, so a response arriving after detach still gets a Context for the adapter.
        Context tempContext = context != null ? context : (getActivity()) == null ? AppManager.getInstance() : getActivity();
        CarWashUsageItemArrayAdapter arrayAdapter = new CarWashUsageItemArrayAdapter(tempContext, R.layout.list_row_car_wash_usage_item, carWashUsageList);
        // A fresh adapter is built on each refresh rather than reusing one, so the list is always
        // bound to the just-rebuilt backing list.
        listView.setAdapter(arrayAdapter);

        arrayAdapter.notifyDataSetChanged();

        // The success listener has already made the list visible, so an empty result switches back
        // to the message view.
        if(carWashUsageList.isEmpty()) {
            String infoMessageText = AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_NO_USAGE_YET");
            String infoMessageTextFromServer = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashUsageHistoryEmptyMessage");
            // The server text from appContent's "carwashservices" object overrides the localized
            // default only when it is non-empty and not the literal "null" that optString returns
            // for a JSON null.
            if (!infoMessageTextFromServer.isEmpty() && !infoMessageTextFromServer.equals("null"))
                infoMessageText = infoMessageTextFromServer;

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(infoMessageText);
        }
    }

    /**
     * Holds one usage row's fields as strings exactly as read from the JSON, with no parsing or
     * validation.
     */
    public class CarWashUsageItem {
        private String programName;
        private String source;
        private String locationName;
        private String price;
        private String createDateTimeUTC;

        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC) {
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getProgramName() {
            return programName;
        }

        public String getSource() {
            return source;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getPrice() {
            return price;
        }

        public String getCreateDateTimeUTC() {
            return createDateTimeUTC;
        }
    }

    /**
     * Renders each usage row. It keeps its own references to the context, row layout and list
     * because getView reads them directly.
     */
    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageItem> {
        private final Context context;
        private final int resource;
        private final List<CarWashUsageItem> values;

        public CarWashUsageItemArrayAdapter(Context context, int resource, List<CarWashUsageItem> values) {
            super(context, resource, values);
            this.context = context;
            this.resource = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row and ignores convertView, so rows are never recycled.
            Context tempContext = context != null ? context : (getActivity()) == null ? AppManager.getInstance() : getActivity();
            LayoutInflater inflater = (LayoutInflater) tempContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resource, parent, false);

            CarWashUsageItem carWashUsageItem = values.get(position);

            TextView programNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            programNameTextView.setText(carWashUsageItem.getProgramName());

            // The location line is shown only when appContent lists more than one location: one
            // location gives GONE, two give VISIBLE. A missing "locations" array would make this
            // line fail.
            boolean showLocations = AppManager.getInstance().appContent.optJSONArray("locations").length() > 1;

            TextView locationNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_location_name);
            locationNameTextView.setText(carWashUsageItem.getLocationName());
            locationNameTextView.setVisibility(showLocations ? View.VISIBLE : View.GONE);

            String source;
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            // Later assignments win, so a "MEMBER" or "FLEET" source overrides the purchase text.
            // For example, price "5.00" with symbol "$" and another source gives "One-Time
            // Purchase ($5.00)", an empty price gives "One-Time Purchase", and source "FLEET"
            // gives "Fleet Account Use" whatever the price.
            source = carWashUsageItem.getPrice().equals("") ? "One-Time Purchase" : "One-Time Purchase (" + currencySymbol + carWashUsageItem.getPrice() + ")";
            //if any membership users
            source = carWashUsageItem.getSource().equals("MEMBER") ? "Membership Use" : source;
            //if any fleet users
            source = carWashUsageItem.getSource().equals("FLEET") ? "Fleet Account Use" : source;


            TextView sourceTextView = (TextView) rowView.findViewById(R.id.text_car_wash_usage_source);
            sourceTextView.setText(source);

            TextView dateTimeTextView = (TextView) rowView.findViewById(R.id.text_car_wash_usage_date_time);
            // The pattern contains a newline, so date and time appear on two lines. Formatting
            // uses the device's default time zone and locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy\nh:mm a");
            // The timestamp is read as epoch milliseconds; a non-numeric or empty value throws
            // NumberFormatException. For example, "0" formats as "1 Jan 1970\n12:00 AM" when the
            // device is on UTC.
            Date dateTimeItem = new Date(Long.valueOf(carWashUsageItem.getCreateDateTimeUTC()));
            String formattedDateTimeItem = simpleDateFormat.format(dateTimeItem);
            dateTimeTextView.setText(formattedDateTimeItem);

            return rowView;
        }
    }

    private void getCarWashUsage() {
        Log.i("INFO", "Get Car Wash Usage");

        // "Loading..." stays on screen until a successful response; the error listener only logs,
        // so after a failure the message remains.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.jalrevik.MegaWash.KEY_USER_EMAIL_ADDRESS", "");

        // Only the email is URL-encoded; the app id is appended as-is.
        String url = "https://www.washservices.example/ws/mobile/getcarwashusage.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress);

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonCarWashUsageResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + jsonCarWashUsageResponse.toString() + "]");
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                // The array is stored before refreshUsage runs, because refreshUsage reads this
                // field rather than taking a parameter.
                jsonCarWashUsage = jsonCarWashUsageResponse;
                refreshUsage();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + error.getMessage() + "]");
            }
        };

        // This subclass adds the access-token header that AppManager provides, read each time
        // Volley builds the request headers.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Responses are never cached, so each view creation fetches fresh history.
        jsonArrayRequest.setShouldCache(false);
        // The arguments are a 0 ms initial timeout, -1 retries and a backoff multiplier of 1.0;
        // with -1 retries, Volley makes one attempt and does not retry a failure.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // The request goes on the queue shared through AppManager, and by default Volley delivers
        // its callbacks on the main thread, where the listeners update views.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
