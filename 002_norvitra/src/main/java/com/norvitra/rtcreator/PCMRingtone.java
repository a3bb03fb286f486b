package com.norvitra.rtcreator;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.sound.filtering.BiquadButterworthHipassFilter;
import com.norvitra.rtcreator.sound.filtering.BiquadButterworthLowpassFilter;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.Map;

/**
 * A Ringtone backed by a Wave. It has no notes, tracks or instruments, so the score-oriented
 * operations return this, a clone, or fixed values.
 */
public class PCMRingtone extends Ringtone {

	/**
	 * The Wave object used for storing the digital audio data.
	 */
	private Wave wave = new Wave();
	
	/**
	 * Represents the bitrate of the sound in this ringtone.
	 */
	private double bitrate = -1;

	/**
	 * Initializes a new instance of the PCMRingtone class
	 */
	public PCMRingtone() {
	}

	/**
	 * Initializes a new instance of the PCMRingtone class
	 * from the specified number of channels
	 * 
	 * @param channels the specified number of channels
	 */
	public PCMRingtone(int channels) {
		wave = new Wave(channels);
	}
	
	/**
	 * Initializes a new instance of the PCMRingtone class
	 * using the specified Wave object
	 * 
	 * @param wave the specified Wave object
	 */
	public PCMRingtone(Wave wave) {
		this.wave = wave;
	}
	
	/**
	 * Initializes a new instance of the PCMRingtone class
	 * using the specified WaveChannel object
	 * 
	 * @param channel the specified WaveChannel object
	 */
	public PCMRingtone(WaveChannel channel) {
		wave = new Wave(channel);
	}
	
	/**
	 * This method returns the Wave object used for storing
	 * the digital audio data.
	 * 
	 * @return the Wave object used for storing the digital
	 * audio data
	 */
	public Wave getWave() {
		return wave;
	}
	
	/**
	 * This method sets the Wave object used for storing
	 * the digital audio data.
	 * 
	 * @param wave the Wave object used for storing the digital
	 * audio data
	 */
	public void setWave(Wave wave) {
		this.wave = wave;
	}
	
	/**
	 * This method returns the number of channels of this ringtone.
	 * 
	 * @return the number of channels of this ringtone
	 */
	public int getChannelCount() {
		return wave.getChannelCount();
	}
	
	/**
	 * This method returns the sampling rate of the digital
	 * audio data in this ringtone.
	 * 
	 * @return the sampling rate of the digital audio data
	 */
	public int getSamplingRate() {
		return wave.getSamplingRate();
	}
	
	/**
	 * This method returns the number of bits per sample of
	 * the digital audio data in this ringtone.
	 * 
	 * @return the number of bits per sample of the digital
	 * audio data
	 */
	public int getBitsPerSample() {
		return wave.getBitsPerSample();
	}
	
	/**
	 * This method returns the WaveChannel object corresponding
	 * to the specified channel number.
	 * 
	 * @param index the specified channel number
	 * @return the WaveChannel object corresponding to the 
	 * specified channel number
	 */
	public WaveChannel getChannel(int index) {
		return wave.getChannel(index);
	}
	
	/**
	 * This method sets the WaveChannel object corresponding to
	 * the specified channel number.
	 * 
	 * @param index the specified channel number
	 * @param channel the specified WaveChannel object.
	 */
	public void setChannel(int index, WaveChannel channel) {
		wave.setChannel(index, channel);
	}
	
	/**
	 * This method returns a new instance of the PCMRingtone
	 * that is a clone of this instance.
	 * 
	 * @return a new instance of the PCMRingtone that is a
	 * clone of this instance
	 */
	public Object clone() {
		PCMRingtone r = (PCMRingtone)super.clone();
		// super.clone() shares the wave field, so the copy gets its own Wave from wave.clone().
		r.wave = (Wave)wave.clone();
		return r;
	}
		
	/**
	 * This method performs digital-to-digital bitdepth change
	 * 
	 * @param bits the number of bits per sample of the new 
	 * data object
	 * @return the original object with only the bitdepth and
	 * the sampled data having been changed
	 */
	public Ringtone changeBitsPerSample(int bits) {
		// super.clone() is enough here because the wave field is replaced by the converted Wave at
		// once.
		PCMRingtone r = (PCMRingtone)super.clone();
		r.wave = wave.changeBitsPerSample(bits);
		return r;
	}
	
