/*
 * Shows an about screen. On creation it loads the layout, turns on the action bar's Up button with
 * a title, writes the app's version into a text view, and makes a fixed phrase in each of three
 * text views into a link. Up and Back both start the main activity with FLAG_ACTIVITY_CLEAR_TOP,
 * which clears any activities above it in the task.
 */
package de.valraren.itlogger;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuAboutActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		String title = getString(R.string.abouttitle);
		actionbar.setTitle(title);

		displayVersionName(); // displays current version name of the app

		// generate links for web contents
		TextView url = (TextView) findViewById(R.id.url);
		// Linkify finds this pattern in the view's text. The transform filter swaps each match for
		// a fixed target, and the empty scheme adds no prefix to it.
		Pattern sampleMatcher = Pattern.compile("http://www.apache.org/licenses/LICENSE-2.0");
		String sampleURL = "";
		// One local class serves all three link passes; returning true rejects no match.
		class sampleMatchFilter implements Linkify.MatchFilter {
			public final boolean acceptMatch(CharSequence s, int start, int end)
			{
				return true;
			}
		}
		class sampleTransformFilter implements Linkify.TransformFilter {
			public final String transformUrl(final Matcher match, String url)
			{
				return "http://www.apache.org/licenses/LICENSE-2.0";
			}
		}
		Linkify.addLinks(url, sampleMatcher, sampleURL, new sampleMatchFilter(),
				new sampleTransformFilter());

		TextView sourceforge = (TextView) findViewById(R.id.sourceforge);
		// The same three steps again: the matched word links to a fixed download page.
		Pattern sampleMatcher2 = Pattern.compile("Sourceforge");
		class sampleTransformFilter2 implements Linkify.TransformFilter {
			public final String transformUrl(final Matcher match, String url)
			{
				return "https://downloads.example/projects/data-logger/files/Desktopanwendung/";
			}
		}
		Linkify.addLinks(sourceforge, sampleMatcher2, sampleURL, new sampleMatchFilter(),
				new sampleTransformFilter2());

		TextView whatisthis = (TextView) findViewById(R.id.whatisthis);
		// Third pass: the matched name links to a fixed home page.
		Pattern sampleMatcher3 = Pattern.compile("TU Ilmenau");
		class sampleTransformFilter3 implements Linkify.TransformFilter {
			public final String transformUrl(final Matcher match, String url)
			{
				return "http://university.example/";
			}
		}
		Linkify.addLinks(whatisthis, sampleMatcher3, sampleURL, new sampleMatchFilter(),
				new sampleTransformFilter3());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				Intent intent = new Intent(this, iTloggerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			default:
				break;
		}
		// Returns true for every item, so even non-Home items are reported as handled.
		return true;
	}

	private void displayVersionName()
	{
		// get version name and prepare output
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A versionName of 1.2 shows as "v 1.2".
			versionName = "v " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the string stays empty, so the version view is blank.
			e.printStackTrace();
		}
		TextView tv = (TextView) findViewById(R.id.version);
		tv.setText(versionName);
	}

	public void onBackPressed()
	{
		// The superclass call finishes this activity, then the intent brings the main activity
		// forward.
		super.onBackPressed();

		Intent intent = new Intent(this, iTloggerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
