// Stand-in for the Google Play Billing Library's PurchasesUpdatedListener, which no registry serves: called members only.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
