/*
 * Turns a SAMI caption file into timed CaptionItem entries in the inherited mItems list. parse
 * pulls tokens from a Lexer one at a time. Each SYNC with a usable START closes the open item and
 * opens a new one, while text and BR tokens build that item's caption in one shared buffer. P sets
 * the item's class, and FONT COLOR tags are kept as HTML, with a stack closing them in order. An
 * item is stored only when the next SYNC or a /BODY or /SAMI tag ends it, and the list is sorted
 * once the Lexer runs dry.
 */
package com.zaldeno.htmlparser;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

public class SmiParser extends CaptionParser {
	
	private static final String		TAG_SAMI_END = "/SAMI";
	private static final String		TAG_BODY_END = "/BODY";
	private static final String		TAG_SYNC = "SYNC";
	private static final String		TAG_P = "P";
	
	private static final String		ATTR_START = "START";
	private static final String		ATTR_CLASS = "CLASS";
	
	private static final String		TAG_N = "\r\n";
	private static final String		TAG_BR = "BR";
	
	private static final String		TAG_I_START = "I";
	private static final String		TAG_I_END = "/I";

	private static final String		TAG_BOLD_START = "B";
	private static final String		TAG_BOLD_END = "/B";

	private static final String		TAG_UNDERLINE_START = "U";
	private static final String		TAG_UNDERLINE_END = "/U";
	
	private static final String		TAG_FONT = "FONT";
	private static final String		ATTR_COLOR = "color";
	
