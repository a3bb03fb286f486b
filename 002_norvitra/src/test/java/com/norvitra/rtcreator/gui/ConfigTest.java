/*
 * Checks that Config saves and reloads the conversion options and the current directory in two
 * ways: to the default config.cfg under the user home, and to a chosen options file that is a ZIP
 * holding a config.cfg entry. Before Config reads user.home, class loading swaps that property for
 * a fresh temporary folder. tearDown empties that folder after each test and sets user.home back
 * to the run's value. The first test reads the defaults and writes changes. The second edits a
 * clone of the options, as the options dialog does, and sends them through an options file.
 */
package com.norvitra.rtcreator.gui;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import junit.framework.TestCase;

/**
 * The configuration that the desktop program writes on exit and reads at
 * start, and the options files of "Save options" and "Load options"; under
 * a throwaway user home.
 */
public class ConfigTest extends TestCase {

	/** User home of the run */
	private static final String USER_HOME = System.getProperty("user.home");

	/** User home of the test, set before Config reads it */
	private static final File HOME = makeHome();

	/**
	 * Runs while the class initialises, so it comes before any test calls Config. createTempFile
	 * reserves a unique name; deleting that file and calling mkdirs turns the name into an empty
	 * folder. Headless mode is set here so that no display is needed.
	 */
	private static File makeHome() {
		System.setProperty("java.awt.headless", "true");
		try {
			File home = File.createTempFile("home", "");
			home.delete();
			home.mkdirs();
			home.deleteOnExit();
			System.setProperty("user.home", home.getPath());
			return home;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes everything under the temporary home but keeps the folder itself, so saved files do
	 * not carry over from one test to the next.
	 */
	protected void tearDown() {
		File[] files = HOME.listFiles();
		for (int i = 0; i < files.length; i++) {
			delete(files[i]);
		}
		System.setProperty("user.home", USER_HOME);
	}

	/**
	 * Deletes depth first, because File.delete removes only empty folders. listFiles gives null
	 * for a plain file, which ends the recursion there.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/**
	 * Searches by format name rather than by position, and gives -1 when no NOKIA type exists.
	 */
	private int nokiaIndex(ConversionOptions options) {
		for (int i = 0; i < options.getTypes().length; i++) {
			if (options.getType(i).getFormat().equals("NOKIA")) return i;
		}
		return -1;
	}

	public void testWrittenOnExitAndReadAtStart() throws Exception {
		Config config = Config.getConfig();
		// load(null) reads from the default location. In an empty home this yields the defaults:
		// first start, ZIP target and output format 0 in use.
		config.load(null);
		ConversionOptions options = config.getOptions();
		assertTrue(options.isApplicationStartsFirstTimeFlag());
		assertEquals(ConversionOptions.TARGET_ZIP, options.getTarget());
		assertTrue(options.isOutputFormatUsed(0));

		options.setApplicationStartsFirstTimeFlag(false);
		options.setTarget(ConversionOptions.TARGET_DIRECTORY);
		options.setTargetSameFolder(true);
		options.setOutputPath("/tmp/tones");
		options.setOutputFormatUsed(0, false);
		config.setCurrentDirectory("/tmp/ringtones");
		config.setOptions(options);
		// save(null) writes to the fixed path under the user home, which the next line checks.
		config.save(null);
		assertTrue(new File(HOME, "Application data/Norvitra/Ringtone Creator/config.cfg").isFile());

		// Every changed value must come back on reload. Format 1 was never touched, so it must
		// still be in use.
		config.load(null);
		options = config.getOptions();
		assertFalse(options.isApplicationStartsFirstTimeFlag());
		assertEquals(ConversionOptions.TARGET_DIRECTORY, options.getTarget());
		assertTrue(options.isTargetSameFolder());
		assertEquals("/tmp/tones", options.getOutputPath());
		assertFalse(options.isOutputFormatUsed(0));
		assertTrue(options.isOutputFormatUsed(1));
		assertEquals("/tmp/ringtones", config.getCurrentDirectory());
		assertEquals("en", options.getLocalizer().getCurrentLocale().getLanguage());
	}

	public void testOptionsFile() throws Exception {
		Config config = Config.getConfig();
		config.load(null);
		// the options dialog edits a copy of the options
		ConversionOptions options = (ConversionOptions) config.getOptions().clone();
		RingtoneType nokia = options.getType(nokiaIndex(options));
		((RingtoneType.ValueOption) nokia.getOption(3)).setOptionValue("3");
		// Option 3 takes a value. Turning it on with value 3 puts LOOP-COUNT=3 between the default
		// FIND-CYCLES and option 5's FLOATING-SCALE.
		nokia.getOption(3).turnOn();
		nokia.getOption(5).turnOn();
		assertEquals(" FIND-CYCLES LOOP-COUNT=3 FLOATING-SCALE", nokia.getCurrentOptions());
		options.setArchiveName("tones.zip");
		config.setOptions(options);
		File file = new File(HOME, "options.rco");
		// When given a path, save writes a ZIP with a config.cfg entry there instead of the
		// default file.
		config.save(file.getPath());
		ZipFile zip = new ZipFile(file);
		assertNotNull(zip.getEntry("config.cfg"));
		zip.close();

		// Loading from that path must restore both the archive name and the NOKIA option string.
		config.load(file.getPath());
		options = config.getOptions();
		assertEquals("tones.zip", options.getArchiveName());
		assertEquals(" FIND-CYCLES LOOP-COUNT=3 FLOATING-SCALE",
			options.getType(nokiaIndex(options)).getCurrentOptions());
	}
}
