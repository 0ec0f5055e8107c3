/*
 * Stand-in for Android's media store (authority "media"), which belongs to the host and is not
 * rebuilt here. At each query it reads the video files under the external storage directory (the
 * endings FolderBrowser takes) into an in-memory SQLite table and answers external/video/media and
 * external/video/media/<id> from it; the scanner's volume query answers that nothing is being
 * scanned. It makes no thumbnails. Set it up with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.tellevel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaStoreProvider extends ContentProvider {
	private static final int VIDEOS = 1;
	private static final int VIDEO_ID = 2;
	private static final int SCANNER = 3;
	private static final String[] ENDINGS = { ".mp4", ".avi", ".wmv", ".3gp", ".flv", ".mkv",
			".asf", ".m4v", ".k3g" };

	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/** A file keeps its id while it lives. */
	private final HashMap<String, Long> mIds = new HashMap<String, Long>();
	private long mNextId = 1;
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mMatcher.addURI("media", "external/video/media", VIDEOS);
		mMatcher.addURI("media", "external/video/media/#", VIDEO_ID);
		mMatcher.addURI("media", "*/media_scanner", SCANNER);
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
				+ " _display_name TEXT, datetaken INTEGER, bucket_id TEXT,"
				+ " bucket_display_name TEXT)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = mMatcher.match(uri);
		if (match == SCANNER) {
			return new MatrixCursor(new String[] { "volume" });
		}
		if (match != VIDEOS && match != VIDEO_ID) {
			return null;
		}
		readFiles();
		if (match == VIDEO_ID) {
			selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
			selectionArgs = withId(uri, selectionArgs);
		}
		return mDb.query("video", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Takes rows out of the table; a file that still lives comes back at the next query.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = mMatcher.match(uri);
		if (match == VIDEO_ID) {
			selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
			selectionArgs = withId(uri, selectionArgs);
		} else if (match != VIDEOS) {
			return 0;
		}
		return mDb.delete("video", selection, selectionArgs);
	}

	/** The item URI's id as the first argument, before the query's own. */
	private static String[] withId(Uri uri, String[] selectionArgs) {
		String[] id = { String.valueOf(ContentUris.parseId(uri)) };
		return (selectionArgs == null) ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Fills the table anew from the video files on the storage.
	 */
	private void readFiles() {
		ArrayList<File> files = new ArrayList<File>();
		walk(Environment.getExternalStorageDirectory(), files);
		HashMap<String, Long> ids = new HashMap<String, Long>();
		mDb.beginTransaction();
		try {
			mDb.delete("video", null, null);
			for (File file : files) {
				String path = file.getAbsolutePath();
				Long id = mIds.get(path);
				if (id == null) {
					id = mNextId++;
				}
				ids.put(path, id);
				String name = file.getName();
				File folder = file.getParentFile();
				ContentValues values = new ContentValues();
				values.put("_id", id);
				values.put("_data", path);
				values.put("title", name.substring(0, name.lastIndexOf('.')));
				values.put("_display_name", name);
				values.put("datetaken", file.lastModified());
				values.put("bucket_id",
						String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
				values.put("bucket_display_name", folder.getName());
				mDb.insert("video", null, values);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		mIds.clear();
		mIds.putAll(ids);
	}

	private static void walk(File dir, ArrayList<File> files) {
		File[] list = (dir != null) ? dir.listFiles() : null;
		if (list == null) {
			return;
		}
		for (File file : list) {
			if (file.isDirectory()) {
				walk(file, files);
			} else {
				String lower = file.getName().toLowerCase();
				for (String ending : ENDINGS) {
					if (lower.endsWith(ending)) {
						files.add(file);
						break;
					}
				}
			}
		}
	}
}
