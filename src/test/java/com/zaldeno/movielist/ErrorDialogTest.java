/*
 * Robolectric test that Utils.errorCopyRight closes the calling activity and starts ErrorDialog
 * with the given message. It then checks that the dialog's OK button finishes the dialog.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.R;
import com.tellevel.soulmoviedictationlite.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {

	@Test
	public void errorCopyRightShowsErrorScreenAndClosesCaller() {
		StudyRecord caller = Robolectric.buildActivity(StudyRecord.class).setup().get();
		// The message passed here must show up unchanged in the dialog's description view.
		Utils.errorCopyRight(caller, "Not licensed");
		assertTrue(caller.isFinishing());
		Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
		// The dialog is built from the intent the caller recorded, as Android would start it.
		ErrorDialog error = Robolectric.buildActivity(ErrorDialog.class, intent).setup().get();
		assertEquals("Not licensed", ((TextView) error.findViewById(R.id.description)).getText().toString());
		error.findViewById(R.id.ok).performClick();
		assertTrue(error.isFinishing());
	}
}
