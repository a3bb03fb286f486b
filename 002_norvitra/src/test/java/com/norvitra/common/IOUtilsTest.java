/*
 * Checks IOUtils helpers: Base64 text round-trips bytes including high values and gives null for
 * invalid input, and file names split at the last dot only.
 */
package com.norvitra.common;

import junit.framework.TestCase;

public class IOUtilsTest extends TestCase {

	public void testBase64() {
		byte[] bytes = {0, 1, 2, (byte) 0xFE, (byte) 0xFF};
		String text = IOUtils.byteArrayToBase64(bytes);
		assertEquals("AAEC/v8=", text);
		assertEquals(NumericUtils.getHexFromBytes(bytes), NumericUtils.getHexFromBytes(IOUtils.base64ToByteArray(text)));
		assertNull(IOUtils.base64ToByteArray("not base64!"));
	}

	public void testFileNames() {
		assertEquals("mid", IOUtils.getFileExtension("song.1.mid"));
		assertEquals("song.1", IOUtils.getFileName("song.1.mid"));
		// A name without a dot has an empty extension rather than null.
		assertEquals("", IOUtils.getFileExtension("README"));
	}
}
