// Stand-in for the Play billing library (not Google Play): a store on this machine, see BillingClient.
package com.android.billingclient.api;

/** Its own builder. */
public class ConsumeParams {
	String purchaseToken;

	public static ConsumeParams newBuilder() {
		return new ConsumeParams();
	}

	public ConsumeParams setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
		return this;
	}

	public ConsumeParams build() {
		return this;
	}
}
