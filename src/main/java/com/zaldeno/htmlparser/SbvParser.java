/*
 * Reads a caption source made of blocks separated by blank lines, where each block starts with a
 * start,end time line followed by text lines. The encoding comes from a byte-order mark when one
 * is present and from getCharSet otherwise, and the source is then opened a second time for
 * reading. Each block becomes a timed item carrying its text, plus an empty item at its end time
 * when a gap follows. The whole list is sorted once at the end.
 */
package com.zaldeno.htmlparser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

public class SbvParser extends CaptionParser {
	private final static String TAG = "SbvParser";
	
	@Override
	public int parse(String file, int bCheckLocale) {
		InputStream fis = null;
		try {
			BufferedReader br;
			String charSet = null;
			if (file.startsWith("http")) {
				try {
					URL url = new URL(file);
					if (url != null) {
						fis = url.openStream();
					}
				} catch (MalformedURLException e) {
					throw new IOException();
				}
			} 
			else
				fis = new FileInputStream(new File(file));
			if(fis != null) {
				byte[] buffer = new byte[4];
				// Only the first three bytes are sniffed: FF FE selects Java's Unicode charset and
				// EF BB BF selects UTF-8, while shorter sources go to detection.
				int readlength = fis.read(buffer, 0, 3);
				if(readlength >= 3)
				{
					if(buffer[0] == (byte)0xff &&  buffer[1] == (byte)0xfe)
						charSet = "Unicode";	// UTF-16LE
					else if(buffer[0] == (byte)0xef &&  buffer[1] == (byte)0xbb && buffer[2] == (byte)0xbf)
						charSet = "UTF-8";
				}
				fis.close();
			}
			else
				throw new IOException();
				
			if(charSet == null)
				charSet = getCharSet(file, bCheckLocale);
			
			// Cleared so that, if reopening fails, the finally block does not close the first
			// stream again.
			fis = null;
			if (file.startsWith("http")) {
				try {
					URL url = new URL(file);
					if (url != null) {
						fis = url.openStream();
					}
				} catch (MalformedURLException e) {
					throw new IOException();
				}
			} 
			else
				fis = new FileInputStream(new File(file));
			if(fis != null) {
				Reader in = new InputStreamReader(fis, charSet);
	            br = new BufferedReader(in);
			}
			else
				throw new IOException();
			
			long syncstart;
			long syncend;
			CaptionItem item = null;
			CaptionItem itemend = null;
			boolean bCaption = false;
			boolean bEmpty = true;
			StringBuffer sBuf = new StringBuffer();
			// Registers ALL, the only class this parser adds.
			addClass("ALL");
			while(true) {
				String line = br.readLine();
				if(line == null)
					break;
				// Java's UTF-8 reader keeps a BOM, which would spoil the first time line.
				if(line.startsWith("\uFEFF"))
					line = line.substring(1);
				
				// cpt counts the lines handled in this block and stays 0 until a time line parses,
				// so lines before a valid time line are each tried as a time line and dropped.
				int cpt = 0;
				do {
					line = line.trim();
					if (line.length() == 0) 
					{
						// in case of ignoring blank line
					} 
					else {
						if(cpt == 0) {
							String [] tab = line.split(",");
							if(tab.length >= 2) {
								syncstart = getTime( tab[0]);
								if (syncstart >= 0) {
									syncend = getTime(tab[1]);
									if (syncend >= 0) {
										// Example: for blocks at 1000-3000 and 4000-5000, reading
										// the second time line stores the first item, and because
										// 3000 < 4000 an empty item at 3000 closes the gap. A next
										// block starting exactly at 3000 would get no end item.
										if(bCaption)
										{
											// Add caption item
											item.mCaption = sBuf.toString();
											sBuf.setLength(0);
											item.mbEmpty = bEmpty;
											mItems.add(item);

											if(itemend.mSync < syncstart)
											{
												itemend.mCaption = "";
												itemend.mbEmpty = true;
												mItems.add(itemend);
											}
										}
										item = new CaptionItem();
										item.mSync = syncstart;
										itemend = new CaptionItem ();
										itemend.mSync = syncend;
										bCaption = true;
										bEmpty = true;
										cpt++;
									}
								}
							}
						}
						else {
							if(bCaption)
							{
								// A text line longer than one character marks the caption as
								// non-empty, and lines after the first are joined with a space.
								if(line.length() > 1)
									bEmpty = false;
								if(cpt > 1)
									sBuf.append(" ");
								sBuf.append(line);
							}
							cpt++;
						}
					}
					// The block ends only at a truly empty line; a line of spaces continues it and
					// is ignored after trimming.
					line = br.readLine();
				} while(line != null && line.length() > 0);
				
				if(line == null)
					break;
			}			
			br.close();
	
			// Add caption item for sync
			if(bCaption)
			{
				// Add caption item
				item.mCaption = sBuf.toString();
				sBuf.setLength(0);
				item.mbEmpty = bEmpty;
				mItems.add(item);
				// The last block always gets its end item, since no later start follows to compare
				// against.
				itemend.mCaption = "";
				itemend.mbEmpty = true;
				mItems.add(itemend);
			}
			if(mItems.size() > 0)
				Collections.sort(mItems);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			// A read error skips br.close(), so the stream is closed here.
			if (fis != null) try { fis.close(); } catch (IOException e) { }
		}
		// After an IOException or OutOfMemoryError the count covers whatever items were added
		// before the failure.
		return mItems.size();
	}
	private long getTime(String temps) {
		long h = 0;
		long m = 0;
		long s = 0;
		long ms = 0;
		
		try
		{
			// Example: 0:00:01.500 splits into 0, 00 and 01.500, giving 1 s plus 500 ms, so 1500.
			// The fraction is read as a whole number, so .5 gives 5 ms. A field that is not a
			// number returns -1, which makes the caller skip the line.
			String[] t = temps.trim().split(":");
			if(t.length == 0)
				return -1;
			if(t.length >= 1)
				h = Long.parseLong(t[0]);
			if(t.length >= 2)
				m = Long.parseLong(t[1]);
			if(t.length >= 3) {
				String[] ss = t[2].split("\\.");
				if(ss.length >= 1)
					s = Long.parseLong(ss[0]);
				if(ss.length >= 2)
					ms = Long.parseLong(ss[1]);
			}
			ms += s * 1000 + m * 60 * 1000 + h * 60 * 60 * 1000;
		} catch( NumberFormatException e) {
			ms = -1;
		}
		return ms;
	}
}
