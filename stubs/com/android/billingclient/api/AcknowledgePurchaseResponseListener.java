// Stand-in for the Google Play Billing Library's AcknowledgePurchaseResponseListener, which no registry serves: called members only.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
