package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.sound.spmidi.SPMIDIFile;
import com.norvitra.rtcreator.sound.spmidi.SPMIDITrack;

public class SPMIDIParser implements RingtoneParser {

	/**
	 * Constructor
	 */
	public SPMIDIParser() {
	}

	/**
	 * Parse Ringtone
	 */
	public Ringtone parse(byte[] bytes) throws RingtoneParseException {
		// A RIFF file with "RMID" at offset 8 is sent to RMIDParser; the length check leaves room
		// for both tags.
		if(bytes.length > 12 && 
				NumericUtils.arraysMatch(bytes, "RIFF".getBytes())
				&& NumericUtils.arraysMatch(bytes, "RMID".getBytes(), 8)) {
			return new RMIDParser().parse(bytes);
		} else {
			SPMIDIFile spmidi = new SPMIDIFile(bytes);
			// Trailing empty track slots are dropped before the file is rebuilt or converted.
			removesNullTracks(spmidi);
	
			if (spmidi.getFormat() == 1 && spmidi.isSpecificSPMIDIFile()) {
				spmidi.rebuild();
			}
	
			return spmidi.convertToRingtone();
		}
	}

	/**
	 * Returns the ringtone duration
	 * 
	 * @return the ringtone duration
	 */
	public int getDuration(byte[] bytes) throws RingtoneParseException {
		// Unlike parse, this leaves null tracks in place.
		SPMIDIFile spmidi = new SPMIDIFile();
		spmidi.parse(bytes);
		return spmidi.getDuration();
	}
	
	/**
	 * Detect if this RingtoneParser can convert this byte array
	 * 
	 * @return boolean
	 */
	public boolean accepts(byte[] bytes) {
		// The header is accepted either at offset 0 or after a 128-byte prefix.
		if(bytes.length >= 4) {
			if(NumericUtils.arraysMatch(bytes, "MThd".getBytes())) {
				return true;
			} else if(bytes.length >= 128 + 4 && NumericUtils.arraysMatch(bytes, "MThd".getBytes(), 128)) {
				// Header preceded by 128 bytes
				return true;
			}
		}
		return false;		

	}
	
	/**
	 * Allows to retrieve a precise information about the format of the Ringtone
	 * If null is return, then no format match to the byte Array
	 * else the String is return. For example for polyphonic midi file:
	 * MIDI 1 for a MidiFormat 1
	 * MIDI 0 for a MidiFormat 0
	 */
	public String getFormatInfo(byte[] bytes) {
		String retour = "MIDI";
		try {
			SPMIDIFile spmidi = new SPMIDIFile();
			spmidi.parse(bytes);
			removesNullTracks(spmidi);
			
			// A score with MIPs is reported as SP-MIDI whatever the MIDI format. Only
			// RingtoneParseException becomes null; other exceptions propagate.
			if(spmidi.convertToRingtone().getScore().getMips() != null) {
				retour += " SP";
			} else {
				if(spmidi.getFormat() == 0) {
					retour += " 0";
				} else {
					retour += " 1";
				}
			}
		} catch (RingtoneParseException e) {
			retour = null;
		}
		return retour;
	}
	
	/**
	 * Runs only when the last slot is null, and truncates after the last non-null track. Example:
	 * [A, B, null, null] becomes [A, B]. Nulls between tracks stay, and an array of only nulls is
	 * left unchanged.
	 */
	public static void removesNullTracks(SPMIDIFile spmidi) {
		if(spmidi.getTracks()[spmidi.getTracks().length - 1] == null) {
			for(int i = spmidi.getTracks().length - 1; i > 0; i--) {
				if(spmidi.getTracks()[i] == null && spmidi.getTracks()[i - 1] != null) {
					SPMIDITrack tracks[] = new SPMIDITrack[i];
					System.arraycopy(spmidi.getTracks(), 0, tracks, 0, i);
					spmidi.setTracks(tracks);
					break;
				}
			}
		}
	}
}
