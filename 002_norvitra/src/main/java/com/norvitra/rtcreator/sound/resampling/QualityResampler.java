/*
 * Converts the rate by the exact rational ratio. It inserts zeros to raise the rate by the reduced
 * output factor and low-pass filters the result. It then filters again and keeps every n-th sample
 * to lower the rate by the reduced input factor.
 */
package com.norvitra.rtcreator.sound.resampling;

import com.norvitra.common.MathUtils;
import com.norvitra.rtcreator.sound.filtering.BiquadButterworthLowpassFilter;

public class QualityResampler extends AbstractResampler {

	public QualityResampler(int inputSampleRate, int outputSampleRate) {
		super(inputSampleRate, outputSampleRate);
	}
	
	public int[] resampleChannel(int[] input) {
		// 22050 to 32000 gives gcd 50, upFactor 640 and downFactor 441; 44100 to 22050 gives 1 and
		// 2, so interpolation is skipped.
		int gcd = MathUtils.gcd(inputSampleRate, outputSampleRate);
		int upFactor = outputSampleRate / gcd;
		int downFactor = inputSampleRate / gcd;
		
		input = interpolate(input, upFactor);
		input = decimate(input, downFactor);
		
		return input;
	}
	
	private int[] interpolate (int[] input , int interpolationFactor) {
		
    	if (interpolationFactor == 1) {
    		return input;
    	}
		
		int expand[] = new int[input.length*interpolationFactor];
		
		for (int i = 0; i < input.length; i++) {
			// Scaling by the factor offsets the level lost to the inserted zeros once the low-pass
			// filter spreads each sample.
			expand[interpolationFactor * i] = input[i] * interpolationFactor;
			for (int j = 1; j < interpolationFactor; j++) {
				expand[interpolationFactor * i + j] = 0;
			}
		}
		
		BiquadButterworthLowpassFilter filter = new BiquadButterworthLowpassFilter(interpolationFactor * inputSampleRate , inputSampleRate/4);
		
		return filter.filter(expand);
	}
	
	private int[] decimate (int[] input , int decimationFactor) {

    	if (decimationFactor == 1) {
    		return input;
    	}
		
		BiquadButterworthLowpassFilter filter = new BiquadButterworthLowpassFilter(outputSampleRate * decimationFactor , outputSampleRate/2);
		input = filter.filter(input);				
		int result[] = new int[input.length/decimationFactor];
		
		for (int i = 0; i < (input.length/decimationFactor); i++) {
			result[i] = input[decimationFactor * i];
		}
		
		return result;
	}

}
