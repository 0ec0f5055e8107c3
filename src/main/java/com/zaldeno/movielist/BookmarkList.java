package com.zaldeno.movielist;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.MovieProviderLite;
import com.tellevel.soulmoviedictationlite.R;
import com.tellevel.soulmoviedictationlite.Utils;

import java.io.File;

/**
 * The pager's bookmark page: every bookmark with its film's title, time and text. A tap plays the
 * film from that time. The pager keeps this fragment alive, so the list is read again each time
 * the fragment resumes or its page becomes the shown one.
 */
public class BookmarkList extends ListFragment {
	// The film's title and path come from movieinfo, matched on the bookmark's movie_id.
	private static final String[] PROJECTION = new String[] { "_id", // 0
		"playtime", // 1
		"desc", // 2
		"(SELECT title FROM movieinfo WHERE movieinfo._id = bookmark.movie_id) AS title", // 3
		"(SELECT fullpath FROM movieinfo WHERE movieinfo._id = bookmark.movie_id) AS fullpath" // 4
	};

	private SimpleCursorAdapter mAdapter;

	static BookmarkList newInstance() {
		return new BookmarkList();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_bookmarks));
		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.bookmarklist_item, null,
				new String[] { "title", "playtime", "desc" },
				new int[] { R.id.bookmark_title, R.id.bookmarktime, R.id.bookmarkdesc });
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int column) {
				if (column == 1) {
					((TextView) view).setText(Utils.stringForTime(cursor.getInt(column)));
					return true;
				} else if (column == 2) {
					// The text is a caption line, shown as HTML like the player's bookmark list.
					String desc = cursor.getString(column);
					((TextView) view).setText(desc == null ? "" : Html.fromHtml(desc));
					return true;
				}
				return false;
			}
		});
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed())
			refresh();
	}

	@Override
	public void onDestroyView() {
		// Closes the last cursor; the adapter is made again with the next view.
		mAdapter.changeCursor(null);
		super.onDestroyView();
	}

	private void refresh() {
		if (mAdapter == null)
			return;
		Cursor c = getActivity().getContentResolver().query(MovieProviderLite.BOOKMARK_URI,
				PROJECTION, null, null, "title, playtime");
		mAdapter.changeCursor(c);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = mAdapter.getCursor();
		if (c != null && c.moveToPosition(position) && c.getString(4) != null) {
			Utils.launchVideoView(getActivity(), new File(c.getString(4)), c.getLong(1));
		}
	}
}
