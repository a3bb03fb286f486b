/*
 * Runs four conversion strategies directly over the same project and checks where the converted
 * files land. setUp builds a temporary folder with a folder item, ring holding sub/scale.txt, and
 * a single file item, test.rtttl. It turns on only the RTTTL and MIDI output formats and sends
 * output to an out folder. One Inspector serves as both the progress and the error inspector; it
 * records the files that fail to parse and never stops a run. tearDown removes the whole temporary
 * folder.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import junit.framework.TestCase;

/**
 * The four output targets that Project.convert picks, converting the items
 * of a project to RTTTL and MIDI.
 */
public class ConversionStrategiesTest extends TestCase {

	private File dir;
	private Project project;
	private Inspector inspector;

	/**
	 * Takes both kinds of callback from a strategy but keeps only parsing errors, in the order
	 * reported, so a test can check which source file failed.
	 */
	private static class Inspector implements ConversionStrategy.ProgressInspector, ConversionStrategy.ErrorInspector {
		List failed = new ArrayList();
		public void itemProcessed() {}
		public void ringtoneProcessed() {}
		public void ringtoneCreated() {}
		/**
		 * Returning false lets every conversion run to the end.
		 */
		public boolean terminated() { return false; }
		public void preparationErrorOccured(Exception e) {}
		public void conversionErrorOccured(Exception e) {}
		public void parsingErrorOccured(Exception e, File errorRingtone) { failed.add(errorRingtone); }
		public void finalizationErrorOccured(Exception e) {}
	}

	protected void setUp() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The unique temporary name becomes a folder: the file is deleted, and mkdirs then creates
		// it together with ring/sub.
		dir = File.createTempFile("strategies", "");
		dir.delete();
		new File(dir, "ring/sub").mkdirs();
		IOUtils.saveByteArrayContentsToFile(new File(dir, "ring/sub/scale.txt"), "Scale:d=8,o=5,b=140:c,d,e,f".getBytes());
		IOUtils.saveByteArrayContentsToFile(new File(dir, "test.rtttl"), "Test:d=4,o=5,b=120:c,e,g".getBytes());
		project = new Project();
		project.addItem(new File(dir, "ring"));
		project.addItem(new File(dir, "test.rtttl"));
		ConversionOptions options = project.getOptions();
		// Sets the used flag of every type, which also turns off formats that default to on, so
		// the run makes only RTTTL and MIDI output.
		for (int i = 0; i < options.getTypes().length; i++) {
			String format = options.getType(i).getFormat();
			options.setOutputFormatUsed(i, format.equals("RTTTL") || format.equals("MIDI"));
		}
		options.setOutputPath(new File(dir, "out").getPath());
		inspector = new Inspector();
	}

	protected void tearDown() {
		delete(dir);
	}

	/**
	 * Deletes children before their folder, since File.delete removes only empty folders.
	 * listFiles is null for a plain file, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/**
	 * Collects entry names into a set, so the checks do not depend on entry order.
	 */
	private Set entries(File zip) throws Exception {
		Set names = new HashSet();
		ZipFile zipFile = new ZipFile(zip);
		for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
			names.add(((ZipEntry) e.nextElement()).getName());
		}
		zipFile.close();
		return names;
	}

	public void testFolder() throws Exception {
		// A file in the ring folder that is not a ringtone must not stop the other conversions. It
		// is reported exactly once, through parsingErrorOccured.
		IOUtils.saveByteArrayContentsToFile(new File(dir, "ring/bad.rtttl"), "not a ringtone".getBytes());
		new DirectoryConversionStrategy(project.getOptions(), inspector, inspector).convert(project.items);
		// Output mirrors the item paths under out. The folder item's file keeps its source
		// extension in the name, as scale_txt, while the single item becomes test.txt and
		// test.mid.
		assertTrue(new File(dir, "out/ring/sub/scale_txt.txt").isFile());
		assertTrue(new File(dir, "out/ring/sub/scale_txt.mid").isFile());
		assertTrue(new String(IOUtils.getFileContents(new File(dir, "out/test.txt"))).startsWith("Test:"));
		assertEquals("MThd", new String(IOUtils.getFileContents(new File(dir, "out/test.mid")), 0, 4));
		assertEquals(1, inspector.failed.size());
		assertEquals(new File(dir, "ring/bad.rtttl"), inspector.failed.get(0));
	}

	public void testSameFolder() {
		// Writes each output next to its source, here as plain scale.mid, and creates no out
		// folder.
		new SameDirectoryConversionStrategy(project.getOptions(), inspector, inspector).convert(project.items);
		assertTrue(new File(dir, "ring/sub/scale.mid").isFile());
		assertTrue(new File(dir, "test.mid").isFile());
		assertTrue(new File(dir, "test.txt").isFile());
		assertFalse(new File(dir, "out").exists());
	}

	public void testZip() throws Exception {
		// The archive name names one ZIP under out. It holds both items' outputs, four entries in
		// all, with folder paths kept in the entry names.
		project.getOptions().setArchiveName("tones.zip");
		new ZipConversionStrategy(project.getOptions(), inspector, inspector).convert(project.items);
		Set names = entries(new File(dir, "out/tones.zip"));
		assertEquals(4, names.size());
		assertTrue(names.contains("ring/sub/scale_txt.mid"));
		assertTrue(names.contains("ring/sub/scale_txt.txt"));
		assertTrue(names.contains("test.mid"));
		assertTrue(names.contains("test.txt"));
	}

	public void testSameFolderZip() throws Exception {
		// Writes one converted.zip in each source folder. Each holds that folder's two outputs,
		// with entry names that carry no folder path.
		new SameDirectoryZipConversionStrategy(project.getOptions(), inspector, inspector).convert(project.items);
		Set names = entries(new File(dir, "ring/sub/converted.zip"));
		assertEquals(2, names.size());
		assertTrue(names.contains("scale_txt.mid"));
		names = entries(new File(dir, "converted.zip"));
		assertEquals(2, names.size());
		assertTrue(names.contains("test.txt"));
	}
}
