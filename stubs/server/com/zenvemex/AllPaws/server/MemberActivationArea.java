/*
 * Part of the replacement server (see ReplacementServer): what a wash club member starts with the
 * app at the car wash, each checked against the vehicle's plan (a service the plan includes at
 * that location, washes left this month) before the device is started. A wash bay scanned by its
 * QR code ("washBays", see BayArea) starts at once or, for Exacta and Unitec, is triggered and
 * reports its transaction; a timed bay runs the service's "timerMinutes" (each timer kept in
 * "memberTimers"); a Nayax machine ("nayaxMachines", keyed by its id: location, name and the
 * seconds it takes per step) is notified, and its transaction ("nayaxTransactions") moves on one
 * step each "stepSeconds" until the machine reports the sale ended. Bay washes and timers are
 * recorded as member washes; the machines are devices that can't be had here.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONObject;

import java.util.UUID;

class MemberActivationArea extends Area {

    /** The steps a Nayax machine reports for a member's vend, the last one ending it. */
    private static final String[] NAYAX_STEPS = {"NOTIFY_SENT", "AUTHORIZATION_RECEIVED", "SALE_END_NOTIFICATION_RECEIVED"};

    MemberActivationArea(ReplacementServer server) {
        super(server);
    }

    /** Starts the automatic bay at once for the member's wash. */
    @ReplacementServer.Route({"/ws/iotdevice/automaticwashactivation/processrequestmember.php", "/ws/tunneldevice/processrequestmember.php",
            "/ws/washddi/automaticwashactivation/processrequestmember.php", "/ws/quest/automaticwashactivation/processrequestmember.php"})
    public JSONObject processRequestMember(ReplacementServer.Call call) throws Exception {
        JSONObject bay = server.area(BayArea.class).bay(call.param("qrcodeid"));
        String refusal = activate(bay, call);
        return refusal != null ? BayArea.activationFailure(refusal) : ok().put("responseMessage", BayArea.started(bay));
    }

    /** Triggers the bay for the member's wash; the app then follows the transaction. */
    @ReplacementServer.Route({"/ws/exacta/washbaytriggermember.php", "/ws/unitec/washbaytriggermember.php"})
    public JSONObject washBayTriggerMember(ReplacementServer.Call call) throws Exception {
        BayArea bays = server.area(BayArea.class);
        JSONObject bay = bays.bay(call.param("qrcodeid"));
        String refusal = activate(bay, call);
        if (refusal != null) {
            return BayArea.activationFailure(refusal);
        }
        JSONObject transaction = bays.trigger("member", call.requireUser(), call, bay);
        return ok().put("responseMessage", transaction.getString("responseMessage")).put("transactionId", transaction.getString("id"));
    }

    /** Starts the timed bay for the minutes of the member's service; the timer's id is its transaction. */
    @ReplacementServer.Route("/ws/iotdevice/timeractivation/processrequestmember.php")
    public JSONObject timerActivationMember(ReplacementServer.Call call) throws Exception {
        JSONObject bay = server.area(BayArea.class).bay(call.param("qrcodeid"));
        String refusal = activate(bay, call);
        if (refusal != null) {
            return BayArea.activationFailure(refusal);
        }
        JSONObject user = call.requireUser();
        int minutes = server.area(MemberClubArea.class).service(call.param("locationid"), call.param("programid")).getInt("timerMinutes");
        long startedAt = System.currentTimeMillis();
        JSONObject timer = new JSONObject().put("transactionId", UUID.randomUUID().toString()).put("email", user.getString("email"))
                .put("qrCodeId", call.param("qrcodeid")).put("bayName", bay.getString("bayName")).put("vehiclePlanId", call.param("vehicleplanid"))
                .put("programId", call.param("programid")).put("startedAt", startedAt).put("endsAt", startedAt + minutes * 60000L);
        list("memberTimers").put(timer);
        return ok().put("transactionId", timer.getString("transactionId"))
                .put("responseMessage", bay.getString("bayName") + " is on: your " + minutes + " minutes have started.");
    }

    /** Why the member's wash can't start the bay (see BayArea.refusal and MemberClubArea.washRefusal); else records it and gives null. */
    private String activate(JSONObject bay, ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        MemberClubArea memberClub = server.area(MemberClubArea.class);
        String refusal = server.area(BayArea.class).refusal(bay, call);
        if (refusal == null) {
            refusal = memberClub.washRefusal(user, call);
        }
        if (refusal == null) {
            memberClub.memberWash(user, call).put("qrCodeId", call.param("qrcodeid")).put("bayName", bay.getString("bayName"));
        }
        return refusal;
    }

    /** Tells the Nayax machine at the member's car wash to vend the service of the vehicle's plan. */
    @ReplacementServer.Route("/ws/nayax/notifymember.php")
    public JSONObject notifyMember(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        String refusal = server.area(MemberClubArea.class).planRefusal(user, call);
        JSONObject machine = data().getJSONObject("nayaxMachines").optJSONObject(call.param("nayaxid"));
        if (refusal == null && (machine == null || !machine.getString("locationId").equals(call.param("locationid")))) {
            refusal = "We could not find this machine at this car wash. Please contact us.";
        }
        if (refusal != null) {
            return failure(refusal);
        }
        JSONObject transaction = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", user.getString("email"))
                .put("nayaxId", call.param("nayaxid")).put("programId", call.param("programid")).put("vehiclePlanId", call.param("vehicleplanid"))
                .put("notifiedAt", System.currentTimeMillis()).put("currentStep", NAYAX_STEPS[0]);
        list("nayaxTransactions").put(transaction);
        return ok().put("transactionId", transaction.getString("id"));
    }

    /** The step the machine has reported for the transaction. */
    @ReplacementServer.Route("/ws/nayax/gettransactionstatus.php")
    public JSONObject getNayaxTransactionStatus(ReplacementServer.Call call) throws Exception {
        JSONObject transaction = find(list("nayaxTransactions"), "id", call.param("id"));
        if (transaction == null) {
            throw new ReplacementServer.Refusal(404, "Unknown transaction.");
        }
        JSONObject machine = data().getJSONObject("nayaxMachines").getJSONObject(transaction.getString("nayaxId"));
        double stepMillis = machine.getDouble("stepSeconds") * 1000;
        long elapsed = System.currentTimeMillis() - transaction.getLong("notifiedAt");
        int step = stepMillis <= 0 ? NAYAX_STEPS.length - 1 : (int) Math.min(NAYAX_STEPS.length - 1, elapsed / stepMillis);
        transaction.put("currentStep", NAYAX_STEPS[step]);
        String name = machine.getString("machineName");
        String[] messages = {"Contacting " + name + "...", name + " is ready. Please select your item(s) on the machine.", "Thank you for using " + name + "."};
        return ok().put("currentStep", NAYAX_STEPS[step]).put("responseMessage", messages[step]);
    }

}
