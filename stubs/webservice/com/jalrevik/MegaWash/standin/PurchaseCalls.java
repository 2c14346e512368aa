// Part of the web-service stand-in: the single-wash purchase calls (programs, Realex payment, orders, wash codes, wash bay activations, rain checks).
package com.jalrevik.MegaWash.standin;

import static com.jalrevik.MegaWash.standin.WebServiceStandIn.app;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.calls;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.contentSections;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.data;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.result;
import static com.jalrevik.MegaWash.standin.WebServiceStandIn.user;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseCalls {

    // Billing: a cashier-paid (pre-authorized) purchase stays unpaid unless a test says the cashier has taken the payment.
    private static volatile boolean testCashierPaid;

    public static void setTestCashierPaid(boolean paid) {
        testCashierPaid = paid;
    }

    static void register() {
        contentSections.add((content, app, user, email, locationId) -> {
            JSONObject purchaseContent = data.optJSONObject("purchaseContent").optJSONObject(app.optJSONObject("app").optString("appId"));
            if (purchaseContent == null)
                return;
            if (!content.has("carwashservices"))
                content.put("carwashservices", new JSONObject());
            if (!content.getJSONObject("carwashservices").has("carWashLogoImageUrl"))
                content.getJSONObject("carwashservices").put("carWashLogoImageUrl", purchaseContent.optString("carWashLogoImageUrl"));
            // The purchase screens' style keys, where the app's styles leave them empty.
            JSONObject styles = content.getJSONObject("styles");
            JSONObject purchaseStyles = purchaseContent.optJSONObject("styles");
            for (Iterator<String> keys = purchaseStyles.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (styles.optString(key).isEmpty())
                    styles.put(key, purchaseStyles.optString(key));
            }
            // The check-in reads each location's detection radius, image and coming-soon flag; the service choice its services.
            JSONArray locations = new JSONArray();
            JSONArray appLocations = content.optJSONArray("locations");
            for (int i = 0; appLocations != null && i < appLocations.length(); i++) {
                JSONObject location = new JSONObject(appLocations.optJSONObject(i).toString());
                JSONObject details = data.optJSONObject("purchaseLocations").optJSONObject(location.optString("locationId"));
                location.put("locationImageUrl", location.optString("imageUrl"));
                location.put("detectionRadiusMeters", (details == null) ? location.optString("geofenceRadius") : details.optString("detectionRadiusMeters"));
                location.put("comingSoon", (details == null) ? "N" : details.optString("comingSoon"));
                location.put("services", (details == null) ? new JSONArray() : details.optJSONArray("services"));
                locations.put(location);
            }
            content.put("locations", locations);
        });

        calls.put("getcarwashprogramspurchase", request -> {
            JSONObject programs = data.optJSONObject("purchasePrograms").optJSONObject(request.param("appid"));
            if (programs == null || !isLocationOf(request.param("appid"), request.param("locationid")))
                return result(true, "Unknown car wash location");
            JSONArray service = programs.optJSONArray(request.param("serviceid"));
            return (service == null) ? new JSONArray() : service;
        });
        calls.put("getcarwashpostype", request -> {
            JSONObject program = program(request.param("appid"), request.param("programid"));
            return (program == null) ? result(true, "Unknown program") : result(false, "").put("posType", program.optString("posType"));
        });

        // Realex hosted payment page: the producer prepares the signed payment request, the consumer checks what
        // the page sends back and records the payment, which saveorderdetails later claims for an order.
        calls.put("realexrequestproducer", request -> {
            JSONObject supplementary = request.body.optJSONObject("supplementaryData");
            String appId = (supplementary == null) ? "" : supplementary.optString("appId");
            String amount = request.param("amount");
            if (app(appId) == null || !amount.matches("[1-9][0-9]*") || !request.param("currency").equals(app(appId).optJSONObject("app").optString("currencyCode")))
                throw new IllegalArgumentException("Invalid payment request");
            JSONObject realex = data.optJSONObject("purchaseRealex");
            String orderId = "RX" + nextNumber();
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            JSONObject hppRequest = new JSONObject()
                .put("MERCHANT_ID", request.param("merchantId")).put("ACCOUNT", request.param("account"))
                .put("ORDER_ID", orderId).put("AMOUNT", amount).put("CURRENCY", request.param("currency"))
                .put("TIMESTAMP", timestamp).put("AUTO_SETTLE_FLAG", "1")
                .put("SHA1HASH", realexHash(timestamp, request.param("merchantId"), orderId, amount, request.param("currency")))
                .put("APP_ID", appId).put("LOCATION_ID", supplementary.optString("locationId")).put("EMAIL", supplementary.optString("emailAddress"));
            realex.optJSONObject("payments").put(orderId, new JSONObject(hppRequest.toString()).put("status", "requested"));
            return hppRequest;
        });
        calls.put("realexresponseconsumer", request -> {
            String orderId = request.param("ORDER_ID");
            JSONObject payment = data.optJSONObject("purchaseRealex").optJSONObject("payments").optJSONObject(orderId);
            // The response is checked with the same field order as the request signature, where
            // Realex signs its response over the timestamp, merchant id, order id, result,
            // message, payments reference and authorisation code.
            String hash = realexHash(request.param("TIMESTAMP"), request.param("MERCHANT_ID"), orderId, request.param("AMOUNT"), request.param("CURRENCY"));
            if (payment == null || !hash.equals(request.param("SHA1HASH")) || !payment.optString("AMOUNT").equals(request.param("AMOUNT")))
                return new JSONObject().put("RESULT", "508").put("MESSAGE", "Invalid payment response").put("ORDER_ID", orderId);
            if (!payment.optString("status").equals("requested"))
                return new JSONObject().put("RESULT", "501").put("MESSAGE", "Payment already processed").put("ORDER_ID", orderId);
            String authCode = String.format(Locale.US, "%06d", nextNumber());
            payment.put("status", "paid").put("AUTHCODE", authCode);
            return new JSONObject().put("RESULT", "00").put("MESSAGE", "Authorised").put("ORDER_ID", orderId)
                .put("AMOUNT", payment.optString("AMOUNT")).put("AUTHCODE", authCode).put("PASREF", "PAS" + orderId);
        });
        calls.put("saveorderdetails", request -> {
            String appId = request.param("appid");
            String email = request.param("email");
            String orderId = request.param("orderid");
            JSONObject orders = data.optJSONObject("purchaseOrders");
            if (app(appId) == null || email.isEmpty() || orderId.isEmpty())
                return result(true, "Invalid order");
            if (orders.has(orderId))
                return result(true, "Order " + orderId + " was already saved.");
            long chargeCents = Math.round(Double.parseDouble(request.param("chargeamount")) * 100);
            String paymentOrderId = "";
            if (chargeCents > 0) {
                // The card payment of exactly this amount that this user made and no order has claimed yet.
                JSONObject payments = data.optJSONObject("purchaseRealex").optJSONObject("payments");
                for (Iterator<String> ids = payments.keys(); ids.hasNext() && paymentOrderId.isEmpty(); ) {
                    String id = ids.next();
                    JSONObject payment = payments.optJSONObject(id);
                    if (payment.optString("status").equals("paid") && payment.optString("APP_ID").equals(appId) && payment.optString("EMAIL").equals(email) && payment.optString("AMOUNT").equals(String.valueOf(chargeCents)))
                        paymentOrderId = id;
                }
                if (paymentOrderId.isEmpty())
                    return result(true, "We could not find the card payment for order " + orderId + ".");
                payments.optJSONObject(paymentOrderId).put("status", "claimed").put("orderId", orderId);
            }
            user(appId, email);
            orders.put(orderId, new JSONObject().put("appId", appId).put("email", email).put("locationId", request.param("locationid"))
                .put("description", request.param("description")).put("chargeAmount", request.param("chargeamount")).put("orderAmount", request.param("orderamount"))
                .put("items", new JSONArray(request.param("orderitems"))).put("couponCode", request.param("couponcode")).put("paymentOrderId", paymentOrderId)
                .put("washCode", "").put("redeemed", ""));
            return result(false, "");
        });

        // Wash codes: one per paid order, per pre-authorized cashier transaction, or per rain check.
        calls.put("getcarwashcodepurchase", request -> {
            JSONObject order = data.optJSONObject("purchaseOrders").optJSONObject(request.param("orderid"));
            JSONObject program = program(request.param("appid"), request.param("programid"));
            if (order == null || program == null || !order.optString("appId").equals(request.param("appid")) || !order.optString("email").equals(request.param("email")))
                return result(true, "We could not find your order " + request.param("orderid") + ". Please contact us with your order reference.");
            if (!order.optString("washCode").isEmpty())
                return result(true, "A wash code was already issued for order " + request.param("orderid") + ".");
            String washCode = String.valueOf(nextNumber());
            String freeVacuumCode = program.optString("freeVacuum").equals("Y") ? String.valueOf(nextNumber()) : "";
            order.put("programId", program.optString("programId")).put("washCode", washCode).put("freeVacuumCode", freeVacuumCode).put("codeDate", request.param("localtime"));
            return result(false, "").put("washCode", washCode).put("freeVacuumCode", freeVacuumCode).put("barcodeValue", "MW" + washCode);
        });
        calls.put("getcarwashcodepurchasepreauthorize", request -> {
            JSONObject program = program(request.param("appid"), request.param("programid"));
            String transactionId = request.param("transactionid");
            JSONObject transactions = data.optJSONObject("purchaseTransactions");
            if (program == null || request.param("email").isEmpty() || transactionId.isEmpty())
                return result(true, "We could not find the program of your purchase.");
            if (transactions.has(transactionId))
                return result(true, "A wash code was already issued for transaction " + transactionId + ".");
            String washCode = String.valueOf(nextNumber());
            transactions.put(transactionId, new JSONObject().put("kind", "cashier").put("appId", request.param("appid")).put("email", request.param("email"))
                .put("programId", program.optString("programId")).put("price", program.optString("price")).put("washCode", washCode).put("complete", false));
            return result(false, "").put("washCode", washCode).put("barcodeValue", "MW" + washCode);
        });
        chainStatus("exacta/gettransactionstatus", transaction -> {
            if (!transaction.optString("kind").equals("cashier"))
                return null;
            if (!transaction.optBoolean("complete") && testCashierPaid) {
                // The cashier takes the payment: the account balance goes first, the card pays the rest.
                JSONObject balance = user(transaction.optString("appId"), transaction.optString("email")).optJSONObject("balance");
                double total = Double.parseDouble(transaction.optString("price"));
                double before = Double.parseDouble(balance.optString("balanceAmount", "0"));
                double applied = Math.min(before, total);
                balance.put("balanceAmount", money(before - applied));
                transaction.put("complete", true).put("totalAmount", money(total)).put("chargeAmount", money(total - applied))
                    .put("accountBalance", money(before)).put("accountBalanceUpdated", money(before - applied)).put("couponAmount", "0.00");
            }
            JSONObject status = new JSONObject().put("transactionComplete", transaction.optBoolean("complete") ? "Y" : "N");
            for (String key : new String[] {"totalAmount", "chargeAmount", "accountBalance", "accountBalanceUpdated", "couponAmount"})
                if (transaction.has(key))
                    status.put(key, transaction.optString(key));
            return status;
        });
        calls.put("getcarwashcoderaincheck", request -> {
            JSONObject rainCheck = data.optJSONObject("purchaseRainChecks").optJSONObject(request.param("raincheckwashid"));
            if (rainCheck == null || !rainCheck.optString("appId").equals(request.param("appid")) || !rainCheck.optString("email").equals(request.param("email")))
                return result(true, "We could not find this rain check.");
            if (!rainCheck.optString("washCode").isEmpty())
                return result(true, "This rain check was already redeemed on " + rainCheck.optString("redeemedAt") + ".");
            String washCode = String.valueOf(nextNumber());
            rainCheck.put("washCode", washCode).put("redeemedAt", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).put("locationId", request.param("locationid"));
            return result(false, "").put("washCode", washCode).put("barcodeValue", "MW" + washCode);
        });
        // The user's rain checks not yet redeemed, with the POS and barcode settings of their program.
        calls.put("getcarwashrainchecks", request -> {
            JSONArray list = new JSONArray();
            JSONObject rainChecks = data.optJSONObject("purchaseRainChecks");
            for (Iterator<String> ids = rainChecks.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject rainCheck = rainChecks.optJSONObject(id);
                JSONObject program = program(request.param("appid"), rainCheck.optString("programId"));
                if (program == null)
                    program = new JSONObject();
                if (rainCheck.optString("appId").equals(request.param("appid")) && rainCheck.optString("email").equals(request.param("email")) && rainCheck.optString("washCode").isEmpty())
                    list.put(new JSONObject().put("rainCheckWashId", id).put("programName", rainCheck.optString("programName")).put("posType", program.optString("posType"))
                        .put("barcodeType", program.optString("barcodeType")).put("barcodePercentWidth", program.optString("barcodePercentWidth")));
            }
            return list;
        });

        // Wash bays and tunnels: these stand for a server that commands the machines. A synchronous activation
        // answers at once; a wash bay trigger makes a transaction whose status the bay reports.
        for (String call : new String[] {"tunneldevice/processrequestpurchase", "washddi/automaticwashactivation/processrequestpurchase", "iotdevice/automaticwashactivation/processrequestpurchase"}) {
            calls.put(call, request -> {
                String problem = activationProblem(request);
                if (problem != null)
                    return new JSONObject().put("error", true).put("responseMessage", problem);
                JSONObject bay = bay(request.param("locationid"), request.param("qrcodeid"));
                if (!bay.optString("inService").equals("Y"))
                    return new JSONObject().put("error", true).put("responseMessage", bay.optString("bayName") + " is out of service. Your purchase was not used.");
                return new JSONObject().put("error", false).put("responseMessage", activate(request, bay));
            });
        }
        for (String call : new String[] {"exacta/washbaytriggerpurchase", "unitec/washbaytriggerpurchase"}) {
            calls.put(call, request -> {
                String problem = activationProblem(request);
                if (problem != null)
                    return new JSONObject().put("error", true).put("responseMessage", problem);
                JSONObject bay = bay(request.param("locationid"), request.param("qrcodeid"));
                String transactionId = "WB" + nextNumber();
                boolean inService = bay.optString("inService").equals("Y");
                data.optJSONObject("purchaseTransactions").put(transactionId, new JSONObject().put("kind", "washbay").put("bay", bay.optString("bayName"))
                    .put("success", inService).put("message", inService ? activate(request, bay) : bay.optString("bayName") + " is out of service. Your purchase was not used."));
                return new JSONObject().put("error", false).put("responseMessage", "Starting " + bay.optString("bayName") + "...").put("transactionId", transactionId);
            });
        }
        for (String call : new String[] {"exacta/getwashbaytriggertransactionstatus", "unitec/gettransactionstatus"}) {
            chainStatus(call, transaction -> !transaction.optString("kind").equals("washbay") ? null : new JSONObject().put("transactionComplete", "Y")
                .put("washActivationSuccess", transaction.optBoolean("success") ? "Y" : "N").put("responseMessage", transaction.optString("message")));
        }
    }

    private interface Status {
        JSONObject of(JSONObject transaction) throws Exception;
    }

    // A status call answers for this area's transactions and hands any other id to the call registered before.
    private static void chainStatus(String call, Status status) {
        WebServiceStandIn.Call before = calls.get(call);
        calls.put(call, request -> {
            JSONObject transaction = data.optJSONObject("purchaseTransactions").optJSONObject(request.param("id"));
            JSONObject answer = (transaction == null) ? null : status.of(transaction);
            if (answer != null)
                return answer;
            return (before != null) ? before.answer(request) : result(true, "Unknown transaction");
        });
    }

    // Why the paid order can't start a wash with this QR code, or null when it can.
    private static String activationProblem(WebServiceStandIn.Request request) {
        JSONObject order = data.optJSONObject("purchaseOrders").optJSONObject(request.param("orderid"));
        if (order == null || !order.optString("appId").equals(request.param("appid")) || !order.optString("email").equals(request.param("email")))
            return "We could not find your purchase. Please contact us with your order reference.";
        if (!order.optString("redeemed").isEmpty())
            return "This purchase was already used on " + order.optString("redeemed") + ".";
        if (bay(request.param("locationid"), request.param("qrcodeid")) == null)
            return "This QR code does not belong to a wash at this location.";
        return null;
    }

    // Commands the machine: records the activation, marks the order used and tells the user.
    private static String activate(WebServiceStandIn.Request request, JSONObject bay) throws Exception {
        JSONObject order = data.optJSONObject("purchaseOrders").optJSONObject(request.param("orderid"));
        order.put("redeemed", bay.optString("bayName") + " " + request.param("localtime"));
        data.optJSONArray("purchaseActivations").put(new JSONObject(request.body.toString()).put("call", request.call).put("bay", bay.optString("bayName")));
        return "Your " + order.optString("description") + " is starting at " + bay.optString("bayName") + ". Please drive forward.";
    }

    private static JSONObject bay(String locationId, String qrCodeId) {
        JSONArray bays = data.optJSONObject("purchaseBays").optJSONArray(locationId);
        for (int i = 0; bays != null && i < bays.length(); i++)
            if (bays.optJSONObject(i).optString("qrCodeId").equals(qrCodeId))
                return bays.optJSONObject(i);
        return null;
    }

    private static JSONObject program(String appId, String programId) {
        JSONObject services = data.optJSONObject("purchasePrograms").optJSONObject(appId);
        for (Iterator<String> serviceIds = (services == null) ? null : services.keys(); serviceIds != null && serviceIds.hasNext(); ) {
            JSONArray programs = services.optJSONArray(serviceIds.next());
            for (int i = 0; i < programs.length(); i++)
                if (programs.optJSONObject(i).optString("programId").equals(programId))
                    return programs.optJSONObject(i);
        }
        return null;
    }

    private static boolean isLocationOf(String appId, String locationId) {
        JSONArray locations = (app(appId) == null) ? null : app(appId).optJSONArray("locations");
        for (int i = 0; locations != null && i < locations.length(); i++)
            if (locations.optJSONObject(i).optString("locationId").equals(locationId))
                return true;
        return false;
    }

    private static int nextNumber() throws Exception {
        int number = data.optInt("purchaseNextCode");
        data.put("purchaseNextCode", number + 1);
        return number;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    // Realex's request signature: SHA-1 of the fields, then SHA-1 of that with the shared secret.
    private static String realexHash(String timestamp, String merchantId, String orderId, String amount, String currency) throws Exception {
        return sha1(sha1(timestamp + "." + merchantId + "." + orderId + "." + amount + "." + currency) + "." + data.optJSONObject("purchaseRealex").optString("sharedSecret"));
    }

    private static String sha1(String text) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

}
