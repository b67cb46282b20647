package de.valraren.itlogger;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

public class OBD2_Activity extends SherlockActivity{
	
	
	
	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;

	//TAG for Debugging
	private static final String TAG = "OBD2";
	private static final boolean D = false;

	public final static String DEVICE_NAME = "device_name";
	
	
	// Message types to handler
	public static final int MESSAGE_DEVICE_NAME = -3;
	public static final int MESSAGE_WRITE = -2;
	public static final int MESSAGE_NOCONNECTION = -4;
	public static final int MESSAGE_OBDERROR = -5;
	public static final int MESSAGE_INITIALOBDERROR = -6;
	public static final int MESSAGE_UNABLE = -7;
	public static final int MESSAGE_INITIAL_ERROR = -8;
	public static final int MESSAGE_INITIAL_DONE = -9;
	public static final int MESSAGE_STATE_CHANGE = 204;
	
	// Message types for supported PID blocks and OBD values
	public static final int Support_1_20 = 0;
	public static final int Support_21_40 = 32;
	public static final int Support_41_60 = 64;
	public static final int Support_61_80 = 96;
	
	public static final int Value_EngineRPM = 12;
	public static final int Value_VehicleSpeed = 13;
	public static final int Value_ThrottlePosition = 17;
	public static final int Value_VID = 2;
	
	public static final int Value_ActualEnginePercentTorque = 98;
	public static final int Value_EngineReferenceTorque = 99;
	public static final int Value_AmbientAirTemperature = 70;
	public static final int Value_IntakeAirTemperature = 15;
	public static final int Value_BarometricPressure = 51;
	
	public static final int Startmessage = -1;
	
	// Set when a response has been received
	static volatile boolean received;
	
	//STORES ALL OBD VALUES
	static int[] OBD_values = new int[8];
	static String VID = ""; //Vechicle ID

	// Selected values and all supported PIDs
	static boolean[] selected = new boolean[9]; 
	static boolean[] PID_all= new boolean[128];
	static boolean noreconnect = false;
	static volatile boolean run = false;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the OBD2 services
	private OBD2_Service mOBD2Service = null;

