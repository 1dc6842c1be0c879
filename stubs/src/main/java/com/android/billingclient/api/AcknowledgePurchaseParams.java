// Stand-in for the Play billing library (not Google Play): a store on this machine, see BillingClient.
package com.android.billingclient.api;

/** Its own builder. */
public class AcknowledgePurchaseParams {
	String purchaseToken;

	public static AcknowledgePurchaseParams newBuilder() {
		return new AcknowledgePurchaseParams();
	}

	public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
		return this;
	}

	public AcknowledgePurchaseParams build() {
		return this;
	}
}
