// Part of the web-service stand-in: the pet wash member club (codes, Stripe plans, pets, Nayax machines) and food & drink plans with their cancels.
package com.jalrevik.MegaWash.standin;

import static com.jalrevik.MegaWash.standin.WebServiceStandIn.app;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.calls;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contentSections;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.data;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.result;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.user;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// Public only so that tests can reach setBillingPaid; register() stays package-private.
public class PetWashCalls {

    // Billing: Stripe subscriptions are declined unless a test's own call sets them paid (until the next reset).
    public static void setBillingPaid(boolean paid) throws Exception {
        data.put("petWashBillingPaid", paid);
    }

    static void register() {
        contentSections.add((content, app, user, email, locationId) -> {
            String appId = app.optJSONObject("app").optString("appId");
            // The user's food & drink plans, active or cancelled.
            JSONArray foodDrinkPlans = new JSONArray();
            JSONObject members = data.optJSONObject("foodDrinkPlans").optJSONObject(appId);
            JSONObject plans = (members == null) ? null : members.optJSONObject(email);
            for (Iterator<String> ids = (plans == null) ? new JSONObject().keys() : plans.keys(); ids.hasNext(); ) {
                String planId = ids.next();
                foodDrinkPlans.put(new JSONObject(plans.optJSONObject(planId).toString()).put("planId", planId));
            }
            content.put("foodDrinkPlans", foodDrinkPlans);
            JSONObject petWash = data.optJSONObject("petWash").optJSONObject(appId);
            if (petWash == null)
                return;
            // The pet plans, the user's pets on an active plan, and the location's pet wash program and Nayax machines.
            JSONObject club = new JSONObject().put("plans", new JSONArray()).put("pets", new JSONArray()).put("program", petWash.optJSONObject("program"))
                .put("nayaxMachines", petWash.optJSONObject("nayaxMachines").has(locationId) ? petWash.optJSONObject("nayaxMachines").optJSONArray(locationId) : new JSONArray());
            for (Iterator<String> ids = petWash.optJSONObject("plans").keys(); ids.hasNext(); ) {
                String planId = ids.next();
                club.optJSONArray("plans").put(new JSONObject(petWash.optJSONObject("plans").optJSONObject(planId).toString()).put("planId", planId));
            }
            JSONObject member = user.optJSONObject("petWash");
            for (Iterator<String> ids = (member == null) ? new JSONObject().keys() : member.optJSONObject("pets").keys(); ids.hasNext(); ) {
                String petId = ids.next();
                JSONObject pet = member.optJSONObject("pets").optJSONObject(petId);
                JSONObject subscription = member.optJSONObject("subscriptions").optJSONObject(pet.optString("stripeSubscriptionId"));
                if (subscription != null && "active".equals(subscription.optString("status")))
                    club.optJSONArray("pets").put(new JSONObject().put("petId", petId).put("planId", pet.optString("planId"))
                        .put("planName", petWash.optJSONObject("plans").optJSONObject(pet.optString("planId")).optString("planName")));
            }
            content.put("petWashMemberClub", club);
            // The member club object is shared with the car-wash membership screens: only add to it.
            JSONObject membership = content.optJSONObject("carwashmembership");
            if (membership == null)
                content.put("carwashmembership", membership = new JSONObject());
            membership.put("petWashMemberClubInvitationText", petWash.optString("invitationText"));
            if (membership.optString("carWashLogoImageUrl").isEmpty())
                membership.put("carWashLogoImageUrl", petWash.optString("logoImageUrl"));
            if (activeSubscription(user, null) != null)
                membership.put("purchased", "Y");
            else if (!membership.has("purchased"))
                membership.put("purchased", "N");
        });

        calls.put("validatereferralcode", request -> referralError(request) == null ? result(false, "") : result(true, referralError(request)));
        calls.put("processreferralcode", request -> {
            String error = referralError(request);
            if (error != null)
                return result(true, error);
            member(request).put("referredBy", request.param("referralcode").toUpperCase());
            return result(false, "");
        });
        calls.put("validatecouponcode", request -> couponError(request) == null ? result(false, "") : result(true, couponError(request)));
        calls.put("processcouponcode", request -> {
            String error = couponError(request);
            if (error != null)
                return result(true, error);
            petWash(request).optJSONObject("couponCodes").optJSONObject(request.param("couponcode").toUpperCase()).optJSONArray("usedBy")
                .put(new JSONObject().put("email", request.param("email")).put("planId", request.param("planid")).put("transactionId", request.param("transactionid")));
            return result(false, "");
        });

        calls.put("stripesubscribecustomer", request -> {
            String error = billingError(request);
            if (error != null)
                return result(true, error);
            JSONObject subscriptions = member(request).optJSONObject("subscriptions");
            // The id is built from the hash code of the email and the count of the user's
            // subscriptions, so it repeats for the same email after a reset, unlike Stripe, which
            // issues its own random id after the sub_ prefix.
            String subscriptionId = "sub_" + Integer.toHexString(request.param("email").hashCode()) + "_" + (subscriptions.length() + 1);
            subscriptions.put(subscriptionId, new JSONObject().put("planId", request.param("planid")).put("source", request.param("source"))
                .put("locationId", request.param("locationid")).put("billingZipCode", request.param("billingzipcode")).put("status", "active"));
            return result(false, "").put("stripeSubscriptionId", subscriptionId);
        });
        forPetPlans("stripesubscribecustomerupdate", request -> {
            String error = billingError(request);
            JSONObject subscription = activeSubscription(user(request.param("appid"), request.param("email")), null);
            if (error == null && subscription == null)
                error = "You have no pet wash plan to update.";
            if (error == null && subscription.optString("planId").equals(request.param("planid")))
                error = "You are already subscribed to this plan.";
            if (error != null)
                return result(true, error);
            subscription.put("planId", request.param("planid")).put("source", request.param("source"));
            return result(false, "");
        });
        calls.put("savesubscriptiondetails", request -> saveOrder(request, member(request).optJSONObject("subscriptions").optJSONObject(request.param("stripesubscriptionid"))));
        forPetPlans("savesubscriptiondetailsupdate", request -> saveOrder(request, activeSubscription(user(request.param("appid"), request.param("email")), request.param("planid"))));
        calls.put("savepetplan", request -> {
            if (plan(request) == null)
                return result(true, "Unknown plan.");
            JSONObject pets = member(request).optJSONObject("pets");
            String petId = request.param("petid");
            if (petId.isEmpty()) {
                // A new pet joins with the subscription just bought.
                if (member(request).optJSONObject("subscriptions").optJSONObject(request.param("stripesubscriptionid")) == null)
                    return result(true, "Unknown subscription.");
                petId = "PET-" + (pets.length() + 1);
                pets.put(petId, new JSONObject().put("stripeSubscriptionId", request.param("stripesubscriptionid")));
            } else if (!pets.has(petId)) {
                return result(true, "Unknown pet.");
            }
            pets.optJSONObject(petId).put("planId", request.param("planid")).put("planName", request.param("planname")).put("discount", request.param("discount"));
            return result(false, "").put("petId", petId);
        });

        // A wash bay's Nayax reader: activation records the request and starts a transaction that the machine reports on.
        calls.put("nayax/notifymemberpet", request -> {
            JSONObject petWash = petWash(request);
            if (petWash == null || request.param("email").isEmpty())
                return result(true, "Please sign in to use your pet wash plan.");
            JSONArray machines = petWash.optJSONObject("nayaxMachines").optJSONArray(request.param("locationid"));
            if (machines == null || !contains(machines, null, request.param("nayaxid")))
                return result(true, "This machine is not available at this location.");
            JSONObject pet = member(request).optJSONObject("pets").optJSONObject(request.param("petid"));
            JSONObject subscription = (pet == null) ? null : member(request).optJSONObject("subscriptions").optJSONObject(pet.optString("stripeSubscriptionId"));
            if (subscription == null || !"active".equals(subscription.optString("status")) || !pet.optString("planId").equals(request.param("planid")))
                return result(true, "This pet has no active pet wash plan.");
            JSONObject transactions = transactions();
            String transactionId = "NXT-" + (transactions.length() + 1);
            transactions.put(transactionId, new JSONObject(request.body.toString()).put("status", "NOTIFY_SENT"));
            return result(false, "").put("transactionId", transactionId);
        });
        // The car-wash Nayax screen's calls register after these and pass the pet wash's transactions on to this one.
        if (!calls.containsKey("nayax/gettransactionstatus")) {
            calls.put("nayax/gettransactionstatus", request -> {
                JSONObject transaction = transactions().optJSONObject(request.param("id"));
                if (transaction == null)
                    return result(true, "Unknown transaction.");
                return result(false, "").put("currentStep", transaction.optString("status")).put("responseMessage", transaction.optString("responseMessage"));
            });
        }

        calls.put("cancelfooddrinkplan", request -> {
            JSONObject members = data.optJSONObject("foodDrinkPlans").optJSONObject(request.param("appid"));
            JSONObject plans = (members == null) ? null : members.optJSONObject(request.param("email"));
            JSONObject plan = (plans == null) ? null : plans.optJSONObject(request.param("planid"));
            if (plan == null || !plan.optString("foodDrinkPlanId").equals(request.param("fooddrinkplanid")))
                return result(true, "We could not find this plan on your account.");
            if (!"active".equals(plan.optString("status")))
                return result(true, "This plan is already cancelled.");
            plan.put("status", "cancelled");
            return result(false, "");
        });
    }

