package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tellevel.soulmoviedictationlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnLocalPageAndButtonsSwitchPages() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		View local = activity.findViewById(R.id.btn_local);
		View bookmark = activity.findViewById(R.id.btn_bookmark);

		assertEquals(MyAdapter.PAGE_LOCAL, activity.mPager.getCurrentItem());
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
}
