// Stand-in for the AdMob SDK: no ad is ever served.
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;

    public AdError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
