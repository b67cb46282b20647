/*
 * Builds the logger's settings screen from the preferences resource and wires each entry to a
 * listener that copies the user's choice into static fields, some of them in iTloggerActivity and
 * OBD2_Activity. Every change listener returns false, so the framework never stores the value
 * itself; each listener either stores it through setValueIndex or an explicit SharedPreferences
 * commit, or keeps it only in a static field. The OBD sensor dialog reads OBD2_Activity.PID_all to
 * label and preselect nine items and writes the user's picks into OBD2_Activity.selected. Leaving
 * by back or the home icon re-reads the camera and OBD toggles into static flags, then returns to
 * iTloggerActivity.
 */
package de.valraren.itlogger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * SwitchPreference needs API 14; the SDK_INT checks below give API 13 and lower the
 * CheckBoxPreference cast instead, so the preferences resource must declare the matching type for
 * each key or the casts fail.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class iTloggerPreferences extends SherlockPreferenceActivity {
	
	static String[] files;
    /**
     * Static, so the values outlive this activity instance; camactive and obdactive are re-read
     * from the toggles on click and when leaving by back or home, camactive also in onCreate. The
     * OBD sensor entry is enabled only if ready is true when onCreate runs.
     */
    static boolean obdactive,camactive,ready;
    boolean obd;
    /**
     * Set from the camera frequency list as index plus one; it is never written to
     * SharedPreferences, so it lasts only as long as the static field.
     */
    static int picturefrequency;
    /**
     * Loaded from the "sensorfreq" key in onCreate and rewritten by the sensor frequency list.
     */
    static int sensorfrequency;
    /**
     * Chosen picture size; onCreate resets it to the low pair, and the resolution list moves it to
     * one of the four width and height pairs below.
     */
    public static int w;
    public static int h;
    public static int lowwidth,highwidth,middlewidth,maxwidth;
    public static int lowheight,highheight,middleheight,maxheight;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    protected static final int sensor = 0;
    static String namedb;
    /**
     * Separate from iTloggerActivity.nameset, which the folder listener sets; this class does not
     * write this field.
     */
    static boolean nameset=false;
    /**
     * Used as the display entries of the resolution list, its four slots lining up with indexes 0
     * to 3 in the resolution listener; findIndexOfValue still searches the entry values, not these
     * labels.
     */
    static CharSequence[] resolutions = new CharSequence[4];
    public static List<Camera.Size> size = null;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences);
        
        final String title = getString(R.string.preferences);
        final ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);	
		actionBar.setTitle(title);
    
	// Each time the screen is created the size falls back to the low pair, even if the resolution
	// list shows another choice.
	w=lowwidth;
	h=lowheight;
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	// Same default store the listeners below commit to; 250 is used until the sensor list has been
	// changed once.
	sensorfrequency = prefs.getInt("sensorfreq", 250);
    
	// save location folder
	EditTextPreference editfolder = (EditTextPreference) findPreference("savefolder");
        // Returning false means the EditTextPreference does not save the typed text; the folder
        // reaches only iTloggerActivity.dbnamefolder, while the committed "nameset" flag records
        // that a folder was set. commit writes synchronously before the listener returns.
        editfolder.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference,Object newValue) {
            	iTloggerActivity.dbnamefolder = (String) newValue;
		iTloggerActivity.nameset=true;
		final Context context = getApplicationContext();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("nameset", iTloggerActivity.nameset);
		editor.commit();
                return false;
            }
        });
    
        // choose sensorfrequency
	final ListPreference sensorfreqpref = (ListPreference) findPreference("sensorfreqpref");
	sensorfreqpref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String valfreq = (String) newValue;
		// setValueIndex stores the choice here, since returning false stops the framework from
		// doing it.
		int v = sensorfreqpref.findIndexOfValue(valfreq);
		sensorfreqpref.setValueIndex(v);
		// each list step adds 50
		sensorfrequency = v * 50 + 50;
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sensorfreq", sensorfrequency);
		editor.commit();
                return false;
            }
        });
	
	// choose camera picture frequency
	final ListPreference campreffreq = (ListPreference) findPreference("camfreqpref");
        campreffreq.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String valfreq = (String) newValue;
		int v = campreffreq.findIndexOfValue(valfreq);
		campreffreq.setValueIndex(v);
		// Index 0 gives 1 and index 2 gives 3.
		picturefrequency = (v+1);
                return false;
            }
        });
	
	// delete location folder
	final Preference deletefolder = findPreference("deletefolder");
	// Opens the explorer activity; returning true marks the click as handled.
	deletefolder.setOnPreferenceClickListener(new OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference) {
			final Intent intent = new Intent(iTloggerPreferences.this, explorer.class);
			startActivity(intent);
			return true;
		}
	});
	
	// HONEYCOMB_MR2 is API 13, so API 13 and below use the checkbox form of the key and later
	// versions the switch.
	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.HONEYCOMB_MR2){ 
		//activate camera checkbox
		final CheckBoxPreference camtoggle = (CheckBoxPreference) findPreference("camactivepref");
		camtoggle.setOnPreferenceClickListener(new OnPreferenceClickListener(){	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The toggle has already flipped when this listener runs, so isChecked gives the
				// new state.
				camactive=camtoggle.isChecked();
			return false;
			}
		});
	    // Initial read so camactive matches the saved toggle even if the user never taps it.
	    camactive=camtoggle.isChecked();
	    Log.i("Camactive",camactive+"");
	} else{
		//activate camera switch	    
	    final SwitchPreference camtoggleswitch = (SwitchPreference) findPreference("camactivepref");
		camtoggleswitch.setOnPreferenceClickListener(new OnPreferenceClickListener(){	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				camactive=camtoggleswitch.isChecked();
			return false;
			}
		});
	    camactive=camtoggleswitch.isChecked();
	    Log.i("Camactive",camactive+"");			
	}
	// choose camera resolution
	final ListPreference camrespref = (ListPreference) findPreference("camresolutionpref");		
	camrespref.setEntries(resolutions);
	camrespref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String valres = (String) newValue;
		int v = camrespref.findIndexOfValue(valres);
		// Indexes 0 to 3 pick the low, middle, high and max pairs; any other index, such as -1 for
		// a value not in the list, leaves w, h and the stored choice unchanged.
		if(v==0){
			h=lowheight; 
			w=lowwidth;
			camrespref.setValueIndex(v);
		}
		if(v==1){
			h=middleheight; 
			w=middlewidth;
			camrespref.setValueIndex(v);
		}
		if(v==2){
			h=highheight; 
			w=highwidth;
			camrespref.setValueIndex(v);
		}
		if(v==3){
			h=maxheight; 
			w=maxwidth;
			camrespref.setValueIndex(v);
		}
                return false;
            }
        });		
	
	//connect to and choose obd2 sensors	
	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
	
		//activate OBD checkbox OBD2
		final CheckBoxPreference obdtoggle = (CheckBoxPreference) findPreference("toggleobd2");
		obdtoggle.setOnPreferenceClickListener(new OnPreferenceClickListener(){	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				obdactive=obdtoggle.isChecked();
				// Switching OBD on or off clears ready, so the sensor entry comes up disabled the
				// next time this screen is created.
				ready=false;
			return false;
			}
		});	
		
	} else {
		//activate OBD switch OBD2
		final SwitchPreference obdtoggleswitch = (SwitchPreference) findPreference("toggleobd2");
		obdtoggleswitch.setOnPreferenceClickListener(new OnPreferenceClickListener(){	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				obdactive=obdtoggleswitch.isChecked();
				ready=false;
			return false;
			}
		});	
	}
	
	final Preference obdconnect = findPreference("obd2connectpref");
	obdconnect.setOnPreferenceClickListener(new OnPreferenceClickListener(){	
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(iTloggerPreferences.this, OBD2_Activity.class);
			// CLEAR_TOP removes the activities above an existing OBD2_Activity in the task instead
			// of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		return false;
		}
	});	
	
	// obd chooseable sensors stay deactivated until the obd connection is ready

	String obdfirst = getString(R.string.connectobdfirstpref);
	Preference obdsensor = findPreference("obd2sensorspref");

	// ready is checked only here, when the screen is built; a change to it while the screen is
	// open does not enable the entry.
	if(ready==true) obdsensor.setEnabled(true);
	else { obdsensor.setEnabled(false);
		obdsensor.setSummary(obdfirst);	// message, connect first and then enable
	}	
				
	obdsensor.setOnPreferenceClickListener(new OnPreferenceClickListener(){
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Managed dialog: onCreateDialog runs only on the first showDialog for this id and
			// later calls reuse that dialog, so its labels and checks reflect PID_all as it was at
			// that first showing.
			showDialog(sensor);
			return false;
		}
	});
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
	      Dialog dialog = null;

	      switch(id) {
	      case sensor:

	    	// sensors that are not available are shown as such and not preselected
	    		
	    	final String vehid = getString(R.string.vehid);
	    	final String enginerpm = getString(R.string.enginerpm);
	    	final String vehiclespeed = getString(R.string.vehiclespeed);
	    	final String throttlepos = getString(R.string.throttlepos);
	    	final String barpressure = getString(R.string.barpressure);
	    	final String airtemp = getString(R.string.airtemp);
	    	final String torque = getString(R.string.torque);
	    	final String reftorque = getString(R.string.reftorque);
	    	final String intakeairtemp = getString(R.string.intakeairtemp);
		final String na = getString(R.string.notav);
		
		// Nine fixed slots, slot k paired with one PID_all index in the order 11, 12, 16, 50, 69,
		// 97, 98, 14, 1; the click listener repeats the same pairing, so both places must change
		// together.
		CharSequence[] itemsobd = new CharSequence[9];
		final boolean itemsobdselected[] = new boolean[9];
		
		// An available slot starts checked because it copies the true PID_all value; an
		// unavailable slot starts unchecked and its label gets ": " plus the not-available text
		// appended.
		if(OBD2_Activity.PID_all[11]!=false)
		{
			itemsobdselected[0]=OBD2_Activity.PID_all[11];
			itemsobd[0]=enginerpm;
		} else {
				itemsobdselected[0]=false;
				itemsobd[0]=enginerpm+ ": "+na;
		}
		if(OBD2_Activity.PID_all[12]!=false)
		{
			itemsobdselected[1]=OBD2_Activity.PID_all[12];
			itemsobd[1]=vehiclespeed;
		} else {
				itemsobdselected[1]=false;
				itemsobd[1]=vehiclespeed+ ": "+na;
		}
		if(OBD2_Activity.PID_all[16]!=false)
		{
			itemsobdselected[2]=OBD2_Activity.PID_all[16];
			itemsobd[2]=throttlepos;
		} else {
				itemsobdselected[2]=false;
				itemsobd[2]=throttlepos+ ": "+na;
		}
		if(OBD2_Activity.PID_all[50]!=false)
		{
			itemsobdselected[3]=OBD2_Activity.PID_all[50];
			itemsobd[3]=barpressure;
		} else {
				itemsobdselected[3]=false;
				itemsobd[3]=barpressure+ ": "+na;
		}
		if(OBD2_Activity.PID_all[69]!=false)
		{
			itemsobdselected[4]=OBD2_Activity.PID_all[69];
			itemsobd[4]=airtemp;
		} else {
				itemsobdselected[4]=false;
				itemsobd[4]=airtemp+ ": "+na;
		}
		if(OBD2_Activity.PID_all[97]!=false)
		{
			itemsobdselected[5]=OBD2_Activity.PID_all[97];
			itemsobd[5]=torque;
		} else {
				itemsobdselected[5]=false;
				itemsobd[5]=torque+ ": "+na;
		}
		if(OBD2_Activity.PID_all[98]!=false)
		{
			itemsobdselected[6]=OBD2_Activity.PID_all[98];
			itemsobd[6]=reftorque;
		} else {
				itemsobdselected[6]=false;
				itemsobd[6]=reftorque+ ": "+na;
		}
		if(OBD2_Activity.PID_all[14]!=false)
		{
			itemsobdselected[7]=OBD2_Activity.PID_all[14];
			itemsobd[7]=intakeairtemp;
		} else {
				itemsobdselected[7]=false;
				itemsobd[7]=intakeairtemp+ ": "+na;
		}
		if(OBD2_Activity.PID_all[1]!=false)
		{
			itemsobdselected[8]=OBD2_Activity.PID_all[1];
			itemsobd[8]=vehid;
		} else {
				itemsobdselected[8]=false;
				itemsobd[8]=vehid+ ": "+na;
		}
	// OBD2 choosable sensors dialogue
	
          String selectsensors = getString(R.string.obd2sensorchoosetext);
	  dialog = new AlertDialog.Builder(this)
			.setTitle(selectsensors)
			.setMultiChoiceItems(itemsobd, itemsobdselected, new DialogInterface.OnMultiChoiceClickListener() {
			// The dialog updates itemsobdselected in place before calling this listener, so
			// reading the array gives the new check state. Unavailable slots always write false to
			// selected even when checked, and slots never clicked keep whatever selected held
			// before.
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch(which){
				case 0: if(OBD2_Activity.PID_all[11]!=false)
						OBD2_Activity.selected[0]=itemsobdselected[0];
					else OBD2_Activity.selected[0]=false;
				break;
				case 1: if(OBD2_Activity.PID_all[12]!=false)
					OBD2_Activity.selected[1]=itemsobdselected[1];
				else OBD2_Activity.selected[1]=false;
				break;
				case 2: if(OBD2_Activity.PID_all[16]!=false)
					OBD2_Activity.selected[2]=itemsobdselected[2];
				else OBD2_Activity.selected[2]=false;
				break;
				case 3: if(OBD2_Activity.PID_all[50]!=false)
					OBD2_Activity.selected[3]=itemsobdselected[3];
				else OBD2_Activity.selected[3]=false;
				break;
				case 4: if(OBD2_Activity.PID_all[69]!=false)
					OBD2_Activity.selected[4]=itemsobdselected[4];
				else OBD2_Activity.selected[4]=false;
				break;
				case 5: if(OBD2_Activity.PID_all[97]!=false)
					OBD2_Activity.selected[5]=itemsobdselected[5];
				else OBD2_Activity.selected[5]=false;
				break;
				case 6: if(OBD2_Activity.PID_all[98]!=false) 
					OBD2_Activity.selected[6]=itemsobdselected[6];
				else OBD2_Activity.selected[6]=false;
				break;
				case 7: if(OBD2_Activity.PID_all[14]!=false)
					OBD2_Activity.selected[7]=itemsobdselected[7];
				else OBD2_Activity.selected[7]=false;
				break;
				case 8: if(OBD2_Activity.PID_all[1]!=false)
					OBD2_Activity.selected[8]=itemsobdselected[8];
				else OBD2_Activity.selected[8]=false;
				break;
				}
			}

		})
		
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		// The empty handler still closes the dialog, since dialog buttons dismiss by default; the
		// choices are already in selected.
		public void onClick(DialogInterface dialog, int which) {
		}
		}).create();

	      break;
	      default:
	      dialog = null;

	      }
	      return dialog;
    }    
    
    /**
     * Returns true for any item; only the home icon does work, syncing both toggles into the
     * static flags and returning to iTloggerActivity with the activities above it cleared.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home:

		// Same API 13 split as in onCreate, so each cast matches the widget type.
		if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
			CheckBoxPreference camtoggle = (CheckBoxPreference) findPreference("camactivepref");
			CheckBoxPreference obdtoggle = (CheckBoxPreference) findPreference("toggleobd2");
			camactive=camtoggle.isChecked();
			obdactive=obdtoggle.isChecked();
		} else {
			SwitchPreference camtoggleswitch = (SwitchPreference) findPreference("camactivepref");
			SwitchPreference obdtoggleswitch = (SwitchPreference) findPreference("toggleobd2");
			camactive=camtoggleswitch.isChecked();
			obdactive=obdtoggleswitch.isChecked();			
		}

    		Intent intent = new Intent(this, iTloggerActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		return true;
    	}
    	return true;
    }
    
    @Override
	public void onBackPressed() {
	// The default back handling runs first, then the flags are synced and iTloggerActivity is
	// started, as for the home icon.
	super.onBackPressed();
	if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
		CheckBoxPreference camtoggle = (CheckBoxPreference) findPreference("camactivepref");
		CheckBoxPreference obdtoggle = (CheckBoxPreference) findPreference("toggleobd2");
		camactive=camtoggle.isChecked();
		obdactive=obdtoggle.isChecked();
	} else {
		SwitchPreference camtoggleswitch = (SwitchPreference) findPreference("camactivepref");
		SwitchPreference obdtoggleswitch = (SwitchPreference) findPreference("toggleobd2");
		camactive=camtoggleswitch.isChecked();
		obdactive=obdtoggleswitch.isChecked();			
	}

	Intent intent = new Intent(this, iTloggerActivity.class);
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(intent);
	}
}
