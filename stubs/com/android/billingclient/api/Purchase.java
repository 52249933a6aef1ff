// Stand-in for the Play Billing library: answers unpaid (no products, no purchases).
// A purchase as the store reports it, read from its JSON (productId or productIds, purchaseToken,
// orderId, purchaseTime, developerPayload) with the store's signature.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject mJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mJson = new JSONObject(jsonPurchaseInfo);
        mSignature = signature;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = mJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (mJson.has("productId")) {
            skus.add(mJson.optString("productId"));
        }
        return skus;
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }
}