	/**
	 * This method performs digital-to-digital number of channels 
	 * change.
	 * 
	 * @param channels the number of audio channels of the new
	 * data ringtone
	 * @param algorithm the algorithm specification string used
	 * for the channel conversion
	 * @return the new altered ringtone of the same, preserved type 
	 */
	public Ringtone changeChannels(int channels, String algorithm) {
		PCMRingtone r = (PCMRingtone)super.clone();
		r.wave = wave.changeChannels(channels, algorithm);
		return r;
	}
	
	/**
	 * This method resamples each wave channel in this ringtone
	 * at the specified sampling rate.
	 * 
	 * @param samplingRate the specified sampling rate
	 * @return the resulting ringtone
	 */
	public Ringtone resample(int samplingRate) {
		PCMRingtone r = (PCMRingtone)super.clone();
		r.wave = wave.resample(samplingRate);
		return r;
	}
	
	/**
	 * One row per channel, {channel index, 1}; two channels give {{0,1},{1,1}}.
	 */
	public int[][] getMIPTable() {
		int channelCount = wave.getChannelCount();
		
		int[][] table = new int[channelCount][2];
		
		for(int i=0; i<channelCount; i++) {
			table[i][0] = i;
			table[i][1] = 1;
		}
		
		return table;
	}
	
	public void setMIPTable(int[][] table) {
		// do nothing
	}

	/**
	 * This ringtone fades its sample data out in the duration
	 * length(in ms) which passed in via parametre.
	 * 
	 * @param length the length in milliseconds of the fade 
	 * to be implemented
	 * @return an identical clone except for the faded sample
	 * data
	 */
	public Ringtone fade(int length) {
		PCMRingtone r = (PCMRingtone)super.clone();
		r.wave = wave.fade(length);
		return r;
	}
	
	public Ringtone filterNoise()
	{
		PCMRingtone r = (PCMRingtone)super.clone();
		// The low-pass cutoff is 80% of half the sampling rate, in integer math: 8000 Hz gives
		// 4000*4/5 = 3200 Hz. The second filter runs on r.wave, so both filters apply, low-pass
		// first.
		r.wave = wave.applyFilter(
			new BiquadButterworthLowpassFilter(
				wave.getSamplingRate(), (wave.getSamplingRate() / 2 * 4) / 5));
		r.wave = r.wave.applyFilter(
			new BiquadButterworthHipassFilter(wave.getSamplingRate(), 400));
		
		return r;	
	}
	
	public Ringtone makeVibrationOnly() {
		return this;
	}
	
	public Ringtone reducePolyphony(int intensity, int tracks,
			int coefficient) {
		return this;
	}
	
	/**
	 * This method returns the tempo of the sound samples in this ringtone
	 * 
	 * @return this method always returns 120 since wave has no other tempo.
	 */
	protected int getTempoInBpm()
	{
		return 120;
	}
	
	/**
	 * 500000 microseconds per quarter note is 60,000,000 / 120, matching getTempoInBpm.
	 */
	protected int getTempoInMpqn() {
		return 500000;
	}
	
	protected void setTempoInBpm(int TempoInBpm) {
		
	}
	
	protected void setTempoInMpqn(int TempoInMpqn) {
		
	}

	public int getType()
	{
		return 1;
	}
	
	public void print() {
		System.out.println(this);
	}
	
	public String toString() {
		return new String("[PCMRingtone channels=" + getChannelCount() + " freq=" + 
				getSamplingRate() + " bits=" + getBitsPerSample());
	}
	
	public boolean almostEquals(Ringtone r) {
		return equals(r);
	}
	
	/**
	 * This method calls the limit() method from this ringtone's super class Ringtone,
	 * with the desired file format String "WAVE" as parametre.
	 */
	public Ringtone limit(int maxByteSize) {
		return super.limit("WAVE", maxByteSize);
	}
	
	/**
	 *  This method should return the same ringtone truncated at the given index.
	 *  A side effect is that      
	 *  PCMRingtone r1 = r0.truncate(n);  
	 *  r1.getWave().getLength() == min(n, r0.getWave().getLength());
	 */
	public Ringtone truncate(int length) {
		// Each channel keeps its first min(length, channel length) samples; 1000 on a 600-sample
		// channel keeps 600. A negative length throws NegativeArraySizeException.
		PCMRingtone newRingtone = (PCMRingtone)clone();
		for (int ch = 0; ch < getChannelCount(); ch++) {
			int[] samples = new int[Math.min(length, getChannel(ch).getLength())];
			System.arraycopy(getChannel(ch).getSamples(), 0, samples, 0, Math.min(length, samples.length));
			newRingtone.getWave().setChannel(ch, 
					new WaveChannel(getSamplingRate(), getBitsPerSample(), samples));
		}
		return newRingtone;
	}
	
