// Stand-in for the Play billing library's client, not the real one: the store is on this machine.
// It connects unless its caller makes it unreachable, sells what its caller lists in the catalogue,
// and answers unpaid: it holds no purchase unless its caller adds one, and its purchase flow for
// anything else ends cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	/** The store's products, id to price. */
	public static final Map<String, String> catalogue = new LinkedHashMap<>();
	/** The purchases the store holds. */
	public static final List<Purchase> purchases = new ArrayList<>();
	/** False makes the store refuse to connect. */
	public static boolean reachable = true;

	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public void startConnection(BillingClientStateListener stateListener) {
		stateListener.onBillingSetupFinished(reachable ? ok()
				: new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "store unreachable"));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus)
			if (catalogue.containsKey(sku)) details.add(new SkuDetails(sku, catalogue.get(sku)));
		responseListener.onSkuDetailsResponse(ok(), details);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(ok(), new ArrayList<>(purchases));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		Purchase held = null;
		for (Purchase p : purchases) if (p.getSku().equals(params.skuDetails.getSku())) held = p;
		if (held != null) listener.onPurchasesUpdated(ok(), Collections.singletonList(held));
		else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
		return ok();
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		Purchase held = find(params.purchaseToken);
		if (held != null) purchases.remove(held);
		responseListener.onConsumeResponse(result(held), params.purchaseToken);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		Purchase held = find(params.purchaseToken);
		if (held != null) held.acknowledged = true;
		responseListener.onAcknowledgePurchaseResponse(result(held));
	}

	private static Purchase find(String purchaseToken) {
		for (Purchase p : purchases) if (p.getPurchaseToken().equals(purchaseToken)) return p;
		return null;
	}

	private static BillingResult result(Purchase held) {
		return held != null ? ok() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no such purchase");
	}

	private static BillingResult ok() {
		return new BillingResult(BillingResponseCode.OK, "");
	}
}
