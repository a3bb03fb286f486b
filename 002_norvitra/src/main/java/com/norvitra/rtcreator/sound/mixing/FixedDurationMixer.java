/*
 * Mixes wave fragments into a zeroed buffer of fixed length. Each fragment is placed at a
 * millisecond offset, scaled by ratio, added to what is already there, and clamped to the signed
 * range of bitsPerSample.
 */
package com.norvitra.rtcreator.sound.mixing;

import com.norvitra.rtcreator.WaveChannel;

import java.util.Arrays;

/**
 * 
 * Mixer which creates space to put fragments.
 *
 */
public class FixedDurationMixer 
{
	int sampleRate;
	int bitsPerSample;
	int[] mix;
	double ratio = 1;
	
	public FixedDurationMixer( int sampleRate, int bitsPerSample, int lengthMillis, double ratio )
	{
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		// The long cast keeps lengthMillis*sampleRate from overflowing; for example, 2000 ms at
		// 8000 Hz gives 16000 samples.
		mix = new int[(int)((long)lengthMillis * sampleRate / 1000)];
		Arrays.fill( mix, 0 );
		this.ratio = ratio;
	}
	
	public void addWaveFragment( int offsetMillis, int lengthMillis, int[] sampleData )
	{
		// For 16 bits the clamp range is -32768..32767.
		int minValue = -( 1 << ( bitsPerSample - 1 ) );
		int maxValue = ( 1 << ( bitsPerSample - 1 ) ) - 1;
		int offset = getSampleNumber( offsetMillis );
        // The length comes from the difference of two rounded-down positions, so adjacent
        // fragments meet with no gap or overlap.
        int length = getSampleNumber( offsetMillis + lengthMillis ) - offset;
        
        // Samples past the buffer end are dropped, and a fragment shorter than its window adds
        // nothing for the rest of that window.
        for (int i = 0; i < length && (i + offset < mix.length); ++i) 
        {
            int sample = (i < sampleData.length) ? sampleData[i] : 0;
            // The compound assignment casts the scaled sum back to int, truncating toward zero.
            mix[offset + i] += sample * ratio;
            if( mix[offset + i] > maxValue ) 
            {
            	mix[offset + i] = maxValue;
            }
            if( mix[offset + i] < minValue ) 
            {
            	mix[offset + i] = minValue;
            }
        }
	}
	
	 private int getSampleNumber(int offsetMillis) 
	 {
	        return (int)((long)offsetMillis * sampleRate / 1000);
	 }
	 
	 public int[] getMixedSamples()
	 {
		 // Returns the live buffer, so later fragments still change it.
		 return mix;
	 }
	 
	 public WaveChannel getMixedWaveChannel()
	 {
		 return new WaveChannel( sampleRate, bitsPerSample, getMixedSamples() );
	 }

}
