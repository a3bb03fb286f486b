package com.norvitra.rtcreator.math;

/**
 * A sample codec: turns linear samples into the bytes of a compressed format and back.
 */
public interface Codec {
	/**
	 * Encodes samples.
	 * 
	 * @param samples
	 *            16-bit signed linear samples
	 * @return the encoded bytes
	 */
	public byte[] encode(int[] samples);

	/**
	 * Decodes bytes.
	 * 
	 * @param data
	 *            the encoded bytes
	 * @return 16-bit signed linear samples
	 */
	public int[] decode(byte[] data);
}
