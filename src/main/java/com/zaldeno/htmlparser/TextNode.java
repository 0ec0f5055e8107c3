package com.zaldeno.htmlparser;

/**
 * Text between tags, read as it stands (line breaks and entities included) up to the next '<'.
 */
public class TextNode extends Node {
	private Page mPage;
	private String mText = "";

	/**
	 * tag is the open tag the text follows when the Lexer passes one; it does not change where the
	 * text ends.
	 */
	public TextNode(Page page, TagNode tag) {
		mPage = page;
	}

	/**
	 * Reads from the cursor up to, not including, the next '<' or the end of the page.
	 */
	public void parse() {
		StringBuffer text = new StringBuffer();
		char ch;
		while ((ch = mPage.getNextChar()) != (char) Page.EOF) {
			if (ch == '<') {
				mPage.setCursor(-1);
				break;
			}
			text.append(ch);
		}
		mText = text.toString();
	}

	public String getParsedText() {
		return mText;
	}
}
