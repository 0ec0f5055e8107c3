package com.zaldeno.htmlparser;

import java.util.Hashtable;

/**
 * One tag, from its '<' to its '>': the name as written ("SYNC", "/BODY") and its attributes.
 */
public class TagNode extends Node {
	private Page mPage;
	private String mTagName = "";
	private Hashtable<String, String> mAttrs = new Hashtable<String, String>();

	public TagNode(Page page) {
		mPage = page;
	}

	private static boolean isSpace(char ch) {
		return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
	}

	/**
	 * Reads the tag at the cursor, which stands on its '<', up to and including its '>' (or to the
	 * end of the page). Attribute values may be quoted ("red", 'red') or bare (1000); an attribute
	 * without a value gets "".
	 */
	public void parse() {
		final char eof = (char) Page.EOF;
		mPage.getNextChar(); // '<'
		char ch = mPage.getNextChar();
		StringBuffer name = new StringBuffer();
		// A '/' is part of the name only as its first character ("/BODY"); "<br/>" gives "br".
		while (ch != eof && ch != '>' && !isSpace(ch) && !(ch == '/' && name.length() > 0)) {
			name.append(ch);
			ch = mPage.getNextChar();
		}
		mTagName = name.toString();

		while (ch != eof && ch != '>') {
			if (isSpace(ch) || ch == '/') {
				ch = mPage.getNextChar();
				continue;
			}
			StringBuffer key = new StringBuffer();
			while (ch != eof && ch != '>' && ch != '=' && ch != '/' && !isSpace(ch)) {
				key.append(ch);
				ch = mPage.getNextChar();
			}
			while (isSpace(ch))
				ch = mPage.getNextChar();
			StringBuffer value = new StringBuffer();
			if (ch == '=') {
				ch = mPage.getNextChar();
				while (isSpace(ch))
					ch = mPage.getNextChar();
				if (ch == '"' || ch == '\'') {
					char quote = ch;
					ch = mPage.getNextChar();
					while (ch != eof && ch != quote) {
						value.append(ch);
						ch = mPage.getNextChar();
					}
					if (ch == quote)
						ch = mPage.getNextChar();
				} else {
					while (ch != eof && ch != '>' && !isSpace(ch)) {
						value.append(ch);
						ch = mPage.getNextChar();
					}
				}
			}
			mAttrs.put(key.toString(), value.toString());
		}
	}

	public String getTagName() {
		return mTagName;
	}

	/**
	 * Attribute names as written, mapped to their values without quotes.
	 */
	public Hashtable<String, String> getAttrs() {
		return mAttrs;
	}

	/**
	 * True for a closing tag such as "</BODY>".
	 */
	public boolean isClosedTag() {
		return mTagName.startsWith("/");
	}
}
