package com.zaldeno.htmlparser;

/**
 * Contract shared by caption parsers: parse loads a source, the class methods choose which caption
 * track is shown, and the index methods map playback time or item positions to caption text.
 */
public interface ICaptionParser {
	int parse(String uri, int bCheckLocale);
	
	/***********************************
	 * 
	 * Class functions
	 * 
	 ***********************************/
	int getClassCount();
	String[] getClasses();
	int getClassIndex();
	int setClass(String key);
	
	/***********************************
	 * 
	 * Caption index functions
	 * 
	 ***********************************/
	void resetCaption();
	int getCaptionIndex(long nSync);
	String getCaption();
	String getCaption(int index);
	/***********************************
	 * 
	 * Find a caption by index functions
	 * 
	 ***********************************/
	int getIndexOfClassByIndex(int index);
	int getPrevIndexOfClassByIndex(int index);
	CaptionItem getCaptionByIndex(int index);
	int getCount();
}
