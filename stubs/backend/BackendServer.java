// Replacement for the app's backend API: an HTTP server on 127.0.0.1 answering POST /api/<url>/<slug>
// from in-memory state (servers from servers.json) and serving the flag images under /flags/.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.syverio.app.util.DataProtect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final String[] SERVER_KEYS = {"Id", "UuId", "Location", "Address", "ServerType", "ServerSettingId", "IsActive"};

    private final HttpServer http;
    final JSONObject data;
    final Map<String, JSONObject> servers = new LinkedHashMap<>();
    private final Map<String, Device> byUid = new HashMap<>();
    private final Map<Integer, Device> byId = new HashMap<>();
    final List<JSONObject> connectionLog = new ArrayList<>();
    final List<String> tokenLog = new ArrayList<>();
    final List<JSONObject> purchaseLog = new ArrayList<>();
    String storedToken;
    int tokenFailures;
    JSONObject startupMessage;

    /** A device as the backend knows it; id 0 holds requests of a device not yet registered. */
    static class Device {
        int id;
        String guid, blockedMessage, server;
        int minutes;
        final Set<Integer> rewardIds = new HashSet<>();
    }

    private BackendServer(int port) throws IOException, JSONException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/servers.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray list = data.getJSONArray("Servers");
        for (int i = 0; i < list.length(); i++)
            servers.put(list.getJSONObject(i).getString("UuId"), list.getJSONObject(i));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the backend on 127.0.0.1:port (the app's api_base_url uses 8765). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The backend cannot start on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        byte[] body;
        int code = 200;
        try {
            if (path.matches("/flags/[A-Za-z0-9_-]+\\.png") && BackendServer.class.getResource("/backend" + path) != null) {
                try (InputStream in = BackendServer.class.getResourceAsStream("/backend" + path)) {
                    body = in.readAllBytes();
                }
                type = "image/png";
            } else {
                JSONObject reply = null;
                if (path.startsWith("/api/") && exchange.getRequestMethod().equals("POST")) {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    synchronized (this) {
                        reply = answer(path.substring(5), text.trim().isEmpty() ? new JSONObject() : new JSONObject(text));
                    }
                }
                if (reply == null) {
                    code = 404;
                    reply = new JSONObject().put("Error", "No such route: " + path);
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 400;
            body = ("{\"Error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply of one route, or null for a route that does not exist. */
    private JSONObject answer(String route, JSONObject request) throws Exception {
        switch (route) {
            case "device/sync":
                return sync(request);
            case "device/updatetoken":
                String token = request.getString("DeviceNotificationId");
                tokenLog.add(token);
                if (tokenFailures > 0) {
                    tokenFailures--;
                    return new JSONObject().put("Status", "Fail");
                }
                storedToken = token;
                return new JSONObject().put("Status", "OK");
            case "device/info":
                Device device = device(request);
                if (!signedBy(device, request))
                    return new JSONObject().put("Status", "Fail").put("Message", "The request signature does not match");
                // No purchase is ever verified here, so no device is premium.
                return new JSONObject().put("IsPremium", false).put("LastpurchesePlan", "").put("SupportId", device.id);
            case "server/sync":
                JSONArray asked = request.optJSONArray("serversdata");
                JSONArray info = new JSONArray();
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    JSONObject server = servers.get(asked.getJSONObject(i).getString("SUUID"));
                    if (server != null && server.getBoolean("IsActive"))
                        info.put(new JSONObject().put("ServerGuid", server.getString("UuId"))
                                .put("IsFull", server.getBoolean("IsFull")).put("ServerSpeed", server.getDouble("ServerSpeed"))
                                .put("ConnectionCount", server.getInt("ConnectionCount")));
                }
                return new JSONObject().put("ServersInfo", info);
            case "credit/status":
                return credit(device(request), null);
            case "credit/submitreward":
                return submitReward(device(request), request);
            case "purchase/verify":
                purchaseLog.add(request);
                // A licence-like check: no purchase is ever confirmed here.
                return new JSONObject().put("Result", "Failed").put("Message", "Purchase could not be verified");
            case "device/connectionstate":
                connectionState(device(request), request);
                return new JSONObject().put("Status", "OK");
            default:
                return null;
        }
    }

    /**
     * True for an unsigned request, or when its Signature is RequestSigner's: the hex HMAC-SHA256 of
     * the signed fields as sorted "key=value" pairs joined by "&", keyed by the package name, ":"
     * and the device's DeviceGuid. DeviceId and DeviceGuid are added by ApiHelper after signing.
     */
    private static boolean signedBy(Device device, JSONObject request) throws Exception {
        if (!request.has("Signature"))
            return true;
        List<String> keys = new ArrayList<>();
        request.keys().forEachRemaining(keys::add);
        keys.removeAll(Arrays.asList("Signature", "DeviceId", "DeviceGuid"));
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys)
            text.append(text.length() > 0 ? "&" : "").append(key).append('=').append(request.get(key));
        Mac mac = Mac.getInstance("HmacSHA256");
        String secret = "net.syverio.app:" + (device.guid == null ? "" : device.guid);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString().equals(request.getString("Signature"));
    }

    private JSONObject sync(JSONObject request) throws JSONException {
        Device device = register(request.getString("DeviceUId"));
        if (device.blockedMessage != null)
            return new JSONObject().put("Action", "UserBlocked").put("Message", device.blockedMessage);
        JSONObject reply = new JSONObject().put("Action", "Normal");
        if (startupMessage != null)
            reply = new JSONObject(startupMessage.toString());
        JSONArray list = new JSONArray();
        for (JSONObject server : servers.values()) {
            JSONObject item = new JSONObject();
            for (String key : SERVER_KEYS)
                item.put(key, server.get(key));
            list.put(item.put("FlagUrl", "http://127.0.0.1:" + port() + "/flags/" + server.getString("Flag") + ".png"));
        }
        return reply.put("DeviceId", device.id).put("DeviceGuid", device.guid).put("Servers", list)
                .put("ServerSettings", data.getJSONObject("ServerSettings"))
                .put("ExclusiveUsername", JSONObject.NULL).put("ExclusivePassword", JSONObject.NULL)
                .put("AppSettings", data.getJSONObject("AppSettings"));
    }

    /** The earned time of a device; each reward hour fills one ad section, up to the limit. */
    private JSONObject credit(Device device, String message) throws JSONException {
        JSONObject credit = data.getJSONObject("Credit");
        int reward = credit.getInt("RewardMinutes");
        int limit = credit.getInt("LimitMinutes");
        boolean allow = device.minutes < limit;
        JSONObject sections = new JSONObject();
        for (int i = 1; i * reward <= limit; i++)
            sections.put(String.valueOf(i), i * reward <= device.minutes);
        JSONArray texts = credit.getJSONArray("Steps");
        JSONObject steps = new JSONObject();
        for (int i = 0; i < texts.length(); i++)
            steps.put(String.valueOf(i + 1), texts.getString(i));
        if (message == null)
            message = !allow ? "You reached the daily limit of free VPN time."
                    : device.minutes == 0 ? "Watch an ad to earn free VPN time." : "Your free VPN time is ready to use.";
        return new JSONObject().put("EranedMinutes", device.minutes).put("AllowViewNewAds", allow).put("Message", message)
                .put("Step", steps).put("Section", sections).put("AdsType", "Reward")
                .put("InterstitialCount", credit.getInt("InterstitialCount")).put("AutoNextAds", credit.getBoolean("AutoNextAds"));
    }

    /** Adds the reward minutes when SecCode is SecId encrypted and SecId was not used before. */
    private JSONObject submitReward(Device device, JSONObject request) throws JSONException {
        int secId = request.getInt("SecId");
        boolean valid = String.valueOf(secId).equals(DataProtect.decrypt(request.optString("SecCode")))
                && device.rewardIds.add(secId);
        int limit = data.getJSONObject("Credit").getInt("LimitMinutes");
        if (valid && device.minutes < limit)
            device.minutes = Math.min(limit, device.minutes + data.getJSONObject("Credit").getInt("RewardMinutes"));
        return credit(device, valid ? null : "The reward could not be verified.").put("Status", valid ? "OK" : "Fail");
    }

    /** Logs the state and keeps each server's connection count: a device counts while CONNECTED. */
    private void connectionState(Device device, JSONObject request) throws JSONException {
        String state = request.optString("State");
        String profile = request.optString("ProfileUUID", null);
        connectionLog.add(new JSONObject().put("DeviceId", device.id).put("State", state)
                .put("ErrorState", request.optString("ErrorState")).put("ProfileUUID", profile));
        boolean connected = state.equals("CONNECTED") && servers.containsKey(profile);
        if (device.server != null && !(connected && device.server.equals(profile))) {
            count(device.server, -1);
            device.server = null;
        }
        if (connected && device.server == null) {
            count(profile, 1);
            device.server = profile;
        }
    }

    private void count(String uuid, int change) throws JSONException {
        JSONObject server = servers.get(uuid);
        server.put("ConnectionCount", Math.max(0, server.getInt("ConnectionCount") + change));
    }

    Device register(String uid) {
        Device device = byUid.get(uid);
        if (device == null) {
            device = new Device();
            device.guid = UUID.randomUUID().toString();
            device.id = 1;
            while (byId.containsKey(device.id))
                device.id++;
            byUid.put(uid, device);
            byId.put(device.id, device);
        }
        return device;
    }

    /** The device a request names by its DeviceId (0, the unregistered device, when it names none). */
    private Device device(JSONObject request) {
        return device(request.optInt("DeviceId", 0));
    }

    Device device(int id) {
        Device device = byId.get(id);
        if (device == null) {
            device = new Device();
            device.id = id;
            byId.put(id, device);
        }
        return device;
    }
}
