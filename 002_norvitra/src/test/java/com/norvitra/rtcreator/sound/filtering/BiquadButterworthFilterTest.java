package com.norvitra.rtcreator.sound.filtering;

import junit.framework.TestCase;

/**
 * Filters with a 1000 Hz cut-off at 8000 Hz pass a tone on their side (200 Hz or 3500 Hz) and
 * attenuate the one on the other side to less than a tenth.
 */
public class BiquadButterworthFilterTest extends TestCase {

	public void testLowpass() {
		Filter filter = new BiquadButterworthLowpassFilter(8000, 1000);
		// The pass band keeps above 0.95 of the tone; the stop band leaves below 0.1.
		assertTrue(gain(filter, 200) > 0.95);
		assertTrue(gain(filter, 3500) < 0.1);
	}

	public void testHipass() {
		Filter filter = new BiquadButterworthHipassFilter(8000, 1000);
		assertTrue(gain(filter, 3500) > 0.95);
		assertTrue(gain(filter, 200) < 0.1);
	}

	/**
	 * @return ratio of the RMS of the filtered tone to the tone's, once the filter has settled
	 */
	private static double gain(Filter filter, int frequency) {
		// One second at 8000 Hz.
		int[] tone = new int[8000];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (int) Math.round(10000 * Math.sin(2 * Math.PI * frequency * i / 8000));
		}
		int[] filtered = filter.filter(tone);
		assertEquals(tone.length, filtered.length);
		return rms(filtered) / rms(tone);
	}

	private static double rms(int[] samples) {
		double sum = 0;
		// The first 800 samples, 0.1 s, are skipped so the filter's start-up is not counted.
		for (int i = 800; i < samples.length; i++) {
			sum += (double) samples[i] * samples[i];
		}
		return Math.sqrt(sum / (samples.length - 800));
	}
}
