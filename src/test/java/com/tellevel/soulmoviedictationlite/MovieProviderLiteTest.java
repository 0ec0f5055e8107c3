/*
 * Robolectric tests of MovieProviderLite through a ContentResolver. A row URI returned by insert
 * reaches only that row for query, update and delete. Score rows are addressed by, and unique on,
 * playdate. Reopening the database from an older version keeps or clears tables as expected.
 * values builds ContentValues from name and value pairs, count counts a query's rows, and
 * reopenFrom rewrites the stored version and sets the provider up again.
 */
package com.tellevel.soulmoviedictationlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieProviderLiteTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Names and values alternate, and every value is put as its string, so lastpos 500 goes in as
	 * the text "500".
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			v.put((String) pairs[i], pairs[i + 1].toString());
		return v;
	}

	/**
	 * A null column counts every row the URI reaches; otherwise only the rows whose column equals
	 * value are counted.
	 */
	private int count(Uri uri, String column, String value) {
		Cursor c = cr.query(uri, null, column == null ? null : column + " = ?",
				column == null ? null : new String[] { value }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void itemUrisReachOneRowAndScoreIsKeyedByPlaydate() {
		cr.insert(MovieProviderLite.CONTENT_URI, values("fullpath", "/a.mp4", "lastpos", 0));
		Uri film = cr.insert(MovieProviderLite.CONTENT_URI, values("fullpath", "/b.mp4", "lastpos", 0));
		assertEquals(1, cr.update(film, values("lastpos", 500), null, null));
		// Counting on the row URI and on the whole table both find one row, so the update touched
		// film alone.
		assertEquals(1, count(film, "lastpos", "500"));
		assertEquals(1, count(MovieProviderLite.CONTENT_URI, "lastpos", "500"));
		assertEquals(1, cr.delete(film, null, null));
		// Only /a.mp4 is left after the row delete.
		assertEquals(1, count(MovieProviderLite.CONTENT_URI, null, null));

		Uri word = cr.insert(MovieProviderLite.WORDS_URI,
				values("word", "cat", "viewcount", 1, "important", 0, "modifid", 1));
		assertEquals(1, count(word, "word", "cat"));
		assertEquals(1, cr.delete(word, null, null));

		cr.insert(MovieProviderLite.SCORE_URI, values("playdate", "20240101", "correct", 1, "wrong", 1));
		cr.insert(MovieProviderLite.SCORE_URI, values("playdate", "20240102", "correct", 1, "wrong", 2));
		// A second row for the same playdate is refused, and insert answers null.
		assertNull(cr.insert(MovieProviderLite.SCORE_URI, values("playdate", "20240102", "correct", 0, "wrong", 0)));
		// A score row's URI ends in its playdate, not an _id.
		Uri day = Uri.withAppendedPath(MovieProviderLite.SCORE_URI, "20240102");
		assertEquals(1, count(day, "wrong", "2"));
		assertEquals(1, cr.update(day, values("correct", 5), null, null));
		// Only the row of that day took correct 5.
		assertEquals(1, count(MovieProviderLite.SCORE_URI, "correct", "5"));
		assertEquals(1, cr.delete(day, null, null));
		assertEquals(1, count(MovieProviderLite.SCORE_URI, null, null));
	}

	/**
	 * Lowers the version stored in moviedb.db and sets the provider up again. The counts that
	 * follow show what the provider leaves after it opens a file marked with that older version.
	 */
	private void reopenFrom(int version) {
		String path = RuntimeEnvironment.getApplication().getDatabasePath("moviedb.db").getPath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		db.setVersion(version);
		db.close();
		Robolectric.setupContentProvider(MovieProviderLite.class);
	}

	@Test
	public void upgradeFrom6KeepsWordsAndFrom4RebuildsAll() {
		cr.insert(MovieProviderLite.CONTENT_URI, values("fullpath", "/a.mp4", "lastpos", 0));
		cr.insert(MovieProviderLite.BOOKMARK_URI, values("movie_id", 1, "playtime", 0));
		cr.insert(MovieProviderLite.WORDS_URI, values("word", "cat", "viewcount", 1, "important", 0, "modifid", 1));
		cr.insert(MovieProviderLite.SCORE_URI, values("playdate", "20240101", "correct", 1, "wrong", 1));

		reopenFrom(6);
		// From version 6 only the score table is emptied; words, bookmarks and films stay.
		assertEquals(0, count(MovieProviderLite.SCORE_URI, null, null));
		assertEquals(1, count(MovieProviderLite.WORDS_URI, null, null));
		assertEquals(1, count(MovieProviderLite.BOOKMARK_URI, null, null));
		assertEquals(1, count(MovieProviderLite.CONTENT_URI, null, null));

		// From version 4 the words, bookmark and film tables all come back empty.
		reopenFrom(4);
		assertEquals(0, count(MovieProviderLite.WORDS_URI, null, null));
		assertEquals(0, count(MovieProviderLite.BOOKMARK_URI, null, null));
		assertEquals(0, count(MovieProviderLite.CONTENT_URI, null, null));
	}
}
