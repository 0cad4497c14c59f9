/*
 * Part of the replacement server (see ReplacementServer): the base of the classes that hold its
 * endpoints, with the lookups they share.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Area {

    final ReplacementServer server;

    Area(ReplacementServer server) {
        this.server = server;
    }

    JSONObject data() {
        return server.data();
    }

    /** Adds this area's part of the app content for the signed-in user (null: signed out). */
    void personalize(JSONObject appContent, JSONObject user, ReplacementServer.Call call) throws Exception {
    }

    /** Settles a wash bay transaction of this area's kind that its bay has just reported complete. */
    void transactionCompleted(JSONObject transaction) throws Exception {
    }

    /** The first object of the array whose key has the value, or null. */
    static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The array under the key of the data, made empty when missing. */
    JSONArray list(String key) throws JSONException {
        if (data().optJSONArray(key) == null) {
            data().put(key, new JSONArray());
        }
        return data().getJSONArray(key);
    }

    static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    /** A refusal in the form most of the app's calls read: error true and its errorMessage. */
    static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("error", true).put("errorMessage", message);
    }

    /** Whether the array holds the string value. */
    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

}
