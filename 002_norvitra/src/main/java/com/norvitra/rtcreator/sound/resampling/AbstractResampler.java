/*
 * Base for resamplers, storing both rates and their ratio for subclasses.
 */
package com.norvitra.rtcreator.sound.resampling;

public abstract class AbstractResampler implements Resampler{
	protected int inputSampleRate;
	protected int outputSampleRate;
	protected double factor;

	public AbstractResampler(int inputSampleRate, int outputSampleRate) {
		this.inputSampleRate = inputSampleRate;
		this.outputSampleRate = outputSampleRate;
		// Output samples per input sample; 22050 to 44100 gives 2.0, and 44100 to 22050 gives 0.5.
		this.factor = (double)outputSampleRate/(double)inputSampleRate;
	}
	
	public int getInputSampleRate() {
		return inputSampleRate;
	}
	
	public int getOutputSampleRate() {
		return outputSampleRate;
	}

}
