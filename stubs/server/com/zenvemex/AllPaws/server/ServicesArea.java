/*
 * Part of the replacement server (see ReplacementServer): the single wash a customer buys. Each
 * location's wash programs and whether its machines are open ("servicePrograms", given to the app
 * in its content), the menu check after a check-in at another location, card charges and
 * pre-authorizations, the orders saved ("orders"), coupon codes ("couponCodes": an amount or a
 * percent off, single use where the data says so), referral codes (RewardsArea makes them; their uses in
 * "referrals") and the wash codes bought. A pre-authorized purchase is settled when its wash bay
 * reports the time used.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

class ServicesArea extends Area {

    ServicesArea(ReplacementServer server) {
        super(server);
    }

    /** The program of that id at the location, or null. */
    JSONObject program(String locationId, String programId) throws Exception {
        JSONObject menu = data().getJSONObject("servicePrograms").optJSONObject(locationId);
        return menu == null ? null : find(menu.getJSONArray("programs"), "programId", programId);
    }

    static double amount(String text) {
        return text.trim().isEmpty() ? 0 : Double.parseDouble(text.trim());
    }

    /** The entry of the list with that code (in any case) for the user's brand, or null. */
    JSONObject code(String listKey, String codeKey, String code, JSONObject user) throws Exception {
        JSONArray entries = list(listKey);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.getString(codeKey).equalsIgnoreCase(code.trim()) && entry.getString("appId").equals(user.getString("appId"))) {
                return entry;
            }
        }
        return null;
    }

    /** The programs of each location of the brand, by location id. */
    @Override
    void personalize(JSONObject appContent, JSONObject user, ReplacementServer.Call call) throws Exception {
        JSONObject programs = new JSONObject();
        JSONArray locations = appContent.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject menu = data().getJSONObject("servicePrograms").optJSONObject(locations.getJSONObject(i).getString("locationId"));
            programs.put(locations.getJSONObject(i).getString("locationId"), menu == null ? new JSONArray() : menu.getJSONArray("programs"));
        }
        appContent.getJSONObject("carwashservices").put("programs", programs);
    }

    /** After a check-in at another location: whether the program is offered there, and at what price. */
    @ReplacementServer.Route("/ws/mobile/processcarwashmenulocationchange.php")
    public JSONObject processCarWashMenuLocationChange(ReplacementServer.Call call) throws Exception {
        JSONObject answer = ok().put("canProceed", false).put("priceAdjustment", false).put("programPrice", "").put("extras", "")
                .put("programSalesTaxAmount", "").put("activationMethod", "").put("posType", "");
        JSONObject location = find(data().getJSONArray("locations"), "locationId", call.param("locationid"));
        JSONObject program = program(call.param("locationid"), call.param("programid"));
        if (location == null || program == null) {
            return answer.put("responseMessage", "This service is not offered at this car wash. Please choose your service again.");
        }
        boolean adjusted = amount(program.getString("price")) != amount(call.param("price"))
                || amount(program.getString("salesTaxAmount")) != amount(call.param("salestaxamount"));
        StringBuilder extras = new StringBuilder();
        for (String sent : call.param("extras").split(",")) {
            String[] parts = sent.split("\\|");
            JSONObject extra = find(program.optJSONArray("extras"), "extraId", parts[0]);
            if (extra != null) {
                extras.append(extras.length() == 0 ? "" : ",").append(parts[0]).append('|').append(extra.getString("price"))
                        .append('|').append(extra.getString("salesTaxAmount"));
                adjusted |= parts.length < 3 || amount(extra.getString("price")) != amount(parts[1]) || amount(extra.getString("salesTaxAmount")) != amount(parts[2]);
            }
        }
        return answer.put("canProceed", true).put("priceAdjustment", adjusted).put("programPrice", program.getString("price"))
                .put("extras", extras.toString()).put("programSalesTaxAmount", program.getString("salesTaxAmount"))
                .put("activationMethod", program.getString("activationMethod")).put("posType", program.getString("posType"))
                .put("responseMessage", adjusted ? "At " + location.getString("locationName") + " " + program.getString("programName") + " costs "
                        + program.getString("price") + " plus " + program.getString("salesTaxAmount") + " tax." : "");
    }

    @ReplacementServer.Route("/ws/api/getcarwashoutofservicestatus.php")
    public JSONObject getCarWashOutOfServiceStatus(ReplacementServer.Call call) throws Exception {
        JSONObject menu = data().getJSONObject("servicePrograms").optJSONObject(call.param("locationid"));
        return ok().put("washOpen", menu == null ? "N" : menu.getString("washOpen"));
    }

    /** Charges the card (a new card's token or a saved card) the amount in cents. */
    @ReplacementServer.Route("/ws/api/stripechargecustomer.php")
    public JSONObject stripeChargeCustomer(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject charge = server.area(PaymentArea.class).charge(user, call.param("source"), Integer.parseInt(call.param("amount")) / 100.0,
                "Single wash at " + call.param("locationid"));
        if (charge == null) {
            return failure("Your card was declined.");
        }
        return ok().put("stripeChargeId", charge.getString("stripeChargeId")).put("stripeBalanceTransactionId", charge.getString("stripeBalanceTransactionId"));
    }

    /** Holds the pre-authorized amount on the card and starts the bay's transaction; the card is charged when the bay reports the total. */
    @ReplacementServer.Route("/ws/api/stripechargecustomerpreauthorize.php")
    public JSONObject stripeChargeCustomerPreauthorize(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        double hold = amount(call.param("preauthamount"));
        if (program(call.param("locationid"), call.param("programid")) == null || hold <= 0) {
            return failure("This service can't be pre-authorized here.");
        }
        if (!server.area(PaymentArea.class).approves(user, call.param("source"), hold)) {
            return failure("Your card was declined.");
        }
        JSONObject transaction = server.area(WashArea.class).newTransaction("purchase", user, call).put("programId", call.param("programid"))
                .put("source", call.param("source")).put("preAuthorizationAmount", PaymentArea.money(hold))
                .put("couponAmount", PaymentArea.money(amount(call.param("couponamount"))));
        return ok().put("transactionId", transaction.getString("id"));
    }

    /**
     * The bay reports the time used: a per-minute program costs its price and tax for each minute
     * begun, up to the amount held. The coupon, then the account balance, then the card pay it.
     */
    @Override
    void transactionCompleted(JSONObject transaction) throws Exception {
        if (!transaction.getString("kind").equals("purchase") || !transaction.has("preAuthorizationAmount")) {
            return;
        }
        JSONObject user = server.area(AccountArea.class).user(transaction.getString("appId"), transaction.getString("email"));
        JSONObject program = program(transaction.getString("locationId"), transaction.getString("programId"));
        double minutes = Math.max(1, Math.ceil(data().getJSONObject("washBay").getDouble("washSeconds") / 60));
        double total = (program.getString("perMinute").equals("Y") ? minutes : 1) * (amount(program.getString("price")) + amount(program.getString("salesTaxAmount")));
        total = Math.min(total, amount(transaction.getString("preAuthorizationAmount")));
        double coupon = Math.min(amount(transaction.getString("couponAmount")), total);
        double balance = PaymentArea.balance(user);
        double balanceUsed = Math.min(balance, total - coupon);
        double charged = total - coupon - balanceUsed;
        user.put("balance", PaymentArea.money(balance - balanceUsed));
        JSONObject charge = charged > 0.005 ? server.area(PaymentArea.class).charge(user, transaction.getString("source"), charged, "Single wash (pre-authorized)") : null;
        transaction.put("totalAmount", PaymentArea.money(total)).put("chargeAmount", PaymentArea.money(charged)).put("couponAmount", PaymentArea.money(coupon))
                .put("accountBalance", PaymentArea.money(balance)).put("accountBalanceUpdated", PaymentArea.money(balance - balanceUsed))
                .put("stripeChargeId", charge == null ? "" : charge.getString("stripeChargeId"));
        JSONObject wash = find(list("washes"), "code", transaction.optString("washCode"));
        if (wash != null) {
            wash.put("amount", PaymentArea.money(total));
        }
    }

    /** Records the order; an order paid partly by card must name a charge of that amount made to this user. */
    @ReplacementServer.Route("/ws/api/saveorderdetails.php")
    public JSONObject saveOrderDetails(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        if (call.param("orderid").isEmpty() || find(list("orders"), "orderid", call.param("orderid")) != null) {
            return failure("This order has already been saved.");
        }
        if (program(call.param("locationid"), call.param("programid")) == null) {
            return failure("This service is not offered at this car wash.");
        }
        if (amount(call.param("chargeamount")) > 0) {
            JSONObject charge = find(list("charges"), "stripeChargeId", call.param("stripechargeid"));
            if (charge == null || !charge.getString("email").equals(user.getString("email")) || amount(charge.getString("amount")) != amount(call.param("chargeamount"))
                    || find(list("orders"), "stripechargeid", call.param("stripechargeid")) != null) {
                return failure("We could not find the payment for this order.");
            }
        }
        list("orders").put(copy(call.body).put("email", user.getString("email")).put("appId", user.getString("appId")).put("createdAt", System.currentTimeMillis()));
        return ok();
    }

    /** The coupon's amount off the total: an amount, or a percent of the total. */
    @ReplacementServer.Route("/ws/api/validatecouponcode.php")
    public JSONObject validateCouponCode(ReplacementServer.Call call) throws Exception {
        return coupon(call, false);
    }

    /** The coupon was used on a purchase: a single-use coupon can't be used by this user again. */
    @ReplacementServer.Route("/ws/api/processcouponcode.php")
    public JSONObject processCouponCode(ReplacementServer.Call call) throws Exception {
        return coupon(call, true);
    }

    private JSONObject coupon(ReplacementServer.Call call, boolean used) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject coupon = code("couponCodes", "couponCode", call.param("couponcode"), user);
        if (coupon == null) {
            return failure("The coupon code " + call.param("couponcode") + " is not valid.");
        }
        JSONArray usedBy = coupon.getJSONArray("usedBy");
        for (int i = 0; coupon.getString("singleUse").equals("Y") && i < usedBy.length(); i++) {
            if (usedBy.getString(i).equalsIgnoreCase(user.getString("email"))) {
                return failure("You have already used the coupon code " + coupon.getString("couponCode") + ".");
            }
        }
        if (used) {
            usedBy.put(user.getString("email"));
            return ok();
        }
        double off = coupon.has("percentOff") ? Math.round(amount(call.param("total")) * amount(coupon.getString("percentOff"))) / 100.0 : amount(coupon.getString("amountOff"));
        return ok().put("amountOff", PaymentArea.money(off));
    }

    /** Another customer's referral code, on the user's first purchase. */
    @ReplacementServer.Route("/ws/api/validatereferralcode.php")
    public JSONObject validateReferralCode(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        String refusal = referralRefusal(user, call);
        if (refusal == null && find(list("orders"), "email", user.getString("email")) != null) {
            refusal = "A referral code can only be used on your first purchase.";
        }
        return refusal == null ? ok() : failure(refusal);
    }

    /** The user bought with the referral code: its owner is given the brand's referral bonus. */
    @ReplacementServer.Route("/ws/api/processreferralcodepurchase.php")
    public JSONObject processReferralCodePurchase(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        String refusal = referralRefusal(user, call);
        if (refusal != null) {
            return failure(refusal);
        }
        String ownerEmail = server.area(RewardsArea.class).codeOwner(user.getString("appId"), call.param("referralcode").trim());
        JSONObject owner = server.area(AccountArea.class).user(user.getString("appId"), ownerEmail);
        String bonus = data().getJSONObject("apps").getJSONObject(user.getString("appId")).getJSONObject("appContent").getJSONObject("referralcode").getString("referralBonusUSD");
        owner.put("balance", PaymentArea.money(PaymentArea.balance(owner) + amount(bonus)));
        list("referrals").put(new JSONObject().put("appId", user.getString("appId")).put("email", user.getString("email"))
                .put("referralCode", call.param("referralcode").trim()).put("locationId", call.param("locationid")));
        return ok();
    }

    private String referralRefusal(JSONObject user, ReplacementServer.Call call) throws Exception {
        String ownerEmail = server.area(RewardsArea.class).codeOwner(user.getString("appId"), call.param("referralcode").trim());
        if (ownerEmail == null) {
            return "The referral code " + call.param("referralcode") + " is not valid.";
        }
        if (ownerEmail.equalsIgnoreCase(user.getString("email"))) {
            return "You can't use your own referral code.";
        }
        if (code("referrals", "email", user.getString("email"), user) != null) {
            return "You have already used a referral code.";
        }
        return null;
    }

    /** The wash code of a paid order: made once, then the same code for that order. */
    @ReplacementServer.Route("/ws/mobile/getcarwashcodepurchase.php")
    public JSONObject getCarWashCodePurchase(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject order = find(list("orders"), "orderid", call.param("orderid"));
        if (order == null || !order.getString("email").equals(user.getString("email")) || !order.getString("programid").equals(call.param("programid"))) {
            return failure("We could not find your order " + call.param("orderid") + ". Please contact us.");
        }
        JSONObject wash = orderWash(order, user, call);
        return ok().put("washCode", wash.getString("code")).put("freeVacuumCode", "").put("barcodeValue", wash.getString("barcodeValue"));
    }

    /** The wash code of a pre-authorized purchase, while its bay transaction runs. */
    @ReplacementServer.Route("/ws/mobile/getcarwashcodepurchasepreauthorize.php")
    public JSONObject getCarWashCodePurchasePreauthorize(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject transaction = find(list("transactions"), "id", call.param("transactionid"));
        if (transaction == null || !transaction.has("preAuthorizationAmount") || !transaction.getString("email").equals(user.getString("email"))) {
            return failure("We could not find your pre-authorized purchase. Please contact us.");
        }
        JSONObject wash = washOf(transaction, user, call, transaction.getString("preAuthorizationAmount"));
        return ok().put("washCode", wash.getString("code")).put("barcodeValue", wash.getString("barcodeValue"));
    }

    /** The wash of a paid order (its code made once), at the amount paid. */
    JSONObject orderWash(JSONObject order, JSONObject user, ReplacementServer.Call call) throws Exception {
        return washOf(order, user, call, PaymentArea.money(amount(order.getString("orderamount")) + amount(order.getString("salestaxamount"))));
    }

    private JSONObject washOf(JSONObject purchase, JSONObject user, ReplacementServer.Call call, String amount) throws Exception {
        JSONObject wash = find(list("washes"), "code", purchase.optString("washCode"));
        if (wash == null) {
            JSONObject program = program(call.param("locationid"), call.param("programid"));
            wash = server.area(WashArea.class).newWash("purchase", user, call, call.param("programid"), program == null ? "" : program.getString("programName"), amount);
            purchase.put("washCode", wash.getString("code"));
        }
        return wash;
    }

}
