package com.zaldeno.htmlparser;
public class CaptionItem implements Comparable<CaptionItem> {
	public long mSync; public String mCaption; public int mClass; public boolean mbEmpty;
	public int compareTo(CaptionItem o) { return Long.compare(mSync, o.mSync); }
}
