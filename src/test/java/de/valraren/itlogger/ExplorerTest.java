/*
 * Robolectric tests for the folder-deletion screen. setUp creates two non-empty recording folders
 * under the temp root's iTLogger folder, which is where explorer looks once App has pointed the
 * path there. The first test checks that Cancel keeps everything, and that Yes removes only the
 * chosen folder and relists. The second test follows a full-storage refusal on the main screen
 * into explorer, then presses Start again after a deletion.
 */
package de.valraren.itlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {

	@Rule
	public App tmp = new App();

	private File app;

	@Before
	public void setUp() throws Exception {
		app = new File(tmp.getRoot(), "iTLogger");
		// Each folder holds a file and a subfolder with a picture, so only a recursive delete can
		// remove it.
		for (String recording : new String[] {"trip_1", "trip_2"}) {
			new File(app, recording + "/DCIM").mkdirs();
			new File(app, recording + "/DCIM/iTL_1.jpg").createNewFile();
			new File(app, recording + "/data.sqlite").createNewFile();
		}
	}

	private static ListView list(explorer e) {
		return (ListView) e.findViewById(R.id.folders);
	}

	/**
	 * Taps a row, then presses a button on the confirmation that the tap opened. idle runs the
	 * main-looper work queued by the click before the caller asserts.
	 */
	private static void choose(explorer e, int position, int button) {
		shadowOf(list(e)).performItemClick(position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deletesTheChosenRecordingAfterConfirmation() {
		explorer e = App.launch(explorer.class, null);
		assertEquals(2, list(e).getAdapter().getCount());

		choose(e, 0, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, app.list().length);

		// Position 0 is trip_1 because showFolders sorts the folders.
		choose(e, 0, AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(app, "trip_1").exists());
		assertTrue(new File(app, "trip_2/data.sqlite").exists());
		assertEquals(1, list(e).getAdapter().getCount());
		assertEquals("trip_2", list(e).getAdapter().getItem(0));
	}

	@Test
	public void storageFullStopsRecordingAndADeletionLetsStartCheckAgain() throws Exception {
		// Points the free-space check at a path that does not exist, so Start ends in the
		// storage-full dialog.
		iTloggerActivity.space = new File(tmp.getRoot(), "no such disk");
		iTloggerActivity a = App.launch(iTloggerActivity.class, null);
		// Set after the launch so that Start gets past the name and calibration checks and reaches
		// the storage check.
		iTloggerActivity.nameset = iTloggerActivity.calibrated = true;
		iTloggerActivity.dbnamefolder = "trip";
		Button button = (Button) a.findViewById(R.id.startstop);
		button.performClick();
		// The dialog is not shown synchronously by the click, so the main looper is idled until it
		// appears or two seconds pass.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
		assertEquals(a.getString(R.string.sdfull), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(iTloggerActivity.start);
		assertEquals("Start", button.getText().toString());
		// The second press gives only the delete-folders toast, the same refusal RecordingTest
		// gets when firsttime is false.
		button.performClick();
		assertEquals(a.getString(R.string.plsdeletefolders), ShadowToast.getTextOfLatestToast());

		// The latest dialog is still the storage-full one. Its positive button opens explorer, as
		// the next line checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		explorer e = App.next(a, explorer.class);
		// Deleting sets firsttime, so the next Start runs its checks again. The test expects the
		// calibration prompt rather than the delete-folders toast.
		choose(e, 0, AlertDialog.BUTTON_POSITIVE);
		button.performClick();
		assertEquals(a.getString(R.string.pleasecalibrate), ShadowToast.getTextOfLatestToast());
	}
}
