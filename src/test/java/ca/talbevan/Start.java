/*
 * Runs the app once under Robolectric the way the engine would: launch, a store session with a
 * purchase, a failed purchase and a refresh, then push registration, a token refresh and two
 * messages. It asserts nothing; the printed calls are the output.
 */
package ca.talbevan;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and plays the engine and Firebase; what reaches the engine is
 * printed by its stand-in. Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		// This is null if the package declares no launcher activity, and the next line then
		// throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("launching " + launch.getComponent().flattenToShortString());
		IapManager iap = Robolectric.buildActivity(TuchezeActivity.class, launch).setup().get().iapManager;

		BillingClient.catalogue.put("gem_pack", "$0.99");
		BillingClient.catalogue.put("coin_chest", "$4.99");
		// Requests to the store are answered only once a key is given.
		iap.initialize("ZW5naW5lIGtleQ==");
		iap.getStatus(new String[] {"gem_pack", "coin_chest", "no_such_item"});
		iap.startPurchase("gem_pack");
		// no_such_item is not in the catalogue.
		iap.startPurchase("no_such_item");
		iap.refreshPurchases();
		System.out.println("saved purchases: " + TuchezeActivity.loadPurchaseString());

		TuchezeActivity.registerPush();
		Robolectric.buildService(KibaoPushIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
		Robolectric.buildService(KibaoPushService.class, new Intent(message).putExtra("payload", "{\"gift\":\"gem_pack\"}")).create().startCommand(0, 1);
		// The payload went onto a copy, so this message carries only a title, which PushTest
		// expects never to reach the engine.
		Robolectric.buildService(KibaoPushService.class, message.putExtra("title", "no payload")).create().startCommand(0, 2);
	}
}
