/*
 * Logs vehicle data over a Bluetooth RFCOMM link to an adapter that ends each response with a '>'
 * prompt, and decodes those responses. connect starts a ConnectThread. When its blocking socket
 * connect succeeds, it calls connected, which starts a ConnectedThread to read responses and carry
 * writes. Both threads report back only through the Handler given to the constructor, using
 * message codes from OBD2_Activity. Decoded VIN text goes into OBD2_Activity.VID instead.
 * Connection state, the current threads, the last device and the static retry and parse-error
 * counters are shared; reads and changes of the thread fields and state go through the service's
 * monitor.
 */
package de.valraren.itlogger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class OBD2_Service {
	
	private static final String TAG = "OBD2_Service";
    private static final boolean D = false;

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Fetched once in the constructor; ConnectThread uses it to cancel discovery before each
	 * connect.
	 */
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * One of STATE_NONE, STATE_CONNECTING or STATE_CONNECTED; write only passes data through when
	 * this is STATE_CONNECTED.
	 */
	private int mState;
	/**
	 * Static, so it is shared by every instance; it holds the device last passed to connect, and
	 * both retry paths reconnect to it.
	 */
	public static BluetoothDevice device_old;
	
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	
	/**
	 * Counts failed or lost connections in a row; connected resets it, and so does giving up after
	 * the 4th.
	 */
	public static int errorcountconnect = 0;
	/**
	 * Counts decode failures since the last successfully decoded value; geterror raises it and
	 * every posted value or bit array sets it back to 0.
	 */
	public static int error = 0;

	/**
	 * Starts in STATE_NONE without posting a state message, because setState is not called here.
	 */
	public OBD2_Service(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}
	
	/**
	 * Every state change is also posted as MESSAGE_STATE_CHANGE, with the new state in arg1.
	 */
	private synchronized void setState(int state) {
		mState = state;
		
		// Send state.
		mHandler.obtainMessage(OBD2_Activity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}
	
	public synchronized int getState() {
		return mState;
	}
	
	/**
	 * Cancels both threads but leaves mState unchanged and posts no state message, unlike stop.
	 */
	public synchronized void start() {
		// Cancel any other threads.
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// Cancel any threads currently running a connection.
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}
	
	/**
	 * Only a pending ConnectThread is cancelled, and only while in STATE_CONNECTING. The new
	 * thread is started before the state is set, so its failure path may run while the state is
	 * still being posted.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		device_old=device;
		
		// Cancel any thread currently trying to connect.
		if (mState == STATE_CONNECTING) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}
		
		// Cancel any thread currently running a connection.
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		// Start thread to connect to the given device.
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}
	
	/**
	 * Runs on the ConnectThread after its socket connected. It posts the device name before the
	 * STATE_CONNECTED change, so the name arrives first.
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {
		// Cancel the thread that completed the connection.
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		// Cancel any thread currently running a connection.
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		
		// Start the thread to manage the connection and perform transmissions.
		mConnectedThread = new ConnectedThread(socket, socketType);
		mConnectedThread.start();
		
		// Send the name of the connected device back to the UI Activity.
		Message msg = mHandler.obtainMessage(OBD2_Activity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(OBD2_Activity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
		errorcountconnect=0;
	}
	
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * The thread reference is copied under the lock and written outside it, so a blocking stream
	 * write does not hold the monitor that connect, stop and connected need. While not connected,
	 * the bytes are dropped silently.
	 */
	public void write(byte[] out) {
		// Create temporary object.
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread;
		
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized.
		r.write(out);
	}
	
	/**
	 * Runs on the ConnectThread itself and blocks it for 2 seconds before retrying. When
	 * OBD2_Activity.noreconnect is set, nothing happens and mState stays STATE_CONNECTING.
	 */
	private void connectionFailed() {
		if(!OBD2_Activity.noreconnect){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			errorcountconnect++;
			
			// With the counter starting at 0, attempts 1 to 3 retry. The 4th failure posts
			// MESSAGE_UNABLE, ends the threads and resets the counter.
			if(errorcountconnect<4){
				// Retries always ask for a secure socket, whatever flag the first connect used.
				connect(device_old, true);
			}
			else{
				mHandler.obtainMessage(OBD2_Activity.MESSAGE_UNABLE).sendToTarget();
				// start cancels the threads without a state change, so no STATE_NONE message
				// follows the give-up.
				start();
				errorcountconnect=0;
			}
		}
	}
	
	/**
	 * Same retry budget as connectionFailed, but it always posts MESSAGE_NOCONNECTION first and
	 * posts no MESSAGE_UNABLE when giving up.
	 */
	private void connectionLost() {
		// Runs on the ConnectedThread after its read failed; the notice goes out even when
		// reconnecting is turned off.
		mHandler.obtainMessage(OBD2_Activity.MESSAGE_NOCONNECTION).sendToTarget();
		
		if(!OBD2_Activity.noreconnect){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			errorcountconnect++;
			if(errorcountconnect<4){
				connect(device_old, true);
			}
			else{
				start();
				errorcountconnect=0;
			}
		}
	}
	/**
	 * Opens the RFCOMM socket on its own thread because socket connect blocks until it succeeds or
	 * throws.
	 */
	private class ConnectThread extends Thread{
		private String mSocketType;
		private final BluetoothDevice mmDevice;
		private final BluetoothSocket mmSocket;
		
		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			// The type is always "Secure"; it only names the thread and is passed on to connected.
			mSocketType = "Secure";
			
			// Get a BluetoothSocket for a connection with the given BluetoothDevice.
			try {
				// With secure false, or if creation throws, tmp stays null and run takes the
				// failure path at once.
				if (secure) {
					tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
				}
			} catch (IOException e) {
			}
			mmSocket = tmp;
		}
		
		public void run() {
			setName("ConnectThread" + mSocketType);
			
			// Cancel discovery because it will slow down the connection.
			mAdapter.cancelDiscovery();
			
			// A socket that could not be created fails as a refused connection does.
			if (mmSocket == null) {
				connectionFailed();
				return;
			}
			// Make a connection to the BluetoothSocket
			try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
            } catch (IOException e) {
                // Close the socket
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                }
                connectionFailed();
                return;
            }
            // Reset the ConnectThread because we're done
            synchronized (OBD2_Service.this) {
                // Cleared under the lock before connected runs; otherwise connected would cancel
                // this thread and close the socket that has just connected.
                mConnectThread = null;
            }

            // Start the connected thread
            connected(mmSocket, mmDevice, mSocketType);
        }

        /**
         * Closing the socket during a pending connect makes that call throw, so run goes on into
         * connectionFailed and its retry logic.
         */
        public void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
            }
        }
    }
	
	/**
	 * Owns the connected socket. run decodes one prompt-terminated response per loop pass, and
	 * write sends requests on the same socket.
	 */
	private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * If getting the streams throws, both stay null and are used as they are.
         */
        public ConnectedThread(BluetoothSocket socket, String socketType) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Each pass collects one response up to '>', then classifies it. A read failure ends the
         * loop after connectionLost.
         */
        public void run() {
            while (true) {
            	// A new buffer for each response; at most 1023 characters are kept, and further
            	// ones before the prompt are read and dropped.
            	byte[] raw_buffer = new byte[1024];
            	int[] head = new int[2];
            	String readMessage;
            	int buffpos=0;
            	int bytes;
            	
	            try{
	            	// Read until the ELM prompt, skipping spaces and carriage returns
		            while((char)(bytes = mmInStream.read())!='>'){
		            	// End of stream returns -1, which cast to char is not '>', so it must be
		            	// caught inside the loop or the loop would never end.
		            	if(bytes<0){
		            		throw new IOException("End of stream");
		            	}
		            	if(((char)bytes==' ')||((char)bytes=='\r')){
		            		continue;
		            	}
		            	if(buffpos<raw_buffer.length-1){
		            		raw_buffer[buffpos] = (byte)bytes;
		            		buffpos++;
		            	}
		            }
	            }
	            catch (IOException e) {
	            	// connectionLost may block here for 2 seconds and start a new connection
	            	// before this thread exits.
	            	connectionLost();
				break;
	            }
            
            	//Statemachine: Decide on the Response from the ELM
            	readMessage = new String(raw_buffer, 0, buffpos);
            	
            	//Response != NO DATA! or Response != UNABLE TO CONNECT! 
            	if(!(readMessage.contains("NO")||readMessage.contains("UNABLE"))){
            		//Response is NOT a stamp
            		if(!(raw_buffer[0]>47 && raw_buffer[0]<58 && buffpos>3)){
            			//creates a snapshot
            			readMessage = new String(raw_buffer, 3, Math.max(buffpos - 3, 0));
            			// A response that does not start with a digit, or has at most 3
            			// characters, is forwarded with its first three characters cut off. For 3
            			// or fewer characters the length clamps to 0, giving an empty string.
            			mHandler.obtainMessage(OBD2_Activity.Startmessage, readMessage).sendToTarget();
            		}
            		//Response IS a stamp
            		else{
            			// The first four stripped characters form the header, so spaces and
            			// carriage returns removed while reading do not shift these positions.
            			String help1 = Character.toString((char)raw_buffer[0]);
            			String help2 = Character.toString((char)raw_buffer[1]);
            			String help3 = Character.toString((char)raw_buffer[2]);
            			String help4 = Character.toString((char)raw_buffer[3]);
            			try{
            				// The first four characters are read as two hex bytes. For example,
            				// "010C" gives head {1, 12}, which is the branch below that handles
            				// head[1]==Value_EngineRPM.
            				head[0] = Integer.parseInt(help1+help2, 16);
            				head[1] = Integer.parseInt(help3+help4, 16);
            			}
            			catch(NumberFormatException nFE){
            				// A non-hex header character, for example a ':' in the first four,
            				// counts as a decode error and skips the whole response.
            				geterror();
            				continue;
            			}
            			
            			//Acceptance of VIN
            			if(head[0]==9){
            				// Mode 9 responses only update the shared VID field; no message is
            				// posted for them.
            				OBD2_Activity.VID=getVID(raw_buffer, buffpos);
            			}
            			// Mode 1 responses are routed by head[1]. Each posts its value as obj,
            			// with the PID constant as the message code. A -255 result means the tail
            			// failed validation, and nothing is posted.
            			if(head[0]==1){
            				if(head[1]==OBD2_Activity.Value_EngineRPM){
            					// Takes the last four characters; for a tail of "1AF8", data
            					// becomes 0x1AF8 = 6904.
            					int data = getDATA_2Byte(raw_buffer,buffpos);
            					if(data!=-255){
            						
            						mHandler.obtainMessage(OBD2_Activity.Value_EngineRPM, data).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Value_ThrottlePosition){
            					// Takes the last two characters; for a tail of "3C", data becomes
            					// 60.
            					int data = getDATA_1Byte(raw_buffer,buffpos);
            					if(data!=-255){
            						mHandler.obtainMessage(OBD2_Activity.Value_ThrottlePosition, data).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Value_VehicleSpeed){
            					int data = getDATA_1Byte(raw_buffer,buffpos);
            					if(data!=-255){
            						mHandler.obtainMessage(OBD2_Activity.Value_VehicleSpeed, data).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Value_ActualEnginePercentTorque){
            					int data = getDATA_1Byte(raw_buffer,buffpos);
            					if(data!=-255){
            						mHandler.obtainMessage(OBD2_Activity.Value_ActualEnginePercentTorque, data).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Value_AmbientAirTemperature){
            					int data = getDATA_1Byte(raw_buffer,buffpos);
            					if(data!=-255){
            						mHandler.obtainMessage(OBD2_Activity.Value_AmbientAirTemperature, data).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Value_BarometricPressure){
            					int data = getDATA_1Byte(raw_buffer,buffpos);
            					if(data!=-255){
            						mHandler.obtainMessage(OBD2_Activity.Value_BarometricPressure, data).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Value_EngineReferenceTorque){
            					int data = getDATA_2Byte(raw_buffer,buffpos);
            					if(data!=-255){
            						mHandler.obtainMessage(OBD2_Activity.Value_EngineReferenceTorque, data).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Value_IntakeAirTemperature){
            					int data = getDATA_1Byte(raw_buffer,buffpos);
            					if(data!=-255){
            						mHandler.obtainMessage(OBD2_Activity.Value_IntakeAirTemperature, data).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Support_1_20){
            					// The last eight hex characters become a 32-entry support bitmap;
            					// null means a character was not hex or the response was too
            					// short.
            					boolean[] respond = getDATA_BIT(raw_buffer, buffpos);
            					if(respond!=null){
            						mHandler.obtainMessage(OBD2_Activity.Support_1_20, respond).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Support_21_40){
            					boolean[] respond = getDATA_BIT(raw_buffer, buffpos);
            					if(respond!=null){
            						mHandler.obtainMessage(OBD2_Activity.Support_21_40, respond).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Support_41_60){
            					boolean[] respond = getDATA_BIT(raw_buffer, buffpos);
            					if(respond!=null){
            						mHandler.obtainMessage(OBD2_Activity.Support_41_60, respond).sendToTarget();
            						error=0;
            					}
            				}
            				else if(head[1]==OBD2_Activity.Support_61_80){
            					boolean[] respond = getDATA_BIT(raw_buffer, buffpos);
            					if(respond!=null){
            						mHandler.obtainMessage(OBD2_Activity.Support_61_80, respond).sendToTarget();
            						error=0;
            					}
            				}
            			}	
            		}
            	}
            	else{
            		// Any response containing "NO" or "UNABLE" anywhere is reported as an initial
            		// error, whatever its header.
            		mHandler.obtainMessage(OBD2_Activity.MESSAGE_INITIALOBDERROR).sendToTarget();
            	}
            }
        }

        //Gets the VehicleIdentificationNumber from All other Numerics
        public String getVID(byte[] buffer, int bufferpos){
            
        	// offset starts at 8 and drops by 2 for each of the last four hex pairs that decodes
        	// to an ASCII digit or uppercase letter. For a tail of "31324142" all four qualify and
        	// offset ends at 0; for "00000000" it stays 8.
        	int offset=8;
            String VID_return = "";
            
            String help1 = null;
            String help2 = null;
            int count=0;

            int i;
            
            // With 7 or fewer characters the method returns an empty string, not "-".
            if(bufferpos>7){
                try{
                	
                	// The tail is read in pairs: help1 takes the first character, help2 the
                	// second, and every second character completes a pair.
                	for(i = bufferpos-8;i<bufferpos;i++){
                        count++;
                        if(help1==null)help1 = Character.toString((char)buffer[i]);
                        else           help2 = Character.toString((char)buffer[i]);
                        
                        if(count==2){
                        char help_char = (char) Integer.parseInt(help1+help2, 16);
                        //EXCLUDE ALPHANUMERIC
                        if((help_char>47 && help_char<58) || (help_char>64 && help_char<91))offset=offset-2;
                        count=0;
                        help1 = null;
                        help2 = null;
                        }
                	}
                	
                	// The position offset+45 from the end is checked for ':' (58) to choose
                	// between the two layouts; too short a buffer yields "-".
                	if(bufferpos-(offset+45)<0){
                		VID_return="-";
                	}
                	else if(buffer[bufferpos-(offset+45)]==58){
    	                //VEHICLE IDENTIFICATION NUMBER
    	                for(i=bufferpos-(offset+38);i<bufferpos-offset;i++){
    	                	// When the next character is ':', i jumps two places, so the character
    	                	// before the colon and the colon itself are left out of the hex pairs.
    	                	if(i<bufferpos-(offset+1)){
    	                		if(buffer[i+1]==58)i=i+2;
    	                	}
    		                        
    		                count++;
    		                if(help1==null)help1 = Character.toString((char)buffer[i]);
    		                else           help2 = Character.toString((char)buffer[i]);
    		                
    		                if(count==2){		                	
    		                	// Each pair is taken as one character code and appended, so 38
    		                	// characters minus skipped ones give up to 19 characters.
    		                	VID_return+=(char) Integer.parseInt(help1+help2, 16);		                	
    		                	count=0;
    		                    help1 = null;
    		                	help2 = null;
    		                }
    	                }			
                	}
                	else if(bufferpos-(offset+64)<0){
                		VID_return="-";
                	}
                	else{
                		// Without the ':' marker, five 8-character windows are decoded, each 6
                		// characters apart, and joined; zero bytes inside them are dropped by
                		// getVID_PART.
                		VID_return=getVID_PART(bufferpos-(offset+64),bufferpos-(offset+56),buffer,bufferpos);
                		VID_return+=getVID_PART(bufferpos-(offset+50),bufferpos-(offset+42),buffer,bufferpos);
                		VID_return+=getVID_PART(bufferpos-(offset+36),bufferpos-(offset+28),buffer,bufferpos);
                		VID_return+=getVID_PART(bufferpos-(offset+22),bufferpos-(offset+14),buffer,bufferpos);
                		VID_return+=getVID_PART(bufferpos-(offset+8),bufferpos-offset,buffer,bufferpos);
                	}
                }
                catch(NumberFormatException nFE){
                	VID_return="-";
                }
            }
            return VID_return;
        }
        
        /**
         * Decodes hex pairs in [start, end) into characters and skips zero bytes, so "00004142"
         * gives "AB". An odd trailing character is ignored, and a non-hex pair throws
         * NumberFormatException to getVID.
         */
        public String getVID_PART(int start, int end, byte[] buffer, int buffpos){
        	
        	String VID_PART="";
            String help1 = null;
            String help2 = null;
            int count=0;
            int i;
            
            for(i=start;i<end;i++){
                count++;
                if(help1==null)help1 = Character.toString((char)buffer[i]);
                else           help2 = Character.toString((char)buffer[i]);
                
                if(count==2){
                // The pair is parsed twice: once to test for zero, once to append.
                if(Integer.parseInt(help1+help2, 16)!=0)VID_PART+=(char) Integer.parseInt(help1+help2, 16);
                count=0;
                help1 = null;
                help2 = null;
                }
            	}
        	return VID_PART;
        }
        
        /**
         * Reads the value from the last four characters, not from after the header, so trailing
         * data beyond the value would shift it.
         */
        public int getDATA_2Byte(byte[] buffer, int buffpos){
        	
        	boolean ok=true;
        	String readMessage;
        	int data;
        	
            if(buffpos>3){
        	for(int i=1;i<5;i++){
        		// Only '0'-'9' and uppercase 'A'-'F' pass; each failing character calls geterror,
        		// so one bad response can add up to 4 errors.
        		if((buffer[buffpos-i]<48 || buffer[buffpos-i]>57)&&(buffer[buffpos-i]<65 || buffer[buffpos-i]>70)){
        			ok=false;
        			geterror();
        		}
        	}
            }
            else{
            	ok=false;
            	geterror();
            }
        	if(ok){
        		readMessage = Character.toString((char)buffer[buffpos-4]);
                readMessage+= Character.toString((char)buffer[buffpos-3]);
                readMessage+= Character.toString((char)buffer[buffpos-2]);
                readMessage+= Character.toString((char)buffer[buffpos-1]);
                // Four hex digits always fit an int, so the result is 0 to 65535 and cannot clash
                // with the -255 sentinel.
                data = Integer.parseInt(readMessage, 16);
            }
          	else data = -255;
            
            return data;
        }
        
        /**
         * Same checks as getDATA_2Byte on the last two characters; results range from 0 to 255,
         * and -255 marks a failure.
         */
        public int getDATA_1Byte(byte[] buffer, int buffpos){
        	
        	boolean ok=true;
        	String readMessage;
        	int data;
        	
        	if(buffpos>1){
        	for(int i=1;i<3;i++){
        		if((buffer[buffpos-i]<48 || buffer[buffpos-i]>57)&&(buffer[buffpos-i]<65 || buffer[buffpos-i]>70)){
        			ok=false;
        			geterror();
        		}
        	}
        	}
        	else{
            	ok=false;
            	geterror();
            }
        	if(ok){
        		readMessage = Character.toString((char)buffer[buffpos-2]);
                readMessage+= Character.toString((char)buffer[buffpos-1]);
                // For a tail of "FF", data is 255.
                data = Integer.parseInt(readMessage, 16);
            }
          	else data = -255;
        	
        	return data;
        }
        
        /**
         * Expands the last eight hex characters into 32 booleans, most significant bit first; 'B'
         * becomes true, false, true, true. l stays 0, so k alone is the index.
         */
        public boolean[] getDATA_BIT(byte[] buffer, int buffpos){
        	
        	String binaerstring = null;
        	int l=0;
        	int k=0;
        	boolean[] binary = new boolean[32];
        	
        	if(buffpos>7){
        	for(int i = buffpos-8;i<buffpos;i++){
        		if((buffer[i]>47 && buffer[i]<58) || (buffer[i]>64 && buffer[i]<71)){
            		// Hex digits with fewer than four bits, for example "1" for '1', are padded on
            		// the left to "0001", so each character fills exactly four entries.
            		binaerstring = Integer.toBinaryString(Integer.decode("0x"+(char) buffer[i]));		
            		while (binaerstring.length() < 4) {
            			binaerstring = "0" + binaerstring;
            		}
            		for(int j = 0; j < binaerstring.length(); j++) {
            			if (binaerstring.charAt(j) == '1') {
            				// Eight characters times four bits make k reach exactly 32, matching
            				// the array length.
            				binary[l + k] = true;
            				k++;
            			} else if (binaerstring.charAt(j) == '0') {
            				binary[l + k] = false;
            				k++;
            			}
            		}
            	}
            	else{
            		binary=null;
            		geterror();
            		break;
            	}
        	}
        	}
        	else{
        		binary=null;
        		geterror();
        	}
        	return binary;
        }
        
        /**
         * Posts MESSAGE_OBDERROR on every failure once more than 5 failures have occurred in a row.
         * That means the 6th failure in a row and each one after it.
         */
        public void geterror(){
        	// Static and shared, so parse errors add up across responses until the next successful
        	// decode resets the count.
        	error++;
        	if(error>5){
        		mHandler.obtainMessage(OBD2_Activity.MESSAGE_OBDERROR).sendToTarget();
        	}
        }
		
        /**
         * Write errors are swallowed. Only successful writes are echoed to the handler as
         * MESSAGE_WRITE, with the bytes in obj.
         */
        public void write(byte[] buffer) {
            try {	
                // Runs on the caller's thread, not the reading thread; a stream that stayed null
                // here throws instead of reaching the IOException handler.
                mmOutStream.write(buffer);
                
                // Share the sent message back to the UI Activity
                mHandler.obtainMessage(OBD2_Activity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
            }
        }

        /**
         * Closing the socket makes the blocked read in run fail, so run then calls connectionLost.
         * Unless noreconnect is set, that can reconnect even after stop.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
        
    }
}
