/*
 * Resamples by picking, for each output position, whichever of two input samples lies nearer.
 */
package com.norvitra.rtcreator.sound.resampling;

public class ClosestValResampler extends AbstractResampler {
	
	public ClosestValResampler(int inputSampleRate, int outputSampleRate) {
		super(inputSampleRate, outputSampleRate);
	}

	public int[] resampleChannel(int[] input) {
		double increment = 1.0/factor;
		int inputOff = Tools.ceil(increment);
		int[] output = new int[Tools.ceil(input.length * factor)];
		
		int ii = 0;
		// Steps through the input in increments of 1/factor; i2 sits ceil(1/factor) samples past
		// i1, and the loop bound keeps i2 inside the input array.
		for (double i = 0, l=input.length-inputOff; i < l; ) {
			int i1 = Tools.floor(i);
			int i2 = i1 + inputOff;
			
			for (int n=0; n < factor; n++) {
				output[ii++] = closestValue(i-i1, input[i1], input[i2]);
				i += increment;
			}
		}
		return output;
	}

	private int closestValue(double fract, int s1, int s2) {
		if (fract >= 0.5) 
			return s2;
		else
			return s1;
	}
	
}
