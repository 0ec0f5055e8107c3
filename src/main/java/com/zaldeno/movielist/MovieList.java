/*
 * A list fragment that shows videos in one of three layouts chosen by the "list_view_mode"
 * preference: a flat media-store list (0), the same media grouped into bucket folders with a ".."
 * row for going back (1), or a file-system browser (2). onActivityCreated attaches the adapter and
 * restores saved state. onResume registers a storage and media-scanner receiver and rebuilds the
 * data through rebake, which replaces mAllImages and starts thumbnail checking; onPause undoes
 * both. Taps and context-menu choices go to playVideo, a details dialog, or a DeleteDialog
 * activity. That activity's result (request code 2) reaches afterDelete, which needs the
 * mDeleteIndex recorded when the delete was chosen. The last played file, sort order, browser path
 * and bucket id persist in the default shared preferences.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevel.soulmoviedictationlite.FolderBrowser;
import com.tellevel.soulmoviedictationlite.MovieView;
import com.tellevel.soulmoviedictationlite.R;
import com.zaldeno.htmlparser.CaptionManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Row positions depend on the mode: in mode 1 with a bucket open, position 0 is the ".." row and
 * image index is position - 1, so position 3 shows image 2; mode 0 maps positions to images one to
 * one; mode 2 maps them to mFolders entries.
 */
public class MovieList extends ListFragment {
	public static final String TAG = MovieList.class.getSimpleName();
	
	public static final String PATH_PARAM = "fullpath";
	
	public static final String EMPTY_STRING = "";

	// Menu entries
	public static final int POSITION_VIEWPLAY = 1;
	public static final int POSITION_DELETE = 2;
	public static final int POSITION_DETAILS = 3;

	// 0: flat media list, 1: media grouped by bucket folders, 2: file system browser
	private int mViewMode = 0;
	private boolean mShowHidden = false;
	private MovieListAdapter mListAdapter;
	private ListView mlv;
	private BroadcastReceiver mReceiver = null;
	/**
	 * Starts true and is false only between onResume and onPause; canHandleEvent and the thumbnail
	 * callback read it to stop work while paused.
	 */
	private boolean mPausing = true;
	private final Handler mHandler = new Handler();
	/**
	 * Bucket currently opened in mode 1; null means the bucket list is shown. It is saved as
	 * "burketid" by rebake, retained across configuration changes, and forced to null in mode 0 by
	 * onResume.
	 */
	private String mBurketId;
	private IImageList mAllImages;
	/**
	 * The "lastfile" preference with any leading "/mnt" removed; getView compares row paths
	 * against it to colour the last played row yellow.
	 */
	private String mLastPlayFile = null;
	/**
	 * The unstripped "lastfile" path, kept only while that file exists, for playLastFile.
	 */
	private String mLastPlayFileFullPath = null;
	/**
	 * Bucket rows from ImageManager.getBucketIds, shown in mode 1 when no bucket is open and
	 * refetched by reloadFlatFolder.
	 */
	private ArrayList<FolderItem> mFlatFolder;
	private FolderBrowser mFolders;
	private static int mLastListPosFine = -1;
	private static int mLastListPosCourse = -1;
	private int mPlayIndex = -1;
	/**
	 * Reset to -1 by every playVideo call; when it is 0 or more at the end of onResume, that row
	 * is played again without entering folders.
	 */
	private int mNextPlayIndex = -1;

	ImageLoader mLoader;
	Cursor mArtistCursor;
	/**
	 * Mirrors the scanning dialog state set by showScanningDialog; while true, updateNoImages
	 * shows the scanning title instead of the empty-list text.
	 */
	private boolean mbScanning;
	/**
	 * Index recorded by onDeleteClicked and consumed by afterDelete, then reset to -1. In mode 1
	 * with a bucket open it holds the image index (position - 1), not the row position.
	 */
	private int mDeleteIndex = -1;
	
	private Dialog mMediaScanningDialog;

	private int mSortOrder;
	private Locale mLocale;
	/**
	 * Passed to ImageManager.allImages as the inclusion argument; allImages sets it right before
	 * each query.
	 */
	private int mInclusion;

	private View mNoImagesView;
	private View mNoImages;
	private TextView mNoImagesViewTitle;

	static MovieList newInstance() {
		MovieList fragment = new MovieList();
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.movie_list, container, false);
    	
