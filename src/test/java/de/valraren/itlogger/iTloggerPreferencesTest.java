package de.valraren.itlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class iTloggerPreferencesTest {

	@Rule
	public App tmp = new App();

	private iTloggerActivity main;
	private iTloggerPreferences p;

	@Before
	public void setUp() {
		iTloggerPreferences.resolutions = new CharSequence[] {"Low 320x240", "Middle 320x240", "High 640x480", "Max 800x600"};
		iTloggerPreferences.lowwidth = 320;
		iTloggerPreferences.maxwidth = 800;
		iTloggerPreferences.maxheight = 600;
		main = App.launch(iTloggerActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.preferences);
		p = App.next(main, iTloggerPreferences.class);
	}

	private void click(String key) {
		p.findPreference(key).performClick(p.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void choose(String key, int index) {
		click(key);
		shadowOf((AlertDialog) ((DialogPreference) p.findPreference(key)).getDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsReachTheRecording() {
		click("savefolder");
		EditTextPreference folder = (EditTextPreference) p.findPreference("savefolder");
		folder.getEditText().setText("trip");
		((AlertDialog) folder.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("trip", iTloggerActivity.dbnamefolder);
		assertTrue(iTloggerActivity.nameset);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(p).getBoolean("nameset", false));

		choose("sensorfreqpref", 3);
		assertEquals(200, iTloggerPreferences.sensorfrequency);
		assertEquals(200, PreferenceManager.getDefaultSharedPreferences(p).getInt("sensorfreq", 0));
		choose("camfreqpref", 2);
		assertEquals(3, iTloggerPreferences.picturefrequency);
		ListPreference resolution = (ListPreference) p.findPreference("camresolutionpref");
		assertEquals("Max 800x600", resolution.getEntries()[3]);
		assertEquals(320, iTloggerPreferences.w);
		choose("camresolutionpref", 3);
		assertEquals(800, iTloggerPreferences.w);
		assertEquals(600, iTloggerPreferences.h);

		Preference sensors = p.findPreference("obd2sensorspref");
		assertFalse(sensors.isEnabled());
		assertEquals(p.getString(R.string.connectobdfirstpref), sensors.getSummary());

		click("camactivepref");
		click("toggleobd2");
		iTloggerPreferences.camactive = iTloggerPreferences.obdactive = false;
		shadowOf(p).clickMenuItem(android.R.id.home);
		assertTrue(iTloggerPreferences.camactive);
		assertTrue(iTloggerPreferences.obdactive);
		Intent back = shadowOf(p).getNextStartedActivity();
		assertEquals(iTloggerActivity.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void deleteOpensTheExplorer() {
		click("deletefolder");
		App.next(p, explorer.class);
	}
}
