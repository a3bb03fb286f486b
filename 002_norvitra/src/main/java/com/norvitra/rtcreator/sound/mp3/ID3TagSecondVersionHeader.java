/*
 * Builds the ten-byte ID3v2 tag header from the "ID3" marker, the version and revision bytes, a
 * flag byte packed from four booleans, and the payload size.
 */
package com.norvitra.rtcreator.sound.mp3;

import com.norvitra.common.io.SynchsafeInteger;

public class ID3TagSecondVersionHeader {
	
	private byte version;
	private byte revisionNumber;
	private boolean[] flags = new boolean[4];
	
	public ID3TagSecondVersionHeader() { }
	
	/**
	 * The array is stored as given and needs at least four entries.
	 */
	public ID3TagSecondVersionHeader(byte version, byte revisionNumber, boolean[] flags) {
		this.version = version;
		this.revisionNumber = revisionNumber;
		this.flags = flags;
	}
	
	public boolean[] getFlags() { return flags; }
	
	/**
	 *	ID3v2/file identifier      "ID3"
		ID3v2 version              $04 00
		ID3v2 flags                %abcd0000
		ID3v2 size                 4 * %0xxxxxxx
	 */
	public byte[] toByteArray(int payloadLength) {
		byte[] data = new byte[10];
		byte[] length;
		
		// Tag
		data[0] = 'I';
		data[1] = 'D';
		data[2] = '3';
		
		// Version
		data[3] = version;
		data[4] = revisionNumber;
		
		// Flags
		data[5] = convertFlagsToByte();
		
		// Size, without the header and the footer
		length = SynchsafeInteger.encode(payloadLength, 4);
		// The four encoded size bytes fill offsets 6 to 9.
		for (int i = 6; i < 10; i++) {
			data[i] = length[i - 6];
		}
		
		return data;
	}
	
	/**
	 * Maps flags[0..3] to bits 7..4 and leaves the low nibble zero, so {true,false,true,false}
	 * gives -128 + 32 = -96, or 0xA0.
	 */
	private byte convertFlagsToByte() {
		byte value = 0;
		byte binaryWeight = 0;
		
		if (flags[0]) {
			// Bit 7 is written as -128 because 128 does not fit in a signed byte.
			value = (byte) -128;
		}
		
		for (int i = 1; i < 4; i++) {
			binaryWeight = (byte) Math.pow(2, 7 - i);
			if (flags[i]) {
				value += binaryWeight;
			}
		}
		
		return value;
	}

}
