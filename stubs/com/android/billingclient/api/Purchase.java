// Stand-in for the Play Billing Library (com.android.billingclient 2.x/3.x API), which cannot be had
// here. It holds only what the app calls, and answers as for a user who has bought nothing.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String sku;

    Purchase(String sku) { this.sku = sku; }

    public String getSku() { return sku; }

    /**
     * Made from the sku here; real purchases carry Play's token.
     */
    public String getPurchaseToken() { return "token-" + sku; }

    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) { this.purchasesList = purchasesList; }

        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
