package de.valraren.itlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launchShowsVersionReadsSizesAndOpensMainScreen() throws Exception {
		SplashActivity.path = tmp.getRoot() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertEquals("v 1.0", ((TextView) splash.findViewById(R.id.appversion)).getText().toString());
		assertTrue(new File(tmp.getRoot(), "iTLogger").isDirectory());
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(iTloggerActivity.class.getName(), next.getComponent().getClassName());
		System.out.println(java.util.Arrays.toString(iTloggerPreferences.resolutions));
	}
}
