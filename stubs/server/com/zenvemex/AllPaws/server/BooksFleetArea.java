/*
 * Part of the replacement server (see ReplacementServer): the car wash memberships ("memberships"),
 * the users' wash books ("washBooks") and the fleet accounts ("fleetCompanies": each company's
 * drivers, programs and account), the wash codes each of them gives and the usage history of
 * every wash the user was given ("washes").
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class BooksFleetArea extends Area {

    BooksFleetArea(ReplacementServer server) {
        super(server);
    }

    /** A membership wash code. The app sends no access token here: the member is named by the query. */
    @ReplacementServer.Route("/ws/mobile/getcarwashcode.php")
    public JSONObject getCarWashCode(ReplacementServer.Call call) throws Exception {
        JSONObject user = server.area(AccountArea.class).user(call.param("appid"), call.param("email"));
        List<JSONObject> memberships = user == null ? new ArrayList<JSONObject>() : entriesOf("memberships", user);
        if (memberships.isEmpty()) {
            return failure("You don't have an active membership at this car wash.");
        }
        JSONObject membership = memberships.get(0);
        return code(server.area(WashArea.class).newWash("membership", user, call, membership.getString("programId"), membership.getString("programName"), ""));
    }

    /** Every wash of the user's wash books, the used ones with the time they were used. */
    @ReplacementServer.Route("/ws/mobile/getuserwashbookwashes.php")
    public JSONArray getUserWashBookWashes(ReplacementServer.Call call) throws Exception {
        JSONArray answer = new JSONArray();
        for (JSONObject book : entriesOf("washBooks", call.requireUser())) {
            JSONArray washes = book.getJSONArray("washes");
            for (int i = 0; i < washes.length(); i++) {
                JSONObject wash = washes.getJSONObject(i);
                if (!wash.isNull("redeemedAt")) {
                    continue; // a used wash leaves the list
                }
                answer.put(new JSONObject().put("washId", wash.getString("washId")).put("washBookId", book.getString("washBookId"))
                        .put("washBookItemName", book.getString("washBookItemName")).put("washIndex", wash.getInt("washIndex"))
                        .put("totalWashes", washes.length()).put("redeemed", wash.isNull("redeemedAt") ? "N" : "Y")
                        .put("redeemedDateTimeUTC", wash.get("redeemedAt")).put("orderReferenceId", book.getString("orderReferenceId"))
                        .put("purchaseDateTimeUTC", book.getLong("purchasedAt")));
            }
        }
        return answer;
    }

    /** Uses that wash of the user's wash book, once, for a code of the book's program. */
    @ReplacementServer.Route("/ws/mobile/getcarwashcodewashbook.php")
    public JSONObject getCarWashCodeWashBook(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        for (JSONObject book : entriesOf("washBooks", user)) {
            JSONObject wash = find(book.getJSONArray("washes"), "washId", call.param("washid"));
            if (wash != null && !wash.isNull("redeemedAt")) {
                return failure("This wash of your wash book has already been used.");
            }
            if (wash != null) {
                wash.put("redeemedAt", System.currentTimeMillis());
                return code(server.area(WashArea.class).newWash("book", user, call, book.getString("programId"), book.getString("programName"), ""));
            }
        }
        return failure("This wash is not in your wash books.");
    }

    /**
     * A fleet wash code for one of the company's programs. With a pre-authorized amount the wash
     * bay's transaction is charged to the company once the bay reports its total; without one the
     * program's price is charged at once.
     */
    @ReplacementServer.Route("/ws/mobile/getcarwashcodefleet.php")
    public JSONObject getCarWashCodeFleet(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONObject company = company(user);
        if (company == null) {
            return failure("Your account is not part of a fleet account.");
        }
        JSONObject program = find(company.getJSONArray("programs"), "programId", call.param("programid"));
        if (program == null || !program.getString("activation").equals("code")) {
            return failure("This program is not part of your fleet account.");
        }
        JSONObject wash = server.area(WashArea.class).newWash("fleet", user, call, program.getString("programId"), program.getString("programName"), "");
        String transactionId = "";
        if (call.param("preauthamount").isEmpty()) {
            charge(company, user.getString("email"), program.getDouble("price"), transactionId);
        } else {
            JSONObject transaction = server.area(WashArea.class).newTransaction("fleet", user, call).put("companyId", company.getString("companyId"))
                    .put("programId", program.getString("programId")).put("preAuthorizationAmount", PaymentArea.money(Double.parseDouble(call.param("preauthamount"))));
            transactionId = transaction.getString("id");
        }
        return code(wash).put("transactionId", transactionId);
    }

    /** The bay has reported a fleet wash finished: its total, at most the pre-authorized amount, goes on the company's account. */
    @Override
    void transactionCompleted(JSONObject transaction) throws Exception {
        if (!transaction.getString("kind").equals("fleet")) {
            return;
        }
        JSONObject company = find(list("fleetCompanies"), "companyId", transaction.getString("companyId"));
        double total = Math.min(find(company.getJSONArray("programs"), "programId", transaction.getString("programId")).getDouble("price"),
                transaction.getDouble("preAuthorizationAmount"));
        transaction.put("totalAmount", PaymentArea.money(total));
        charge(company, transaction.getString("email"), total, transaction.getString("id"));
    }

    /** Every wash the user was given, newest first, with the source the history names it by. */
    @ReplacementServer.Route("/ws/mobile/getcarwashusage.php")
    public JSONArray getCarWashUsage(ReplacementServer.Call call) throws Exception {
        JSONObject user = call.requireUser();
        JSONArray washes = list("washes");
        JSONArray answer = new JSONArray();
        // Washes are appended as they are given, so the array runs from oldest to newest.
        for (int i = washes.length() - 1; i >= 0; i--) {
            JSONObject wash = washes.getJSONObject(i);
            if (wash.getString("appId").equals(user.getString("appId")) && wash.getString("email").equalsIgnoreCase(user.getString("email"))) {
                String kind = wash.getString("kind");
                String source = kind.equals("fleet") ? "FLEET" : kind.startsWith("member") ? "MEMBER" : kind.equals("book") ? "WASHBOOK" : "PURCHASE";
                JSONObject location = find(data().getJSONArray("locations"), "locationId", wash.optString("locationId"));
                answer.put(new JSONObject().put("programName", wash.getString("programName")).put("source", source)
                        .put("locationName", location == null ? "" : location.getString("locationName"))
                        .put("price", source.equals("PURCHASE") ? wash.optString("amount") : "").put("createDateTimeUTC", wash.getLong("createdAt")));
            }
        }
        return answer;
    }

    /** A member's membership, the user's wash books and a driver's fleet account and programs. */
    @Override
    void personalize(JSONObject appContent, JSONObject user, ReplacementServer.Call call) throws Exception {
        if (user == null) {
            return;
        }
        List<JSONObject> memberships = entriesOf("memberships", user);
        if (!memberships.isEmpty()) {
            appContent.getJSONObject("carwashmembership").put("purchased", "Y").put("membership", memberships.get(0));
        }
        appContent.getJSONObject("carwashbooks").put("washBooks", new JSONArray(entriesOf("washBooks", user)));
        JSONObject company = company(user);
        if (company != null) {
            appContent.getJSONObject("carwashfleet").put("companyName", company.getString("companyName")).put("programs", company.getJSONArray("programs"));
        }
    }

    /** The entries of that data list that belong to the user. */
    private List<JSONObject> entriesOf(String key, JSONObject user) throws Exception {
        List<JSONObject> entries = new ArrayList<JSONObject>();
        JSONArray all = list(key);
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.getString("appId").equals(user.getString("appId")) && entry.getString("email").equalsIgnoreCase(user.getString("email"))) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /** The fleet company the user drives for, or null. */
    private JSONObject company(JSONObject user) throws Exception {
        JSONArray companies = list("fleetCompanies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            JSONArray drivers = company.getJSONArray("drivers");
            for (int j = 0; j < drivers.length(); j++) {
                if (company.getString("appId").equals(user.getString("appId")) && drivers.getString(j).equalsIgnoreCase(user.getString("email"))) {
                    return company;
                }
            }
        }
        return null;
    }

    private void charge(JSONObject company, String email, double amount, String transactionId) throws Exception {
        company.put("balanceDue", PaymentArea.money(company.getDouble("balanceDue") + amount));
        company.getJSONArray("charges").put(new JSONObject().put("email", email).put("amount", PaymentArea.money(amount))
                .put("transactionId", transactionId).put("time", System.currentTimeMillis()));
    }

    private static JSONObject code(JSONObject wash) throws Exception {
        return ok().put("washCode", wash.getString("code")).put("barcodeValue", wash.getString("barcodeValue"));
    }

}
