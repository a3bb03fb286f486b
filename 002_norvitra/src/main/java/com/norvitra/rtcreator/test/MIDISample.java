package com.norvitra.rtcreator.test;

import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.TimeNote;

import java.io.IOException;

/**
 * Test MIDI creation library
 */
public class MIDISample {
	/**
	 * Create a simple drum score and save it as CMX
	 */
	public static void createSimpleMIDIFile() throws IOException {
		// create polyphonic ringtone
		PolyRingtone pr = new PolyRingtone();

		// create score
		Score score = new Score();
		// one beat lasts 500 ms
		score.setTempo(500000);
		// 480 pulses per quarter note
		score.setPpqn(480);
		// create one part for drums
		Part score1 = new Part();
		// part description
		score1.setChannel(9);
		// With the tempo and ppqn set above, one pulse lasts 500000 / 480, about 1042
		// microseconds.
		score1.setInstrument(0);
		// append different types of drum
		score1.append(new TimeNote(        800, 65, 4500, 120, 100, 100));
		score1.append(new TimeNote( 6000,  45, 1500,  60, 100, 100));
		// The underscore literal needs Java 7 or later and equals 10000.
		score1.append(new TimeNote(10_000, 50, 5000,  45, 100, 100));
		// append part to a score
		score.append(score1);

		// set score into a ringtone
		pr.setScore(score);
		// write CMX file
		pr.saveRingtone("CMX", "D:/1.pmd");
	}

	/**
	 * Test program
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) throws IOException {
		// Writes to a fixed output path, and I/O errors propagate out of main.
		MIDISample.createSimpleMIDIFile();
	}
}
