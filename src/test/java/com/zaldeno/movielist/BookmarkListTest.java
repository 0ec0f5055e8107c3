/*
 * Robolectric test of the main screen's bookmark page. A movie row and a bookmark are inserted,
 * the page is opened with its button, and the row's title, time and text are checked. A later
 * insert is used to check that the page reloads when shown again. Tapping a bookmark must start
 * MovieView on the movie's file at the bookmark's position.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.BookMark;
import com.tellevel.soulmoviedictationlite.MovieProviderLite;
import com.tellevel.soulmoviedictationlite.MovieView;
import com.tellevel.soulmoviedictationlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {

	@Test
	public void bookmarkPageListsFreshBookmarksAndPlaysOne() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ContentResolver cr = activity.getContentResolver();
		ContentValues film = new ContentValues();
		film.put("fullpath", "/sdcard/film.mp4");
		film.put("title", "Film");
		film.put("lastpos", 0);
		// The new movie row's id ties the bookmarks to it.
		int movieId = (int) ContentUris.parseId(cr.insert(MovieProviderLite.CONTENT_URI, film));
		// Stores a bookmark at 65000 ms whose description carries HTML tags.
		BookMark.addBookmark(cr, movieId, 65000, "<b>Hello</b> there");

		activity.findViewById(R.id.btn_bookmark).performClick();
		ShadowLooper.idleMainLooper();
		// The fragment is reached through the pager adapter so its ListView can be read directly.
		ListView list = ((BookmarkList) activity.mAdapter.getItem(MyAdapter.PAGE_BOOKMARK)).getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The title comes from the movie row, 65000 ms shows as "01:05" and the tags are stripped.
		assertEquals("Film", text(row, R.id.bookmark_title));
		assertEquals("01:05", text(row, R.id.bookmarktime));
		assertEquals("Hello there", text(row, R.id.bookmarkdesc));

		// The pager keeps the page; a bookmark added meanwhile (an insert sends no change notice)
		// shows when the page is shown again.
		ContentValues mark = new ContentValues();
		mark.put("movie_id", movieId);
		mark.put("playtime", 1000);
		cr.insert(MovieProviderLite.BOOKMARK_URI, mark);
		activity.findViewById(R.id.btn_local).performClick();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.btn_bookmark).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());

		// Drops intents recorded so far, so the next one read is the tap's.
		Shadows.shadowOf(activity).clearNextStartedActivities();
		// Row 1 is the 65000 ms bookmark here, so the player gets that position as startpos.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent play = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
		assertEquals("file:///sdcard/film.mp4", play.getDataString());
		assertEquals(65000L, play.getLongExtra("startpos", -1));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
