/*
 * Sends a VPN state change to the backend in the background and only logs a warning when it was
 * not recorded.
 */
package app.serversync;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.syverio.app.helper.ApiHelper;
import net.syverio.app.model.PostData;
import net.syverio.app.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a VPN state change of the main screen to device/connectionstate: the state, the error
 * state, the profile's UUID when a third parameter gives it, and the device id.
 */
public class ConnectionStateLogger extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "ConnectionStateLogger";
    private WeakReference<MainActivity> activityRef;

    public ConnectionStateLogger(MainActivity context) {
        activityRef = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(String... states) {
        MainActivity activity = activityRef.get();
        if (activity == null) return false;
        PostData params = new PostData();
        try {
            // states must hold at least two values; with fewer, reading states[1] throws before
            // any request is sent.
            params.put("State", states[0]);
            params.put("ErrorState", states[1]);
            if (states.length > 2)
                params.put("ProfileUUID", states[2]);
        } catch (JSONException e) {
            // If a put fails, the request is still sent with the fields added so far.
            e.printStackTrace();
        }
        JSONObject result = new ApiHelper(activity).call("device", "connectionstate", params);
        // Recorded only when the reply's Status is exactly "OK"; a null reply counts as not
        // logged.
        return result != null && "OK".equals(result.optString("Status"));
    }

    @Override
    protected void onPostExecute(Boolean logged) {
        super.onPostExecute(logged);
        if (!logged)
            Log.w(TAG, "The connection state was not logged");
    }
}
