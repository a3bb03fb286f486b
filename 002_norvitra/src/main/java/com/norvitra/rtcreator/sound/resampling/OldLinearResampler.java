/*
 * Resamples by linear interpolation, rounding each result to the nearest int.
 */
package com.norvitra.rtcreator.sound.resampling;

public class OldLinearResampler extends AbstractResampler {
	
	public OldLinearResampler(int inputSampleRate, int outputSampleRate) {
		super(inputSampleRate, outputSampleRate);
	}

	public int[] resampleChannel(int[] input) {
		double increment = 1.0/factor;
		int[] output = new int[Tools.ceil(input.length * factor)];
		
		// Leaves the first and last outputs at 0, and any position whose i1 reaches the last input
		// index stays 0 as well.
		for (int i=1, l=output.length - 1; i < l; i++) {
			int i1 = Tools.floor(i*increment);
			if (i1 < input.length - 1)
			output[i] = lenear(i*increment - i1, input[i1], input[i1 + 1]);
		}
		return output;
	}
	
	private int lenear(double fract, int s1, int s2) {
		double val = s1;
		val += fract*(s2-s1);
		return (int)Math.round(val);
	}
	
}
