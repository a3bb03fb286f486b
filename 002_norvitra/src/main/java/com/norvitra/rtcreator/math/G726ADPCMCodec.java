package com.norvitra.rtcreator.math;

/**
 * ITU-T G.726 ADPCM at 16, 24, 32 and 40 kbit/s (2, 3, 4 and 5 bits a sample; 32 kbit/s is the
 * former G.721, 24 and 40 kbit/s the former G.723), for 16-bit linear samples. The arithmetic
 * follows the fixed point description of the recommendation, so streams interwork with other
 * G.726 coders. The codec keeps its state from one call to the next, so one object codes one
 * stream. The codes are packed into bytes from the least significant bit up (the first sample
 * in the low bits), as in AU and WAVE files; the last byte is padded with zero bits.
 */
public class G726ADPCMCodec implements Codec {
	/** Quantizer decision levels (log2 of |d| less y, in 1/128), by rate */
	private static final int[][] DECISION_LEVELS = {
		{261},
		{8, 218, 331},
		{-124, 80, 178, 246, 300, 349, 400},
		{-122, -16, 68, 139, 198, 250, 298, 339, 378, 413, 445, 475, 502, 528, 553}};

	/** Inverse quantizer output levels (log2 of |dq| less y, in 1/128), by magnitude */
	private static final int[][] RECONSTRUCTION_LEVELS = {
		{116, 365},
		{-2048, 135, 273, 373},
		{-2048, 4, 135, 213, 273, 323, 373, 425},
		{-2048, -66, 28, 104, 169, 224, 274, 318, 358, 395, 429, 459, 488, 514, 539, 566}};

	/** Scale factor multipliers W(I), in 1/16, by magnitude */
	private static final int[][] SCALE_MULTIPLIERS = {
		{-22, 439},
		{-4, 30, 137, 582},
		{-12, 18, 41, 64, 112, 198, 355, 1122},
		{14, 14, 24, 39, 40, 41, 58, 100, 141, 179, 219, 280, 358, 440, 529, 696}};

	/** Rate of change values F(I) of the speed control, by magnitude */
	private static final int[][] RATES_OF_CHANGE = {
		{0, 7},
		{0, 1, 2, 7},
		{0, 0, 0, 1, 1, 1, 3, 7},
		{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 6}};

	private int bitsPerSample;

	/** Short time (YU) and long time (YL, 6 more fraction bits) scale factors */
	private int yu = 544;
	private int yl = 34816;

	/** Short and long term averages of F(I), and the speed control parameter */
	private int dms = 0;
	private int dml = 0;
	private int ap = 0;

	/** Pole (a1, a2) and zero (b1..b6) predictor coefficients, 14 fraction bits */
	private int[] a = new int[2];
	private int[] b = new int[6];

	/** Last two reconstructed signals and last six quantized differences, in 11-bit floating point */
	private int[] sr = {32, 32};
	private int[] dq = {32, 32, 32, 32, 32, 32};

	/** Signs of the last two dq + sez */
	private int[] pk = new int[2];

	/** Tone detected */
	private int td = 0;

	/** Values of the sample in progress */
	private int y;
	private int se;
	private int sez;

