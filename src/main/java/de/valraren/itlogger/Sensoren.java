/*
 * Converts sensor event values into integers in hundredths and keeps the latest three per sensor
 * in shared static arrays. Accelerometer readings are divided by 9.80665 to give hundredths of g.
 * They are then reordered and sign-flipped by the x, y, z axis mapping and the rotate flag, both
 * of which a one-shot calibration pass sets.
 */
package de.valraren.itlogger;

import android.hardware.SensorEvent;

public class Sensoren extends iTloggerActivity {

	
	static int[] values_a = new int[3];
	static int[] values_g = new int[3];
	static boolean rotate = false;
	static byte x=0,y=1,z=2;

	
	static int MultDecimal (double Value, int DecPlace){
		// The cast truncates toward zero after scaling, so 1.239 with 2 places gives 123 and
		// -0.999 gives -99.
		return (int)(Value * Math.pow(10,DecPlace));	
	}
  
	static void getGyroscope(SensorEvent event) {
	     
		values_g[0] = MultDecimal(event.values[x],2);
		 values_g[1] = MultDecimal(event.values[y],2);
		 values_g[2] = MultDecimal(event.values[z],2);
		 
	 }
	        

    static void getAccelerometer(SensorEvent event) {
    	
    	if (!rotate){
	    	values_a[2] = -MultDecimal(event.values[z] /9.80665,2);

	    	
	    	if (z == 2) {values_a[1] = -MultDecimal(event.values[y] /9.80665,2);}
	    	else {values_a[1] = MultDecimal(event.values[y] /9.80665,2);}
	    	
	    	if (z == 1 || z == 2) {values_a[0] = -MultDecimal(event.values[x] /9.80665,2);}
	    	else {values_a[0] = MultDecimal(event.values[x] /9.80665,2);}
    	}
    	else {
    		values_a[2] = MultDecimal(event.values[z] /9.80665,2);

	    	values_a[1] = MultDecimal(event.values[y] /9.80665,2);

	    	
	    	if (z == 2 || z == 0) {values_a[0] = -MultDecimal(event.values[x] /9.80665,2);}
	    	else {values_a[0] = MultDecimal(event.values[x] /9.80665,2);}
    	}

    	// This replaces the event's mapped values with raw-order ones, then takes any axis beyond
    	// ±70 (0.7 g) as z. For example, raw {3, -98, 10} gives z=1, rotate=true, x=0 and y=2.
    	if (calibrate){
    		byte help_1 = -1, help_2 = -1;
    		values_a[0] = MultDecimal(event.values[0] /9.80665,2);
    		values_a[1] = MultDecimal(event.values[1] /9.80665,2);
    		values_a[2] = MultDecimal(event.values[2] /9.80665,2);
	    	for (byte i=0; i < 3; i++){
	    		if (values_a[i] > 70 || values_a[i] < -70){	
	    			if (values_a[i] < -70) rotate = true;
	    			else rotate = false;
	    			z = i;
	    	    	for (byte i_help=0; i_help < 3;i_help++){
	    	    		if (i_help != i){
	    	    			if (help_1 > -1) help_2 = i_help;
	    	    			else help_1 = i_help;
	    	    		}
	    	    	}
	    	    	x= help_1; y= help_2;
	    		}
	    	}
	    	calibrate = false;
    	}
    	
    }
}
