package com.norvitra.rtcreator;

import junit.framework.TestCase;

/**
 * Writes a short stereo sine in each WAVE, AU and AIFF variant and reads it back with Ringtone.openRingtone.
 */
public class SampledFormatsTest extends TestCase {

	private static final int RATE = 22050;
	/**
	 * 2205 samples at 22050 Hz is 100 ms, the duration every variant is checked against.
	 */
	private static final int LENGTH = 2205;

	public void testWaveAuAiffRoundTrips() {
		PCMRingtone source = new PCMRingtone(new Wave(new WaveChannel[] {sine(440), sine(660)}));

		// format, channels read back, sampling rate, the signal channel 0 is compared with (source channel 0 or 1,
		// 2 the mix of both, -1 only the level), largest RMS error; the ADPCM coders take the mix of the channels
		Object[][] variants = {
				{"WAVE", 2, RATE, 0, 0.0},
				{"WAVE 8-BITS", 2, RATE, 0, 0.01},
				{"WAVE MONO RIGHT-CHANNEL", 1, RATE, 1, 0.0},
				{"WAVE FREQUENCY-11025", 2, 11025, -1, 0.0},
				{"WAVE ULAW", 2, RATE, 0, 0.01},
				{"WAVE ALAW", 2, RATE, 0, 0.01},
				{"WAVE IMA-ADPCM", 1, RATE, 2, 0.01},
				{"WAVE G726 24", 1, RATE, 2, 0.04},
				{"WAVE G726 32", 1, RATE, 2, 0.04},
				{"WAVE G726 40", 1, RATE, 2, 0.04},
				{"AU", 2, RATE, 0, 0.0},
				{"AU ULAW", 2, RATE, 0, 0.01},
				{"AU ALAW", 2, RATE, 0, 0.01},
				{"AU G726 40", 1, RATE, 2, 0.04},
				{"AIFF", 2, RATE, 0, 0.0},
				{"AIFF 8-BITS", 2, RATE, 0, 0.01}};
		int[][] signals = {source.getChannel(0).getSamples(), source.getChannel(1).getSamples(),
				source.getWave().mixChannels().getSamples()};
		for (int i = 0; i < variants.length; i++) {
			String format = (String) variants[i][0];
			byte[] bytes = source.getRingtoneBytes(format);
			PCMRingtone back = (PCMRingtone) Ringtone.openRingtone(bytes);
			int rate = ((Integer) variants[i][2]).intValue();
			assertEquals(format, ((Integer) variants[i][1]).intValue(), back.getChannelCount());
			assertEquals(format, rate, back.getSamplingRate());
			// IMA ADPCM fills up its last block of 505 samples
			int padding = format.indexOf("IMA") > 0 ? 505 : 1;
			// The expected length scales with the rate and truncates: at 11025 Hz it is 2205 *
			// 11025 / 22050 = 1102 samples.
			assertEquals(format, LENGTH * rate / RATE, back.getWave().getLength(), padding);
			// The tolerance is the padding in ms plus one: 505 * 1000 / 22050 + 1 = 23 ms for IMA,
			// 0 + 1 = 1 ms otherwise.
			assertEquals(format, 100, back.getDuration(), padding * 1000 / RATE + 1);
			int compared = ((Integer) variants[i][3]).intValue();
			int[] samples = back.getChannel(0).getSamples();
			int bits = back.getChannel(0).getBitsPerSample();
			if (compared >= 0) {
				assertEquals(format, 0, rmsError(signals[compared], samples, bits), ((Double) variants[i][4]).doubleValue());
			} else {
				// A resampled channel can't be compared sample by sample, so only its level is
				// checked: a sine at 16384 of 32768 has an RMS of 0.5 / sqrt(2), about 0.354.
				assertEquals(format, 0.5 / Math.sqrt(2), rms(samples, bits), 0.01);
			}
		}

		// the headers say what other programs need: AU data size, AIFF sampling rate as an 80-bit float
		byte[] au = source.getRingtoneBytes("AU");
		// The data size at offset 8 must equal everything after a 24-byte header.
		assertEquals(au.length - 24, readInt(au, 8));
		byte[] aiff = source.getRingtoneBytes("AIFF");
		assertEquals(0x400D, readInt(aiff, 28) >>> 16); // 22050 = 1.346 * 2^14
		assertEquals(RATE << 17, readInt(aiff, 30)); // the mantissa, integer bit first
	}

	private static WaveChannel sine(double frequency) {
		int[] samples = new int[LENGTH];
		for (int i = 0; i < LENGTH; i++) {
			samples[i] = (int) Math.round(16384 * Math.sin(2 * Math.PI * frequency * i / RATE));
		}
		return new WaveChannel(RATE, 16, samples);
	}

	private static double rms(int[] samples, int bits) {
		double sum = 0;
		for (int i = 0; i < samples.length; i++) {
			// Scales to a fraction of full scale: a 16-bit sample is divided by 32768, an 8-bit
			// one by 128.
			double value = samples[i] / (double) (1 << (bits - 1));
			sum += value * value;
		}
		return Math.sqrt(sum / samples.length);
	}

	/** RMS of the difference of two signals as a fraction of full scale; the expected ones are 16-bit */
	private static double rmsError(int[] expected, int[] samples, int bits) {
		double sum = 0;
		// Only the shorter length is compared, so the samples that fill up a last coder block
		// don't count.
		int length = Math.min(expected.length, samples.length);
		for (int i = 0; i < length; i++) {
			double difference = expected[i] / 32768.0 - samples[i] / (double) (1 << (bits - 1));
			sum += difference * difference;
		}
		return Math.sqrt(sum / length);
	}

	/**
	 * Big-endian, the byte order that AU and AIFF headers are checked in here.
	 */
	private static int readInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8)
				| (bytes[offset + 3] & 0xFF);
	}
}
