/*
 * Plain JUnit tests of the caption parsers and of the lookup that finds a caption file beside a
 * movie. Each test writes caption text in a chosen encoding to a temporary file. It then parses
 * the file and compares the start times of every parsed item in order. For SAMI files it also
 * checks class handling: all classes by default, or one class after setClass. Caption lookup by
 * play time is checked both forwards and backwards.
 */
package com.zaldeno.htmlparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaptionParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Encodes the text in the given charset, so BOMs and UTF-16 bytes reach the parser as in a
	 * real file.
	 */
	private String write(String name, String text, String charSet) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(charSet));
		out.close();
		return f.getPath();
	}

	/**
	 * The start time of every parsed item, in index order.
	 */
	private long[] syncs(ICaptionParser p) {
		long[] s = new long[p.getCount()];
		for (int i = 0; i < s.length; i++) s[i] = p.getCaptionByIndex(i).mSync;
		return s;
	}

	@Test
	public void samiClassesFontAndSeekBack() throws Exception {
		// UTF-16LE with its BOM; Page must decode it.
		String file = write("a.smi", "\uFEFF<SAMI><HEAD><STYLE TYPE=\"text/css\"><!--\n"
				+ ".ENCC {Name:English;} .KRCC {Name:Korean;}\n--></STYLE></HEAD><BODY>\n"
				+ "<SYNC Start=1000><P Class=ENCC>Hello<br>there\n"
				+ "<SYNC Start=1000><P Class='KRCC'><font color=\"red\">\uc548\ub155</font>!\n"
				+ "<SYNC Start=x><P Class=ENCC>lost\n"
				+ "<SYNC Start=2500><P Class=ENCC>&nbsp;\n</BODY></SAMI>", "UTF-16LE");
		SmiParser p = new SmiParser();
		// The Start=x item is dropped, leaving three items. The classes come back in the order of
		// the STYLE block.
		assertEquals(3, p.parse(file, 1));
		assertArrayEquals(new String[] { "ENCC", "KRCC" }, p.getClasses());
		assertArrayEquals(new long[] { 1000, 1000, 2500 }, syncs(p));
		CaptionItem kr = p.getCaptionByIndex(1);
		assertEquals(1, kr.mClass);
		// The font color name becomes a hex value and the tags are upper-cased; the &nbsp;-only
		// item at 2500 is marked empty.
		assertEquals("<FONT COLOR=\"#ff0000\">\uc548\ub155</FONT>!\n", kr.mCaption);
		assertTrue(p.getCaptionByIndex(2).mbEmpty);

		// With no class chosen (-1) both 1000 ms items join: the KRCC text, then <br>, then the
		// ENCC text with its <br> turned into \r\n.
		assertEquals(-1, p.getClassIndex());
		assertEquals(1, p.getCaptionIndex(1200));
		assertEquals(kr.mCaption + "<br>Hello\r\nthere\n", p.getCaption());

		// Choosing ENCC returns its index 0, and only its lines are returned from then on.
		assertEquals(0, p.setClass("ENCC"));
		assertEquals(1, p.getCaptionIndex(1200));
		assertEquals("Hello\r\nthere\n", p.getCaption());
		assertEquals(2, p.getCaptionIndex(3000));
		assertEquals(" \n", p.getCaption());
		// seek back
		assertEquals(1, p.getCaptionIndex(1100));
		assertEquals("Hello\r\nthere\n", p.getCaption());
		assertEquals(-1, p.setClass("nope"));
	}

	@Test
	public void srtAndSbvTimesAndEndItems() throws Exception {
		String file = write("a.srt", "1\n00:00:01,500 --> 00:00:03,000\n<i>Hi</i> there\nyou\n\n"
				+ "2\n00:00:03,000 --> 00:00:04,000\na\n\n3\n00:00:05,000 --> 00:00:06,000\nBye\n", "UTF-8");
		SrtParser srt = new SrtParser();
		// Without a BOM the charset is detected; that read must close its file too.
		int open = new File("/proc/self/fd").list().length;
		srt.parse(file, 1);
		assertEquals(open, new File("/proc/self/fd").list().length);
		// Each cue adds its start and its end; cue 1's end and cue 2's start share 3000, giving
		// five items. Items 1 and 4 are empty.
		assertArrayEquals(new long[] { 1500, 3000, 4000, 5000, 6000 }, syncs(srt));
		// Italic tags are dropped and the lines of a cue are joined with spaces.
		assertEquals("Hi there you", srt.getCaption(0));
		assertTrue(srt.getCaptionByIndex(1).mbEmpty);
		assertEquals("", srt.getCaption(4));

		SbvParser sbv = new SbvParser();
		sbv.parse(write("a.sbv", "\uFEFF0:00:01.000,0:00:02.000\nLine one\nline two\n\n"
				+ "0:01:02.000,0:01:03.500\nx\n", "UTF-8"), 1);
		// SBV times are H:MM:SS.mmm; 0:01:02.000 becomes 62000 and 0:01:03.500 becomes 63500.
		assertArrayEquals(new long[] { 1000, 2000, 62000, 63500 }, syncs(sbv));
		assertEquals("Line one line two", sbv.getCaption(0));
		assertTrue(sbv.getCaptionByIndex(2).mbEmpty);
	}

	@Test
	public void captionManagerFindsCaptionBesideMovie() throws Exception {
		String movie = write("a.mp4", "", "UTF-8");
		// a.SRT is found for a.mp4 even though the extension case differs.
		String srt = write("a.SRT", "1\n00:00:01,000 --> 00:00:02,000\nHi\n", "UTF-8");
		assertEquals(srt, CaptionManager.getCaptionFile(movie));
		assertTrue(CaptionManager.isCaptionFileExist(movie) > 0);
		ICaptionParser p = CaptionManager.getCaptionParser(movie, 0);
		assertTrue(p instanceof SrtParser);
		// One cue gives two items, its start and its end.
		assertEquals(2, p.getCount());

		String other = write("b.mp4", "", "UTF-8");
		// A movie with no caption gives null, 0 and null from the three lookups.
		assertNull(CaptionManager.getCaptionFile(other));
		assertEquals(0, CaptionManager.isCaptionFileExist(other));
		assertNull(CaptionManager.getCaptionParser(other, 0));
	}
}
