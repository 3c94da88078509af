// Stand-in for the Google Play Billing Library's SkuDetailsResponseListener, which no registry serves: called members only.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
