/*
 * Robolectric tests of MainActivity's page switching and its options menu. The two page buttons
 * must show which page is current. The update notice is started only by the first MainActivity.
 * The "play last file" menu item depends on the stored lastfile still existing. The other menu
 * items must start their screens, including after the activity is recreated.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;

import com.tellevel.soulmoviedictationlite.R;
import com.tellevel.soulmoviedictationlite.WordBook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsOnLocalPageAndButtonsSwitchPages() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		View local = activity.findViewById(R.id.btn_local);
		View bookmark = activity.findViewById(R.id.btn_bookmark);

		assertEquals(MyAdapter.PAGE_LOCAL, activity.mPager.getCurrentItem());
		// The current page's button is disabled and selected; the other is enabled and not
		// selected.
		assertFalse(local.isEnabled());
		assertTrue(local.isSelected());
		assertTrue(bookmark.isEnabled());
		assertFalse(bookmark.isSelected());

		bookmark.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(MyAdapter.PAGE_BOOKMARK, activity.mPager.getCurrentItem());
		assertTrue(local.isEnabled());
		assertFalse(bookmark.isEnabled());
		assertTrue(bookmark.isSelected());

		local.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(MyAdapter.PAGE_LOCAL, activity.mPager.getCurrentItem());
		assertFalse(local.isEnabled());
	}

	/**
	 * Reads and consumes the next started intent, giving its class name or null when nothing was
	 * started.
	 */
	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return (intent == null) ? null : intent.getComponent().getClassName();
	}

	@Test
	public void updateNoticeOnceAndOptionsMenu() throws Exception {
		// An existing lastfile makes the play-last item visible.
		File last = tmp.newFile("last.mp4");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lastfile", last.getAbsolutePath()).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The first MainActivity starts UpdateNotify; a second one started afterwards starts
		// nothing.
		assertEquals(UpdateNotify.class.getName(), started(activity));
		assertNull(started(Robolectric.buildActivity(MainActivity.class).setup().get()));

		// A rotation brings the pages back without getItem; the menu must still reach them.
		activity = controller.recreate().get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		// Menu.FIRST + 5 plays the last file and is visible while that file exists; it starts the
		// player on the file's URI.
		assertTrue(menu.findItem(Menu.FIRST + 5).isVisible());
		shadowOf(activity).clickMenuItem(Menu.FIRST + 5);
		assertEquals(Uri.fromFile(last), shadowOf(activity).getNextStartedActivity().getData());
		// With lastfile deleted, a fresh activity hides the item.
		last.delete();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(Menu.FIRST + 5).isVisible());

		// FIRST + 1 opens WordBook, FIRST + 2 StudyRecord, and FIRST + 4 the settings tagged with
		// MainActivity.TAG.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		assertEquals(WordBook.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
		assertEquals(StudyRecord.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(Menu.FIRST + 4);
		assertEquals(MainActivity.TAG, shadowOf(activity).getNextStartedActivity().getStringExtra("call_from"));
		// In the default list mode FIRST + 3 only shows a toast that folder scanning is not
		// supported.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		assertEquals(activity.getString(R.string.msg_not_support_folder_scan), ShadowToast.getTextOfLatestToast());
	}
}
