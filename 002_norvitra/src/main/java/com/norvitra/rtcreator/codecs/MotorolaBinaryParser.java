package com.norvitra.rtcreator.codecs;

import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.TempoNote;

import java.util.Vector;

/**
 * Reads the text written by MotorolaBinaryConverter. Reading stops at "&&", so the checksum and
 * line end after it are never examined.
 */
public class MotorolaBinaryParser implements RingtoneParser {
	
	/**
	 * Method is used to parse ringtone object from byte array
	 * 
	 * @param source - Source data from which ringtone object is to be parsed 
	 *                 (MUST NOT be null)
	 * @throws RingtoneParseException In case a parsing error occurred
	 */
	public Ringtone parse(byte[] source) throws RingtoneParseException {
		try{
			if (!StringUtils.isAsciiText(source)) {
				throw new RingtoneParseException("Invalid Motorola data specified");
			}
			MonoRingtone rtttl = new MonoRingtone();
			
			// Drops the four-byte header. Shorter input throws here and leaves as a
			// RingtoneParseException.
			String rtttlHeader = new String(source).substring(4);
			String tempoString = rtttlHeader.substring(0, 1);
			// Skips the tempo digit and the character after it, which is the space before the
			// first note.
			rtttlHeader = rtttlHeader.substring(2);
			
			// A non-digit throws NumberFormatException. Digits outside 1..4 leave the BPM as the
			// new MonoRingtone has it.
			Integer tempoInt = new Integer(tempoString);
			if (tempoInt == null) {
				throw new NullPointerException("Invalid tempo value");
			} else {
				switch (tempoInt.intValue()) {
				case 1:
					rtttl.setBpm(40);break;
				case 2:
					rtttl.setBpm(63);break;
				case 3:
					rtttl.setBpm(120);break;
				case 4:
					rtttl.setBpm(180);break;
				default:;
				}
			}
			
			int counter = 0;
			Vector notes = new Vector();
			// At most 35 notes are read. A note with no recognised name, mark or digit consumes
			// nothing, and then this limit ends the loop.
			while (counter < 35) {
				Note note = new TempoNote();
				note.setTempo(rtttl.getBpm());
				
				// Sharps are tested before the plain letter, else "C#" would read as C with '#'
				// left over. Letters match in either case.
				if (rtttlHeader.startsWith("C#") || rtttlHeader.startsWith("c#")) {
					note.setNote(2);
					rtttlHeader = rtttlHeader.substring(2);
				} else if (rtttlHeader.startsWith("C") || rtttlHeader.startsWith("c")) {
					note.setNote(1);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("D#") || rtttlHeader.startsWith("d#")) {
					note.setNote(4);
					rtttlHeader = rtttlHeader.substring(2);
				} else if (rtttlHeader.startsWith("D") || rtttlHeader.startsWith("d")) {
					note.setNote(3);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("R") || rtttlHeader.startsWith("r")) {
					note.setNote(0);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("E") || rtttlHeader.startsWith("e")) {
					note.setNote(5);	
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("F#") || rtttlHeader.startsWith("f#")) {
					note.setNote(7);
					rtttlHeader = rtttlHeader.substring(2);
				} else if (rtttlHeader.startsWith("F") || rtttlHeader.startsWith("f")) {
					note.setNote(6);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("G#") || rtttlHeader.startsWith("g#")) {
					note.setNote(9);
					rtttlHeader = rtttlHeader.substring(2);
				} else if (rtttlHeader.startsWith("G") || rtttlHeader.startsWith("g")) {
					note.setNote(8);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("A#") || rtttlHeader.startsWith("a#")) {
					note.setNote(11);
					rtttlHeader = rtttlHeader.substring(2);
				} else if (rtttlHeader.startsWith("A") || rtttlHeader.startsWith("a")) {
					note.setNote(10);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("B") || rtttlHeader.startsWith("b")) {
					note.setNote(12);
					rtttlHeader = rtttlHeader.substring(1);
				}
				
				// Without a mark the scale is 6; '-' is one lower and '+' one higher.
				if (rtttlHeader.startsWith("-")) { // scale 5
					setNoteScale((TempoNote)note, 5);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("+")) { // scale 7
					setNoteScale((TempoNote)note, 7);
					rtttlHeader = rtttlHeader.substring(1);
				} else { // scale 6
					setNoteScale((TempoNote)note, 6);
				}
				// Digits map backwards, as in the converter: "1" is duration 5 and "6" is duration
				// 0.
				if (rtttlHeader.startsWith("1")) {
					note.setDuration(5);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("2")) {
					note.setDuration(4);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("3")) {
					note.setDuration(3);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("4")) {
					note.setDuration(2);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("5")) {
					note.setDuration(1);
					rtttlHeader = rtttlHeader.substring(1);
				} else if (rtttlHeader.startsWith("6")) {
					note.setDuration(0);
					rtttlHeader = rtttlHeader.substring(1);
				}
				
				// Removes the spaces between notes so that "&&" is seen at the start.
				rtttlHeader = rtttlHeader.trim();
				notes.add(note);
				counter++;
				if (rtttlHeader.startsWith("&&")) {
					break;
				}
			}
			rtttl.setNotes(notes);
			return rtttl;
		} catch (Exception e) {
			throw new RingtoneParseException(e.getMessage());
		}
	}

	/**
	 * Method is used to determine if the specified source data bytes could be 
	 * parsed by current parser 
	 * 
	 * @param source - Source data from which ringtone object is to be parsed
	 * @return <code>true</code> if source data could be parsed by current 
	 *         parser,
	 *         <code>false</code> otherwise
	 */
	public boolean accepts(byte[] source) {
		// Detection looks only at the "L35&" header.
		if ((source.length >= 4) &&
			(source[0] == 'L') && 
			(source[1] == '3') && 
			(source[2] == '5') &&
			(source[3] == '&')) {
					return true; 
		} else {
			return false;
		}
	}
	
	/**
	 * Method is used to get information about ringtone format
	 * 
	 * @param source - Source data from which format information is to be 
	 *                 retrieved
	 * @return "MOTOROLA"
	 */
	public String getFormatInfo(byte[] source) {
		return "MOTOROLA";
	}
	
	/**
	 * Sets the scale of the note; A, A# and B get one scale lower.
	 */
	public void setNoteScale(TempoNote note, int scale) {
		switch (note.getNote()) {
		case 12:
			note.setScale(scale - 1);break;
		case 10:
			note.setScale(scale - 1);break;
		case 11:
			note.setScale(scale - 1);break;
		default:
			note.setScale(scale);
		}
	}
}
