/*
 * Part of the replacement server (see ReplacementServer): loyalty points and their rewards,
 * events and the registrations for them, referral codes, the OpenEdge customer (the saved card
 * that reloads the account balance) and the pet wash club. Each brand's rewards and events lie in
 * its app content; per brand and user e-mail, "loyaltyPoints" holds the points, "eventRegistrations"
 * the event ids, "referralCodes" the code the server made for the user (other areas read it to
 * check a code), "openEdgeCustomers" the id of the saved card and "petWashClub" the membership.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;

class RewardsArea extends Area {

    private final SecureRandom random = new SecureRandom();

    RewardsArea(ReplacementServer server) {
        super(server);
    }

    /** The brand's object under the key of the data (made when missing), keyed by user e-mail. */
    private JSONObject ofBrand(String key, String appId) throws Exception {
        if (data().optJSONObject(key) == null) {
            data().put(key, new JSONObject());
        }
        if (data().getJSONObject(key).optJSONObject(appId) == null) {
            data().getJSONObject(key).put(appId, new JSONObject());
        }
        return data().getJSONObject(key).getJSONObject(appId);
    }

    private JSONObject appContent(String appId) throws Exception {
        return data().getJSONObject("apps").getJSONObject(appId).getJSONObject("appContent");
    }

    /** The user's referral code, made on first use: letters of the first name and digits, unique. */
    String referralCode(JSONObject user) throws Exception {
        JSONObject codes = ofBrand("referralCodes", user.getString("appId"));
        String code = codes.optString(user.getString("email"));
        if (code.isEmpty()) {
            String letters = user.getString("firstName").toUpperCase(Locale.US).replaceAll("[^A-Z]", "");
            do {
                code = (letters.length() > 6 ? letters.substring(0, 6) : letters) + (1000 + random.nextInt(9000));
            } while (codeOwner(user.getString("appId"), code) != null);
            codes.put(user.getString("email"), code);
        }
        return code;
    }

    /** The e-mail of the brand's user whose referral code that is (in any case), or null. */
    String codeOwner(String appId, String code) throws Exception {
        JSONObject codes = ofBrand("referralCodes", appId);
        for (Iterator<String> emails = codes.keys(); emails.hasNext(); ) {
            String email = emails.next();
            if (codes.getString(email).equalsIgnoreCase(code)) {
                return email;
            }
        }
        return null;
    }

    /** Spends the points a reward needs; a balance reward adds its credit to the account balance. */
    @ReplacementServer.Route("/ws/mobile/redeemloyaltypointsreward.php")
    public JSONObject redeemLoyaltyPointsReward(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        String appId = user.getString("appId");
        JSONObject reward = find(appContent(appId).getJSONObject("loyaltypoints").getJSONArray("rewards"), "rewardId", call.param("rewardid"));
        if (reward == null) {
            return failure("This reward is no longer offered.");
        }
        JSONObject points = ofBrand("loyaltyPoints", appId);
        int balance = points.optInt(user.getString("email"));
        int required = Integer.parseInt(reward.getString("pointsRequired"));
        if (balance < required) {
            return failure("You need " + (required - balance) + " more points to redeem this reward.");
        }
        points.put(user.getString("email"), balance - required);
        if (reward.optString("balanceReward").equals("Y")) {
            user.put("balance", PaymentArea.money(PaymentArea.balance(user) + Double.parseDouble(reward.getString("balanceCreditAmount"))));
        }
        list("redemptions").put(new JSONObject().put("appId", appId).put("email", user.getString("email"))
                .put("rewardId", reward.getString("rewardId")).put("pointsRequired", required).put("locationId", call.param("locationid"))
                .put("createdAt", System.currentTimeMillis()));
        return ok();
    }

    /** Registers the user of that e-mail (the app sends no token here) for an event of the brand. */
    @ReplacementServer.Route("/ws/mobile/registerevent.php")
    public JSONObject registerEvent(ReplacementServer.Call call) throws Exception {
        JSONObject user = server.area(AccountArea.class).user(call.param("appid"), call.param("email"));
        if (user == null) {
            return failure("Please sign in to register for events.");
        }
        if (find(appContent(user.getString("appId")).getJSONArray("events"), "id", call.param("eventid")) == null) {
            return failure("This event is no longer open for registration.");
        }
        JSONObject registrations = ofBrand("eventRegistrations", user.getString("appId"));
        if (registrations.optJSONArray(user.getString("email")) == null) {
            registrations.put(user.getString("email"), new JSONArray());
        }
        JSONArray eventIds = registrations.getJSONArray(user.getString("email"));
        // The app may resend the registration after a timeout: it is kept once.
        if (!contains(eventIds, call.param("eventid"))) {
            eventIds.put(call.param("eventid"));
        }
        return ok();
    }

    /** The saved card of the user's OpenEdge customer: brand and masked number, none when unset. */
    @ReplacementServer.Route("/ws/mobile/openedgegetcustomer.php")
    public JSONObject openEdgeGetCustomer(ReplacementServer.Call call) throws Exception {
        JSONObject card = openEdgeCard(call.requireUser());
        JSONObject answer = ok();
        if (card != null) {
            answer.put("cardBrand", card.getString("brand")).put("cardMaskedNumber", "************" + card.getString("last4"));
        }
        return answer;
    }

    private JSONObject openEdgeCard(JSONObject user) throws Exception {
        JSONObject customer = ofBrand("openEdgeCustomers", user.getString("appId")).optJSONObject(user.getString("email"));
        return customer == null ? null : find(user.optJSONArray("cards"), "id", customer.getString("cardId"));
    }

    /**
     * Reloads the account balance by one of the brand's reload amounts (given in minor units),
     * charged to the saved card; the balance rises by the amount and that amount's bonus.
     */
    @ReplacementServer.Route("/ws/mobile/openedgechargecustomerbalance.php")
    public JSONObject openEdgeChargeCustomerBalance(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject card = openEdgeCard(user);
        if (card == null) {
            return failure("Please add a card to reload your balance.");
        }
        double amount = Integer.parseInt(call.param("amount")) / 100.0;
        Double bonus = null;
        for (String reload : appContent(user.getString("appId")).getJSONObject("balance").getString("reloadAmounts").split(",")) {
            String[] parts = reload.split("\\+");
            if (!reload.isEmpty() && Math.abs(Double.parseDouble(parts[0]) - amount) < 0.001) {
                bonus = parts.length > 1 ? Double.parseDouble(parts[1]) : 0;
            }
        }
        if (bonus == null) {
            return failure("This reload amount is not offered.");
        }
        JSONObject charge = server.area(PaymentArea.class).charge(user, card.getString("id"), amount, "Reload Wallet");
        if (charge == null) {
            return failure("Your card was declined.");
        }
        user.put("balance", PaymentArea.money(PaymentArea.balance(user) + amount + bonus));
        return ok().put("stripeChargeId", charge.getString("stripeChargeId")).put("stripeBalanceTransactionId", charge.getString("stripeBalanceTransactionId"));
    }

    /** Records the order of a balance reload, once, against the user's charge it names. */
    @ReplacementServer.Route("/ws/mobile/saveorderdetails.php")
    public JSONObject saveOrderDetails(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject charge = find(list("charges"), "stripeChargeId", call.param("stripechargeid"));
        if (charge == null || !charge.getString("email").equals(user.getString("email"))
                || !charge.getString("stripeBalanceTransactionId").equals(call.param("stripebalancetransactionid"))) {
            return failure("No payment was found for this order.");
        }
        if (find(list("balanceOrders"), "stripeChargeId", call.param("stripechargeid")) != null) {
            return failure("This order has already been saved.");
        }
        list("balanceOrders").put(new JSONObject().put("orderId", call.param("orderid")).put("appId", user.getString("appId"))
                .put("email", user.getString("email")).put("locationId", call.param("locationid")).put("description", call.param("description"))
                .put("chargeAmount", charge.getString("amount")).put("bonus", call.param("bonus"))
                .put("orderItems", new JSONArray(call.param("orderitems"))).put("stripeChargeId", charge.getString("stripeChargeId"))
                .put("createdAt", System.currentTimeMillis()));
        return ok();
    }

    /** The user's points, registrations, referral code and pet wash membership in the content. */
    @Override
    void personalize(JSONObject appContent, JSONObject user, ReplacementServer.Call call) throws Exception {
        if (user == null) {
            return;
        }
        String appId = user.getString("appId");
        String email = user.getString("email");
        appContent.getJSONObject("loyaltypoints").put("balance", String.valueOf(ofBrand("loyaltyPoints", appId).optInt(email)));
        JSONArray registered = ofBrand("eventRegistrations", appId).optJSONArray(email);
        JSONArray events = appContent.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            events.getJSONObject(i).put("registered", contains(registered, events.getJSONObject(i).getString("id")) ? "Y" : "N");
        }
        appContent.getJSONObject("referralcode").put("referralCode", referralCode(user));
        JSONObject membership = ofBrand("petWashClub", appId).optJSONObject(email);
        if (membership != null && membership.optString("status").equals("active")) {
            appContent.getJSONObject("carwashmembership").put("purchased", "Y");
        }
    }

}
