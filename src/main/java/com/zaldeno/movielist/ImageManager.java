package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the videos and their buckets from the media store.
 */
public class ImageManager {
	/** Where the images come from; the store is the only place, so NONE is the only value. */
	public enum DataLocation {
		NONE
	}

	private static final String[] VIDEO_PROJECTION = new String[] {
			Video.Media._ID, Video.Media.DATA, Video.Media.TITLE,
			Video.Media.DISPLAY_NAME, Video.Media.DATE_TAKEN };

	/**
	 * The store's order for a sort code: 0 title A-Z, 1 title Z-A, 2 date taken oldest first, 3
	 * newest first.
	 */
	private static String sortOrder(int sort) {
		switch (sort) {
		case 1:
			return Video.Media.TITLE + " COLLATE NOCASE DESC";
		case 2:
			return Video.Media.DATE_TAKEN + " ASC";
		case 3:
			return Video.Media.DATE_TAKEN + " DESC";
		default:
			return Video.Media.TITLE + " COLLATE NOCASE ASC";
		}
	}

	/**
	 * Every video of the store, or only those of bucketId when it is set, in the order of sort.
	 * Location and inclusion are taken for the callers' sake: the list holds videos only.
	 */
	public static IImageList allImages(ContentResolver cr, DataLocation location,
			int inclusion, int sort, String bucketId) {
		String where = null;
		String[] whereArgs = null;
		if (bucketId != null) {
			where = Video.Media.BUCKET_ID + " = ?";
			whereArgs = new String[] { bucketId };
		}
		VideoList list = new VideoList(cr, bucketId);
		Cursor c = cr.query(Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, where,
				whereArgs, sortOrder(sort));
		if (c != null) {
			while (c.moveToNext()) {
				list.mImages.add(new VideoObject(cr, c.getLong(0), c.getString(1),
						c.getString(2), c.getString(3), c.getLong(4)));
			}
			c.close();
		}
		return list;
	}

	/**
	 * The distinct buckets of the store's videos, sorted with IgnoreLocaleCaseComparator. Sort
	 * codes that the comparator leaves unordered keep the store's order for that code.
	 */
	public static ArrayList<FolderItem> getBucketIds(ContentResolver cr, Locale locale, int sort) {
		LinkedHashMap<String, String> buckets = new LinkedHashMap<String, String>();
		Cursor c = cr.query(Video.Media.EXTERNAL_CONTENT_URI, new String[] {
				Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME }, null, null,
				sortOrder(sort));
		if (c != null) {
			while (c.moveToNext()) {
				if (!buckets.containsKey(c.getString(0))) {
					buckets.put(c.getString(0), c.getString(1));
				}
			}
			c.close();
		}
		ArrayList<FolderItem> items = new ArrayList<FolderItem>();
		for (Map.Entry<String, String> e : buckets.entrySet()) {
			items.add(new FolderItem(e.getKey(), e.getValue()));
		}
		Collections.sort(items, new IgnoreLocaleCaseComparator(sort, locale));
		return items;
	}

	public static IImageList emptyImageList() {
		return new EmptyImageList();
	}

	/**
	 * True while the store reports that the external volume is being scanned.
	 */
	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		Cursor c = cr.query(MediaStore.getMediaScannerUri(), null, null, null, null);
		if (c != null) {
			int volume = c.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME);
			if (volume >= 0 && c.moveToFirst()) {
				result = "external".equals(c.getString(volume));
			}
			c.close();
		}
		return result;
	}

	/**
	 * The list shown while the store is scanning or the storage is unmounted.
	 */
	public static class EmptyImageList implements IImageList {
		public String getBucketId() {
			return null;
		}

		public int getCount() {
			return 0;
		}

		public IImage getImageAt(int i) {
			return null;
		}

		public boolean removeImage(IImage image) {
			return false;
		}

		public boolean isEmpty() {
			return true;
		}

		public void deactivate() {
		}
	}

	/**
	 * The rows of one query, read when the list is made. The thumbnail walk reads it from its
	 * own thread, so every method is synchronized.
	 */
	private static class VideoList implements IImageList {
		private final ContentResolver mCr;
		private final String mBucketId;
		final ArrayList<IImage> mImages = new ArrayList<IImage>();

		VideoList(ContentResolver cr, String bucketId) {
			mCr = cr;
			mBucketId = bucketId;
		}

		public String getBucketId() {
			return mBucketId;
		}

		public synchronized int getCount() {
			return mImages.size();
		}

		public synchronized IImage getImageAt(int i) {
			return (i >= 0 && i < mImages.size()) ? mImages.get(i) : null;
		}

		public synchronized boolean removeImage(IImage image) {
			mCr.delete(image.fullSizeImageUri(), null, null);
			return mImages.remove(image);
		}

		public synchronized boolean isEmpty() {
			return mImages.isEmpty();
		}

		/** Drops the mini thumbnails; they are read again when next asked for. */
		public synchronized void deactivate() {
			for (IImage image : mImages) {
				((VideoObject) image).dropMiniThumb();
			}
		}
	}

	/**
	 * One row of the store's video table.
	 */
	private static class VideoObject implements IImage {
		private final ContentResolver mCr;
		private final long mId;
		private final String mDataPath;
		private final String mTitle;
		private final String mDisplayName;
		private final long mDateTaken;
		private Bitmap mMiniThumb;
		private boolean mMiniThumbRead;

		VideoObject(ContentResolver cr, long id, String dataPath, String title,
				String displayName, long dateTaken) {
			mCr = cr;
			mId = id;
			mDataPath = dataPath;
			mTitle = title;
			mDisplayName = displayName;
			mDateTaken = dateTaken;
		}

		public Uri fullSizeImageUri() {
			return ContentUris.withAppendedId(Video.Media.EXTERNAL_CONTENT_URI, mId);
		}

		public String getDataPath() {
			return mDataPath;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getDisplayName() {
			return mDisplayName;
		}

		public long getDateTaken() {
			return mDateTaken;
		}

		/** Asks the store once; the answer, a bitmap or none, is kept until dropMiniThumb. */
		public synchronized Bitmap miniThumbBitmap() {
			if (!mMiniThumbRead) {
				mMiniThumb = Video.Thumbnails.getThumbnail(mCr, mId,
						Video.Thumbnails.MINI_KIND, null);
				mMiniThumbRead = true;
			}
			return mMiniThumb;
		}

		synchronized void dropMiniThumb() {
			mMiniThumb = null;
			mMiniThumbRead = false;
		}

		public InputStream fullSizeImageData() {
			try {
				return new FileInputStream(mDataPath);
			} catch (FileNotFoundException e) {
				return null;
			}
		}
	}
}
