package com.tellevel.soulmoviedictationlite;

import android.app.ListActivity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * The word book: every word taken in the player, newest first, with the line it came from, its
 * view count and importance. A tap opens the dictionary and counts the view; the context menu
 * changes the importance, deletes the word or plays the scene it was taken from. The cursor
 * follows the provider's change notices, so the list shows each change.
 */
public class WordBook extends ListActivity {
	private static final int MORE_IMPORTANT_ID = Menu.FIRST;
	private static final int LESS_IMPORTANT_ID = Menu.FIRST + 1;
	private static final int PLAY_SCENE_ID = Menu.FIRST + 2;
	private static final int DELETE_ID = Menu.FIRST + 3;

	private static final String[] PROJECTION = new String[] { "_id", // 0
		"word", // 1
		"desc", // 2
		"viewcount", // 3
		"important", // 4
		"movie_id", // 5
		"playtime" // 6
	};

	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCursor = getContentResolver().query(MovieProviderLite.WORDS_URI, PROJECTION, null, null,
				"modifid DESC");
		startManagingCursor(mCursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.wordbook_item, mCursor,
				new String[] { "word", "desc", "viewcount", "important" },
				new int[] { R.id.word, R.id.word_desc, R.id.word_viewcount, R.id.word_important });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int column) {
				if (column == 3) {
					((TextView) view).setText(getString(R.string.word_viewcount, cursor.getInt(column)));
					return true;
				} else if (column == 4) {
					((RatingBar) view).setRating(cursor.getInt(column));
					return true;
				}
				return false;
			}
		});
		setListAdapter(adapter);
		registerForContextMenu(getListView());
	}

	private String wordAt(int position) {
		mCursor.moveToPosition(position);
		return mCursor.getString(1);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String word = wordAt(position);
		if (Utils.showDictionary(this, word))
			Utils.updateWordToWordbook(this, word);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(wordAt(((AdapterContextMenuInfo) menuInfo).position));
		menu.add(0, MORE_IMPORTANT_ID, 0, R.string.word_more_important);
		menu.add(0, LESS_IMPORTANT_ID, 0, R.string.word_less_important);
		menu.add(0, PLAY_SCENE_ID, 0, R.string.word_play_scene);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String word = wordAt(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
		case MORE_IMPORTANT_ID:
			Utils.updateWordImportant(this, word, true);
			return true;
		case LESS_IMPORTANT_ID:
			Utils.updateWordImportant(this, word, false);
			return true;
		case PLAY_SCENE_ID:
			playScene(mCursor.getInt(5), mCursor.getLong(6));
			return true;
		case DELETE_ID:
			Utils.deleteWord(this, word);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Plays the film the word was taken from, at the time it was taken. A film without a
	 * movieinfo row is not played.
	 */
	private void playScene(int movieId, long playtime) {
		Cursor c = getContentResolver().query(
				ContentUris.withAppendedId(MovieProviderLite.CONTENT_URI, movieId),
				new String[] { "fullpath" }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				Utils.launchVideoView(this, new File(c.getString(0)), playtime);
			c.close();
		}
	}
}
