package com.zaldeno.htmlparser;

/**
 * The body of a script tag: everything up to the tag's closing tag, which is left for the next
 * token.
 */
public class ScriptValueNode extends Node {
	private Page mPage;
	private TagNode mTag;

	public ScriptValueNode(Page page, TagNode tag) {
		mPage = page;
		mTag = tag;
	}

	/**
	 * Skips from the cursor to the closing tag of the open tag ("</script", any case) or to the end
	 * of the page.
	 */
	public void parse() {
		String end = "</" + mTag.getTagName();
		char ch;
		while ((ch = mPage.getNextChar()) != (char) Page.EOF) {
			if (ch == '<') {
				int start = mPage.getCursor() - 1;
				int i = 1;
				while (i < end.length()
						&& Character.toLowerCase(mPage.getChar(start + i)) == Character.toLowerCase(end.charAt(i)))
					i++;
				if (i == end.length()) {
					mPage.setCursor(-1);
					break;
				}
			}
		}
	}
}
