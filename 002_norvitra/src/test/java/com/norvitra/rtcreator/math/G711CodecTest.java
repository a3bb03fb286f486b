/*
 * Checks the mu-law and A-law codecs against fixed code words for six samples, from zero to both
 * 16-bit extremes, and against the levels those codes decode to. A decoded level is only near its
 * input because each code covers a range of samples.
 */
package com.norvitra.rtcreator.math;

import junit.framework.TestCase;

public class G711CodecTest extends TestCase {

	public void testMuLawCodeWords() {
		int[] samples = {0, -1, 1000, -4000, 32767, -32768};
		byte[] codes = {(byte) 0xFF, 0x7E, (byte) 0xCE, 0x2F, (byte) 0x80, 0x00};
		assertCodes(codes, new MuLawCodec().encode(samples));
		int[] levels = {0, -8, 988, -4092, 32124, -32124};
		assertLevels(levels, new MuLawCodec().decode(codes));
	}

	public void testALawCodeWords() {
		int[] samples = {0, -1, 1000, -4000, 32767, -32768};
		byte[] codes = {(byte) 0xD5, 0x55, (byte) 0xFA, 0x1A, (byte) 0xAA, 0x2A};
		assertCodes(codes, new ALawCodec().encode(samples));
		int[] levels = {8, -8, 1008, -4032, 32256, -32256};
		assertLevels(levels, new ALawCodec().decode(codes));
	}

	/**
	 * Compares element by element, with the index in the message, so a failure names the code.
	 */
	private static void assertCodes(byte[] expected, byte[] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals("code " + i, expected[i], actual[i]);
		}
	}

	private static void assertLevels(int[] expected, int[] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals("level " + i, expected[i], actual[i]);
		}
	}
}
