// Stand-in for the Play billing library (not Google Play): a store on this machine, see BillingClient.
package com.android.billingclient.api;

/** Its own builder. */
public class BillingFlowParams {
	SkuDetails skuDetails;

	public static BillingFlowParams newBuilder() {
		return new BillingFlowParams();
	}

	public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
		return this;
	}

	public BillingFlowParams build() {
		return this;
	}
}
