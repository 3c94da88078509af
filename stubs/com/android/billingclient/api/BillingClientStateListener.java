// Stand-in for the Google Play Billing Library's BillingClientStateListener, which no registry serves: called members only.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
