// Stand-in for the Google Play Billing Library's BillingFlowParams, which no registry serves: called members only.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** Accepts null details; launchBillingFlow then reports the item unavailable. */
        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
