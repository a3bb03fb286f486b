/*
 * ADPCM wave file with format tag 64 and a fixed 4-bit depth, built through the parent's
 * conversion.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;

public class G721WaveFile extends ITUADPCMWaveFile {
	public G721WaveFile() {
	}

	public int getFormatTag() {
		return 64;
	}

	/**
	 * Ignores the stored field, so setBitsPerSample has no effect on what this class reports.
	 */
	public int getBitsPerSample() {
		return 4;
	}

	public WaveFile createFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions) {
		G721WaveFile g721WaveFile = new G721WaveFile();
		createWaveFromRingtone(ringtone, comboBoxStringFormatOptions, g721WaveFile);
		return g721WaveFile;
	}
}
