/*
 * Folds PCM data into one growing channel. Each addTrack combines the incoming samples with the
 * current ones position by position, and the result becomes the new channel contents. The channel
 * argument is never used, so all channels of a wave or sample collapse into mono. Where both
 * inputs are non-silent, they are combined by a weight that is recomputed on every call from the
 * peaks of the two inputs.
 */
package com.norvitra.rtcreator.sound.mixing;

import com.norvitra.rtcreator.Sample;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.sound.resampling.Tools;

/**
 * Mixes added PCM samples with proper offsets (in milliseconds). 
 *
 */

public class SampleMixer 
{
	/**
	 * Default weight of about 0.707; it applies only until the first addTrack replaces it.
	 */
	public static final double TWO_AS_ONE = 1 / Math.sqrt(2);
	protected WaveChannel waveChannel;
	protected double weight;
	protected int silenceValue;
	
	private double rate;
	
	private SampleMixer( WaveChannel waveChannel, double weight)
	{
		this.waveChannel = waveChannel;
		this.weight = weight;
		// Samples per millisecond, computed with integer division before widening: 22050 Hz gives
		// 22.0, not 22.05.
		rate =  waveChannel.getSamplingRate()/1000;
		
		silenceValue = 0;
	}
	
	/**
	 * Factory.
	 */
	public static SampleMixer createSampleMixer( int sampleRate, int bitsPerSample )
	{
		return createSampleMixer( sampleRate, bitsPerSample, TWO_AS_ONE );
	}
	
	/**
	 * Factory. 
	 */
	public static SampleMixer createSampleMixer( int sampleRate, int bitsPerSample, double weight )
	{
		WaveChannel waveChannel = new WaveChannel( sampleRate, bitsPerSample, new int[0] );
		
		return new SampleMixer( waveChannel, weight );
	}
	
	/**
	 * Adds wave converting to mono.
	 * 
	 * @param wave
	 */
	public void addSampleData( Wave wave )
	{
		for( int chn = 0; chn < wave.getChannelCount(); chn++ )
			addTrack( wave.getChannel(chn).getSamples(), chn );	
	}
	
	public void addTrack( int a[], int channel )
	{
		int[] b = waveChannel.getSamples();
        int len = Math.max( a.length, b.length );
        
        // Overwrites the weight from the factory with one fitted to this pair of inputs.
        weight = getNormalizationMultiplier( b, a );
        
        int mix[] = new int[ len ];
        int a0, a1;
        for( int i = 0; i < len; i++ )
        {
            a0 = ( i < b.length ) ? b[ i ] : silenceValue;
            a1 = ( i < a.length ) ? a[ i ] : silenceValue;
            // A silent position on either side takes the other side unweighted; only overlapping
            // non-silent values are merged.
            if( a0 != silenceValue )
            {
                if( a1 != silenceValue )
                {
                    mix[ i ] = merge( a0, a1 );
                    continue;
                }
                mix[ i ] = a0;
                continue;
            }
            if( a1 != silenceValue )
            {
                mix[ i ] = a1;
                continue;
            }
            mix[ i ] = silenceValue;
        }

        waveChannel.setSamples( mix );
	}
	
	/**
	 * Adds sample to mix, counting its offset.
	 * 
	 * @param sample
	 */
	public void addSample( Sample sample )
	{
		for( int chn = 0; chn < sample.getChannels(); chn++ )
			addTrack( createRealTrack( sample, chn ), chn );	
	}
	
	private int[] createRealTrack( Sample sample, int chn )
	{
		// The start is rounded up and the end rounded down: at 8 samples/ms, an offset of 10.1 ms
		// starts at sample 81.
		int realOffset = Tools.ceil( sample.getOffset() * rate );
		int realEndOffset = Tools.floor( sample.getEndOffset() * rate );
		
		int[] originSamples = sample.getChannelSamples( chn );
		
		// The track spans from time zero to the end offset; positions before the start or past the
		// source data are filled with the sample's mid value.
		int[] track = new int[ realEndOffset ];
		
		int middleValue = sample.getMidValue();
		for( int i = 0; i < track.length; i++ )
			if( i >= realOffset && i < realEndOffset && (i - realOffset) < originSamples.length )
				track[i] = originSamples[i - realOffset];
			else track[i] = middleValue;
		
		return track;
	}
	
	protected int merge( int a, int b )
	{
		return merge( a, weight, b, weight);
	}
	
	
    public int merge( int a, double c0, int b, double c1 )
    {
        return (int)Math.round( c0 * a + c1 * b );
    }
    
    public WaveChannel getWaveChannel()
    {
    	return waveChannel;
    }
    
    /*
     * Returns multiplier which
     * insures that sum of two waves
     * do not exceed bounds. It also 
     * keeps volume at as high level
     * as possible.
     * 
     */
    private static double getNormalizationMultiplier( int[] b, int[] a )
    {
        int length = Math.min( a.length, b.length );
        int maxA = 0;
        int maxB = 0;
        int max = 0;
        
        for( int i = 0; i < length; i++ )
        {
            int absX = Math.abs( a[i] );
            if( maxA < absX ) maxA = absX;
            absX = Math.abs( b[i] );
            if( maxB < absX ) maxB = absX;               
            absX = Math.abs( a[i] + b[i] );
            if( max < absX ) max = absX;
        }
        // The larger single peak is divided by the peak of the plain sum over the overlap. For
        // example, peaks of 100 and 80 with a summed peak of 150 give 0.667, so the merged values
        // never exceed the louder input's peak.
        return Math.max( maxA, maxB ) * Math.pow(max, -1);
    }

	
}
