// Stand-in for the AdMob SDK: no ad is ever served.
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;
    private final String mMessage, mDomain;

    public AdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return mDomain + " " + mCode + ": " + mMessage;
    }
}
