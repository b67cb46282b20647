/*
 * Lets the user pick a Bluetooth device. onCreate fills one list with the bonded devices and
 * starts a discovery. mReceiver appends each unbonded device the discovery reports, and it changes
 * the title when the discovery ends. A tap cancels the discovery and finishes with RESULT_OK and
 * the address cut from the entry's text. onDestroy cancels any running discovery and unregisters
 * the receiver that onCreate registered for both actions.
 */
package de.valraren.itlogger;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Lists the paired devices and those a discovery finds; a tap returns the device's address to
 * OBD2_Activity under EXTRA_DEVICE_ADDRESS, Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends SherlockActivity {

	/**
	 * Key under which the caller reads the chosen address from the result intent.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set before anything else, so any way of leaving other than a tap on an entry reports
		// cancelled.
		setResult(Activity.RESULT_CANCELED);

		// Each entry is "name\naddress". The click listener depends on the address being the last
		// part of the text.
		mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView devices = (ListView) findViewById(R.id.devices);
		devices.setAdapter(mDevicesArrayAdapter);
		devices.setOnItemClickListener(mDeviceClickListener);

		// One receiver is registered under two filters. The single unregisterReceiver in onDestroy
		// drops both registrations.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}

		// Others are added by mReceiver as the discovery finds them.
		setTitle(R.string.scanning);
		// Discovery runs asynchronously. Its results arrive through mReceiver after onCreate has
		// returned.
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery belongs to the adapter, not the activity, so it is stopped here in case the
		// user leaves without tapping.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Discovery is stopped before the result goes back to the caller, which then uses the
			// address.
			mBtAdapter.cancelDiscovery();
			// The address is the last 17 characters of the entry.
			String info = (String) parent.getItemAtPosition(position);
			Intent intent = new Intent();
			// A Bluetooth address is 17 characters long. For "OBDII\n00:1D:A5:68:98:8B", length 23
			// minus 17 gives index 6, so the substring is just the address.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The only other action registered is ACTION_DISCOVERY_FINISHED, so the else branch
			// means the scan has ended.
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else {
				setTitle(R.string.select_device);
			}
		}
	};
}
