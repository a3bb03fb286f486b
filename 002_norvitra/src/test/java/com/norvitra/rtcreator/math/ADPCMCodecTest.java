package com.norvitra.rtcreator.math;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * A 440 Hz tone at 8000 Hz encoded and decoded comes back close to the input, in as many bytes
 * as the bit rate says.
 */
public class ADPCMCodecTest extends TestCase {
	/**
	 * Peak of the test tone; the error limits are fractions of it.
	 */
	private static final int AMPLITUDE = 10000;

	/** Samples the codecs may take to adapt to the tone (50 ms) */
	private static final int ADAPTATION = 400;

	public void testG726AtEachRate() {
		// One second of tone: 8000 samples.
		int[] tone = tone(8000);
		for (int bits = 2; bits <= 5; bits++) {
			byte[] data = new G726ADPCMCodec(bits).encode(tone);
			// At 3 bits, 8000 * 3 / 8 = 3000 bytes.
			assertEquals(8000 * bits / 8, data.length);
			// Limits of 800 at 2 bits, then 400, 200 and 100 at 5 bits; the first ADAPTATION
			// samples are not counted.
			int[] decoded = new G726ADPCMCodec(bits).decode(data);
			assertEquals(tone.length, decoded.length);
			// RMS error within 8% of the amplitude at 2 bits, halving with each further bit
			assertTrue(bits + " bits", rmsError(tone, decoded, ADAPTATION) < AMPLITUDE * 0.08 / (1 << (bits - 2)));
		}
	}

	public void testIMABlocks() throws IOException {
		// A 256-byte block: 4 header bytes, 252 bytes of two 4-bit samples each, plus one: 505
		// samples.
		int samplesPerBlock = (256 - 4) * 2 + 1;
		int[] tone = tone(4 * samplesPerBlock);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 4; i++) {
			IMABlock block = new IMABlock();
			block.encode(tone, i * samplesPerBlock, samplesPerBlock);
			block.write(out);
		}
		// Four blocks of exactly 256 bytes, with no padding between them.
		assertEquals(4 * 256, bytes.size());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		int[] decoded = new int[tone.length];
		for (int i = 0; i < 4; i++) {
			// A new block each time, so no state is carried from block to block.
			IMABlock block = new IMABlock();
			block.read(in, 256);
			int[] samples = block.decode();
			assertEquals(samplesPerBlock, samples.length);
			System.arraycopy(samples, 0, decoded, i * samplesPerBlock, samplesPerBlock);
		}
		// every block starts anew: RMS error within 5% of the amplitude from the first sample
		assertTrue(rmsError(tone, decoded, 0) < AMPLITUDE * 0.05);
	}

	public void testSMAFYamahaADPCM() {
		int[] tone = tone(8000);
		byte[] data = MathOperations.getADPCMFromPCM(tone, 32);
		// 4000 bytes for 8000 samples: 4 bits a sample.
		assertEquals(8000 / 2, data.length);
		int[] decoded = MathOperations.getPCMFromADPCM(data, 32);
		assertEquals(tone.length, decoded.length);
		assertTrue(rmsError(tone, decoded, ADAPTATION) < AMPLITUDE * 0.05);
	}

	private static int[] tone(int length) {
		int[] samples = new int[length];
		for (int i = 0; i < length; i++) {
			// 440 Hz at 8000 Hz: about 18.2 samples a period.
			samples[i] = (int) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * 440 * i / 8000));
		}
		return samples;
	}

	/**
	 * Compares only from "from" on and divides by that count; actual must be at least as long as
	 * expected.
	 */
	private static double rmsError(int[] expected, int[] actual, int from) {
		double sum = 0;
		for (int i = from; i < expected.length; i++) {
			double error = expected[i] - actual[i];
			sum += error * error;
		}
		return Math.sqrt(sum / (expected.length - from));
	}
}
