/*
 * Robolectric tests of the word book, both through the WordBook list screen and through the Utils
 * helpers that write word rows. Rows are inserted straight into MovieProviderLite.WORDS_URI, and a
 * movie row is added first so that "play the scene" can find a file path. Long-press context menus
 * are driven by showing them and picking an item by position, then idling the main looper so the
 * list can refresh.
 */
package com.tellevel.soulmoviedictationlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordBookTest {

	/**
	 * Every word links to movie_id 1 at 5000 ms with view count 1; the "modifid" time decides row
	 * order in the list.
	 */
	private static void addWord(ContentResolver cr, String word, long modified) {
		ContentValues v = new ContentValues();
		v.put("word", word);
		v.put("desc", "a " + word + " sat");
		v.put("viewcount", 1);
		v.put("important", 0);
		v.put("modifid", modified);
		v.put("movie_id", 1);
		v.put("playtime", 5000);
		cr.insert(MovieProviderLite.WORDS_URI, v);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Opens a row's context menu and picks an item by position. The idle lets the follow-up change
	 * reach the list before the test reads it.
	 */
	private static void contextMenu(ListView list, int position, int item) {
		list.getChildAt(position).showContextMenu();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.getListView().performItemClick(null, item, item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void wordBookShowsCountsRanksDeletesAndPlaysScene() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues film = new ContentValues();
		film.put("fullpath", "/sdcard/film.mp4");
		film.put("lastpos", 0);
		// The first movie row inserted, whose id the words' movie_id 1 is meant to match.
		cr.insert(MovieProviderLite.CONTENT_URI, film);
		addWord(cr, "cat", 1000);
		addWord(cr, "dog", 2000);

		WordBook book = Robolectric.buildActivity(WordBook.class,
				new Intent(RuntimeEnvironment.getApplication(), WordBook.class)).setup().get();
		ListView list = book.getListView();
		assertEquals(2, list.getCount());
		// "dog", modified at 2000, is listed above "cat", modified at 1000.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("dog", text(row, R.id.word));
		assertEquals("a dog sat", text(row, R.id.word_desc));

		// Tapping "cat" opens the default dictionary URL with the word appended and raises its
		// view count from 1 to 2.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent dic = Shadows.shadowOf(book).getNextStartedActivity();
		assertEquals(EditPreferences.DEFAULT_DICTIONARY_URL + "cat", dic.getDataString());
		ShadowLooper.idleMainLooper();
		row = list.getAdapter().getView(1, null, list);
		assertEquals("Looked up 2 times", text(row, R.id.word_viewcount));

		// Item 0 raises importance from 0 to one star.
		contextMenu(list, 1, 0); // more important
		row = list.getAdapter().getView(1, null, list);
		assertEquals(1f, ((RatingBar) row.findViewById(R.id.word_important)).getRating(), 0f);

		// Item 2 plays the word's scene: a file URI for the movie's full path and the word's
		// playtime as startpos.
		contextMenu(list, 1, 2); // play the scene
		Intent play = Shadows.shadowOf(book).getNextStartedActivity();
		assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
		assertEquals("file:///sdcard/film.mp4", play.getDataString());
		assertEquals(5000L, play.getLongExtra("startpos", -1));

		// Item 3 deletes the row; only "cat" is left.
		contextMenu(list, 0, 3); // delete "dog"
		assertEquals(1, list.getCount());
		assertEquals("cat", text(list.getAdapter().getView(0, null, list), R.id.word));

		// A ColorDict choice without ColorDict installed shows its error and counts nothing.
		PreferenceManager.getDefaultSharedPreferences(book).edit()
				.putString(EditPreferences.KEY_DICTIONARY_MODE, "colordict").commit();
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(book.getString(R.string.error_colordict_dictionary), ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(book).getNextStartedActivity());
	}

	@Test
	public void wordRulesCountUpAndKeepImportanceWithinRange() {
		Context c = RuntimeEnvironment.getApplication();
		// The same word added twice keeps one row. The view count goes to 2, and desc, movie_id
		// and playtime are taken from the second call.
		Utils.AddWordToWordbook(c, 3, "apple", "an apple", 1000);
		Utils.AddWordToWordbook(c, 4, "apple", "the apple", 2000);
		assertEquals("2 0 the apple 4 2000", word(c));
		// Importance stays between 0 and 2: three raises stop at 2 and three lowerings stop at 0.
		for (int i = 0; i < 3; i++)
			Utils.updateWordImportant(c, "apple", true);
		assertEquals("2 2 the apple 4 2000", word(c));
		for (int i = 0; i < 3; i++)
			Utils.updateWordImportant(c, "apple", false);
		assertEquals("2 0 the apple 4 2000", word(c));
	}

	/**
	 * Fails unless exactly one word row exists, then gives "viewcount important desc movie_id
	 * playtime".
	 */
	private static String word(Context c) {
		Cursor cr = c.getContentResolver().query(MovieProviderLite.WORDS_URI,
				new String[] { "viewcount", "important", "desc", "movie_id", "playtime" }, null, null, null);
		assertEquals(1, cr.getCount());
		cr.moveToFirst();
		String s = cr.getInt(0) + " " + cr.getInt(1) + " " + cr.getString(2) + " " + cr.getInt(3) + " " + cr.getLong(4);
		cr.close();
		return s;
	}
}