	/**
	 * Binary search for the longest prefix whose encoded size in formatName fits fileSize. Every
	 * probe encodes a full candidate, so this costs about log2(length) encodings. An empty wave
	 * skips the loop and returns truncate(0).
	 */
	public Ringtone limitBinary(int fileSize, String formatName) {
		Ringtone result = null;
		int a = 0;
		int b = wave.getLength() - 1;
		int n;
		while (a < b) {
			// Rounding up makes a = n always move a forward, so the loop ends once a == b.
			n = (a + b + 1) / 2;
			result = truncate(n);
			int tempSize = result.getRingtoneBytes(formatName).length;
			if (tempSize > fileSize) {
				b = n - 1;
			}
			else {
				if (tempSize < fileSize) {
					a = n;
				} else {
					// An exact size match stops early; a and b are unchanged, so the return below
					// truncates at this same n.
					break;
				}
			}
		}
		return truncate((a + b + 1) / 2);
	}
	
	/**
	 * Interpolation search that treats encoded size as roughly linear in sample count. With pa =
	 * 44, pb = 10044, a = 0, b = 10000 and fileSize = 5044, the first probe is n = 5000.
	 */
	public Ringtone limitInterpolation(int fileSize, String formatName) {
		int a = 0;
		int b = wave.getLength() - 1;
		int n = 0;
		int pa = truncate(a).getRingtoneBytes(formatName).length;
		int pb = truncate(b).getRingtoneBytes(formatName).length;
		int pn = 0;
		
		int opa = pa;
		int opb = pb;
		
		// If even truncate(0) is larger than fileSize, the loop never runs; n and pn stay 0 and
		// truncate(0) is returned.
		while ((b > a + 1) && (fileSize >= pa)) {
			n = a + (int)Math.floor((double)(fileSize - pa) / (double)(pb - pa) * (b - a));
			pn = ((PCMRingtone)truncate(n)).getRingtoneBytes(formatName).length;
			if (fileSize < pn) {
				b = n;
				pb = pn;
			}
			else if (fileSize > pn) {
				// A probe at 99% or more of fileSize is accepted rather than refined further.
				if ((double)pn / (double)fileSize >= 0.99) {
					break;
				}
				else {
					a = n;
					pa = pn;
				}
			}
			else {
				break;
			}
			// Stops once an iteration leaves both bounds unchanged, so the loop cannot repeat the
			// same probe forever.
			if ((opa != pa) || (opb != pb)) {
				opa = pa;
				opb = pb;
			}
			else {
				break;
			}
		}
		// If the last probe was over the limit, the lower bound a is the longest length known to
		// fit.
		if (pn > fileSize) {
			return truncate(a);
		} else {
			return truncate(n);
		}
	}
	
	public Ringtone truncateTracks(int tracks)
    {
		return (PCMRingtone)clone();
    }
	
	public Ringtone truncateChannels(int channels, int tracksToInclude)
	{
		return this;
	}

	public int getPolyphonyLevel()
	{
		return 1;
	}
	
	public Ringtone truncatePolyphonyLevel(int maxPolyphony)
	{
		return this;
	}
	
	public Ringtone truncateParts(int parts)
    {
		return this;
    }

	public int getChannelsCount()
	{
		return getChannelCount();
	}

	public Ringtone limitTime(int from, int to) {
		PCMRingtone pcmRingtone = (PCMRingtone)clone();
		
	
				pcmRingtone.setWave(pcmRingtone.getWave().limitTime(from, to));
				

		return pcmRingtone;
	}
	
	public Ringtone trim() {
		return trim(0.01);
	}
	
