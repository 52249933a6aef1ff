// Stand-in for the AdMob SDK: no ad is ever served.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
