/*
 * Reads an SRT subtitle file, or an http URL, into CaptionItem entries. The source is opened once
 * to check for a byte-order mark, then reopened with the chosen charset and read line by line.
 * Each block separated by blank lines holds an index line, a "start --> end" timing line and text
 * lines. A block yields a caption item at its start time and an empty item at its end time; the
 * empty item is kept only when it falls before the next block's start, or at end of file.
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

public class SrtParser extends CaptionParser {
	private final static	String	TAG = "SrtParser";

	@Override
	public int parse(String filename, int bCheckLocale) {

		// Reads the BOM (Byte Order Mark) to guess the encoding of the file
		InputStream is = null;
		try {
			String charSet = null;

			try {
				if (filename.startsWith("http")) {
					URL url = new URL(filename);
					if (url != null) {
						is = url.openStream();
					}
				} else {
					is = new FileInputStream(new File(filename));
				}
			} catch (MalformedURLException e) {
				throw new IOException();
			}

			if (is == null) throw new IOException();
			byte[] bomBuffer = new byte[4];
			// Only three bytes are read; if fewer arrive, no mark is taken and getCharSet chooses
			// the charset.
			int readlength = is.read(bomBuffer, 0, 3);
			if (readlength >= 3) {
				if (bomBuffer[0] == (byte) 0xFF && bomBuffer[1] == (byte) 0xFE) {
					charSet = "Unicode";
				} else if (bomBuffer[0] == (byte) 0xEF
						&& bomBuffer[1] == (byte) 0xBB
						&& bomBuffer[2] == (byte) 0xBF) {
					charSet = "UTF-8";
				}
			}
			is.close();

			// If bom is not present in file, than check by language specific character set
			if (charSet == null) {
				charSet = getCharSet(filename, bCheckLocale);
			}

			is = null;
			// The source is opened a second time so the reader starts again from the first byte.
			try {
				if (filename.startsWith("http")) {
					URL url = new URL(filename);
					if (url != null) {
						is = url.openStream();
					}
				} else {
					is = new FileInputStream(new File(filename));
				}
			} catch (MalformedURLException e) {
				throw new IOException();
			}

			if (is == null) throw new IOException();
			InputStreamReader inputReader = new InputStreamReader(is, charSet);
			BufferedReader reader = new BufferedReader(inputReader);

			// SRT file format
			//1
			//00:01:22,490 --> 00:01:26,494
			//Next round...
			//一回戦の相手は

			String line;
			long syncstart;
			long syncend;
			CaptionItem item = null;
			CaptionItem itemend = null;
			boolean bCaption = false;
			boolean bEmpty = true;
			StringBuffer sBuf = new StringBuffer();

			// Every SRT item uses the single class ALL.
			addClass("ALL");

			for (;;) {
				line = reader.readLine();

				// At end of input, the last block is stored along with its end item, with no check
				// against a following start.
				if (line == null) {
					reader.close();
					if (bCaption) {
						item.mCaption = sBuf.toString();
						sBuf.setLength(0);
						item.mbEmpty = bEmpty;
						mItems.add(item);
						itemend.mCaption = "";
						itemend.mbEmpty = true;
						mItems.add(itemend);
					}

					if (mItems.size() > 0) {
						Collections.sort(mItems);
					}

					break;
				}

				// cpt counts a block's non-empty lines: 0 is the skipped index line, 1 expects the
				// timing line, and anything later is text. A timing line that fails to parse
				// leaves cpt at 1, so the next line is also tried as a timing. The block ends at
				// an empty line or end of input.
				for (int cpt=0; ;line = reader.readLine()) {
					if (line == null || line.length() <= 0) break;
					line = line.trim();
					if (line.length() != 0) {
						if (cpt == 0) {
							cpt++;
							continue;
						} else if (cpt == 1) {
							String []tab = line.split("-->");
							syncstart = -1;syncend = -1;
							if (tab.length >= 2 && (syncstart = getTime(tab[0])) >= 0 && (syncend = getTime(tab[1])) >= 0) {
								if (bCaption) {
									item.mCaption = sBuf.toString();
									sBuf.setLength(0);
									item.mbEmpty = bEmpty;
									mItems.add(item);
									// The previous block's end marker is kept only when it comes
									// before this start. If that block ended at 5000 and this one
									// starts at 6000, a blank item at 5000 covers the gap; if this
									// one starts at 5000 or earlier, the marker is dropped.
									if (itemend.mSync < syncstart) {
										itemend.mCaption = "";
										itemend.mbEmpty = true;
										mItems.add(itemend);
									}
								}

								item = new CaptionItem();
								item.mSync = syncstart;

								itemend = new CaptionItem();
								itemend.mSync = syncend;

								bCaption = true;
								bEmpty = true;
								cpt++;
							}
						} else {
							if (bCaption) {
								// Text lines of a block are joined with single spaces; any line
								// whose cleaned text is longer than one character marks the item
								// non-empty.
								String text = eraseTag(line);
								if (text != null && text.length() > 1) bEmpty = false;
								if (sBuf.length() > 0) {
									sBuf.append(" ");
								}
								sBuf.append(text);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			// A read error skips reader.close(), so the stream is closed here.
			if (is != null) try { is.close(); } catch (IOException e) { }
		}

		return mItems.size();
	}

	/**
	 * Turns &nbsp forms into spaces, drops line breaks and trims. It then removes each <...> span
	 * from the left until no complete tag remains, so "<i>Hi</i>" gives "Hi". An unclosed '<' ends
	 * the loop and stays in the text.
	 */
	private String eraseTag(String line) {

		String text = line;
		if (text != null) {
			text = text.replace("&nbsp;", " ");
			text = text.replace("&nbsp", " ");
			text = text.replace("\r\n", " ");
			text = text.replace("\r", ""); 
			text = text.replace("\n", ""); 
			text = text.trim();

			for(;;) {
				int pos1, pos2;

				pos1 = text.indexOf('<');
				if (pos1 >= 0) {
					pos2 = text.indexOf('>', pos1+1);
					if (pos2 >= 0) {
						String front = "";
						String back = "";

						if (pos1 > 0) front = text.substring(0, pos1);
						if (pos2 >= 0) back = text.substring(pos2+1);

						text = front+back;
						if (text.length() <= 0) break;
					}
					else break;
				}
				else break;
			}	
		}

		return text;
	}

	/**
	 * Converts "hh:mm:ss,mmm" to milliseconds: "00:01:22,490" gives 0*3600000 + 1*60000 + 22*1000
	 * + 490 = 82490. Missing trailing fields count as zero, and any non-numeric field makes the
	 * result -1.
	 */
	private long getTime(String temps) {
		long ret = 0;
		long timevalue [] = new long [] {0, 0, 0, 0};
		try
		{
			String [] t = temps.trim().split(":");

			if (t.length == 0) {
				ret = -1;
			} else {
				if (t.length >= 1) timevalue[0] = Long.parseLong(t[0]);
				if (t.length >= 2) timevalue[1] = Long.parseLong(t[1]);
				if (t.length >= 3) {
					String[] ss = t[2].split(",");
					if (ss.length >= 1) timevalue[2] = Long.parseLong(ss[0]);
					if (ss.length >= 2) timevalue[3] = Long.parseLong(ss[1]);
				}

				ret = 1L*timevalue[0]*3600*1000+1L*timevalue[1]*60*1000+1L*timevalue[2]*1000+timevalue[3];
			}
		}
		catch(NumberFormatException e)
		{
			ret = -1;
		}

		return ret;
	}
}
