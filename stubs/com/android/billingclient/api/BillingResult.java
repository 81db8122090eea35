// Stand-in for the Play Billing Library (com.android.billingclient 2.x/3.x API), which cannot be had
// here. It holds only what the app calls, and answers as for a user who has bought nothing.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    /**
     * No public builder here, unlike the library's BillingResult.newBuilder().
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }
}