	/**
	 * Maps lower-case color names to "#rrggbb" strings for convertColor. The map is static, so
	 * every instance shares it, and each constructor call puts the same entries again.
	 */
	private static final HashMap<String, String>	sColorConvertMap = new HashMap<String, String>();
	
	
	/**
	 * Keys are lower case because convertColor lowers the name before looking it up.
	 */
	public SmiParser() {
		sColorConvertMap.put("black", "#000000");
		sColorConvertMap.put("darkslategray", "#2f4f4f");
		sColorConvertMap.put("slategray", "#708090");
		sColorConvertMap.put("lightslategray", "#778899");
		sColorConvertMap.put("dimgray", "#696969");
		sColorConvertMap.put("gray", "#808080");
		sColorConvertMap.put("darkgray", "#a9a9a9");
		sColorConvertMap.put("silver", "#c0c0c0");
		sColorConvertMap.put("lightgrey", "#d3d3d3");
		sColorConvertMap.put("gainsboro", "#dcdcdc");
		sColorConvertMap.put("white", "#ffffff");
		sColorConvertMap.put("seashell", "#fff5ee");
		sColorConvertMap.put("snow", "#fffafa");
		sColorConvertMap.put("ghostwhite", "#f8f8ff");
		sColorConvertMap.put("floralwhite", "#fffaf0");
		sColorConvertMap.put("whitesmoke", "#f5f5f5");
		sColorConvertMap.put("aliceblue", "#f0f8ff");
		sColorConvertMap.put("azure", "#f0ffff");
		sColorConvertMap.put("oldlace", "#fdf5e6");
		sColorConvertMap.put("mintcream", "#f5fffa");
		sColorConvertMap.put("papayawhip", "#ffefd5");
		sColorConvertMap.put("peachpuff", "#ffdab9");
		sColorConvertMap.put("linen", "#faf0e6");
		sColorConvertMap.put("palegoldenrod", "#eee8aa");
		sColorConvertMap.put("mistyrose", "#ffe4e1");
		sColorConvertMap.put("moccasin", "#ffe4b5");
		sColorConvertMap.put("navajowhite", "#ffdead");
		sColorConvertMap.put("tan", "#d2b48c");
		sColorConvertMap.put("wheat", "#f5deb3");
		sColorConvertMap.put("lightgoldenrodyellow", "#fafad2");
		sColorConvertMap.put("lightyellow", "#ffffe0");
		sColorConvertMap.put("cornsilk", "#fff8dc");
		sColorConvertMap.put("antiquewhite", "#faebd7");
		sColorConvertMap.put("beige", "#f5f5dc");
		sColorConvertMap.put("lemonchiffon", "#fffacd");
		sColorConvertMap.put("ivory", "#fffff0");
		sColorConvertMap.put("khaki", "#f0e68c");
		sColorConvertMap.put("lavender", "#e6e6fa");
		sColorConvertMap.put("lavenderblush", "#fff0f5");
		sColorConvertMap.put("bisque", "#ffe4c4");
		sColorConvertMap.put("blanchedalmond", "#ffebcd");
		sColorConvertMap.put("burlywood", "#deb887");
		sColorConvertMap.put("peru", "#cd853f");
		sColorConvertMap.put("darkturquoise", "#00ced1");
		sColorConvertMap.put("deepskyblue", "#00bfff");
		sColorConvertMap.put("aquamarine", "#7fffd4");
		sColorConvertMap.put("dodgerblue", "#1e90ff");
		sColorConvertMap.put("cyan", "#00ffff");
		sColorConvertMap.put("honeydew", "#f0fff0");
		sColorConvertMap.put("lightskyblue", "#87cefa");
		sColorConvertMap.put("paleturquoise", "#afeeee");
		sColorConvertMap.put("lightcyan", "#e0ffff");
		sColorConvertMap.put("lightblue", "#add8e6");
		sColorConvertMap.put("lightsteelblue", "#b0c4de");
		sColorConvertMap.put("turquoise", "#40e0d0");
		sColorConvertMap.put("mediumturquoise", "#48d1cc");
		sColorConvertMap.put("aqua", "#00ffff");
		sColorConvertMap.put("mediumslateblue", "#7b68ee");
		sColorConvertMap.put("midnightblue", "#191970");
		sColorConvertMap.put("cornflowerblue", "#6495ed");
		sColorConvertMap.put("mediumblue", "#0000cd");
		sColorConvertMap.put("slateblue", "#6a5acd");
		sColorConvertMap.put("steelblue", "#4682b4");
		sColorConvertMap.put("blue", "#0000ff");
		sColorConvertMap.put("darkslateblue", "#483d8b");
		sColorConvertMap.put("cadetblue", "#5f9ea0");
		sColorConvertMap.put("skyblue", "#87ceeb");
		sColorConvertMap.put("royalblue", "#4169e1");
		sColorConvertMap.put("powderblue", "#b0e0e6");
		sColorConvertMap.put("navy", "#000080");
		sColorConvertMap.put("darkblue", "#00008b");
		sColorConvertMap.put("blueviolet", "#8a2be2");
		sColorConvertMap.put("darkmagenta", "#8b008b");
		sColorConvertMap.put("darkorchid", "#9932cc");
		sColorConvertMap.put("darkviolet", "#9400d3");
		sColorConvertMap.put("magenta", "#ff00ff");
		sColorConvertMap.put("fuchsia", "#ff00ff");
		sColorConvertMap.put("mediumvioletred", "#c71585");
		sColorConvertMap.put("mediumorchid", "#ba55d3");
		sColorConvertMap.put("mediumpurple", "#9370db");
		sColorConvertMap.put("crimson", "#dc143c");
		sColorConvertMap.put("deeppink", "#ff1493");
		sColorConvertMap.put("lightpink", "#ffb6c1");
		sColorConvertMap.put("hotpink", "#ff69b4");
		sColorConvertMap.put("pink", "#ffc0cb");
		sColorConvertMap.put("plum", "#dda0dd");
		sColorConvertMap.put("purple", "#800080");
		sColorConvertMap.put("violet", "#ee82ee");
		sColorConvertMap.put("thistle", "#d8bfd8");
		sColorConvertMap.put("orchid", "#da70d6");
		sColorConvertMap.put("indigo", "#4b0082");
		sColorConvertMap.put("brown", "#a52a2a");
		sColorConvertMap.put("darksalmon", "#e9967a");
		sColorConvertMap.put("lightcoral", "#f08080");
		sColorConvertMap.put("indianred", "#cd5c5c");
		sColorConvertMap.put("lightsalmon", "#ffa07a");
		sColorConvertMap.put("palevioletred", "#db7093");
		sColorConvertMap.put("sandybrown", "#f4a460");
		sColorConvertMap.put("salmon", "#fa8072");
		sColorConvertMap.put("tomato", "#ff6347");
		sColorConvertMap.put("orangered", "#ff4500");
		sColorConvertMap.put("red", "#ff0000");
		sColorConvertMap.put("maroon", "#800000");
		sColorConvertMap.put("darkred", "#8b0000");
		sColorConvertMap.put("firebrick", "#b22222");
		sColorConvertMap.put("chocolate", "#d2691e");
		sColorConvertMap.put("saddlebrown", "#8b4513");
		sColorConvertMap.put("sienna", "#a0522d");
		sColorConvertMap.put("rosybrown", "#bc8f8f");
		sColorConvertMap.put("coral", "#ff7f50");
		sColorConvertMap.put("darkorange", "#ff8c00");
		sColorConvertMap.put("orange", "#ffa500");
		sColorConvertMap.put("darkgoldenrod", "#b8860b");
		sColorConvertMap.put("gold", "#ffd700");
		sColorConvertMap.put("yellow", "#ffff00");
		sColorConvertMap.put("chartreuse", "#7fff00");
		sColorConvertMap.put("lawngreen", "#7cfc00");
		sColorConvertMap.put("lime", "#00ff00");
		sColorConvertMap.put("limegreen", "#32cd32");
		sColorConvertMap.put("springgreen", "#00ff7f");
		sColorConvertMap.put("mediumseagreen", "#3cb371");
		sColorConvertMap.put("greenyellow", "#adff2f");
		sColorConvertMap.put("darkseagreen", "#8fbc8f");
		sColorConvertMap.put("lightgreen", "#90ee90");
		sColorConvertMap.put("palegreen", "#98fb98");
		sColorConvertMap.put("yellowgreen", "#9acd32");
		sColorConvertMap.put("seagreen", "#2e8b57");
		sColorConvertMap.put("mediumspringgreen", "#00fa9a");
		sColorConvertMap.put("lightseagreen", "#20b2aa");
		sColorConvertMap.put("mediumaquamarine", "#66cdaa");
		sColorConvertMap.put("forestgreen", "#228b22");
		sColorConvertMap.put("darkcyan", "#008b8b");
		sColorConvertMap.put("teal", "#008080");
		sColorConvertMap.put("darkgreen", "#006400");
		sColorConvertMap.put("darkolivegreen", "#556b2f");
		sColorConvertMap.put("green", "#008000");
		sColorConvertMap.put("olive", "#808000");
		sColorConvertMap.put("olivedrab", "#6b8e23");
		sColorConvertMap.put("darkkhaki", "#bdb76b");
		sColorConvertMap.put("goldenrod", "#daa520");
	}

