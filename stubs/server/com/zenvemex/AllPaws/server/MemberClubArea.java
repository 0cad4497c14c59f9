/*
 * Part of the replacement server (see ReplacementServer): the wash club. Its data lie under
 * "memberClub": the plans of each brand, the services each location offers and the plans that
 * include them, and per brand and member e-mail the member's vehicles, each with its plan (a
 * "vehicle plan"), the sales tax rates by ZIP code, the RFID tags of memberships not yet linked to
 * an app account and the paid plan changes ("subscriptions"). A member wash is given a code from
 * the wash area, counted against the plan's washes per month; a plan change is charged through
 * the payment area (declined unless test code switched billing to paid) and made only once paid.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

class MemberClubArea extends Area {

    MemberClubArea(ReplacementServer server) {
        super(server);
    }

    /** The wash club's part of the app content: the member's vehicle plans and whether any is active. */
    @Override
    void personalize(JSONObject appContent, JSONObject user, ReplacementServer.Call call) throws Exception {
        JSONArray vehiclePlans = new JSONArray();
        boolean purchased = false;
        JSONArray own = user == null ? new JSONArray() : vehiclePlans(user);
        for (int i = 0; i < own.length(); i++) {
            JSONObject vehiclePlan = copy(own.getJSONObject(i)).put("emailAddress", user.getString("email"));
            JSONObject plan = plan(user.getString("appId"), vehiclePlan.getString("planId"));
            vehiclePlans.put(vehiclePlan.put("planName", plan == null ? "" : plan.getString("planName")));
            purchased |= vehiclePlan.getString("status").equals("active");
        }
        // Other memberships (the pet wash club, the single membership) may have set it already.
        appContent.getJSONObject("carwashmembership").put("vehiclePlans", vehiclePlans);
        if (purchased) {
            appContent.getJSONObject("carwashmembership").put("purchased", "Y");
        }
    }

    /** The services the vehicle's plan includes at the location. */
    @ReplacementServer.Route("/ws/mobile/getcarwashmemberservices.php")
    public JSONObject getCarWashMemberServices(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        if (vehiclePlan == null) {
            return failure("This vehicle has no active wash club plan.");
        }
        JSONArray services = new JSONArray();
        JSONArray all = memberClub().getJSONArray("services");
        for (int i = 0; i < all.length(); i++) {
            JSONObject service = all.getJSONObject(i);
            if (service.getString("appId").equals(user.getString("appId")) && service.getString("locationId").equals(call.param("locationid"))
                    && contains(service.getJSONArray("planIds"), vehiclePlan.getString("planId"))) {
                services.put(service);
            }
        }
        return ok().put("services", services);
    }

    /**
     * Whether the program chosen at one car wash can be had at the location the member has just
     * checked in at, and how it is started there. Extras are not sold through the club here: the
     * ones sent come back unchanged.
     */
    @ReplacementServer.Route("/ws/mobile/processcarwashmenulocationchangeextras.php")
    public JSONObject processCarWashMenuLocationChangeExtras(ReplacementServer.Call call) throws Exception {
        JSONObject answer = ok().put("priceAdjustment", false).put("extras", call.param("extras")).put("activationMethod", "").put("posType", "");
        JSONObject location = find(data().getJSONArray("locations"), "locationId", call.param("locationid"));
        if (location == null || !location.getString("appId").equals(call.param("appid"))) {
            return answer.put("error", true).put("canProceed", false).put("responseMessage", "Unknown car wash.");
        }
        JSONObject service = service(location.getString("locationId"), call.param("programid"));
        if (service != null) {
            return answer.put("canProceed", true).put("responseMessage", service.getString("programName") + " is ready at " + location.getString("locationName") + ".")
                    .put("activationMethod", service.getString("activationMethod")).put("posType", service.getString("posType"));
        }
        return answer.put("canProceed", false).put("responseMessage", "This wash is not offered at " + location.getString("locationName") + ". Please choose one of its services.");
    }

    /**
     * A new code for one member wash of the vehicle's plan, counted against the washes the plan
     * allows in the month of the device's date. A bay that reports its washes (exacta) gives a
     * transaction to follow.
     */
    @ReplacementServer.Route("/ws/mobile/getcarwashcodemember.php")
    public JSONObject getCarWashCodeMember(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        String refusal = washRefusal(user, call);
        if (refusal != null) {
            return failure(refusal);
        }
        boolean lastWash = washesLeft(user, call) == 1;
        WashArea washArea = server.area(WashArea.class);
        JSONObject wash = memberWash(user, call);
        String transactionId = service(call.param("locationid"), call.param("programid")).getString("posType").equals("exacta")
                ? washArea.newTransaction("member", user, call).getString("id") : "";
        return ok().put("washCode", wash.getString("code")).put("barcodeValue", wash.getString("barcodeValue"))
                .put("transactionId", transactionId).put("limitReached", lastWash ? "Y" : "N");
    }

    /** Why the vehicle's plan can't have the program at the location: no active plan on the vehicle, or a service it doesn't include; else null. */
    String planRefusal(JSONObject user, ReplacementServer.Call call) throws Exception {
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        if (vehiclePlan == null || !vehiclePlan.getString("planId").equals(call.param("planid"))) {
            return "This vehicle has no active wash club plan.";
        }
        JSONObject service = service(call.param("locationid"), call.param("programid"));
        if (service == null || !service.getString("appId").equals(user.getString("appId")) || !contains(service.getJSONArray("planIds"), vehiclePlan.getString("planId"))) {
            return "Your plan does not include this service at this car wash.";
        }
        return null;
    }

    /** Why the vehicle can't have a wash of the program now: planRefusal, or the plan's washes of the month used up; else null. */
    String washRefusal(JSONObject user, ReplacementServer.Call call) throws Exception {
        String refusal = planRefusal(user, call);
        return refusal == null && washesLeft(user, call) <= 0 ? "Your plan's washes for this month are used up." : refusal;
    }

    /** The washes the vehicle's plan has left in the month of the device's date. */
    private int washesLeft(JSONObject user, ReplacementServer.Call call) throws Exception {
        String localDate = call.param("localtime");
        if (!localDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new ReplacementServer.Refusal(400, "localtime must be a date (yyyy-MM-dd).");
        }
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        int left = plan(user.getString("appId"), vehiclePlan.getString("planId")).getInt("washesPerMonth");
        JSONArray washes = list("washes");
        for (int i = 0; i < washes.length(); i++) {
            JSONObject wash = washes.getJSONObject(i);
            if (wash.optString("vehiclePlanId").equals(vehiclePlan.getString("vehiclePlanId")) && wash.optString("localDate").startsWith(localDate.substring(0, 7))) {
                left--;
            }
        }
        return left;
    }

    /** Records a wash of the program for the vehicle's plan (one that washRefusal allows) and returns it. */
    JSONObject memberWash(JSONObject user, ReplacementServer.Call call) throws Exception {
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        JSONObject service = service(call.param("locationid"), call.param("programid"));
        return server.area(WashArea.class).newWash("member", user, call, service.getString("programId"), service.getString("programName"), "0.00")
                .put("vehiclePlanId", vehiclePlan.getString("vehiclePlanId")).put("vehicleId", vehiclePlan.getString("vehicleId"))
                .put("planId", vehiclePlan.getString("planId")).put("serviceId", service.getString("serviceId")).put("localDate", call.param("localtime"));
    }

    /** One of the member's vehicles. */
    @ReplacementServer.Route("/ws/mobile/getvehicledetails.php")
    public JSONObject getVehicleDetails(ReplacementServer.Call call) throws Exception {
        JSONObject vehicle = find(vehiclePlans(call.requireUser()), "vehicleId", call.param("id"));
        if (vehicle == null) {
            throw new ReplacementServer.Refusal(404, "Unknown vehicle.");
        }
        JSONObject details = ok();
        for (String key : new String[] {"vehicleId", "make", "model", "color", "licensePlateNumber", "licensePlateStateCode"}) {
            details.put(key, vehicle.getString(key));
        }
        return details;
    }

    /** The plans on offer at the location. */
    @ReplacementServer.Route("/ws/mobile/getcarwashmemberplans.php")
    public JSONArray getCarWashMemberPlans(ReplacementServer.Call call) throws Exception {
        JSONArray plans = new JSONArray();
        JSONArray all = memberClub().getJSONArray("plans");
        for (int i = 0; i < all.length(); i++) {
            JSONObject plan = all.getJSONObject(i);
            if (plan.getString("appId").equals(call.param("appid")) && contains(plan.getJSONArray("locationIds"), call.param("locationid"))) {
                plans.put(plan);
            }
        }
        return plans;
    }

    /** The sales tax on the plan at the rate of the billing ZIP code, which is kept for the subscription. */
    @ReplacementServer.Route("/ws/mobile/processbillingzipcode.php")
    public JSONObject processBillingZipCode(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject plan = plan(user.getString("appId"), call.param("planid"));
        if (!call.param("zipcode").matches("\\d{5}") || plan == null) {
            return failure("Please enter the 5 digit ZIP code of your card's billing address.");
        }
        user.put("billingZipCode", call.param("zipcode"));
        return ok().put("salesTaxAmount", PaymentArea.money(salesTax(plan, call.param("zipcode")))).put("salesTaxRate", taxRate(call.param("zipcode")))
                .put("stripeSubscriptionPlanIdSalesTax", plan.getString("planId") + "-TAX-" + call.param("zipcode"));
    }

    /**
     * Charges the card (a new card's token or a saved card) the first month of the new plan with
     * its sales tax, and records the paid subscription; the vehicle's plan changes when the app
     * then updates it (updatevehicleplan).
     */
    @ReplacementServer.Route("/ws/mobile/stripesubscribecustomerupdate.php")
    public JSONObject stripeSubscribeCustomerUpdate(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        JSONObject plan = plan(user.getString("appId"), call.param("planid"));
        if (vehiclePlan == null || plan == null || !contains(plan.getJSONArray("locationIds"), call.param("locationid"))) {
            return failure("This plan can't be chosen for this vehicle here.");
        }
        String zipCode = user.optString("billingZipCode");
        if (plan.getString("applySalesTax").equals("Y") && zipCode.isEmpty()) {
            return failure("Please enter the ZIP code of your card's billing address.");
        }
        double amount = plan.getDouble("planMonthlyPrice") + salesTax(plan, zipCode);
        JSONObject charge = server.area(PaymentArea.class).charge(user, call.param("source"), amount, plan.getString("planName"));
        if (charge == null) {
            return failure("Your card was declined. Please use another card.");
        }
        String subscriptionId = "sub_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
        memberClub().getJSONArray("subscriptions").put(new JSONObject().put("stripeSubscriptionId", subscriptionId).put("email", user.getString("email"))
                .put("vehiclePlanId", vehiclePlan.getString("vehiclePlanId")).put("planId", plan.getString("planId")).put("locationId", call.param("locationid"))
                .put("amount", PaymentArea.money(amount)).put("stripeChargeId", charge.getString("stripeChargeId")).put("applied", false));
        return ok().put("stripeSubscriptionId", subscriptionId);
    }

    /** The order details of a paid subscription. */
    @ReplacementServer.Route("/ws/mobile/savesubscriptiondetailsupdate.php")
    public JSONObject saveSubscriptionDetailsUpdate(ReplacementServer.Call call) throws Exception {
        JSONObject subscription = subscription(call.requireUser(), "stripeSubscriptionId", call.param("stripesubscriptionid"));
        if (subscription == null) {
            return failure("Unknown subscription.");
        }
        for (String key : new String[] {"orderid", "discount", "salestaxrate", "salestaxamount", "billingzipcode"}) {
            subscription.put(key, call.param(key));
        }
        return ok();
    }

    /** Moves the vehicle to the plan it has a paid subscription for. */
    @ReplacementServer.Route("/ws/mobile/updatevehicleplan.php")
    public JSONObject updateVehiclePlan(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        JSONObject subscription = subscription(user, "vehiclePlanId", call.param("vehicleplanid"));
        if (vehiclePlan == null || subscription == null || !subscription.getString("planId").equals(call.param("planid"))) {
            return failure("This plan change has not been paid.");
        }
        subscription.put("applied", true);
        vehiclePlan.put("planId", subscription.getString("planId")).put("planLocationId", subscription.getString("locationId"));
        return ok();
    }

    /** Ends the vehicle's plan. */
    @ReplacementServer.Route("/ws/mobile/cancelvehicleplan.php")
    public JSONObject cancelVehiclePlan(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        if (!user.getString("email").equalsIgnoreCase(call.param("email")) || vehiclePlan == null
                || !vehiclePlan.getString("planId").equals(call.param("planid")) || !vehiclePlan.getString("vehicleId").equals(call.param("vehicleid"))) {
            return failure("This vehicle has no active wash club plan on this account.");
        }
        vehiclePlan.put("status", "cancelled").put("cancelledAt", System.currentTimeMillis());
        return ok();
    }

    /**
     * Links the membership of an RFID window tag, found by its number and the last four digits of
     * the card it is billed to, to the user of the e-mail address (the call carries no token).
     */
    @ReplacementServer.Route("/ws/drb/sitewatchfindplan.php")
    public JSONObject siteWatchFindPlan(ReplacementServer.Call call) throws Exception {
        JSONObject user = server.area(AccountArea.class).user(call.param("appid"), call.param("email"));
        JSONArray tags = memberClub().getJSONArray("rfidTags");
        for (int i = 0; user != null && i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            if (tag.getString("appId").equals(user.getString("appId")) && tag.getString("tagId").equalsIgnoreCase(call.param("tagid"))
                    && tag.getString("last4").equals(call.param("last4"))) {
                if (tag.getString("linkedEmail").isEmpty()) {
                    tag.put("linkedEmail", user.getString("email").toLowerCase());
                    vehiclePlans(user).put(copy(tag.getJSONObject("vehiclePlan")));
                }
                return tag.getString("linkedEmail").equalsIgnoreCase(user.getString("email")) ? ok() : failure("This membership is already linked to another account.");
            }
        }
        return failure("We could not find a membership with this tag number and card.");
    }

    private JSONObject memberClub() throws Exception {
        return data().getJSONObject("memberClub");
    }

    /** The user's vehicle plans, kept per brand and e-mail (made empty when missing). */
    JSONArray vehiclePlans(JSONObject user) throws Exception {
        JSONObject members = memberClub().getJSONObject("members");
        if (!members.has(user.getString("appId"))) {
            members.put(user.getString("appId"), new JSONObject());
        }
        JSONObject brand = members.getJSONObject(user.getString("appId"));
        String email = user.getString("email").toLowerCase();
        if (!brand.has(email)) {
            brand.put(email, new JSONArray());
        }
        return brand.getJSONArray(email);
    }

    JSONObject activeVehiclePlan(JSONObject user, String vehiclePlanId) throws Exception {
        JSONObject vehiclePlan = find(vehiclePlans(user), "vehiclePlanId", vehiclePlanId);
        return vehiclePlan != null && vehiclePlan.getString("status").equals("active") ? vehiclePlan : null;
    }

    JSONObject plan(String appId, String planId) throws Exception {
        JSONObject plan = find(memberClub().getJSONArray("plans"), "planId", planId);
        return plan != null && plan.getString("appId").equals(appId) ? plan : null;
    }

    /** The service of that program at the location (a program has a service at each location offering it). */
    JSONObject service(String locationId, String programId) throws Exception {
        JSONArray all = memberClub().getJSONArray("services");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("locationId").equals(locationId) && all.getJSONObject(i).getString("programId").equals(programId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user's subscription whose key has the value, or null. */
    private JSONObject subscription(JSONObject user, String key, String value) throws Exception {
        JSONArray subscriptions = memberClub().getJSONArray("subscriptions");
        for (int i = subscriptions.length() - 1; i >= 0; i--) {
            JSONObject subscription = subscriptions.getJSONObject(i);
            if (subscription.getString(key).equals(value) && subscription.getString("email").equals(user.getString("email"))) {
                return subscription;
            }
        }
        return null;
    }

    private String taxRate(String zipCode) throws Exception {
        return memberClub().getJSONObject("salesTaxRates").optString(zipCode, "0");
    }

    private double salesTax(JSONObject plan, String zipCode) throws Exception {
        return plan.getString("applySalesTax").equals("Y") ? Math.round(plan.getDouble("planMonthlyPrice") * Double.parseDouble(taxRate(zipCode)) * 100) / 100.0 : 0;
    }

}
