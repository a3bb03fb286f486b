package com.norvitra.common.io;

/**
 * Synchsafe integers (ID3v2): 7 bits of the value in each byte, the most
 * significant byte first and the highest bit of each byte always zero.
 */
public class SynchsafeInteger {

	/**
	 * Encodes a value in the given number of bytes.
	 * @param value value to encode
	 * @param length number of bytes
	 * @return synchsafe bytes
	 */
	public static byte[] encode(int value, int length) {
		byte[] result = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			result[i] = (byte) (value & 0x7F);
			value >>>= 7;
		}
		return result;
	}

	/**
	 * Decodes synchsafe bytes.
	 * @param bytes synchsafe bytes, the most significant first
	 * @return value
	 */
	public static int decode(byte[] bytes) {
		int value = 0;
		for (int i = 0; i < bytes.length; i++) {
			value = (value << 7) | (bytes[i] & 0x7F);
		}
		return value;
	}
}
