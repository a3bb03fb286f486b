/*
 * Checks the Project item list and the list file written and read by ProjectList. setUp builds a
 * temporary tree: ring/test.rtttl, ring/sub/scale.txt, other/test.txt, and a ring/bad.rtttl that
 * does not parse. tearDown deletes the tree depth first.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.IOUtils;

import java.io.File;

import junit.framework.TestCase;

/**
 * The project of the desktop program: its items and the project list file
 * that the File menu saves and loads.
 */
public class ProjectTest extends TestCase {

	private File dir;

	protected void setUp() throws Exception {
		System.setProperty("java.awt.headless", "true");
		dir = File.createTempFile("project", "");
		dir.delete();
		new File(dir, "ring/sub").mkdirs();
		new File(dir, "other").mkdirs();
		IOUtils.saveByteArrayContentsToFile(new File(dir, "ring/test.rtttl"), "Test:d=4,o=5,b=120:c,e,g".getBytes());
		IOUtils.saveByteArrayContentsToFile(new File(dir, "ring/sub/scale.txt"), "Scale:d=8,o=5,b=140:c,d,e,f".getBytes());
		IOUtils.saveByteArrayContentsToFile(new File(dir, "ring/bad.rtttl"), "not a ringtone".getBytes());
		IOUtils.saveByteArrayContentsToFile(new File(dir, "other/test.txt"), "Other:d=4,o=5,b=100:a,b".getBytes());
	}

	protected void tearDown() {
		delete(dir);
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	public void testItems() {
		Project project = new Project();
		project.addItem(new File(dir, "ring/test.rtttl"));
		project.addItem(new File(dir, "other/test.txt"));
		project.addItem(new File(dir, "ring"));
		project.addItem(new File(dir, "ring/bad.rtttl"));
		// The same file added a second time is ignored, so five calls leave four items.
		project.addItem(new File(dir, "ring/test.rtttl"));
		assertEquals(4, project.getItemCount());
		ConversionItem first = project.getItem(0);
		// Two items named test get the unique names test and test2, in the order they were added.
		assertEquals("test", first.getUniqueName());
		assertEquals("RTTTL/RTX", first.getType());
		assertEquals("Test", first.getTitle());
		// Three quarter notes at 120 bpm last 500 ms each, which gives 1500 ms.
		assertEquals("1500 ms", first.getDisplayDuration());
		assertEquals("test2", project.getItem(1).getUniqueName());
		ConversionItem folder = project.getItem(2);
		assertEquals("DIR", folder.getFormat());
		// test.rtttl, bad.rtttl and sub/scale.txt
		assertEquals(3, folder.getRingtoneCount());
		// A file that does not parse is still added, with format UNKNOWN.
		assertEquals("UNKNOWN", project.getItem(3).getFormat());

		// Index 7 is past the end and is ignored. Removing 0 and 2 leaves other/test.txt and
		// ring/bad.rtttl, so test2 moves to index 0.
		project.deleteItems(new int[] {7, 0, 2});
		assertEquals(2, project.getItemCount());
		assertEquals("test2", project.getItem(0).getUniqueName());
		project.deleteItems(new int[] {0, 1});
		assertTrue(project.isEmpty());
	}

	public void testProjectListFile() throws Exception {
		Project project = new Project();
		project.addItem(new File(dir, "ring"));
		project.addItem(new File(dir, "other/test.txt"));
		File[] files = new File[project.getItemCount()];
		for (int i = 0; i < files.length; i++) {
			files[i] = project.getItem(i).getPath();
		}
		String listName = new File(dir, "list").getPath();
		// saveList appends .rcp to the given name, as the load path below shows.
		ProjectList.saveList(files, listName);
		// Deleting a listed file shows that loading skips entries that no longer exist.
		new File(dir, "other/test.txt").delete();

		File[] loaded = ProjectList.loadList(listName + ".rcp");
		assertEquals(1, loaded.length);
		assertEquals(new File(dir, "ring"), loaded[0]);

		// A file that is not a project list loads as null.
		assertNull(ProjectList.loadList(new File(dir, "ring/test.rtttl").getPath()));
	}
}
