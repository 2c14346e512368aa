// Part of the web-service stand-in: the car wash member club (vehicle plans, plan changes, billing ZIP and sales tax, Stripe subscription updates, member wash codes and their pre-authorised transactions).
package com.jalrevik.MegaWash.standin;

import static com.jalrevik.MegaWash.standin.WebServiceStandIn.calls;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contains;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contentSections;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.copyInto;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.data;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.result;

import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberClubCalls {

    private static final Random random = new Random();

    // Billing: a subscription update is declined unless a test's own call says the member's bank pays. Only tests call this.
    public static void setSubscriptionsPaid(boolean paid) throws Exception {
        data.getJSONObject("memberClub").put("subscriptionsPaid", paid);
    }

    // The wash bay reports that it finished the pre-authorised wash of this transaction. Only tests call this.
    public static void completeTransaction(String transactionId) throws Exception {
        data.getJSONObject("memberClub").getJSONObject("transactions").getJSONObject(transactionId).put("transactionComplete", "Y");
    }

    static void register() {
        contentSections.add((content, app, user, email, locationId) -> {
            String appId = app.optJSONObject("app").optString("appId");
            JSONObject club = club(appId);
            if (club == null)
                return;
            JSONObject membership = content.optJSONObject("carwashmembership");
            if (membership == null)
                content.put("carwashmembership", membership = new JSONObject());
            copyInto(club.getJSONObject("carwashmembership"), membership);
            boolean purchased = false;
            for (JSONObject vehiclePlan : each(club.getJSONArray("vehiclePlans")))
                purchased |= vehiclePlan.optString("emailAddress").equals(email) && vehiclePlan.optString("cancelled").equals("N");
            membership.put("purchased", purchased ? "Y" : "N");
            copyInto(club.getJSONObject("styles"), content.getJSONObject("styles"));
            if (content.getJSONObject("styles").optString("viewBackgroundImageUrl").isEmpty())
                content.getJSONObject("styles").put("viewBackgroundImageUrl", "https://www.appservices.example/images/" + appId + "-background.png");
            JSONArray subscriptions = new JSONArray();
            for (JSONObject plan : each(club.getJSONArray("plans")))
                subscriptions.put(new JSONObject().put("planId", plan.optString("planId")).put("planName", plan.optString("planName"))
                    .put("monthlyAmountUSD", plan.optString("planMonthlyPrice")).put("primaryPlan", plan.optString("primaryPlan")));
            content.put("subscriptions", subscriptions);
            // The member's Stripe customer, with the cards on file, as the payment service keeps it.
            JSONObject member = club.getJSONObject("members").optJSONObject(email);
            if (member != null && member.has("stripeCustomer") && !user.has("stripeCustomer"))
                user.put("stripeCustomer", new JSONObject(member.getJSONObject("stripeCustomer").toString()));
        });

        calls.put("getvehiclesplans", request -> {
            JSONObject club = club(param(request, "appid"));
            if (club == null)
                return result(true, "Unknown app");
            String email = param(request, "email");
            JSONArray answer = new JSONArray();
            for (JSONObject vehiclePlan : each(club.getJSONArray("vehiclePlans"))) {
                if (!vehiclePlan.optString("emailAddress").equalsIgnoreCase(email))
                    continue;
                JSONObject row = new JSONObject(vehiclePlan.toString());
                copyInto(club.getJSONObject("vehicles").optJSONObject(vehiclePlan.optString("vehicleId")), row);
                JSONObject plan = plan(club, vehiclePlan.optString("planId"));
                row.put("nextMemberWashDateTime", (plan != null && codesOn(today(), club, vehiclePlan.optString("vehiclePlanId")) >= plan.optInt("washesPerDay")) ? "Tomorrow" : "");
                answer.put(row);
            }
            return answer;
        });

        calls.put("getcarwashmemberplans", request -> {
            JSONObject club = club(param(request, "appid"));
            if (club == null)
                return result(true, "Unknown app");
            boolean discount = param(request, "discount").equals("Y");
            JSONArray answer = new JSONArray();
            for (JSONObject plan : each(club.getJSONArray("plans"))) {
                if (!contains(plan.getJSONArray("locationIds"), param(request, "locationid")))
                    continue;
                JSONObject row = new JSONObject(plan.toString());
                row.put("planMonthlyPrice", discount ? plan.optString("discountMonthlyPrice") : plan.optString("planMonthlyPrice"));
                row.remove("discountMonthlyPrice");
                row.remove("locationIds");
                answer.put(row);
            }
            return answer;
        });

        // The billing ZIP that a member's card profile lacks, asked once before a wash.
        calls.put("processbillingzipcodemissing", request -> {
            JSONObject club = club(param(request, "appid"));
            if (club == null)
                return result(true, "Unknown app");
            String zipCode = param(request, "zipcode");
            if (!zipCode.matches("[0-9]{5}"))
                return result(true, "Please enter a valid 5 digit ZIP code.");
            if (activeVehiclePlan(club, param(request, "email"), param(request, "planid")) == null)
                return result(true, "We could not find an active membership for this plan.");
            member(club, param(request, "email")).put("billingZipCode", zipCode);
            return result(false, "");
        });

        // Sales tax on a plan's monthly price for the billing ZIP.
        calls.put("processbillingzipcode", request -> {
            JSONObject club = club(param(request, "appid"));
            if (club == null)
                return result(true, "Unknown app");
            String zipCode = param(request, "zipcode");
            if (!zipCode.matches("[0-9]{5}"))
                return result(true, "Please enter a valid 5 digit ZIP code.");
            JSONObject plan = plan(club, param(request, "planid"));
            if (plan == null)
                return result(true, "Unknown plan");
            String rate = data.getJSONObject("memberClub").getJSONObject("salesTaxRates").optString(zipCode);
            if (rate.isEmpty())
                return result(true, "We could not find the sales tax for ZIP code " + zipCode + ". Please check it and try again.");
            double price = Double.parseDouble(param(request, "amount").isEmpty() ? plan.optString("planMonthlyPrice") : param(request, "amount"));
            member(club, param(request, "email")).put("billingZipCode", zipCode);
            return result(false, "").put("salesTaxRate", rate).put("salesTaxAmount", money(price * Double.parseDouble(rate)))
                .put("stripeSubscriptionPlanIdSalesTax", plan.optString("planId") + "-tax-" + rate);
        });

        // Billing: moves the vehicle plan's Stripe subscription to the new plan, paid from the source (a card token or a card on file).
        calls.put("stripesubscribecustomerupdate", request -> {
            JSONObject club = club(param(request, "appid"));
            if (club == null)
                return result(true, "Unknown app");
            JSONObject vehiclePlan = vehiclePlan(club, param(request, "vehicleplanid"));
            JSONObject plan = plan(club, param(request, "planid"));
            if (vehiclePlan == null || !vehiclePlan.optString("emailAddress").equalsIgnoreCase(param(request, "email")) || !vehiclePlan.optString("cancelled").equals("N"))
                return result(true, "We could not find an active membership for this vehicle.");
            if (plan == null || !contains(plan.getJSONArray("locationIds"), param(request, "locationid")))
                return result(true, "This plan is not offered at this location.");
            if (param(request, "source").isEmpty())
                return result(true, "Please select a card.");
            if (!data.getJSONObject("memberClub").optBoolean("subscriptionsPaid"))
                return result(true, "Your card was declined.");
            JSONObject subscriptions = data.getJSONObject("memberClub").getJSONObject("subscriptions");
            String subscriptionId = "sub_" + (1000 + subscriptions.length());
            subscriptions.put(subscriptionId, new JSONObject().put("email", param(request, "email")).put("vehiclePlanId", vehiclePlan.optString("vehiclePlanId"))
                .put("planId", plan.optString("planId")).put("source", param(request, "source")));
            return result(false, "").put("stripeSubscriptionId", subscriptionId);
        });

        calls.put("savesubscriptiondetailsupdate", request -> {
            JSONObject subscription = data.getJSONObject("memberClub").getJSONObject("subscriptions").optJSONObject(param(request, "stripesubscriptionid"));
            if (subscription == null || !subscription.optString("email").equalsIgnoreCase(param(request, "email")))
                return result(true, "Unknown subscription");
            subscription.put("orderId", param(request, "orderid")).put("discount", param(request, "discount")).put("salesTaxRate", param(request, "salestaxrate"))
                .put("salesTaxAmount", param(request, "salestaxamount")).put("billingZipCode", param(request, "billingzipcode"));
            return result(false, "");
        });

        // The plan change itself, only once a subscription to the new plan has been paid for.
        calls.put("updatevehicleplan", request -> {
            JSONObject club = club(param(request, "appid"));
            if (club == null)
                return result(true, "Unknown app");
            JSONObject vehiclePlan = vehiclePlan(club, param(request, "vehicleplanid"));
            if (vehiclePlan == null || !vehiclePlan.optString("emailAddress").equalsIgnoreCase(param(request, "email")) || !vehiclePlan.optString("vehicleId").equals(param(request, "vehicleid")))
                return result(true, "Unknown vehicle plan");
            JSONObject plan = plan(club, param(request, "planid"));
            boolean paid = false;
            for (JSONObject subscription : values(data.getJSONObject("memberClub").getJSONObject("subscriptions")))
                paid |= subscription.optString("vehiclePlanId").equals(vehiclePlan.optString("vehiclePlanId")) && subscription.optString("planId").equals(param(request, "planid"));
            if (plan == null || !paid)
                return result(true, "No paid subscription to this plan");
            vehiclePlan.put("planId", plan.optString("planId")).put("planName", param(request, "planname")).put("locationId", param(request, "locationid"));
            return result(false, "");
        });

        calls.put("getcarwashcodemember", request -> {
            JSONObject club = club(param(request, "appid"));
            if (club == null)
                return result(true, "Unknown app");
            JSONObject vehiclePlan = vehiclePlan(club, param(request, "vehicleplanid"));
            if (vehiclePlan == null || !vehiclePlan.optString("emailAddress").equalsIgnoreCase(param(request, "email")) || !vehiclePlan.optString("cancelled").equals("N"))
                return result(true, "We could not find an active wash club membership for this vehicle. Please check your plan on the Wash Club screen.");
            JSONObject plan = plan(club, vehiclePlan.optString("planId"));
            if (!contains(plan.getJSONArray("locationIds"), param(request, "locationid")))
                return result(true, "Your " + plan.optString("planName") + " membership can't be used at this location.");
            boolean limitReached = codesOn(param(request, "localtime"), club, vehiclePlan.optString("vehiclePlanId")) >= plan.optInt("washesPerDay");
            String washCode;
            do {
                washCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
            } while (codeExists(club, washCode));
            String transactionId = "";
            String preAuthAmount = param(request, "preauthamount");
            if (preAuthAmount.matches("[0-9]+(\\.[0-9]+)?") && Double.parseDouble(preAuthAmount) > 0) {
                JSONObject transactions = data.getJSONObject("memberClub").getJSONObject("transactions");
                transactionId = "TX" + (5000 + transactions.length());
                transactions.put(transactionId, new JSONObject().put("washCode", washCode).put("amount", preAuthAmount).put("transactionComplete", "N"));
            }
            club.getJSONArray("washCodes").put(new JSONObject().put("washCode", washCode).put("vehiclePlanId", vehiclePlan.optString("vehiclePlanId"))
                .put("programId", param(request, "programid")).put("serviceId", param(request, "serviceid")).put("localTime", param(request, "localtime"))
                .put("locationId", param(request, "locationid")).put("transactionId", transactionId));
            return result(false, "").put("washCode", washCode).put("barcodeValue", washCode).put("transactionId", transactionId).put("limitReached", limitReached ? "Y" : "N");
        });

        // The pay station's status of a pre-authorised transaction; other areas' transactions go to the call registered before.
        final WebServiceStandIn.Call otherTransactionStatus = calls.get("exacta/gettransactionstatus");
        calls.put("exacta/gettransactionstatus", request -> {
            JSONObject transaction = data.getJSONObject("memberClub").getJSONObject("transactions").optJSONObject(param(request, "id"));
            if (transaction == null)
                return (otherTransactionStatus != null) ? otherTransactionStatus.answer(request) : result(true, "Unknown transaction");
            return result(false, "").put("transactionId", param(request, "id")).put("transactionComplete", transaction.optString("transactionComplete"));
        });

        // The club's logo and the screen background that the content names: plain squares in the club's colour.
        for (Iterator<String> appIds = data.optJSONObject("memberClub").optJSONObject("apps").keys(); appIds.hasNext(); ) {
            final String appId = appIds.next();
            calls.put("images/" + appId + "-club.png", request -> WebServiceStandIn.picture(240, 240, WebServiceStandIn.color(club(appId).getJSONObject("styles").optString("carWashMembershipButtonColor")), null));
            calls.put("images/" + appId + "-background.png", request -> WebServiceStandIn.picture(360, 640, new java.awt.Color(38, 50, 56), null));
        }

        final WebServiceStandIn.Call otherVehicleDetails = calls.get("getvehicledetails");
        calls.put("getvehicledetails", request -> {
            for (JSONObject club : values(data.getJSONObject("memberClub").getJSONObject("apps"))) {
                JSONObject vehicle = club.getJSONObject("vehicles").optJSONObject(param(request, "id"));
                if (vehicle != null)
                    return new JSONObject(vehicle.toString());
            }
            return (otherVehicleDetails != null) ? otherVehicleDetails.answer(request) : result(true, "Unknown vehicle");
        });
    }

    // A request parameter, with the app's "null" for a missing value read as absent.
    private static String param(WebServiceStandIn.Request request, String name) {
        String value = request.param(name).trim();
        return value.equals("null") ? "" : value;
    }

    private static JSONObject club(String appId) {
        return data.optJSONObject("memberClub").optJSONObject("apps").optJSONObject(appId);
    }

    private static JSONObject plan(JSONObject club, String planId) throws Exception {
        for (JSONObject plan : each(club.getJSONArray("plans")))
            if (plan.optString("planId").equals(planId))
                return plan;
        return null;
    }

    private static JSONObject vehiclePlan(JSONObject club, String vehiclePlanId) throws Exception {
        for (JSONObject vehiclePlan : each(club.getJSONArray("vehiclePlans")))
            if (vehiclePlan.optString("vehiclePlanId").equals(vehiclePlanId))
                return vehiclePlan;
        return null;
    }

    private static JSONObject activeVehiclePlan(JSONObject club, String email, String planId) throws Exception {
        for (JSONObject vehiclePlan : each(club.getJSONArray("vehiclePlans")))
            if (vehiclePlan.optString("emailAddress").equalsIgnoreCase(email) && vehiclePlan.optString("planId").equals(planId) && vehiclePlan.optString("cancelled").equals("N"))
                return vehiclePlan;
        return null;
    }

    private static JSONObject member(JSONObject club, String email) throws Exception {
        JSONObject members = club.getJSONObject("members");
        if (!members.has(email))
            members.put(email, new JSONObject().put("billingZipCode", ""));
        return members.getJSONObject(email);
    }

    // Codes issued on that day (the device's local date) for that vehicle plan.
    private static int codesOn(String day, JSONObject club, String vehiclePlanId) throws Exception {
        int count = 0;
        for (JSONObject code : each(club.getJSONArray("washCodes")))
            if (code.optString("vehiclePlanId").equals(vehiclePlanId) && code.optString("localTime").equals(day))
                count++;
        return count;
    }

    private static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
    }

    private static boolean codeExists(JSONObject club, String washCode) throws Exception {
        for (JSONObject code : each(club.getJSONArray("washCodes")))
            if (code.optString("washCode").equals(washCode))
                return true;
        return false;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", Math.round(amount * 100) / 100.0);
    }

    private static Iterable<JSONObject> each(JSONArray array) {
        java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.optJSONObject(i));
        return list;
    }

    private static Iterable<JSONObject> values(JSONObject object) {
        java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); )
            list.add(object.optJSONObject(keys.next()));
        return list;
    }

}
