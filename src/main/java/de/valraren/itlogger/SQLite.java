/*
 * Stores one sample per call into a SQLite file inside a folder named after the session.
 * onCreateDBAndDBTabled opens the file, creates the OBD, GPS and SENSOREN tables, and closes it
 * again. writeDB inserts one row into each table, all with the same timestamp key, and reads the
 * latest values from static fields of OBD2_Activity, GPS and Sensoren. writeDB uses the static db
 * handle, so it needs that handle open when called. The ready flag is false while a write is in
 * progress.
 */
package de.valraren.itlogger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SQLite extends iTloggerActivity {
	
	private static final String TABLE_OBD = "OBD";
	private static final String TABLE_SENSOREN = "SENSOREN";
	private static final String TABLE_GPS = "GPS";
	/**
	 * Shared by both methods; onCreateDBAndDBTabled leaves it pointing at a closed database.
	 */
	static SQLiteDatabase db = null;
	/**
	 * Set false at the start of writeDB and true only after all three inserts return.
	 */
	static boolean ready=true;
	
	static void onCreateDBAndDBTabled(){

		try{
			// The path is built from the folder fields paths, dbnamefolder and formattedDate, so
			// each date-named folder gets its own data.sqlite.
			db = SQLiteDatabase.openOrCreateDatabase(paths+dbnamefolder+"_"+formattedDate+"/data.sqlite", null);
			Cursor c1 = db.rawQuery("PRAGMA journal_mode = MEMORY",null);
			
			c1.close();
		    // UTC is the primary key in all three tables, so each timestamp can appear only once
		    // per table.
		    db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_OBD+" (UTC time(21) primary key,"
					+" VehicleID string(17),"
					+" EngineRPM integer(5),"
					+" VehicleSpeed integer(3),"
					+" ThrottlePosition integer(3),"
					+" BarometricPressure integer(3),"
					+" AmbientAirTemperature integer(3),"
					+" ActualEnginePercentTorque integer(3),"
					+" EngineReferenceTorque integer(3),"
					+" IntakeAirTemperature integer(3));"
					);
			db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_GPS+" (UTC time(21) primary key,"
	                +" Longitude integer(7),"
	                +" Latitude integer(7),"
	                +" Altitude integer(5),"
	                +" Course integer(4),"
	                +" Speed integer(5));"
	        );
			db.execSQL("CREATE TABLE IF NOT EXISTS "+ TABLE_SENSOREN+" (UTC time(21) primary key,"
	                +" XAcceleration integer(3),"
	                +" YAcceleration integer(3),"
	                +" ZAcceleration integer(3),"
	                +" XGyroscope integer(3),"
	                +" YGyroscope integer(3),"
	                +" ZGyroscope integer(3));"
	        );		
		}
		finally{
			// If openOrCreateDatabase throws, db keeps its previous value; when that is null, this
			// close throws and hides the first exception.
			db.close();
		}
	}
	
	/**
	 * Not synchronized; callers can check ready to tell whether a write is still in progress.
	 */
	static void writeDB(){
		ready=false;

		Calendar c = Calendar.getInstance();
		// Local time to the millisecond. Two calls in the same millisecond produce the same key,
		// and the second insert into each table breaks the primary key.
		SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");		  
		String formattedDates = dtf.format(c.getTime());
		
		ContentValues insertValuesOBD = new ContentValues();
		
		insertValuesOBD.put("UTC", formattedDates);
		// Columns are left out, and so stay NULL, when not selected or when they still hold the
		// "-" or -255 markers. selected[0..7] pair with OBD_values[0..7] in this order, and
		// selected[8] with the VIN.
		if (OBD2_Activity.selected[8]&&OBD2_Activity.VID!="-")insertValuesOBD.put("VehicleID", OBD2_Activity.VID);
	  	if (OBD2_Activity.selected[0]&&OBD2_Activity.OBD_values[0]!=-255)insertValuesOBD.put("EngineRPM", OBD2_Activity.OBD_values[0]);
	  	if (OBD2_Activity.selected[1]&&OBD2_Activity.OBD_values[1]!=-255)insertValuesOBD.put("VehicleSpeed", OBD2_Activity.OBD_values[1]);
	  	if (OBD2_Activity.selected[2]&&OBD2_Activity.OBD_values[2]!=-255)insertValuesOBD.put("ThrottlePosition", OBD2_Activity.OBD_values[2]);
	  	if (OBD2_Activity.selected[3]&&OBD2_Activity.OBD_values[3]!=-255)insertValuesOBD.put("BarometricPressure", OBD2_Activity.OBD_values[3]);
	  	if (OBD2_Activity.selected[4]&&OBD2_Activity.OBD_values[4]!=-255)insertValuesOBD.put("AmbientAirTemperature", OBD2_Activity.OBD_values[4]);
	  	if (OBD2_Activity.selected[5]&&OBD2_Activity.OBD_values[5]!=-255)insertValuesOBD.put("ActualEnginePercentTorque", OBD2_Activity.OBD_values[5]);
	  	if (OBD2_Activity.selected[6]&&OBD2_Activity.OBD_values[6]!=-255)insertValuesOBD.put("EngineReferenceTorque", OBD2_Activity.OBD_values[6]);
	  	if (OBD2_Activity.selected[7]&&OBD2_Activity.OBD_values[7]!=-255)insertValuesOBD.put("IntakeAirTemperature", OBD2_Activity.OBD_values[7]);
		db.insert(TABLE_OBD, null, insertValuesOBD);
	
		ContentValues insertValuesGPS = new ContentValues();
		
        insertValuesGPS.put("UTC", formattedDates);
        // GPS.gps_data is ordered longitude, latitude, speed, altitude, course, which is not the
        // table's column order.
        insertValuesGPS.put("Longitude", GPS.gps_data[0]);
        insertValuesGPS.put("Latitude", GPS.gps_data[1]);
        insertValuesGPS.put("Speed", GPS.gps_data[2]);
        insertValuesGPS.put("Altitude", GPS.gps_data[3]);
        insertValuesGPS.put("Course", GPS.gps_data[4]);
        db.insert(TABLE_GPS, null, insertValuesGPS);
        
        ContentValues insertValuesSENSOREN = new ContentValues();
        
        insertValuesSENSOREN.put("UTC", formattedDates);
        // Accelerometer and gyroscope values are written every time, with no selection check or
        // sentinel.
        insertValuesSENSOREN.put("XAcceleration", Sensoren.values_a[0]);
        insertValuesSENSOREN.put("YAcceleration", Sensoren.values_a[1]);
        insertValuesSENSOREN.put("ZAcceleration", Sensoren.values_a[2]);
        insertValuesSENSOREN.put("XGyroscope", Sensoren.values_g[0]);
        insertValuesSENSOREN.put("YGyroscope", Sensoren.values_g[1]);
        insertValuesSENSOREN.put("ZGyroscope", Sensoren.values_g[2]);
        
        db.insert(TABLE_SENSOREN, null, insertValuesSENSOREN);
        
        // Reached only if none of the inserts threw, since there is no finally block.
        ready=true;	
	}
}
