/*
 * Holds a parsed caption list and answers time and index queries over it, while subclasses fill it
 * through parse. A subclass adds items to mItems and registers class names with addClass. setClass
 * then selects one class or all of them (-1). getCaptionIndex moves the mCurrentPos cursor forward
 * with playback time and rescans from the start when the time falls behind the last drawn sync.
 * getCaption turns the cursor or an index into display text, and getCharSet guesses a source's
 * encoding with ICU.
 */
package com.zaldeno.htmlparser;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public abstract class CaptionParser implements ICaptionParser {
	private final static String TAG = "CaptionParser";
	
	/**
	 * Class names in the order they were registered, where a name's position is its class index.
	 * Only this list is accessed under its own lock; mItems and the cursor fields are not.
	 */
	protected ArrayList<String> mClassNames = new ArrayList<String>();
	protected int mCurrentClass = -1;
	protected ArrayList<CaptionItem> mItems = new ArrayList<CaptionItem>();
	/**
	 * Index of the last caption found by getCaptionIndex, or -1 before any is found. setClass and
	 * resetCaption clear it so the next search starts at item 0.
	 */
	protected int mCurrentPos = -1;
	
	/***********************************
	 * 
	 * Class functions
	 * 
	 ***********************************/
	public int getClassCount()
	{
		synchronized(mClassNames) {
			return mClassNames.size();
		}
	}
	public String[] getClasses()
	{
		synchronized(mClassNames) {
			String[] classes = null;
			// An empty list gives null, not an empty array.
			if (mClassNames.size() > 0) {
				classes = new String[mClassNames.size()];
				mClassNames.toArray(classes);
			}
			return classes;
		}
	}
	public int getClassIndex()
	{
		return mCurrentClass;
	}
	public int addClass(String key)
	{
		synchronized(mClassNames) {
			// A duplicate key returns its existing index instead of adding a second entry.
			int nRet = mClassNames.indexOf(key);
			if (nRet < 0) {
				mClassNames.add(key);
				nRet = mClassNames.size() - 1;
			}
			return nRet;
		}
	}
	public int setClass(String key)
	{
		// ALL in any letter case and any key that was never added both end as -1, which the
		// caption methods treat as all classes.
		if (key.compareToIgnoreCase("ALL") == 0) {
			mCurrentClass = -1;
		}
		else {
			synchronized(mClassNames) {
				mCurrentClass = mClassNames.indexOf(key);
				if (mCurrentClass < 0) {
					mCurrentClass = -1;
				}
			}
		}
		mCurrentPos = -1;
		return mCurrentClass;
	}
	/***********************************
	 * 
	 * Caption index functions
	 * 
	 ***********************************/
	public void resetCaption()
	{
		mCurrentPos = -1;
	}
	/**
	 * Written only by the class-specific path of getCaption; getCaptionIndex compares against it
	 * to notice a backward jump.
	 */
	protected long m_lastDrawSync; // Last sync value in draw caption to check seeking.
	public int getCaptionIndex(long nSync)
	{
		int PrevIndex = -1;
		// The search resumes just after the last found caption, so steady playback needs only a
		// short scan; the early break assumes mItems is in ascending sync order.
		int i = (mCurrentPos >= 0) ? mCurrentPos + 1 : 0;
		
		// For the case user uses the seek-bar
		if (m_lastDrawSync > nSync) 
			i = 0;
		
		int count = mItems.size();
		CaptionItem item;
		// Example: with syncs 0, 1000 and 2000, cursor -1 and nSync 1500, indexes 0 and 1 pass,
		// item 2 breaks the loop, and 1 is returned and stored. If the first item scanned is
		// already later than nSync, -1 is returned and the cursor stays.
		for (; i < count; i++) {
			item = mItems.get(i);
			if (item != null && item.mSync > nSync)
				break;
			PrevIndex = i;
		}
		if (PrevIndex >= 0)
			mCurrentPos = PrevIndex;
		
		return PrevIndex;	// If there are no more captions. return last index
	}
	public String getCaption()
	{
		return getCaption(mCurrentPos);
	}
	public String getCaption(int index)
	{
		boolean bFound = false;
		
		if(index >= 0 && index < mItems.size()) 
		{
			CaptionItem item = mItems.get(index);
			long sync = item.mSync;
			// In case of ALL, we must find all caption items with same sync time.
			if (mCurrentClass == -1) {
				ArrayList<Integer> classArray = new ArrayList<Integer>();
				StringBuffer captionbuffer = new StringBuffer(item.mCaption);
				classArray.add(Integer.valueOf(item.mClass));
				// Walks back from index and adds the first caption met for each other class. It
				// stops at an item of the same class whose sync differs, and skips same-class
				// items with an equal sync.
				for (int i = index - 1; i >= 0; i--) {
					CaptionItem previtem = mItems.get(i);
					if (previtem.mClass != item.mClass) {
						if (!classArray.contains(previtem.mClass)) {
							classArray.add(Integer.valueOf(previtem.mClass));
							captionbuffer.append("<br>");
							captionbuffer.append(previtem.mCaption);
						}
					}
					else {
						if (previtem.mSync != sync) {
							break;
						}
					}
				}
				return captionbuffer.toString();
			}
			// When the item belongs to another class, the nearest earlier item of the selected
			// class is shown instead; if there is none, null is returned.
			if(mCurrentClass != item.mClass)
			{
				for(int i = index - 1 ; i >= 0 ; i--)
				{
					item = mItems.get(i);
					if(mCurrentClass == item.mClass)
					{
						bFound = true;
						break;
					}
				}
			}
			else 
			{
				bFound = true;
			}
			if(bFound) {
				m_lastDrawSync = item.mSync;
				return item.mCaption;
			}
		}
		return null;
	}
	/***********************************
	 * 
	 * Find a caption by index functions
	 * 
	 ***********************************/
	public int getIndexOfClassByIndex(int index)
	{
		int newIndex = -1;
		// A negative index gives -1. With a class selected the result is the first item at or
		// after index in that class; with all classes the index is returned unchecked, even past
		// the end.
		if(index >= 0)
		{
			if(mCurrentClass >= 0)
			{
				int maxCount = mItems.size();
				CaptionItem item;
				for(; index < maxCount; index++)
				{
					item = mItems.get(index);
					if(mCurrentClass == item.mClass)
					{
						newIndex = index;
						break;
					}
				}
			}
			else
			{
				newIndex = index;
			}
		}
		return newIndex;
	}
	public int getPrevIndexOfClassByIndex(int index)
	{
		int newIndex = -1;
		
		// Mirror of the forward search: the nearest item at or before index in the selected class.
		// With all classes a negative index passes through unchanged.
		if (index < mItems.size()) {
			if (mCurrentClass >= 0) {
				CaptionItem item;
				for (; index >= 0; index--) {
					item = mItems.get(index);
					if (mCurrentClass == item.mClass) {
						newIndex = index;
						break;
					}
				}
			}
			else {
				newIndex = index;
			}
		}
		return newIndex;
	}
	public CaptionItem getCaptionByIndex(int index)
	{
		if(index >= 0 && index < mItems.size())
			return mItems.get(index);
		return null;
	}
	public int getCount()
	{
		return mItems.size();
	}

	/***********************************
	 * 
	 * Static functions
	 * 
	 ***********************************/
	public static String getCharSet(String file, int bCheckLocale) throws IOException 
	{
		InputStream fis = null;
		// Any path starting with http is opened as a URL and everything else as a local file; a
		// malformed URL is rethrown as a bare IOException.
		if (file.startsWith("http")) {
			try {
				URL url = new URL(file);
				fis = url.openStream();
			} catch (MalformedURLException e) {
				throw new IOException();
			}
		} else
			fis = new FileInputStream(new File(file));
		// ICU's setText(InputStream) needs mark/reset, which BufferedInputStream supplies, and the
		// detector reads its sample before the stream is closed.
		BufferedInputStream imp = new BufferedInputStream(fis);
		CharsetDetector detector = new CharsetDetector();
		try {
			detector.setText(imp);
		} finally {
			imp.close();
		}
		
		CharsetMatch[] matches = detector.detectAll();
		String name;
		if(matches.length > 0)
		{
			// A value of 0 asks for a locale match: each candidate name is searched for the
			// country part of the default locale, or the language when there is no country. For
			// ko_KR, the first name containing KR wins; otherwise the top-ranked match is used.
			if(bCheckLocale == 0)
			{
				String defaultLanguage;
				String[] defaultLang = Locale.getDefault().toString().split("_");
				if(defaultLang.length > 1)
					defaultLanguage = defaultLang[1];
				else
					defaultLanguage = defaultLang[0];
				
				for(int i = 0 ; i < matches.length ; i++)
				{
					if(matches[i].getName().contains(defaultLanguage))
					{
						return matches[i].getName();
					}
				}
			}			
			name = matches[0].getName();
		}
		else
		{
			// Used only when ICU offers no candidate at all.
			name = "EUC-KR";	// Get the default charset. 
		}
		return name;
	}

	/***********************************
	 * 
	 * Interface functions
	 * 
	 ***********************************/
	abstract public int parse(String uri, int bCheckLocale);
}
