package com.zaldeno.movielist;

/**
 * One bucket of the media store: its bucket id as the key and its folder name as the value.
 */
public class FolderItem {
	private String mKey;
	private String mValue;

	public FolderItem(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
