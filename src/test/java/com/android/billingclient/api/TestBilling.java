/*
 * Static helpers the tests use to set up billing. reset empties BillingStore's product and
 * purchase lists. product builds a USD subscription SkuDetails from its JSON form and adds it.
 * purchase builds a Purchase from its JSON and signature and adds it. Both builders return what
 * they added.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The tests' hand on the billing stand-in: puts products on sale and gives the account purchases. */
public final class TestBilling {
    private TestBilling() {
    }

    /**
     * The lists are static, so they keep entries from earlier tests unless a test clears them here
     * first.
     */
    public static void reset() {
        BillingStore.products.clear();
        BillingStore.purchases.clear();
    }

    public static SkuDetails product(String id, String title, String description, String price, long micros)
            throws JSONException {
        // price_amount_micros is the price times one million, e.g. 4990000 for a "$4.99" price.
        SkuDetails product = new SkuDetails(new JSONObject().put("productId", id).put("type", "subs")
                .put("title", title).put("description", description).put("price", price)
                .put("price_amount_micros", micros).put("price_currency_code", "USD").toString());
        BillingStore.products.add(product);
        return product;
    }

    public static Purchase purchase(String id, String token, String orderId, long time, String signature,
                                    String payload) throws JSONException {
        Purchase purchase = new Purchase(new JSONObject().put("productId", id).put("purchaseToken", token)
                .put("orderId", orderId).put("purchaseTime", time).put("developerPayload", payload).toString(),
                signature);
        BillingStore.purchases.add(purchase);
        return purchase;
    }
}
