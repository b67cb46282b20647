/*
 * Deletes recording folders. onCreate builds the app folder from iTloggerActivity.path and the app
 * name, then lists its subfolders in sorted order. A tap opens a confirmation. Yes deletes the
 * folder recursively, sets iTloggerActivity.firsttime and rebuilds the list from disk.
 */
package de.valraren.itlogger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the recording folders in the app folder and deletes the one tapped, after a confirmation.
 */
public class explorer extends SherlockActivity {

	/**
	 * Parent of the listed folders. A tapped name is resolved against it to get the folder to
	 * delete.
	 */
	private File appfolder;
	private ArrayAdapter<String> folders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer);
		setTitle(R.string.deletetitle);

		appfolder = new File(iTloggerActivity.path + getString(R.string.app_name));
		folders = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.folders);
		list.setAdapter(folders);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				askDelete(new File(appfolder, folders.getItem(position)));
			}
		});
		showFolders();
	}

	/**
	 * The list is cleared first, so a refresh after a deletion holds only what is still on disk.
	 * If listFiles returns null, for example when the folder is missing, the list stays empty.
	 * Arrays.sort orders by path, so trip_1 comes before trip_2. Plain files are skipped.
	 */
	private void showFolders() {
		folders.clear();
		File[] files = appfolder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				folders.add(file.getName());
			}
		}
	}

	private void askDelete(final File folder) {
		// The negative button has no listener, so Cancel only dismisses the dialog and nothing is
		// deleted.
		new AlertDialog.Builder(this)
				.setTitle(folder.getName())
				.setMessage(R.string.deleteask)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								delete(folder);
								// Space was freed, so the next Start checks it again.
								iTloggerActivity.firsttime = true;
								showFolders();
							}
						}).show();
	}

	/**
	 * Depth-first: a directory's contents go before the directory itself, because File.delete
	 * removes only empty directories. For a plain file, listFiles returns null, which ends the
	 * recursion.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
