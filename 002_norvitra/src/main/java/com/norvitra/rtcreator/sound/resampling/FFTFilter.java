/*
 * Low-pass filters a channel in independent 1024-sample blocks: each block is loaded into the x
 * (real) and y (imaginary) arrays, transformed, has its middle bins zeroed and is transformed
 * back. x and y are shared state that resampleChannel, the cut methods and fft all work on in
 * place. Output has the input length.
 */
package com.norvitra.rtcreator.sound.resampling;

public class FFTFilter {

	public static final int FFT = 1;

	public static final int REV_FFT = 2;

	double[] x;

	double[] y;

	protected double factor;
	
	private final static int WINDOW_SIZE = 1024;

	public FFTFilter(double factor) {
		this.factor = factor;
	}

	public int[] resampleChannel(int[] input) {
		// Counts only whole blocks; with 2500 input samples, chunks is 2 and output positions 2048
		// to 2499 stay 0.
		int chunks = Tools.floor(input.length / 1024.0);
		int maxLen = chunks * WINDOW_SIZE;
		
		x = new double[WINDOW_SIZE];
		y = new double[WINDOW_SIZE];
		int[] output = new int[input.length];

		for (int i=0; i < maxLen; i += WINDOW_SIZE) {

			for (int j=0; j < WINDOW_SIZE; j++) {
				x[j] = input[i + j];
				y[j] = 0.0;
			}
			// 10 is log2 of WINDOW_SIZE, so the transform covers exactly the 1024 loaded samples.
			fft(10, FFT);

			// Zeroes bins 256 through 768, leaving bins 0 to 255 and 769 to 1023.
			cutMiddle(Tools.floor(WINDOW_SIZE / 4.0));

			fft(10, REV_FFT);

			for (int j=0; j < WINDOW_SIZE; j++) {
				output[i + j] = Tools.floor(x[j]);
				x[j] = 0;
				y[j] = 0;
			}
		}
		return output;
	}

	private void cutStart(int n) {
		for (int j=0; j < n; j++) {
			x[j] = 0;
			y[j] = 0;
		}
	}

	// Zeroes bins n .. length-n, keeping low frequencies and their conjugate mirror.
	private void cutMiddle(int n) {
		for (int j=n; j <= x.length - n; j++) {
			x[j] = 0;
			y[j] = 0;
		}
	}

	private void cutEnd(int n) {
		for (int j=n; j < x.length; j++) {
			x[j] = 0;
			y[j] = 0;
		}
	}

	// In-place radix-2 transform of x (real) and y (imaginary); REV_FFT also scales by 1/n.
	private void fft(int exp_2_n, int a)
	{

		int n = 1 << exp_2_n;
		int i2 = n >> 1;
		int n1;
		double tx, ty;
		// Each pass l works on butterflies n1 apart, halving n1 from 512 down to 1, and rotates
		// the twiddle t1 + i*t2 by pi/n1 after each k.
		for (int l=1; l<=exp_2_n; l++) {
			double t1 = 1;
			double t2 = 0;
			n1 = (1 << (exp_2_n + 1 - l)) / 2;
			double t3 = Math.PI / n1;
			double t4 = Math.cos(t3);
			double t5 = Math.sin(t3);
			if (a == FFT)
				t5 = -t5;
			for (int k=1; k <= n1; k++) {
				for (int j=k; j <= n; j += 2 * n1) {
					int j1 = j + n1 - 1;
					int j2 = j - 1;
					tx = x[j2] + x[j1];
					ty = x[j2] - x[j1];
					double t6 = y[j2] + y[j1];
					double t7 = y[j2] - y[j1];
					x[j1] = ty * t1 - t7 * t2;
					y[j1] = t7 * t1 + ty * t2;
					x[j2] = tx;
					y[j2] = t6;
				}
				double t8 = t1 * t4 - t2 * t5;
				t2 = t1 * t5 + t2 * t4;
				t1 = t8;
			}
		}
		// bit-reversal reordering
		int ii = 1;
		int j = 1;

		for (int i=1; i < n; i++) {
			if (i < j) {
				int i1 = j - 1;
				int j1 = i - 1;
				double t1 = x[i1];
				double t2 = y[i1];
				x[i1] = x[j1];
				y[i1] = y[j1];
				x[j1] = t1;
				y[j1] = t2;
			}
			ii = i2;
			
			while (ii < j)
			{
				j = j - ii;
				ii = ii / 2;
			} 
			j = j + ii;
		}

		if (a == FFT)
			return;
		double t = 1.0 / n;
		for(int i=0; i < n; i++) {
			x[i] = x[i] * t;
			y[i] = y[i] * t;
		}
	}

}
