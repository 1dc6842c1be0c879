// Stand-in for the game's native engine, not the engine: a Robolectric shadow of TuchezeActivity's
// native methods that records and prints each call the engine would receive.
package ca.talbevan;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TuchezeActivity.class)
public class ShadowTuchezeActivity extends ShadowActivity {

	/** The calls the engine received, oldest first. */
	public static final List<String> calls = new ArrayList<>();

	/** No engine library to load. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	private static void record(String call) {
		calls.add(call);
		System.out.println("engine <- " + call);
	}

	@Implementation
	protected static void nativePurchaseComplete(String id, int result, String token, String extra) {
		record("nativePurchaseComplete " + id + " " + result + " [" + token + "] [" + extra + "]");
	}

	@Implementation
	protected static void nativeProductsStatus(IapManager.ProductStatus[] statuses) {
		StringBuilder call = new StringBuilder("nativeProductsStatus");
		for (IapManager.ProductStatus s : statuses)
			call.append(" ").append(s.id).append(s.available ? " available " : " unavailable ").append(s.price)
					.append(s.purchased ? " purchased;" : " not purchased;");
		record(call.toString());
	}

	@Implementation
	protected static void nativeRegisterPush(String service, String token) {
		record("nativeRegisterPush " + service + " " + token);
	}

	@Implementation
	protected static void nativeDiagnostic(String category, String message) {
		record("nativeDiagnostic " + category + " " + message);
	}

	@Implementation
	protected static void nativeRecordPush(String json) {
		record("nativeRecordPush " + json);
	}
}
