/*
 * Exercises NumericUtils number formats through round trips: variable-length numbers written,
 * measured and read back, hex strings in both directions, and the bit, byte-order, signed-read and
 * array-match helpers.
 */
package com.norvitra.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class NumericUtilsTest extends TestCase {

	public void testVarLength() throws IOException {
		// Values sit at each length boundary: 0x7F is the largest one-byte value, 0x3FFF the
		// largest two-byte one, 0x0FFFFFFF the largest four-byte one. Each byte carries seven
		// bits, with the high bit set on all but the last, so 0x80 becomes 81 00.
		int[] values = {0, 0x7F, 0x80, 0x3FFF, 0x4000, 0x0FFFFFFF};
		byte[][] expected = {{0x00}, {0x7F}, {(byte) 0x81, 0x00}, {(byte) 0xFF, 0x7F},
				{(byte) 0x81, (byte) 0x80, 0x00}, {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x7F}};
		for (int i = 0; i < values.length; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The count returned by the writer, the predicted length and the bytes written must
			// agree, and reading those bytes must give the value back.
			assertEquals(expected[i].length, NumericUtils.writeVarLength(values[i], new DataOutputStream(bytes)));
			assertEquals(expected[i].length, NumericUtils.varLengthBytes(values[i]));
			assertEquals(NumericUtils.getHexFromBytes(expected[i]), NumericUtils.getHexFromBytes(bytes.toByteArray()));
			assertEquals(values[i], NumericUtils.readVarLength(
					new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		}
	}

	public void testHex() {
		byte[] bytes = {0x00, 0x1F, (byte) 0xA0, (byte) 0xFF};
		assertEquals("001FA0FF", NumericUtils.getHexFromBytes(bytes));
		assertEquals("001FA0FF", NumericUtils.getHexFromBytes(NumericUtils.getBytesFromHex("001fa0ff")));
		assertTrue(NumericUtils.isHexString("001fA0"));
		// Every character here is a hex digit, yet three characters are rejected.
		assertFalse(NumericUtils.isHexString("001"));
		assertFalse(NumericUtils.isHexString("BEGIN:"));
	}

	public void testBitsAndBytes() {
		assertEquals("10100101", NumericUtils.getBinary((byte) 0xA5));
		// bits 4 and 3 of 0xFB (the MPEG version of an MP3 frame header)
		assertEquals(3, NumericUtils.getNumber((byte) 0xFB, 4, 2));
		assertEquals(0x12345678, NumericUtils.revertBytes(0x78563412));
		assertEquals((short) 0x0201, NumericUtils.revertBytes((short) 0x0102));
		// Bytes FF FE read from offset 1 as a signed two-byte number give -2.
		assertEquals(-2, NumericUtils.readSigned(new byte[] {0, (byte) 0xFF, (byte) 0xFE}, 1, 2));
		// The pattern is compared from the given offset of the first array, so a first array that
		// ends one byte early fails.
		assertTrue(NumericUtils.arraysMatch("xxMThd".getBytes(), "MThd".getBytes(), 2));
		assertFalse(NumericUtils.arraysMatch("xxMTh".getBytes(), "MThd".getBytes(), 2));
	}
}
