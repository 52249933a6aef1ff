package net.syverio.app.helper;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.syverio.app.R;

import org.json.JSONObject;

/**
 * Posts JSON to the app's backend at api_base_url + url + "/" + slug and returns the parsed reply.
 * Once the device is registered, its DeviceId and DeviceGuid go with every request that does not
 * carry them itself.
 */
public class ApiHelper {
    private static final String TAG = "ApiHelper";
    private static final int TIMEOUT_MS = 15000;
    private final Context context;

    public ApiHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null on any failure: no connection, a status other than 200, or a reply that is not
     * a JSON object.
     */
    public JSONObject call(String url, String slug, JSONObject data) {
        HttpURLConnection connection = null;
        try {
            TodayPreferenceManager preferences = new TodayPreferenceManager(context);
            if (!data.has("DeviceId") && preferences.DeviceID() != 0)
                data.put("DeviceId", preferences.DeviceID());
            if (!data.has("DeviceGuid") && preferences.getDeviceGUID() != null)
                data.put("DeviceGuid", preferences.getDeviceGUID());

            connection = (HttpURLConnection) new URL(context.getString(R.string.api_base_url) + url + "/" + slug).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + "/" + slug + " answered " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    reply.write(buffer, 0, n);
            }
            return new JSONObject(new String(reply.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, url + "/" + slug + " failed: " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
