/*
 * Pager adapter for two pages: index 0 is a movie list and index 1 is a bookmark list. It keeps
 * its own list of fragments, filled both by getItem when a fragment is created and by
 * instantiateItem, which also receives fragments the fragment manager restores. The page actions
 * look up this list and forward the call only to a movie-list fragment. Otherwise they do nothing
 * or return a default.
 */
package com.zaldeno.movielist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyAdapter extends FragmentPagerAdapter {
	public static final int PAGE_LOCAL = 0;
	public static final int PAGE_BOOKMARK = 1;

	public static final int NUM_ITEMS = 2;
	
	/**
	 * Holds every fragment handed out by getItem, or restored by the fragment manager, so page
	 * actions can reach it later. Slots fill lazily.
	 */
	private ArrayList<Fragment> mItems = new ArrayList<Fragment>(NUM_ITEMS);
											
	public MyAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	/**
	 * Reuses a slot when the position is within the list and fills it if it is null (for example,
	 * padding added by instantiateItem). Otherwise it creates the fragment and appends it. For
	 * example, on an empty list, getItem(0) adds at index 0.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment newFragment = null;
		if(position < mItems.size()) {
			newFragment = mItems.get(position);
			if(newFragment == null) {
				if(position == PAGE_BOOKMARK) {
					newFragment = BookmarkList.newInstance();
				} else {
					newFragment = MovieList.newInstance();
				}
				mItems.set(position, newFragment);
			}
		}  else {
			if (position == PAGE_BOOKMARK) {
				newFragment = BookmarkList.newInstance();
			} else {
				newFragment = MovieList.newInstance();
			}
			mItems.add(position, newFragment);
		}
		return newFragment;
	}

	/**
	 * A fragment restored after the activity is recreated comes back here without getItem.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass either returns the fragment the manager already holds or calls getItem.
		// Padding with nulls makes set valid: for position 1 on an empty list, two nulls are
		// added, then slot 1 is set and slot 0 stays null.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		while (mItems.size() <= position)
			mItems.add(null);
		mItems.set(position, fragment);
		return fragment;
	}
	
	public String getLastPlayFileFullPath(int page) {
		String ret = null;
		// A negative or out-of-range page, such as -1 from the activity before the pager exists,
		// returns null.
		if(page >= 0 && page < mItems.size()) {
			Fragment newFragment = mItems.get(page);
			if(newFragment != null && !(newFragment instanceof BookmarkList)) {
				ret = ((MovieList) newFragment).getLastPlayFileFullPath();
			}
		}
		return ret;
	}
	
	public void playLastFile(int page) {
		if(page >= 0 && page < mItems.size()) {
			Fragment newFragment = mItems.get(page);
			if(newFragment != null && !(newFragment instanceof BookmarkList)) {
				((MovieList) newFragment).playLastFile();
			}
		}
	}
	
	/**
	 * Returns 0 when the page is out of range, not yet known, or a bookmark list.
	 */
	public int getSortOrder(int page) {
		int ret = 0;
		if(page >= 0 && page < mItems.size()) {
			Fragment newFragment = mItems.get(page);
			if(newFragment != null && !(newFragment instanceof BookmarkList)) {
				ret = ((MovieList) newFragment).getSortOrder();
			}
		}
		return ret;
	}
	
	public void setSortOrder(int page, int sort) {
		if(page >= 0 && page < mItems.size()) {
			Fragment newFragment = mItems.get(page);
			if(newFragment != null && !(newFragment instanceof BookmarkList)) {
				((MovieList) newFragment).setSortOrder(sort);
			}
		}
	}

	/**
	 * Unlike the methods above, this tests directly for MovieList before casting.
	 */
	public void mediaScan(int page) {
		if(page >= 0 && page < mItems.size()) {
			Fragment newFragment = mItems.get(page);
			if(newFragment != null && (newFragment instanceof MovieList)) {
				((MovieList) newFragment).mediaScan();
			}
		}
	}
}
