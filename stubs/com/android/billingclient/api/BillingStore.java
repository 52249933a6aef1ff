// Stand-in for the Play Billing library: the store's products and the account's purchases. Only
// test code (in this package under src/test/java) fills it; otherwise it stays empty: unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

final class BillingStore {
    /** Products on sale, as querySkuDetailsAsync returns them. */
    static final List<SkuDetails> products = new ArrayList<>();
    /** Purchases the account owns: queryPurchasesAsync returns them, and a flow for one of their
     *  products reports that purchase. */
    static final List<Purchase> purchases = new ArrayList<>();

    private BillingStore() {
    }
}
