/*
 * Part of the replacement server (see ReplacementServer): the network app, each brand's app
 * content and menu items, devices, the access log and the image placeholders.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

class AppArea extends Area {

    AppArea(ReplacementServer server) {
        super(server);
    }

    /** The car washes of every brand of the network, with the network's name and colours. */
    @ReplacementServer.Route("/ws/mobile/getnetworkappcontent.php")
    public JSONObject getNetworkAppContent(ReplacementServer.Call call) throws Exception {
        JSONObject content = copy(data().getJSONObject("network"));
        JSONArray locations = new JSONArray();
        JSONArray all = data().getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.getJSONObject(i);
            locations.put(new JSONObject().put("appId", location.getString("appId")).put("locationId", location.getString("locationId"))
                    .put("imageUrl", location.getString("imageUrl")).put("locationName", location.getString("locationName"))
                    .put("address", location.getString("address")).put("city", location.getString("city")).put("state", location.getString("state")));
        }
        return content.put("locations", locations);
    }

    /** The brand's content with its locations, made for the signed-in user by every area. */
    @ReplacementServer.Route("/ws/mobile/getappcontent.php")
    public JSONObject getAppContent(ReplacementServer.Call call) throws Exception {
        JSONObject content = copy(app(call).getJSONObject("appContent"));
        JSONArray locations = new JSONArray();
        JSONArray all = data().getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("appId").equals(call.param("appid"))) {
                locations.put(all.getJSONObject(i));
            }
        }
        content.put("locations", locations);
        // The user of the token, unless the app has signed out (it then sends no e-mail).
        JSONObject user = call.user();
        if (user != null && !user.getString("email").equalsIgnoreCase(call.param("email"))) {
            user = null;
        }
        for (Area area : server.areas()) {
            area.personalize(content, user, call);
        }
        return content;
    }

    @ReplacementServer.Route("/ws/mobile/getmenuitems.php")
    public JSONObject getMenuItems(ReplacementServer.Call call) throws Exception {
        return new JSONObject().put("menuItems", app(call).getJSONArray("menuItems"));
    }

    @ReplacementServer.Route("/ws/mobile/getpushnotificationhistory.php")
    public JSONObject getPushNotificationHistory(ReplacementServer.Call call) throws Exception {
        return new JSONObject().put("pushNotifications", app(call).getJSONArray("pushNotifications"));
    }

    /** Registers a device and gives it a new id. */
    @ReplacementServer.Route("/ws/mobile/createappuserdevice.php")
    public JSONObject createAppUserDevice(ReplacementServer.Call call) throws Exception {
        app(call);
        String deviceId = UUID.randomUUID().toString();
        list("devices").put(new JSONObject().put("deviceId", deviceId).put("appId", call.param("appid"))
                .put("deviceModel", call.param("devicemodel")).put("osVersion", call.param("osversion")));
        return ok().put("deviceId", deviceId);
    }

    @ReplacementServer.Route("/ws/mobile/savedevicetokenplayerid.php")
    public JSONObject saveDeviceTokenPlayerId(ReplacementServer.Call call) throws Exception {
        JSONObject device = device(call);
        device.put("deviceToken", call.param("devicetoken")).put("playerId", call.param("playerid"));
        return ok();
    }

    @ReplacementServer.Route("/ws/mobile/logaccess.php")
    public JSONObject logAccess(ReplacementServer.Call call) throws Exception {
        device(call);
        list("accessLog").put(new JSONObject().put("deviceId", call.param("deviceid")).put("appId", call.param("appid"))
                .put("time", System.currentTimeMillis()));
        return ok();
    }

    @ReplacementServer.Route("/ws/mobile/savelocationid.php")
    public JSONObject saveLocationId(ReplacementServer.Call call) throws Exception {
        device(call).put("locationId", call.param("locationid"));
        return ok();
    }

    @ReplacementServer.Route("/ws/mobile/recorduseractionid.php")
    public JSONObject recordUserActionId(ReplacementServer.Call call) throws Exception {
        list("userActions").put(new JSONObject().put("deviceId", call.param("deviceid")).put("actionId", call.param("actionid")));
        return ok();
    }

    @ReplacementServer.Route("/ws/mobile/senddebugmessage.php")
    public JSONObject sendDebugMessage(ReplacementServer.Call call) throws Exception {
        list("debugMessages").put(call.param("debugmessage"));
        return ok();
    }

    /** A plain placeholder: one solid colour, from the data or made from the image's name. */
    @ReplacementServer.Route("/images/")
    public byte[] image(ReplacementServer.Call call) throws Exception {
        String name = call.path.substring("/images/".length()).replace(".png", "");
        String colour = data().getJSONObject("images").optString(name);
        int rgb;
        if (colour.startsWith("rgb(")) {
            String[] parts = colour.substring(4, colour.length() - 1).split(",");
            rgb = Integer.parseInt(parts[0]) << 16 | Integer.parseInt(parts[1]) << 8 | Integer.parseInt(parts[2]);
        } else {
            rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.5f, 0.8f) & 0xFFFFFF;
        }
        return Png.solid(rgb, 64, 64);
    }

    JSONObject app(ReplacementServer.Call call) throws Exception {
        JSONObject app = data().getJSONObject("apps").optJSONObject(call.param("appid"));
        if (app == null) {
            throw new ReplacementServer.Refusal(404, "Unknown app " + call.param("appid"));
        }
        return app;
    }

    JSONObject device(ReplacementServer.Call call) throws Exception {
        JSONObject device = find(list("devices"), "deviceId", call.param("deviceid"));
        if (device == null) {
            throw new ReplacementServer.Refusal(404, "Unknown device " + call.param("deviceid"));
        }
        return device;
    }

}
