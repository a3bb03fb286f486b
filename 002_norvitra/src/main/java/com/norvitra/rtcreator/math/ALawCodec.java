package com.norvitra.rtcreator.math;

/**
 * ITU-T G.711 A-law: one byte a sample, 13-bit dynamic range.
 */
public class ALawCodec implements Codec {
	/** Even bits are inverted on the line */
	private static final int EVEN_BITS = 0x55;

	public byte[] encode(int[] samples) {
		byte[] codes = new byte[samples.length];
		for (int i = 0; i < samples.length; i++) {
			codes[i] = encodeSample(samples[i]);
		}
		return codes;
	}

	public int[] decode(byte[] data) {
		int[] samples = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			samples[i] = decodeSample(data[i]);
		}
		return samples;
	}

	/**
	 * @param sample
	 *            16-bit signed sample
	 * @return the A-law code word
	 */
	private static byte encodeSample(int sample) {
		int magnitude;
		int mask;
		if (sample >= 0) {
			magnitude = sample >> 3;
			mask = 0x80 | EVEN_BITS;
		} else {
			magnitude = (-sample - 1) >> 3;
			mask = EVEN_BITS;
		}
		if (magnitude > 0xFFF) {
			magnitude = 0xFFF;
		}
		int code;
		if (magnitude < 32) {
			code = magnitude >> 1;
		} else {
			// the segment is the position of the leading one above bit 4
			int segment = 1;
			while ((magnitude >> (segment + 5)) != 0) {
				segment++;
			}
			code = (segment << 4) | ((magnitude >> segment) & 0x0F);
		}
		return (byte) (code ^ mask);
	}

	/**
	 * @param code
	 *            the A-law code word
	 * @return 16-bit signed sample
	 */
	private static int decodeSample(byte code) {
		int a = (code ^ EVEN_BITS) & 0xFF;
		int segment = (a >> 4) & 7;
		int magnitude = ((a & 0x0F) << 4) + 8;
		if (segment > 0) {
			magnitude = (magnitude + 0x100) << (segment - 1);
		}
		return (a & 0x80) != 0 ? magnitude : -magnitude;
	}
}