    // Calls shared with the car-wash plan update screen, whose calls may be registered first: other plans go to them.
    private static void forPetPlans(String name, WebServiceStandIn.Call call) {
        WebServiceStandIn.Call other = calls.get(name);
        calls.put(name, request -> (other != null && plan(request) == null) ? other.answer(request) : call.answer(request));
    }

    private static JSONObject petWash(WebServiceStandIn.Request request) {
        return data.optJSONObject("petWash").optJSONObject(request.param("appid"));
    }

    private static JSONObject plan(WebServiceStandIn.Request request) {
        return (petWash(request) == null) ? null : petWash(request).optJSONObject("plans").optJSONObject(request.param("planid"));
    }

    // The user's pet wash club record, made on first use.
    private static JSONObject member(WebServiceStandIn.Request request) throws Exception {
        JSONObject user = user(request.param("appid"), request.param("email"));
        if (!user.has("petWash"))
            user.put("petWash", new JSONObject().put("subscriptions", new JSONObject()).put("pets", new JSONObject()).put("orders", new JSONArray()));
        return user.optJSONObject("petWash");
    }

    // The latest active subscription of the user (to that plan, unless planId is null), else null.
    private static JSONObject activeSubscription(JSONObject user, String planId) {
        JSONObject member = user.optJSONObject("petWash");
        JSONObject found = null;
        if (member != null) {
            for (Iterator<String> ids = member.optJSONObject("subscriptions").keys(); ids.hasNext(); ) {
                JSONObject subscription = member.optJSONObject("subscriptions").optJSONObject(ids.next());
                if ("active".equals(subscription.optString("status")) && (planId == null || planId.equals(subscription.optString("planId"))))
                    found = subscription;
            }
        }
        return found;
    }

