/*
 * Encodes a ringtone as Motorola byte text. A polyphonic input is first reduced to one voice, the
 * tempo is bucketed to one digit, and up to 35 tempo notes are written as a note letter, an
 * optional octave mark and a duration digit. getScales finds the lowest and highest octave in use,
 * so that getScale can put each note in one of three bands. getMotorolaScale supplies the octave
 * to both. The note text is then XOR-checksummed and framed with a header, a separator and CR LF.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.Vector;

public class MotorolaBinaryConverter extends AbstractRingtoneConverter {
	/**
	 * Upper bound both on the notes written and on the notes scanned for the octave range.
	 */
	private static final int MAX_NOTES_COUNT = 35;

	/**
	 * Returns an empty array when the ringtone is neither mono nor poly; otherwise returns the
	 * framed message bytes.
	 */
	public byte[] convert(Ringtone inputRtttl, Options options) {
		MonoRingtone outputRtttl = null;
		if (inputRtttl instanceof MonoRingtone) {
			outputRtttl = (MonoRingtone)inputRtttl;
		} else if (inputRtttl instanceof PolyRingtone) {
			// Only voice 0 of a polyphonic ringtone is kept.
			outputRtttl = RingtoneUtils.getMonoRingtone(
					(PolyRingtone)inputRtttl, 0);
		} else {return new byte[0];} 

		// When set, stored octaves are used as is; otherwise A, A# and B count toward the next
		// octave in the range and band calculations.
		boolean scaleStartsWithC = options.checked(" SCALE-STARTS-WITH-C-NOTE");
		
		/* Motorola binary format:
		 * header "L35&", one tempo digit (1..4), the notes (note name,
		 * optional scale mark '+' or '-', duration digit 1..6), "&&",
		 * two checksum characters and <CR><LF>.
		 */
		byte[] headerBytes2 = "L35&".getBytes();
		byte[] tempoBytes2 = null;
		byte[] scalesSelectionBytes = new byte[0];
		byte[] songDataBytes2 = null;
		byte[] separatorBytes = "&&".getBytes();
		byte[] checkSumBytes = new byte[2];

		// Tempo is bucketed by absolute BPM: below 63 gives 1, below 120 gives 2, below 180 gives
		// 3, and anything else gives 4; for example, 100 BPM gives "2".
		if (Math.abs(outputRtttl.getBpm()) < 63) {
			tempoBytes2 =  "1".getBytes();
		} else if (Math.abs(outputRtttl.getBpm()) < 120) {
			tempoBytes2 =  "2".getBytes();
		} else if (Math.abs(outputRtttl.getBpm()) < 180) {
			tempoBytes2 =  "3".getBytes();
		} else {
			tempoBytes2 =  "4".getBytes();
		}
		
		Vector notes = outputRtttl.getNotes();
		int movformScales[] = getScales(notes, scaleStartsWithC);
		StringBuffer stringBuffer = new StringBuffer();

		int counter = 0;
		int processed = 0;
		// counter limits the emitted tempo notes to 35, while processed also stops the scan once
		// more than 35 list entries of any type have been seen.
		for (int i = 0; i < notes.size() && counter < MAX_NOTES_COUNT; i++){
			Object note = notes.get(i);
			if (note instanceof TempoNote) {
				Note tNote = (Note)note;
				counter ++;

				String noteChar = "";
				// Note code 0 is a rest and codes 1 to 12 run chromatically from C; any other code
				// produces no letter.
				switch (tNote.getNote()) {
				case 1:
					noteChar = "C";break;
				case 3:
					noteChar = "D";break;
				case 5:
					noteChar = "E";break;
				case 6:
					noteChar = "F";break;
				case 8:
					noteChar = "G";break;
				case 10:
					noteChar = "A";break;
				case 12:
					noteChar = "B";break;
				case 0:
					noteChar = "R";break;
				case 2:
					noteChar = "C#";break;
				case 4:
					noteChar = "D#";break;
				case 7:
					noteChar = "F#";break;
				case 9:
					noteChar = "G#";break;
				case 11:
					noteChar = "A#";break;
				}

				// Rests get no octave mark, and no mark is written when every note shares one
				// octave.
				if (tNote.getNote() != 0 && movformScales[0] != movformScales[1]) {
					int scaleIndex = getScale(getMotorolaScale(tNote, scaleStartsWithC), movformScales);
					// Band 0 holds the highest octaves and gets '+', band 2 holds the lowest and
					// gets '-', and band 1 is left unmarked.
					switch (scaleIndex) {
					case 0:
						noteChar += "+";break;
					case 2:
						noteChar += "-";break;
					}
				}
				// Duration codes 0 to 5 map in reverse to the digits 6 to 1.
				switch (tNote.getDuration()) {
				case 0:
					noteChar += "6";break;
				case 1:
					noteChar += "5";break;
				case 2:
					noteChar += "4";break;
				case 3:
					noteChar += "3";break;
				case 4:
					noteChar += "2";break;
				case 5:
					noteChar += "1";break;
				}

				// A single leading space goes before the notes; the checksum loop skips it by
				// starting at index 1.
				if (counter == 1) {
					stringBuffer.append(" ");
				}
				stringBuffer.append(noteChar);
				
			}
			if (++processed > MAX_NOTES_COUNT) break;
		}
		stringBuffer.append(" ");
		songDataBytes2 = stringBuffer.toString().getBytes();

		if (songDataBytes2.length > 0) {
			//Calculate checksum
			byte checkSum = 0;
			for (int i = 1; i < songDataBytes2.length; i++) {
				checkSum ^= songDataBytes2[i];
			}
			// Each nibble of the XOR is offset by 48, so 0 to 15 become '0' to '?'; for example,
			// 0x3A gives '3' and ':'.
			byte firstByte = (byte)((checkSum & 0xf0) >> 4);
			firstByte += 48;
			byte secondByte = (byte)(checkSum & 0xf);
			secondByte += 48;
			checkSumBytes[0] = firstByte;
			checkSumBytes[1] = secondByte;
	
			//Combine all parts together
			byte[] newRtttl = new byte[
			        headerBytes2.length + tempoBytes2.length + 
			        songDataBytes2.length + separatorBytes.length + 
			        checkSumBytes.length + 2];
			int currentCopiedLength = 0;
	
			System.arraycopy(headerBytes2, 0, newRtttl, 0, headerBytes2.length);
			currentCopiedLength += headerBytes2.length;
	
			System.arraycopy(tempoBytes2, 0, newRtttl, currentCopiedLength, tempoBytes2.length);
			currentCopiedLength += tempoBytes2.length;
	
			System.arraycopy(songDataBytes2, 0, newRtttl, currentCopiedLength, songDataBytes2.length);
			currentCopiedLength += songDataBytes2.length;
	
			System.arraycopy(separatorBytes, 0, newRtttl, currentCopiedLength, separatorBytes.length);
			currentCopiedLength += separatorBytes.length;
	
			System.arraycopy(checkSumBytes, 0, newRtttl, currentCopiedLength, checkSumBytes.length);
	
			// The two bytes reserved at the end hold CR and LF.
			newRtttl[newRtttl.length - 2] = 13;
			newRtttl[newRtttl.length - 1] = 10;
	
			return newRtttl;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns {lowest, highest} octave over the tempo notes, starting from {10, 0}; a list with no
	 * tempo notes returns that start unchanged.
	 */
	static int[] getScales(Vector notes, boolean scaleStartsWithC) {
		int scales[] = new int[2];
		scales[0] = 10;
		scales[1] = 0;
		
		TempoNote tempoNote = null;
		int counter = 0;
		for (int i = 0; i < notes.size(); i++) {
			if (notes.get(i) instanceof TempoNote) {
				tempoNote = (TempoNote)notes.get(i);
				scales[0] = Math.min(getMotorolaScale(tempoNote, scaleStartsWithC), scales[0]);
				scales[1] = Math.max(getMotorolaScale(tempoNote, scaleStartsWithC), scales[1]);
				counter++;
				if (counter > MAX_NOTES_COUNT) {
					return scales;
				}
			}
		}
		return scales;
	}
	
	/**
	 * Maps an octave to a band from 0 (highest) to 2. With a spread under 3, the band is the
	 * distance from the top: range {5,7} gives 7→0, 6→1 and 5→2. Wider ranges scale by
	 * 3/(spread+1) with integer division: for {4,8}, 4→12/5=2, 6→6/5=1 and 8→0.
	 */
	static int getScale(int motorolaScale, int[] scales) {
		if (scales[1] - scales[0] < 3) {
			return scales[1] - motorolaScale;
		} else {
			return Math.round((scales[1] - motorolaScale) * 3 / (scales[1] - scales[0]+1));
		}
	}
	
	/**
	 * Returns the note's stored scale, raised by one for codes 10 to 12 unless scaleStartsWithC is
	 * set.
	 */
	static int getMotorolaScale(Note note, boolean scaleStartsWithC) {
		int scale = note.getScale();
		if (!scaleStartsWithC) {
			// A, A# and B belong to the next scale
			switch (note.getNote()) {
			case 12:
				scale++;break;
			case 10:
				scale++;break;
			case 11:
				scale++;break;
			default:;
			}
		}
		return scale;
	}
	
}