	/**
	 * @param bitsPerSample
	 *            2, 3, 4 or 5 (16, 24, 32 or 40 kbit/s at 8000 Hz)
	 */
	public G726ADPCMCodec(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public byte[] encode(int[] samples) {
		byte[] data = new byte[(samples.length * bitsPerSample + 7) / 8];
		int bitPosition = 0;
		for (int i = 0; i < samples.length; i++) {
			int code = encodeSample(samples[i]);
			for (int bit = 0; bit < bitsPerSample; bit++, bitPosition++) {
				if ((code & (1 << bit)) != 0) {
					data[bitPosition >> 3] |= 1 << (bitPosition & 7);
				}
			}
		}
		return data;
	}

	public int[] decode(byte[] data) {
		int[] samples = new int[data.length * 8 / bitsPerSample];
		int bitPosition = 0;
		for (int i = 0; i < samples.length; i++) {
			int code = 0;
			for (int bit = 0; bit < bitsPerSample; bit++, bitPosition++) {
				if ((data[bitPosition >> 3] & (1 << (bitPosition & 7))) != 0) {
					code |= 1 << bit;
				}
			}
			samples[i] = decodeSample(code);
		}
		return samples;
	}

	private int encodeSample(int sample) {
		predict();
		// 14-bit dynamic range
		int d = (sample >> 2) - se;
		int code = quantize(d);
		update(code);
		return code;
	}

	private int decodeSample(int code) {
		predict();
		int sr = update(code);
		int sample = sr << 2;
		if (sample > 32767) {
			sample = 32767;
		} else if (sample < -32768) {
			sample = -32768;
		}
		return sample;
	}

	/**
	 * Works out the scale factor y and the signal estimates se and sez of the next sample.
	 */
	private void predict() {
		// LIMA, MIX
		int al = ap >= 256 ? 64 : ap >> 2;
		int ylShort = yl >> 6;
		int dif = yu - ylShort;
		int product = (Math.abs(dif) * al) >> 6;
		y = ylShort + (dif < 0 ? -product : product);
		// FMULT, ACCUM
		int sezi = 0;
		for (int i = 0; i < 6; i++) {
			sezi += multiply(b[i], dq[i]);
		}
		// 16-bit two's complement sums
		sezi = (short) sezi;
		int sei = (short) (sezi + multiply(a[1], sr[1]) + multiply(a[0], sr[0]));
		sez = sezi >> 1;
		se = sei >> 1;
	}

	/**
	 * Quantizes the difference signal (LOG, SUBTB, QUAN).
	 * 
	 * @return the code word
	 */
	private int quantize(int d) {
		int magnitude = Math.abs(d) & 0x7FFF;
		int exponent = bitLength(magnitude >> 1);
		int mantissa = ((magnitude << 7) >> exponent) & 0x7F;
		int dln = (exponent << 7) + mantissa - (y >> 2);
		int[] levels = DECISION_LEVELS[bitsPerSample - 2];
		int i = 0;
		while (i < levels.length && dln >= levels[i]) {
			i++;
		}
		int allOnes = (1 << bitsPerSample) - 1;
		if (d < 0) {
			return allOnes - i;
		}
		// with a zero level (3 bits and more) the positive zero is sent as the negative one
		if (i == 0 && bitsPerSample > 2) {
			return allOnes;
		}
		return i;
	}

	/**
	 * Reconstructs the quantized difference of a code word and brings the state up to date.
	 * 
	 * @return the reconstructed signal, 16-bit two's complement
	 */
	private int update(int code) {
		int sign = code >> (bitsPerSample - 1);
		int index = sign != 0 ? (1 << bitsPerSample) - 1 - code : code;
		int rate = bitsPerSample - 2;

		// RECONST, ADDA, ANTILOG
		int dql = RECONSTRUCTION_LEVELS[rate][index] + (y >> 2);
		int dqMagnitude = 0;
		if (dql >= 0) {
			int dex = (dql >> 7) & 15;
			int dqt = 128 + (dql & 127);
			dqMagnitude = (dqt << 7) >> (14 - dex);
		}
		int dqValue = sign != 0 ? -dqMagnitude : dqMagnitude;

		// ADDB, ADDC
		int srValue = (short) (se + dqValue);
		int dqsez = (short) (dqValue + sez);
		int pk0 = dqsez < 0 ? 1 : 0;
		boolean sigpk = dqsez == 0;

		// TRANS, with the old tone detector and long time scale factor
		int ylInteger = yl >> 15;
		int ylFraction = (yl >> 10) & 31;
		int threshold = ylInteger > 9 ? 31 << 10 : (32 + ylFraction) << ylInteger;
		threshold = (threshold + (threshold >> 1)) >> 1;
		boolean transition = td == 1 && dqMagnitude > threshold;

		// FUNCTW, FILTD, LIMB, FILTE
		yu = y + (((SCALE_MULTIPLIERS[rate][index] << 5) - y) >> 5);
		if (yu < 544) {
			yu = 544;
		} else if (yu > 5120) {
			yu = 5120;
		}
		yl += yu + ((-yl) >> 6);

		// UPA2, LIMC, UPA1, LIMD, UPB, TRIGB
		int a2p = 0;
		if (transition) {
			a[0] = 0;
			a[1] = 0;
			for (int i = 0; i < 6; i++) {
				b[i] = 0;
			}
		} else {
			a2p = a[1] - (a[1] >> 7);
			int a1p = a[0] - (a[0] >> 8);
			if (!sigpk) {
				int fa1 = 4 * Math.max(-8191, Math.min(8191, a[0]));
				int fa = (pk0 ^ pk[0]) != 0 ? fa1 : -fa1;
				int uga2a = (pk0 ^ pk[1]) != 0 ? -16384 : 16384;
				a2p += (uga2a + fa) >> 7;
				a1p += (pk0 ^ pk[0]) != 0 ? -192 : 192;
			}
			a2p = Math.max(-12288, Math.min(12288, a2p));
			int a1Limit = 15360 - a2p;
			a[0] = Math.max(-a1Limit, Math.min(a1Limit, a1p));
			a[1] = a2p;
			int leak = bitsPerSample == 5 ? 9 : 8;
			for (int i = 0; i < 6; i++) {
				b[i] -= b[i] >> leak;
				if (dqMagnitude != 0) {
					b[i] += (sign ^ (dq[i] >> 10)) != 0 ? -128 : 128;
				}
			}
		}

		// FLOATA, FLOATB, delays
		for (int i = 5; i > 0; i--) {
			dq[i] = dq[i - 1];
		}
		dq[0] = toFloat(sign, dqMagnitude);
		sr[1] = sr[0];
		sr[0] = srValue < 0 ? toFloat(1, -srValue & 0x7FFF) : toFloat(0, srValue);
		pk[1] = pk[0];
		pk[0] = pk0;

		// TONE, TRIGB
		td = !transition && a2p < -11776 ? 1 : 0;

		// FUNCTF, FILTA, FILTB, SUBTC, FILTC, TRIGA
		int f = RATES_OF_CHANGE[rate][index];
		dms += ((f << 9) - dms) >> 5;
		dml += ((f << 11) - dml) >> 7;
		if (transition) {
			ap = 256;
		} else {
			boolean fast = y < 1536 || td == 1 || Math.abs((dms << 2) - dml) >= (dml >> 3);
			ap += ((fast ? 512 : 0) - ap) >> 4;
		}
		return srValue;
	}

	/**
	 * @return sign (bit 10), exponent (bits 6-9) and 6-bit mantissa of a 15-bit magnitude
	 */
	private static int toFloat(int sign, int magnitude) {
		int exponent = bitLength(magnitude);
		int mantissa = magnitude == 0 ? 32 : (magnitude << 6) >> exponent;
		return (sign << 10) | (exponent << 6) | mantissa;
	}

	/**
	 * FMULT: multiplies a predictor coefficient by a floating point signal value.
	 */
	private static int multiply(int coefficient, int value) {
		int magnitude = coefficient < 0 ? -(coefficient >> 2) & 0x1FFF : coefficient >> 2;
		int exponent = bitLength(magnitude);
		int mantissa = magnitude == 0 ? 32 : (magnitude << 6) >> exponent;
		int productExponent = exponent + ((value >> 6) & 15);
		int productMantissa = (mantissa * (value & 63) + 48) >> 4;
		int product;
		if (productExponent > 26) {
			product = ((productMantissa << 7) << (productExponent - 26)) & 0x7FFF;
		} else {
			product = (productMantissa << 7) >> (26 - productExponent);
		}
		int sign = (coefficient < 0 ? 1 : 0) ^ (value >> 10);
		return sign != 0 ? -product : product;
	}

	/**
	 * @return the number of bits of a non-negative value (0 for 0)
	 */
	private static int bitLength(int value) {
		return 32 - Integer.numberOfLeadingZeros(value);
	}
}
