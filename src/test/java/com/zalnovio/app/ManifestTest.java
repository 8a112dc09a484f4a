/*
 * Checks under Robolectric that each of three permission names in the app's Manifest class is
 * declared by the package com.zalnovio.app; getPermissionInfo throws for a name no package
 * declares, which fails the test.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

	@Test
	public void eachPermissionNameIsDeclaredByTheApp() throws Exception {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		for (String name : new String[] { Manifest.permission.C2D_MESSAGE, Manifest.permission.MAPS_RECEIVE, Manifest.permission.RECEIVE_ADM_MESSAGE }) {
			assertEquals("com.zalnovio.app", packageManager.getPermissionInfo(name, 0).packageName);
		}
	}
}
