/*
 * Runs a sensor, GPS, OBD and camera logging session on one screen. A background thread posts a
 * message every 250 ms to mdataHandler, which rewrites all readouts on the UI thread and, while
 * recording, the elapsed time and the free-space check. The start button creates a timestamped
 * session folder with a DCIM subfolder, then starts updateDB, which writes to data.sqlite in that
 * folder, and, if enabled, the camera thread, whose pictures mPicture saves and tags with GPS EXIF
 * data. Static flags such as start, takepicture, picsaved, calibrated and nameset are shared by
 * the threads, callbacks and lifecycle methods, and clearing start or takepicture ends the loops.
 * Horizontal swipes page a ViewSwitcher.
 */
package de.valraren.itlogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureOverlayView;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives accelerometer and gyroscope events itself, and gets fling callbacks through the
 * GestureDetector built in onCreate.
 */
public class iTloggerActivity extends SherlockActivity implements SensorEventListener,
		GestureDetector.OnGestureListener {
	
	/**
	 * Makes lockScreenOrientation act only once until unlockScreenOrientation clears it.
	 */
	public static boolean mScreenOrientationLocked;
	
	private Camera mCamera;
	private CameraPreview mPreview;
	/**
	 * The running capture thread. Setting this to null does not stop it; its loop ends when
	 * takepicture is cleared or mCamera becomes null.
	 */
	private camera mcamera;
	private updateDB mupdateDB;
	
	private GestureDetector gesturedetector = null;
	/**
	 * Fling thresholds used by onFling: velocity in pixels per second, distance in pixels along x.
	 */
	int SWIPE_MIN_VELOCITY = 100;
	int SWIPE_MIN_DISTANCE = 100;
	private ViewSwitcher switcher;
	private SensorManager sensorManager;
	private LocationListener mlocListener;
	/**
	 * start gates the recording loop, the stopwatch and the picture loop's setup. calibrated gates
	 * sensor forwarding. calibrate, calibrated and nameset are saved in onPause and restored in
	 * onResume. exit makes any later onCreate end the process.
	 */
	public static boolean calibrate = false, calibrated = false, nameset = false,
			start = false, end = false, exit = false;
	long Date = 0;
	public static final int UPDATE_GUI = 999;
	public boolean update = true;
	/**
	 * takepicture keeps the capture loop running; picsaved is the handshake between that loop and
	 * mPicture.
	 */
	public boolean takepicture = false, picsaved = true;
	private static final String TAG = "iTLogger";
	double course, longit, latit, alt, spee;
	int refresh_sensors_time;
	/**
	 * paths is path plus the app name and a slash. dirName is dbnamefolder, an underscore and the
	 * start timestamp. exifFile is set by getOutputMediaFile and read back by mPicture.
	 */
	static String formattedDate = null, dirName = null, path = "/sdcard/",
			paths = null, appname, exifFile, dcimpath,
			NOMEDIAFILE = ".nomedia";
	/**
	 * Rotation is read once in onCreate from the display.
	 */
	static int Rotation, ORIENTATION_ROTATE_90 = 6,
			ORIENTATION_ROTATE_NORMAL = 1;
	static String dbnamefolder;
	static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Counts 250 ms GUI ticks while recording; every stop path resets it to 0.
	 */
	static int stopwatch = 0;
	/**
	 * 1 means the next button press starts recording, 0 means it asks to stop. It comes from the
	 * button tag, or is forced to 1 while spaceError is set.
	 */
	static int status;
	static String title = ""; 
	/**
	 * Storage root queried on every tick for free, total and usable bytes.
	 */
	static File space = new File("/sdcard/");
	public static boolean nospace = false, firsttime = true;
	static boolean spaceError = false;
	/**
	 * Full wake lock, created in onCreate, acquired in onResume and released in onPause, so the
	 * two calls stay paired.
	 */
	private PowerManager.WakeLock wl;

	/**
	 * Built on the main thread, so handleMessage runs there and may touch views. Because onCreate
	 * also runs there, messages posted by the thread it starts are handled only after
	 * setContentView.
	 */
	private final Handler mdataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_GUI:
				if (start) {

					long freeSpace = space.getFreeSpace();
					float totalSpace = space.getTotalSpace();
					float usableSpace = space.getUsableSpace();
					// Percent of usable space. For example, 8 GB usable of 32 GB total gives 25.0
					// and shows as 25. The 100 MiB threshold below uses getFreeSpace instead,
					// which can be larger.
					float procent = usableSpace / totalSpace * 100;
					int prozent = (int) procent;

					if (firsttime) {
						// The threshold is 100 MiB (104857600 bytes). The check repeats on each
						// tick until it fails once. After that firsttime stays false, and the
						// start button only shows plsdeletefolders, until a deletion in the
						// explorer sets it back.
						if (freeSpace < 100 * 1024 * 1024) { 
							// Shows the storage warning, then stops recording the same way the
							// confirmed stop does.
							AlertDialog diabox = fullspace();
							diabox.show();
							iTloggerActivity.firsttime = false;
							spaceError = true;
							// The button tag is left as it was; spaceError makes the click handler
							// treat the next press as a start anyway.
							Button startstopbutton = (Button) findViewById(R.id.startstop);
							startstopbutton.setText(R.string.start);
							start = false;
							stopwatch = 0;
							takepicture = false;
							unlockScreenOrientation();
							status = 1;
							calibrate = false;
							calibrated = false;
							if (mcamera != null) {
								mcamera = null;
							}
							if (mupdateDB != null) {
								mupdateDB = null;
							}
						}
					}

					// the GUI is updated every 250 ms, so four ticks make one second
					stopwatch++;
					// Integer division truncates. For example, stopwatch 10 gives "2".
					title = String.valueOf(stopwatch / 4); 
					ActionBar actionBar = getSupportActionBar();
					actionBar.setTitle(getString(R.string.recsince) + " "
							+ title + "s");
					actionBar.setSubtitle(prozent
							+ getString(R.string.freespace));
				}

				// The axis values pass through DivDecimal, which takes an int, so they are scaled
				// by 100. For example, 981 shows as 9.81.
				TextView gyrx = (TextView) findViewById(R.id.gyrx);
				String xaxis = getString(R.string.xaxis);
				gyrx.setText(xaxis + ": " + DivDecimal(Sensoren.values_g[0], 2));
				TextView gyry = (TextView) findViewById(R.id.gyry);
				String yaxis = getString(R.string.yaxis);
				gyry.setText(yaxis + ": " + DivDecimal(Sensoren.values_g[1], 2));
				TextView gyrz = (TextView) findViewById(R.id.gyrz);
				String zaxis = getString(R.string.zaxis);
				gyrz.setText(zaxis + ": " + DivDecimal(Sensoren.values_g[2], 2));

				TextView accx = (TextView) findViewById(R.id.accx);
				accx.setText(xaxis + ": " + DivDecimal(Sensoren.values_a[0], 2));
				TextView accy = (TextView) findViewById(R.id.accy);
				accy.setText(yaxis + ": " + DivDecimal(Sensoren.values_a[1], 2));
				TextView accz = (TextView) findViewById(R.id.accz);
				accz.setText(zaxis + ": " + DivDecimal(Sensoren.values_a[2], 2));

				// gps_data layout as read here: 0 longitude and 1 latitude scaled by 10^6, 2 speed
				// and 4 course scaled by 100, 3 altitude shown as stored.
				TextView longi = (TextView) findViewById(R.id.longitude);
				String longitude = getString(R.string.longitude);
				longi.setText(longitude + ": "
						+ DivDecimal(GPS.gps_data[0], 6));
				TextView lat = (TextView) findViewById(R.id.lat);
				String latitude = getString(R.string.latitude);
				lat.setText(latitude + ": " + DivDecimal(GPS.gps_data[1], 6));
				TextView velo = (TextView) findViewById(R.id.speed);
				String speed = getString(R.string.speed);
				velo.setText(speed + ": " + DivDecimal(GPS.gps_data[2], 2)
						+ " m/s");
				TextView alti = (TextView) findViewById(R.id.altitude);
				String altitude = getString(R.string.altitude);
				alti.setText(altitude + ": " + GPS.gps_data[3] + " m"); 
				TextView cour = (TextView) findViewById(R.id.cour);
				String cours = getString(R.string.course);
				cour.setText(cours + ": " + DivDecimal(GPS.gps_data[4], 2)
						+ " " + "\u00B0");

				// OBD indexes 0 to 7 follow one pattern: the text is "not selected" when the
				// parameter is unselected or its value is the -255 marker, otherwise the value
				// with its unit.
				String rpmv = getString(R.string.enginerpm);
				TextView RPM = (TextView) findViewById(R.id.RPM);
				if (OBD2_Activity.selected[0]) {
					if (OBD2_Activity.OBD_values[0] != -255) {
						RPM.setText(rpmv + ": " + OBD2_Activity.OBD_values[0]
								+ " RPM"); 
					} else {
						RPM.setText(rpmv + ": "
								+ getString(R.string.notselected));
					}
				} else {
					RPM.setText(rpmv + ": " + getString(R.string.notselected));
				}

				String vs = getString(R.string.vehiclespeed);
				TextView Speed = (TextView) findViewById(R.id.Speed);
				if (OBD2_Activity.selected[1]) {
					if (OBD2_Activity.OBD_values[1] != -255) {
						Speed.setText(vs + ": " + OBD2_Activity.OBD_values[1]
								+ " km/h");
					} else {
						Speed.setText(vs + ": "
								+ getString(R.string.notselected));
					}
				} else {
					Speed.setText(vs + ": " + getString(R.string.notselected));
				}

				String tp = getString(R.string.throttlepos);
				TextView throttle = (TextView) findViewById(R.id.Throttle);
				if (OBD2_Activity.selected[2]) {
					if (OBD2_Activity.OBD_values[2] != -255) {
						throttle.setText(tp + ": " + OBD2_Activity.OBD_values[2]
								+ " %");
					} else {
						throttle.setText(tp + ": "
								+ getString(R.string.notselected));
					}
				} else {
					throttle.setText(tp + ": " + getString(R.string.notselected));
				}

				String bp = getString(R.string.barpressure);
				TextView BarometricPressure = (TextView) findViewById(R.id.barometricpressure);
				if (OBD2_Activity.selected[3]) {
					if (OBD2_Activity.OBD_values[3] != -255) {
						BarometricPressure.setText(bp + ": "
								+ OBD2_Activity.OBD_values[3] + " kPa");
					} else {
						BarometricPressure.setText(bp + ": "
								+ getString(R.string.notselected));
					}
				} else {
					BarometricPressure.setText(bp + ": "
							+ getString(R.string.notselected));
				}

				String at = getString(R.string.airtemp);
				TextView Ambienttemp = (TextView) findViewById(R.id.Ambienttemp);
				if (OBD2_Activity.selected[4]) {
					if (OBD2_Activity.OBD_values[4] != -255) {
						Ambienttemp.setText(at + ": "
								+ OBD2_Activity.OBD_values[4] + " " + "\u00B0"
								+ "C");
					} else {
						Ambienttemp.setText(at + ": "
								+ getString(R.string.notselected));
					}
				} else {
					Ambienttemp.setText(at + ": " + getString(R.string.notselected));
				}

				String ept = getString(R.string.torque);
				TextView EnginePercentTorque = (TextView) findViewById(R.id.percenttorque);
				if (OBD2_Activity.selected[5]) {
					if (OBD2_Activity.OBD_values[5] != -255) {
						EnginePercentTorque.setText(ept + ": "
								+ OBD2_Activity.OBD_values[5] + " %");
					} else {
						EnginePercentTorque.setText(ept + ": "
								+ getString(R.string.notselected));
					}
				} else {
					EnginePercentTorque.setText(ept + ": "
							+ getString(R.string.notselected));
				}

				String ert = getString(R.string.reftorque);
				TextView ReferenceTorque = (TextView) findViewById(R.id.referencetorque);
				if (OBD2_Activity.selected[6]) {
					if (OBD2_Activity.OBD_values[6] != -255) {
						ReferenceTorque.setText(ert + ": "
								+ OBD2_Activity.OBD_values[6] + " Nm");
					} else {
						ReferenceTorque.setText(ert + ": "
								+ getString(R.string.notselected));
					}
				} else {
					ReferenceTorque.setText(ert + ": "
							+ getString(R.string.notselected));
				}

				String iat = getString(R.string.intakeairtemp);
				TextView intakeairtemp = (TextView) findViewById(R.id.Intakeairtemp);
				if (OBD2_Activity.selected[7]) {
					if (OBD2_Activity.OBD_values[7] != -255) {
						intakeairtemp.setText(iat + ": "
								+ OBD2_Activity.OBD_values[7] + " " + "\u00B0"
								+ "C");
					} else {
						intakeairtemp.setText(iat + ": "
								+ getString(R.string.notselected));
					}
				} else {
					intakeairtemp.setText(iat + ": " + getString(R.string.notselected));
				}

				// Index 8 shows the VID string and has no -255 check.
				String vehid = getString(R.string.vehid);
				TextView dispvehid = (TextView) findViewById(R.id.vehicleid);
				if (OBD2_Activity.selected[8]) {
					dispvehid.setText(vehid + ": " + OBD2_Activity.VID);
				} else {
					dispvehid.setText(vehid + ": " + getString(R.string.notselected));
				}
				break;

			}
		}
	};

	public Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			// Besides returning the file, this call sets exifFile to the same path, which the EXIF
			// block below opens.
			File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);

			if (pictureFile == null) {
				Log.d(TAG,
						"Error creating media file, check storage permissions: ");
				picsaved = true;
				return;
			}

			// The try-with-resources closes the stream before ExifInterface reads the file. If the
			// write failed, the ExifInterface constructor throws and the IOException is logged
			// below.
			try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
				fos.write(data);
				Log.d(TAG, "Picture saved");
			} catch (FileNotFoundException e) {
				Log.d(TAG, "File not found: " + e.getMessage());
			} catch (IOException e) {
				Log.d(TAG, "Error accessing file: " + e.getMessage());
			}
			// Also after a failed write, so the capture thread goes on with the next picture.
			picsaved = true;

			try {
				// gps_data holds coordinates as ints scaled by 10^6. For example, 52510000 becomes
				// 52.51. EXIF takes magnitudes; the hemisphere goes into the REF tags below.
				double lat = Math.abs(DivDecimal(GPS.gps_data[1], 6));
				double longi = Math.abs(DivDecimal(GPS.gps_data[0], 6));

				ExifInterface exif = new ExifInterface(exifFile);

				// Degrees, minutes and thousandths of seconds. For example, latitude 52.51 gives
				// 52, then floor(0.51*60) = 30, then (52.51 - 52.5) * 3600000, about 36000, so the
				// string is close to "52/1,30/1,36000.0/1000", which is 36 seconds.
				int num1Lat = (int) Math.floor(lat);
				int num2Lat = (int) Math.floor((lat - num1Lat) * 60);
				double num3Lat = (lat - (num1Lat + ((double) num2Lat / 60)))
						* 3600000;

				int num1Lon = (int) Math.floor(longi);
				int num2Lon = (int) Math.floor((longi - num1Lon) * 60);
				double num3Lon = (longi - (num1Lon + ((double) num2Lon / 60)))
						* 3600000;

				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, num1Lat
						+ "/1," + num2Lat + "/1," + num3Lat + "/1000");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, num1Lon
						+ "/1," + num2Lon + "/1," + num3Lon + "/1000");

				// A raw value of exactly 0 is tagged S, and likewise W for longitude.
				if (GPS.gps_data[1] > 0)
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
				else
					exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");

				if (GPS.gps_data[0] > 0)
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
				else
					exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");

				exif.setAttribute(ExifInterface.TAG_MAKE, "iTLogger");
				// Rewrites the JPEG with the new tags in place.
				exif.saveAttributes();
			} catch (IOException e) {
				Log.e("PictureActivity", e.getLocalizedMessage());
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	};

	/**
	 * Every item returns true, including ids not handled here. Home relaunches this activity with
	 * CLEAR_TOP. Exit sets start and exit before exitall.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, iTloggerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.preferences:
			preferences();
			break;
		case R.id.calibrate:
			calibrate();
			break;
		case R.id.about:
			about();
			break;
		case R.id.exit:
			start = false;
			exit=true;
			exitall();
			break;
		}
		return true;
	}

	/**
	 * preferences, calibrate and about all refuse with a toast while recording.
	 */
	public void preferences() {
		if (start) {
			String plsstoprec = getString(R.string.plsstoprec);
			Context context = getApplicationContext();
			Toast.makeText(context, plsstoprec, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, iTloggerPreferences.class);
			startActivity(intent);
		}
	}

	/**
	 * Needs nameset. It sets both calibration flags and fixes the screen orientation until a stop
	 * unlocks it.
	 */
	public void calibrate() {
		if (start) {
			String plsstoprec = getString(R.string.plsstoprec);
			Context context = getApplicationContext();
			Toast.makeText(context, plsstoprec, Toast.LENGTH_LONG).show();
		} else {
			if (!nameset) {
				String pleasesetname = getString(R.string.pleasesetname);
				Context context = getApplicationContext();
				Toast.makeText(context, pleasesetname, Toast.LENGTH_LONG).show();
			} else {
				calibrate = true;
				calibrated = true;
				lockScreenOrientation();
			}
		}
	}

	public void about() {
		if (start) {
			String plsstoprec = getString(R.string.plsstoprec);
			Context context = getApplicationContext();
			Toast.makeText(context, plsstoprec, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, MenuAboutActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Cancelling only clears the thread's flag, so it stops after its current sleep; onResume
	 * makes a new one. commit writes the three flags synchronously before the activity can be
	 * killed.
	 */
	protected void onPause() {
		super.onPause();
		if (mupdateGUI != null) {
			mupdateGUI.cancel();
			mupdateGUI = null;
		}
		wl.release();
		releaseCamera();

		Context context = getApplicationContext();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("calibrate", calibrate);
		editor.putBoolean("calibrated", calibrated);
		editor.putBoolean("nameset", nameset);
		editor.commit();

		// Leaving the screen ends the recording loop in updateDB and the capture loop, which
		// would otherwise go on with the camera that onResume opens again.
		start = false;
		takepicture = false;
	}

	/**
	 * The defaults are false, so on a first run a name must be set and calibration done before
	 * recording.
	 */
	protected void onResume() {
		super.onResume();
		wl.acquire();

		Context context = getApplicationContext();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		calibrate = settings.getBoolean("calibrate", false);
		calibrated = settings.getBoolean("calibrated", false);
		nameset = settings.getBoolean("nameset", false);

		// onPause cancelled the update thread and released the camera: both come back here, the
		// camera for the preview, whose surface is created again after this, with no shot pending.
		if (mupdateGUI == null) {
			mupdateGUI = new updateGUI();
			mupdateGUI.start();
		}
		if (mCamera == null) {
			mCamera = getCameraInstance();
			// CameraPreview keeps its own reference, so the new instance is passed in here for
			// surfaceCreated and surfaceChanged to use.
			mPreview.mCamera = mCamera;
			picsaved = true;
		}
	}

	/**
	 * releaseCamera does nothing when onPause already released the camera.
	 */
	protected void onStop() {
		super.onStop();
		releaseCamera();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// exit is set by the exit menu and the back dialog, so an instance created after that ends
		// the process at once.
		if(exit){
			finish();
			System.exit(0);
		}
		
		if (mupdateGUI != null) {
			mupdateGUI = null;
		}
		mupdateGUI = new updateGUI();
		mupdateGUI.start();

		Context context1 = getApplicationContext();
		SharedPreferences settings1 = PreferenceManager.getDefaultSharedPreferences(context1);
		// Interval in ms between updateDB writes, 250 when unset.
		iTloggerPreferences.sensorfrequency = settings1.getInt("sensorfreq", 250);
		
		Rotation = getWindowManager().getDefaultDisplay().getRotation();

		if (!nameset) {
			String pleasesetname = getString(R.string.pleasesetname);
			Context context = getApplicationContext();
			Toast.makeText(context, pleasesetname, Toast.LENGTH_LONG).show();
		}

		// The calibration reminder appears only once a name is set, so at most one of the two
		// toasts shows.
		if (!calibrated && nameset) {
			String pleasecalibrate = getString(R.string.pleasecalibrate);
			Context context = getApplicationContext();
			Toast.makeText(context, pleasecalibrate, Toast.LENGTH_LONG).show();
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired in onResume, which always follows onCreate.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNotDimScreen");

		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);
		
		switcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
		gesturedetector = new GestureDetector(this, this);
		
		// Can be null when the camera cannot be opened; surfaceCreated skips setup then.
		mCamera = getCameraInstance();
		mPreview = new CameraPreview(this, mCamera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camerapreview);
		preview.addView(mPreview);
		
		LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mlocListener = new GPS();
		// Asks for GPS fixes at least 1000 ms apart, with no minimum distance.
		mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
				0, mlocListener);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Each sensor is registered only if the device has one, and its events still go through
		// the calibrated check in onSensorChanged.
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0)
			sensorManager.registerListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		if (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() != 0)
			sensorManager.registerListener(this, sensorManager
					.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					SensorManager.SENSOR_DELAY_NORMAL);
		Button startstopbutton = (Button) findViewById(R.id.startstop);
		// The tag holds the next action: 1 starts, 0 stops.
		startstopbutton.setTag(1);
		startstopbutton.setText(R.string.start);
		startstopbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While spaceError is set, every press is a start request. It is cleared only once
				// firsttime is true again, and even then this press is still handled as a start.
				if (spaceError) {
					status = 1;
					if (firsttime) {
						spaceError = false;
					}
				} else {
					status = (Integer) v.getTag();
				}
				// Start needs, in order: firsttime, a name, calibration and, when OBD is active,
				// OBD readiness. A failed check shows its toast.
				if (status == 1) {
					if (firsttime) {
						if (nameset) {

							if (calibrated && nameset) {
								if (iTloggerPreferences.obdactive) {
									if (!iTloggerPreferences.ready) {
										String plswaitforobd = getString(R.string.plswaitobd);
										Context context = getApplicationContext();
										Toast.makeText(context,
												plswaitforobd, Toast.LENGTH_LONG)
												.show();
									} else {
										start = true;
										takepicture = true;
										lockScreenOrientation();
									}
								} else {
									start = true;
									takepicture = true;
									lockScreenOrientation();
								}
								// start stays false when OBD is not ready, and then no folder or
								// thread is created.
								if (start) {
									appname = getString(R.string.app_name);
									// Layout: path, app name, then dbnamefolder_<yyyy-MM-dd
									// HH-mm-ss-SSS>, holding data.sqlite and a DCIM folder.
									new File(path + appname).mkdir();
									paths = path + appname + "/";

									Calendar c = Calendar.getInstance();

									SimpleDateFormat dsf = new SimpleDateFormat(
											"yyyy-MM-dd HH-mm-ss-SSS");
									formattedDate = dsf.format(c.getTime());

									dirName = dbnamefolder + "_"
											+ formattedDate;

									new File(paths + dirName).mkdir();
									
									dcimpath = paths + dirName + "/DCIM";
									new File(dcimpath).mkdir();
									// Android's media scanner skips folders that contain a
									// .nomedia file, so the session pictures stay out of the
									// gallery.
									File file = new File(dcimpath,NOMEDIAFILE);
									if(!file.exists()){
										try {
											file.createNewFile();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									
									SQLite.onCreateDBAndDBTabled();

									// updateDB opens data.sqlite from paths, dbnamefolder and
									// formattedDate, so these must be set before it starts.
									mupdateDB = new updateDB();
									mupdateDB.start();
									// Started only now: its pictures go into the folder made above.
									if(iTloggerPreferences.camactive){
										mcamera = new camera();
										mcamera.start();
									}

									startstopbutton.setText(R.string.stop);
									// The next press that is not forced by spaceError opens the
									// stop confirmation.
									v.setTag(0);
								}
							} else {
								String calibrate = getString(R.string.pleasecalibrate);
								Context context = getApplicationContext();
								Toast.makeText(context, calibrate, Toast.LENGTH_LONG)
										.show();
								Log.d(TAG, "nicht gesetzt: " + calibrated + " "
										+ nameset);
							}
						} else {
							String pleasesetname = getString(R.string.pleasesetname);
							Context context = getApplicationContext();
							Toast.makeText(context, pleasesetname, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						String plsdeletefolders = getString(R.string.plsdeletefolders);
						Context context = getApplicationContext();
						Toast.makeText(context, plsdeletefolders, Toast.LENGTH_LONG)
								.show();
					}
				}else{
					AlertDialog diabox = areyousure();
					diabox.show();
					unlockScreenOrientation();
				}
			}
		});
	}

	/**
	 * Yes stops recording. Clearing start lets updateDB finish its loop and close the database,
	 * and clearing takepicture ends the capture loop. Clearing calibrated means the next start
	 * needs a new calibration.
	 */
	private AlertDialog areyousure() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String ays = getString(R.string.areyousuretext);
		String yes = getString(R.string.yes);
		String cancel = getString(R.string.cancel);
		builder.setMessage(ays)
				.setCancelable(false)
				.setPositiveButton(yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								Button startstopbutton = (Button) findViewById(R.id.startstop);
								startstopbutton.setText(R.string.start);
								// The next press starts again; after Cancel it still asks to stop.
								startstopbutton.setTag(1);
								start = false;
								stopwatch = 0;
								takepicture = false;
								unlockScreenOrientation();
								calibrate = false;
								calibrated = false;
								if (mcamera != null) {
									mcamera = null;
								}
								if (mupdateDB != null) {
									mupdateDB = null;
								}
							}
						})
				.setNegativeButton(cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		return builder.create();
	}

	/**
	 * Both buttons leave spaceError set and status 1. Yes also opens the explorer activity.
	 */
	private AlertDialog fullspace() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String ays = getString(R.string.sdfull);
		String yes = getString(R.string.yes);
		String cancel = getString(R.string.cancel);
		builder.setMessage(ays)
				.setCancelable(false)
				.setPositiveButton(yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								Intent intent = new Intent(
										iTloggerActivity.this,
										explorer.class);
								startActivity(intent);
								status = 1;
								spaceError = true;
							}
						})
				.setNegativeButton(cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
								status = 1;
								spaceError = true;
							}
						});
		return builder.create();
	}

	/**
	 * All touches go through the GestureDetector, which calls onFling for swipes.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gesturedetector.onTouchEvent(event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	protected void update(String tableMid, String string, Object object) {
	}

	/**
	 * Readings are forwarded only after calibration, so before that the readouts show whatever
	 * Sensoren already holds.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (calibrated) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				Sensoren.getAccelerometer(event);
			}
			if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
				Sensoren.getGyroscope(event);
			}
		}
	}

	/**
	 * Divides in double, then narrows to float. For example, (52510000, 6) gives about 52.51 and
	 * (981, 2) gives 9.81.
	 */
	public float DivDecimal(int value, int decimalPlace) {
		return (float) (value / Math.pow(10, decimalPlace));
	}

	/**
	 * onCreate registered the sensor and location listeners for this instance only, so they are
	 * removed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseCamera();
		// onCreate registered these for this instance; a new instance registers its own.
		sensorManager.unregisterListener(this);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
	}

	public void onGesture(GestureOverlayView arg0, MotionEvent arg1) {

	}

	public void onGestureCancelled(GestureOverlayView arg0, MotionEvent arg1) {

	}

	public void onGestureEnded(GestureOverlayView arg0, MotionEvent arg1) {

	}

	public void onGestureStarted(GestureOverlayView arg0, MotionEvent arg1) {

	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * For example, a drag from x=500 to x=300 at 800 px/s passes both thresholds (distance 200)
	 * and, moving left, shows the previous view. It returns false in every case.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		float ev1X = e1.getX();
		float ev2X = e2.getX();
		float xdistance = Math.abs(ev1X - ev2X);
		float xvelocity = Math.abs(velocityX);
		if (xvelocity > SWIPE_MIN_VELOCITY
				&& xdistance > SWIPE_MIN_DISTANCE) {
			if (ev1X > ev2X) {
				previousView();
			} else {
				nextView();
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Uses the animation pair for leftward swipes; nextView uses the other pair.
	 */
	public void previousView() {
		switcher.setInAnimation(this, R.anim.in_animation1);
		switcher.setOutAnimation(this, R.anim.out_animation1);
		switcher.showPrevious();
	}

	public void nextView() {
		switcher.setInAnimation(this, R.anim.in_animation);
		switcher.setOutAnimation(this, R.anim.out_animation);
		switcher.showNext();
	}
	
	/**
	 * Turns the current rotation and configuration into a fixed request. Rotations 0 and 90 map to
	 * plain portrait or landscape, and 180 and 270 to the reverse forms; for example, landscape at
	 * 270 gives REVERSE_LANDSCAPE.
	 */
	public void lockScreenOrientation(){
	    if (!mScreenOrientationLocked) {
	        int orientation = getResources().getConfiguration().orientation;
	        int rotation = getWindowManager().getDefaultDisplay().getOrientation();
	        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
	            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            }
	        } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
	            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	            }
	        }
	        // Set even when no branch requested an orientation, such as an undefined
	        // configuration, so the lock is not tried again until an unlock.
	        mScreenOrientationLocked = true;
	    }
	}
	public void unlockScreenOrientation() {
	    // Hands orientation back to the device sensor.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    mScreenOrientationLocked = false;
	}

	/**
	 * Camera.open throws when the camera is in use or unavailable; the method then returns null,
	 * and callers check for that.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			if (c != null) {
				c.release();
			}
		}
		return c;
	}

	private static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Wraps the path from getOutputMediaFile as a file Uri.
	 */
	public static Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Recreates the session DCIM folder if it has been removed, and returns null if that fails.
	 * Names have one-second resolution, iTL_yyyyMMdd_HHmmss.jpg.
	 */
	public static File getOutputMediaFile(int type) {

		File mediaFile = null;
		File mediaStorageDir = new File(paths + dirName + File.separator + "DCIM");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("iTLoggerCamera", "failed to create directory");
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// Only MEDIA_TYPE_IMAGE is handled; any other type returns null without touching exifFile.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "iTL_" + timeStamp + ".jpg");
			Log.d(TAG, "mediafile: " + mediaFile);
			exifFile = mediaFile.toString();
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Nulling mCamera under the lock makes the capture loop stop at its next check.
	 */
	public synchronized void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Confirmed back does the same as the exit menu item.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.exittitle)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								start = false;
								exit=true;
								exitall();
							}
						}).show();
	}
	
	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if OBD2_Activity is already in the task, the activities above
	 * it, this one included, are finished.
	 */
	public void exitall(){
		Intent intent = new Intent(this, OBD2_Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Writes on its own thread for as long as start is true. When SQLite.ready is set, it calls
	 * writeDB and then sleeps sensorfrequency ms, so 250 gives about four writes per second.
	 * Otherwise it polls every 5 ms.
	 */
	private class updateDB extends Thread {

		public void run() {

			SQLite.db = SQLiteDatabase.openOrCreateDatabase(paths
					+ dbnamefolder + "_" + formattedDate + "/data.sqlite",
					null);
			// journal_mode MEMORY keeps SQLite's rollback journal in RAM instead of a file.
			// rawQuery returns a cursor, which is closed at once.
			Cursor c1 = SQLite.db
					.rawQuery("PRAGMA journal_mode = MEMORY", null);
			c1.close();

			while (start) {
				if (SQLite.ready) {
					SQLite.writeDB();
					try {
						Thread.sleep(iTloggerPreferences.sensorfrequency);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Runs after start is cleared, so every stop path closes the database on this thread.
			SQLite.db.close();
		}
	}

	/**
	 * Holds its own camera reference, which onResume replaces after the activity reopens the
	 * camera.
	 */
	public class CameraPreview extends SurfaceView implements
			SurfaceHolder.Callback {

		private SurfaceHolder mHolder;
		private Camera mCamera;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			mHolder = getHolder();
			mHolder.addCallback(this);

			// Push buffers were needed for camera previews on old Android versions and are ignored
			// on newer ones.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			if (mCamera != null) {
				try {
					Camera.Parameters parameters = mCamera.getParameters();
					// The size from preferences must be one the camera supports.
					parameters.setPictureSize(iTloggerPreferences.w, iTloggerPreferences.h);
					// Raw parameter key for JPEG quality, on a 0 to 100 scale.
					parameters.set("jpeg-quality", 75);
					mCamera.setParameters(parameters);

					// Rotates only the on-screen preview, upright in portrait; saved JPEG data is
					// not rotated by this.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						mCamera.setDisplayOrientation(90);
					}
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						mCamera.setDisplayOrientation(0);
					}
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
				} catch (IOException e) {
					mCamera.release();
				}
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {

		}

		/**
		 * Rebinds the holder and restarts the preview after a surface change. Exceptions,
		 * including a null camera, are swallowed, so a failed restart leaves no preview.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			if(mHolder.getSurface()!=null){
				try {
					mCamera.stopPreview();
				} catch (Exception e) {
				}
				try {
					mCamera.setPreviewDisplay(mHolder);
					mCamera.startPreview();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Takes pictures until takepicture is cleared or the camera is released.
	 */
	public class camera extends Thread {
		public void run() {

			while (takepicture && mCamera != null) {
				// picsaved is set back to true in mPicture, once the JPEG has been written or has
				// failed. Until then this loop polls every 50 ms and takes no new picture.
				if (picsaved) {
					// releaseCamera takes the same lock, so the camera is not released or nulled
					// between the check and the shot.
					synchronized (iTloggerActivity.this) {
						if (mCamera == null) {
							break;
						}
						picsaved = false;
						// takePicture stops the preview, so it is restarted before each shot.
						mCamera.startPreview();
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mCamera.takePicture(null, null, mPicture);
					}
					try {
						// With the 50 ms sleep before takePicture, shots are picturefrequency+1
						// seconds apart; for example, 2 gives 3 s.
						Thread.sleep((iTloggerPreferences.picturefrequency+1)*1000-50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Restarts the preview after the last shot so the screen keeps showing the camera.
			synchronized (iTloggerActivity.this) {
				if (mCamera != null) {
					mCamera.stopPreview();
					mCamera.startPreview();
				}
			}
		}
	}

	/**
	 * Null only between onPause and the next onResume.
	 */
	private updateGUI mupdateGUI;

	/**
	 * Posts a refresh to mdataHandler every 250 ms until cancel is called.
	 */
	private class updateGUI extends Thread {
		public boolean update_thread = true;

		public void cancel() {
			update_thread = false;
		}

		public void run() {
			while (update_thread) {
				// obtainMessage takes a message from the shared pool; sendToTarget queues it for
				// the main thread.
				mdataHandler.obtainMessage(UPDATE_GUI).sendToTarget();
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
