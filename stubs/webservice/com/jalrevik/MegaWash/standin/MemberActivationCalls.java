// Part of the web-service stand-in: member activations of bays, timers and Nayax machines, the member QR code and the member-club content.
package com.jalrevik.MegaWash.standin;

import static com.jalrevik.MegaWash.standin.WebServiceStandIn.app;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.calls;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contentSections;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.copyInto;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.data;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.result;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.user;

import com.google.zxing.BarcodeFormat;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// The devices (wash bays, self-serve timers, Nayax machines) stand for machines that a server commands: an activation
// checks the request against the car wash's devices, records a transaction with the request, and the status calls
// report that transaction's stored state. What the machine does next is written into the stored transaction
// (memberActivationTransactions), as the machine's own report would be.
class MemberActivationCalls {

    static void register() {
        calls.put("nayax/notifymember", request -> {
            String problem = problem(request, "nayaxid", "nayax");
            if (problem != null)
                return result(true, problem);
            JSONObject transaction = record(request, "nayax", "nayaxid").put("currentStep", "NOTIFY_SENT").put("responseMessage", "");
            return result(false, "").put("transactionId", transaction.optString("transactionId"));
        });
        // The pet wash's Nayax machines register their status call first; their transactions are passed on to it.
        final WebServiceStandIn.Call petWashStatus = calls.get("nayax/gettransactionstatus");
        calls.put("nayax/gettransactionstatus", request -> {
            JSONObject transaction = transaction(request, "nayax");
            if (transaction == null)
                return (petWashStatus == null) ? result(true, "Unknown transaction") : petWashStatus.answer(request);
            return new JSONObject().put("currentStep", transaction.optString("currentStep")).put("responseMessage", transaction.optString("responseMessage"));
        });
        // Wash bays whose controller is triggered and then polled until the wash has started.
        for (final String device : new String[] {"exacta", "unitec"}) {
            calls.put(device + "/washbaytriggermember", request -> {
                String problem = problem(request, "qrcodeid", device);
                if (problem != null)
                    return new JSONObject().put("error", true).put("responseMessage", problem);
                JSONObject transaction = record(request, device, "qrcodeid").put("transactionComplete", "N").put("washActivationSuccess", "N")
                    .put("responseMessage", "Contacting " + deviceName(request, "qrcodeid") + "...");
                return new JSONObject().put("error", false).put("responseMessage", transaction.optString("responseMessage")).put("transactionId", transaction.optString("transactionId"));
            });
        }
        for (String statusCall : new String[] {"exacta/getwashbaytriggertransactionstatus", "unitec/gettransactionstatus"}) {
            final String device = statusCall.substring(0, statusCall.indexOf('/'));
            calls.put(statusCall, request -> {
                JSONObject transaction = transaction(request, device);
                if (transaction == null)
                    return new JSONObject().put("transactionComplete", "Y").put("washActivationSuccess", "N").put("responseMessage", "Unknown transaction");
                return new JSONObject().put("transactionComplete", transaction.optString("transactionComplete")).put("washActivationSuccess", transaction.optString("washActivationSuccess"))
                    .put("responseMessage", transaction.optString("responseMessage"));
            });
        }
        // Wash bays and tunnels whose controller answers the command at once.
        for (String activationCall : new String[] {"washddi/automaticwashactivation/processrequestmember", "iotdevice/automaticwashactivation/processrequestmember", "tunneldevice/processrequestmember"}) {
            final String device = activationCall.substring(0, activationCall.indexOf('/'));
            calls.put(activationCall, request -> {
                String problem = problem(request, "qrcodeid", device);
                if (problem != null)
                    return new JSONObject().put("error", true).put("responseMessage", problem);
                JSONObject transaction = record(request, device, "qrcodeid").put("transactionComplete", "Y").put("washActivationSuccess", "Y")
                    .put("responseMessage", "Your wash is starting at " + deviceName(request, "qrcodeid") + ". Enjoy!");
                return new JSONObject().put("error", false).put("responseMessage", transaction.optString("responseMessage")).put("transactionId", transaction.optString("transactionId"));
            });
        }
        // Self-serve bays: one whose time the server follows gives a transaction to count up; one that runs a fixed cycle gives none.
        calls.put("iotdevice/timeractivation/processrequestmember", request -> {
            String problem = problem(request, "qrcodeid", "timer");
            if (problem != null)
                return new JSONObject().put("error", true).put("responseMessage", problem);
            JSONObject bay = devices(request).optJSONObject(request.param("qrcodeid"));
            if (!bay.optBoolean("countUp"))
                return new JSONObject().put("error", false).put("responseMessage", bay.optString("name") + " is on for one full cycle.");
            JSONObject transaction = record(request, "timer", "qrcodeid").put("timerStarted", true).put("responseMessage", bay.optString("name") + " is on. Your time has started.");
            return new JSONObject().put("error", false).put("responseMessage", transaction.optString("responseMessage")).put("transactionId", transaction.optString("transactionId"));
        });
        // The member's own QR code, for the attendant to scan: it carries the member id, issued on first need.
        calls.put("getqrcode", request -> {
            if (app(request.param("appid")) == null || request.param("email").isEmpty())
                return null;
            JSONObject user = user(request.param("appid"), request.param("email"));
            issueUserId(app(request.param("appid")), user);
            return AppCalls.image(user.optString("userId"), BarcodeFormat.QR_CODE, 200, 200);
        });
        calls.put("images/member-club-logo.png", request -> logo(app(request.param("appid"))));
        contentSections.add((content, app, user, email, locationId) -> {
            JSONObject memberContent = data.optJSONObject("memberActivationContent").optJSONObject(app.optJSONObject("app").optString("appId"));
            if (memberContent != null) {
                merge(memberContent.optJSONObject("carwashmembership"), content, "carwashmembership");
                merge(memberContent.optJSONObject("styles"), content, "styles");
            }
            // A member id not issued yet is reported as null; it is issued now and known from the next load.
            if (user != app.optJSONObject("newUser") && user.optString("userId").isEmpty()) {
                content.optJSONObject("settings").put("userId", JSONObject.NULL);
                issueUserId(app, user);
            }
        });
    }

