/*
 * Checks what the push services pass to the engine: token refreshes only after registerPush, and
 * messages only when they carry a payload extra.
 */
package ca.talbevan;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final List<String> calls = ShadowTuchezeActivity.calls;

	@Before
	public void start() {
		calls.clear();
		// Static and set by registerPush, so it is reset before each test to start unregistered.
		TuchezeActivity.pushRegistered = false;
	}

	private static void startService(Class<? extends Service> service, Intent intent) {
		// Creates the service with the intent and starts it once, as on a Firebase event.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	@Test
	public void tokenIsSentOnceRegistered() {
		Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
		startService(KibaoPushIDService.class, refresh);
		assertEquals(List.of(), calls);

		TuchezeActivity.registerPush();
		startService(KibaoPushIDService.class, refresh);
		String sent = "nativeRegisterPush GCM " + FirebaseInstanceId.getInstance().getToken();
		// registerPush sends the token, then the refresh sends it again; FirebaseInstanceId keeps
		// one token, so both match.
		assertEquals(List.of(sent, sent), calls);
	}

	@Test
	public void onlyAPayloadReachesTheEngine() {
		startService(KibaoPushService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("payload", "{\"gift\":1}"));
		// A message with only a title is dropped.
		startService(KibaoPushService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "hi"));
		assertEquals(List.of("nativeRecordPush {\"gift\":1}"), calls);
	}
}
