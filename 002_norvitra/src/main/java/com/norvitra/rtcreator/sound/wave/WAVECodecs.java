package com.norvitra.rtcreator.sound.wave;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage for supported WAVE codecs
 */
public class WAVECodecs {
	/** Storage for WAVE codecs */
	static Map waveCodecs = new HashMap();

	/**
	 * These shared instances are returned to every caller, so state set on one (channels, data,
	 * info) is seen by all later lookups of the same codec.
	 */
	static WaveFile pcmWave = new PCMWaveFile();
	static WaveFile imaWave = new IMAADPCMWaveFile();
	static WaveFile mulawWave = new MuLawWaveFile();
	static WaveFile alawWave = new ALawWaveFile();
	static WaveFile g72624Wave = new G72324WaveFile();
	static WaveFile g72632Wave = new G721WaveFile();
	static WaveFile g72640Wave = new G72340WaveFile();
	static WaveFile mpegLayer3Wave = new MPEGLayer3WaveFile();

	static {
		// The name "" gets its own PCM instance, separate from the one registered under tag 1.
		waveCodecs.put("", new PCMWaveFile());
		// Names are matched exactly, leading space included.
		waveCodecs.put(" IMA-ADPCM", imaWave);
		waveCodecs.put(" ULAW", mulawWave);
		waveCodecs.put(" ALAW", alawWave);
		waveCodecs.put(" G726 24", g72624Wave);
		waveCodecs.put(" G726 32", g72632Wave);
		waveCodecs.put(" G726 40", g72640Wave);

		// register WAVE codecs by format tag
		waveCodecs.put(new Integer(1), pcmWave);
		// String and Integer keys share one map without clashing because they are different types.
		waveCodecs.put(new Integer(17), imaWave);
		waveCodecs.put(new Integer(7), mulawWave);
		waveCodecs.put(new Integer(6), alawWave);
		waveCodecs.put(new Integer(64), g72632Wave);
		waveCodecs.put(new Integer(20), g72624Wave);
		waveCodecs.put(new Integer(85),
				mpegLayer3Wave);
	}

	/** Private constructor, no instances */
	private WAVECodecs() {
	}

	/**
	 * Get codec by name
	 * 
	 * @param name
	 *            name of the codec
	 */
	public static WaveFile getCodec(String name) {
		// Returns null for an unknown name.
		return (WaveFile) waveCodecs.get(name);
	}

	/**
	 * Get codec by format
	 * 
	 * @param code
	 *            format of the codec
	 */
	public static WaveFile getCodec(int code) {
		// Returns null for an unregistered tag.
		return (WaveFile) waveCodecs.get(new Integer(code));
	}
}
