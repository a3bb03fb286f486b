package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.TempoNote;

/**
 * Parser class for Sagem phones 
 */
public class SagemMonoParser implements RingtoneParser {
	
	/**
	 * Constructor
	 */
	public SagemMonoParser() {
	}

	/**
	 * Parse Ringtone
	 */
	public Ringtone parse(byte[] bytes) throws RingtoneParseException {
		// Expected layout: "$MUS$1.0$", CRLF, "Titre:" and the title, CRLF, "Data:count-freq-bpm",
		// CRLF, then two bytes per note.
		byte crE[] = "\r\n".getBytes();
		byte byteDash = "-".getBytes()[0];
		MonoRingtone ringtone = new MonoRingtone();
		int offset = 0;
		
		// Any exception, including reading past the end of a truncated file, is rethrown as
		// RingtoneParseException.
		try {
			if(!NumericUtils.arraysMatch(bytes, "$MUS$1.0$".getBytes(), offset)) {
				throw new RingtoneParseException("Wrong header");
			} else {
				offset += "$MUS$1.0$".length();
				if(!NumericUtils.arraysMatch(bytes, crE, offset)) {
					throw new RingtoneParseException("Wrong separator");
				} else {
					offset += 2;

					// Reading Title
					if(!NumericUtils.arraysMatch(bytes, "Titre:".getBytes(), offset)) {
						throw new RingtoneParseException("Wrong title");
					} else {
						offset += "Titre:".length();
						StringBuffer title = new StringBuffer();
						while(!NumericUtils.arraysMatch(bytes, crE, offset)) {
							title.append((char) bytes[offset++]);
						}
						ringtone.setSongName(title.toString());
						offset += 2;
						
						// Reading Data:
						if(!NumericUtils.arraysMatch(bytes, "Data:".getBytes(), offset)) {
							throw new RingtoneParseException("Wrong data");
						} else {
							offset += "Data:".length();
							
							StringBuffer notesCountStr = new StringBuffer();
							while(bytes[offset] != byteDash) {
								// Each ASCII digit byte adds its digit value. Example: bytes "12"
								// give "12".
								notesCountStr.append(bytes[offset++] - 0x30);
							}
							int notesCount = Integer.parseInt(notesCountStr.toString());
							offset++;
							
							// Frequency is only validated
							StringBuffer freqStr = new StringBuffer();
							while(bytes[offset] != byteDash) {
								freqStr.append(bytes[offset++] - 0x30);
							}
							Integer.parseInt(freqStr.toString());
							offset++;

							StringBuffer bpmStr = new StringBuffer();
							while(!NumericUtils.arraysMatch(bytes, crE, offset)) {
								bpmStr.append(bytes[offset++] - 0x30);
							}
							int bpm = Integer.parseInt(bpmStr.toString());
							ringtone.setBpm(bpm);
							offset += 2;
							
							// Stops at the header count or when fewer than two bytes remain,
							// whichever comes first.
							for(int j = 0; j < notesCount && offset + 1 < bytes.length; j++) {
								int duree = bytes[offset++];
								int note = bytes[offset++];
								if(note > 90) note -= 6; // the converter skips the codes 91..96
								
								TempoNote tempoNote = new TempoNote();
								tempoNote.setTempo(bpm);
								
								// Codes outside 33..47 match no case and keep the TempoNote
								// default duration.
								switch((duree - 33) / 3) {
									case 0:
										tempoNote.setDuration(4);
										break;
									case 1:
										tempoNote.setDuration(3);
										break;
									case 2:
										tempoNote.setDuration(2);
										break;
									case 3:
										tempoNote.setDuration(1);
										break;
									case 4:
										tempoNote.setDuration(0);
										break;
								}
								switch((duree - 33) % 3) {
									case 1:
										tempoNote.setSpecials(1);
										break;
									case 2:
										tempoNote.setSpecials(2);
										break;
								}
								// Example: code 57 gives (57 - 33) / 21 + 4 = 5 and remainder 3,
								// which is note 3. The converter wrote 57 for note 3 at scale
								// offset 1.
								tempoNote.setScale((note - 33) / 21 + 4);
								
								// The space (32) written for a rest gives remainder -1, matches no
								// case and keeps the default note.
								switch((note - 33) % 21) {
									case 0:
									case 19:
										tempoNote.setNote(1);
										break;
									case 1:
									case 5:
										tempoNote.setNote(2);
										break;
									case 2:
									case 18:
										tempoNote.setNote(12);
										break;
									case 3:
										tempoNote.setNote(3);
										break;
									case 4:
									case 8:
										tempoNote.setNote(4);
										break;
									case 6:
									case 11:
										tempoNote.setNote(5);
										break;
									case 7:
									case 9:
										tempoNote.setNote(6);
										break;
									case 10:
									case 14:
										tempoNote.setNote(7);
										break;
									case 12:
										tempoNote.setNote(8);
										break;
									case 13:
									case 17:
										tempoNote.setNote(9);
										break;
									case 15:
										tempoNote.setNote(10);
										break;
									case 16:
									case 20:
										tempoNote.setNote(11);
										break;
								}
								ringtone.getNotes().add(tempoNote);
							}
						}
					}
				}
			}
			return ringtone;
		} catch(Exception e) {
			throw new RingtoneParseException(e.getMessage());
		}
	}

	/**
	 * Detect if this RingtoneParser can convert this byte array
	 * 
	 * @return boolean
	 */
	public boolean accepts(byte[] bytes) {
		// Only the "$MUS$" prefix is checked; parse still requires the full "$MUS$1.0$" header.
		return NumericUtils.arraysMatch(bytes, "$MUS$".getBytes());
	}
	
	/**
	 * Allows to retrieve a precise information about the format of the Ringtone.
	 * Always returns:
	 * SAGEM 10
	 */
	public String getFormatInfo(byte[] bytes) {
		return "SAGEM 10";
	}
}
