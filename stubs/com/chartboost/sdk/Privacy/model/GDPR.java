// Stand-in for the Chartboost SDK: the GDPR data-use consent.
package com.chartboost.sdk.Privacy.model;

public class GDPR {
    public enum GDPR_CONSENT {
        NON_BEHAVIORAL, BEHAVIORAL
    }

    private final GDPR_CONSENT mConsent;

    public GDPR(GDPR_CONSENT consent) {
        mConsent = consent;
    }

    public GDPR_CONSENT getConsent() {
        return mConsent;
    }
}
