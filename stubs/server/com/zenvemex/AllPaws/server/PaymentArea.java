/*
 * Part of the replacement server (see ReplacementServer): each user's account balance and saved
 * cards (the Stripe customer), and card charges. Billing can't be had here: a charge is made
 * only when test code has set a Biller that approves it; otherwise every card is declined.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

class PaymentArea extends Area {

    PaymentArea(ReplacementServer server) {
        super(server);
    }

    /**
     * Charges the amount to the source (a card token the app got, or one of the user's saved
     * cards) and records the charge; null when the card is declined.
     */
    JSONObject charge(JSONObject user, String source, double amount, String description) throws Exception {
        if (!approves(user, source, amount)) {
            return null;
        }
        JSONObject charge = new JSONObject().put("stripeChargeId", "ch_" + UUID.randomUUID().toString().replace("-", ""))
                .put("stripeBalanceTransactionId", "txn_" + UUID.randomUUID().toString().replace("-", ""))
                .put("email", user.getString("email")).put("amount", money(amount)).put("description", description);
        list("charges").put(charge);
        return charge;
    }

    /** Whether the source (a card token or a saved card) may be charged the amount. */
    boolean approves(JSONObject user, String source, double amount) throws Exception {
        boolean knownSource = source.startsWith("tok_") || find(user.optJSONArray("cards"), "id", source) != null;
        ReplacementServer.Biller biller = server.biller;
        return knownSource && amount > 0 && biller != null && biller.charge(user.getString("email"), amount);
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    static double balance(JSONObject user) {
        return user.optDouble("balance", 0);
    }

    @ReplacementServer.Route("/ws/mobile/stripecreatecustomerid.php")
    public JSONObject stripeCreateCustomerId(ReplacementServer.Call call) throws Exception {
        JSONObject user = server.area(AccountArea.class).user(call.param("appid"), call.param("email"));
        if (user == null) {
            return new JSONObject().put("error", true).put("message", "Unknown customer.");
        }
        if (user.optString("stripeCustomerId").isEmpty()) {
            user.put("stripeCustomerId", "cus_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14));
        }
        return ok();
    }

    /** The user's Stripe customer: the saved cards and the default one. */
    @ReplacementServer.Route("/ws/mobile/stripegetcustomer.php")
    public JSONObject stripeGetCustomer(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONArray cards = user.optJSONArray("cards") == null ? new JSONArray() : user.getJSONArray("cards");
        return new JSONObject().put("id", user.optString("stripeCustomerId")).put("default_source", user.optString("defaultCard"))
                .put("sources", new JSONObject().put("data", cards));
    }

    /** The balance left after the app spent part of it on a purchase. */
    @ReplacementServer.Route("/ws/mobile/updateaccountbalance.php")
    public JSONObject updateAccountBalance(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        double amount = Double.parseDouble(call.param("balanceamount"));
        if (amount < 0 || amount > balance(user) + 0.001) {
            return new JSONObject().put("error", true).put("message", "The balance can't be raised this way.");
        }
        user.put("balance", money(amount));
        return ok().put("balanceAmount", money(amount));
    }

    @Override
    void personalize(JSONObject appContent, JSONObject user, ReplacementServer.Call call) throws Exception {
        appContent.getJSONObject("balance").put("balanceAmount", money(user == null ? 0 : balance(user)));
    }

}
