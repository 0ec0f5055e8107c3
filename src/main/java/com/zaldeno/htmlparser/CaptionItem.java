package com.zaldeno.htmlparser;

/**
 * One caption of a parsed file: its start time, its text and the index of its class. Items are
 * ordered by their start time.
 */
public class CaptionItem implements Comparable<CaptionItem> {
	public long mSync;			// start time in ms
	public String mCaption;
	public int mClass;			// index into the parser's class names
	public boolean mbEmpty;		// no visible text (a blank or end item)

	public int compareTo(CaptionItem another) {
		if (mSync < another.mSync) return -1;
		if (mSync > another.mSync) return 1;
		return 0;
	}
}
