// Part of the web-service stand-in: the calls of the app's start, content, devices and account.
package com.jalrevik.MegaWash.standin;

import static com.jalrevik.MegaWash.standin.WebServiceStandIn.app;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.calls;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contentSections;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.data;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.result;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.user;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCalls {

    // Billing: a Moneris card payment is declined unless a test says the card was charged.
    private static volatile boolean testMonerisPaid;

    public static void setTestMonerisPaid(boolean paid) {
        testMonerisPaid = paid;
    }

    static void register() {
        calls.put("getnetworkappcontent", request -> {
            JSONObject networkApp = data.optJSONObject("networkApp");
            if (!networkApp.optString("networkAppId").equals(request.param("networkappid")))
                return result(true, "Unknown network app");
            JSONArray locations = new JSONArray();
            JSONObject apps = data.optJSONObject("apps");
            for (Iterator<String> appIds = apps.keys(); appIds.hasNext(); ) {
                String appId = appIds.next();
                JSONArray appLocations = apps.optJSONObject(appId).optJSONArray("locations");
                for (int i = 0; i < appLocations.length(); i++)
                    locations.put(new JSONObject(appLocations.optJSONObject(i).toString()).put("appId", appId));
            }
            return new JSONObject().put("networkapp", networkApp).put("locations", locations);
        });
        calls.put("getappcontent", request -> {
            JSONObject app = app(request.param("appid"));
            if (app == null)
                return result(true, "Unknown app");
            String email = request.param("email");
            JSONObject user = email.isEmpty() ? app.optJSONObject("newUser") : user(request.param("appid"), email);
            JSONObject content = new JSONObject()
                .put("app", app.opt("app"))
                .put("styles", new JSONObject(app.optJSONObject("styles").toString()))
                .put("contact", app.opt("contact"))
                .put("carwashmembership", new JSONObject(app.optJSONObject("carwashmembership").toString()))
                .put("locations", app.opt("locations"))
                .put("googlereviews", app.opt("googlereviews"))
                .put("yelp", app.opt("yelp"))
                .put("settings", new JSONObject().put("activeSubscription", user.optString("activeSubscription")).put("userId", user.optString("userId")))
                .put("balance", user.opt("balance"));
            for (WebServiceStandIn.ContentSection section : contentSections)
                section.add(content, app, user, email, request.param("locationid"));
            return content;
        });
        calls.put("getmenuitems", request -> app(request.param("appid")).optJSONArray("menuItems"));
        calls.put("getpushnotificationhistory", request -> {
            JSONObject device = data.optJSONObject("devices").optJSONObject(request.param("deviceid"));
            return (device == null) ? new JSONArray() : device.optJSONArray("pushNotifications");
        });
        calls.put("createappuserdevice", request -> {
            if (app(request.param("appid")) == null)
                return result(true, "Unknown app");
            JSONObject devices = data.optJSONObject("devices");
            String deviceId = "D" + (1000 + devices.length());
            JSONObject device = new JSONObject(request.body.toString()).put("pushNotifications", new JSONArray());
            devices.put(deviceId, device);
            return result(false, "").put("deviceId", deviceId);
        });
        calls.put("logaccess", request -> updateDevice(request, "lastAccessAppVersion", request.param("appversion")));
        calls.put("savelocationid", request -> updateDevice(request, "locationId", request.param("locationid")));
        calls.put("savedevicetokenplayerid", request -> updateDevice(request, "playerId", request.param("playerid")));
        calls.put("processnfctag", request -> updateDevice(request, "nfcId", request.param("nfcid")));
        calls.put("senddebugmessage", request -> result(request.param("debugmessage").isEmpty(), "Empty debug message"));
        calls.put("stripecreatecustomerid", request -> {
            if (request.param("email").isEmpty())
                return result(true, "Missing email");
            JSONObject user = user(request.param("appid"), request.param("email"));
            if (!user.has("stripeCustomer"))
                user.put("stripeCustomer", new JSONObject().put("id", "cus_" + Integer.toHexString(request.param("email").hashCode())).put("email", request.param("email")).put("default_source", "").put("sources", new JSONObject().put("data", new JSONArray())));
            return result(false, "");
        });
        calls.put("stripegetcustomer", request -> {
            JSONObject customer = request.param("email").isEmpty() ? null : user(request.param("appid"), request.param("email")).optJSONObject("stripeCustomer");
            return (customer == null) ? result(true, "No Stripe customer") : customer;
        });
        calls.put("monerisgetcustomer", request -> {
            JSONObject customer = request.param("email").isEmpty() ? null : user(request.param("appid"), request.param("email")).optJSONObject("monerisCustomer");
            return (customer == null) ? result(true, "No Moneris customer") : customer;
        });
        // A Moneris card payment: with a card number, or the data key of the customer's saved card. Paid, the card is
        // saved to the customer (a Moneris vault) if it has none, and the payment is recorded.
        calls.put("monerispurchase", request -> {
            if (app(request.param("appid")) == null || request.param("email").isEmpty())
                return result(true, "Please sign in first.");
            JSONObject user = user(request.param("appid"), request.param("email"));
            JSONObject customer = user.optJSONObject("monerisCustomer");
            String pan = request.param("pan");
            boolean savedCard = customer != null && !request.param("datakey").isEmpty() && request.param("datakey").equals(customer.optString("dataKey"));
            if (!savedCard && !pan.matches("[0-9]{13,19}"))
                return result(true, "Please enter a valid card number.");
            if (!request.param("amount").matches("[0-9]+\\.[0-9]{2}") || Double.parseDouble(request.param("amount")) <= 0)
                return result(true, "Invalid amount.");
            if (!testMonerisPaid)
                return result(true, "Your card was declined.");
            if (customer == null)
                user.put("monerisCustomer", new JSONObject().put("dataKey", "DK" + Integer.toHexString(request.param("email").hashCode())).put("maskedPan", "**** " + pan.substring(pan.length() - 4)));
            user.append("monerisPayments", new JSONObject().put("amount", request.param("amount")).put("savedCard", savedCard));
            return result(false, "");
        });
        // The wash-code images, drawn from the code they are given.
        calls.put("lib/barcode/barcode", request -> image(request.param("text"), barcodeFormat(request.param("codetype")), 300, 100));
        calls.put("lib/qrcode/getqrcode", request -> image(request.param("code"), BarcodeFormat.QR_CODE, 200, 200));
        calls.put("updatebalance", request -> {
            String appId = request.param("appid");
            String amount = request.param("amount");
            // The same hash that the app makes: device.app.email.version.amount, keyed with the app ID.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String blueprint = request.param("deviceid") + "." + appId + "." + request.param("email") + ".1.1." + amount;
            String hash = Base64.getEncoder().encodeToString(mac.doFinal(blueprint.getBytes(StandardCharsets.UTF_8)));
            if (app(appId) == null || request.param("email").isEmpty() || !hash.equals(request.param("hash")))
                return result(true, "Invalid balance update");
            JSONObject balance = user(appId, request.param("email")).optJSONObject("balance");
            balance.put("balanceAmount", String.format(java.util.Locale.US, "%.2f", Double.parseDouble(amount)));
            return result(false, "");
        });
    }

    private static BarcodeFormat barcodeFormat(String codeType) {
        switch (codeType.toLowerCase()) {
            case "code39": return BarcodeFormat.CODE_39;
            case "ean13": return BarcodeFormat.EAN_13;
            case "upca": return BarcodeFormat.UPC_A;
            case "qrcode": return BarcodeFormat.QR_CODE;
            default: return BarcodeFormat.CODE_128;
        }
    }

    static byte[] image(String code, BarcodeFormat format, int width, int height) throws Exception {
        if (code.isEmpty())
            return null;
        BitMatrix matrix = new MultiFormatWriter().encode(code, format, width, height);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        return WebServiceStandIn.png(image);
    }

    private static JSONObject updateDevice(WebServiceStandIn.Request request, String key, String value) throws Exception {
        JSONObject device = data.optJSONObject("devices").optJSONObject(request.param("deviceid"));
        if (device == null)
            return result(true, "Unknown device");
        device.put(key, value);
        return result(false, "");
    }

}
