/*
 * Checks that the manifest's launcher entry is TuchezeActivity and that starting it sets hot and
 * builds its IapManager.
 */
package ca.talbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TuchezeActivityTest {

	@Test
	public void launcherStartsTheActivityWithItsIapManager() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("ca.talbevan");
		assertEquals(new ComponentName("ca.talbevan", TuchezeActivity.class.getName()), launch.getComponent());

		TuchezeActivity activity = Robolectric.buildActivity(TuchezeActivity.class, launch).setup().get();
		// onCreate sets hot, which IapManager and the purchase preferences depend on.
		assertSame(activity, TuchezeActivity.hot);
		assertNotNull(activity.iapManager);
	}
}
