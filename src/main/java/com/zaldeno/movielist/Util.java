package com.zaldeno.movielist;
import android.content.Context; import android.graphics.Bitmap;
public class Util {
	public static String getFolderFromBurketID(Context context, String id) { return null; }
	public static Bitmap getThumbnailForVideo(Context context, String path) { return null; }
	public static Bitmap miniThumbBitmap(Context context, String path) { return null; }
}
