/*
 * Holds a bit sequence of a given bit length in a byte array, with bit 0 being the most
 * significant bit of byte 0. toString lists the bits as '0' and '1' characters, and the equals
 * overloads compare either through that text or through the bytes. The string constructor packs
 * its characters with BitArrayOutputStream, and BitArrayInputStream builds instances from
 * substrings of its own bit text.
 */
package com.norvitra.common.io;

import com.norvitra.common.NumericUtils;

import java.io.IOException;

/**
 * Class is used to store an array of bits of any length. 
 * It has convinience methods to get, compare internal data.
 * 
 */
public class BitArray {
	private final static int DEFAULT_ARRAY_LENGTH = 8;
	private byte[] array = null;
	private int length = 0;
	
	public BitArray() {
		// One zero byte holding a single bit.
		array = new byte[1];
		length = 1;
	}
	
	/**
	 * @param lengthTmp Length of BitArray in number of bits.
	 */
	public BitArray(int lengthTmp) {
		// For 13 bits roundDivideUpper gives 13/8 + 1 = 2 bytes, and 16 bits give exactly 2.
		array = new byte[roundDivideUpper(lengthTmp, DEFAULT_ARRAY_LENGTH)];
		this.length = lengthTmp;
	}
	
	public BitArray(byte[] array, int length) {
		this.array = array;
		this.length = length;
	}
	
	/**
	 * String in format "0101010101" where "0" - bit 0, "1" - bit 1;
	 *     
	 * @param bits String containing bits
	 */
	public BitArray(String bits) {
		// Any character other than '1' counts as a 0 bit, and toByteArray zero-fills the last
		// partial byte, so "101" becomes the byte 10100000 with length 3.
		length = bits.trim().length();
		bits = bits.trim();
		int l = length;
		BitArrayOutputStream baos = new BitArrayOutputStream();
		try {
			for (int i = 0; i < l; i++) {
				if (bits.charAt(i) == '1') {
					baos.writeBits(1, 0, 0);
				} else {
					baos.writeBits(0, 0, 0);
				}
			}
		} catch (IOException e) {
			
		}
        array = baos.toByteArray();
	}
	
	private int roundDivideUpper(int lengthTmp, int DEFAULT_ARRAY_LENGTH) {
		int length = 0;
		if (DEFAULT_ARRAY_LENGTH == 0) {
			return 0;
		}
		if (lengthTmp%DEFAULT_ARRAY_LENGTH == 0) {
			return lengthTmp/DEFAULT_ARRAY_LENGTH;
		}
		length = lengthTmp/DEFAULT_ARRAY_LENGTH + 1;
		return length;
	}

	public int getLength() {
		return length;
	}
	
	public boolean equals(String s) {
		if (toString().equals(s)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Equal when the bit lengths match and the stored bytes match, padding bits included.
	 */
	public boolean equals(Object o) {
		if (o instanceof BitArray) {
			BitArray anotherArray = ((BitArray) o);
			if (anotherArray.getLength() == getLength()) {
				for (int i = 0; i < getArray().length; i++) {
					if (anotherArray.getArray()[i] != getArray()[i]) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Offset 0 is the most significant bit of b: b = 10100000 with offset 0 and length 3 gives
	 * "101", which is then compared with toString.
	 */
	public boolean equals(byte b, int bitOffset, int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = bitOffset; i < bitOffset + length; i++) {
			sb.append((b >> (7 - i)) & 1);
		}
		return equals(sb.toString());
	}	
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int index = i/8;
			int shift = i%8;
			/*
	         *     7 6 5 4 3 2 1 0
	         *    |0 1 2 3 4 5 6 7| - bit numerations
	         */
			sb.append((array[index] >> (7 - shift)) & 1);
		}
		return sb.toString();
	}

	/**
	 * Holds every bit only when length is at most 8.
	 */
	public byte getByte() {
		return array[0];
	}
	
	/**
	 * @return the array
	 */
	public byte[] getArray() {
		return array;
	}
}
