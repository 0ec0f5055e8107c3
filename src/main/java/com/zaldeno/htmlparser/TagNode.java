package com.zaldeno.htmlparser;
import java.util.Hashtable;
public class TagNode extends Node {
	public TagNode(Page page) { }
	public void parse() { }
	public String getTagName() { return ""; }
	public Hashtable<String, String> getAttrs() { return null; }
	public boolean isClosedTag() { return false; }
}
