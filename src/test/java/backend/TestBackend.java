package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The tests' hand on the backend replacement: sets its state and reads what the app posted. */
public final class TestBackend {
    private TestBackend() {
    }

    /** Blocks the device with this DeviceUId (registering it if new); a null message unblocks it. */
    public static void blockDevice(BackendServer server, String deviceUId, String message) {
        synchronized (server) {
            server.register(deviceUId).blockedMessage = message;
        }
    }

    /** Makes device/sync answer ShowMessage with this MessageData (strings, none null); a null message clears it. */
    public static void setStartupMessage(BackendServer server, String message, String title, String operation,
                                         String button, String link, String icon, boolean canContinue)
            throws JSONException {
        synchronized (server) {
            server.startupMessage = message == null ? null : new JSONObject().put("Action", "ShowMessage")
                    .put("Message", message).put("MessageData", new JSONObject().put("Title", title)
                            .put("Operation", operation).put("Button", button).put("Link", link).put("Icon", icon)
                            .put("CanContinue", canContinue));
        }
    }

    public static void setServerFull(BackendServer server, String uuid, boolean full) throws JSONException {
        synchronized (server) {
            server.servers.get(uuid).put("IsFull", full);
        }
    }

    public static void setServerActive(BackendServer server, String uuid, boolean active) throws JSONException {
        synchronized (server) {
            server.servers.get(uuid).put("IsActive", active);
        }
    }

    /** Changes one of the AppSettings that device/sync sends. */
    public static void setAppSetting(BackendServer server, String key, Object value) throws JSONException {
        synchronized (server) {
            server.data.getJSONObject("AppSettings").put(key, value);
        }
    }

    /** The next times device/updatetoken requests answer "Fail". */
    public static void failTokenUpdates(BackendServer server, int times) {
        synchronized (server) {
            server.tokenFailures = times;
        }
    }

    /** Every token posted to device/updatetoken, failed tries included, in order. */
    public static List<String> tokenLog(BackendServer server) {
        synchronized (server) {
            return new ArrayList<>(server.tokenLog);
        }
    }

    /** The last token that device/updatetoken stored, or null. */
    public static String storedToken(BackendServer server) {
        synchronized (server) {
            return server.storedToken;
        }
    }

    /** Every device/connectionstate request: DeviceId, State, ErrorState, ProfileUUID (when sent). */
    public static List<JSONObject> connectionLog(BackendServer server) {
        synchronized (server) {
            return new ArrayList<>(server.connectionLog);
        }
    }

    /** Every purchase/verify request, in order. */
    public static List<JSONObject> purchaseLog(BackendServer server) {
        synchronized (server) {
            return new ArrayList<>(server.purchaseLog);
        }
    }

    public static void setEarnedMinutes(BackendServer server, int deviceId, int minutes) {
        synchronized (server) {
            server.device(deviceId).minutes = minutes;
        }
    }
}
