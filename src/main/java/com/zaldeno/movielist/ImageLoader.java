package com.zaldeno.movielist;
import android.os.Handler;
public class ImageLoader {
	public interface ThumbCheckCallback { boolean checking(int count, int maxCount); void done(); }
	public ImageLoader(Handler handler) { }
	public void startCheckingThumbnails(IImageList list, ThumbCheckCallback callback) { callback.done(); }
	public void stopCheckingThumbnails() { }
	public void stop() { }
}
