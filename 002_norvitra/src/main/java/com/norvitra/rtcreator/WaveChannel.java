package com.norvitra.rtcreator;

import com.norvitra.rtcreator.sound.filtering.Filter;
import com.norvitra.rtcreator.sound.resampling.LinearResampler;

/**
 * A Wave can have multiple WaveChannels. This represents a single channel.
 */
public class WaveChannel implements Cloneable {
	/**
	 * An empty default lets getLength and clone work before samples are set.
	 */
	private int[] samples = new int[0];
	private int samplingRate;
	private int bitsPerSample;

	/**
	 * Creates empty WaveChannel
	 */

	public WaveChannel() {
	}

	/**
	 * 
	 * @param samplingRate
	 *            in Hz
	 * @param bitsPerSample
	 */
	public WaveChannel(int samplingRate, int bitsPerSample) {
		this.samplingRate = samplingRate;
		this.bitsPerSample = bitsPerSample;
	}

	/**
	 * Creates new WaveChannel with the given samples
	 * 
	 * @param samplingRate
	 * @param bitsPerSample
	 * @param samples
	 */
	public WaveChannel(int samplingRate, int bitsPerSample, int[] samples) {
		this.samplingRate = samplingRate;
		this.bitsPerSample = bitsPerSample;
		// The array is held by reference. getSamples and setSamples share it in the same way.
		this.samples = samples;
	}

	/**
	 * 
	 * @return sound samples
	 */
	public int[] getSamples() {
		return this.samples;
	}

	/**
	 * Set all samples to value provided by samples array
	 * 
	 * @param samples
	 */
	public void setSamples(int[] samples) {
		this.samples = samples;
	}

	/**
	 * 
	 * @return sample rate in Hz
	 */
	public int getSamplingRate() {
		return samplingRate;
	}

	public void setSamplingRate(int sampling_rate) {
		this.samplingRate = sampling_rate;
	}

	/**
	 * 
	 * @return bits per sample
	 */
	public int getBitsPerSample() {
		return bitsPerSample;
	}

	/**
	 * Set bits per sample to value provided by bits_per_sample
	 * 
	 * @param bits_per_sample
	 */
	public void setBitsPerSample(int bits_per_sample) {
		this.bitsPerSample = bits_per_sample;
	}

	/**
	 * 
	 * @return number of samples in this channel
	 */
	public int getLength() {
		return samples.length;
	}

	/**
	 * Get sample value for 'index'
	 * 
	 * @param index
	 * @return sample value
	 */
	public int getSample(int index) {
		return samples[index];
	}

	/**
	 * Set sample value for 'index' to 'sample'
	 * 
	 * @param index
	 * @param sample
	 */
	public void setSample(int index, int sample) {
		samples[index] = sample;
	}

