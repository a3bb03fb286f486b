/*
 * Runs Converter.main as the command line would, on RTTTL text files, a ZIP of inputs and a folder
 * tree created in a temporary directory, then lists and opens the output ZIP. runPrinting captures
 * what the converter prints, so the reports of failed and converted files can be checked.
 */
package com.norvitra.rtcreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.norvitra.common.IOUtils;

import junit.framework.TestCase;

/**
 * Runs the command-line Converter on ringtones made here, as the program does, and looks inside the ZIP
 * it writes.
 */
public class ConverterTest extends TestCase {

	/**
	 * Suffixes of the entries written for each ringtone in the default output mode, info entry
	 * included; the tests expect one entry per suffix plus a single readme.txt.
	 */
	private static final String[] MODE_0_ENTRIES = {".info", ".rtttl", ".sagem.10", ".sagem.21", ".noktxt",
			".motbin", ".imy", ".nokia", ".mid", ".mid0", ".spmidi", ".emy", ".imy10", ".mmf.1", ".mmf.2", ".mmf.3",
			".imy.hex", ".imy10.hex", ".emy.hex", ".wav", ".spf"};

	private File dir;

	protected void setUp() throws IOException {
		dir = File.createTempFile("converter", "");
		dir.delete();
		dir.mkdir();
	}

	protected void tearDown() {
		delete(dir);
	}

	public void testSingleRingtone() throws Exception {
		File in = write("tone.rtttl", "Test:d=4,o=5,b=120:c,e,g");
		File out = new File(dir, "out.zip");
		Converter.main(new String[] {"infile", in.getPath(), "outfile", out.getPath()});

		Vector names = entryNames(out);
		assertEquals(1 + MODE_0_ENTRIES.length, names.size()); // no .amr: no AMR encoder configured
		// readme.txt is the first entry of the archive.
		assertEquals("readme.txt", names.get(0));
		for (int i = 0; i < MODE_0_ENTRIES.length; i++) {
			assertTrue(MODE_0_ENTRIES[i], names.contains("tone" + MODE_0_ENTRIES[i]));
		}
		ZipFile zip = new ZipFile(out);
		try {
			String info = new String(IOUtils.getStreamContents(zip.getInputStream(zip.getEntry("tone.info"))));
			// The info entry reports three notes in track 0 for the melody c, e, g.
			assertTrue(info, info.indexOf("Track 0 notes: 3") > 0);
			// Reopening the rtttl entry checks that the song name and the notes survive
			// conversion.
			Ringtone back = Ringtone.openRingtone(IOUtils.getStreamContents(zip.getInputStream(zip.getEntry("tone.rtttl"))));
			assertEquals("Test", back.getSongName());
			assertEquals(3, back.getTrackNotesCount(0));
		} finally {
			zip.close();
		}
	}

	public void testZipWithBadEntry() throws Exception {
		File in = new File(dir, "tones.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(in));
		addEntry(zos, "one.rtttl", "One:d=4,o=5,b=100:c,d,e");
		// An entry that is not a ringtone is reported and skipped, while the other two, one of
		// them named .txt, are still converted.
		addEntry(zos, "bad.mid", "not a ringtone");
		addEntry(zos, "two.txt", "Two:d=8,o=6,b=140:a,b,p,c");
		zos.close();
		File out = new File(dir, "out.zip");

		String printed = runPrinting(new String[] {"infile", in.getPath(), "outfile", out.getPath()});
		assertTrue(printed, printed.indexOf("The file: bad.mid couldn't be converted") >= 0);
		assertTrue(printed, printed.indexOf("2 ringtones were successfully converted") >= 0);
		Vector names = entryNames(out);
		// Each good entry yields the full suffix set, with one readme.txt for the whole archive.
		assertEquals(1 + 2 * MODE_0_ENTRIES.length, names.size());
		assertTrue(names.contains("one.mid"));
		assertTrue(names.contains("two.mid"));
	}

	public void testFolderTreeWithFilter() throws Exception {
		File sub = new File(dir, "tones/sub");
		sub.mkdirs();
		write("tones/a.rtttl", "A:d=4,o=5,b=120:c,e");
		write("tones/sub/b.txt", "B:d=4,o=5,b=120:d,f");
		write("tones/sub/c.rtttl", "C:d=4,o=5,b=120:e,g");
		File out = new File(dir, "out.zip");

		// filter rtttl keeps only .rtttl files, so b.txt is left out although its content is a
		// valid ringtone.
		String printed = runPrinting(new String[] {"dir", new File(dir, "tones").getPath(), "filter", "rtttl",
				"outfile", out.getPath()});
		assertTrue(printed, printed.indexOf("2 ringtones were successfully converted") >= 0);
		Vector names = entryNames(out);
		// Entry names keep the path relative to the scanned folder, beginning with ./.
		assertTrue(names.contains("./a.info"));
		assertTrue(names.contains("./sub/c.info"));
		assertFalse(names.contains("./sub/b.info"));
	}

	public void testOutputModeOne() throws Exception {
		File in = write("tone.rtttl", "Test:d=4,o=5,b=120:c,e,g");
		File out = new File(dir, "out.zip");
		// The output mode is read from a system property; clearing it in finally gives later tests
		// the default mode.
		System.setProperty("rtc.converter.output", "1");
		try {
			Converter.main(new String[] {"infile", in.getPath(), "outfile", out.getPath()});
		} finally {
			System.clearProperty("rtc.converter.output");
		}
		Vector names = entryNames(out);
		// Mode 1 writes numbered -M01 to -M05 entries instead of the suffix set.
		String[] expected = {"readme.txt", "tone.info", "tone-M01.ota", "tone-M02.txt", "tone-M03.txt",
				"tone-M04.txt", "tone-M05.ems"};
		assertEquals(expected.length, names.size());
		for (int i = 0; i < expected.length; i++) {
			assertTrue(expected[i], names.contains(expected[i]));
		}
		ZipFile zip = new ZipFile(out);
		try {
			String imelody = new String(IOUtils.getStreamContents(zip.getInputStream(zip.getEntry("tone-M05.ems"))));
			assertTrue(imelody, imelody.startsWith("BEGIN:IMELODY"));
		} finally {
			zip.close();
		}
	}

	/**
	 * Redirects System.out during the run and restores it in finally, returning everything
	 * printed.
	 */
	private String runPrinting(String[] args) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush so that text written by println reaches the byte buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			Converter.main(args);
		} finally {
			System.setOut(saved);
		}
		return printed.toString();
	}

	private File write(String name, String content) throws IOException {
		File file = new File(dir, name);
		IOUtils.saveByteArrayContentsToFile(file, content.getBytes());
		return file;
	}

	private static void addEntry(ZipOutputStream zos, String name, String content) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(content.getBytes());
		zos.closeEntry();
	}

	private static Vector entryNames(File zipFile) throws IOException {
		Vector names = new Vector();
		ZipFile zip = new ZipFile(zipFile);
		try {
			for (java.util.Enumeration e = zip.entries(); e.hasMoreElements();) {
				names.add(((ZipEntry) e.nextElement()).getName());
			}
		} finally {
			zip.close();
		}
		return names;
	}

	/**
	 * Deletes depth first, because File.delete removes only an empty directory; listFiles gives
	 * null for a plain file, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
}
