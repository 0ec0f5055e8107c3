package com.zaldeno.movielist;
public interface IImageList {
	String getBucketId(); int getCount(); IImage getImageAt(int i); boolean removeImage(IImage image);
	boolean isEmpty(); void deactivate();
}
