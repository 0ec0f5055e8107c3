package com.zaldeno.movielist;
import android.content.ContentResolver; import java.util.ArrayList; import java.util.Locale;
public class ImageManager {
	public enum DataLocation { NONE }
	public static IImageList allImages(ContentResolver cr, DataLocation location, int inclusion, int sort, String bucketId) { return emptyImageList(); }
	public static ArrayList<FolderItem> getBucketIds(ContentResolver cr, Locale locale, int sort) { return new ArrayList<FolderItem>(); }
	public static IImageList emptyImageList() { return new EmptyImageList(); }
	public static boolean isMediaScannerScanning(ContentResolver cr) { return false; }
	public static class EmptyImageList implements IImageList {
		public String getBucketId() { return null; } public int getCount() { return 0; } public IImage getImageAt(int i) { return null; }
		public boolean removeImage(IImage image) { return false; } public boolean isEmpty() { return true; } public void deactivate() { }
	}
}
