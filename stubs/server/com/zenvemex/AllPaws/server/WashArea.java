/*
 * Part of the replacement server (see ReplacementServer): the wash codes every kind of wash is
 * given (each recorded in "washes"), the wash bay transactions the app polls, the light show and
 * the barcode and QR code images. The wash bays are devices that can't be had here: a bay
 * reports a transaction complete once "washBay.washSeconds" have passed since it started.
 */
package com.zenvemex.AllPaws.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

class WashArea extends Area {

    private final SecureRandom random = new SecureRandom();

    WashArea(ReplacementServer server) {
        super(server);
    }

    /**
     * Records a wash of the given kind ("purchase", "member", "membership", "book", "fleet") for
     * the user at the location with a new code, and returns the record (code, barcodeValue).
     */
    JSONObject newWash(String kind, JSONObject user, ReplacementServer.Call call, String programId, String programName, String amount) throws Exception {
        String code;
        do {
            code = String.valueOf(100000 + random.nextInt(900000));
        } while (find(list("washes"), "code", code) != null);
        JSONObject wash = new JSONObject().put("code", code).put("barcodeValue", code).put("kind", kind)
                .put("email", user.getString("email")).put("appId", user.getString("appId")).put("locationId", call.param("locationid"))
                .put("programId", programId).put("programName", programName).put("amount", amount)
                .put("createdAt", System.currentTimeMillis());
        list("washes").put(wash);
        return wash;
    }

    /** Starts a wash bay transaction of the given kind; the caller adds the amounts it reports. */
    JSONObject newTransaction(String kind, JSONObject user, ReplacementServer.Call call) throws Exception {
        long washMillis = (long) (data().getJSONObject("washBay").getDouble("washSeconds") * 1000);
        JSONObject transaction = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", kind)
                .put("email", user.getString("email")).put("appId", user.getString("appId")).put("locationId", call.param("locationid"))
                .put("status", "pending").put("readyAt", System.currentTimeMillis() + washMillis);
        list("transactions").put(transaction);
        return transaction;
    }

    /**
     * The transaction of that id as its bay reports it; when the bay has finished, the areas
     * settle it (e.g. charge the account) once, and its amounts are given.
     */
    JSONObject transaction(String id) throws Exception {
        JSONObject transaction = find(list("transactions"), "id", id);
        if (transaction != null && transaction.getString("status").equals("pending") && System.currentTimeMillis() >= transaction.getLong("readyAt")) {
            transaction.put("status", "complete");
            for (Area area : server.areas()) {
                area.transactionCompleted(transaction);
            }
        }
        return transaction;
    }

    @ReplacementServer.Route("/ws/exacta/gettransactionstatus.php")
    public JSONObject getTransactionStatus(ReplacementServer.Call call) throws Exception {
        JSONObject transaction = transaction(call.param("id"));
        if (transaction == null) {
            return new JSONObject().put("error", true).put("transactionComplete", "N").put("responseMessage", "Unknown transaction.");
        }
        JSONObject answer = copy(transaction).put("error", false);
        answer.put("transactionComplete", transaction.getString("status").equals("complete") ? "Y" : "N");
        return answer;
    }

    @ReplacementServer.Route("/ws/mobile/activatelightshow.php")
    public JSONObject activateLightShow(ReplacementServer.Call call) throws Exception {
        list("lightShows").put(new JSONObject().put("email", call.param("email")).put("orderId", call.param("orderid"))
                .put("lightShowId", call.param("lightshowid")));
        return ok();
    }

    /** The code in "text" drawn as a barcode of "codetype" (code39 unless another is named). */
    @ReplacementServer.Route("/lib/barcode/barcode.php")
    public byte[] barcode(ReplacementServer.Call call) throws Exception {
        BarcodeFormat format = call.param("codetype").equalsIgnoreCase("code128") ? BarcodeFormat.CODE_128 : BarcodeFormat.CODE_39;
        return png(new MultiFormatWriter().encode(call.param("text"), format, 400, 100));
    }

    @ReplacementServer.Route("/lib/qrcode/getqrcode.php")
    public byte[] qrCode(ReplacementServer.Call call) throws Exception {
        return png(new MultiFormatWriter().encode(call.param("code"), BarcodeFormat.QR_CODE, 240, 240));
    }

    private static byte[] png(BitMatrix matrix) throws Exception {
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0x000000 : 0xFFFFFF;
            }
        }
        return Png.encode(matrix.getWidth(), matrix.getHeight(), pixels);
    }

}