	/**
	 * Clones this WaveChannel
	 */
	protected Object clone() {
		WaveChannel newWavechannel = null;
		try {
			newWavechannel = (WaveChannel) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// super.clone shares the samples array, so it is copied to keep the clone independent.
		newWavechannel.samples = new int[getLength()];
		System.arraycopy(samples, 0, newWavechannel.samples, 0, getLength());
		return newWavechannel;
	}

	/**
	 * 
	 * @return max supported amplitude by this WaveChannel
	 */
	public int getMaxAmplitude() {
		// For example, 16 bits give 1 << 15 = 32768. Positive samples are clipped one below this
		// value in setVolume.
		return (1 << (getBitsPerSample() - 1));
	}

	/**
	 * Resets bits per sample of this Wavechannel
	 * 
	 * @param newbits_per_sample
	 * @return converted Wavechannel
	 */
	public WaveChannel changeBitsPerSample(int newbits_per_sample) {
		int oldbits_per_sample = this.getBitsPerSample();
		WaveChannel newWavechannel = new WaveChannel(getSamplingRate(),
				newbits_per_sample);
		int newSamplesLen = getLength();
		newWavechannel.samples = new int[newSamplesLen];
		for (int i = 0; i < newSamplesLen; i++)
			if (oldbits_per_sample < newbits_per_sample)
				newWavechannel.samples[i] = (samples[i] << (newbits_per_sample - oldbits_per_sample));
			else
				newWavechannel.samples[i] = (samples[i] >> (oldbits_per_sample - newbits_per_sample));
		return newWavechannel;
	}

	/**
	 * Sample rate conversion
	 * 
	 * @param desiredSR
	 *            in Hz
	 * @return a resampled WaveChannel
	 */
	public WaveChannel resample(int desiredSR) {
		// Equal rates still return a copy, so the caller always gets a separate object.
		if (getSamplingRate() != desiredSR) {
			LinearResampler resampler = new LinearResampler(
					getSamplingRate(), desiredSR);

			int[] resampled = resampler.resampleChannel(getSamples());
			return new WaveChannel(desiredSR, getBitsPerSample(), resampled);
		} else
			return (WaveChannel) this.clone();
	}

	/**
	 * 
	 * @return peak volume of this WaveChannel, scaled to 8 bits
	 */
	public int getVolume() {
		int maxSample = 0;
		for (int i = 0; i < getLength(); i++)
			if (Math.abs(getSample(i)) > maxSample)
				maxSample = Math.abs(getSample(i));
		// Scales the peak to 8 bits. For example, a 16-bit peak of 32767 >> 8 gives 127.
		maxSample = maxSample >> (bitsPerSample - 8);
		return maxSample;
	}

	/**
	 * Scales all samples to the desired volume, clipping at the max amplitude
	 */
	public void setVolume(int desiredVolume) {
		int prevVolume = getVolume();
		for (int i = 0; i < getLength(); i++) {
			int sgn = getSample(i) < 0 ? -1 : 1;
			// Long arithmetic keeps |sample| * desiredVolume from overflowing int. A previous
			// volume of 0 sets every sample to 0.
			long nextAmplitude = prevVolume > 0 ? (long) Math.abs(getSample(i))
					* desiredVolume / prevVolume : 0;
			// Clipping follows the two's complement range. At 16 bits, positive samples stop at
			// 32767 and negative ones at -32768.
			if (nextAmplitude >= getMaxAmplitude()) {
				nextAmplitude = getMaxAmplitude();
				if (sgn > 0)
					nextAmplitude--;
			}
			samples[i] = (int) (sgn * nextAmplitude);
		}
	}

	/**
	 * Filters a WaveChannel
	 * 
	 * @param filter
	 * @return filtered WaveChannel
	 */
	public WaveChannel applyFilter(Filter filter) {
		return new WaveChannel(getSamplingRate(), getBitsPerSample(),
				filter.filter(getSamples()));

	}

	/**
	 * Fade out last fadetime
	 * 
	 * @param fadetime
	 *            in milliseconds
	 */
	public void fade(int fadetime) {
		// Converts the fade time to samples. For example, 500 ms at 8000 Hz is 4000 samples. Long
		// arithmetic avoids overflow, and a fade longer than the channel starts at 0.
		int start = getSamples().length - (int) (((long) fadetime)
				* getSamplingRate() / 1000);
		if (start < 0)
			start = 0;
		// Gain falls linearly but stays above zero. Over 4 samples it is 4/4, 3/4, 2/4, 1/4. The
		// loop is skipped when start equals the length, so it never divides by zero.
		for (int i = start; i < getSamples().length; i++)
			samples[i] = (int) (samples[i] * ((double) (samples.length - i) / (samples.length - start)));
	}

	public WaveChannel limitTime(int startTime, int endTime) {
		// Milliseconds become sample indices. For example, 1500 ms at 8000 Hz gives index 12000.
		int startIndex = (int) (((long) startTime * getSamplingRate()) / 1000l);
		int endIndex = (int) (((long) endTime * getSamplingRate()) / 1000l);
		int newLength = 0;
		// The end is clamped to the channel length. endTime must not be before startTime, or the
		// negative length makes the array creation throw.
		if (startIndex < getLength())
			newLength = Math.min(endIndex, getLength()) - startIndex;
		int[] newSamples = new int[newLength];
		// a start beyond the end yields an empty channel
		if (newLength > 0)
			System.arraycopy(getSamples(), startIndex, newSamples, 0, newLength);
		WaveChannel channel = new WaveChannel(getSamplingRate(),
				getBitsPerSample(), newSamples);
		newSamples = null;
		return channel;
	}

}
