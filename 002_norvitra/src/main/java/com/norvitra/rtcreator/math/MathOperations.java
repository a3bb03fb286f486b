package com.norvitra.rtcreator.math;

/**
 * Sample arithmetic of the SMAF (MA-2, MA-3) formats.
 */
public class MathOperations {
	/**
	 * Compresses samples to SMAF ADPCM (the 4-bit Yamaha ADPCM).
	 * 
	 * @param samples
	 *            16-bit samples
	 * @param rate
	 *            ADPCM rate in kbit/s at 8000 Hz; SMAF has only 32 (4 bits a sample)
	 * @return the ADPCM data, two samples a byte
	 */
	public static byte[] getADPCMFromPCM(int[] samples, int rate) {
		return new YamahaADPCMCodec().encode(samples);
	}

	/**
	 * Expands SMAF ADPCM (the 4-bit Yamaha ADPCM) to samples.
	 * 
	 * @param data
	 *            the ADPCM data, two samples a byte
	 * @param rate
	 *            ADPCM rate in kbit/s at 8000 Hz; SMAF has only 32 (4 bits a sample)
	 * @return 16-bit samples
	 */
	public static int[] getPCMFromADPCM(byte[] data, int rate) {
		return new YamahaADPCMCodec().decode(data);
	}
}
