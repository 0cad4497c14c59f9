/*
 * Part of the replacement server (see ReplacementServer): the users of each brand, signing up
 * and in (which issues the access token later calls send) and the device's push setting.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountArea extends Area {

    AccountArea(ReplacementServer server) {
        super(server);
    }

    @ReplacementServer.Route("/ws/mobile/signin.php")
    public JSONObject signIn(ReplacementServer.Call call) throws Exception {
        JSONObject user = user(call.param("appid"), call.param("email"));
        if (user == null || !user.getString("password").equals(call.param("password"))) {
            return new JSONObject().put("error", true).put("message", "The e-mail address or password is incorrect.");
        }
        return signedIn(user);
    }

    @ReplacementServer.Route("/ws/mobile/signup.php")
    public JSONObject signUp(ReplacementServer.Call call) throws Exception {
        String email = call.param("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new JSONObject().put("error", true).put("message", "Please enter a valid e-mail address.");
        }
        if (call.param("password").length() < 6) {
            return new JSONObject().put("error", true).put("message", "Please choose a password of at least 6 characters.");
        }
        if (call.param("firstname").isEmpty()) {
            return new JSONObject().put("error", true).put("message", "Please enter your first name.");
        }
        if (user(call.param("appid"), email) != null) {
            return new JSONObject().put("error", true).put("message", "An account already exists for this e-mail address.");
        }
        JSONObject user = new JSONObject().put("appId", call.param("appid")).put("email", email)
                .put("password", call.param("password")).put("firstName", call.param("firstname"))
                .put("phoneNumber", call.param("phonenumber"));
        list("users").put(user);
        return signedIn(user);
    }

    /** The device's push notification setting, "Y" or "N". */
    @ReplacementServer.Route("/ws/mobile/updatepushnotificationsetting.php")
    public JSONObject updatePushNotificationSetting(ReplacementServer.Call call) throws Exception {
        JSONObject device = find(list("devices"), "deviceId", call.param("deviceid"));
        if (device == null || !call.param("enabled").matches("[YN]")) {
            return new JSONObject().put("error", true).put("message", "Unknown device or setting.");
        }
        device.put("pushNotifications", call.param("enabled"));
        return ok();
    }

    @Override
    void personalize(JSONObject appContent, JSONObject user, ReplacementServer.Call call) throws Exception {
        JSONObject settings = appContent.getJSONObject("settings");
        JSONObject device = find(list("devices"), "deviceId", call.param("deviceid"));
        settings.put("enablePushNotifications", device == null ? "Y" : device.optString("pushNotifications", "Y"));
        if (user != null) {
            settings.put("firstName", user.getString("firstName")).put("phoneNumber", user.optString("phoneNumber"));
        }
    }

    private JSONObject signedIn(JSONObject user) throws Exception {
        return ok().put("accessToken", server.issueToken(user)).put("email", user.getString("email"))
                .put("firstName", user.getString("firstName")).put("phoneNumber", user.optString("phoneNumber"));
    }

    /** The user of that brand with that e-mail address (in any case), or null. */
    JSONObject user(String appId, String email) throws Exception {
        JSONArray users = list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("appId").equals(appId) && user.getString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

}
