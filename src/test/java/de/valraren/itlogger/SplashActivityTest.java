/*
 * Tests the splash screen. With storage mounted, it shows the version, creates the iTLogger
 * folder, starts the main screen, and fills the resolution list and width from the camera's sizes.
 * With storage removed, it shows a toast and finishes without starting another activity.
 */
package de.valraren.itlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Rule
	public App tmp = new App();

	@Test
	public void launchShowsVersionReadsSizesAndOpensMainScreen() throws Exception {
		// The mounted state is set before the launch, because the activity checks it during
		// creation.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SplashActivity splash = App.launch(SplashActivity.class, null);

		assertEquals("v 1.0", ((TextView) splash.findViewById(R.id.appversion)).getText().toString());
		assertTrue(new File(tmp.getRoot(), "iTLogger").isDirectory());
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda store the intent it found. The main screen is
		// started after the launch returns, so the test waits for it.
		App.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 5000);
		assertEquals(iTloggerActivity.class.getName(), next[0].getComponent().getClassName());
		// the camera's sizes, ascending: 320x240, 640x480, 800x600
		assertArrayEquals(new CharSequence[] {"Low 320x240", "Middle 320x240", "High 640x480", "Max 800x600"},
				iTloggerPreferences.resolutions);
		// The expected width is that of the Low entry.
		assertEquals(320, iTloggerPreferences.w);
	}

	@Test
	public void noStorageToastsAndFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Only create() runs, which is enough for the refusal checked below.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

		assertEquals(splash.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
