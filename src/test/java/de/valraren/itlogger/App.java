package de.valraren.itlogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A test's storage folder; before the test it sets back the app's static state, after it pauses the
 * activities the test started, which ends their update threads. Also the steps the tests share.
 */
final class App extends TemporaryFolder {

	private static final List<ActivityController<?>> started = new ArrayList<>();

	@Override
	protected void before() throws Throwable {
		super.before();
		reset(getRoot());
	}

	@Override
	protected void after() {
		for (ActivityController<?> controller : started) {
			if (!controller.get().isFinishing()) {
				controller.pause();
			}
		}
		started.clear();
		OBD2_Activity.run = false;
		super.after();
	}

	/** Points the app's storage at root and sets back every static that a job changes. */
	private static void reset(File root) {
		SplashActivity.path = iTloggerActivity.path = root + "/";
		iTloggerActivity.space = root;
		iTloggerActivity.calibrate = iTloggerActivity.calibrated = iTloggerActivity.nameset = false;
		iTloggerActivity.start = iTloggerActivity.exit = iTloggerActivity.spaceError = false;
		iTloggerActivity.mScreenOrientationLocked = false;
		iTloggerActivity.firsttime = true;
		iTloggerActivity.stopwatch = 0;
		iTloggerActivity.dbnamefolder = null;
		Sensoren.x = 0;
		Sensoren.y = 1;
		Sensoren.z = 2;
		Sensoren.rotate = false;
		Arrays.fill(Sensoren.values_a, 0);
		Arrays.fill(Sensoren.values_g, 0);
		Arrays.fill(GPS.gps_data, 0);
		iTloggerPreferences.obdactive = iTloggerPreferences.camactive = iTloggerPreferences.ready = false;
		iTloggerPreferences.picturefrequency = 0;
		OBD2_Activity.run = OBD2_Activity.noreconnect = false;
		Arrays.fill(OBD2_Activity.selected, false);
		Arrays.fill(OBD2_Activity.PID_all, false);
		Arrays.fill(OBD2_Activity.OBD_values, 0);
		OBD2_Activity.VID = "";
		OBD2_Service.error = OBD2_Service.errorcountconnect = 0;
	}

	/** What typing the save folder name "trip" in the preferences sets. */
	static void named() {
		iTloggerActivity.dbnamefolder = "trip";
		iTloggerActivity.nameset = true;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("nameset", true).commit();
	}

	/** Runs the main looper until done holds, or fails after ms. */
	static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The activity that from started last, checked to be of type, created and resumed. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent + ", not " + type.getSimpleName());
		}
		return launch(type, intent);
	}

	/** Creates and resumes the activity as Android would for intent. */
	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		started.add(controller);
		return controller.setup().get();
	}
}
