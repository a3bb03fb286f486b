/*
 * Resamples by straight-line interpolation between neighbouring input samples.
 */
package com.norvitra.rtcreator.sound.resampling;

public class LinearResampler extends AbstractResampler {

	public LinearResampler(int inputSampleRate, int outputSampleRate) {
		super(inputSampleRate, outputSampleRate);
	}

	public int[] resampleChannel(int[] in) {
		int[] out = new int[(int)Math.ceil(in.length*factor)];
		if (in.length == 0) return out;
		int ii = 0;
		// Copies in[0] into the first ceil(factor) outputs; with factor 2, that is out[0] and
		// out[1].
		for (; ii < factor; ii++) {
			out[ii] = in[0];
		}

		double val;
		double step = factor;
		double cursor = factor;
		int low = 1;
		for (int i=ii, l=out.length; i < l; i++) {

			while (cursor < i) {
				low++;
				cursor += step;
			}
			// Once low passes the last input index, the output holds the final input sample.
			if (low < in.length) {
				val = in[low-1];
				val += (i - cursor + step)*(in[low]-in[low-1])/step;
				out[i] = (int)val;
			} else out[i] = in[in.length-1];
		}
		return out;
	}
}
