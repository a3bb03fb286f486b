package com.norvitra.rtcreator.test;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.IOException;

/**
 * Convert MIDI file into wave file
 */
public class MidiToWave {
	/** Source MIDI file */
	private String midiFile;
	/** Destination wave file. */
	private String waveFile;

	/**
	 * Constructor
	 * 
	 * @param midiFile
	 *            source MIDI file
	 * @param waveFile
	 *            destination wave file.
	 */
	public MidiToWave(String midiFile, String waveFile) {
		this.midiFile = midiFile;
		this.waveFile = waveFile;
	}

	/**
	 * Start conversion
	 */
	public void convert() {
		try {
			// The format names "MIDI" and "WAVE" must match names the library recognises.
			Ringtone ringtone = Ringtone.openRingtone("MIDI", midiFile);
			ringtone.saveRingtone("WAVE", waveFile);
		} catch (RingtoneParseException e) {
			// The messages drop the exception, so the underlying cause is not shown.
			System.out.println("Couldn't read " + midiFile + " as MIDI");
		} catch (RingtoneConvertException e) {
			System.out.println("Couldn't write " + waveFile + " as WAVE");
		} catch (IOException e) {
			System.out.println("Input/output error occured");
		}
	}

	/**
	 * Test program
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {
		// Arguments beyond the second are ignored.
		if (args.length < 2) {
			System.out.println("Usage: java -cp ... " + MidiToWave.class
					+ " <midi file> <wave file>");
			return;
		}
		MidiToWave obj = new MidiToWave(args[0], args[1]);
		obj.convert();
	}
}
