// Stand-in for the Play Billing Library (com.android.billingclient 2.x/3.x API), which cannot be had
// here. It holds only what the app calls, and answers as for a user who has bought nothing.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
