// Part of the web-service stand-in: the calls of the fleet account (the driver's fleet programs in the content, fleet wash
// codes, their time-charge transactions) and the wash usage history.
package com.jalrevik.MegaWash.standin;

import static com.jalrevik.MegaWash.standin.WebServiceStandIn.app;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.calls;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contains;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contentSections;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.data;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.result;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class FleetCalls {

    private static final Random RANDOM = new Random();
    private static final String IMAGES = "https://www.washcodes.example/ws/mobile/getfleetimage.php?appid=";

    static void register() {
        // What the fleet screens read: the user's fleet membership with the programs of an active driver's company, and
        // the fleet texts and images of the app.
        contentSections.add((content, app, user, email, locationId) -> {
            String appId = app.optJSONObject("app").optString("appId");
            JSONObject fleet = data.optJSONObject("fleetAccounts").optJSONObject(appId);
            if (fleet == null)
                return;
            JSONObject company = companyOf(fleet, email);
            boolean active = company != null && "Y".equals(company.optJSONObject("drivers").optString(email));
            JSONArray programs = new JSONArray();
            for (int i = 0; active && i < company.optJSONArray("allowedPrograms").length(); i++) {
                String programId = company.optJSONArray("allowedPrograms").optString(i);
                JSONObject program = new JSONObject(fleet.optJSONObject("programs").optJSONObject(programId).toString());
                programs.put(program.put("programId", programId).put("serviceName", fleet.optJSONObject("services").optString(program.optString("serviceId"))));
            }
            content.put("carwashfleet", new JSONObject()
                .put("activeMember", active ? "Y" : "N")
                .put("programs", programs)
                .put("companyName", (company == null) ? "" : company.optString("companyName"))
                .put("carWashLogoImageUrl", IMAGES + appId + "&name=logo")
                .put("carWashFleetInvitationText", fleet.optString("carWashFleetInvitationText")));
            JSONObject styles = content.getJSONObject("styles");
            fill(styles, "fleetAccountContactEmail", fleet.optString("fleetAccountContactEmail"));
            fill(styles, "viewBackgroundImageUrl", IMAGES + appId + "&name=background");
            fill(styles, "carWashRestrictionsImageUrl", IMAGES + appId + "&name=restrictions");
            if (!content.has("carwashmembership"))
                content.put("carwashmembership", new JSONObject());
            if (!content.has("carwashservices"))
                content.put("carwashservices", new JSONObject());
            fill(content.getJSONObject("carwashservices"), "carWashUsageHistoryEmptyMessage", fleet.optString("carWashUsageHistoryEmptyMessage"));
        });

        // A wash code on the driver's fleet account, within what the company allows; with a pre-authorization amount
        // (time charge) it also opens the transaction that the pay station completes.
        calls.put("getcarwashcodefleet", request -> {
            String appId = request.param("appid");
            String email = request.param("email");
            JSONObject fleet = data.optJSONObject("fleetAccounts").optJSONObject(appId);
            if (app(appId) == null || fleet == null)
                return result(true, "Unknown app");
            if (email.isEmpty())
                return result(true, "Please sign in to use your fleet account.");
            JSONObject company = companyOf(fleet, email);
            if (company == null || !"Y".equals(company.optJSONObject("drivers").optString(email)))
                return result(true, "Your email is not on an active fleet account.");
            JSONObject location = location(app(appId), request.param("locationid"));
            if (location == null)
                return result(true, "Please choose your car wash location first.");
            String programId = request.param("programid");
            JSONObject program = fleet.optJSONObject("programs").optJSONObject(programId);
            if (program == null || !program.optString("serviceId").equals(request.param("serviceid")))
                return result(true, "Unknown wash program.");
            if (!contains(company.optJSONArray("allowedPrograms"), programId))
                return result(true, "The " + program.optString("programName") + " is not included in your company's fleet account.");
            JSONObject codes = data.optJSONObject("fleetWashCodes");
            int usedToday = 0;
            for (Iterator<String> keys = codes.keys(); keys.hasNext(); ) {
                JSONObject code = codes.optJSONObject(keys.next());
                if (code.optString("appId").equals(appId) && code.optString("email").equals(email) && code.optString("localDate").equals(request.param("localtime")))
                    usedToday++;
            }
            if (usedToday >= company.optInt("washesPerDay"))
                return result(true, "Your company's fleet account allows " + company.optInt("washesPerDay") + " washes a day. Please come back tomorrow.");
            String preAuthAmount = request.param("preauthamount");
            if (!preAuthAmount.isEmpty() && !preAuthAmount.matches("\\d+(\\.\\d{1,2})?"))
                return result(true, "Invalid pre-authorization amount.");

            int number = codes.length() + 1;
            String washCode;
            do {
                washCode = String.format(Locale.US, "%05d", RANDOM.nextInt(100000));
            } while (codes.has(washCode));
            String transactionId = "";
            if (!preAuthAmount.isEmpty()) {
                transactionId = "FLEET-" + number;
                data.optJSONObject("fleetTransactions").put(transactionId, new JSONObject().put("washCode", washCode)
                    .put("preAuthAmount", preAuthAmount).put("transactionComplete", "N").put("totalAmount", ""));
            }
            codes.put(washCode, new JSONObject().put("appId", appId).put("email", email).put("companyName", company.optString("companyName"))
                .put("locationId", location.optString("locationId")).put("programId", programId).put("serviceId", program.optString("serviceId"))
                .put("localDate", request.param("localtime")).put("transactionId", transactionId));
            usage(appId, email).put(new JSONObject().put("programName", program.optString("programName")).put("source", "FLEET")
                .put("locationName", location.optString("locationName")).put("price", "").put("createDateTimeUTC", String.valueOf(System.currentTimeMillis())));
            return result(false, "").put("washCode", washCode).put("barcodeValue", "F" + washCode).put("transactionId", transactionId);
        });

        // The status of a fleet time-charge transaction as the pay station reported it; other transactions go to the call
        // that was registered before this one, if any.
        final WebServiceStandIn.Call earlierStatusCall = calls.get("exacta/gettransactionstatus");
        calls.put("exacta/gettransactionstatus", request -> {
            JSONObject transaction = data.optJSONObject("fleetTransactions").optJSONObject(request.param("id"));
            if (transaction == null)
                return (earlierStatusCall != null) ? earlierStatusCall.answer(request) : result(true, "Unknown transaction").put("transactionComplete", "N");
            return result(false, "").put("id", request.param("id")).put("transactionComplete", transaction.optString("transactionComplete"))
                .put("totalAmount", transaction.optString("totalAmount"));
        });

        // The user's washes in this app, newest first.
        calls.put("getcarwashusage", request -> {
            if (app(request.param("appid")) == null || request.param("email").isEmpty())
                return result(true, "Unknown app or user");
            JSONArray history = usage(request.param("appid"), request.param("email"));
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (int i = 0; i < history.length(); i++)
                items.add(history.optJSONObject(i));
            items.sort((a, b) -> Long.compare(Long.parseLong(b.optString("createDateTimeUTC")), Long.parseLong(a.optString("createDateTimeUTC"))));
            return new JSONArray(items);
        });

        // The fleet logo, background and restrictions images named in the content: plain drawings.
        calls.put("getfleetimage", request -> {
            if (data.optJSONObject("fleetAccounts").optJSONObject(request.param("appid")) == null)
                return null;
            switch (request.param("name")) {
                case "logo": return WebServiceStandIn.picture(240, 80, new Color(21, 101, 192), new Color(255, 255, 255));
                case "background": return WebServiceStandIn.picture(320, 480, new Color(236, 239, 241), new Color(207, 216, 220));
                case "restrictions": return WebServiceStandIn.picture(300, 80, new Color(255, 255, 255), new Color(198, 40, 40));
                default: return null;
            }
        });
    }

    // Puts the value when the section has no value of its own for the key.
    private static void fill(JSONObject section, String key, String value) throws Exception {
        if (section.optString(key).isEmpty())
            section.put(key, value);
    }

    // The company whose drivers list the email (active or not), or null.
    private static JSONObject companyOf(JSONObject fleet, String email) {
        JSONObject companies = fleet.optJSONObject("companies");
        for (Iterator<String> ids = companies.keys(); ids.hasNext(); ) {
            JSONObject company = companies.optJSONObject(ids.next());
            if (!email.isEmpty() && company.optJSONObject("drivers").has(email))
                return company;
        }
        return null;
    }

    private static JSONObject location(JSONObject app, String locationId) {
        JSONArray locations = app.optJSONArray("locations");
        for (int i = 0; i < locations.length(); i++)
            if (locations.optJSONObject(i).optString("locationId").equals(locationId))
                return locations.optJSONObject(i);
        return null;
    }

    private static JSONArray usage(String appId, String email) throws Exception {
        JSONObject usage = data.optJSONObject("carWashUsage");
        if (!usage.has(appId))
            usage.put(appId, new JSONObject());
        if (!usage.getJSONObject(appId).has(email))
            usage.getJSONObject(appId).put(email, new JSONArray());
        return usage.getJSONObject(appId).getJSONArray(email);
    }

}
