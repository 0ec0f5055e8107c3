package com.zaldeno.htmlparser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The whole text of a caption file with a read cursor. The file is decoded by its BOM, or else by
 * the charset CaptionParser.getCharSet finds.
 */
public class Page {
	public static final int EOF = -1;

	private String mText;
	private int mCursor = 0;

	/**
	 * file is a path, or a URL when it starts with "http" (as the parsers take it).
	 */
	public Page(String file, int bCheckLocale) throws IOException {
		InputStream is;
		if (file.startsWith("http"))
			is = new URL(file).openStream();
		else
			is = new FileInputStream(new File(file));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			is.close();
		}
		byte[] data = out.toByteArray();

		String charSet = null;
		int bom = 0;
		if (data.length >= 3 && data[0] == (byte) 0xef && data[1] == (byte) 0xbb && data[2] == (byte) 0xbf) {
			charSet = "UTF-8";
			bom = 3;
		} else if (data.length >= 2 && data[0] == (byte) 0xff && data[1] == (byte) 0xfe) {
			charSet = "UTF-16LE";
			bom = 2;
		} else if (data.length >= 2 && data[0] == (byte) 0xfe && data[1] == (byte) 0xff) {
			charSet = "UTF-16BE";
			bom = 2;
		}
		if (charSet == null)
			charSet = CaptionParser.getCharSet(file, bCheckLocale);
		// An unknown charset name throws UnsupportedEncodingException, an IOException.
		mText = new String(data, bom, data.length - bom, charSet);
	}

	/**
	 * Returns the character at the cursor and moves past it, or (char) EOF at the end.
	 */
	public char getNextChar() {
		if (mCursor >= mText.length())
			return (char) EOF;
		return mText.charAt(mCursor++);
	}

	/**
	 * The index of the character getNextChar returns next.
	 */
	public int getCursor() {
		return mCursor;
	}

	/**
	 * Moves the cursor by n characters; -1 steps back over the last character read.
	 */
	public void setCursor(int n) {
		mCursor += n;
	}

	/**
	 * The character at index i, or (char) EOF outside the text.
	 */
	public char getChar(int i) {
		if (i < 0 || i >= mText.length())
			return (char) EOF;
		return mText.charAt(i);
	}
}