	private startup mstartup;
	private getDATA mgetDATA;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// When the exit flag is set, mBluetoothAdapter stays null, so onStart must check the same
		// flag before using it.
		if(iTloggerActivity.exit){
			Intent intent = new Intent(this, iTloggerActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// Get local Bluetooth adapter
		else{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		
		}
		

	}

	@Override
	public void onStart() {
		super.onStart();
		if(iTloggerActivity.exit){
			
		}
		else{
		// If BT is not on, request that it be enabled.
		// startOBD() will then be called during onActivityResult
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// Otherwise, start OBD
			} else {
				// The null check stops the device list from being opened again on each onStart
				// once a service exists.
				if (mOBD2Service == null){
					startOBD();
				}
			}}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mOBD2Service != null) {
			// Only if the service is idle (STATE_NONE), do we know that we
			// haven't started already
			if (mOBD2Service.getState() == OBD2_Service.STATE_NONE) {
				// Start the OBD2 service
				mOBD2Service.start();
			}
		}
	}

	private void startOBD() {
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		// The service is created right after the device list is launched, so it is there when
		// onActivityResult calls connectDevice.
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
		// Initialize the OBD2Service to perform bluetooth connections
		mOBD2Service = new OBD2_Service(this, mHandler);
		
		

	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mOBD2Service != null)
			mOBD2Service.stop();
		finish();
	}

	
	/**
	 * The division is done in int, so the result is truncated: RPM raw
	 * 1000 with A=1, B=4 gives 250, and throttle raw 200 with A=100, B=255 gives 78, not 78.4.
	 * A*raw must fit in an int.
	 */
	public int correction(int A,int B,int raw, int offset){
		return (A*raw)/B + offset;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				startOBD();
			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
				Intent intent = new Intent(this, iTloggerActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Starts the connection and then returns to iTloggerActivity; progress is reported later
	 * through mHandler.
	 */
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mOBD2Service.connect(device, secure);
		Intent intent = new Intent(this, iTloggerActivity.class);
		startActivity(intent);
		
	}
	
		
	void sendMessage(String message) {
		// Get the message bytes and tell the OBD2 Service to write
		byte[] send = message.getBytes();
		// Cleared before the write, so a reply that the handler marks at once is not wiped out.
		received = false;
		// Requires mOBD2Service to have been created by startOBD.
		mOBD2Service.write(send);
	}
		
	
	// The Handler that gets information back from the OBD2 Service
	private final Handler mHandler = new Handler() {
		boolean[] PID_1_20 = null;
		boolean[] PID_21_40 = null;
		boolean[] PID_41_60 = null;
		boolean[] PID_61_80 = null;
		int j;
		
		@Override
		public void handleMessage(Message msg) {
			
			int bytes;
			
			switch (msg.what) {
			
			case Support_1_20:
				j=0;
				PID_1_20 = (boolean[])msg.obj;
				// msg.obj must hold at least 32 flags; they fill indexes 0 to 31 of PID_all.
				for(int i=0;i< 32;i++){
					PID_all[i] = PID_1_20[j];
					j++;
				}
				received = true;
				break;

			case Support_21_40:
				PID_21_40 = (boolean[])msg.obj;
				j=0;
				for(int i=32;i< 64;i++){
					PID_all[i] = PID_21_40[j];
					j++;
				}
				received = true;
				break;
				
			case Support_41_60:
				PID_41_60 = (boolean[])msg.obj;
				j=0;
				for(int i=64;i< 96;i++){
					PID_all[i] = PID_41_60[j];
					j++;
				}
				received = true;
				break;
			case Support_61_80:
				PID_61_80 = (boolean[])msg.obj;
				j=0;
				for(int i=96;i< 128;i++){
					PID_all[i] = PID_61_80[j];
					j++;
				}
				received = true;
				break;
				
			case Value_EngineRPM:
				bytes = (Integer) (msg.obj);
				OBD_values[0] = correction(1,4,bytes,0);
				received = true;
				
				break;
				
			case Value_VehicleSpeed:
				bytes = (Integer) (msg.obj);
				OBD_values[1] =  bytes;
				received = true;
				break;

			case Value_ThrottlePosition:
				bytes = (Integer) (msg.obj);
				OBD_values[2] = correction(100,255,bytes,0);
				received = true;
				
				break;
			case Value_AmbientAirTemperature:
				bytes = (Integer) (msg.obj);
				OBD_values[4] = correction(1,1,bytes,-40);
				received = true;
				
				break;
			
			case Value_BarometricPressure:
				bytes = (Integer) (msg.obj);
				OBD_values[3] =  bytes;
				received = true;
				break;
			case Value_ActualEnginePercentTorque:
				bytes = (Integer) (msg.obj);
				OBD_values[5] = correction(1,1,bytes,-125);
				received = true;
				
				break;

			case Value_EngineReferenceTorque:
				bytes = (Integer) (msg.obj);
				OBD_values[6] =  bytes;
				received = true;
				break;
			case Value_IntakeAirTemperature:
				bytes = (Integer) (msg.obj);
				OBD_values[7] = correction(1,1,bytes,-40);
				received = true;
				break;
	
			// arg1 carries the service state: connected, connecting or not connected.
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case OBD2_Service.STATE_CONNECTED:
					noreconnect = false;
					run= true;
					// With ready already set, initialisation is skipped and polling starts right
					// away.
					if(iTloggerPreferences.ready){
						mgetDATA =new getDATA();
						mgetDATA.start();
					}
					else{
						mstartup = new startup();
						mstartup.start();
					}
					
					break;
				case OBD2_Service.STATE_CONNECTING:
					Toast.makeText(getApplicationContext(),
							getString(R.string.CONNECTING),
							Toast.LENGTH_SHORT).show();
					break;
				case OBD2_Service.STATE_NONE:
					Toast.makeText(getApplicationContext(),
							getString(R.string.NOTCONNECED),
							Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(
						DEVICE_NAME);
				// write to view
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.CONNECTED_TO) + " "
								+ mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case Startmessage:
				 String readMessage = (String) msg.obj;
				 Toast.makeText(getApplicationContext(),
				 getString(R.string.DONGLE_NAME) + " "+readMessage,
				 Toast.LENGTH_SHORT).show();
				 received = true;
				break;
			
			// Clearing run makes the loops in startup and getDATA exit.
			case MESSAGE_NOCONNECTION:
				run = false;
				if(mstartup!=null){
					mstartup = null;
				}
				if(mgetDATA!=null){
					mgetDATA = null;
				}
				break;
			case MESSAGE_OBDERROR:
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.OBDERROR),
						Toast.LENGTH_SHORT).show();
				// Clearing ready makes the next connection run initialisation again.
				noreconnect = true;
				iTloggerPreferences.ready = false;
				
				if (mOBD2Service != null) {
					mOBD2Service.stop();
				}
				run = false;
				iTloggerPreferences.ready = false;
				break;
				
			case MESSAGE_INITIALOBDERROR:
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.INITOBDERROR),
						Toast.LENGTH_SHORT).show();
				noreconnect = true;
				iTloggerPreferences.ready = false;
				if (mOBD2Service != null) {
					mOBD2Service.stop();
				}
				run = false;
				iTloggerPreferences.ready = false;

				break;
			case MESSAGE_UNABLE:
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.UNABLE_TO_CONNECT),
						Toast.LENGTH_SHORT).show();
				break;
				
			case MESSAGE_INITIAL_ERROR:
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.INITIAL_ERROR),
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_INITIAL_DONE:
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.INITIAL_DONE),
						Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};
	
	/**
	 * Initialisation sequence: reset, then the support blocks one after another, each request
	 * moving to the next phase only after a reply. errorcount is reset after every success, so a
	 * step gives up after 11 missed replies in a row.
	 */
	private class startup extends Thread{
			
		int errorcount=0;
		int _phase = 0;
		@Override
		public void run() {
			for(int i=0;i<9;i++){
				selected[i]= true;
				if(i<8){
					OBD_values[i]=-255;
				}
			}
			
			// The loop ends when initialisation succeeds, when phase 6 is reached after the error
			// step, or when run is cleared by a lost connection.
			while((iTloggerPreferences.ready == false)&&(_phase<6)&&(run)){
				
				switch(_phase){
				
				case 0:
					try {Thread.sleep(4000);} catch (InterruptedException e) {e.printStackTrace();}
					sendMessage("AT Z\r");
					try {Thread.sleep(4000);} catch (InterruptedException e) {e.printStackTrace();}
					if(received){
						_phase++;
						errorcount=0;
					}
					else{
						if(errorcount==10)
							_phase=5;
						errorcount++;
					}
					break;
				case 1:
					sendMessage("01 00\r");
					try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
					if(received){
						_phase++;
						errorcount=0;
					}
					else{
						if(errorcount==10)
							_phase=5;
						errorcount++;
					}
					break;
					
					
				case 2:
					// Index 31 is PID 0x20, the flag saying the next block of 32 PIDs is
					// supported; indexes 63 and 95 play the same role for the later blocks.
					if(PID_all[31]){
						sendMessage("01 20\r");
						try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
						if(received){
							_phase++;
							errorcount=0;
						}
						else{
							if(errorcount==10)
								_phase=5;
							errorcount++;
						}
						break;
					}
					else{
						_phase++;
						break;
					}
				case 3:
					if(PID_all[63]){
						sendMessage("01 40\r");
						try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
						if(received){
							_phase++;
							errorcount=0;
						}
						else{
							if(errorcount==10)
								_phase=5;
							errorcount++;
						}
						break;
					}
					else{
						_phase++;
						break;
					}
		
				case 4:
					if(PID_all[95]){
						sendMessage("01 60\r");
						try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
						if(received){
							// Setting ready ends the loop without advancing _phase, and polling is
							// handed to getDATA.
							iTloggerPreferences.ready=true;
							mgetDATA =new getDATA();
							mgetDATA.start();
							mHandler.obtainMessage(MESSAGE_INITIAL_DONE).sendToTarget();
						}
						else{
							if(errorcount==10)
								_phase=5;
							errorcount++;
						}
						break;
					}
					else{
						iTloggerPreferences.ready=true;
						mgetDATA =new getDATA();
						mgetDATA.start();
						mHandler.obtainMessage(MESSAGE_INITIAL_DONE).sendToTarget();
						break;
					}
		
				// Reports the failure, blocks reconnecting and stops the service; the increment to
				// 6 ends the loop.
				case 5:
					mHandler.obtainMessage(MESSAGE_INITIAL_ERROR).sendToTarget();
					noreconnect=true;
					if (mOBD2Service != null) {
						mOBD2Service.stop();
					}
					_phase++;
					break;}
				}		
				
			}
		}
	/**
	 * Polling thread that requests each PID that is both supported and selected. Each request
	 * waits at most 6 x 100 ms for a reply. If nothing is selected, run() returns at once.
	 */
	private class getDATA extends Thread{
		
		int timeout;
		boolean start=false;
		boolean first=true;
		
		public void run(){
			int counter=0;
			
			for(int i=0;i<9;i++){
				if(selected[i] == true)
					start=true;
			}
			
			while((run)&&(start)){
				
				// The vehicle ID is requested only on the first pass, with a fixed 2 s wait
				// instead of polling.
				if((first)&&(selected[8]==true)){
					sendMessage("09 02\r");				//Get Vehicle ID (VID) WAITING FOR 2 SEC
					try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
					first=false;
				}
				

				// PID_all[i] holds the support flag for PID i+1, so index 11 is PID 12
				// (Value_EngineRPM). The same offset applies to every check below.
				if((PID_all[11] ==true)&&(selected[0]==true)){
					// PIDs below 16 need a leading "0" to give two hex digits: 12 becomes "c",
					// sent as "01 0c". PIDs of 16 and up get no padding, so a constant moved
					// across 16 must change its prefix too.
					sendMessage("01 0"+Integer.toHexString(Value_EngineRPM)+"\r");										//Get RPM Value
					timeout = 0;
					while( (received==false)&&(timeout<6)){
						timeout++;
						try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
						}
				}
				
				if((PID_all[12] ==true)&&(selected[1]==true)){
					sendMessage("01 0"+Integer.toHexString(Value_VehicleSpeed)+"\r");
					timeout = 0;
					while( (received==false)&&(timeout<6)){
						timeout++;
						try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
						}
				}
			
				if((PID_all[16] ==true)&&(selected[2]==true)){
					sendMessage("01 "+Integer.toHexString(Value_ThrottlePosition)+"\r");										//Get Throttle Position Value
					timeout = 0;
					while( (received==false)&&(timeout<6)){
						timeout++;
						try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
						}
				}
				
				
				if((PID_all[97] ==true)&&(selected[5]==true)){
					sendMessage("01 "+Integer.toHexString(Value_ActualEnginePercentTorque)+"\r");										//Get Actual Engine Torque Value
					timeout = 0;
					while( (received==false)&&(timeout<6)){
						timeout++;
						try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
						}
				}
				
				if((PID_all[98] ==true)&&(selected[6]==true)){
					sendMessage("01 "+Integer.toHexString(Value_EngineReferenceTorque)+"\r");										//Get Reference Torque Value
					timeout = 0;
					while( (received==false)&&(timeout<6)){
						timeout++;
						try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
						}
				}
				
				// SLOW DATA
				
				counter++;
				// Temperatures and pressure are requested only on every sixth pass.
				if(counter>5){
					counter=0;
				
					if((PID_all[69] ==true)&&(selected[4]==true)){
						sendMessage("01 "+Integer.toHexString(Value_AmbientAirTemperature)+"\r");										//Get Temperature Value
						timeout = 0;
						while( (received==false)&&(timeout<6)){
							timeout++;
							try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
							}
					}
			
					if((PID_all[50] ==true)&&(selected[3]==true)){
						sendMessage("01 "+Integer.toHexString(Value_BarometricPressure)+"\r");										//Get Pressure Value
						timeout = 0;
						while( (received==false)&&(timeout<6)){
							timeout++;
							try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
							}
					}
					
					if((PID_all[14] ==true)&&(selected[7]==true)){
						sendMessage("01 0"+Integer.toHexString(Value_IntakeAirTemperature)+"\r");										//Get Intake Air Temperature Value
						timeout = 0;
						while( (received==false)&&(timeout<6)){
							timeout++;
							try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
							}
					}		
					
				}
			
				
			}


		}
		
		
	}
	

	
	
}
