/*
 * Part of the replacement server (see ReplacementServer): the wash bays a customer starts by
 * scanning their QR code ("washBays", keyed by the QR code id: the bay's location, name, type and
 * POS type) and the POS type of a location's program. The bays are devices that can't be had
 * here. The IoT device, Mobile POS, WashDDI and Quest systems start their bay at once; an Exacta
 * or Unitec bay is triggered, and its transaction (which carries the bay's "qrCodeId") reports
 * the wash started once washBay.washSeconds have passed. A purchase's activation is stored with
 * its order, so that an order starts one wash only.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONObject;

import java.util.Iterator;

class BayArea extends Area {

    /** The POS type each activation path serves; the IoT device path serves every other type. */
    private static final String[][] PATHS = {{"/ws/tunneldevice/", "mobilepos"}, {"/ws/washddi/", "washddi"}, {"/ws/quest/", "quest"},
            {"/ws/exacta/", "exacta"}, {"/ws/unitec/", "unitec"}};

    BayArea(ReplacementServer server) {
        super(server);
    }

    /** The bay of that QR code id, or null. */
    JSONObject bay(String qrCodeId) throws Exception {
        return data().getJSONObject("washBays").optJSONObject(qrCodeId);
    }

    /** Why the call can't start the bay: an unknown code, a bay at another location or one the called path's POS doesn't run; else null. */
    String refusal(JSONObject bay, ReplacementServer.Call call) throws Exception {
        if (bay == null) {
            return "This QR code is not one of our wash bays. Please scan the QR code on the wash bay.";
        }
        if (!bay.getString("locationId").equals(call.param("locationid"))) {
            return "This wash bay is at another car wash. Please check in at the car wash you are at.";
        }
        String served = "";
        boolean named = false;
        for (String[] path : PATHS) {
            served = call.path.startsWith(path[0]) ? path[1] : served;
            named |= path[1].equals(bay.getString("posType"));
        }
        if (served.isEmpty() ? named : !served.equals(bay.getString("posType"))) {
            return "This wash bay can't be started from the app. Please ask an attendant.";
        }
        return null;
    }

    /** Triggers the bay: a transaction of that kind whose status tells when the wash has started. */
    JSONObject trigger(String kind, JSONObject user, ReplacementServer.Call call, JSONObject bay) throws Exception {
        return server.area(WashArea.class).newTransaction(kind, user, call).put("qrCodeId", call.param("qrcodeid"))
                .put("washActivationSuccess", "N").put("responseMessage", "Waiting for " + bay.getString("bayName") + " to start your wash...");
    }

    @Override
    void transactionCompleted(JSONObject transaction) throws Exception {
        JSONObject bay = bay(transaction.optString("qrCodeId"));
        if (bay != null) {
            transaction.put("washActivationSuccess", "Y").put("responseMessage", started(bay));
        }
    }

    static String started(JSONObject bay) throws Exception {
        return "Your wash has started in " + bay.getString("bayName") + ". Enjoy!";
    }

    /** The status of a triggered bay's transaction, as its bay reports it. */
    @ReplacementServer.Route({"/ws/exacta/getwashbaytriggertransactionstatus.php", "/ws/unitec/gettransactionstatus.php"})
    public JSONObject getWashBayTriggerTransactionStatus(ReplacementServer.Call call) throws Exception {
        JSONObject transaction = server.area(WashArea.class).transaction(call.param("id"));
        if (transaction == null) {
            return new JSONObject().put("error", true).put("transactionComplete", "Y").put("washActivationSuccess", "N")
                    .put("responseMessage", "We could not find this wash. Please contact us.");
        }
        return ok().put("transactionComplete", transaction.getString("status").equals("complete") ? "Y" : "N")
                .put("washActivationSuccess", transaction.optString("washActivationSuccess", "N")).put("responseMessage", transaction.optString("responseMessage"));
    }

    /** The POS type that runs the program at the location, else that of the location's first bay. */
    @ReplacementServer.Route("/ws/mobile/getcarwashpostype.php")
    public JSONObject getCarWashPosType(ReplacementServer.Call call) throws Exception {
        JSONObject program = server.area(ServicesArea.class).program(call.param("locationid"), call.param("programid"));
        if (program != null) {
            return ok().put("posType", program.getString("posType"));
        }
        JSONObject bays = data().getJSONObject("washBays");
        for (Iterator<String> ids = bays.keys(); ids.hasNext(); ) {
            JSONObject bay = bays.getJSONObject(ids.next());
            if (bay.getString("locationId").equals(call.param("locationid"))) {
                return ok().put("posType", bay.getString("posType"));
            }
        }
        throw new ReplacementServer.Refusal(404, "There is no wash bay at this car wash.");
    }

    /** Starts the bay at once for the paid order. */
    @ReplacementServer.Route({"/ws/iotdevice/automaticwashactivation/processrequestpurchase.php", "/ws/tunneldevice/processrequestpurchase.php",
            "/ws/washddi/automaticwashactivation/processrequestpurchase.php", "/ws/quest/automaticwashactivation/processrequestpurchase.php"})
    public JSONObject processRequestPurchase(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject bay = bay(call.param("qrcodeid"));
        String refusal = activate(bay, user, call);
        return refusal != null ? activationFailure(refusal) : ok().put("responseMessage", started(bay));
    }

    /** Triggers the bay for the paid order; the app then follows the transaction. */
    @ReplacementServer.Route({"/ws/exacta/washbaytriggerpurchase.php", "/ws/unitec/washbaytriggerpurchase.php"})
    public JSONObject washBayTriggerPurchase(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject bay = bay(call.param("qrcodeid"));
        String refusal = activate(bay, user, call);
        if (refusal != null) {
            return activationFailure(refusal);
        }
        JSONObject transaction = trigger("purchase", user, call, bay).put("orderId", call.param("orderid"));
        return ok().put("responseMessage", transaction.getString("responseMessage")).put("transactionId", transaction.getString("id"));
    }

    static JSONObject activationFailure(String message) throws Exception {
        return new JSONObject().put("error", true).put("responseMessage", message);
    }

    /** Stores the bay's activation with the user's order of the program and records its wash; else why not. */
    private String activate(JSONObject bay, JSONObject user, ReplacementServer.Call call) throws Exception {
        String refusal = refusal(bay, call);
        JSONObject order = find(list("orders"), "orderid", call.param("orderid"));
        if (refusal == null && (order == null || !order.getString("email").equals(user.getString("email")) || !order.getString("programid").equals(call.param("programid")))) {
            refusal = "We could not find your order " + call.param("orderid") + ". Please contact us.";
        }
        if (refusal == null && order.has("washCode")) {
            refusal = "This order has already been used for a wash.";
        }
        if (refusal == null) {
            server.area(ServicesArea.class).orderWash(order, user, call);
            order.put("activation", new JSONObject().put("qrCodeId", call.param("qrcodeid")).put("bayName", bay.getString("bayName"))
                    .put("startedAt", System.currentTimeMillis()));
        }
        return refusal;
    }

}
