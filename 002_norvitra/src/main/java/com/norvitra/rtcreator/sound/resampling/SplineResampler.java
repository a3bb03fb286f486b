/*
 * Resamples with a cubic spline over four neighbouring input samples, evaluated at each output
 * time.
 */
package com.norvitra.rtcreator.sound.resampling;

public class SplineResampler extends AbstractResampler {
	/**
	 * in is set by resampleChannel and read by splineValue, so splineValue works only after that
	 * assignment.
	 */
	int[] in, out;
	
	public SplineResampler(int inputSampleRate, int outputSampleRate) {
		super(inputSampleRate, outputSampleRate);
	}
	
	public int[] resampleChannel(int[] input) {
		this.in = input;
		out = new int[Tools.ceil(input.length * factor)];
		for (int i = 0, n = out.length; i < n; ++i) {
			double t = i * 1.0/outputSampleRate;
			out[i] = (int) Math.round(splineValue(t));			
		}

		return out;
	}

	private double splineValue(double t) {
		double deltaT = 1.0/inputSampleRate;
		int n = (int) Math.floor(t/deltaT);
		// n is the input sample at or before time t, and tt maps t into -1 up to 1 around the
		// midpoint of samples n and n+1.
		double d = t - (n + 0.5) * deltaT;
		double tt = 2.0/deltaT * d;

		int yn = 0, yn1 = 0, yn2 = 0, yn3 = 0;

		// Indices outside the input are clamped to the first or last sample.
		if (n > 0) yn = in[n - 1]; else yn = in[0];
		if (n < in.length) yn1 = in[n]; else yn1 = in[in.length-1];
		if (n+1 < in.length) yn2 = in[n+1]; else yn2 = in[in.length-1];
		if (n+2 < in.length) yn3 = in[n+2]; else yn3 = in[in.length-1];

		return
		   1.0/48.0*(-  yn + 3*yn1 - 3*yn2 +   yn3)*tt*tt*tt + 
		   1.0/16.0*(   yn -   yn1 -   yn2 +   yn3)*tt*tt +
		   1.0/16.0*(-  yn - 5*yn1 + 5*yn2 +   yn3)*tt +
		   1.0/48.0*(   yn +23*yn1 +23*yn2 +   yn3);
	}

}
