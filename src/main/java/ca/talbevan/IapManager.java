/*
 * Drives in-app purchases through the Play Billing client and reports results to native code
 * through TuchezeActivity. Callers queue status, purchase, completion and consumable requests.
 * startChurn connects if needed, and runRequests drains the queues one unit at a time;
 * requestActive blocks further work while an async query or a billing flow is outstanding.
 * Per-product state lives in skuItems, filled from fetched SKU details, verified purchases and a
 * stored JSON list of owned ids. initialize must run first, since it builds the client and sets
 * the key without which startChurn does nothing.
 */
package ca.talbevan;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class IapManager implements PurchasesUpdatedListener {

	/**
	 * Everything known about one product id; getSkuItem creates these on demand.
	 */
	static class SkuItem {
		SkuDetails details;
		Purchase purchase;
		/**
		 * Set once the id has appeared in a status request; undeclared items are never reported as
		 * pending purchases.
		 */
		boolean declared = false;
		boolean consumable = false;
		/**
		 * True while native code has been told of a purchase and has not yet called complete for
		 * it.
		 */
		boolean completionPending = false;
		/**
		 * True when the id came from the stored owned list; cleared whenever fresh purchase data
		 * from the store replaces it.
		 */
		boolean savedPurchase = false;
	}

	/**
	 * Snapshot sent to native code; price stays empty unless details with a non-empty price are
	 * known.
	 */
	static class ProductStatus {
		String id;
		boolean available = false;
		boolean purchased = false;
		String price = "";
	}

	static class StatusRequest {
		String[] ids;
	}

	static class PurchaseRequest {
		String id;
	}

	static class CompleteRequest {
		String id;
		boolean consume;
	}

	static class ConsumableRequest {
		String id;
	}

	/**
	 * Values of connection; while Connecting, runRequest does nothing until the setup callback
	 * arrives.
	 */
	private static final int Disconnected = 0;
	private static final int Connecting = 1;
	private static final int Connected = 2;

	/**
	 * Result codes passed to nativePurchaseComplete.
	 */
	private static final int IapPurchaseOk = 0;
	private static final int IapPurchaseCancelled = 1;
	private static final int IapPurchaseError = 2;

	private String base64EncodedPublicKey;
	private BillingClient billingClient;
	private int connection;
	/**
	 * Set on each successful connection and by refreshPurchases; runRequest handles it before any
	 * queued request.
	 */
	private boolean pendingPurchaseRefresh;
	/**
	 * The request whose billing flow is open; onPurchasesUpdated reports its outcome and clears
	 * it.
	 */
	private PurchaseRequest activePurchase;
	/**
	 * True while an async call is in flight; runRequests stops draining until the callback resets
	 * it and restarts the loop.
	 */
	private boolean requestActive;
	private final LinkedList<StatusRequest> statusRequests = new LinkedList<>();
	private final LinkedList<PurchaseRequest> purchaseRequests = new LinkedList<>();
	private final LinkedList<CompleteRequest> completeRequests = new LinkedList<>();
	private final LinkedList<ConsumableRequest> consumableRequests = new LinkedList<>();
	private final HashMap<String, SkuItem> skuItems = new HashMap<>();

	IapManager() { }

	/**
	 * Stores the key that startChurn checks and restores stored ownership before any status can be
	 * reported. It then builds the client with this object as purchase listener and starts
	 * connecting.
	 */
	public void initialize(String gplayKey) {
		requestActive = false;
		connection = Disconnected;

		base64EncodedPublicKey = gplayKey;

		loadSavedPurchases();

		billingClient = BillingClient.newBuilder(TuchezeActivity.hot).setListener(this).enablePendingPurchases().build();

		tryToConnect();
	}

	private String resultMessage(String title, BillingResult result) {
		String msg = "(" + (result == null ? "null" : result.getResponseCode()) + ")";
		if (result != null && !TextUtils.isEmpty(result.getDebugMessage())) msg += " " + result.getDebugMessage();
		return title + ": " + msg;
	}

	/**
	 * Marks Connecting before the async setup, so startChurn won't start a second connection
	 * meanwhile; both outcomes re-enter runRequests through connected or disconnected.
	 */
	private synchronized void tryToConnect() {
		connection = Connecting;

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					connected();
				else {
					logError(resultMessage("Error connecting billing client", billingResult));
					disconnected();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				logError("Billing client disconnected");
				disconnected();
			}
		});
	}

	private synchronized void connected() {
		connection = Connected;
		// A fresh connection forces a purchase query first, so stored ownership is reconciled with
		// the store before other requests.
		pendingPurchaseRefresh = true;
		runRequests();
	}

	private synchronized void disconnected() {
		connection = Disconnected;
		// runRequests, seeing Disconnected, then answers queued status and purchase requests
		// without the store, so callers are not left waiting.
		runRequests();
	}

	@Override
	public synchronized void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (purchases != null) {
				String[] skus = new String[purchases.size()];
				int n = 0;
				for (Purchase purchase : purchases) {
					SkuItem si = getSkuItem(purchase.getSku());
					// Fresh data from the store supersedes the stored ownership flag.
					si.savedPurchase = false;
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase))
						si.purchase = purchase;
					else
						si.purchase = null;
					skus[n++] = purchase.getSku();
				}
				saveSavedPurchases();
				sendProductStatus(skus);
			}
			if(activePurchase != null) {
				SkuItem si = getSkuItem(activePurchase.id);
				// Skipped when native code was already told, for instance by sendProductStatus
				// just above, which sets completionPending.
				if (!si.completionPending) {
					if (itemHasPurchase(si))
						clientPurchaseComplete(activePurchase.id, si);
					else
						TuchezeActivity.nativePurchaseComplete(activePurchase.id, IapPurchaseError, "", "");
				}
				activePurchase = null;
				requestActive = false;
				runRequests();
			}
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			if(activePurchase != null) {
				TuchezeActivity.nativePurchaseComplete(activePurchase.id, IapPurchaseCancelled, "", "");
				activePurchase = null;
				requestActive = false;
				runRequests();
			}
		}
		else {
			logError(resultMessage("onPurchasesUpdated error", billingResult));
			if(activePurchase != null) {
				TuchezeActivity.nativePurchaseComplete(activePurchase.id, IapPurchaseError, "", "");
				activePurchase = null;
				requestActive = false;
				runRequests();
			}
		}
	}

	synchronized void getStatus(String[] ids) {
		// push inserts at the head and getFirst fills that same new entry; since the get...Request
		// helpers also remove from the head, the newest queued request of each kind is served
		// first.
		statusRequests.push(new StatusRequest());
		statusRequests.getFirst().ids = ids;
		startChurn();
	}

	synchronized void startPurchase(String sku) {
		// Same head insertion as getStatus.
		purchaseRequests.push(new PurchaseRequest());
		purchaseRequests.getFirst().id = sku;
		startChurn();
	}

	synchronized void complete(String sku, boolean consume) {
		completeRequests.push(new CompleteRequest());
		completeRequests.getFirst().id = sku;
		completeRequests.getFirst().consume = consume;
		startChurn();
	}

	synchronized void consumable(String sku) {
		consumableRequests.push(new ConsumableRequest());
		consumableRequests.getFirst().id = sku;
		startChurn();
	}

	synchronized void refreshPurchases() {
		// Only sets the flag; the query runs on the next runRequest pass while connected.
		pendingPurchaseRefresh = true;
		startChurn();
	}

	private synchronized StatusRequest getStatusRequest() {
		if(!statusRequests.isEmpty()) return statusRequests.remove();
		return null;
	}

	private synchronized CompleteRequest getCompleteRequest() {
		if(!completeRequests.isEmpty()) return completeRequests.remove();
		return null;
	}

	private synchronized ConsumableRequest getConsumableRequest() {
		if(!consumableRequests.isEmpty()) return consumableRequests.remove();
		return null;
	}

	private synchronized PurchaseRequest getPurchaseRequest() {
		if(!purchaseRequests.isEmpty()) return purchaseRequests.remove();
		return null;
	}

	private synchronized void startChurn() {
		// Nothing runs before initialize has set a key. While Connecting, runRequests returns at
		// once and the queue waits for the setup callback.
		if(base64EncodedPublicKey == null) return;

		if(connection == Disconnected) tryToConnect();
		else runRequests();
	}

	private synchronized void runRequests() {
		while (!requestActive) if(!runRequest()) break;
	}

	/**
	 * Runs at most one unit of work and returns true if it did. Priority is purchase refresh, then
	 * status, complete, consumable and finally purchase requests.
	 */
	private synchronized boolean runRequest() {

		// With no connection, status requests are answered from cached data and purchase requests
		// fail with an error. Complete and consumable requests stay queued for a later connection,
		// and returning false stops the loop.
		if(connection == Disconnected) {
			while(!statusRequests.isEmpty()) {
				// Need to reply to all requests - some might not have been sent yet...
				StatusRequest sr = statusRequests.remove();
				if(sr != null && sr.ids != null) sendProductStatus(sr.ids);
			}
			while(!purchaseRequests.isEmpty()) {
				TuchezeActivity.nativePurchaseComplete(purchaseRequests.remove().id, IapPurchaseError, "", "");
			}
			return false;
		}

		if(connection != Connected) return false;

		// Starting request processing

		if (pendingPurchaseRefresh) {
			pendingPurchaseRefresh = false;
			getPurchases();
			// getPurchases is synchronous, so the loop goes straight on to the next request.
			return true;
		}

		StatusRequest sr = getStatusRequest();
		if(sr != null) {
			if(sr.ids == null) logError("Pretty weird - get status request with null ids - not good");
			else getProductsStatus(sr.ids);
			return true;
		}

		CompleteRequest cr = getCompleteRequest();
		if(cr != null) {
			completePurchase(cr.id, cr.consume);
			return true;
		}

		ConsumableRequest cnr = getConsumableRequest();
		if(cnr != null) {
			consumablePurchase(cnr.id);
			return true;
		}

		PurchaseRequest pr = getPurchaseRequest();
		if(pr != null) {
			startPurchaseFlow(pr);
			return true;
		}

		return false;
	}

	// Helpers

	private synchronized SkuItem getSkuItem(String id) {
		// Unseen ids get a new empty item stored in the map, so callers never get null, but every
		// lookup of an unknown id adds an entry that later scans of skuItems will include.
		SkuItem item = skuItems.get(id);
		if(item == null) {
			item = new SkuItem();
			skuItems.put(id, item);
		}
		return item;
	}

	private boolean itemIsAvailable(SkuItem item) {
		return item.details != null && !TextUtils.isEmpty(item.details.getPrice());
	}

	private boolean itemIsUndeclared(SkuItem item) {
		return !item.declared;
	}

	private boolean itemHasPurchase(SkuItem si) {
		return si.purchase != null && !TextUtils.isEmpty(si.purchase.getPurchaseToken());
	}

	/**
	 * Owned either through a verified purchase with a token or through the stored list.
	 */
	private boolean itemIsPurchased(SkuItem item) {
		return itemHasPurchase(item) || item.savedPurchase;
	}

	private ProductStatus itemToStatus(String id) {
		SkuItem item = getSkuItem(id);
		ProductStatus status = new ProductStatus();

		status.available = itemIsAvailable(item);
		status.purchased = itemIsPurchased(item);
		status.price = status.available ? item.details.getPrice() : "";
		status.id = id;

		return status;
	}

	/**
	 * True when native code still has to be told about a purchase. The id must be declared, a
	 * tokenized purchase must exist and no notice may be outstanding. The purchase must also be
	 * either unacknowledged or marked consumable.
	 */
	private boolean pendingPurchase(SkuItem item) {
		return !itemIsUndeclared(item)
				&& itemHasPurchase(item)
				&& !item.completionPending
				&& (!item.purchase.isAcknowledged() || item.consumable);
	}

	private void clientPurchaseComplete(String id, SkuItem si) {
		// Marks the notice outstanding before calling native code; complete clears it again.
		si.completionPending = true;
		TuchezeActivity.nativePurchaseComplete(id, IapPurchaseOk, si.purchase.getPurchaseToken(), "");
	}

	// Async Items

	private void sendProductStatus(String[] ids) {
		// Marks each id declared and sends one status per id in the given order. When connected,
		// it then notifies native code of every item with a pending purchase, not just these ids.
		ProductStatus[] stats = new ProductStatus[ids.length];
		for(int n = 0; n< ids.length; n++) {
			SkuItem item = getSkuItem(ids[n]);
			item.declared = true;
			stats[n] = itemToStatus(ids[n]);
		}
		TuchezeActivity.nativeProductsStatus(stats);

		if(connection == Connected) {
			for (Map.Entry<String, SkuItem> s : skuItems.entrySet()) {
				if(pendingPurchase(s.getValue())) {
					clientPurchaseComplete(s.getKey(), s.getValue());
				}
			}
		}
	}

	private void getProductsStatus(final String[] ids) {
		// Holds the queue until the details callback arrives.
		requestActive = true;

		final List<String> skuList = new ArrayList<>(Arrays.asList(ids));
		SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
		paramsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					logError(resultMessage("Error getting product status", billingResult));
				}

				// Ids missing from the reply keep any earlier details, so a failed query reports
				// from cached data.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
					for (SkuDetails s : skuDetailsList) {
						getSkuItem(s.getSku()).details = s;
					}
				}

				// Status is sent for every requested id whatever the response, so the caller
				// always gets an answer.
				sendProductStatus(ids);

				requestActive = false;
				runRequests();
			}
		});
	}

	private synchronized void getPurchases() {
		// Rebuilds all purchase state from the store's synchronous query; on failure it logs and
		// leaves state untouched.
		Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if(purchasesResult == null || purchasesResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
			logError(resultMessage("Failed to get purchases", purchasesResult != null ? purchasesResult.getBillingResult() : null));
			return;
		}

		// Ids owned before the refresh, compared below so only changes are reported.
		Set<String> stillEnabled = new HashSet<>();
		for(Map.Entry<String, SkuItem> si : skuItems.entrySet()) {
			if(itemIsPurchased(si.getValue())) stillEnabled.add(si.getKey());
			si.getValue().savedPurchase = false; // This is set to true if it was in it's json strings - we need to completely update that on a purchases refresh
			si.getValue().purchase = null;
		}

		// Only PURCHASED purchases with a valid signature become owned; everything else stays
		// cleared from the loop above.
		for(Purchase purchase : purchasesResult.getPurchasesList()) {
			SkuItem si = getSkuItem(purchase.getSku());
			// Could be undeclared (bad!) or maybe it's a different situation.
			if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase)) {
				si.purchase = purchase;
			}
		}

		// Undeclared items are skipped, and pending purchases go to native code as completions.
		// Others are reported only when ownership flipped: an id owned only through the stored
		// list and absent from the query was purchased and is now not, so its status is sent.
		List<ProductStatus> stats = new ArrayList<>();
		for(Map.Entry<String, SkuItem> s : skuItems.entrySet()) {
			SkuItem si = s.getValue();
			if(itemIsUndeclared(si)) {
				// Have a purchase but it wasn't read ???
				continue;
			}
			else if (pendingPurchase(si)) {
				clientPurchaseComplete(s.getKey(), si);
			}
			else {
				if ((itemIsPurchased(si)) != stillEnabled.contains(s.getKey())) {
					stats.add(itemToStatus(s.getKey()));
				}
			}
		}

		saveSavedPurchases();

		if(!stats.isEmpty()) TuchezeActivity.nativeProductsStatus(stats.toArray(new ProductStatus[0]));
	}

	// Checks the purchase data's RSA signature against the app's public key
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded on every call, and the signature is checked over the purchase
			// JSON's bytes with SHA1withRSA. Any key or algorithm failure returns false, so the
			// purchase is treated as not owned.
			byte[] decodedKey = Base64.decode(base64EncodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				logError("Signature verification failed.");
				return false;
			}
			return true;
		} catch (InvalidKeySpecException | InvalidKeyException e) {
			logError("Invalid key specification.");
		} catch (NoSuchAlgorithmException e) {
			logError("NoSuchAlgorithmException.");
		} catch (SignatureException e) {
			logError("Signature exception.");
		}
		return false;
	}

	private boolean verifyPurchase(Purchase purchase) {
		return verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
	}

	private void startPurchaseFlow(final PurchaseRequest request) {
		final SkuDetails details = getSkuItem(request.id).details;
		// The flow needs fetched details, so this fails at once; requestActive stays false and the
		// queue continues.
		if(details == null) {
			// I guess this is an internal error - purchase initiated but no IAP item details?
			// We should be initiating with available products only
			TuchezeActivity.nativePurchaseComplete(request.id, IapPurchaseError, "", "");
			return;
		}
		// Set before launching so onPurchasesUpdated can report the outcome for this id;
		// requestActive holds the queue until then.
		activePurchase = request;
		requestActive = true;
		// Launched on the UI thread; only a launch failure is handled here, and every other
		// outcome arrives in onPurchasesUpdated.
		TuchezeActivity.hot.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
				BillingResult billingResult = billingClient.launchBillingFlow(TuchezeActivity.hot, flowParams);
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					logError(resultMessage("Failed to launch purchase flow", billingResult));
					TuchezeActivity.nativePurchaseComplete(request.id, IapPurchaseError, "", "");
					activePurchase = null;
					requestActive = false;
					runRequests();
				}
			}
		});
	}

	/**
	 * Marks the item consumable so an already acknowledged purchase counts as pending, and reports
	 * it at once if it now qualifies.
	 */
	private void consumablePurchase(String id) {
		SkuItem si = getSkuItem(id);
		si.consumable = true;
		if(pendingPurchase(si)) clientPurchaseComplete(id, si);
	}

	/**
	 * Clearing completionPending lets pendingPurchase report the item again on a later pass if it
	 * still qualifies. Consumables have their token consumed, while others are acknowledged only
	 * if not yet acknowledged. Both calls are async and only log errors, and local purchase state
	 * is left as is.
	 */
	private void completePurchase(final String id, boolean consumable) {
		SkuItem si = getSkuItem(id);
		si.completionPending = false;
		if(consumable) {
			if(si.purchase != null) {
				billingClient.consumeAsync(
						ConsumeParams.newBuilder().setPurchaseToken(si.purchase.getPurchaseToken()).build(),
						new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(BillingResult result, String purchaseToken) {
								if(result.getResponseCode() != BillingClient.BillingResponseCode.OK)
									logError(resultMessage("Error consuming purchase (" + purchaseToken + "): ", result));
							}
						});
			}
		}
		else {
			if(si.purchase != null && !si.purchase.isAcknowledged()) {
				billingClient.acknowledgePurchase(
						AcknowledgePurchaseParams.newBuilder().setPurchaseToken(si.purchase.getPurchaseToken()).build(),
						new AcknowledgePurchaseResponseListener() {
							@Override
							public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
								if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
									logError(resultMessage("Error acknowledging purchase(" + id + ")", billingResult));
								}
							}
						});
			}
		}
	}

	/**
	 * Stores the ids of every owned item, stored-list ones included, as a JSON array string.
	 */
	private void saveSavedPurchases() {
		JSONArray owned = new JSONArray();
		for(Map.Entry<String, SkuItem> s : skuItems.entrySet()) {
			if(itemIsPurchased(s.getValue())) owned.put(s.getKey());
		}
		TuchezeActivity.savePurchaseString(owned.toString());
	}

	/**
	 * Listed ids are marked owned. An empty string leaves nothing owned, and a parse error logs
	 * while keeping ids read before the bad entry.
	 */
	private void loadSavedPurchases() {
		String jsonString = TuchezeActivity.loadPurchaseString();
		if(TextUtils.isEmpty(jsonString)) return;
		try {
			JSONArray ar = new JSONArray(jsonString);
			for(int n = 0; n < ar.length(); n++) {
				getSkuItem(ar.getString(n)).savedPurchase = true;
			}
		}
		catch (JSONException e) {
			logError("error decoding purchase json: " + e.toString());
		}
	}

	// Logging

	private void logError(String msg) {
		// Errors go to the system log and to the activity's diagnostic channel under "iap".
		Log.e("tucheze", "In-app billing error: " + msg);
		TuchezeActivity.hot.diagnostic("iap", msg);
	}

	private void logWarn(String msg) {
		// Warnings go to the system log only.
		Log.w("tucheze", "In-app billing warning: " + msg);
	}
}
