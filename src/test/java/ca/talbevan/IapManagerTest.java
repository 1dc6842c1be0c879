/*
 * Drives IapManager through its activity and checks, call by call, what reaches the engine's
 * native methods, as recorded in ShadowTuchezeActivity.calls. The store's answers come from
 * BillingClient's static catalogue, purchases and reachable flag, which start resets before each
 * test.
 */
package ca.talbevan;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IapManagerTest {

	/** Base64, but no public key: no purchase can verify. */
	private static final String KEY = "bm90IGEga2V5";

	/**
	 * Static and shared with every test class, so it is cleared before each test.
	 */
	private final List<String> calls = ShadowTuchezeActivity.calls;
	private IapManager iap;

	@Before
	public void start() {
		// These lists and the flag are static and outlive a test; without the reset, a purchase or
		// an unreachable store left by one test would change the next test's calls.
		calls.clear();
		BillingClient.catalogue.clear();
		BillingClient.purchases.clear();
		BillingClient.reachable = true;
		BillingClient.catalogue.put("gem", "$0.99");
		// setup runs onCreate, which sets TuchezeActivity.hot, the Context the purchase
		// preferences are read from.
		iap = Robolectric.buildActivity(TuchezeActivity.class).setup().get().iapManager;
	}

	@Test
	public void requestsWaitForAKey() {
		// With a null key, the status request is held and nothing reaches the engine; the later
		// initialize with a key answers it.
		iap.initialize(null);
		iap.getStatus(new String[] {"gem"});
		assertEquals(List.of(), calls);

		iap.initialize(KEY);
		assertEquals(List.of("nativeProductsStatus gem available $0.99 not purchased;"), calls);
	}

	@Test
	public void statusGivesAvailabilityAndPrice() {
		BillingClient.catalogue.put("coin", "$1.99");
		iap.initialize(KEY);
		// ghost is not in the catalogue, so it comes back unavailable with an empty price, hence
		// the double space.
		iap.getStatus(new String[] {"gem", "coin", "ghost"});
		assertEquals(List.of("nativeProductsStatus gem available $0.99 not purchased;"
				+ " coin available $1.99 not purchased; ghost unavailable  not purchased;"), calls);
	}

	@Test
	public void purchaseEndsCancelledOrInErrorWithoutDetails() {
		iap.initialize(KEY);
		iap.getStatus(new String[] {"gem"});
		iap.startPurchase("gem");
		iap.startPurchase("ghost");
		// gem is listed but not held, so its flow ends with 1; ghost, unknown to the store, ends
		// with 2; neither gets a token or extra.
		assertEquals(List.of("nativeProductsStatus gem available $0.99 not purchased;",
				"nativePurchaseComplete gem 1 [] []",
				"nativePurchaseComplete ghost 2 [] []"), calls);
	}

	@Test
	public void unverifiedPurchaseIsNotOwnedNorCompleted() throws Exception {
		// The store holds a gem purchase, but KEY cannot verify its signature, so gem is reported
		// not purchased.
		BillingClient.purchases.add(new Purchase("{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl"));
		iap.initialize(KEY);
		iap.getStatus(new String[] {"gem"});
		iap.startPurchase("gem");
		iap.consumable("gem");
		iap.complete("gem", true);
		String unowned = "nativeProductsStatus gem available $0.99 not purchased;";
		String diagnostic = "nativeDiagnostic iap Invalid key specification.";
		assertEquals(List.of(diagnostic, unowned, diagnostic, unowned, "nativePurchaseComplete gem 2 [] []"), calls);
		// The unverified purchase is still held, so neither consumable nor complete consumed it.
		assertEquals(1, BillingClient.purchases.size());
	}

	@Test
	public void offlineAnswersFromSavedPurchasesUntilRefreshed() {
		// This saved list is the only source of ownership while the store cannot be reached.
		TuchezeActivity.savePurchaseString("[\"gem\"]");
		BillingClient.reachable = false;
		iap.initialize(KEY);
		iap.getStatus(new String[] {"gem"});
		iap.startPurchase("gem");
		String diagnostic = "nativeDiagnostic iap Error connecting billing client: (2) store unreachable";
		// Each failed connection logs the store's message, and gem shows as purchased from the
		// saved list, though unavailable.
		assertEquals(List.of(diagnostic, diagnostic, "nativeProductsStatus gem unavailable  purchased;",
				diagnostic, "nativePurchaseComplete gem 2 [] []"), calls);

		calls.clear();
		BillingClient.reachable = true;
		// The reachable store holds no purchase, so gem drops to not purchased and the saved list
		// becomes an empty array.
		iap.refreshPurchases();
		assertEquals(List.of("nativeProductsStatus gem unavailable  not purchased;"), calls);
		assertEquals("[]", TuchezeActivity.loadPurchaseString());
	}
}
