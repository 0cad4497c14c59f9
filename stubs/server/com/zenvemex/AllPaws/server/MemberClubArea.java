/*
 * Part of the replacement server (see ReplacementServer): the wash club. Its data lie under
 * "memberClub": the plans of each brand, the services each location offers and the plans that
 * include them, and per brand and member e-mail the member's vehicles, each with its plan (a
 * "vehicle plan"). A member wash is given a code from the wash area, counted against the plan's
 * washes per month.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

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
        appContent.getJSONObject("carwashmembership").put("purchased", purchased ? "Y" : "N").put("vehiclePlans", vehiclePlans);
    }

    /** The services the vehicle's plan includes at the location. */
    @ReplacementServer.Route("/ws/mobile/getcarwashmemberservices.php")
    public JSONObject getCarWashMemberServices(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        if (vehiclePlan == null) {
            return noPlan();
        }
        JSONArray services = new JSONArray();
        JSONArray all = memberClub().getJSONArray("services");
        for (int i = 0; i < all.length(); i++) {
            JSONObject service = all.getJSONObject(i);
            if (service.getString("appId").equals(user.getString("appId")) && service.getString("locationId").equals(call.param("locationid"))
                    && included(service, vehiclePlan.getString("planId"))) {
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
        JSONObject vehiclePlan = activeVehiclePlan(user, call.param("vehicleplanid"));
        if (vehiclePlan == null || !vehiclePlan.getString("planId").equals(call.param("planid"))) {
            return noPlan();
        }
        JSONObject service = service(call.param("locationid"), call.param("programid"));
        if (service == null || !service.getString("appId").equals(user.getString("appId")) || !included(service, vehiclePlan.getString("planId"))) {
            return new JSONObject().put("error", true).put("errorMessage", "Your plan does not include this service at this car wash.");
        }
        String localDate = call.param("localtime");
        if (!localDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new ReplacementServer.Refusal(400, "localtime must be a date (yyyy-MM-dd).");
        }
        int limit = plan(user.getString("appId"), vehiclePlan.getString("planId")).getInt("washesPerMonth");
        int used = 0;
        JSONArray washes = list("washes");
        for (int i = 0; i < washes.length(); i++) {
            JSONObject wash = washes.getJSONObject(i);
            if (wash.optString("vehiclePlanId").equals(vehiclePlan.getString("vehiclePlanId")) && wash.optString("localDate").startsWith(localDate.substring(0, 7))) {
                used++;
            }
        }
        if (used >= limit) {
            return new JSONObject().put("error", true).put("errorMessage", "Your plan's washes for this month are used up.");
        }
        WashArea washArea = server.area(WashArea.class);
        JSONObject wash = washArea.newWash("member", user, call, service.getString("programId"), service.getString("programName"), "0.00")
                .put("vehiclePlanId", vehiclePlan.getString("vehiclePlanId")).put("vehicleId", vehiclePlan.getString("vehicleId"))
                .put("planId", vehiclePlan.getString("planId")).put("serviceId", service.getString("serviceId")).put("localDate", localDate);
        String transactionId = service.getString("posType").equals("exacta") ? washArea.newTransaction("member", user, call).getString("id") : "";
        return ok().put("washCode", wash.getString("code")).put("barcodeValue", wash.getString("barcodeValue"))
                .put("transactionId", transactionId).put("limitReached", used + 1 >= limit ? "Y" : "N");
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
    private JSONObject service(String locationId, String programId) throws Exception {
        JSONArray all = memberClub().getJSONArray("services");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("locationId").equals(locationId) && all.getJSONObject(i).getString("programId").equals(programId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean included(JSONObject service, String planId) throws Exception {
        JSONArray planIds = service.getJSONArray("planIds");
        for (int i = 0; i < planIds.length(); i++) {
            if (planIds.getString(i).equals(planId)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject noPlan() throws Exception {
        return new JSONObject().put("error", true).put("errorMessage", "This vehicle has no active wash club plan.");
    }

}
