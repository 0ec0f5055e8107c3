package com.zaldeno.movielist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.tellevel.soulmoviedictationlite.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

public class ImageDownloader {
	/**
	 * Mode of operation.
	 */
	public enum Mode {
		NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
	}

	private Mode mode = Mode.CORRECT;

	/**
	 * Loads the thumbnail of the specified video and binds it to the
	 * provided ImageView. The binding is immediate if the image is found in the
	 * cache and will be done asynchronously otherwise.
	 * 
	 * @param url
	 *            The path of the video whose thumbnail is loaded.
	 * @param imageView
	 *            The ImageView to bind the thumbnail to.
	 */
	public void download(Context context, String url, ImageView imageView) {
		// Every request pushes the purge back by 60 seconds, so the caches clear only after a
		// minute without download() calls.
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			forceDownload(context, url, imageView);
		} else {
			// A cache hit still cancels any pending download, so that download cannot later
			// overwrite the cached image.
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
		}
	}

	private void forceDownload(Context context, String url, ImageView imageView) {
		// State sanity: url is guaranteed to never be null in DownloadedDrawable
		// and cache
		// keys.
		if (url == null) {
			imageView.setImageDrawable(null);
			return;
		}

		// A task is started only when no download of the same url is already bound to this view;
		// an existing one is left to finish.
		if (cancelPotentialDownload(url, imageView)) {
			switch (mode) {
			// No task is linked to the view, so a finished task sets its bitmap on whatever the
			// view now shows. NO_ASYNC_TASK reaches default and starts nothing.
			case NO_DOWNLOADED_DRAWABLE:
				try {
					BitmapDownloaderTask task = new BitmapDownloaderTask(
							context, imageView);
					task.execute(url);
				} catch (RejectedExecutionException e) {
					Log.i(TAG, "falied to run task");
				}
				break;
			// The placeholder drawable ties the view to its newest task. It is set before execute
			// so that cancelPotentialDownload and onPostExecute can find the task through the
			// view.
			case CORRECT:
				try {
					BitmapDownloaderTask task = new BitmapDownloaderTask(
							context, imageView);
					DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
						context, task);
					imageView.setImageDrawable(downloadedDrawable);
					task.execute(url);
				} catch (RejectedExecutionException e) {
					Log.i(TAG, "falied to run task");
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns true if the current download has been canceled or if there was no
	 * download in progress on this image view. Returns false if the download in
	 * progress deals with the same url. The download is not stopped in that
	 * case.
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			// The task's url is only set inside doInBackground. So a task that is queued but not
			// started has a null url and is cancelled even for the same request. After the "/mnt"
			// retry, the stored url no longer equals the caller's url.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active download task (if any) associated
	 *         with this imageView. null if there is no such task.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(
			ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		// Changing mode drops every cached bitmap.
		clearCache();
	}

	// ///////////////////////////////////////////Cache management
	/**
	 * The cache used to store bitmaps
	 */
	private final HashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		// The access-order map (third constructor argument true) keeps the least recently used
		// entry eldest. When a put makes it exceed 50 entries, that eldest entry moves to the soft
		// cache.
		@SuppressWarnings("unused")
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to
				// soft reference cache
				sSoftBitmapCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};
	/**
	 * The soft reference cache for bitmaps pushed out of the hard cache
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			ImageDownloader.HARD_CACHE_CAPACITY / 2);

	private final Handler purgeHandler = new Handler();

	private final Runnable purger = new Runnable() {
		public void run() {
			clearCache();
		}
	};

	/**
	 * Adds this bitmap to the cache
	 * 
	 * @param bitmap
	 *            The newly downloaded bitmap
	 */
	private void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			// An access-order LinkedHashMap changes its structure even on get, so every access
			// needs this lock.
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(url, bitmap);
			}
		}
	}

	/**
	 * @param url
	 *            The url of the bitmap
	 * @return The cached bitmap or null if it was not found.
	 */
	private Bitmap getBitmapFromCache(String url) {
		if (url == null) {
			return null;
		}

		// First try the hard reference cache
		synchronized (sHardBitmapCache) {
			final Bitmap bitmap = sHardBitmapCache.get(url);
			if (bitmap != null) {
				// Bitmap found in hard cache
				// Move element to first position, so that it is removed last
				sHardBitmapCache.remove(url);
				sHardBitmapCache.put(url, bitmap);
				return bitmap;
			}

			// A successful retry in doInBackground caches under the "/mnt"-prefixed path, so a
			// plain path is also looked up with that prefix, e.g. "/sdcard/a.mp4" also tries
			// "/mnt/sdcard/a.mp4".
			if (!url.startsWith("/mnt")) {
				String tmp = "/mnt" + url;
				final Bitmap bitmap2 = sHardBitmapCache.get(tmp);
				if (bitmap2 != null) {
					// Bitmap found in hard cache
					// Move element to first position, so that it is removed
					// last
					sHardBitmapCache.remove(tmp);
					sHardBitmapCache.put(tmp, bitmap2);
					return bitmap2;
				}
			}
		}

		// Then try the soft reference cache
		SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				// Bitmap found in soft cache
				return bitmap;
			} else {
				// Soft reference has been Garbage Collected
				sSoftBitmapCache.remove(url);
			}
		}

		return null;
	}

	/**
	 * Clears the image cache used internally to improve performance. Note that
	 * for memory efficiency reasons, the cache will automatically be cleared
	 * after a certain inactivity delay.
	 */
	public void clearCache() {
		sHardBitmapCache.clear();
		sSoftBitmapCache.clear();
	}

	/**
	 * Allow a new delay before the automatic cache clear is done.
	 */
	private void resetPurgeTimer() {
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
	}

	// //////////////////////////////////////////////////
	static class DownloadedDrawable extends BitmapDrawable {
		/**
		 * A weak reference keeps the drawable from holding the task alive. Once the task is
		 * collected, getBitmapDownloaderTask returns null and the view counts as having no
		 * download.
		 */
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(Context context,
				BitmapDownloaderTask bitmapDownloaderTask) {
			super(BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_missing_thumbnail_video));
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	// //////////////////////////////////////////////////
	/**
	 * The actual AsyncTask that will asynchronously load the thumbnail.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		/**
		 * Weak, so a pending task never keeps a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private Context mContext;

		public BitmapDownloaderTask(Context context, ImageView imageView) {
			mContext = context;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Loads the video thumbnail, retrying with a "/mnt" prefix.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];

			Bitmap bmp = null;
			try {
				bmp = Util.getThumbnailForVideo(mContext, url);
				if (bmp == null) {
					if (!url.startsWith("/mnt")) {
						url = "/mnt" + url;
						bmp = Util.getThumbnailForVideo(mContext, url);
					}
				}
			} catch (IllegalArgumentException ex) {
				Log.d(TAG, "IllegalArgumentException : " + ex.getMessage());
			}

			return bmp;
		}

		/**
		 * Once the image is downloaded, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task neither caches nor shows its result.
			if (isCancelled()) {
				bitmap = null;
			}

			if (bitmap != null) {
				// url is the prefixed path here if the retry was the one that found a thumbnail.
				addBitmapToCache(url, bitmap);

				if (imageViewReference != null) {
					ImageView imageView = imageViewReference.get();
					BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
					// Change bitmap only if this process is still associated
					// with it
					// Or if we don't use any bitmap to task association (NO_DOWNLOADED_DRAWABLE
					// mode)
					if (imageView != null && ((this == bitmapDownloaderTask)
							|| (mode != Mode.CORRECT))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	private static final String TAG = "ImageDownloader";

	private static final int HARD_CACHE_CAPACITY = 50;
	private static final int DELAY_BEFORE_PURGE = 60 * 1000; // in milliseconds
}
