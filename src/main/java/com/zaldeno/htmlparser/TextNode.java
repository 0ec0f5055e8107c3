package com.zaldeno.htmlparser;
public class TextNode extends Node {
	public TextNode(Page page, TagNode tag) { }
	public void parse() { }
	public String getParsedText() { return ""; }
}
