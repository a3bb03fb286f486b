package com.norvitra.rtcreator.math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One block of 4-bit mono IMA (DVI) ADPCM as the WAVE format (format tag 17) stores it: a header
 * of the first sample (16-bit little-endian), the step index and a zero byte, then two samples a
 * byte, the earlier one in the low nibble. A block of n bytes holds (n - 4) * 2 + 1 samples.
 */
public class IMABlock {
	private static final int HEADER_SIZE = 4;

	/** Changes of the step index by code magnitude */
	private static final int[] INDEX_CHANGES = {-1, -1, -1, -1, 2, 4, 6, 8};

	/** Quantizer step sizes by step index */
	private static final int[] STEPS = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
		73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
		449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
		9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
		32767};

	/** The first sample of the block */
	private int firstSample;

	/** The step index at the start of the block */
	private int stepIndex;

	/** The 4-bit codes of the samples after the first */
	private int[] codes = new int[0];

	/**
	 * Reads a block.
	 * 
	 * @param dataInputStream
	 * @param blockAlign
	 *            size of the block in bytes
	 * @throws IOException
	 */
	public void read(DataInputStream dataInputStream, int blockAlign) throws IOException {
		int low = dataInputStream.readUnsignedByte();
		firstSample = (short) (low | (dataInputStream.readUnsignedByte() << 8));
		stepIndex = dataInputStream.readUnsignedByte();
		if (stepIndex > 88) {
			stepIndex = 88;
		}
		dataInputStream.readUnsignedByte();
		byte[] data = new byte[blockAlign - HEADER_SIZE];
		dataInputStream.readFully(data);
		codes = new int[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			codes[2 * i] = data[i] & 0x0F;
			codes[2 * i + 1] = (data[i] >> 4) & 0x0F;
		}
	}

	/**
	 * Writes the block.
	 * 
	 * @param dataOutputStream
	 * @throws IOException
	 */
	public void write(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeByte(firstSample & 0xFF);
		dataOutputStream.writeByte((firstSample >> 8) & 0xFF);
		dataOutputStream.writeByte(stepIndex);
		dataOutputStream.writeByte(0);
		for (int i = 0; i < codes.length; i += 2) {
			int high = i + 1 < codes.length ? codes[i + 1] : 0;
			dataOutputStream.writeByte(codes[i] | (high << 4));
		}
	}

	/**
	 * @return the 16-bit samples of the block
	 */
	public int[] decode() {
		int[] samples = new int[codes.length + 1];
		samples[0] = firstSample;
		int predictor = firstSample;
		int index = stepIndex;
		for (int i = 0; i < codes.length; i++) {
			predictor = reconstruct(predictor, STEPS[index], codes[i]);
			index = nextIndex(index, codes[i]);
			samples[i + 1] = predictor;
		}
		return samples;
	}

	/**
	 * Encodes samples into this block.
	 * 
	 * @param samples
	 *            16-bit samples
	 * @param offset
	 *            index of the first sample of the block
	 * @param count
	 *            number of samples of the block (odd: the first one goes into the header)
	 */
	public void encode(int[] samples, int offset, int count) {
		firstSample = clip(samples[offset]);
		// start with the step nearest to the first change
		int firstChange = count > 1 ? Math.abs(samples[offset + 1] - firstSample) : 0;
		stepIndex = 0;
		while (stepIndex < 88 && STEPS[stepIndex + 1] <= firstChange) {
			stepIndex++;
		}
		codes = new int[count - 1];
		int predictor = firstSample;
		int index = stepIndex;
		for (int i = 0; i < codes.length; i++) {
			int step = STEPS[index];
			int difference = samples[offset + 1 + i] - predictor;
			int code = 0;
			if (difference < 0) {
				code = 8;
				difference = -difference;
			}
			// successive approximation of difference / step in 3 bits
			if (difference >= step) {
				code |= 4;
				difference -= step;
			}
			if (difference >= step >> 1) {
				code |= 2;
				difference -= step >> 1;
			}
			if (difference >= step >> 2) {
				code |= 1;
			}
			codes[i] = code;
			predictor = reconstruct(predictor, step, code);
			index = nextIndex(index, code);
		}
	}

	/**
	 * @return the next predicted sample
	 */
	private static int reconstruct(int predictor, int step, int code) {
		int difference = step >> 3;
		if ((code & 4) != 0) {
			difference += step;
		}
		if ((code & 2) != 0) {
			difference += step >> 1;
		}
		if ((code & 1) != 0) {
			difference += step >> 2;
		}
		return clip((code & 8) != 0 ? predictor - difference : predictor + difference);
	}

	private static int nextIndex(int index, int code) {
		index += INDEX_CHANGES[code & 7];
		return index < 0 ? 0 : (index > 88 ? 88 : index);
	}

	private static int clip(int sample) {
		return sample < -32768 ? -32768 : (sample > 32767 ? 32767 : sample);
	}
}
