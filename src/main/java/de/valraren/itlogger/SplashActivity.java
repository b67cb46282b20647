/*
 * Shows a splash screen with the app version while preparing the app's start state. onCreate
 * resets several stored preference flags, creates the app folder under path and checks that
 * external storage is mounted; if it is not, it shows a toast and finishes. Otherwise a worker
 * thread copies the camera's supported picture sizes into the static resolution fields of
 * iTloggerPreferences, waits two seconds and opens iTloggerActivity.
 */
package de.valraren.itlogger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.util.List;

public class SplashActivity extends SherlockActivity {
	
	private Camera mCamera;
	static String path = "/sdcard/";
	/**
	 * Set from the app_name string resource in onCreate and appended to path to name the app
	 * folder.
	 */
	static String appname;
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		displayVersionName();	
		Context context = getApplicationContext();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Every launch resets these stored flags to false and savefolder to empty, and commit
		// writes them synchronously before onCreate continues.
		editor.putBoolean("toggleobd2", false);
		editor.putBoolean("calibrate", false);
		editor.putBoolean("calibrated", false);
		editor.putBoolean("nameset", false);
		editor.putString("savefolder", "");
		editor.commit();		
		
		appname = getString(R.string.app_name);
		
		// The result of mkdir is ignored; it returns false when the folder already exists.
		new File(path+appname).mkdir();
		
		  if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			  final String nosdcard = getString(R.string.nosdcard);
			  Toast.makeText(context, nosdcard, Toast.LENGTH_LONG).show();
			  finish();
		  }
		  else{
			


	     Thread timer = new Thread() {
				public void run() {
					// getResolutions runs here, off the UI thread, and the finally block starts
					// iTloggerActivity even if the sleep is interrupted.
					try {
						getResolutions();
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {			
						Intent openStartingPoint = new Intent(SplashActivity.this, iTloggerActivity.class);
						startActivity(openStartingPoint);
					}
				}

			};
			timer.start();
		  }	
	}

	/**
	 * Finishing on pause removes the splash from the back stack once iTloggerActivity covers it,
	 * and also when the user leaves during the two-second wait.
	 */
	protected void onPause() {
		super.onPause();
		finish();
	}
	
	public void displayVersionName(){
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
	
			versionName = "v " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView tv = (TextView) findViewById(R.id.appversion);
		tv.setText(versionName);
	}
	
	/**
	 * Picks four supported picture sizes into iTloggerPreferences: index 0, index j/3, index j*2/3
	 * and the last index j. Indices j-1 and j both match the last test, and j is written last, so
	 * it wins. Comparing the first and last heights tells whether the list is ascending, which
	 * decides whether index 0 is the low or the max entry. With seven sizes, j=6, an ascending
	 * list gives low 0, middle 2, high 4 and max 6.
	 */
	public void getResolutions(){
		mCamera = getCameraInstance();
		// With no camera, the resolution fields keep whatever values they already held.
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		
		
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		int j = (sizes.size()-1);
		
		Camera.Size maxvalue = sizes.get(j);
		Camera.Size minvalue = sizes.get(0);
		
		// In an ascending list, index 0 also becomes the default w and h.
		if (minvalue.height <= maxvalue.height){

			for( int i = 0; i < sizes.size(); i++ ){
		    	Camera.Size availablesizes = sizes.get(i);
				if (i <= 0){
					iTloggerPreferences.lowwidth = availablesizes.width;
					iTloggerPreferences.w = availablesizes.width;
					iTloggerPreferences.lowheight = availablesizes.height;
					iTloggerPreferences.h = availablesizes.height;
			    	String minres = getString(R.string.lowrestext);
			    	iTloggerPreferences.resolutions[0] = minres+" "+iTloggerPreferences.lowwidth+"x"+iTloggerPreferences.lowheight;
				}
				if (i >= j-1){
					iTloggerPreferences.maxwidth = availablesizes.width;
					iTloggerPreferences.maxheight = availablesizes.height;
					String maxres = getString(R.string.maxrestext);
					iTloggerPreferences.resolutions[3] = maxres+" "+iTloggerPreferences.maxwidth+"x"+iTloggerPreferences.maxheight;
				}
				// Both bounds together mean i equals j/3 under integer division, so j=7 gives 2.
				if (i <= j/3 && i >= j/3){
					iTloggerPreferences.middlewidth = availablesizes.width;
					iTloggerPreferences.middleheight = availablesizes.height;
					String middleres = getString(R.string.middlerestext);
					iTloggerPreferences.resolutions[1] = middleres+" "+iTloggerPreferences.middlewidth+"x"+iTloggerPreferences.middleheight;
				}
				if (i <= j*2/3 && i >= j*2/3){
					iTloggerPreferences.highwidth = availablesizes.width;
					iTloggerPreferences.highheight = availablesizes.height;
					String highres = getString(R.string.highrestext);
					iTloggerPreferences.resolutions[2] = highres+" "+iTloggerPreferences.highwidth+"x"+iTloggerPreferences.highheight;
				}
			}
		}
		
		else{
			// In a descending list the roles swap: the last index becomes low and the default w
			// and h, and j/3 is high rather than middle.
			for( int i = 0; i < sizes.size(); i++ ){
		    	Camera.Size availablesizes = sizes.get(i);
				if (i <= 0){
					iTloggerPreferences.maxwidth = availablesizes.width;
					iTloggerPreferences.maxheight = availablesizes.height;
					String maxres = getString(R.string.maxrestext);
					iTloggerPreferences.resolutions[3] = maxres+" "+iTloggerPreferences.maxwidth+"x"+iTloggerPreferences.maxheight;
				}
				if (i >= j-1){
					iTloggerPreferences.lowwidth = availablesizes.width;
					iTloggerPreferences.w = availablesizes.width;
					iTloggerPreferences.lowheight = availablesizes.height;
					iTloggerPreferences.h = availablesizes.height;
					String minres = getString(R.string.lowrestext);
					iTloggerPreferences.resolutions[0] = minres+" "+iTloggerPreferences.lowwidth+"x"+iTloggerPreferences.lowheight;
				}
				if (i <= j/3 && i >= j/3){
					iTloggerPreferences.highwidth = availablesizes.width;
					iTloggerPreferences.highheight = availablesizes.height;
					String highres = getString(R.string.highrestext);
					iTloggerPreferences.resolutions[2] = highres+" "+iTloggerPreferences.highwidth+"x"+iTloggerPreferences.highheight;
				}
				if (i <= j*2/3 && i >= j*2/3){
					iTloggerPreferences.middlewidth = availablesizes.width;
					iTloggerPreferences.middleheight = availablesizes.height;
					String middleres = getString(R.string.middlerestext);
					iTloggerPreferences.resolutions[1] = middleres+" "+iTloggerPreferences.middlewidth+"x"+iTloggerPreferences.middleheight;
				}
			}
		}
		// Releasing frees the camera for other code; this is reached only when the open succeeded.
		mCamera.release();
	}
	
	/**
	 * Callers must check for null and release any camera returned.
	 */
	public static Camera getCameraInstance(){
		Camera c = null;
	    try {
	        c = Camera.open(); // attempt to get a Camera instance
	    }
	    catch (Exception e){
	        // Camera is not available (in use or does not exist)
	    }
	    return c; // returns null if camera is unavailable
	}
}
