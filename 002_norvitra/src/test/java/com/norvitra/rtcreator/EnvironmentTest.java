/*
 * Checks how Environment reads converter and synthesis settings from system properties and which
 * defaults it returns when they are cleared or set to empty strings. Each block that sets
 * properties clears them again in a finally, so the values cannot leak into later tests in the
 * same JVM.
 */
package com.norvitra.rtcreator;

import junit.framework.TestCase;

public class EnvironmentTest extends TestCase {

	public void testCodecConfigAndDefaults() {
		System.clearProperty("rtc.converter.amr.name");
		System.clearProperty("rtc.converter.amr.path");
		// With both AMR properties cleared, the name is expected to be empty and the path to be
		// "".
		assertEquals(0, Environment.getAMRConverterConfig()[0].length());
		assertEquals("", Environment.getAMRConverterConfig()[1]);
		System.setProperty("rtc.converter.amr.name", "3GPP");
		System.setProperty("rtc.converter.amr.path", "/opt/amr/encoder");
		try {
			assertEquals("3GPP", Environment.getAMRConverterConfig()[0]);
			assertEquals("/opt/amr/encoder", Environment.getAMRConverterConfig()[1]);
		} finally {
			System.clearProperty("rtc.converter.amr.name");
			System.clearProperty("rtc.converter.amr.path");
		}

		// the servlet sets unset parameters as empty strings
		System.setProperty("rtc.synthesis.frequency", "");
		System.setProperty("rtc.dls.bank.path", "");
		try {
			// An empty frequency is expected to fall back to 22050, and an empty bank path to read
			// as null.
			assertEquals(22050, Environment.getSynthesisFrequency());
			assertNull(Environment.getDlsBankPath());
		} finally {
			System.clearProperty("rtc.synthesis.frequency");
			System.clearProperty("rtc.dls.bank.path");
		}
		// This test sets no property for these two, so the expected values are the defaults 0 and
		// false.
		assertEquals(0, Environment.getConverterOutput());
		assertFalse(Environment.isNokiaScaleAlways());
	}
}