    // Why the request can't activate that device at its car wash, or null when it can.
    private static String problem(WebServiceStandIn.Request request, String deviceParam, String kind) throws Exception {
        JSONObject app = app(request.param("appid"));
        if (app == null)
            return "Unknown app.";
        if (request.param("email").isEmpty())
            return "Please sign in to use your membership.";
        String locationName = null;
        JSONArray locations = app.optJSONArray("locations");
        for (int i = 0; i < locations.length(); i++)
            if (locations.optJSONObject(i).optString("locationId").equals(request.param("locationid")))
                locationName = locations.optJSONObject(i).optString("locationName");
        if (locationName == null)
            return "Please choose your car wash first.";
        if (request.param("programid").isEmpty())
            return "Please choose your membership program first.";
        JSONObject device = devices(request).optJSONObject(request.param(deviceParam));
        if (device == null || !kind.equals(device.optString("device")))
            return "This code is not for a " + (kind.equals("nayax") ? "machine" : "bay") + " that can be started here at " + locationName + ".";
        return null;
    }

    private static JSONObject devices(WebServiceStandIn.Request request) {
        JSONObject devices = data.optJSONObject("memberActivationDevices").optJSONObject(request.param("locationid"));
        return (devices == null) ? new JSONObject() : devices;
    }

    // A new transaction for that device, holding the request.
    private static JSONObject record(WebServiceStandIn.Request request, String kind, String deviceParam) throws Exception {
        JSONObject transactions = data.optJSONObject("memberActivationTransactions");
        String transactionId = kind.toUpperCase() + "-" + (1001 + transactions.length());
        JSONObject transaction = new JSONObject().put("transactionId", transactionId).put("kind", kind).put("deviceId", request.param(deviceParam))
            .put("request", request.body);
        transactions.put(transactionId, transaction);
        return transaction;
    }

    private static String deviceName(WebServiceStandIn.Request request, String deviceParam) {
        return devices(request).optJSONObject(request.param(deviceParam)).optString("name");
    }

    // The stored transaction named by the request's "id", if it is of that kind.
    private static JSONObject transaction(WebServiceStandIn.Request request, String kind) {
        JSONObject transaction = data.optJSONObject("memberActivationTransactions").optJSONObject(request.param("id"));
        return (transaction != null && transaction.optString("kind").equals(kind)) ? transaction : null;
    }

    private static void issueUserId(JSONObject app, JSONObject user) throws Exception {
        if (!user.optString("userId").isEmpty())
            return;
        JSONObject users = app.optJSONObject("users");
        String userId;
        int number = 5000 + users.length();
        do {
            userId = app.optJSONObject("app").optString("appId") + "-" + number++;
        } while (userIdTaken(users, userId));
        user.put("userId", userId);
    }

    private static boolean userIdTaken(JSONObject users, String userId) {
        for (Iterator<String> emails = users.keys(); emails.hasNext(); )
            if (users.optJSONObject(emails.next()).optString("userId").equals(userId))
                return true;
        return false;
    }

    private static void merge(JSONObject from, JSONObject content, String key) throws Exception {
        if (from == null)
            return;
        JSONObject into = content.optJSONObject(key);
        if (into == null)
            content.put(key, into = new JSONObject());
        copyInto(from, into);
    }

    // The member club's logo, in the app's button colours.
    private static byte[] logo(JSONObject app) throws Exception {
        if (app == null)
            return null;
        JSONObject styles = app.optJSONObject("styles");
        return WebServiceStandIn.picture(160, 80, WebServiceStandIn.color(styles.optString("buttonEnabledBackgroundColorTopLeft")), WebServiceStandIn.color(styles.optString("buttonEnabledBackgroundColorBottomRight")));
    }

}
