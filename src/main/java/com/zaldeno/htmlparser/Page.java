package com.zaldeno.htmlparser;
import java.io.IOException;
public class Page {
	public static final int EOF = -1;
	public Page(String file, int bCheckLocale) throws IOException { }
	public char getNextChar() { return (char) EOF; }
	public int getCursor() { return 0; }
	public void setCursor(int n) { }
	public char getChar(int i) { return (char) EOF; }
}
