/*
 * Turns a Page's characters into nodes, one per call to getNextToken, which skips spaces and line
 * breaks and then builds a comment, tag, script body or text node and numbers it. latestTag
 * carries state between calls, so the content after an open script tag is read as one
 * ScriptValueNode.
 */
package com.zaldeno.htmlparser;

import java.io.IOException;

public class Lexer {
	private final static String TAG = "Lexer";

	private Page page = null;
	private int currentIndex = 0;
	private TagNode latestTag;

	public Lexer(Page page) {
		this.page = page;
		this.currentIndex = 0;
	}

	public Lexer(String sourceFile, int bCheckLocale) throws IOException {
		this.page = new Page(sourceFile, bCheckLocale);
		this.currentIndex = 0;
	}

	/**
	 * Returns null once the page reaches EOF; the counter is still advanced on that call.
	 */
	public Node getNextToken() {
		currentIndex++; // starts at index 1
		Node node = null;
		char ch;
		while (true) {
			ch = page.getNextChar();
			if (ch == (char) Page.EOF) {
				break;
			}
			// Checked before anything else, so even a '<' or whitespace right after an open script
			// tag goes to the script node; the tag is then forgotten.
			if (latestTag != null) {
				if (latestTag.getTagName().equalsIgnoreCase("script")) 
				{
					page.setCursor(-1);
					node = new ScriptValueNode(page, latestTag);
					((ScriptValueNode) node).parse();
					latestTag = null;
					node.setIndex(currentIndex);
					break;
				}
			}
			if (ch == '<') {
				int indexTemp = page.getCursor();
				// A '!' at the cursor marks a comment, which leaves latestTag unchanged.
				if (page.getChar(indexTemp) == '!') {
					page.setCursor(-1);
					node = new CommentNode(page);
					((CommentNode) node).parse();
					node.setIndex(currentIndex);
					break;
				} else {
					page.setCursor(-1);
					node = parseTag();
					// Only a tag that is not closed is remembered for the script check above.
					if (!((TagNode) node).isClosedTag()) {
						latestTag = (TagNode) node;
					} else {
						latestTag = null;
					}
					node.setIndex(currentIndex);
					break;
				}
			} else if (ch == ' ' || ch == '\n' || ch == '\r') {
				continue;
			} else {
				page.setCursor(-1);
				if (latestTag != null) {
					if (latestTag.getTagName().equalsIgnoreCase("script")) {
						node = new TextNode(page, latestTag);
					} else {
						node = new TextNode(page, null);
					}
				}
				else {
					node = new TextNode(page, null);
				}
				((TextNode) node).parse();
				node.setIndex(currentIndex);
				break;
			}
		}
		return node;
	}

	private TagNode parseTag() {
		TagNode tagNode = new TagNode(page);
		tagNode.parse();
		return tagNode;
	}
}
