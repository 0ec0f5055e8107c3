package com.zaldeno.movielist;

import android.os.Handler;

/**
 * Makes the mini thumbnails of a list's videos on a thread of its own, one walk at a time, so the
 * rows find them ready.
 */
public class ImageLoader {
	public interface ThumbCheckCallback {
		/** Called before each video; returning false ends the walk. */
		public boolean checking(int count, int maxCount);

		/** Called on the handler's thread once the walk has ended, however it ended. */
		public void done();
	}

	private final Handler mHandler;
	private ThumbWalk mWalk;

	public ImageLoader(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Ends the walk that is running and starts one over list.
	 */
	public synchronized void startCheckingThumbnails(IImageList list,
			ThumbCheckCallback callback) {
		stopCheckingThumbnails();
		mWalk = new ThumbWalk(list, callback);
		mWalk.start();
	}

	/**
	 * Ends the running walk after the video it is on; it still calls done().
	 */
	public synchronized void stopCheckingThumbnails() {
		if (mWalk != null) {
			mWalk.mStopped = true;
			mWalk = null;
		}
	}

	/**
	 * Ends the running walk and waits for its thread, so nothing reads the list after this.
	 */
	public void stop() {
		ThumbWalk walk;
		synchronized (this) {
			walk = mWalk;
			stopCheckingThumbnails();
		}
		if (walk != null) {
			try {
				walk.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private class ThumbWalk extends Thread {
		private final IImageList mList;
		private final ThumbCheckCallback mCallback;
		volatile boolean mStopped = false;

		ThumbWalk(IImageList list, ThumbCheckCallback callback) {
			super("ImageLoader");
			setDaemon(true);
			mList = list;
			mCallback = callback;
		}

		public void run() {
			try {
				int count = mList.getCount();
				for (int i = 0; i < count && !mStopped; i++) {
					if (!mCallback.checking(i, count)) {
						break;
					}
					IImage image = mList.getImageAt(i);
					if (image != null) {
						image.miniThumbBitmap();
					}
				}
			} finally {
				mHandler.post(new Runnable() {
					public void run() {
						mCallback.done();
					}
				});
			}
		}
	}
}
