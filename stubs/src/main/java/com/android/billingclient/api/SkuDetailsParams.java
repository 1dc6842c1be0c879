// Stand-in for the Play billing library (not Google Play): a store on this machine, see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
	List<String> skus;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final SkuDetailsParams params = new SkuDetailsParams();

		public Builder setSkusList(List<String> skus) {
			params.skus = skus;
			return this;
		}

		public Builder setType(String skuType) {
			return this;
		}

		public SkuDetailsParams build() {
			return params;
		}
	}
}
