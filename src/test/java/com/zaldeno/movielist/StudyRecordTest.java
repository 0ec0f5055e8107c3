/*
 * Inserts two days of scores through the score provider, opens StudyRecord, and checks that its
 * list holds one row per day with the later day first, showing that day's date, right count and
 * wrong count.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.MovieProviderLite;
import com.tellevel.soulmoviedictationlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudyRecordTest {

	@Test
	public void studyRecordShowsOneRowADayNewestFirst() {
		// Each entry is playdate, correct, wrong; the later day is inserted last, so row 0 being
		// March proves the ordering.
		String[][] days = { { "20240101", "3", "1" }, { "20240315", "5", "2" } };
		for (String[] day : days) {
			ContentValues v = new ContentValues();
			v.put("playdate", day[0]);
			v.put("correct", day[1]);
			v.put("wrong", day[2]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MovieProviderLite.SCORE_URI, v);
		}
		// setup() drives the activity through creation and resume, so the list is filled before it
		// is read.
		StudyRecord record = Robolectric.buildActivity(StudyRecord.class,
				new Intent(RuntimeEnvironment.getApplication(), StudyRecord.class)).setup().get();
		ListView list = record.getListView();
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("3/15/24", ((TextView) row.findViewById(R.id.record_date)).getText().toString());
		// The correct value 5 from the second entry is expected with its label, as "Right 5".
		assertEquals("Right 5", ((TextView) row.findViewById(R.id.record_right)).getText().toString());
		assertEquals("Wrong 2", ((TextView) row.findViewById(R.id.record_wrong)).getText().toString());
	}
}
