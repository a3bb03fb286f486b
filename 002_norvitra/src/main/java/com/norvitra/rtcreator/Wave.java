package com.norvitra.rtcreator;

import com.norvitra.rtcreator.sound.filtering.Filter;

/**
 * Represents a Wave File in memory for easier processing.
 */
public class Wave implements Cloneable {
	/**
	 * Starts as an empty array rather than null, so a new Wave reports zero channels and zero
	 * length.
	 */
	WaveChannel[] waveChannels = new WaveChannel[0];

	/**
	 * Creates an empty Wave
	 */
	public Wave() {
	}

	/**
	 * 
	 * @param numChannels
	 *            number of WaveChannels in this Wave
	 */
	public Wave(int numChannels) {
		// Every slot starts null and must be filled with setChannel before any method reads the
		// channels.
		waveChannels = new WaveChannel[numChannels];
	}

	/**
	 * Creates a new Wave, using the specified WaveChannels
	 * 
	 * @param waveChannels
	 */
	public Wave(WaveChannel[] waveChannels) {
		// The array is stored as given, not copied, so later changes to it by the caller show up
		// in this Wave.
		this.waveChannels = waveChannels;
	}

	/**
	 * Creates a monaural Wave, using a single WaveChannel
	 * 
	 * @param waveChannel
	 */
	public Wave(WaveChannel waveChannel) {
		waveChannels = new WaveChannel[1];
		waveChannels[0] = waveChannel;
	}

	/**
	 * 
	 * @return number of WaveChannels in this Wave
	 */
	public int getChannelCount() {
		return waveChannels.length;
	}

	/**
	 * Changes number of WaveChannels in this Wave
	 * 
	 * @param chans
	 *            number of WaveChannels in this Wave
	 */
	public void setChannelCount(int chans) {
		// Drops all existing channels and leaves null slots that must be filled again.
		waveChannels = new WaveChannel[chans];
	}

	/**
	 * 
	 * @return sampling rate of the first WaveChannel
	 */
	public int getSamplingRate() {
		// Format queries read only channel 0 and return -1 for a Wave with no channels.
		if (waveChannels.length > 0)
			return waveChannels[0].getSamplingRate();
		else
			return -1;
	}

	/**
	 * set the sampling rate for all WaveChannels
	 * 
	 * @param sampleRate
	 *            in Hz
	 */
	public void setSamplingRate(int sampleRate) {
		for (int i = 0; i < waveChannels.length; i++)
			waveChannels[i].setSamplingRate(sampleRate);
	}

	/**
	 * 
	 * @return bits per sample of the first WaveChannel
	 */
	public int getBitsPerSample() {
		if (waveChannels.length > 0)
			return waveChannels[0].getBitsPerSample();
		else
			return -1;
	}

	/**
	 * change bits per sample of all WaveChannels
	 * 
	 * @param bits
	 *            bits per sample
	 */
	public void setBitsPerSample(int bits) {
		for (int i = 0; i < waveChannels.length; i++)
			waveChannels[i].setBitsPerSample(bits);
	}

	/**
	 * 
	 * @return The specified WaveChannel
	 */
	public WaveChannel getChannel(int channel_number) {
		return waveChannels[channel_number];
	}

	/**
	 * Replaces the WaveChannel at index 'channel_number'
	 * 
	 * @param channel_number
	 * @param waveChannel
	 */
	public void setChannel(int channel_number, WaveChannel waveChannel) {
		waveChannels[channel_number] = waveChannel;
	}

	/**
	 * Use this Wave with new np channels
	 * 
	 * @param np
	 */
	public void setChannels(WaveChannel[] np) {
		waveChannels = np;
	}

	/**
	 * 
	 * @return the WaveChannels in this Wave
	 */
	public WaveChannel[] getChannels() {
		return this.waveChannels;
	}

	/**
	 * Creates a new Wave with a different bits per sample for all channels
	 * 
	 * @param newbits_per_sample
	 *            new bits per sample
	 * @return a new Wave with a different bits per sample
	 */
	public Wave changeBitsPerSample(int newbits_per_sample) {
		// Each channel is converted into a new WaveChannel, so this Wave is left unchanged.
		Wave wave = new Wave(getChannelCount());
		for (int i = 0; i < waveChannels.length; i++)
			wave.setChannel(i, waveChannels[i]
					.changeBitsPerSample(newbits_per_sample));
		return wave;
	}

