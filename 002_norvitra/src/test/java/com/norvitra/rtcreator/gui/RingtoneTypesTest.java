/*
 * Checks how RingtoneTypes recognises a format from bytes or from a format name, and how it maps a
 * format to an extension. Also checks that the MP3 output type is enabled only while its converter
 * properties are set.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.rtcreator.Ringtone;

import junit.framework.TestCase;

/**
 * The ringtone types that the desktop program offers: the type of a file
 * and the output formats, some of which need an outside codec.
 */
public class RingtoneTypesTest extends TestCase {

	protected void setUp() {
		System.setProperty("java.awt.headless", "true");
	}

	public void testTypeOfFile() throws Exception {
		byte[] rtttl = "Test:d=4,o=5,b=120:c,e,g".getBytes();
		assertEquals("RTTTL", RingtoneTypes.getFormat(rtttl).getFormat());
		// The MIDI bytes come from converting the RTTTL text, so detection is tested on real
		// output. The detected name only has to start with MIDI.
		byte[] midi = Ringtone.openRingtone("RTTTL", rtttl).getRingtoneBytes("MIDI");
		assertTrue(RingtoneTypes.getFormat(midi).getFormat().startsWith("MIDI"));
		assertEquals("NOKIA", RingtoneTypes.getFormat("OTT").getFormat());
		assertEquals("0.mid", RingtoneTypes.getExtension("MIDI 0"));
		try {
			RingtoneTypes.getFormat("not a ringtone".getBytes());
			fail();
		} catch (UnsupportedFormatException e) {
			// expected
		}
	}

	public void testOutputChoices() {
		ConversionOptions options = new ConversionOptions();
		int mp3 = -1;
		for (int i = 0; i < options.getTypes().length; i++) {
			if (options.getType(i).getFormat().equals("MP3")) mp3 = i;
			if (options.getType(i).getFormat().equals("NOKIA")) {
				// the default option is on
				assertEquals(" FIND-CYCLES", options.getType(i).getCurrentOptions());
			}
		}
		// With no rtc.converter.mp3 properties, MP3 is disabled and mp3 is not offered. Setting
		// name and path turns both on for the same objects. The finally block clears the
		// properties so later tests see the default.
		assertFalse(options.getType(mp3).isEnabled());
		assertFalse(RingtoneTypes.getOutputRingtoneExtensions().contains("mp3"));
		System.setProperty("rtc.converter.mp3.name", "lame");
		System.setProperty("rtc.converter.mp3.path", "/usr/bin/lame");
		try {
			assertTrue(options.getType(mp3).isEnabled());
			assertTrue(RingtoneTypes.getOutputRingtoneExtensions().contains("mp3"));
		} finally {
			System.clearProperty("rtc.converter.mp3.name");
			System.clearProperty("rtc.converter.mp3.path");
		}
	}
}
