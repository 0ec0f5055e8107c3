package com.zaldeno.htmlparser;

/**
 * A "<!-- ... -->" comment (a SAMI STYLE block holds one), or another "<!...>" markup such as a
 * DOCTYPE. Its text is skipped.
 */
public class CommentNode extends Node {
	private Page mPage;

	public CommentNode(Page page) {
		mPage = page;
	}

	/**
	 * Reads from the '<' at the cursor past the closing "-->", or past the '>' when the markup does
	 * not start with "<!--", or to the end of the page.
	 */
	public void parse() {
		final char eof = (char) Page.EOF;
		int start = mPage.getCursor();
		char ch;
		if (mPage.getChar(start + 2) == '-' && mPage.getChar(start + 3) == '-') {
			mPage.setCursor(4);
			while ((ch = mPage.getNextChar()) != eof) {
				int cursor = mPage.getCursor();
				if (ch == '-' && mPage.getChar(cursor) == '-' && mPage.getChar(cursor + 1) == '>') {
					mPage.setCursor(2);
					break;
				}
			}
		} else {
			while ((ch = mPage.getNextChar()) != eof && ch != '>')
				;
		}
	}
}
