package com.norvitra.rtcreator.sound.filtering;

/**
 * Second order Butterworth low-pass filter.
 */
public class BiquadButterworthLowpassFilter extends BiquadFilter {
	/**
	 * @param sampleRate
	 *            in Hz
	 * @param cutoffFrequency
	 *            in Hz (-3 dB), below half the sample rate
	 */
	public BiquadButterworthLowpassFilter(int sampleRate, int cutoffFrequency) {
		double[] cosineAndAlpha = cosineAndAlpha(sampleRate, cutoffFrequency, BUTTERWORTH_Q);
		double cosine = cosineAndAlpha[0];
		double alpha = cosineAndAlpha[1];
		setCoefficients((1 - cosine) / 2, 1 - cosine, (1 - cosine) / 2, 1 + alpha, -2 * cosine, 1 - alpha);
	}
}
