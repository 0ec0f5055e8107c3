/*
 * Checks how FolderBrowser lists a temporary folder: which folders and files it keeps, in what
 * order, and the count setFolder returns.
 */
package com.tellevel.soulmoviedictationlite;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String names(FolderBrowser browser) {
		ArrayList<String> names = new ArrayList<String>();
		for (File f : browser.getFiles()) {
			names.add(f.getName());
		}
		return names.toString();
	}

	@Test
	public void hiddenFoldersOnlyWhenAskedAndOnlyFilmsWithCaptions() throws Exception {
		for (String dir : new String[] { "b", "a", ".hidden" }) {
			new File(tmp.getRoot(), dir).mkdir();
		}
		// Only m.mp4 and o.AVI have a caption file beside them; n.mkv has none and p.txt is not a
		// film.
		for (String file : new String[] { "m.mp4", "m.srt", "n.mkv", "o.AVI", "o.SMI", "p.txt" }) {
			new File(tmp.getRoot(), file).createNewFile();
		}
		String root = tmp.getRoot().getAbsolutePath();
		FolderBrowser browser = new FolderBrowser();

		// The default listing is .. first, then folders a to z without .hidden, then captioned
		// films. Upper-case AVI and SMI still match, and the count of 5 includes the .. entry.
		assertEquals(5, browser.setFolder(root));
		assertEquals("[.., a, b, m.mp4, o.AVI]", names(browser));
		// The .. entry lies in the root's parent folder.
		assertEquals(tmp.getRoot().getParent(), browser.getFile(0).getParent());

		// Sort 1 with hidden folders shown reverses both groups and adds .hidden, giving 6
		// entries; .. stays first.
		assertEquals(6, browser.setFolder(root, 1, true));
		assertEquals("[.., b, a, .hidden, o.AVI, m.mp4]", names(browser));
	}
}
