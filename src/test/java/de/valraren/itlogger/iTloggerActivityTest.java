/*
 * Tests the main screen. Sensor, GPS and OBD values must appear in its text views, and a swipe
 * must switch the view. After a resume the values update and the preview holds the activity's open
 * camera. Destroying the activity must leave no sensor or location listeners. The About screen
 * shows its version and links. Exit works from the menu and from Back, with the process exit
 * caught by a SecurityManager.
 */
package de.valraren.itlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.security.Permission;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class iTloggerActivityTest {

	@Rule
	public App tmp = new App();

	private Sensor accelerometer, gyroscope;

	@Before
	public void setUp() {
		// Both sensors are added before any activity is launched, so each test sees them.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(gyroscope);
	}

	private String text(iTloggerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void liveValuesAndSwipe() throws Exception {
		// The name is set but calibration is not, so the launch toasts the calibration prompt.
		App.named();
		iTloggerActivity a = App.launch(iTloggerActivity.class, null);
		assertEquals(a.getString(R.string.pleasecalibrate), ShadowToast.getTextOfLatestToast());

		shadowOf(a).clickMenuItem(R.id.calibrate);
		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		// The first reading calibrates a flat phone. The next reading is shown as -0.1, -0.2 and
		// -1.0 g.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.80665f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0.980665f, 1.96133f, 9.80665f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gyroscope).setValues(new float[] {0.5f, -1.25f, 2f}).build());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.68);
		fix.setLongitude(10.93);
		fix.setAltitude(480);
		fix.setSpeed(12.5f);
		fix.setBearing(90f);
		LocationManager locations = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		OBD2_Activity.selected[0] = OBD2_Activity.selected[8] = true;
		OBD2_Activity.OBD_values[0] = 1726;
		OBD2_Activity.VID = "1D4GP00R55B123456";

		// The screen updates on a timer, so the test waits until the RPM text shows the value set
		// above.
		App.waitFor(() -> text(a, R.id.RPM).endsWith("1726 RPM"), 2000);
		assertEquals("X: -0.1", text(a, R.id.accx));
		assertEquals("Y: -0.2", text(a, R.id.accy));
		assertEquals("Z: -1.0", text(a, R.id.accz));
		assertEquals("Y: -1.25", text(a, R.id.gyry));
		assertEquals("Latitude: 50.68", text(a, R.id.lat));
		assertEquals("Altitude: 480 m", text(a, R.id.altitude));
		assertEquals("Speed: 12.5 m/s", text(a, R.id.speed));
		assertEquals("Vehicle ID: 1D4GP00R55B123456", text(a, R.id.vehicleid));
		assertEquals("Vehicle speed: not selected", text(a, R.id.Speed));

		ViewSwitcher switcher = (ViewSwitcher) a.findViewById(R.id.viewswitcher);
		long t = SystemClock.uptimeMillis();
		// A horizontal move from 300 to 50 within 100 ms is a leftward fling. It is expected to
		// switch to child 1.
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 200, 0));
		assertEquals(1, switcher.getDisplayedChild());
	}

	/** Back on the screen the values update again and the preview has an open camera; closing it drops the listeners. */
	@Test
	public void returningToTheScreenAndClosingIt() throws Exception {
		// Built directly so the test can drive each lifecycle step itself.
		ActivityController<iTloggerActivity> c = Robolectric.buildActivity(iTloggerActivity.class).setup();
		iTloggerActivity a = c.get();
		c.pause().stop().restart().resume();
		// Gyroscope values are shown divided by 100: 125 appears as 1.25.
		Sensoren.values_g[0] = 125;
		App.waitFor(() -> text(a, R.id.gyrx).equals("X: 1.25"), 2000);
		iTloggerActivity.CameraPreview preview = (iTloggerActivity.CameraPreview)
				((FrameLayout) a.findViewById(R.id.camerapreview)).getChildAt(0);
		// surfaceCreated is called by hand, and the preview then opens the camera.
		preview.surfaceCreated(preview.getHolder());
		Camera camera = ReflectionHelpers.getField(preview, "mCamera");
		// The preview and the activity must hold the same camera object.
		assertSame(camera, ReflectionHelpers.getField(a, "mCamera"));
		assertFalse(shadowOf(camera).isReleased());
		assertTrue(shadowOf(camera).isPreviewing());

		c.pause().stop().destroy();
		assertFalse(shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).hasListener(a));
		assertTrue(shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aboutShowsVersionAndLinks() {
		iTloggerActivity a = App.launch(iTloggerActivity.class, null);
		shadowOf(a).clickMenuItem(R.id.about);
		MenuAboutActivity about = App.next(a, MenuAboutActivity.class);

		assertEquals("v 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		assertEquals("http://www.apache.org/licenses/LICENSE-2.0",
				((TextView) about.findViewById(R.id.url)).getUrls()[0].getURL());
		assertEquals(1, ((TextView) about.findViewById(R.id.sourceforge)).getUrls().length);
		assertEquals("http://university.example/",
				((TextView) about.findViewById(R.id.whatisthis)).getUrls()[0].getURL());
		shadowOf(about).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(about).getNextStartedActivity();
		assertEquals(iTloggerActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** Exit passes through exitall and OBD2_Activity back to iTloggerActivity, which ends the process. */
	private void assertExits(iTloggerActivity a) {
		assertTrue(iTloggerActivity.exit);
		OBD2_Activity obd = App.next(a, OBD2_Activity.class);
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			App.next(obd, iTloggerActivity.class);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void exitFromMenuAndFromBack() {
		iTloggerActivity a = App.launch(iTloggerActivity.class, null);
		shadowOf(a).clickMenuItem(R.id.exit);
		assertExits(a);

		// Cleared so the second path starts without the exit flag.
		iTloggerActivity.exit = false;
		a = App.launch(iTloggerActivity.class, null);
		a.onBackPressed();
		// Back asks for confirmation, and only the positive button leads to exiting.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertExits(a);
	}
}
