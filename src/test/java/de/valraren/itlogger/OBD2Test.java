/*
 * Tests the OBD-II connection with a simulated adapter, Elm327, wrapped around a bonded shadow
 * device. setUp grants the Bluetooth permissions, turns Bluetooth off so the app must ask to
 * enable it, and opens the preferences from the main menu. connect walks from the preferences to
 * OBD2_Activity, accepts the enable request, picks the dongle in DeviceListActivity and hands the
 * result back. Tests configure the adapter's replies before connecting. tearDown sets static
 * flags, unplugs the adapter and waits until the app's reading thread is gone.
 */
package de.valraren.itlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Collections;

import elm327.Elm327;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class OBD2Test {

	/**
	 * 17 characters long, as DeviceListActivity's substring expects.
	 */
	private static final String ADDRESS = "00:1D:A5:68:98:8B";

	@Rule
	public App tmp = new App();

	private Elm327 elm;
	private iTloggerPreferences preferences;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothDevice dongle = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(dongle).setName("OBDII");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(dongle));
		// With Bluetooth off, OBD2_Activity sends ACTION_REQUEST_ENABLE, which connect checks and
		// answers.
		shadowOf(adapter).setEnabled(false);
		elm = new Elm327(dongle);
		iTloggerActivity main = App.launch(iTloggerActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.preferences);
		preferences = App.next(main, iTloggerPreferences.class);
	}

	@After
	public void tearDown() throws Exception {
		OBD2_Activity.noreconnect = true;
		OBD2_Activity.run = false;
		elm.unplug();
		// the app's reading thread ends once the adapter is gone, and the next test starts clean
		App.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("$ConnectedThread")), 10000);
	}

	/** Connect from the preferences, with Bluetooth switched on when asked to, to the paired adapter. */
	private OBD2_Activity connect() {
		preferences.findPreference("obd2connectpref").performClick(preferences.getPreferenceScreen());
		OBD2_Activity obd = App.next(preferences, OBD2_Activity.class);
		// The enable request is started for a result. Feeding back RESULT_OK plays the user
		// agreeing.
		IntentForResult enable = shadowOf(obd).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(obd).receiveResult(enable.intent, Activity.RESULT_OK, null);

		// peek leaves the intent queued, so App.next can still take it. The intent is kept as the
		// request that receiveResult answers.
		Intent pick = shadowOf(obd).peekNextStartedActivity();
		DeviceListActivity devices = App.next(obd, DeviceListActivity.class);
		ListView list = (ListView) devices.findViewById(R.id.devices);
		// The bonded dongle is at index 0 because onCreate adds bonded devices before discovery
		// starts.
		assertEquals("OBDII\n" + ADDRESS, list.getAdapter().getItem(0));
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(found).setName("phone");
		// The found device is not bonded, so mReceiver appends it at index 1. idle delivers the
		// broadcast.
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("phone\n00:11:22:33:44:55", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(0);
		assertTrue(devices.isFinishing());
		// Robolectric does not route the finished activity's result back by itself, so it is
		// passed to OBD2_Activity by hand.
		shadowOf(obd).receiveResult(pick, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		return obd;
	}

	@Test
	public void connectInitialisesAndPollsTheAdapter() throws Exception {
		// 0x1AF8 is 6904. The RPM value expected below is 6904 / 4 = 1726.
		elm.value(0x0C, 2, 0x1AF8);
		elm.value(0x0D, 1, 88);
		elm.value(0x11, 1, 200);
		elm.value(0x0F, 1, 75);
		elm.value(0x46, 1, 60);
		elm.value(0x33, 1, 98);
		elm.vin("1D4GP00R55B123456");
		connect();

		// Initialisation runs on another thread and sets ready when it finishes, hence the long
		// timeout.
		App.waitFor(() -> iTloggerPreferences.ready, 30000);
		assertTrue(OBD2_Activity.PID_all[11] && OBD2_Activity.PID_all[12] && OBD2_Activity.PID_all[16]);
		assertTrue(OBD2_Activity.PID_all[14] && OBD2_Activity.PID_all[50] && OBD2_Activity.PID_all[69]);
		assertFalse(OBD2_Activity.PID_all[97] || OBD2_Activity.PID_all[13]);
		// -255 is what the expected array keeps in slots that got no reply. Throttle 200 * 100 /
		// 255 is 78.4 and is expected as 78.
		App.waitFor(() -> OBD2_Activity.OBD_values[4] != -255 && OBD2_Activity.OBD_values[7] != -255, 15000);
		// RPM 0x1AF8 / 4, speed, throttle 200 * 100 / 255, baro, ambient 60 - 40, intake 75 - 40
		assertArrayEquals(new int[] {1726, 88, 78, 98, 20, -255, -255, 35}, OBD2_Activity.OBD_values);
		assertEquals("1D4GP00R55B123456", OBD2_Activity.VID);

		// A fresh preferences screen reads the sensor list that the connection left in the
		// statics.
		iTloggerPreferences again = App.launch(iTloggerPreferences.class, null);
		again.findPreference("obd2sensorspref").performClick(again.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(again.getString(R.string.enginerpm), dialog.getItems()[0]);
		// Slot 5 has no reply configured and is labelled as not available.
		assertEquals(again.getString(R.string.torque) + ": " + again.getString(R.string.notav), dialog.getItems()[5]);
		dialog.clickOnItem(0);
		dialog.clickOnItem(5);
		assertFalse(OBD2_Activity.selected[0]);
		assertFalse(OBD2_Activity.selected[5]);
		assertTrue(OBD2_Activity.selected[1]);
	}

	/** As after an earlier connection: no initialisation, polling at once. */
	private void connectedBefore(int... selected) {
		iTloggerPreferences.ready = true;
		OBD2_Activity.PID_all[11] = true;
		for (int i : selected) {
			OBD2_Activity.selected[i] = true;
		}
		OBD2_Activity.OBD_values[0] = -255;
		connect();
	}

	@Test
	public void noDataEndsTheConnection() throws Exception {
		// Slot 8 is selected, but the adapter has no reply for it. The test expects the init error
		// toast, noreconnect set and ready cleared.
		connectedBefore(8);
		App.waitFor(() -> OBD2_Activity.noreconnect, 5000);
		assertTrue(ShadowToast.showedToast(preferences.getString(R.string.INITOBDERROR)));
		assertTrue(OBD2_Activity.noreconnect);
		assertFalse(iTloggerPreferences.ready);
	}

	@Test
	public void malformedRepliesEndTheConnection() throws Exception {
		elm.value(0x0C, 2, 0x1AF8);
		// The adapter answers with a bus error. Slot 0 must stay at -255 and the connection must
		// end with the OBD error toast.
		elm.busError("CAN ERROR");
		connectedBefore(0);
		App.waitFor(() -> OBD2_Activity.noreconnect, 5000);
		assertTrue(ShadowToast.showedToast(preferences.getString(R.string.OBDERROR)));
		assertEquals(-255, OBD2_Activity.OBD_values[0]);
		assertFalse(iTloggerPreferences.ready);
	}

	@Test
	public void refusedBluetoothGoesBack() {
		preferences.findPreference("obd2connectpref").performClick(preferences.getPreferenceScreen());
		OBD2_Activity obd = App.next(preferences, OBD2_Activity.class);
		// RESULT_CANCELED plays the user refusing. OBD2_Activity toasts, finishes and starts the
		// main screen, which the last line requires.
		shadowOf(obd).receiveResult(shadowOf(obd).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(obd.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(obd.isFinishing());
		App.next(obd, iTloggerActivity.class);
	}
}
