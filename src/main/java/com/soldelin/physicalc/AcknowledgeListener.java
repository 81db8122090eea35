/*
 * Receives the result of each purchase acknowledgement as one shared callback, reading its
 * response code and debug message without acting on either.
 */
package com.soldelin.physicalc;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

final class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

    public static final AcknowledgeListener instance = new AcknowledgeListener();


    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult)
    {
        billingResult.getResponseCode();
        billingResult.getDebugMessage();
    }
}
