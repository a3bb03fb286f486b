package com.norvitra.rtcreator.math;

/**
 * ITU-T G.711 mu-law: one byte a sample, 14-bit dynamic range.
 */
public class MuLawCodec implements Codec {
	/** Bias added to the 14-bit magnitude before the segment is found */
	private static final int BIAS = 33;

	/** Largest 14-bit magnitude that is coded */
	private static final int CLIP = 8159;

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
	 * @return the mu-law code word
	 */
	private static byte encodeSample(int sample) {
		int magnitude = sample >> 2;
		int mask = 0xFF;
		if (magnitude < 0) {
			magnitude = -magnitude;
			mask = 0x7F;
		}
		if (magnitude > CLIP) {
			magnitude = CLIP;
		}
		magnitude += BIAS;
		// the segment is the position of the leading one above bit 5
		int segment = 0;
		while ((magnitude >> (segment + 6)) != 0) {
			segment++;
		}
		int code;
		if (segment > 7) {
			code = 0x7F;
		} else {
			code = (segment << 4) | ((magnitude >> (segment + 1)) & 0x0F);
		}
		return (byte) (code ^ mask);
	}

	/**
	 * @param code
	 *            the mu-law code word
	 * @return 16-bit signed sample
	 */
	private static int decodeSample(byte code) {
		int u = ~code & 0xFF;
		int magnitude = (((u & 0x0F) << 3) + (BIAS << 2)) << ((u >> 4) & 7);
		magnitude -= BIAS << 2;
		return (u & 0x80) != 0 ? -magnitude : magnitude;
	}
}
