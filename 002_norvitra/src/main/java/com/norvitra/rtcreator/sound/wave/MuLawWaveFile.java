/*
 * Mu-law variant of the companded wave handling: reports format tag 7 and supplies the mu-law
 * codec that the parent uses.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.math.Codec;
import com.norvitra.rtcreator.math.MuLawCodec;

public class MuLawWaveFile extends ITULawWaveFile {
	public MuLawWaveFile() {
	}

	public int getFormatTag() {
		return 7;
	}

	/**
	 * Builds a fresh instance for the parent to fill with header fields and encoded data.
	 */
	public WaveFile createFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions) {
		MuLawWaveFile muLawWaveFile = new MuLawWaveFile();
		createWaveFromRingtone(ringtone, comboBoxStringFormatOptions, muLawWaveFile);
		return muLawWaveFile;
	}

	public Codec getCodec() {
		return new MuLawCodec();
	}
}