	public Ringtone trim(double muttingThreshold) {
		PCMRingtone pcmRingtone = (PCMRingtone)clone();
		
		int maxAmplitude = wave.getMaxAmplitude();
		
		// Samples within ±threshold * peak count as silence; a peak of 20000 at 0.01 gives the
		// band [-200, 200].
		int min = -(int)(maxAmplitude * muttingThreshold);
		int max = (int)(maxAmplitude * muttingThreshold);
		
		int start = 0;
		int end = wave.getLength() - 1;
			
		// when every sample is silent, start ends past end and the result is empty
		loop:
		for (; start <= end; start++) {
			for (int j = 0; j < getChannelCount(); j++) {
				// A channel shorter than start is skipped. The first channel with a non-silent
				// sample at start ends the scan.
				if (start < getChannel(j).getLength() && (min > getChannel(j).getSample(start) || getChannel(j).getSample(start) > max)) {
					break loop;
				}
			}
		}
		
		loop:
		for (; end >= start; end--) {
			for (int j = 0; j < getChannelCount(); j++) {
				if (end < getChannel(j).getLength() && (min > getChannel(j).getSample(end) || getChannel(j).getSample(end) > max)) {
					break loop;
				}
			}
		}
		
		for (int i = 0; i < getChannelCount(); i++) {
			// The kept length is min(end + 1, channel length) - start, or 0 when the channel is
			// shorter than start. With start 100, end 899 and 500 samples, 400 are kept.
			int[] samples = new int[start < getChannel(i).getLength()? (Math.min(end + 1, getChannel(i).getLength()) - start) : 0];
			System.arraycopy(getChannel(i).getSamples(), start, samples, 0, samples.length);
			pcmRingtone.setChannel(i, new WaveChannel(getSamplingRate(), getBitsPerSample(), samples));
		}

		return pcmRingtone;
	}
	
	public Sample[] getPCMSamples()
	{
		return new Sample[0];
	}
	
	public Sample[] getUniquePCMSamples()
	{
		return new Sample[0];
	}

	public int getTracksCount() {
		return 1;
	}

	public int getDuration() {
		// The long cast keeps length * 1000 from overflowing; 88200 samples at 44100 Hz give 2000
		// ms. A sampling rate of 0 throws ArithmeticException.
		return (int)(wave.getLength() * 1000L / (long)getSamplingRate());
	}

	public int getDuration(boolean isMono) {
		if (isMono) {
			return getDuration();
		}
		return 0;
	}

	public int getTrackNotesCount(int track) {
		return 0;
	}

	public int getInstantPolyphony(int instant) {
		return 1;
	}

	public void setSongVolume(int volume) {
		wave.setVolume(volume);
	}
	
	public int getSongVolume() {
		return wave.getVolume();
	}

	public Ringtone truncateTracks(int tracks, int[] tracksId, int tracksCount) {
		return this;
	}
	
	public Ringtone filterPercussionInstruments(int filterLevel)
	{
		return this;
	}
	public Ringtone limitFrequency(
		int highPassFrequency, int lowPassFrequency)
	{
		// Both cutoffs use this wave's sampling rate. The low-pass runs first and the high-pass
		// runs on its output, leaving the band between the two frequencies.
		PCMRingtone r = (PCMRingtone)super.clone();
		r.wave = wave.applyFilter(new BiquadButterworthLowpassFilter(
			wave.getSamplingRate(), lowPassFrequency));
		r.wave = r.wave.applyFilter(new BiquadButterworthHipassFilter(
			wave.getSamplingRate(), highPassFrequency));
		
		return r;
	}
	
	/**
	 * Both ringtones are raised to the larger channel count, sampling rate and bit depth before
	 * joining. Mono 8000 Hz 8-bit plus stereo 16000 Hz 16-bit gives stereo 16000 Hz 16-bit. The
	 * normalized copy of this, with r's samples after its own, is returned.
	 */
	public Ringtone append(Ringtone r)
	{
		PCMRingtone thisPCMRingtone = this;
		PCMRingtone thatPCMRingtone = RingtoneUtils.getPCMRingtone(r, true);
		
		int channels = Math.max(thisPCMRingtone.getChannelCount(),
			thatPCMRingtone.getChannelCount());
		int samplingRate = Math.max(thisPCMRingtone.getSamplingRate(),
			thatPCMRingtone.getSamplingRate());
		int bitsPerSample = Math.max(thisPCMRingtone.getBitsPerSample(),
			thatPCMRingtone.getBitsPerSample());
		PCMRingtone thisPCMRingtoneNormalized =
			(PCMRingtone)((PCMRingtone)
				thisPCMRingtone.changeBitsPerSample(bitsPerSample)).
					resample(samplingRate);
		thisPCMRingtoneNormalized.setWave(
			thisPCMRingtoneNormalized.getWave().expandChannels(channels));
		PCMRingtone thatPCMRingtoneNormalized =
			(PCMRingtone)((PCMRingtone)
				thatPCMRingtone.changeBitsPerSample(bitsPerSample)).
					resample(samplingRate);
		thatPCMRingtoneNormalized.setWave(
			thatPCMRingtoneNormalized.getWave().expandChannels(channels));
		
		WaveChannel[] thisChannels =
			thisPCMRingtoneNormalized.getWave().getChannels();
		WaveChannel[] thatChannels =
			thatPCMRingtoneNormalized.getWave().getChannels();
		// Indexing thatChannels by this loop is only valid because expandChannels(channels) gave
		// both sides the same channel count.
		for (int i = 0; i < thisChannels.length; i++)
		{
			int[] thisSamples = thisChannels[i].getSamples();
			int[] thatSamples = thatChannels[i].getSamples();
							
			thisChannels[i].setSamples(
				NumericUtils.glueArrays(thisSamples, thatSamples));
		}		
		
		return thisPCMRingtoneNormalized;
	}

