package com.zaldeno.movielist;

/**
 * The videos of one media-store query.
 */
public interface IImageList {
	/** The bucket the list was limited to, or null when it holds every video. */
	public String getBucketId();

	public int getCount();

	/** The image at index i, or null when i is out of range. */
	public IImage getImageAt(int i);

	/** Takes the image out of the list and out of the store. */
	public boolean removeImage(IImage image);

	public boolean isEmpty();

	/** Frees what the list holds while its screen is paused. */
	public void deactivate();
}
