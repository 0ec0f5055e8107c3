package com.zaldeno.movielist;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.InputStream;

/**
 * One video of the media store.
 */
public interface IImage {
	/** content://media/external/video/media/<id> */
	public Uri fullSizeImageUri();

	/** The path of the video file. */
	public String getDataPath();

	public String getTitle();

	public String getDisplayName();

	/** Milliseconds since the epoch, or 0 when the store has no date. */
	public long getDateTaken();

	/** The store's mini thumbnail, or null when it has none. */
	public Bitmap miniThumbBitmap();

	/** A stream of the video file, or null when it cannot be opened. */
	public InputStream fullSizeImageData();
}