	/**
	 * Convert to a different number of channels
	 * 
	 * @param newChannelCount
	 * @return A new Wave with a different channel count
	 */
	public Wave changeChannels(int newChannelCount) {
		return changeChannels(newChannelCount, " MIX-CHANNELS");
	}

	/*
	 * You can change the number of WaveChannels to whatever you want. If
	 * converting from mono to stereo, each channel is a copy. If you want
	 * directly convert from stereo to mono - use mixChannels()
	 */
	public Wave changeChannels(int newChannelCount, String method) {
		// The branches work like this. An equal count clones the Wave. Going down to one channel
		// picks the channel by method name. One channel going up copies that channel. More than
		// one channel going up mixes into the added channels. Going down keeps the first channels.
		// The final else covers a source with no channels, or mono to zero, and returns a clone
		// with the source's own count.
		Wave wave = new Wave(newChannelCount);
		if (newChannelCount == getChannelCount())
			wave = (Wave) clone();
		else if (newChannelCount == 1 && getChannelCount() > 1) {
			// If the method matches none of the three names, this empty channel (no samples, rate
			// 0) becomes the result.
			WaveChannel waveChannel = new WaveChannel();
			if (method.equals(" MIX-CHANNELS"))
				waveChannel = mixChannels();
			else if (method.equals(" LEFT-CHANNEL"))
				waveChannel = (WaveChannel) getChannel(0).clone();
			else if (method.equals(" RIGHT-CHANNEL"))
				waveChannel = (WaveChannel) getChannel(getChannelCount() - 1)
						.clone();
			wave.setChannel(0, waveChannel);
		} else if (newChannelCount > 1 && getChannelCount() == 1)
			for (int i = 0; i < newChannelCount; i++)
				wave.setChannel(i, (WaveChannel) getChannel(0).clone());
		else if (getChannelCount() > 1 && newChannelCount > getChannelCount())
			wave = expandChannels(newChannelCount);
		else if (getChannelCount() > 1) {
			for (int i = 0; i < newChannelCount; i++)
				wave.setChannel(i, (WaveChannel) getChannel(i).clone());
		} else
			wave = (Wave) clone();
		return wave;
	}

	/**
	 * Mixes all Channels in the Wave and returns a new WaveChannel
	 * 
	 * @return A new WaveChannel which is mixed from all channels in this Wave
	 */
	public WaveChannel mixChannels() {
		int longestChannel = 0;
		for (int i = 0; i < getChannelCount(); i++)
			if (getChannel(i).getLength() > longestChannel)
				longestChannel = getChannel(i).getLength();

		// With no channels longestChannel stays 0, so the loop and its division never run.
		int[] samples = new int[longestChannel];

		for (int i = 0; i < samples.length; i++) {
			int sum = 0;
			for (int j = 0; j < getChannelCount(); j++) {
				// Past a shorter channel's end nothing is added, but the sum is still divided by
				// the full channel count. With channels of length 4 and 2, index 3 is that one
				// sample halved.
				if (i < getChannel(j).getLength())
					sum += getChannel(j).getSample(i);
			}
			// Integer division truncates toward zero. For example, 3 and -6 sum to -3 and give -1.
			int avg = sum / getChannelCount();
			samples[i] = avg;
		}
		// Rate and bits of the mix come from channel 0 only.
		return new WaveChannel(getSamplingRate(), getBitsPerSample(), samples);
	}

	/**
	 * 
	 * @return Max amplitude supported by the first WaveChannel
	 */
	public int getMaxAmplitude() {
		if (getChannelCount() > 0)
			return getChannel(0).getMaxAmplitude();
		else
			return 0;
	}

	/**
	 * resample this Wave
	 * 
	 * @param desiredSR
	 *            new sample rate
	 * @return A new Wave with a different sample rate
	 */
	public Wave resample(int desiredSR) {
		Wave wave = new Wave(getChannelCount());
		for (int i = 0; i < getChannelCount(); i++)
			wave.setChannel(i, getChannel(i).resample(desiredSR));
		return wave;
	}

