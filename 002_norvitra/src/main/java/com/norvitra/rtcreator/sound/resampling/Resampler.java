/*
 * Converts one channel of integer samples between two fixed sample rates.
 */
package com.norvitra.rtcreator.sound.resampling;

public interface Resampler {
	public int getInputSampleRate();
	public int getOutputSampleRate();
	public int[] resampleChannel(int[] input);
}
