/*
 * Robolectric tests that drive MovieView through the intent Utils.launchVideoView builds. The test
 * film is an empty film.mp4 in a temporary folder, with a two-cue film.srt beside it. Settings go
 * into the default shared preferences and must be written before open() or before a pause/resume,
 * because the tests only check them after one of those. Helpers seek the video and then advance
 * the main looper so caption updates can run. Other helpers type answers and read the newest rows
 * from the MovieProviderLite URIs, so movie, score, bookmark and word-book writes can be checked.
 */
package com.tellevel.soulmoviedictationlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellevel.stubs.MediaStoreProvider;
import com.zaldeno.movielist.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MovieViewTest {
	/**
	 * A fresh folder per test, so film.mp4 and film.srt never carry rows or files over from an
	 * earlier test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private SharedPreferences prefs;
	/**
	 * film.mp4 is empty; the tests rely only on its path and on the film.srt that shares its base
	 * name.
	 */
	private File film;
	/**
	 * Set by each open() call, so after a second open() the helpers read the newest player, not
	 * the first one.
	 */
	private MovieView a;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		film = tmp.newFile("film.mp4");
		// Two cues: 1000–3000 ms "Hello big world" and 4000–6000 ms with italic tags, which the
		// tests expect stripped. Nothing is shown between 3000 and 4000 ms.
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "film.srt"));
		w.write("1\n00:00:01,000 --> 00:00:03,000\nHello big world\n\n"
				+ "2\n00:00:04,000 --> 00:00:06,000\n<i>Good</i> night, moon\n");
		w.close();
	}

	private void set(String key, String value) {
		// commit() writes synchronously, so the value is in place before the next open() or resume
		// reads it.
		prefs.edit().putString(key, value).commit();
	}

	/** Starts the player with the intent Utils.launchVideoView sends. */
	private ActivityController<MovieView> open(File file, long pos) {
		// A throwaway sender activity; its shadow records the intent Utils.launchVideoView starts
		// instead of launching it, and that same intent then builds MovieView.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.launchVideoView(from, file, pos);
		ActivityController<MovieView> c = Robolectric.buildActivity(MovieView.class,
				shadowOf(from).getNextStartedActivity()).setup();
		a = c.get();
		return c;
	}

	private VideoView video() { return (VideoView) a.findViewById(R.id.surface_view); }
	private ShadowVideoView sv() { return shadowOf(video()); }
	private String caption() { return ((TextView) a.findViewById(R.id.caption)).getText().toString(); }

	/**
	 * Seeks, then runs 200 ms of main-looper time so the player's posted caption refresh runs;
	 * without the idle the caption would still show the text from before the seek.
	 */
	private void at(int ms) {
		video().seekTo(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * Fills the answer box and clicks check, the same path a user takes, so scoring and replay run
	 * as in the app.
	 */
	private void answer(String text) {
		((EditText) a.findViewById(R.id.answer)).setText(text);
		a.findViewById(R.id.check).performClick();
	}

	/**
	 * Sorting by _id DESC makes this read the newest row only. It returns null when the URI has no
	 * rows.
	 */
	private String q(Uri uri, String column) {
		Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, "_id DESC");
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/**
	 * The score row for today is keyed by an eight-digit year, month and day segment appended to
	 * SCORE_URI.
	 */
	private Uri today() {
		return Uri.withAppendedPath(MovieProviderLite.SCORE_URI, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
	}

	/**
	 * Joins the two counters as "correct/wrong", e.g. "1/0" after one right answer. With no row
	 * for today it gives "null/null".
	 */
	private String score() {
		return q(today(), "correct") + "/" + q(today(), "wrong");
	}

	@Test
	public void opensMediaStoreUriStoresLastfileMovieinfoAndLastpos() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ActivityController<MovieView> c = open(film, 0);
		assertTrue(a.getIntent().getData().toString().startsWith("content://media/external/video/media/"));
		String path = film.getAbsolutePath();
		// The player resolves the content URI back to the file path and stores that path, not the
		// URI, as lastfile.
		assertEquals(path, prefs.getString("lastfile", null));
		assertEquals(path, sv().getVideoPath());
		assertEquals(ShadowVideoView.START, sv().getCurrentVideoState());
		// The movie row is keyed by full path and titled with the file name, extension included.
		assertEquals(path, q(MovieProviderLite.CONTENT_URI, "fullpath"));
		assertEquals("film.mp4", q(MovieProviderLite.CONTENT_URI, "title"));
		// Pausing saves the position; seeking to 2500 then pausing stores lastpos "2500".
		at(2500);
		c.pause();
		assertEquals("2500", q(MovieProviderLite.CONTENT_URI, "lastpos"));
	}

	@Test
	public void resumesAsAskResumeSaysUnlessStartposIsGiven() {
		// A saved position of 5000 for the film, which the next three opens may resume from.
		ContentValues v = new ContentValues();
		v.put("fullpath", film.getAbsolutePath());
		v.put("lastpos", 5000);
		app.getContentResolver().insert(MovieProviderLite.CONTENT_URI, v);
		set("ask_resume", "1");
		// ask_resume "1" resumes at the saved 5000 without asking.
		open(film, 0);
		assertEquals(5000, video().getCurrentPosition());
		set("ask_resume", "0");
		// ask_resume "0" ignores the saved position, starts at 0 and plays.
		open(film, 0);
		assertEquals(0, video().getCurrentPosition());
		assertEquals(ShadowVideoView.START, sv().getCurrentVideoState());

		set("ask_resume", "2");
		// ask_resume "2" asks first and holds playback. The positive button resumes at 5000, and
		// the idle lets the click's follow-up run before the checks.
		open(film, 0);
		assertFalse(video().isPlaying());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, video().getCurrentPosition());
		assertTrue(video().isPlaying());

		set("delay_play", "1");
		// A given start position of 2000 wins over the saved one and no dialog is shown.
		// delay_play "1" keeps the video paused until one second of looper time has passed.
		open(film, 2000);
		assertEquals(2000, video().getCurrentPosition());
		assertFalse(video().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(video().isPlaying());
	}

	@Test
	public void filmWithoutCaptionPlaysOnlyWithPlayNonCaption() throws Exception {
		// bare.mp4 has no caption file with its base name.
		File bare = tmp.newFile("bare.mp4");
		open(bare, 0);
		// Without play_non_caption the player finishes at once, shows the no_caption_file toast
		// and leaves lastfile unset.
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.no_caption_file), ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("lastfile", null));

		// A boolean preference, unlike the strings set() writes.
		prefs.edit().putBoolean("play_non_caption", true).commit();
		open(bare, 0);
		assertFalse(a.isFinishing());
		assertTrue(video().isPlaying());
	}

	@Test
	public void showsCaptionInTimeInClassAndSizeAndAppliesChangedSettings() {
		set("difficulty", "3");
		set("caption_size", "20");
		set("caption_lang", "ALL");
		// difficulty "3" shows whole lines and hides the answer bar. caption_size 20 gives a text
		// size of 20 × scaledDensity pixels.
		ActivityController<MovieView> c = open(film, 0);
		// At 0 ms no cue has started, so the caption is empty.
		assertEquals("", caption());
		at(1500);
		assertEquals("Hello big world", caption());
		assertEquals(View.GONE, a.findViewById(R.id.answer_bar).getVisibility());
		assertEquals(20 * a.getResources().getDisplayMetrics().scaledDensity,
				((TextView) a.findViewById(R.id.caption)).getTextSize(), 0.01);
		// 4500 ms falls in the second cue, with its italic tags removed. 3500 ms falls in the gap
		// and clears the caption. Going back to 1500 ms finds the first cue again.
		at(4500);
		assertEquals("Good night, moon", caption());
		at(3500);
		assertEquals("", caption());
		at(1500);
		assertEquals("Hello big world", caption());

		set("difficulty", "2");
		// Pause then resume makes the player read the changed difficulty; the 200 ms idle redraws
		// the caption.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// difficulty "2" blanks every word letter for letter (5, 3 and 5 letters) and shows the
		// answer bar.
		assertEquals("_____ ___ _____", caption());
		assertEquals(View.VISIBLE, a.findViewById(R.id.answer_bar).getVisibility());
		set("difficulty", "0");
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// With difficulty "0" only "world" is blanked in this line.
		assertEquals("Hello big _____", caption());
	}

	@Test
	public void countsRightAndWrongAnswersAndSkipsAfterN() {
		set("difficulty", "1");
		set("skip_after_ntimes", "2");
		// difficulty "1" blanks "big" here, and skip_after_ntimes "2" lets a line pass after its
		// second wrong answer.
		open(film, 0);
		at(1500);
		assertEquals("Hello ___ world", caption());
		// At the cue's end of 3000 ms the player pauses and keeps the blanked line until it is
		// answered.
		at(3000);
		assertEquals(ShadowVideoView.PAUSE, sv().getCurrentVideoState());
		assertEquals("Hello ___ world", caption());
		// "BIG!" is accepted despite case and the "!". The score becomes 1/0, the full line shows
		// and playback resumes.
		answer("BIG!");
		assertEquals("1/0", score());
		assertEquals("Hello big world", caption());
		assertTrue(video().isPlaying());

		// In the second cue "night" is blanked. The wrong "day" makes the score 1/1 and jumps back
		// to the cue start at 4000 to replay it.
		at(4500);
		assertEquals("Good _____, moon", caption());
		answer("day");
		assertEquals("1/1", score());
		assertEquals(4000, video().getCurrentPosition());
		assertTrue(video().isPlaying());
		// The second wrong answer reaches skip_after_ntimes: the score is 1/2, the line is
		// revealed and playback goes on without a replay.
		at(4200);
		assertEquals("Good _____, moon", caption());
		answer("noon");
		assertEquals("1/2", score());
		assertEquals("Good night, moon", caption());
		assertTrue(video().isPlaying());
	}

	@Test
	public void randomNextJumpsOnlyToLineStarts() throws Exception {
		// Four cues "go one" … "go four", each 2 s long, starting at 1000, 4000, 7000 and 10000
		// ms; for i = 2 the line reads 00:00:07,000 --> 00:00:09,000.
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "film.srt"));
		String[] words = { "one", "two", "three", "four" };
		for (int i = 0; i < 4; i++) {
			w.write((i + 1) + "\n00:00:" + String.format("%02d", 3 * i + 1) + ",000 --> 00:00:"
					+ String.format("%02d", 3 * i + 3) + ",000\ngo " + words[i] + "\n\n");
		}
		w.close();
		prefs.edit().putBoolean("random_next", true).commit();
		set("difficulty", "1");
		open(film, 0);
		// Each round seeks 500 ms into the current cue and answers its word, indexed by (pos −
		// 1000) / 3000; e.g. pos 7000 gives index 2, "three".
		int pos = 1000;
		for (int n = 0; n < 8; n++) {
			at(pos + 500);
			assertEquals("go ___", caption().substring(0, 6));
			answer(words[(pos - 1000) / 3000]);
			// After a right answer random_next must land on a cue start: pos % 3000 is 1000 and
			// pos is at most 10000, the last cue.
			pos = video().getCurrentPosition();
			assertEquals(1000, pos % 3000);
			assertTrue(pos <= 10000);
		}
		// Eight right answers and no wrong ones.
		assertEquals("8/0", score());
	}

	@Test
	public void resetScoreFromMainScreenAndFromPlayerSettings() {
		// Seeds today's score with 3 right and 2 wrong, so the reset has something to clear.
		ContentValues v = new ContentValues();
		v.put("playdate", today().getLastPathSegment());
		v.put("correct", 3);
		v.put("wrong", 2);
		app.getContentResolver().insert(MovieProviderLite.SCORE_URI, v);
		// KEY_FROM set to MainActivity.TAG opens the settings as the main screen would.
		EditPreferences p = Robolectric.buildActivity(EditPreferences.class,
				new Intent(app, EditPreferences.class).putExtra(EditPreferences.KEY_FROM, MainActivity.TAG)).setup().get();
		// Calls the click handler directly; the idle lets the reset run before the score is read.
		// "0/0" shows the row was zeroed, not removed.
		p.onPreferenceClick(p.findPreference("reset_today_score"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0/0", score());

		set("difficulty", "2");
		// With every word blanked, "hello" does not match the line and counts as wrong, giving
		// 0/1.
		open(film, 0);
		at(1500);
		answer("hello");
		assertEquals("0/1", score());
		// The player's settings menu item starts EditPreferences tagged with MovieView.TAG.
		shadowOf(a).clickMenuItem(MovieView.SETTING_ID);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(MovieView.TAG, settings.getStringExtra(EditPreferences.KEY_FROM));
		p = Robolectric.buildActivity(EditPreferences.class, settings).setup().get();
		// Opened from the player, caption_lang is enabled and offers only "ALL" for this SRT.
		ListPreference lang = (ListPreference) p.findPreference("caption_lang");
		assertTrue(lang.isEnabled());
		assertArrayEquals(new CharSequence[] { "ALL" }, lang.getEntries());
		p.onPreferenceClick(p.findPreference("reset_today_score"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0/0", score());
	}

	@Test
	public void addsBookmarkAndSeeksToTheChosenOne() {
		set("difficulty", "3");
		open(film, 0);
		at(1500);
		// A bookmark added at 1500 ms stores that position and the current caption as its
		// description.
		shadowOf(a).clickMenuItem(MovieView.ADD_BOOKMARK_ID);
		assertEquals("1500", q(MovieProviderLite.BOOKMARK_URI, "playtime"));
		assertEquals("Hello big world", q(MovieProviderLite.BOOKMARK_URI, "desc"));
		at(4500);
		// BOOKMARKS_ID starts BookMark; the request intent is kept so its result can be handed
		// back to the player.
		shadowOf(a).clickMenuItem(MovieView.BOOKMARKS_ID);
		Intent request = shadowOf(a).getNextStartedActivity();
		BookMark b = Robolectric.buildActivity(BookMark.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The current position of 4500 ms is shown as "00:04".
		assertEquals("00:04", ((TextView) b.findViewById(R.id.bookmark_playtime)).getText().toString());
		((EditText) b.findViewById(R.id.bookmark_desc)).setText("two");
		// Adding a second bookmark named "two" makes two rows, and it becomes the newest row in
		// the table.
		b.findViewById(R.id.bookmark_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, b.getListView().getCount());
		assertEquals("two", q(MovieProviderLite.BOOKMARK_URI, "desc"));

		// Row 0 is the bookmark at 1500 ms. Choosing it returns RESULT_OK, and handing that result
		// to the player seeks to 1500.
		shadowOf(b.getListView()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		assertEquals(1500, video().getCurrentPosition());
		at(1500);
		assertEquals("Hello big world", caption());
	}

	@Test
	public void longPressAddsChosenWordToWordBookAndOpensDictionary() {
		set("difficulty", "3");
		open(film, 0);
		at(1500);
		// A long press on the caption opens a list of its words; item 2 is "world", the third
		// word.
		a.findViewById(R.id.caption).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The word row keeps the whole line as desc and the cue start, 1000 ms, as playtime rather
		// than the 1500 ms position. movie_id is the _id of the newest movie row.
		assertEquals("world", q(MovieProviderLite.WORDS_URI, "word"));
		assertEquals("Hello big world", q(MovieProviderLite.WORDS_URI, "desc"));
		assertEquals("1000", q(MovieProviderLite.WORDS_URI, "playtime"));
		assertEquals(q(MovieProviderLite.CONTENT_URI, "_id"), q(MovieProviderLite.WORDS_URI, "movie_id"));
		// The dictionary is opened on the default URL with the word appended.
		assertEquals(EditPreferences.DEFAULT_DICTIONARY_URL + "world",
				shadowOf(a).getNextStartedActivity().getDataString());
	}
}
