package com.tellevel.ui;
public class SeekBarPreference extends android.preference.DialogPreference {
	public SeekBarPreference(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
}
