/*
 * A-law variant of the companded wave handling: reports format tag 6 and supplies the A-law codec
 * that the parent uses.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.math.ALawCodec;
import com.norvitra.rtcreator.math.Codec;

public class ALawWaveFile extends ITULawWaveFile {
	public ALawWaveFile() {
	}

	public int getFormatTag() {
		return 6;
	}

	/**
	 * Builds a fresh instance and lets the parent fill in its header fields and encoded data.
	 */
	public WaveFile createFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions) {
		ALawWaveFile alawWaveFile = new ALawWaveFile();
		createWaveFromRingtone(ringtone, comboBoxStringFormatOptions, alawWaveFile);
		return alawWaveFile;
	}

	public Codec getCodec() {
		return new ALawCodec();
	}
}
