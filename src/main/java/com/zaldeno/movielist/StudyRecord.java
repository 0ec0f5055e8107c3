/*
 * Shows the score table one row a day, newest first, with its right and wrong answers. A view
 * binder turns each row's stored yyyyMMdd day into the device's date format and each count into a
 * labelled string. Because the day is kept as yyyyMMdd text, sorting it as text also sorts it by
 * date.
 */
package com.zaldeno.movielist;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.MovieProviderLite;
import com.tellevel.soulmoviedictationlite.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The study record: one row a day of the score table, newest day first, with its right and wrong
 * answers.
 */
public class StudyRecord extends ListActivity {
	/**
	 * The comments give each column's cursor index, which the binder below switches on.
	 */
	private static final String[] PROJECTION = new String[] { "_id", // 0
		"playdate", // 1
		"correct", // 2
		"wrong" // 3
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor c = getContentResolver().query(MovieProviderLite.SCORE_URI, PROJECTION, null, null,
				"playdate DESC");
		// The activity deactivates, requeries and closes this cursor along with its own lifecycle.
		startManagingCursor(c);
		final SimpleDateFormat playdate = new SimpleDateFormat("yyyyMMdd");
		final DateFormat shown = android.text.format.DateFormat.getDateFormat(this);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.studyrecord_item, c,
				new String[] { "playdate", "correct", "wrong" },
				new int[] { R.id.record_date, R.id.record_right, R.id.record_wrong });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int column) {
				String text = cursor.getString(column);
				if (column == 1) {
					// A day that does not parse as yyyyMMdd is shown as its stored text.
					try {
						text = shown.format(playdate.parse(text));
					} catch (ParseException e) {
					}
				} else if (column == 2) {
					text = getString(R.string.record_right, cursor.getInt(column));
				} else {
					// Any other bound column gets the wrong-answer label; only wrong, at index 3,
					// reaches this branch.
					text = getString(R.string.record_wrong, cursor.getInt(column));
				}
				((TextView) view).setText(text);
				return true;
			}
		});
		setListAdapter(adapter);
	}
}
