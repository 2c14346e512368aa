// Part of the web-service stand-in: the account and rewards calls (loyalty points, referral codes, settings).
package com.jalrevik.MegaWash.standin;

import static com.jalrevik.MegaWash.standin.WebServiceStandIn.app;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.calls;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contentSections;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.data;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.result;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.user;

import java.awt.Color;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountCalls {

    static void register() {
        // What the account screens read: points and rewards, the referral code, the phone and message settings.
        contentSections.add((content, app, user, email, locationId) -> {
            JSONObject program = program(app);
            JSONObject account = email.isEmpty() ? null : account(app, email);
            content.put("loyaltypoints", new JSONObject()
                .put("balance", (account == null) ? "0" : account.optString("loyaltyPoints"))
                .put("rewards", program.optJSONArray("loyaltyRewards")));
            content.put("referralcode", new JSONObject()
                .put("referralCode", (account == null) ? "....." : referralCode(app, email, account))
                .put("referralBonusUSD", program.optString("referralBonusUSD"))
                .put("referralIncentiveDescription", program.optString("referralIncentiveDescription")));
            content.getJSONObject("settings")
                .put("phoneNumber", (account == null) ? "" : account.optString("phoneNumber"))
                .put("enableTextMessages", (account == null) ? "N" : account.optString("enableTextMessages", "N"));
            JSONObject styles = content.getJSONObject("styles");
            styles.put("settingsContactSupportUrl", program.optString("settingsContactSupportUrl"));
            // Each location's web page, shared by the referral screen.
            JSONArray locations = new JSONArray();
            for (int i = 0; i < content.optJSONArray("locations").length(); i++) {
                JSONObject location = new JSONObject(content.optJSONArray("locations").optJSONObject(i).toString());
                locations.put(location.put("locationWebAddress", program.optJSONObject("locationWebAddresses").optString(location.optString("locationId"))));
            }
            content.put("locations", locations);
        });
        // The push setting belongs to the device, which the content request names.
        final WebServiceStandIn.Call appContent = calls.get("getappcontent");
        calls.put("getappcontent", request -> {
            Object content = appContent.answer(request);
            JSONObject device = data.optJSONObject("devices").optJSONObject(request.param("deviceid"));
            if (content instanceof JSONObject && ((JSONObject) content).has("settings"))
                ((JSONObject) content).getJSONObject("settings").put("enablePushNotifications", (device == null) ? "Y" : device.optString("enablePushNotifications", "Y"));
            return content;
        });
        calls.put("updatepushnotificationsetting", request -> {
            JSONObject device = data.optJSONObject("devices").optJSONObject(request.param("deviceid"));
            if (app(request.param("appid")) == null || device == null)
                return result(true, "Unknown device");
            if (!request.param("enabled").matches("[YN]"))
                return result(true, "Invalid setting");
            device.put("enablePushNotifications", request.param("enabled"));
            return result(false, "");
        });
        calls.put("updatetextmessagesetting", request -> {
            JSONObject app = app(request.param("appid"));
            if (app == null || request.param("email").isEmpty())
                return result(true, "Please sign in first");
            if (!request.param("enabled").matches("[YN]"))
                return result(true, "Invalid setting");
            account(app, request.param("email")).put("enableTextMessages", request.param("enabled"));
            return result(false, "");
        });
        calls.put("redeemloyaltypointsreward", request -> {
            JSONObject app = app(request.param("appid"));
            if (app == null)
                return result(true, "Unknown app");
            if (request.param("email").isEmpty())
                return result(true, "Please sign in to redeem your points.");
            JSONObject reward = null;
            JSONArray rewards = program(app).optJSONArray("loyaltyRewards");
            for (int i = 0; i < rewards.length(); i++)
                if (rewards.optJSONObject(i).optString("rewardId").equals(request.param("rewardid")))
                    reward = rewards.optJSONObject(i);
            if (reward == null)
                return result(true, "This reward is no longer available.");
            JSONObject account = account(app, request.param("email"));
            int points = Integer.parseInt(account.optString("loyaltyPoints"));
            int required = Integer.parseInt(reward.optString("pointsRequired"));
            if (points < required)
                return result(true, "You need " + (required - points) + " more points for the " + reward.optString("title") + ".");
            account.put("loyaltyPoints", String.valueOf(points - required));
            if ("Y".equals(reward.optString("balanceReward"))) {
                JSONObject balance = account.optJSONObject("balance");
                balance.put("balanceAmount", String.format(Locale.US, "%.2f", Double.parseDouble(balance.optString("balanceAmount", "0")) + Double.parseDouble(reward.optString("balanceCreditAmount"))));
            }
            account.optJSONArray("loyaltyRedemptions").put(new JSONObject().put("rewardId", reward.optString("rewardId")).put("locationId", request.param("locationid")).put("points", required));
            return result(false, "");
        });
        // The images that the content names: the screens' background and each reward's picture.
        calls.put("images/background.png", request -> WebServiceStandIn.picture(120, 120, new Color(38, 50, 56), new Color(0, 105, 92)));
        calls.put("images/reward.png", request -> {
            int hash = request.param("rewardid").hashCode();
            return WebServiceStandIn.picture(120, 120, new Color(hash & 0x7F7F7F), new Color(0xFFFFFF));
        });
    }

    // The app's rewards and referral program.
    private static JSONObject program(JSONObject app) {
        return data.optJSONObject("accountPrograms").optJSONObject(app.optJSONObject("app").optString("appId"));
    }

    // The user with the account fields, given on first use from the seed for that email or the program's defaults.
    static JSONObject account(JSONObject app, String email) throws Exception {
        String appId = app.optJSONObject("app").optString("appId");
        JSONObject user = user(appId, email);
        if (!user.has("loyaltyPoints")) {
            JSONObject seed = data.optJSONObject("accountUsers").optJSONObject(appId);
            seed = (seed == null || !seed.has(email)) ? new JSONObject() : seed.optJSONObject(email);
            user.put("loyaltyPoints", seed.optString("loyaltyPoints", program(app).optString("newUserPoints")));
            user.put("phoneNumber", seed.optString("phoneNumber"));
            user.put("loyaltyRedemptions", new JSONArray());
            JSONObject balance = seed.optJSONObject("balance");
            for (Iterator<String> keys = (balance == null) ? new JSONObject().keys() : balance.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.optJSONObject("balance").put(key, balance.get(key));
            }
        }
        return user;
    }

    // The user's referral code, made once and kept unique across the apps.
    private static String referralCode(JSONObject app, String email, JSONObject account) throws Exception {
        if (!account.has("referralCode")) {
            JSONObject codes = data.optJSONObject("accountReferralCodes");
            String code = email.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US) + "XXX";
            code = code.substring(0, 3) + (100 + codes.length());
            codes.put(code, new JSONObject().put("appId", app.optJSONObject("app").optString("appId")).put("email", email));
            account.put("referralCode", code);
        }
        return account.optString("referralCode");
    }

}