	/**
	 * Clones this Wave
	 */
	public Object clone() {
		Wave newWave = null;
		try {
			newWave = (Wave) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// super.clone shares the array, so a new array of cloned channels keeps the copy's samples
		// independent.
		newWave.waveChannels = new WaveChannel[getChannelCount()];
		for (int i = 0; i < getChannelCount(); i++)
			newWave.setChannel(i, (WaveChannel) getChannel(i).clone());

		return newWave;
	}

	/**
	 * Get max volume of all Wavechannels in the Wave
	 * 
	 * @return Max volume of all Wavechannels, >=0
	 */
	public int getVolume() {
		int curvol = 0;
		for (int i = 0; i < this.getChannelCount(); i++) {
			int curchanvol = getChannel(i).getVolume();
			if (curvol < curchanvol)
				curvol = curchanvol;
		}
		return curvol;
	}

	/**
	 * Set volume for all channels
	 * 
	 * @param desiredVolume
	 */
	public void setVolume(int desiredVolume) {
		for (int i = 0; i < this.getChannelCount(); i++)
			waveChannels[i].setVolume(desiredVolume);
	}

	/**
	 * 
	 * @return Max length of the Wave
	 */
	public int getLength() {
		int longest = 0;
		for (int i = 0; i < waveChannels.length; i++)
			if (longest < waveChannels[i].getLength())
				longest = waveChannels[i].getLength();
		return longest;
	}

	/**
	 * Fade out last fadetime in this Wave
	 * 
	 * @param fadetime
	 *            in milliseconds
	 * @return faded out Wave
	 */
	public Wave fade(int fadetime) {
		// The fade is applied to a deep clone, so this Wave keeps its samples.
		Wave wave = (Wave) clone();
		for (int i = 0; i < waveChannels.length; i++)
			wave.waveChannels[i].fade(fadetime);
		return wave;
	}

	/**
	 * Use filter to filter sound in all channels of the Wave
	 * 
	 * @param filter
	 * @return filtered sound
	 */
	public Wave applyFilter(Filter filter) {
		Wave filtered = new Wave(waveChannels.length);
		for (int i = 0; i < waveChannels.length; i++)
			filtered.setChannel(i, waveChannels[i].applyFilter(filter));
		return filtered;
	}

	/**
	 * 
	 * @param startTime
	 *            in ms
	 * @param endTime
	 *            in ms
	 * @return a new Wave, containing only channel values between startTime and
	 *         endTime
	 */
	public Wave limitTime(int startTime, int endTime) {
		Wave wave = (Wave) clone();
		for (int i = 0; i < this.getChannelCount(); i++) {
			// Each channel converts the millisecond bounds with its own sampling rate.
			wave.setChannel(i, wave.getChannel(i)
					.limitTime(startTime, endTime));
		}
		return wave;
	}

	/**
	 * 
	 * @param newChannelCount
	 *            total number of channels in the resulting Wave
	 * @return a Wave where the added channels are copies of the mixed channels
	 */
	public Wave expandChannels(int newChannelCount) {
		int oldChannelCount = waveChannels.length;
		int channelsToBeAdded = newChannelCount - oldChannelCount;
		// The size equals newChannelCount. It must be at least the current count, or the copy loop
		// runs past the new array.
		WaveChannel[] newWaveChannels = new WaveChannel[oldChannelCount
				+ channelsToBeAdded];

		for (int i = 0; i < waveChannels.length; i++) {
			newWaveChannels[i] = (WaveChannel) waveChannels[i].clone();
		}

		// Every added channel gets its own clone of one mix of all the original channels.
		WaveChannel monoChannel = mixChannels();
		for (int i = oldChannelCount; i < oldChannelCount + channelsToBeAdded; i++) {
			newWaveChannels[i] = (WaveChannel) monoChannel.clone();
		}
		return new Wave(newWaveChannels);
	}

	/**
	 * 
	 * @return in Kbps
	 */
	public double getBitrate() {
		// Division is done in double first. For example, 8000 Hz, 16 bits and 2 channels give 8.0
		// * 16 * 2 = 256.0. With no channels the two -1 results are multiplied by 0.
		return getSamplingRate() / 1000d * getBitsPerSample()
				* getChannelCount();
	}
}
