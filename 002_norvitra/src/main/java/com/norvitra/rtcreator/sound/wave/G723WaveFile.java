/*
 * ADPCM wave file with format tag 20 whose bits per sample are set per instance by the
 * constructor.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;

public class G723WaveFile extends ITUADPCMWaveFile {
	public G723WaveFile(int bitsPerSample) {
		this.setBitsPerSample(bitsPerSample);
	}

	public int getFormatTag() {
		return 20;
	}

	public WaveFile createFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions) {
		// The copy takes this instance's depth, so a 3-bit prototype yields 3-bit files.
		G723WaveFile g723WaveFile = new G723WaveFile(this.getBitsPerSample());
		this.createWaveFromRingtone(ringtone, comboBoxStringFormatOptions, g723WaveFile);
		return g723WaveFile;
	}
}
