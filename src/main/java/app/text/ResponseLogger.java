package app.text;

import android.util.Log;

/**
 * Writes backend replies to the debug log.
 */
public final class ResponseLogger {
    private static final String TAG = "ResponseLogger";

    private ResponseLogger() {
    }

    public static void log(String response) {
        Log.d(TAG, response);
    }
}