    	return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Setup runs here rather than in onCreate because it needs getView and getListView, which
        // exist only after onCreateView.
        initListActivity(getActivity());
    }
    
	private void initListActivity(final FragmentActivity activity) {
		// A retained object from the activity is read as a map with the same keys
		// onRetainNonConfigurationInstance writes; any of the four values may be absent.
		Object lastConfig = activity.getLastNonConfigurationInstance();
		if (lastConfig != null) {
			/*
			 * Re-use the objects retained across the configuration change.
			 */
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) lastConfig;
			mLoader = (ImageLoader) map.get("mLoader");
			mFolders = (FolderBrowser) map.get("mFolders");
			mListAdapter = (MovieListAdapter) map.get("mListAdapter");

			mBurketId = (String) map.get("mBurketId");
		}

		// Each object not restored from the retained map is created fresh, so a first start and a
		// restart after rotation both end with all three set.
		if (mLoader == null) {
			mLoader = new ImageLoader(mHandler);
		}

		mLocale = this.getResources().getConfiguration().locale;

		if (mFolders == null) {
			mFolders = new FolderBrowser();
		}
		if (mListAdapter == null) {
			mListAdapter = new MovieListAdapter(activity);
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		mLastPlayFile = prefs.getString("lastfile", null);
		
		// Runs before the "/mnt" stripping below so the menu keeps the full, openable path.
		setLastFileForMenu(mLastPlayFile);
		
		// For example "/mnt/sdcard/a.mp4" becomes "/sdcard/a.mp4"; getView strips row paths the
		// same way before comparing.
		if (mLastPlayFile != null && mLastPlayFile.startsWith("/mnt")) {
			// Strip the leading "/mnt" so paths with and without it can be matched.
			mLastPlayFile = mLastPlayFile.substring(4);	/* "/mnt" */
		}
		
		// The mode is stored as a string preference, so it is parsed; the default "0" selects the
		// flat list.
		mViewMode = Integer.parseInt(prefs.getString("list_view_mode", "0"));
		mShowHidden = prefs.getBoolean("show_hidden", false);
		
		
		String lastBurketID = prefs.getString("burketid", null);
		// A bucket id retained across a configuration change takes precedence over the saved one.
		if (mBurketId == null)
			mBurketId = lastBurketID;
		
		mSortOrder = prefs.getInt("list_sort", 0);
		
		String lastPath = prefs.getString("lastpath", null);
		// Reopens the browser folder used last so mode 2 resumes where the user left it.
		if (lastPath != null) {
			mFolders.setFolder(lastPath, mSortOrder, mShowHidden);
		}

		View v = getView();
		mlv = getListView();
		mlv.setAdapter(mListAdapter);
		mlv.setOnItemClickListener(mItemClicklistener);
		mlv.setOnCreateContextMenuListener(new CreateContextMenuListener());
		
		// These views may be missing from the layout; updateNoImages checks mNoImagesView for null
		// before using any of them.
		mNoImagesView = v.findViewById(R.id.no_images);
		mNoImages = v.findViewById(R.id.no_pictures_image);
		mNoImagesViewTitle = (TextView) v.findViewById(R.id.no_image_title);		
		
	}

	/**
	 * Packs the loader, folder browser, adapter and bucket id under the keys initListActivity
	 * reads back, so thumbnails and the folder listing survive a configuration change.
	 */
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mLoader", mLoader); /* keep the image loader around */
		map.put("mFolders", mFolders);
		map.put("mListAdapter", mListAdapter);
		map.put("mBurketId", mBurketId);
		return map;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so the new order is stored before the rescan posted by
	 * setSortOrder runs.
	 */
	private void saveSortOrder() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("list_sort", mSortOrder);
		prefsEditor.commit();
	}

	/**
	 * The path is persisted before listing so a later start reopens the same folder; the adapter
	 * is then told the rows changed.
	 */
	private void setFolder(String path) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("lastpath", path);
		prefsEditor.commit();

		mFolders.setFolder(path, mSortOrder, mShowHidden);

		mListAdapter.notifyDataSetChanged();
	}

	AdapterView.OnItemClickListener mItemClicklistener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onItemClicked(position);
		}
	};
	
	/**
	 * A direct tap enters folders, unlike the replay in onResume, which passes false.
	 */
	public void onItemClicked(int index) {
		playVideo(index, true);
	}	
	
	private void launchVideoView(File file, long pos) {
		if (file != null) {
			Uri uri = Uri.parse("content://media/external/video/media");
			String[] columns = new String[] { MediaStore.Video.Media._ID };
			String where = MediaStore.Video.Media.DATA + " = ?";
			String[] wherearg = { file.getAbsolutePath() };
			
			ContentResolver cr = getActivity().getContentResolver();
			
			Cursor cur = cr.query(uri, columns, where, wherearg, null);
			if (cur != null && cur.moveToFirst()) {
				int id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
				uri = Uri.parse("content://media/external/video/media/" + id);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, uri, getActivity(), MovieView.class);
				intent.putExtra("startpos", pos);
				try {
					startActivity(intent);
				} catch (Exception e) {

				}
			} else {
				uri = Uri.parse("file://" + file.getAbsolutePath());
				
				Intent intent = new Intent(Intent.ACTION_VIEW, uri, getActivity(), MovieView.class);
				intent.putExtra("startpos", pos);
				try {
					startActivity(intent);
				} catch (Exception e) {

				}
			}
			if (cur != null)
				cur.close();
		}		
	}
	
	/**
	 * Mode 2: ".." moves to the parent, a directory is entered, and a file is played. Mode 1 with
	 * no bucket open: the row selects a bucket and rebuilds the list. Mode 1 with a bucket open:
	 * row 0 returns to the bucket list and other rows play image position - 1. Mode 0: the row
	 * indexes mAllImages directly. With doProcessFolder false, folder rows do nothing.
	 */
	private void playVideo(int index, boolean doProcessFolder) {
		mNextPlayIndex = -1;

		if (mViewMode == 2) {
			if (mFolders != null) {
				int nCount = mFolders.getCount();
				if (index >= 0 && index < nCount) {

					File file = mFolders.getFile(index);
					if (file != null) {
						if (file.getName().compareTo("..") == 0) {
							if (doProcessFolder) {
								setFolder(file.getParent());
							}
						} else if (file.isDirectory()) {
							if (doProcessFolder) {
								setFolder(file.getAbsolutePath());
							}
						} else {
							launchVideoView(file, 0);
							// Recorded without knowing whether the viewer started, because
							// launchVideoView drops any launch failure.
							mPlayIndex = index;
						}
					}
				}
			}
		} else if (mViewMode == 1) {
			if (mAllImages != null) {
				if (mAllImages.getBucketId() == null) {
					if (mFlatFolder != null && index < mFlatFolder.size()) {
						FolderItem item = mFlatFolder.get(index);
						if (item != null) {
							// mBurketId must be set before rebake, since allImages reads it to
							// filter the query to this bucket.
							mBurketId = item.getKey();
							rebake(false, false);
						}
					}
				} else {
					if (index == 0) {
						mBurketId = null;
						rebake(false, false);

					} else {
						int i = index - 1;
						if (i >= 0 && i < mAllImages.getCount()) {
							IImage img = mAllImages.getImageAt(i);
							if (img != null) {
								Uri targetUri = img.fullSizeImageUri();
								// If the hosting activity was opened with a URI carrying a
								// "bucketId" query parameter, that parameter is copied onto the
								// viewer URI.
								Uri thisUri = getActivity().getIntent().getData();
								if (thisUri != null) {
									String bucket = thisUri
											.getQueryParameter("bucketId");
									if (bucket != null) {
										targetUri = targetUri
												.buildUpon()
												.appendQueryParameter(
														"bucketId", bucket)
												.build();
									}
								}

								Intent intent = new Intent(Intent.ACTION_VIEW,
										targetUri, getActivity(), MovieView.class);
								
								try {
									startActivity(intent);
									// Reached only when startActivity did not throw, so mPlayIndex
									// tracks successful launches in this mode.
									mPlayIndex = i;
								} catch (Exception e) {

								}
							}
						}
					}
				}
			}
		} else {
			if (index >= 0 && index < mAllImages.getCount()) {
				IImage img = mAllImages.getImageAt(index);
				if (img != null) {
					Uri targetUri = img.fullSizeImageUri();
					Uri thisUri = getActivity().getIntent().getData();
					if (thisUri != null) {
						String bucket = thisUri.getQueryParameter("bucketId");
						if (bucket != null) {
							targetUri = targetUri
									.buildUpon()
									.appendQueryParameter("bucketId", bucket)
									.build();
						}
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, targetUri,
							getActivity(), MovieView.class);
					try {
						startActivity(intent);
						mPlayIndex = index;
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * Uses the unstripped path so the File check and the viewer see the real location; a missing
	 * file gives an error toast instead.
	 */
	public void playLastFile() {
		if (mLastPlayFileFullPath != null) {
			File file = new File(mLastPlayFileFullPath);
			
			if (file.exists()) {
				launchVideoView(file, 0);
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.error_notexist), 5000).show();
			}
		}
	}	
	@Override
	public void onPause() {
		super.onPause();
		// Set first so a running thumbnail check sees the pause on its next progress call and
		// stops.
		mPausing = true;
		mLoader.stop();

		// Balances the registration in onResume; the field is cleared so it is never unregistered
		// twice.
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		if (mAllImages != null) {
			mAllImages.deactivate();
		}
		// The listing is dropped here; onResume lists mFolders.getLastPath() again.
		if (mFolders != null)
			mFolders.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		mPausing = false;

		// install an intent filter to receive SD card related events.
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Any storage change or scan event rebuilds the list through rebake with different
				// flags.
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					rebake(false, false);
				} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					// The list is built as unmounted only if external storage reports neither
					// mounted nor mounted read-only at this moment.
					boolean bUnmount = true;
					final String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)
							|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
						bUnmount = false;
					}

					if (bUnmount) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.wait), 5000).show();
					}

					rebake(bUnmount, false);
				} else if (action
						.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.wait), 5000).show();
					// While the scanner runs, rebake shows an empty list and the progress dialog.
					rebake(false, true);
				} else if (action
						.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					// The dialog is dismissed before the rebuild so rebake sees a clear scanning
					// state.
					showScanningDialog(false);
					
					rebake(false, false);
				}
			}
		};
		getActivity().registerReceiver(mReceiver, intentFilter);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mLastPlayFile = prefs.getString("lastfile", null);
		setLastFileForMenu(mLastPlayFile);
		if (mLastPlayFile != null && mLastPlayFile.startsWith("/mnt")) {
			// Strip the leading "/mnt" so paths with and without it can be matched.
			mLastPlayFile = mLastPlayFile.substring(4);		// "/mnt"
		}
		
		mSortOrder = prefs.getInt("list_sort", 0);
		
		mShowHidden = prefs.getBoolean("show_hidden", false);
		// Read into a local so it can be compared with mViewMode below; mViewMode still holds the
		// mode shown before the pause.
		int viewMode = Integer.parseInt(prefs.getString("list_view_mode", "0"));

		if (viewMode == 2) {
			showScanningDialog(false);
			
			// onPause cleared mFolders, so the last folder is listed again with the current sort
			// order and hidden-file setting.
			mFolders.setFolder(mFolders.getLastPath(), mSortOrder, mShowHidden);
			updateNoImages(mFolders.getCount() <= 0);
		} else {
			String lastBurketID = prefs.getString("burketid", null);
			if (mBurketId == null)
				mBurketId = lastBurketID;

			// The flat list shows every video, so no bucket filter applies.
			if (viewMode == 0)	mBurketId = null;
			// If the media scanner is already running, rebake shows the empty list and the
			// scanning dialog.
			rebake(false, ImageManager.isMediaScannerScanning(getActivity().getContentResolver()));
		}
		
		// Setting the same adapter again makes the ListView drop its recycled rows and query the
		// count again under the new mode.
		if (mViewMode != viewMode) {
			mViewMode = viewMode;
			mlv.setAdapter(mListAdapter);
		}
		
		mListAdapter.notifyDataSetChanged();	
				
		if (mNextPlayIndex >= 0) {
			playVideo(mNextPlayIndex, false);
		}
	}

	/**
	 * Thumbnail checking is stopped before the list it walks is deactivated. mAllImages is then
	 * set to null because allImages builds a new list only when the field is null. With scanning
	 * true the list is empty; otherwise it is built (empty when unmounted), thumbnails are
	 * checked, and the bucket id, possibly cleared by reloadFlatFolder, is saved.
	 */
	private void rebake(boolean unmounted, boolean scanning) {
		stopCheckingThumbnails();

		if (mAllImages != null) {
			mAllImages.deactivate();
			mAllImages = null;
		}

		showScanningDialog(scanning);
		if (scanning) {
			mAllImages = ImageManager.emptyImageList();
			updateNoImages(true);
		} else {
			mAllImages = allImages(!unmounted);
			checkThumbnails();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("burketid", mBurketId);
			prefsEditor.commit();
		}

		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Scanning takes priority: it shows the scanning title and hides the picture. Otherwise, when
	 * bShow is true, the empty-list text and picture are shown. When neither applies, the whole
	 * block is hidden.
	 */
	private void updateNoImages(boolean bShow) {
		if (mNoImagesView != null) {
			if (bShow || mbScanning) {
				if (mbScanning) {
					mNoImagesViewTitle.setText(getString(R.string.scanning_title)); 
					mNoImages.setVisibility(View.GONE);
				} else {
					mNoImagesViewTitle
							.setText(getString(R.string.image_gallery_NoImageView_text)); // R.id.no_image_title
					mNoImages.setVisibility(View.VISIBLE);
				}

				mNoImagesView.setVisibility(View.VISIBLE);
			} else {

				mNoImagesView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refetches the bucket list and keeps mBurketId only if a bucket with that key still exists.
	 * If the open bucket disappears after a delete or rescan, mBurketId becomes null and mode 1
	 * falls back to the bucket list.
	 */
	private void reloadFlatFolder() {
		boolean bFound = false;
		mFlatFolder = ImageManager.getBucketIds(getActivity()
				.getContentResolver(), mLocale, mSortOrder);
		if (mFlatFolder != null && mBurketId != null) {
			for (int i = 0; i < mFlatFolder.size(); i++) {
				FolderItem item = mFlatFolder.get(i);
				if (item != null) {
					if (item.getKey().equals(mBurketId)) {
						bFound = true;
						break;
					}
				}
			}
		}
		if (!bFound)
			mBurketId = null;
	}

	/**
	 * Builds a list only when mAllImages is null and returns the existing one otherwise, so
	 * callers that want fresh data must clear the field first, as rebake does. reloadFlatFolder
	 * runs first so the bucket id passed to the query has been checked against the current
	 * buckets.
	 */
	private synchronized IImageList allImages(boolean assumeMounted) {
		if (mAllImages == null) {

			reloadFlatFolder();

			mInclusion = 4;
			if (!assumeMounted) {
				mAllImages = ImageManager.emptyImageList();
			} else {
				mAllImages = ImageManager
						.allImages(getActivity().getContentResolver(),
								ImageManager.DataLocation.NONE, mInclusion,
								mSortOrder, mBurketId);
			}
		}
		return mAllImages;
	}

	private void stopCheckingThumbnails() {
		mLoader.stopCheckingThumbnails();
	}

	/**
	 * rebake has just assigned mAllImages, so allImages(true) returns that list unchanged; passing
	 * true here does not replace an empty list that was built for unmounted storage.
	 */
	private void checkThumbnails() {
		ImageLoader.ThumbCheckCallback
		callback = new MyThumbCheckCallback();
		IImageList imageList = allImages(true);
		mLoader.startCheckingThumbnails(imageList, callback);

		updateNoImages(imageList.isEmpty());
	}

	/**
	 * Keeps the screen on while the loader checks thumbnails: the lock is taken in the constructor
	 * and released in done. checking lets the loader continue until the fragment pauses. Each
	 * checkThumbnails call creates a new instance with its own lock.
	 */
	private final class MyThumbCheckCallback
			implements
			ImageLoader.ThumbCheckCallback {

		boolean mDidSetProgress = false;
		private long mLastUpdateTime;
		private final String mProgressTextFormatString = MovieList.this
				.getResources().getString(R.string.loading_progress_format_string);
		private final WakeLock mWakeLock;

		private MyThumbCheckCallback() {
			PowerManager pm = (PowerManager) MovieList.this.getActivity()
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm
					.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
							"ImageGallery.checkThumbnails");
			// The lock stays held until the loader calls done on this callback.
			mWakeLock.acquire();
		}

		public boolean checking(int count, int maxCount) {
			boolean keepGoing = true;
			if (!mDidSetProgress) {
				mDidSetProgress = true;
			}
			long currentTime = System.currentTimeMillis();
			if (currentTime - mLastUpdateTime > 1000) {
				mLastUpdateTime = currentTime;
			}

			// Returning false tells the loader to stop once the fragment has paused.
			if (MovieList.this.mPausing) {
				keepGoing = false;
			}

			return keepGoing;
		}

		public void done() {
			assert mWakeLock.isHeld();
			mWakeLock.release();
		}
	}

	/**
	 * Supplies rows for all three modes from the fragment's fields, reading mViewMode at each
	 * call, so notifyDataSetChanged is needed after any of those fields change.
	 */
	private class MovieListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private final ImageDownloader imageDownloader = new ImageDownloader();

		public MovieListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return position;
		}

		/**
		 * Mode 2 counts browser entries. Mode 1 shows nothing while mAllImages is the empty
		 * placeholder (scanning or unmounted); with a bucket open it adds one row for "..", so a
		 * bucket of 5 videos gives 6 rows; otherwise it counts buckets. Mode 0 counts images.
		 */
		public int getCount() {
			int nCount = 0;
			if (mViewMode == 2) {
				if (mFolders != null)
					nCount = mFolders.getCount();
			} else if (mViewMode == 1) {
				if (mAllImages != null
						&& !(mAllImages instanceof ImageManager.EmptyImageList)) {
					if (mAllImages.getBucketId() != null) {
						nCount = mAllImages.getCount() + 1;
					} else {
						if (mFlatFolder != null) {
							nCount = mFlatFolder.size();
						}
					}
				}
			} else {
				if (mAllImages != null)
					nCount = mAllImages.getCount();
			}
			return nCount;
		}

		/**
		 * Recycled rows keep their child views in a ViewHolder stored as the row's tag, so
		 * findViewById runs only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			final ViewHolder holder;
			if (convertView == null) {
				v = mInflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();

				holder.text = (TextView) v.findViewById(R.id.text);
				holder.desc = (TextView) v.findViewById(R.id.desc);
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			if (mViewMode == 2) {
				if (mFolders != null) {
					File file = mFolders.getFile(position);
					if (file != null) {
						// The ".." entry is drawn with the folder-up icon and no description.
						if (file.getName().compareTo("..") == 0) {
							holder.text.setText(file.getName());
							holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
							holder.desc.setText(EMPTY_STRING);

							Bitmap bm = BitmapFactory.decodeResource(
									getResources(), 
									R.drawable.ic_folder_up);
							holder.icon.setImageBitmap(bm);
						} else {
							String fullpath = file.getAbsolutePath();
							String fullpathOther = null;
							holder.text.setText(file.getName());
							holder.desc.setText(fullpath);

							holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
							// A row is highlighted when its path matches mLastPlayFile either as
							// is or with "/mnt" removed. For example, "/mnt/sdcard/a.mp4" matches
							// a stored "/sdcard/a.mp4".
							if (mLastPlayFile != null) {
								if (fullpath.startsWith("/mnt")) {
									// mLastPlayFile is stored without "/mnt", so compare without it too
									fullpathOther = fullpath.substring(4); // "/mnt"
								}
								
								if (fullpath.equals(mLastPlayFile)
										|| ((fullpathOther != null) && fullpathOther
												.equals(mLastPlayFile))) {

									holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
								}
							}

							if (file.isDirectory()) {
								Bitmap bm = BitmapFactory.decodeResource(
										getResources(), 
										R.drawable.ic_folder);
								holder.icon.setImageBitmap(bm);
							} else {
								long msDate = file.lastModified();
								int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_NUMERIC_DATE;
								DateUtils.formatDateTime(
										mContext, msDate, flags);
								// A cached mini thumbnail is used when available; otherwise the
								// path and icon view are handed to imageDownloader.
								Bitmap bm = Util.miniThumbBitmap(mContext, fullpath);
								if (bm != null) {
									holder.icon.setImageBitmap(bm);
								} else {
									imageDownloader.download(mContext, fullpath, holder.icon);
								}
							}
						}
					}
				}
			} else if (mViewMode == 1) {
				if (mAllImages != null) {
					if (mAllImages.getBucketId() == null) {
						if (mFlatFolder != null) {
							// The position stays within mFlatFolder because getCount returned its
							// size for this state.
							FolderItem item = mFlatFolder.get(position);
							if (item != null) {
								holder.text.setText(item.getValue());
								holder.desc.setText(null);
								holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));

								Bitmap bm = BitmapFactory.decodeResource(
										getResources(), 
										R.drawable.ic_folder);
								holder.icon.setImageBitmap(bm);
							}
						}
					} else {

						if (position == 0) {
							holder.text.setText("..");
							holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
							holder.desc.setText(EMPTY_STRING);

							Bitmap bm = BitmapFactory.decodeResource(
									getResources(), 
									R.drawable.ic_folder_up);
							holder.icon.setImageBitmap(bm);
						} else {
							// Shifted by one because row 0 is the ".." entry.
							IImage image = mAllImages.getImageAt(position - 1);
							if (image != null) {
								String fullpath = image.getDataPath();
								String fullpathOther = null;
								holder.text.setText(image.getTitle());
								holder.desc.setText(fullpath);

								holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
								if (mLastPlayFile != null) {
									if (fullpath.startsWith("/mnt")) {
										// mLastPlayFile is stored without "/mnt", so compare without it too
										fullpathOther = fullpath.substring(4);	// "/mnt"
									}
									
									if (fullpath.equals(mLastPlayFile)
											|| ((fullpathOther != null) && fullpathOther
													.equals(mLastPlayFile))) {
										holder.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
									}
								}

								Bitmap bm = image.miniThumbBitmap();
								if (bm != null) {
									holder.icon.setImageBitmap(bm);
									// Clears any tag left on a recycled icon view when the
									// thumbnail is set directly.
									holder.icon.setTag(null);
								} else {
									imageDownloader.download(mContext, fullpath, holder.icon);
								}
							}
						}
					}
				}
			} else {
				if (mAllImages != null) {
					IImage image = mAllImages.getImageAt(position);
					if (image != null) {
						String fullpath = image.getDataPath();
						String fullpathOther = null;
						holder.text.setText(image.getTitle());
						holder.desc.setText(fullpath);

						holder.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));
						if (mLastPlayFile != null) {
							if (fullpath.startsWith("/mnt")) {
								// mLastPlayFile is stored without "/mnt", so compare without it too
								fullpathOther = fullpath.substring(4);	// "/mnt"
							}
							
							if (fullpath.equals(mLastPlayFile)
									|| ((fullpathOther != null) && fullpathOther
											.equals(mLastPlayFile))) {

								holder.text.setTextColor(
										mContext.getResources().getColor(R.color.text_yellow));
							}
						}

						Bitmap bm = image.miniThumbBitmap();
						if (bm != null) {
							holder.icon.setImageBitmap(bm);
							holder.icon.setTag(null);
						} else {
							imageDownloader.download(mContext, fullpath, holder.icon);
						}
					}
				}
			}

			return v;
		}
	}

	/**
	 * Child views of one list row, cached in the row's tag by getView.
	 */
	private class ViewHolder {
		TextView text;
		TextView desc;
		ImageView icon;
	}

	
	private class CreateContextMenuListener implements
			View.OnCreateContextMenuListener {

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// Determine which context menu to display.

			if (!canHandleEvent()) {
				return;
			}

			boolean bCreate = false;
			boolean bIsDirectory = false;

			AdapterContextMenuInfo menuinfo = (AdapterContextMenuInfo) menuInfo;
			if (menuinfo != null) {
				int index = menuinfo.position;
				// Mode 2 offers a menu for every entry except ".."; mode 1 offers one for every
				// bucket row or, inside a bucket, for every row but the ".." at 0; mode 0 offers
				// one for every row.
				if (mViewMode == 2) {
					if (mFolders != null) {
						int nCount = mFolders.getCount();
						if (index >= 0 && index < nCount) {
							File file = mFolders.getFile(index);
							if (file != null
									&& file.getName().compareTo("..") != 0) {
								bCreate = true;
								bIsDirectory = file.isDirectory();
							}
						}
					}
				} else if (mViewMode == 1) {
					if (mAllImages != null) {
						if (mAllImages.getBucketId() == null) {
							bCreate = true;
							bIsDirectory = true;
						} else {
							if (index != 0)
								bCreate = true;
						}
					}
				} else {
					bCreate = true;
				}

				if (bCreate) {

					menu.setHeaderTitle(R.string.video_context_menu_header);
					// Every item uses id 0, so items are told apart by their listeners, not their
					// ids. The POSITION_* constants give the order.
					menu.add(0, 0, POSITION_VIEWPLAY, R.string.video_play) // groupId,itemId,order,title
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									return onViewPlayClicked(item);
								}
							}).setIcon(R.drawable.ic_media_play);

					menu.add(0, 0, POSITION_DELETE, R.string.menu_delete)
							.setOnMenuItemClickListener(
									new MenuItem.OnMenuItemClickListener() {
										public boolean onMenuItemClick(
												MenuItem item) {
											return onDeleteClicked(item);
										}
									}).setAlphabeticShortcut('d')
							.setIcon(R.drawable.ic_menu_delete);

					// Details are offered only for media items, never for browser entries or
					// bucket folders.
					if (mViewMode != 2
							&& !bIsDirectory) {

						menu.add(0, 0, POSITION_DETAILS, R.string.details)
								.setOnMenuItemClickListener(
										new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												return onDetailsClicked(item);
											}
										})
								.setIcon(R.drawable.ic_menu_view_details);
					}
				}
			}
		}

		/**
		 * Behaves like a tap on the same row, including entering folders.
		 */
		protected boolean onViewPlayClicked(MenuItem item) {

			AdapterContextMenuInfo menuinfo = (AdapterContextMenuInfo) item
					.getMenuInfo();
			int index = menuinfo.position;

			onItemClicked(index);

			return true;
		}

		public void closeSilently(Closeable c) {
			if (c == null)
				return;
			try {
				c.close();
			} catch (Throwable t) {
				// do nothing
			}
		}

		/**
		 * Uses the stream's available() as the file size; a null stream or an IOException gives
		 * -1, which the details dialog shows as an empty size.
		 */
		public long getImageFileSize(IImage image) {
			InputStream is = null;
			try {
				is = image.fullSizeImageData();
				if (is != null)
					return is.available();
			} catch (IOException ex) {
			} finally {
				closeSilently(is);
			}
			return -1L;
		}

		private void setDetailsValue(View detailsView, String text, int valueId) {
			if (text != null) {
				TextView v = (TextView) detailsView.findViewById(valueId);

				v.setText(text);
			}
		}

		private void hideDetailsRow(View detailsView, int rowId) {
			detailsView.findViewById(rowId).setVisibility(View.GONE);
		}

		/**
		 * In mode 1 the row is shifted past ".." to get the image index; mode 2 shows nothing and
		 * still returns true. The duration, frame rate, bit rate, format and codec rows are always
		 * hidden. The resolution row is shown only when both dimensions are positive, and the date
		 * row only when the image has a non-zero date taken.
		 */
		protected boolean onDetailsClicked(MenuItem item) {
			AdapterContextMenuInfo menuinfo = (AdapterContextMenuInfo) item
					.getMenuInfo();
			int index = menuinfo.position;

			if (mViewMode != 2) {

				if (mViewMode == 1) {
					// skip the ".." row
					index -= 1;
				}

				Activity activity = getActivity();
				if (index >= 0 && index < mAllImages.getCount()) {
					IImage image = mAllImages.getImageAt(index);
					if (image == null) {
						return false;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					View detailsView = View.inflate(activity,
							R.layout.detailsview, null);

					ImageView imageView = (ImageView) detailsView
							.findViewById(R.id.details_thumbnail_image);
					imageView.setImageBitmap(image.miniThumbBitmap());

					TextView textView = (TextView) detailsView
							.findViewById(R.id.details_image_title);
					textView.setText(image.getDisplayName());

					String lengthString;
					long length = getImageFileSize(image);
					if (length < 0) {
						lengthString = EMPTY_STRING;
					} else {
						lengthString = Formatter.formatFileSize(activity,
								length);
					}
					((TextView) detailsView
							.findViewById(R.id.details_file_size_value))
							.setText(lengthString);

					int dimensionWidth = 0;
					int dimensionHeight = 0;

					hideDetailsRow(detailsView, R.id.details_duration_row);
					hideDetailsRow(detailsView, R.id.details_frame_rate_row);
					hideDetailsRow(detailsView, R.id.details_bit_rate_row);
					hideDetailsRow(detailsView, R.id.details_format_row);
					hideDetailsRow(detailsView, R.id.details_codec_row);

					String value = null;

					if ((dimensionWidth > 0) && (dimensionHeight > 0)) {
						value = String.format(
								activity.getString(R.string.details_dimension_x),
								dimensionWidth, dimensionHeight);
					}

					if (value != null) {
						setDetailsValue(detailsView, value,
								R.id.details_resolution_value);
					} else {
						hideDetailsRow(detailsView, R.id.details_resolution_row);
					}

					value = EMPTY_STRING;
					if (image.getDateTaken() != 0) {
						Date date = new Date(image.getDateTaken());
						SimpleDateFormat dateFormat = new SimpleDateFormat();
						value = dateFormat.format(date);
					}
					// Compares by reference: value is still the EMPTY_STRING constant only when no
					// date was formatted.
					if (value != EMPTY_STRING) {
						setDetailsValue(detailsView, value,
								R.id.details_date_taken_value);
					} else {
						hideDetailsRow(detailsView, R.id.details_date_taken_row);
					}
					builder.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.details_panel_title)
							.setView(detailsView).show();
				}
			}
			return true;
		}

		/**
		 * Collects the paths to delete for the chosen row: a folder path, or a media file plus any
		 * caption file CaptionManager reports for it. It then starts DeleteDialog with request
		 * code 2. mDeleteIndex records the list or image index so afterDelete can update the list
		 * when the result arrives.
		 */
		protected boolean onDeleteClicked(MenuItem item) {
			AdapterContextMenuInfo menuinfo = (AdapterContextMenuInfo) item
					.getMenuInfo();
			int index = menuinfo.position;

			if (mViewMode == 2) {

				if (mFolders != null) {
					int nCount = mFolders.getCount();
					if (index >= 0 && index < nCount) {
						File file = mFolders.getFile(index);
						if (file != null) {
							mDeleteIndex = index;
							if (file.isDirectory()) {
								String[] deleteTargetPaths = {
										file.getAbsolutePath()
								};
								
								Intent intent = new Intent();
								intent.setClass(getActivity(), DeleteDialog.class)
										.putExtra(
												"extra_path",
												deleteTargetPaths);
								startActivityForResult(intent, 2);
							} else {
								// A caption file found for the video is passed along so it is
								// deleted together with the video.
								String capFile = CaptionManager.getCaptionFile(file.getAbsolutePath());
								String[] deleteTargetPaths;
								if (capFile != null) {
									deleteTargetPaths = new String[] {
											file.getAbsolutePath(), capFile
									};
								} else {
									deleteTargetPaths = new String[] {
											file.getAbsolutePath()
									};
								}
								Intent intent = new Intent();
								intent.setClass(getActivity(), DeleteDialog.class)
										.putExtra(
												"extra_path",
												deleteTargetPaths);
								startActivityForResult(intent, 2);
							}
						}
					}
				}
			} else if (mViewMode == 1) {
				if (mAllImages.getBucketId() == null) {

					if (mFlatFolder != null && index < mFlatFolder.size()) {
						FolderItem item0 = mFlatFolder.get(index);
						if (item0 != null) {
							mDeleteIndex = index;
							String burketid  = item0.getKey();
							// A bucket row has no path of its own, so its folder is resolved from
							// the bucket key.
							String folder = Util.getFolderFromBurketID(getActivity(), burketid);
							String[] deleteTargetPaths = {folder};
							
							Intent intent = new Intent();
							intent.setClass(getActivity(), DeleteDialog.class)
									.putExtra(
											"extra_path",
											deleteTargetPaths);

							startActivityForResult(intent, 2);
							
						}
					}
				} else {
					// Inside a bucket, row 0 is "..", so the row is turned into an image index
					// before the check and before mDeleteIndex is stored.
					index -= 1;
					if (index >= 0 && index < mAllImages.getCount()) {

						IImage currentImage = mAllImages.getImageAt(index);
						if (currentImage != null) {
							mDeleteIndex = index;
							String fullpath = currentImage.getDataPath();
							String capFile = CaptionManager.getCaptionFile(fullpath);
							String[] deleteTargetPaths;
							if (capFile != null) {
								deleteTargetPaths = new String[] {fullpath, capFile};
							} else {
								deleteTargetPaths = new String[] {fullpath};
							}
							Intent intent = new Intent();
							intent.setClass(getActivity(), DeleteDialog.class)
									.putExtra("extra_path", 
											deleteTargetPaths);
							startActivityForResult(intent, 2);
						}
					}
				}
			} else {

				if (index >= 0 && index < mAllImages.getCount()) {
					IImage currentImage = mAllImages.getImageAt(index);
					if (currentImage != null) {
						mDeleteIndex = index;
						String fullpath = currentImage.getDataPath();
						String capFile = CaptionManager.getCaptionFile(fullpath);
						String[] deleteTargetPaths;
						if (capFile != null) {
							deleteTargetPaths = new String[] {fullpath, capFile};
						} else {
							deleteTargetPaths = new String[] {fullpath};
						}
						Intent intent = new Intent();
						intent.setClass(getActivity(), DeleteDialog.class)
								.putExtra("extra_path", 
										deleteTargetPaths);
						startActivityForResult(intent, 2);
					}
				}
			}

			return true;
		}
	}

	/**
	 * Records the scanning flag for updateNoImages. It opens a cancellable progress dialog only if
	 * none is showing, so repeated scanner broadcasts do not stack dialogs. Hiding cancels and
	 * forgets the dialog.
	 */
	private void showScanningDialog(boolean bShow) {
		mbScanning  = bShow;
		
		if (bShow) {
			boolean isShow = false;
			if (mMediaScanningDialog != null) {
				isShow = mMediaScanningDialog.isShowing();
			}
			if (!isShow) {
				mMediaScanningDialog = ProgressDialog.show(getActivity(), null, getResources()
						.getString(R.string.wait), true, true);
			}
		} else {

			if (mMediaScanningDialog != null) {
				mMediaScanningDialog.cancel();
				mMediaScanningDialog = null;
			}
		}
	}

	/**
	 * Choice 0 rescans the whole storage; any other choice scans only the current folder.
	 */
	private void dialogScan() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.scanning_title)
		.setItems(R.array.select_scanning_items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) mediaScan(true);
				else mediaScan(false);
			}
		})
		.show();
	}
	
	/**
	 * In mode 2, unless a whole scan was asked for, the current browser folder is sent to the
	 * scanner as a single file URI. Otherwise a whole scan is started by broadcasting
	 * ACTION_MEDIA_MOUNTED for external storage, with the scanning dialog shown until the receiver
	 * gets ACTION_MEDIA_SCANNER_FINISHED. Android 4.4 and later reject that broadcast from apps,
	 * so only a message is shown there.
	 */
	private void mediaScan(boolean bWhole) {
		boolean bSendMsg = false;
		if (mViewMode == 2 && !bWhole && mFolders != null) {
			String currentPath = mFolders.getLastPath();
			if (currentPath != null) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + currentPath));
				getActivity().sendBroadcast(intent);
				Toast.makeText(getActivity(), getResources().getString(R.string.scanning_folder), 
						3000).show();
				bSendMsg  = true;
			}
		}
		
		if (!bSendMsg) {
			boolean isKitKat;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				isKitKat = true;
			} else {
				isKitKat = false;
			}
			
			if (isKitKat) {
				Toast.makeText(getActivity(), getResources().getString(R.string.msg_not_support_folder_scan), Toast.LENGTH_SHORT).show();
			} else {
				showScanningDialog(true);
				getActivity().sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://"
										+ Environment
												.getExternalStorageDirectory())));
			}
		}
	}

	/**
	 * Only the browser mode can scan a single folder, so only it asks which scan to run.
	 */
	public void mediaScan() {
		if (mViewMode == 2) {
			dialogScan();
		} else {
			mediaScan(true);
		}
	}
	
	/**
	 * The parameter shadows the field of the same name; the path is kept only while the file
	 * exists, otherwise mLastPlayFileFullPath becomes null.
	 */
	private void setLastFileForMenu(String mLastPlayFile) {
		mLastPlayFileFullPath = mLastPlayFile;
		
		if (mLastPlayFileFullPath != null) {
			File lastFile = new File(mLastPlayFileFullPath);
			
			if (!lastFile.exists()) {
				mLastPlayFileFullPath  = null;
			}
		}
	}
	
	public String getLastPlayFileFullPath() {
		return mLastPlayFileFullPath;
	}
	
	public int getSortOrder() {
		return mSortOrder;
	}
	
	/**
	 * The order is saved and the rebuild is posted with no delay, so it runs on a later turn of
	 * the message loop rather than inside the caller.
	 */
	public void setSortOrder(int sort) {
		mSortOrder = sort;
		saveSortOrder();
		mReScanHandler.sendEmptyMessageDelayed(0, 0);
	}	
	
	/**
	 * Created with the fragment, so it runs rescanList on the thread that created the fragment.
	 */
	private Handler mReScanHandler = new Handler() {
		public void handleMessage(Message msg) {
			rescanList();
		}
	};

	/**
	 * Mode 2 lists the current folder again with the new order; the other modes rebuild the media
	 * list.
	 */
	protected void rescanList() {
		if (mViewMode == 2) {
			if (mFolders != null)
				setFolder(mFolders.getLastPath());
		} else {

			rebake(false, false);
		}
	}
	
	boolean canHandleEvent() {
		return (!mPausing);
	}

	/**
	 * Mode 2 removes the deleted entry from the browser listing. Mode 1 at bucket level refetches
	 * the buckets, which also clears mBurketId if its bucket vanished. Otherwise the image at
	 * mDeleteIndex is removed from mAllImages. The bounds checks skip the update if the list
	 * shrank since the delete was chosen, and mDeleteIndex is always reset afterwards.
	 */
	private void afterDelete() {
		if (mViewMode == 2) {
			if (mFolders != null) {
				if (mDeleteIndex >= 0 && mDeleteIndex < mFolders.getCount()) {
					mFolders.remove(mDeleteIndex);
					mListAdapter.notifyDataSetChanged();
					
					updateNoImages(mFolders.getCount() <= 0);
				}
			}
		} else if (mViewMode == 1) {
			if (mAllImages.getBucketId() == null) {
				reloadFlatFolder();
				mListAdapter.notifyDataSetChanged();
			} else {
				if (mDeleteIndex >= 0 && mDeleteIndex < mAllImages.getCount()) {
					IImage currentImage = mAllImages.getImageAt(mDeleteIndex);
					if (currentImage != null) {
						mAllImages.removeImage(currentImage);
						mListAdapter.notifyDataSetChanged();
						updateNoImages(mAllImages.isEmpty());
					}
				}
			}
		} else {
			if (mDeleteIndex >= 0 && mDeleteIndex < mAllImages.getCount()) {
				IImage currentImage = mAllImages.getImageAt(mDeleteIndex);
				if (currentImage != null) {
					mAllImages.removeImage(currentImage);
					mListAdapter.notifyDataSetChanged();
					updateNoImages(mAllImages.isEmpty());
				}
			}
		}

		mDeleteIndex = -1;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 2 is the one onDeleteClicked uses for DeleteDialog.
		if (requestCode == 2) {
			// A result of 0 (RESULT_CANCELED) leaves the list as it is. Any other result updates
			// the list, and a result other than RESULT_OK also shows a failure message, with its
			// own text on Android 4.4 and later.
			if (resultCode != 0) {
				afterDelete();
				if (resultCode != Activity.RESULT_OK) {
					boolean isKitKat;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						isKitKat = true;
					} else {
						isKitKat = false;
					}
					
					if (isKitKat) {
						Toast.makeText(getActivity(), R.string.inform_fail_delete_kitkat, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), R.string.inform_fail_delete, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}	
}
