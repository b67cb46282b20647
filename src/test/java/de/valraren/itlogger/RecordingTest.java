/*
 * Tests calibration, the checks Start makes, a full recording and GPS tags on pictures. setUp adds
 * a shadow accelerometer before launching iTloggerActivity, and accelerate pushes a reading to
 * every registered sensor listener. The recording test reopens the written SQLite file read-only
 * and joins GPS, SENSOREN and OBD on UTC. Static state is set directly where a test needs it, and
 * the App rule resets it between tests.
 */
package de.valraren.itlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.Button;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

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
public class RecordingTest {

	@Rule
	public App tmp = new App();

	private Sensor accelerometer;
	private iTloggerActivity a;
	private Button button;

	@Before
	public void setUp() {
		// Registered before the activity is launched, so it is already present when the activity
		// starts.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(accelerometer);
		a = App.launch(iTloggerActivity.class, null);
		button = (Button) a.findViewById(R.id.startstop);
	}

	private void accelerate(float x, float y, float z) {
		shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	/**
	 * Presses a button on the latest dialog and idles the main looper, so its effects are visible
	 * to the next assertion.
	 */
	private void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * COUNT(*) returns a single row with a single column.
	 */
	private static int count(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void calibrateChoosesTheGravityAxis() {
		// Calibration is refused until a save folder name is set.
		shadowOf(a).clickMenuItem(R.id.calibrate);
		assertEquals(a.getString(R.string.pleasesetname), ShadowToast.getTextOfLatestToast());
		assertFalse(iTloggerActivity.calibrated);

		App.named();
		shadowOf(a).clickMenuItem(R.id.calibrate);
		assertTrue(iTloggerActivity.calibrated && iTloggerActivity.mScreenOrientationLocked);
		// lying on its side, screen to the left: gravity on y, negative
		accelerate(0f, -9.80665f, 0.5f);
		assertEquals(1, Sensoren.z);
		assertTrue(Sensoren.rotate);
		assertFalse(iTloggerActivity.calibrate);
		accelerate(0.980665f, -9.80665f, 1.96133f);
		// Readings are expected in hundredths of g: 0.980665 is 0.1 g and gives 10, 1.96133 is 0.2
		// g and gives 20, and the gravity reading of 9.80665 gives -100.
		assertArrayEquals(new int[] {10, 20, -100}, Sensoren.values_a);
	}

	@Test
	public void calibrateOnAFlatPhone() {
		App.named();
		shadowOf(a).clickMenuItem(R.id.calibrate);
		accelerate(0.5f, 0f, 9.80665f);
		// The first reading calibrates a flat phone, with gravity on z. The second reading has the
		// same magnitudes, but here x and y come out negated: -10 and -20.
		accelerate(0.980665f, 1.96133f, 9.80665f);
		assertEquals(2, Sensoren.z);
		assertArrayEquals(new int[] {-10, -20, -100}, Sensoren.values_a);
	}

	@Test
	public void startIsRefusedUntilEverythingIsSet() {
		button.performClick();
		assertEquals(a.getString(R.string.pleasesetname), ShadowToast.getTextOfLatestToast());
		App.named();
		button.performClick();
		assertEquals(a.getString(R.string.pleasecalibrate), ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(R.id.calibrate);
		// OBD switched on but not yet ready gives the wait toast, and the button still says Start.
		iTloggerPreferences.obdactive = true;
		button.performClick();
		assertEquals(a.getString(R.string.plswaitobd), ShadowToast.getTextOfLatestToast());
		assertEquals("Start", button.getText().toString());
		// With firsttime false, Start asks for folders to be deleted and recording does not begin.
		iTloggerActivity.firsttime = false;
		button.performClick();
		assertEquals(a.getString(R.string.plsdeletefolders), ShadowToast.getTextOfLatestToast());
		assertFalse(iTloggerActivity.start);
		assertEquals("Start", button.getText().toString());
	}

	@Test
	public void startRecordsAndStopCloses() throws Exception {
		// Camera on, OBD slot 0 selected with the value 800, and a GPS fix, so each table gets
		// data.
		App.named();
		iTloggerPreferences.camactive = true;
		iTloggerPreferences.sensorfrequency = 100;
		OBD2_Activity.selected[0] = true;
		OBD2_Activity.OBD_values[0] = 800;
		shadowOf(a).clickMenuItem(R.id.calibrate);
		// The first reading calibrates. The second is a reading with gravity on z, which is
		// expected as -100.
		accelerate(0f, 0f, 9.80665f);
		accelerate(0f, 0f, 9.80665f);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.68);
		fix.setLongitude(10.93);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		button.performClick();
		assertEquals("Stop", button.getText().toString());
		// formattedDate is set when recording starts and names the folder.
		File folder = new File(tmp.getRoot(), "iTLogger/trip_" + iTloggerActivity.formattedDate);
		assertTrue(new File(folder, "DCIM/.nomedia").isFile());
		// Waits until DCIM holds more than two entries: the .nomedia file plus pictures.
		App.waitFor(() -> new File(folder, "DCIM").list().length > 2, 5000);
		assertTrue(a.getSupportActionBar().getTitle().toString().matches("Recording since [1-9][0-9]*s"));
		assertTrue(a.getSupportActionBar().getSubtitle().toString().endsWith("% free space"));
		shadowOf(a).clickMenuItem(R.id.preferences);
		// Preferences and calibration are blocked while recording.
		assertEquals(a.getString(R.string.plsstoprec), ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(R.id.calibrate);
		assertEquals(a.getString(R.string.plsstoprec), ShadowToast.getTextOfLatestToast());

		button.performClick();
		// Stop asks for confirmation. The negative button keeps recording.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(iTloggerActivity.start);
		button.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(iTloggerActivity.start);
		// The database is closed asynchronously after Stop, so the test waits before reading the
		// file.
		App.waitFor(() -> !SQLite.db.isOpen(), 2000);
		assertEquals(1, new File(tmp.getRoot(), "iTLogger").list().length);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(folder + "/data.sqlite", null, SQLiteDatabase.OPEN_READONLY);
		int rows = count(db, "SENSOREN");
		assertTrue(rows > 5);
		// Each SENSOREN row has an OBD row.
		assertEquals(rows, count(db, "OBD"));
		Cursor c = db.rawQuery("SELECT GPS.Latitude, GPS.Longitude, ZAcceleration, EngineRPM, VehicleSpeed "
				+ "FROM GPS JOIN SENSOREN USING (UTC) JOIN OBD USING (UTC)", null);
		assertTrue(c.moveToFirst());
		// Coordinates are stored as millionths of a degree: 50.68 gives 50680000.
		assertEquals(50680000, c.getInt(0));
		assertEquals(10930000, c.getInt(1));
		assertEquals(-100, c.getInt(2));
		assertEquals(800, c.getInt(3));
		// Vehicle speed was not selected, so its column stays NULL.
		assertTrue(c.isNull(4));
		c.close();
		db.close();

		// After a recording, Start asks for calibration again.
		button.performClick();
		assertEquals(a.getString(R.string.pleasecalibrate), ShadowToast.getTextOfLatestToast());
	}

	/** Leaving the screen while a picture is being taken: the camera is released after the shot is saved. */
	@Test
	public void leavingDuringAShotKeepsThePicture() throws Exception {
		// Built directly so the test holds the controller and can pause it in the middle of a
		// shot.
		ActivityController<iTloggerActivity> c = Robolectric.buildActivity(iTloggerActivity.class).setup();
		App.named();
		iTloggerActivity.calibrated = true;
		iTloggerPreferences.camactive = true;
		c.get().findViewById(R.id.startstop).performClick();
		Camera camera = ReflectionHelpers.getField(c.get(), "mCamera");
		// Waits at most about 5000 ms for the preview to start.
		for (int i = 0; i < 5000 && !shadowOf(camera).isPreviewing(); i++) {
			Thread.sleep(1);
		}
		// Pausing during a shot must still save the picture. DCIM then holds .nomedia and one
		// picture, and recording stops.
		c.pause();
		File dcim = new File(tmp.getRoot(), "iTLogger/trip_" + iTloggerActivity.formattedDate + "/DCIM");
		assertEquals(2, dcim.list().length);
		assertFalse(iTloggerActivity.start);
	}

	@Test
	public void pictureGetsGpsTags() throws Exception {
		// Sets the static path fields directly, so the callback can write a picture without
		// starting a recording.
		iTloggerActivity.paths = tmp.getRoot() + "/";
		iTloggerActivity.dirName = "trip";
		// The assertions read gps_data[0] as longitude and gps_data[1] as latitude, in millionths
		// of a degree: -151210000 gives -151.21 and -33860000 gives 33.86 S.
		GPS.gps_data[0] = -151210000;
		GPS.gps_data[1] = -33860000;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// Calls the picture callback directly with an 8x8 JPEG. The camera argument is null.
		a.mPicture.onPictureTaken(jpeg.toByteArray(), null);

		ExifInterface exif = new ExifInterface(iTloggerActivity.exifFile);
		assertTrue(iTloggerActivity.exifFile.startsWith(tmp.getRoot() + "/trip/DCIM/iTL_"));
		// 33.86 S is 33 degrees, 51 minutes and 36 seconds
		assertTrue(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE).matches("33/1,51/1,3600[0-9]/1000"));
		assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertEquals(-151.21, latLong[1], 0.0001);
	}
}
