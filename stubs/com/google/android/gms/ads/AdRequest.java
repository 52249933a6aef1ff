// Stand-in for the AdMob SDK: no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    /** The error every load reports: the stand-in has no ad to serve. */
    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
