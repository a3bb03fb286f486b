/*
 * Format-20 ADPCM wave file preset to 3 bits per sample.
 */
package com.norvitra.rtcreator.sound.wave;

public class G72324WaveFile extends G723WaveFile {
	public G72324WaveFile() {
		super(3);
	}
}
