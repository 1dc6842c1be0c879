package ca.talbevan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The game's activity. The native engine runs behind it: it calls in through iapManager and the
 * static methods here, and hears back through the native methods.
 */
public class TuchezeActivity extends Activity {

	static {
		System.loadLibrary("tucheze");
	}

	/** The running activity; IapManager uses it as its Context and UI thread. */
	static TuchezeActivity hot;

	/** Set once the engine has registered for push; token refreshes are sent from then on. */
	static boolean pushRegistered = false;

	/** The app's in-app purchase service, called by the engine. */
	final IapManager iapManager = new IapManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hot = this;
	}

	// Called by the engine

	static void registerPush() {
		pushRegistered = true;
		nativeRegisterPush("GCM", FirebaseInstanceId.getInstance().getToken());
	}

	// Called by IapManager and the push services

	static void savePurchaseString(String json) {
		purchasePreferences().edit().putString("purchases", json).apply();
	}

	static String loadPurchaseString() {
		return purchasePreferences().getString("purchases", "");
	}

	private static SharedPreferences purchasePreferences() {
		return hot.getSharedPreferences("iap", MODE_PRIVATE);
	}

	void diagnostic(String category, String message) {
		nativeDiagnostic(category, message);
	}

	static void recordPush(String json) {
		nativeRecordPush(json);
	}

	// The engine's entry points (JNI)

	static native void nativePurchaseComplete(String id, int result, String token, String extra);

	static native void nativeProductsStatus(IapManager.ProductStatus[] statuses);

	static native void nativeRegisterPush(String service, String token);

	static native void nativeDiagnostic(String category, String message);

	static native void nativeRecordPush(String json);
}
