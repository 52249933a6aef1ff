// Stand-in for the Chartboost SDK: no ad is ever served; the data-use consent is only logged.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.Privacy.model.GDPR;

public class Chartboost {
    public static void addDataUseConsent(Context context, GDPR consent) {
        Log.d("Chartboost", "data use consent: " + consent.getConsent());
    }
}
