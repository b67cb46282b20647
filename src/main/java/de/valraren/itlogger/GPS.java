/*
 * Receives location updates and keeps the latest longitude, latitude, speed, altitude and bearing
 * as integers in a static array shared by every instance.
 */
package de.valraren.itlogger;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class GPS implements LocationListener{

	/**
	 * Slots: 0 longitude and 1 latitude (times 10^6), 2 speed and 4 bearing (times 100), 3
	 * altitude truncated.
	 */
	static int[]					gps_data	= new int[5];

	public GPS() {

	}

	public void onLocationChanged(Location loc)
	{
		gps_data[0] = MultDecimal (loc.getLongitude(), 6);
		gps_data[1] = MultDecimal (loc.getLatitude(), 6);
		gps_data[2] = MultDecimal (loc.getSpeed(), 2);
		gps_data[3] = (int)loc.getAltitude();
		gps_data[4] = MultDecimal (loc.getBearing(), 2);
	}

	public void onProviderDisabled(String provider)
	{
	}

	public void onProviderEnabled(String provider)
	{
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	public int MultDecimal(double value, int decimalPlace)
	{
		// The cast truncates toward zero, so 13.1234567 with decimalPlace 6 gives 13123456.
		return ((int) (value * Math.pow(10, decimalPlace)));
	}
}
