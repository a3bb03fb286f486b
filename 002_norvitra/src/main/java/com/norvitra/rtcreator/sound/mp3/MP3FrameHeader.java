/*
 * Reads fields of an MP3 frame header from a byte array at a given offset and derives the frame
 * size from them. accept checks the 11 sync bits and rejects version code 1, layer code 0, bitrate
 * code 15 and sampling code 3. calcFrameSize decodes version and layer first, because samples per
 * frame, bitrate row, sampling rate position and padding size all depend on them. Every method is
 * static and reads at most bytes off to off+2, so callers must ensure three bytes are present.
 */
package com.norvitra.rtcreator.sound.mp3;

import com.norvitra.common.NumericUtils;

public class MP3FrameHeader {
	/**
	 * Row is picked by version and layer in calcFrameBitrate, column by the bitrate code; rows
	 * hold 15 entries, so only codes 0 to 14 index them, and accept rejects code 15.
	 */
	static final int[][] BITRATE_MATRIX = {
		{0x100, 0x20, 0x40, 0x60, 0x80, 0xA0, 0xC0, 0xE0, 0x100,
		 0x120, 0x140, 0x160, 0x180, 0x1A0, 0x1C0},
		{0x80, 0x20, 0x30, 0x38, 0x40, 0x50, 0x60, 0x70, 0x80,
		 0xA0, 0xC0, 0xE0, 0x100, 0x140, 0x180},
		{0x70, 0x20, 0x28, 0x30, 0x38, 0x40, 0x50, 0x60, 0x70,
		 0x80, 0xA0, 0xC0, 0xE0, 0x100, 0x140},
		{0x80, 0x20, 0x30, 0x38, 0x40, 0x50, 0x60, 0x70, 0x80,
		 0x90, 0xA0, 0xB0, 0xC0, 0xE0, 0x100},
		{0x40, 0x08, 0x10, 0x18, 0x20, 0x28, 0x30, 0x38, 0x40,
		 0x50, 0x60, 0x70, 0x80, 0x90, 0xA0}
	};

	/**
	 * Laid out as three entries per sampling code, one for each version value 3, 2 and 0 in that
	 * order; code 0 with version 2 reads index 1, which is 22050.
	 */
	static final int[] SAMPLING_RATE_MATRIX = {
		44100, 22050, 11025, 48000, 24000, 12000, 32000, 16000, 8000
	};

    public MP3FrameHeader() {
    }

    public static boolean accept(byte[] b, int off){
    	if(getSync(b, off) == 0x7ff
    			&& calcMpegVersion(b, off) != 1
    			&& calcLayer(b, off) != 0
    			&& calcBitrateCode(b, off) != 15
    			&& calcSamplingRateCode(b, off) != 3
    	){
    		return true;
    	}
    	return false;
    }
    
    public static int getSync(byte[] b, int off){
    	// Joins all 8 bits of the first byte with the top 3 bits of the second into an 11-bit
    	// value, which equals 0x7ff only when all 11 bits are set.
    	return ((0xff & b[off]) << 3) + ((0xe0 & b[off + 1]) >> 5);
    }
    
    public static int calcMpegVersion(byte[] b, int off){
    	return NumericUtils.getNumber(b[off + 1], 4, 2);
    }
    
    public static int calcLayer(byte[] b, int off){
    	return NumericUtils.getNumber(b[off + 1], 2, 2);
    }

    public static int calcCRCFlag(byte[] b, int off){
    	return b[off + 1] & 0x01;
    }
    
    public static int calcBitrateCode(byte[] b, int off){
    	return NumericUtils.getNumber(b[off + 2], 7, 4);
    }

    public static int calcSamplingRateCode(byte[] b, int off){
    	return NumericUtils.getNumber(b[off + 2], 3, 2);
    }
    
    public static int calcFrameBitrate(byte[] b, int off, int version, int layer){
    	int bitrateCode = calcBitrateCode(b, off);
    	int bitrate = 0;
    	
    	if(version == 3 && layer == 3)
    		bitrate = BITRATE_MATRIX[0][bitrateCode];
    	if(version == 3 && layer == 2)
    		bitrate = BITRATE_MATRIX[1][bitrateCode];
    	if(version == 3 && layer == 1)
    		bitrate = BITRATE_MATRIX[2][bitrateCode];
    	if((version == 0 || version == 2) && layer == 3)
    		bitrate = BITRATE_MATRIX[3][bitrateCode];
    	if((version == 0 || version == 2) && (layer == 2 || layer == 1))
    		bitrate = BITRATE_MATRIX[4][bitrateCode];
    	
    	return bitrate;
    }

    public static int calcSamplingRate(byte[] b, int off, int version){
    	int samplingCode = calcSamplingRateCode(b, off);
    	int samplingRate = 0;
    	if(version == 3)
    		samplingRate = SAMPLING_RATE_MATRIX[samplingCode * 3];
    	if(version == 2)
    		samplingRate = SAMPLING_RATE_MATRIX[samplingCode * 3 + 1];
    	if(version == 0)
    		samplingRate = SAMPLING_RATE_MATRIX[samplingCode * 3 + 2];

    	return samplingRate;
    }
    
    public static int calcSamplesPerFrame(int version, int layer){
    	int samples;
    	
    	if(layer == 3)	samples = 384;
    	else if(layer == 2)	samples = 1152;
    	else if(layer == 1 && version == 3)	samples = 1152;
    	else	samples = 576;
    	
    	return samples;
    }
    
    public static int calcFrameSize(int samples, int frameBitrate, int frameSamplingRate, int paddingSize){
    	// samples / 8 is integer division done before the multiply; 1152 samples at bitrate 0x80
    	// and 44100 Hz gives 144*128 = 18432, divided by 44100 and times 1000 is 417.96, floored
    	// to 417, then padding is added and 4 subtracted.
    	return (int) Math.floor(1000.0 * ((double)(samples / 8 * frameBitrate) / frameSamplingRate)) + paddingSize - 4;
    }
    
    public static int calcFrameSize(byte[] b, int off){
    	int version = calcMpegVersion(b, off);
    	int layer = calcLayer(b, off);
    	int samples = calcSamplesPerFrame(version, layer);
    	int frameBitrate = calcFrameBitrate(b, off, version, layer);
    	int frameSamplingRate = calcSamplingRate(b, off, version);
    	int paddingBit = calcPaddingBit(b, off);
    	int paddingSize = calcPaddingSize(paddingBit, layer);

    	return (int) Math.floor(1000.0 * ((double)(samples / 8 * frameBitrate) / frameSamplingRate)) + paddingSize - 4;
    }
    
    public static int calcPaddingBit(byte[] b, int off){
    	return (b[off + 2] >> 1) & 1;
    }
    
    public static int calcPaddingSize(int paddingBit, int layer){
    	int paddingSize = 0;
    	if(paddingBit == 1){
    		if(layer == 3)	paddingSize = 4;
    		else	paddingSize = 1;
    	}
    	return paddingSize;
    }
    
}
