package com.norvitra.common.io;

import com.norvitra.common.NumericUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is InputStream class with the additional ability of reading bits. 
 * 
 * 
 */
public class BitArrayInputStream extends InputStream {
	private byte[] data = null;
	private int index = 0;
	private int bitOffset = 0;
	/**
	 * read(int, int) takes substrings of this string by bit position.
	 */
	String bits = "";
	
	public BitArrayInputStream() {
		data = new byte[0];
	}
	
	public BitArrayInputStream(byte[] data) {
		// The array is stored as given, not copied.
		this.data = data;
		/* convert data to string of bits */
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.data.length; i++) {
			sb.append(NumericUtils.getBinary(this.data[i]));
		}
		bits = sb.toString();
	}
	
	/**
	 * read() and skip() work on whole bytes at index and ignore bitOffset.
	 */
	public int read() throws IOException {
		if (data == null) {
			return -1;
		}
		if (data.length <= index) {
			return -1; 
		}
		// Masked to 0..255 so a 0xFF byte is not mistaken for end of stream.
		return data[index++] & 0xFF;
	}

	public int available() throws IOException {
		if (data == null) {
			return -1;
		}
		if (data.length <= index) {
			return 0; 
		}
		return data.length - index;
	}
	
	/**
	 * @param startBit starting bit offset
	 * @param length length of bits subassray to read in bits
	 * @return returns array of bits of specified in parameters class <code>length</code>
	 * starting from specified bit offset <code>startBit</code> in the input stream, 
	 * null if there are no any bits.
	 */
	public BitArray read(int startBit, int length) {
		BitArray ba = null;
		
		if (startBit < 0) {
			return null;
		}
		if (startBit + length > data.length*8) {
			return null;
		}
		String substring = bits.substring(startBit, startBit + length);		
		ba = new BitArray(substring);
		return ba;
	}
	
	/**
	 * Shows all data, including bytes already read.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length*8; i++) {
			int index = i/8;
			int shift = i%8;
			/*
	         *     7 6 5 4 3 2 1 0
	         *    |0 1 2 3 4 5 6 7| - bit numerations
	         */
			sb.append((data[index] >> (7 - shift)) & 1);
		}
		return sb.toString();
	}
	/**
	 * @param sz count of bits to read from stream
	 */
	public int readBits(int sz) {
		// Bits left equal the remaining bytes times 8, minus those already taken from the current
		// byte.
		if (data == null || sz > (data.length - index)*8 - bitOffset) {
			return -1;
		}
		int result = 0;
		for (int i = 0; i < sz; i++) {
			int bi = (i + bitOffset)/8;
			int bitIndex = (i + bitOffset)%8; 
			result = (result << 1) | (data[index + bi] >> (7 - bitIndex)) & 1;
		}
		// Moves past whole bytes consumed and keeps the remainder as the new bit offset.
		index += (bitOffset + sz)/8;
		bitOffset = (bitOffset + sz)%8; 
		return result;
	}
	
	/**
	 * Skip bytes 
	 * @throws IOException 
	 */
	public long skip(long n) throws IOException {
		long skip = 0;
		// Stops at the end, e.g. with 10 bytes and index 8, skip(5) returns 2.
		if (index + n < data.length) {
			skip = n;
			index += n;
		} else {
			skip = data.length - index;
			index = data.length;
		}
		return skip;				
	}

	/**
	 * Counts all data, not just the bits still unread.
	 */
	public int getDataLengthInBits() {
		return data.length * 8;
	}
}
