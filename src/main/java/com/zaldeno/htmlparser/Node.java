package com.zaldeno.htmlparser;

/**
 * A piece of a page as the Lexer splits it. The Lexer numbers its nodes from 1.
 */
public class Node {
	protected int mIndex;

	public void setIndex(int index) {
		mIndex = index;
	}
}
