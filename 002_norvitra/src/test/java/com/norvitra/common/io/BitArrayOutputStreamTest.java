/*
 * JUnit 3 test of how BitArrayOutputStream packs bits, most significant first, into bytes; main
 * runs it with the text runner.
 */
package com.norvitra.common.io;

import java.io.IOException;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class BitArrayOutputStreamTest extends TestCase {
    /**
     * Main method.
     * 
     * @param args array of arguments passed to program. Currently not in use
     */
	public static void main(String[] args) {
		TestRunner.run(BitArrayOutputStreamTest.class);
	}
	/**
	 * Test with one byte and one byte writing.
	 * 
	 */
	public void testToByteArray() throws IOException {
		BitArrayOutputStream bitArrayoutputStream = new BitArrayOutputStream();
		bitArrayoutputStream.writeBits(12, 0, 7);
		byte[] res = bitArrayoutputStream.toByteArray();
		assertEquals(res.length, 1);
		assertEquals(res[0], 12);
		bitArrayoutputStream = new BitArrayOutputStream();
		// The low four bits 0001 fill bit positions 7 to 4, and toByteArray zero-pads the rest,
		// giving 00010000 = 16.
		bitArrayoutputStream.writeBits(1, 4, 7);
		res = bitArrayoutputStream.toByteArray();
		assertEquals(res.length, 1);
		assertEquals(res[0], 16);
		
		bitArrayoutputStream = new BitArrayOutputStream();
		bitArrayoutputStream.writeBits(12, 0, 7);
		bitArrayoutputStream.writeBits(1, 4, 7);
		res = bitArrayoutputStream.toByteArray();
		assertEquals(res.length, 2);
		assertEquals(res[0], 12);
		assertEquals(res[1], 16);
		
		// write(1) adds the eight bits 00000001: the first four complete the second byte as 16,
		// and the last four start a third byte, so three bytes result.
		bitArrayoutputStream = new BitArrayOutputStream();
		bitArrayoutputStream.write(12);
		bitArrayoutputStream.writeBits(1, 4, 7);
		bitArrayoutputStream.write(1);
		res = bitArrayoutputStream.toByteArray();
		assertEquals(res.length, 3);
		assertEquals(res[0], 12);
		assertEquals(res[1], 16);
		assertEquals(res[1], 16);
	}

}
