package com.zaldeno.movielist;
import android.graphics.Bitmap; import android.net.Uri; import java.io.InputStream;
public interface IImage {
	Uri fullSizeImageUri(); String getDataPath(); String getTitle(); String getDisplayName();
	long getDateTaken(); Bitmap miniThumbBitmap(); InputStream fullSizeImageData();
}
