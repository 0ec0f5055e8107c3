/*
 * Robolectric tests of the settings screen, driven through its activity. open builds and resumes
 * EditPreferences with the call_from extra set to MainActivity's tag. summary reads a preference's
 * summary text, and click taps a preference row. The tests check the default summaries and enabled
 * states, that both follow later writes to the shared preferences, the caption-size dialog and the
 * update notice. They also check that random_next already on at start disables play_non_caption.
 */
package com.tellevel.soulmoviedictationlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zaldeno.movielist.MainActivity;
import com.zaldeno.movielist.UpdateNotify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {

	private static EditPreferences open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPreferences.class);
		intent.putExtra("call_from", MainActivity.TAG);
		// setup() takes the activity through create, start and resume, so the preference list and
		// its adapter exist before a test looks them up.
		return Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
	}

	private static String summary(EditPreferences a, String key) {
		return a.findPreference(key).getSummary().toString();
	}

	private static void click(EditPreferences a, String key) {
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		// The row is found by identity with the preference object, and the click goes through the
		// list as a tap on that row would.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == a.findPreference(key))
				list.performItemClick(null, i, i);
		// Runs what the click posted to the main looper, so a dialog or a started activity is
		// there for the caller to check.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsShowSummariesFollowChangesAndOpenNotice() {
		EditPreferences a = open();
		assertEquals("Caption text size: 16 sp", summary(a, "caption_size"));
		assertEquals("ALL", summary(a, "caption_lang"));
		assertEquals("Prefer the charset of the language", summary(a, "caption_encode"));
		assertEquals("Dictionary: Web dictionary", summary(a, "dictionarymode"));
		assertEquals("Difficulty: Easy: every third word", summary(a, "difficulty"));
		assertEquals("Start playing: At once", summary(a, "delay_play"));
		assertEquals("Show the answer after: Never", summary(a, "skip_after_ntimes"));
		assertEquals("Ask each time", summary(a, "ask_resume"));
		assertEquals("All videos", summary(a, "list_view_mode"));
		assertEquals("1.0", summary(a, "package_version"));
		assertTrue(a.findPreference("caption_encode").isEnabled());
		assertFalse(a.findPreference("show_hidden").isEnabled());
		assertTrue(a.findPreference("play_non_caption").isEnabled());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Writing the shared preferences directly, not through the screen, checks that the
		// summaries and show_hidden follow any change: list_view_mode 2 reads File browser and
		// difficulty 3 reads No dictation.
		prefs.edit().putString("list_view_mode", "2").putString("difficulty", "3").commit();
		assertEquals("File browser", summary(a, "list_view_mode"));
		assertTrue(a.findPreference("show_hidden").isEnabled());
		assertEquals("Difficulty: No dictation", summary(a, "difficulty"));
		((CheckBoxPreference) a.findPreference("random_next")).setChecked(true);
		// Checking random_next through its preference disables play_non_caption at once.
		assertFalse(a.findPreference("play_non_caption").isEnabled());

		click(a, "caption_size");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(10);
		// Progress 10 on the seek bar is expected to be stored as the string 24 and shown as 24
		// sp.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("24", prefs.getString("caption_size", null));
		assertEquals("Caption text size: 24 sp", summary(a, "caption_size"));

		click(a, "package_version");
		// The version row starts the update notice; the test starts that intent itself and checks
		// that OK closes it with RESULT_OK.
		Intent notice = Shadows.shadowOf(a).getNextStartedActivity();
		UpdateNotify n = Robolectric.buildActivity(UpdateNotify.class, notice).setup().get();
		n.findViewById(R.id.ok).performClick();
		assertTrue(n.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(n).getResultCode());
	}

	@Test
	public void randomNextOnAtStartDisablesPlayWithoutCaption() {
		// Set before the screen opens, so the disabled state must already hold after creation and
		// cannot come only from a change.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("random_next", true).commit();
		assertFalse(open().findPreference("play_non_caption").isEnabled());
	}
}