    // Whether an entry of the array (or that field of it, unless key is null) is the value.
    private static boolean contains(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++)
            if (value.equals((key == null) ? array.optString(i) : array.optJSONObject(i).optString(key)))
                return true;
        return false;
    }

    private static JSONObject transactions() throws Exception {
        if (!data.has("nayaxTransactions"))
            data.put("nayaxTransactions", new JSONObject());
        return data.optJSONObject("nayaxTransactions");
    }

    private static String referralError(WebServiceStandIn.Request request) throws Exception {
        if (petWash(request) == null || request.param("email").isEmpty())
            return "Please sign in to use a referral code.";
        String referrer = petWash(request).optJSONObject("referralCodes").optString(request.param("referralcode").toUpperCase());
        if (referrer.isEmpty())
            return "The referral code " + request.param("referralcode") + " is not valid.";
        if (referrer.equalsIgnoreCase(request.param("email")))
            return "You cannot use your own referral code.";
        if (member(request).has("referredBy"))
            return "A referral code has already been used on your account.";
        return null;
    }

    private static String couponError(WebServiceStandIn.Request request) {
        if (petWash(request) == null || request.param("email").isEmpty())
            return "Please sign in to use a coupon code.";
        JSONObject coupon = petWash(request).optJSONObject("couponCodes").optJSONObject(request.param("couponcode").toUpperCase());
        if (coupon == null || !coupon.optString("source").equals(request.param("source")))
            return "The coupon code " + request.param("couponcode") + " is not valid.";
        if (contains(coupon.optJSONArray("usedBy"), "email", request.param("email")))
            return "You have already used this coupon code.";
        return null;
    }

    private static String billingError(WebServiceStandIn.Request request) throws Exception {
        if (petWash(request) == null || request.param("email").isEmpty())
            return "Please sign in to subscribe.";
        if (plan(request) == null)
            return "Unknown plan.";
        String source = request.param("source");
        // A saved card must be one of the Stripe customer's sources; a new card comes as a token.
        JSONObject customer = user(request.param("appid"), request.param("email")).optJSONObject("stripeCustomer");
        boolean savedSource = customer != null && customer.optJSONObject("sources") != null && contains(customer.optJSONObject("sources").optJSONArray("data"), "id", source);
        // Any source that starts with tok_ passes here without being looked up, where Stripe
        // rejects a token it never issued or one that was already used.
        if (source.isEmpty() || !(source.startsWith("tok_") || savedSource))
            return "No such payment source.";
        if (!data.optBoolean("petWashBillingPaid"))
            return "Your card was declined.";
        return null;
    }

    private static JSONObject saveOrder(WebServiceStandIn.Request request, JSONObject subscription) throws Exception {
        if (subscription == null || !subscription.optString("planId").equals(request.param("planid")))
            return result(true, "No subscription to this plan.");
        subscription.put("orderId", request.param("orderid"));
        member(request).optJSONArray("orders").put(new JSONObject(request.body.toString()));
        user(request.param("appid"), request.param("email")).put("activeSubscription", "Y");
        return result(false, "");
    }

}
