// Stand-in for the AdMob SDK: no ad is ever served. Initialization reports one adapter, this
// stand-in, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context) {
        initialize(context, null);
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // With no listener nothing happens at all, unlike AdMob, which still starts initializing
        // the SDK.
        if (listener == null) {
            return;
        }
        final AdapterStatus status = new AdapterStatus() {
            @Override
            public String getDescription() {
                return "Stand-in: no ads are served";
            }

            @Override
            public int getLatency() {
                return 0;
            }
        };
        final Map<String, AdapterStatus> map = Collections.singletonMap(MobileAds.class.getName(), status);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(() -> map));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        // This only logs the ids, whereas AdMob applies the configuration to every later ad
        // request.
        Log.d("MobileAds", "test devices: " + configuration.getTestDeviceIds());
    }
}
