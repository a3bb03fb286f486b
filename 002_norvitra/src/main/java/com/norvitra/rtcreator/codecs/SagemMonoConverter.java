/*
 * Writes a ringtone as Sagem monophonic text: a header line with the title, then a line with note
 * count, a fixed 385 and the tempo, then one duration character and one pitch character per note.
 * Polyphonic input is first reduced to a MonoRingtone, and other types give an empty array. A
 * first pass finds the lowest and highest scale in use, and the second pass uses that range to
 * place each pitch.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.RingtoneUtils;

/**
 * Converter class for Sagem phones 
 */
public class SagemMonoConverter extends AbstractRingtoneConverter {
	
	/**
	 * Constructor
	 */
	public SagemMonoConverter() {
	}

	/**
	 * Converts an internal representation of a ringtone in a byte array 
	 * @return byte[]
	 */
	public byte[] convert(Ringtone ringtone, Options options) {
		MonoRingtone mRingtone = null;
		if(ringtone instanceof MonoRingtone) {
			mRingtone = (MonoRingtone) ringtone;
		} else if(ringtone instanceof PolyRingtone) {
			mRingtone = RingtoneUtils.getMonoRingtone((PolyRingtone) ringtone, 2);
		} else {
			// Input that is neither mono nor poly, such as a PCMRingtone, yields an empty byte
			// array rather than an error.
			return new byte[0];
		}
		mRingtone = (MonoRingtone) mRingtone.deleteVibration().deleteLights(); // the format has no special notes; the loops below count only notes
		
		StringBuffer str = new StringBuffer();
		str.append("$MUS$1.0$");
		str.append("\r\n");
		str.append("Titre:");
		// Replaces non-printable characters of the title
		str.append(StringUtils.replaceNonPrintableCharacters(mRingtone.getSongName()));
		
		str.append("\r\n");
		str.append("Data:");

		int notesCount = mRingtone.getTrueNotesCount();
		if(notesCount > 999) { // Written notes count is capped at 999
			notesCount = 999;
		}
		str.append(notesCount);
		// PBE frequency
		str.append("-"); str.append("385");
		// Speed
		str.append("-"); str.append(mRingtone.getBpm());
		str.append("\r\n");
		
		// Scale range of the non-silent notes
		int minScale = Integer.MAX_VALUE;
		// With these start values, the first non-silent note sets both bounds. If there are only
		// silences, the bounds are never used, because silences skip the scale math.
		int maxScale = 0;
		for (int i = 0; i < notesCount; i++) {
			Note note = (Note) mRingtone.getNotes().elementAt(i);
			if (note instanceof TempoNote && note.getNote() != 0) {
				// Does not take into account the silent notes
				TempoNote tempoNote = (TempoNote) note;
				if (tempoNote.getScale() > maxScale)
					maxScale = tempoNote.getScale();
				if (tempoNote.getScale() < minScale)
					minScale = tempoNote.getScale();
			}
		}
		
		for (int i = 0; i < notesCount; i++) {
			Note note = (Note) mRingtone.getNotes().elementAt(i);
			if (note instanceof TempoNote) {
				TempoNote tempoNote = (TempoNote) note;
				int duration;
				int noteNote = tempoNote.getNote();
				int noteScale = tempoNote.getScale();

				// Each higher duration code lowers the character by 3: code 0 gives 45, code 3
				// gives 36, and anything above 3 gives 33. Specials 1 or 2 add one, so code 2 with
				// specials 1 writes 40.
				switch(tempoNote.getDuration()
					) {
					case 0:
						duration = 45;
						break;
					case 1:
						duration = 42;
						break;
					case 2:
						duration = 39;
						break;
					case 3:
						duration = 36;
						break;
					default:
						duration = 33;
						break;
				}
				if(tempoNote.getSpecials() == 1 
						|| tempoNote.getSpecials() == 2)
					duration += 1;
				
				str.append((char)duration);
				
				int noteValue = 0;
				switch(noteNote) {
					case 0:
						noteValue = 0;
						break;
					case 1:
						noteValue = 1;
						break;
					case 2:
						noteValue = 2;
						break;
					case 3:
						noteValue = 4;
						break;
					case 4:
						noteValue = 5;
						break;
					case 5:
						noteValue = 7;
						break;
					case 6:
						noteValue = 10;
						break;
					case 7:
						noteValue = 11;
						break;
					case 8:
						noteValue = 13;
						break;
					case 9:
						noteValue = 14;
						break;
					case 10:
						noteValue = 16;
						break;
					case 11:
						noteValue = 17;
						break;
					case 12:
						noteValue = 19;
						break;
				}
				
				if(noteNote == 0) {
					str.append(" ");
				} else {
					int scale = 0;
					// Pins the highest scale to 3 and clamps anything more than 3 below it to 0.
					// With maxScale 6, scale 5 becomes 2 and scale 2 becomes 0.
					if(maxScale - noteScale > 3) {
						// Below 4
						scale = 0;
					} else {
						// Above 5
						scale = 3 - maxScale + noteScale;
					}
					// When every scale lies within 4 to 7, scale minus 4 replaces the relative
					// value, so scale 5 becomes 1.
					if(minScale - 3 >= 1
							&& maxScale - 3 <= 4) {
						// Between 4 to 8
						scale = noteScale - 4;
					}
					// Each scale step adds 21, and results above 90 add 6 more. For example,
					// offset 19 at scale 3 gives 19+32+63=114, which becomes 120.
					int the_note = noteValue + 32 + (scale) * 21;
					if(the_note > 90)
						the_note += 6;
					str.append((char)(the_note));
				}
			}
		}
		return str.toString().getBytes();
	}
}
