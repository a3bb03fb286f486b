/*
 * Format-20 ADPCM wave file preset to 5 bits per sample.
 */
package com.norvitra.rtcreator.sound.wave;

public class G72340WaveFile extends G723WaveFile {
	public G72340WaveFile() {
		super(5);
	}
}