	public void substituteInstruments(Map imap)
		throws IncorrectInstrumentException
	{
		// No instruments in this ringtone, nothing to do
	}
	
	public Ringtone mix(Ringtone r)
	{
		// r is cloned first, so the tempo, rate and depth changes below do not touch the caller's
		// object.
		r = (Ringtone)r.clone();
		
		if (r instanceof MonoRingtone)
		{
			if (((MonoRingtone)r).getNotes().size() == 0)
			{
				return this;
			}
			// With a non-empty MonoRingtone, the result is a PolyRingtone of this whose score is
			// the mono's score, retimed to this ringtone's tempo and ppqn.
			PolyRingtone thatR = RingtoneUtils.getPolyRingtone(this);
			PolyRingtone thisR = RingtoneUtils.getPolyRingtone(
				(MonoRingtone)r);
			thisR.changeTempo(
				thatR.getScore().getTempo(),
					thatR.getScore().getPpqn());
			thatR.setScore(thisR.getScore());
			
			return thatR;
		}
		if (r instanceof PolyRingtone)
		{
			boolean containsNotes = ((PolyRingtone)r).getScore().hasNotes();
			boolean containsPCMData = false;
			if (!(((PolyRingtone)r).getPcmScore().isEmpty()))
			{
				containsPCMData = true;
			}
			
			if (!containsNotes && !containsPCMData)
			{
				return this;
			}
			PolyRingtone thatR = RingtoneUtils.getPolyRingtone(this);
			((PolyRingtone)r).changeTempo(
				thatR.getScore().getTempo(),
					thatR.getScore().getPpqn());
			if (containsNotes)
			{
				thatR.setScore(((PolyRingtone)r).getScore());
			}
			if (containsPCMData)
			{
				thatR.getPcmScore().mergePCMScore(
					((PolyRingtone)r).getPcmScore());
			}
			return thatR;
		}
		// Two PCM ringtones mix by stacking channels: r's channels follow this one's, so stereo
		// plus mono gives 3 channels. An empty r, or any other ringtone type, returns this
		// unchanged.
		if (r instanceof PCMRingtone)
		{
			if (((PCMRingtone)r).getWave().getLength() == 0)
			{
				return this;
			}
			
			PCMRingtone thatR = (PCMRingtone)this.clone();
			
			int thatSamplingRate = thatR.getWave().getSamplingRate();
			int thatBitsPerSample = thatR.getWave().getBitsPerSample();
			// r is converted to this ringtone's sampling rate and bit depth so all stacked
			// channels share one format.
			if (((PCMRingtone)r).getWave().getSamplingRate() != 
				thatSamplingRate)
			{
				((PCMRingtone)r).setWave(((PCMRingtone)r).getWave().
					resample(thatSamplingRate));					
			}
			if (((PCMRingtone)r).getWave().getBitsPerSample() !=
				thatBitsPerSample)
			{
				((PCMRingtone)r).setWave(((PCMRingtone)r).getWave().
					changeBitsPerSample(thatBitsPerSample));
			}
			
			WaveChannel[] newThatChannels = new WaveChannel[
				thatR.getWave().getChannelCount() +
					((PCMRingtone)r).getWave().getChannelCount()];
			System.arraycopy(
				thatR.getWave().getChannels(), 0, newThatChannels, 0,
				thatR.getWave().getChannelCount());
			System.arraycopy(
				((PCMRingtone)r).getWave().getChannels(), 0, newThatChannels,
				thatR.getWave().getChannelCount(),
				((PCMRingtone)r).getWave().getChannelCount());
			thatR.getWave().setChannels(newThatChannels);
			return thatR;
		}
		return this;
	}

	public double getBitrate() {
		return bitrate;
	}

	public void setBitrate(double bitrate) {
		this.bitrate = bitrate;
	}
	

}
