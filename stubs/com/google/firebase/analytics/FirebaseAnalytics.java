// Stand-in for Firebase Analytics: events are logged with android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    private boolean mEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (mEnabled) {
            // No check is made on the name or the parameters, unlike Firebase, which rejects
            // invalid event names.
            Log.i("FirebaseAnalytics", name + (params == null ? "" : " " + params));
        }
    }
}
