package com.norvitra.rtcreator.math;

/**
 * The 4-bit Yamaha ADPCM of MFi and SMAF (the ADPCM of the Yamaha sound chips): each code holds
 * a sign and a 3-bit magnitude m, the prediction moves by (2m + 1) / 8 of the step, and the step is
 * then scaled by 0.9 (m below 4), 1.2, 1.6, 2.0 or 2.4, within 127 to 24576. Two codes a byte, the
 * earlier one in the low nibble. The codec keeps its state from one call to the next, so one object
 * codes one stream.
 */
public class YamahaADPCMCodec implements Codec {
	private static final int MIN_STEP = 127;
	private static final int MAX_STEP = 24576;

	/** Step scale factors in 1/256, by code magnitude */
	private static final int[] STEP_SCALES = {230, 230, 230, 230, 307, 409, 512, 614};

	private int predictor = 0;
	private int step = MIN_STEP;

	/**
	 * @param samples
	 *            16-bit samples
	 * @return the codes, two a byte; an odd last sample is followed by a zero code
	 */
	public byte[] encode(int[] samples) {
		byte[] data = new byte[(samples.length + 1) / 2];
		for (int i = 0; i < samples.length; i++) {
			int difference = samples[i] - predictor;
			int code = 0;
			if (difference < 0) {
				code = 8;
				difference = -difference;
			}
			// the levels are (2m + 1) / 8 of the step, so the boundaries are (m + 1) / 4
			int magnitude = (int) Math.min(7, 4L * difference / step);
			code |= magnitude;
			update(code);
			data[i >> 1] |= (i & 1) == 0 ? code : code << 4;
		}
		return data;
	}

	/**
	 * @param data
	 *            codes, two a byte
	 * @return 16-bit samples, two a byte
	 */
	public int[] decode(byte[] data) {
		int[] samples = new int[data.length * 2];
		for (int i = 0; i < samples.length; i++) {
			int code = (i & 1) == 0 ? data[i >> 1] & 0x0F : (data[i >> 1] >> 4) & 0x0F;
			samples[i] = update(code);
		}
		return samples;
	}

	/**
	 * Moves the prediction and the step by a code.
	 * 
	 * @return the new prediction
	 */
	private int update(int code) {
		int magnitude = code & 7;
		int difference = ((2 * magnitude + 1) * step) >> 3;
		predictor += (code & 8) != 0 ? -difference : difference;
		if (predictor > 32767) {
			predictor = 32767;
		} else if (predictor < -32768) {
			predictor = -32768;
		}
		step = (step * STEP_SCALES[magnitude]) >> 8;
		if (step < MIN_STEP) {
			step = MIN_STEP;
		} else if (step > MAX_STEP) {
			step = MAX_STEP;
		}
		return predictor;
	}
}
