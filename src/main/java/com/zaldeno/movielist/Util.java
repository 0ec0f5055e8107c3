package com.zaldeno.movielist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video;

import java.io.File;

/**
 * Media-store and thumbnail helpers for the video list.
 */
public class Util {
	/** The side of the square a video frame is cut to for a row's icon. */
	private static final int THUMB_SIZE = 96;

	/**
	 * The folder that holds the videos of bucket id, or null when the store has none of them.
	 */
	public static String getFolderFromBurketID(Context context, String id) {
		String folder = null;
		Cursor c = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { Video.Media.DATA }, Video.Media.BUCKET_ID + " = ?",
				new String[] { id }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				folder = new File(c.getString(0)).getParent();
			}
			c.close();
		}
		return folder;
	}

	/**
	 * A frame of the video at path, cut to a small square, or null when none can be read.
	 */
	public static Bitmap getThumbnailForVideo(Context context, String path) {
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			frame = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			// not a video the retriever can read
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// already released
			}
		}
		if (frame == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(frame, THUMB_SIZE, THUMB_SIZE,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * The store's mini thumbnail of the video at path, or null when the store has none.
	 */
	public static Bitmap miniThumbBitmap(Context context, String path) {
		Bitmap bm = null;
		Cursor c = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { Video.Media._ID }, Video.Media.DATA + " = ?",
				new String[] { path }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				bm = Video.Thumbnails.getThumbnail(context.getContentResolver(),
						c.getLong(0), Video.Thumbnails.MINI_KIND, null);
			}
			c.close();
		}
		return bm;
	}
}
