/*
 * Reads little-endian numbers and strings from a byte array at absolute offsets, without keeping a
 * read position; out-of-range offsets surface as ArrayIndexOutOfBoundsException.
 */
package com.norvitra.common.io;

public class LittleEndianInputArray {
	
	byte[] data;

	public LittleEndianInputArray(byte[] data) {
		this.data = data;
	}

	public byte readByte(int offset) throws ArrayIndexOutOfBoundsException {
		return data[offset];
	}

	public short readShort(int offset) throws ArrayIndexOutOfBoundsException {
		// The byte at offset is the low half: bytes 34 12 give 0x1234.
		return (short) ((data[offset] & 0xff) + ((data[offset + 1] << 8) & 0xffff));

	}

	public int readUnsignedShort(int offset) throws ArrayIndexOutOfBoundsException {
		return (data[offset] & 0xff) + ((data[offset + 1] << 8) & 0xffff);
	}

	/**
	 * Masking the low short keeps its sign out of the sum: bytes FF FF 00 00 give 65535, not -1.
	 */
	public int readInt(int offset) throws ArrayIndexOutOfBoundsException {
		return ((readShort(offset) & 0xffff) + (readShort((offset + 2)) << 16));
	}

	public String readString(int offset, int length)
		throws ArrayIndexOutOfBoundsException {
		return new String(data, offset, length);
	}
	
}