	/**
	 * Returns a SYNC tag's START attribute as a number, matching the key without regard to case;
	 * START=1500 gives 1500, which parse stores as the item's sync. With no START, or a value that
	 * is not a whole number, it returns -1. The scan stops at the first START key that has a
	 * value, even if that value fails to parse.
	 */
	private long parseSync(TagNode tNode)
	{
		long nRet = -1;
		Hashtable<String, String> attrs = tNode.getAttrs();
		if (attrs != null) {
			Enumeration<String> keys = attrs.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (key.compareToIgnoreCase(ATTR_START) == 0) {
					String value = attrs.get(key);
					if (value != null) {
						try {
							nRet = Long.parseLong(value);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}

		return nRet;
	}
	
	/**
	 * Passes the value of a P tag's CLASS attribute (key matched in any case) to addClass and
	 * returns what addClass returns, which parse stores as the item's class. With no CLASS
	 * attribute it returns 0. If several keys match in different case, each goes to addClass and
	 * the last one enumerated wins.
	 */
	private int parseClass(TagNode tNode)
	{
		int nRet = 0;
		Hashtable<String, String> attrs = tNode.getAttrs();
		if (attrs != null) {
			Enumeration<String> keys = attrs.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (key.compareToIgnoreCase(ATTR_CLASS) == 0) {
					String value = attrs.get(key);
					nRet = addClass(value);
				}
			}
		}

		return nRet;
	}
	
	/**
	 * Lower-cases the name only for the lookup, so "Red" gives "#ff0000". A name not in the table
	 * is kept as written and gets a '#' prefix unless it already has one: "ff0000" becomes
	 * "#ff0000", while "#123456" is unchanged.
	 */
	private String convertColor(String colorname) {
		String val = sColorConvertMap.get(colorname.toLowerCase());
		if (val != null) {
			colorname = val;
		} else if (!colorname.startsWith("#")) {
			colorname = "#" + colorname;
		}
		return colorname;
	}
	
	/**
	 * Appends an opening FONT tag carrying the converted color to sBuf when the tag has a color
	 * attribute in any case, and returns whether it did. parse pushes this result, so the matching
	 * /FONT writes a closing tag only if an opening one was written.
	 */
	private boolean parseFont(TagNode tNode, StringBuffer sBuf)
	{
		boolean		bFontExist = false;
		Hashtable<String, String> attrs = tNode.getAttrs();
		if (attrs != null) {
			Enumeration<String> keys = attrs.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (key.compareToIgnoreCase(ATTR_COLOR) == 0) {
					String value = attrs.get(key);
					String tag = "<" + TAG_FONT + " " + "COLOR" + "=\"" + convertColor(value) + "\">";
					sBuf.append(tag);
					bFontExist = true;
					break;
				}
			}
		}
		
		return bFontExist;
	}

	/**
	 * Reads tokens until the Lexer returns null and returns the size of mItems. An IOException or
	 * OutOfMemoryError prints its stack trace and skips the ALL default and the sort, but the
	 * items stored so far are still counted. A null path returns the current size without reading.
	 */
	@Override
	public int parse(String filepath, int bCheckLocale)
	{
		if (filepath != null) {
			try {
				// bCaption is true only while a SYNC with a usable START is open; text and tags
				// outside one are ignored. bEmpty records whether that item has seen real text
				// yet.
				boolean bCaption = false;
				boolean bEmpty = true;
				CaptionItem item = null;
				StringBuffer sBuf = new StringBuffer();
				// Holds one entry per FONT tag seen inside a caption, true when that tag wrote an
				// opening FONT. Popping on /FONT keeps opening and closing tags paired even when
				// some FONT tags carry no color.
				Stack<Boolean> fonts = new Stack<Boolean>();
				Lexer lexer = new Lexer(filepath, bCheckLocale);
				Node node = null;
				for(;;)
				{
					node = lexer.getNextToken();
					if (node != null) {
						if (node instanceof TagNode) {
							TagNode tNode = (TagNode) node;
							if (tNode.getTagName().compareToIgnoreCase(TAG_SYNC) == 0) {
								// A new SYNC ends the open item. Any FONT tags still open are
								// closed so the stored caption is balanced, then the buffer is
								// copied into the item and cleared for the next one.
								if (bCaption && item != null) {
									if (item.mSync >= 0) {
										while (!fonts.isEmpty()) if (fonts.pop()) sBuf.append("</" + TAG_FONT + ">");
										item.mCaption = sBuf.toString();
										sBuf.setLength(0);
										item.mbEmpty = bEmpty;
										mItems.add(item);
									}
								}
		
								// An unusable START opens no item: bCaption becomes false, so the text
								// up to the next usable SYNC is dropped.
								long nsync = parseSync(tNode);
								if (nsync >= 0) {
									item = new CaptionItem();
									item.mSync = nsync;
									bCaption = true;
									bEmpty = true;
								} else bCaption = false;
							} else if (tNode.getTagName().compareToIgnoreCase(TAG_P) == 0) {
								if (bCaption && item != null) {
									item.mClass = parseClass(tNode);
								}
							} else if (tNode.getTagName().compareToIgnoreCase(TAG_BR) == 0) {
								if (bCaption && item != null) {
									// A BR becomes a CRLF line break inside the caption text.
									sBuf.append(TAG_N);
								}
							} else if ((tNode.getTagName().compareToIgnoreCase(TAG_I_START) == 0) ||
									   (tNode.getTagName().compareToIgnoreCase(TAG_I_END) == 0) ||
									   (tNode.getTagName().compareToIgnoreCase(TAG_BOLD_START) == 0) ||
									   (tNode.getTagName().compareToIgnoreCase(TAG_BOLD_END) == 0) ||
									   (tNode.getTagName().compareToIgnoreCase(TAG_UNDERLINE_START) == 0) ||
									   (tNode.getTagName().compareToIgnoreCase(TAG_UNDERLINE_END) == 0)) {
								// style tags are left out of the caption text
							} else if (tNode.getTagName().compareToIgnoreCase(TAG_FONT) == 0) {
								// A FONT COLOR is kept as HTML; fonts remembers which FONTs wrote one.
								if (bCaption && item != null) fonts.push(parseFont(tNode, sBuf));
							} else if (tNode.getTagName().compareToIgnoreCase("/" + TAG_FONT) == 0) {
								// A /FONT with nothing on the stack, or one whose FONT wrote no
								// tag, adds nothing.
								if (bCaption && !fonts.isEmpty() && fonts.pop()) sBuf.append("</" + TAG_FONT + ">");
							} else if ((tNode.getTagName().compareToIgnoreCase(TAG_BODY_END) == 0) ||
									   (tNode.getTagName().compareToIgnoreCase(TAG_SAMI_END) == 0)) {
								// The end of BODY or SAMI stores the open item the same way a SYNC
								// does, then turns captioning off so any later text is dropped.
								if (bCaption && item != null) {
									if (item.mSync >= 0) {
										while (!fonts.isEmpty()) if (fonts.pop()) sBuf.append("</" + TAG_FONT + ">");
										item.mCaption = sBuf.toString();
										sBuf.setLength(0);
										item.mbEmpty = bEmpty;
										mItems.add(item);
									}
								}
								bCaption = false;
							}
						} else if (node instanceof TextNode) {
							TextNode txNode = (TextNode) node;
							if (bCaption) {
								String text = txNode.getParsedText();
								// "&nbsp;" must be replaced before "&nbsp", or the ';' would be
								// left in the text.
								text = text.replace("&nbsp;", " ");
								text = text.replace("&nbsp", " ");
								sBuf.append(text);
								// Line breaks are stripped only for the emptiness test; the
								// caption buffer keeps them. Text counts as content only when it
								// is longer than one character after trimming: "&nbsp;" becomes "
								// ", which trims to "", so bEmpty stays true.
								text = text.replace("\r", ""); 
								text = text.replace("\n", ""); 
								if (text.trim().length() > 1) bEmpty = false;
							}
						}
					} else {
						break;
					}
				}
				// Makes sure at least one class exists, named ALL, when no P tag supplied a CLASS.
				if (getClassCount() < 1) {
					addClass("ALL");
				}
				if (mItems.size() > 0) {
					// Sorted with CaptionItem's own ordering.
					Collections.sort(mItems);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		
		return mItems.size();
	}
}
