// Stand-in for Firebase Analytics: events are logged with android.util.Log and kept in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    /** Names of the events logged while collection is on, oldest first. */
    final List<String> events = new ArrayList<>();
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
            Log.i("FirebaseAnalytics", name + (params == null ? "" : " " + params));
            events.add(name);
        }
    }
}
