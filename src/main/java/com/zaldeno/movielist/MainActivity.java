/*
 * Hosts a two-page ViewPager with one button per page. Tapping a button moves the pager, and each
 * page change updates which button looks selected. Options-menu actions that depend on the visible
 * page are passed to the adapter along with the current page index; the other actions start
 * separate activities. The ad manager is created in onCreate and is started and stopped by the
 * resume, pause and destroy callbacks. A screen view is reported on each onStart.
 */
package com.zaldeno.movielist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.tellevel.soulmoviedictationlite.AdManager;
import com.tellevel.soulmoviedictationlite.EditPreferences;
import com.tellevel.soulmoviedictationlite.R;
import com.tellevel.soulmoviedictationlite.WordBook;
import com.tellevel.ui.Analytics;

public class MainActivity extends FragmentActivity {
	/**
	 * Menu item ids are offset from Menu.FIRST so each one is distinct; onOptionsItemSelected
	 * switches on these same values.
	 */
	private static final int WORDS_ID = Menu.FIRST + 1;
	private static final int RECORD_ID = Menu.FIRST + 2;
	private static final int SCAN_ID = Menu.FIRST + 3;
	private static final int SETTING_ID = Menu.FIRST + 4;
	private static final int PLAYLAST_ID = Menu.FIRST + 5;
	@SuppressWarnings("unused")
	private static final int QICKACTIONBAR_CLOSE = 11;
	private View mPageButton[];

	public static final String TAG = MainActivity.class.getSimpleName();

	private AdManager mAdManager = null;
	ViewPager mPager;
	MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);

		mAdapter = new MyAdapter(getSupportFragmentManager());
		// The array index is the page number, so PAGE_LOCAL and PAGE_BOOKMARK address their
		// buttons directly. Both slots must be filled before updatePage runs, because it touches
		// every element.
		mPageButton = new View[mAdapter.getCount()];

		mPageButton[MyAdapter.PAGE_LOCAL] = findViewById(R.id.btn_local);
		mPageButton[MyAdapter.PAGE_LOCAL]
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						changePage(MyAdapter.PAGE_LOCAL);
					}
				});

		mPageButton[MyAdapter.PAGE_BOOKMARK] = findViewById(R.id.btn_bookmark);
		mPageButton[MyAdapter.PAGE_BOOKMARK]
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						changePage(MyAdapter.PAGE_BOOKMARK);
					}
				});

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mPageChangeListener);
		// Syncs the buttons with the pager's starting item, since the listener only fires on later
		// page changes.
		updatePage(mPager.getCurrentItem());

		// set up ads
		mAdManager = new AdManager();
		// Only the language code of the current locale is passed to the ad manager, for example
		// "en" rather than the full locale.
		String curLanguage = getResources().getConfiguration().locale
				.getLanguage();
		mAdManager.init(this, curLanguage);
		
		EditPreferences.ShowUpdate(this, false);
	}

	@Override
	protected void onDestroy() {
		// mAdManager is assigned in onCreate, so it is set by the time these lifecycle callbacks
		// run.
		mAdManager.doDestory();
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// Ads stop before super.onPause here, and onResume restarts them only after
		// super.onResume, so ads run only between those two points.
		mAdManager.endAdSolution();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdManager.startAdSolution();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics
		Analytics analytics = Analytics.getInstance(this);
		analytics.sendScreenView(
				com.tellevel.ui.Analytics.TrackerName.APP_TRACKER, TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int page) {
			// Only page selection matters here; the scroll callbacks above are left empty.
			updatePage(page);

		}
	};

	/**
	 * All buttons are first reset to enabled and unselected, then the current page's button is
	 * disabled and selected, so tapping it again does nothing. A page index at or beyond the
	 * button count leaves every button enabled.
	 */
	protected void updatePage(int page) {
		for (int i = 0; i < mPageButton.length; i++) {
			mPageButton[i].setEnabled(true);
			mPageButton[i].setSelected(false);
		}
		if (page < mPageButton.length) {
			mPageButton[page].setEnabled(false);
			mPageButton[page].setSelected(true);
		}
	}

	protected void changePage(int page) {
		if (mPager != null) {
			mPager.setCurrentItem(page);
		}
	}

	/**
	 * Returns -1 before the pager exists; the adapter's page methods check page >= 0 and treat -1
	 * as no page.
	 */
	protected int getCurrentPage() {
		int ret = -1;
		if (mPager != null) {
			ret = mPager.getCurrentItem();
		}
		return ret;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, PLAYLAST_ID, 0, R.string.play_lastfile)
				.setIcon(R.drawable.ic_media_play2).setAlphabeticShortcut('p');
		menu.add(0, WORDS_ID, 0, R.string.wordbook_title)
				.setIcon(android.R.drawable.ic_menu_agenda)
				.setAlphabeticShortcut('w');
		menu.add(0, RECORD_ID, 0, R.string.studyrecord)
				.setIcon(android.R.drawable.ic_menu_recent_history)
				.setAlphabeticShortcut('r');
		menu.add(0, SCAN_ID, 0, R.string.scanning_title)
				.setIcon(R.drawable.ic_scan).setAlphabeticShortcut('c');
		menu.add(0, SETTING_ID, 0, R.string.setting_title)
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('s');

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Play-last is shown only when the visible page's fragment reports a last played path. The
	 * bookmark page, or a page whose fragment is not yet known, yields null and hides the item.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		int currentPage = getCurrentPage();
		MenuItem menuItem = menu.findItem(PLAYLAST_ID);
		if (menuItem != null) {
			String lastPlayFile = mAdapter.getLastPlayFileFullPath(currentPage);
			if (lastPlayFile == null) {
				menuItem.setVisible(false);
			} else {
				menuItem.setVisible(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each handled id returns true to consume the selection; unknown ids fall through to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case PLAYLAST_ID:
			playLastFile();
			return true;
		case WORDS_ID:
			Intent intent = new Intent(MainActivity.this, WordBook.class);
			startActivity(intent);
			return true;
		case RECORD_ID:
			Intent intent1 = new Intent(MainActivity.this, StudyRecord.class);
			startActivity(intent1);
			return true;
		case SCAN_ID:
			mediaScan();
			return true;
		case SETTING_ID:
			settings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The adapter ignores the request unless the current page holds a movie list.
	 */
	private void mediaScan() {
		int currentPage = getCurrentPage();
		if (mAdapter != null) {
			mAdapter.mediaScan(currentPage);
		}
	}

	private void playLastFile() {
		int currentPage = getCurrentPage();
		if (mAdapter != null) {
			mAdapter.playLastFile(currentPage);
		}
	}

	protected void settings() {
		Intent intent = new Intent(this, EditPreferences.class);
		intent.putExtra("call_from", MainActivity.TAG);
		startActivity(intent);
	}
}
