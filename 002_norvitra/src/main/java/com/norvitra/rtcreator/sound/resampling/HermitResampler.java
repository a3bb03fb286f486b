/*
 * Resamples with a four-point cubic Hermite curve through the input samples around each output
 * position.
 */
package com.norvitra.rtcreator.sound.resampling;

public class HermitResampler extends AbstractResampler {
	
	public HermitResampler(int inputSampleRate, int outputSampleRate) {
		super(inputSampleRate, outputSampleRate);
	}

	public int[] resampleChannel(int[] input) {
		double increment = 1.0/factor;
		int[] output = new int[Tools.ceil(input.length * factor)];

		for (int i=0, l=output.length; i < l; i++) {
			int i1 = Tools.floor(i*increment);
			// Only positions whose i1 runs from 2 to input.length-3 are computed, so early outputs
			// with i1 below 2 and outputs near the end stay 0.
			if(i1 + 2 < input.length && i1 - 1 > 0)
			output[i] = Tools.floor(hermit(i*increment - i1, input[i1-1], input[i1 + 0], input[i1+1], input[i1+2]));
		}
		return output;
	}
	
	double hermit(double t, double y1, double y2, double y3, double y4) {
		double c0 = y2; 
		double c1 = 0.5 * (y3 - y1);
		double c2 = y1 - (2.5 * y2) + (2 * y3) - (0.5 * y4);
		double c3 = (1.5  * (y2 - y3)) + (0.5 * (y4 - y1));
		double val = ((c3 * t + c2) * t + c1) * t + c0;
		return val;
	}
}
