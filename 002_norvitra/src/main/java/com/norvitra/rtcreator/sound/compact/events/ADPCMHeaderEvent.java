/*
 * Serialises a block of ADPCM sample data, with its sampling-rate byte, into an extended wave
 * event. getBytes writes the delta byte, an 0xFF 0xFF marker, a two-byte length, four fixed header
 * bytes, the rate and then the raw data.
 */
package com.norvitra.rtcreator.sound.compact.events;

import com.norvitra.common.NumericUtils;
import com.norvitra.common.io.BitArrayOutputStream;

import java.io.IOException;

public class ADPCMHeaderEvent extends Event {

	private byte samplingRate;
	private byte[] adpcmData;
	
	/**
	 * The array is kept as passed, and time stays 0 until setTime is called.
	 */
	public ADPCMHeaderEvent(byte samplingRate, byte[] adpcmData) {
		this.samplingRate = samplingRate;
		this.adpcmData = adpcmData;
	}
	
	public String toString() {
		return "[ADPCMHeaderEvent - Time: " + this.getTime() + " Sampling rate: " + this.getSamplingRate() + " ADPCM data length: " + this.getAdpcmData().length + " ]";
	}
	
	public byte[] getBytes(int runningOffset) {
		try {
			BitArrayOutputStream bitOut = new BitArrayOutputStream();
			
			bitOut.write(runningOffset);
			bitOut.write(0xFF);
			bitOut.write(0xFF);
			
			// For 100 data bytes the length is 105. Only elements 2 and 3 of the array from
			// NumericUtils.intToBytes are written, so any part of the count held in elements 0 and
			// 1 is dropped.
			byte [] length = NumericUtils.intToBytes(adpcmData.length + 5); // Add 5: 4 bytes for the header + 1 byte for the sampling rate
			
			bitOut.write(length[2]);
			bitOut.write(length[3]);
			bitOut.write(0x11); // wave
			bitOut.write(0xF0); // ADPCM
			bitOut.write(0x02);
			bitOut.write(0x01);
			bitOut.write(samplingRate);
			
			bitOut.write(adpcmData);
						
			return bitOut.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new byte [0];
	}

	/**
	 * @return the adpcmData
	 */
	public byte[] getAdpcmData() {
		return adpcmData;
	}

	/**
	 * @return the samplingRate
	 */
	public byte getSamplingRate() {
		return samplingRate;
	}
}
