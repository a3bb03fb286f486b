/*
 * Builds a folder in the working directory that holds a subfolder, a .MID file and a .doc file,
 * then checks MelodyFilter with its default extensions and again after setFilter replaces them.
 * Folders are accepted both times, and the upper-case MID extension still matches by default.
 */
package com.norvitra.rtcreator;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class MelodyFilterTest extends TestCase {

	public void testAcceptsRingtonesAndFolders() throws IOException {
		File dir = new File("melodyfilter");
		dir.mkdir();
		File sub = new File(dir, "sub");
		sub.mkdir();
		File mid = new File(dir, "tone.MID");
		File doc = new File(dir, "notes.doc");
		mid.createNewFile();
		doc.createNewFile();
		try {
			MelodyFilter filter = new MelodyFilter();
			assertTrue(filter.accept(sub));
			assertTrue(filter.accept(mid));
			assertFalse(filter.accept(doc));

			filter.setFilter(new String[] {"imy", "doc"});
			assertTrue(filter.accept(sub));
			assertFalse(filter.accept(mid));
			assertTrue(filter.accept(doc));
		} finally {
			// Children are deleted before their folder because File.delete fails on a folder that
			// is not empty.
			mid.delete();
			doc.delete();
			sub.delete();
			dir.delete();
		}
	}
}
