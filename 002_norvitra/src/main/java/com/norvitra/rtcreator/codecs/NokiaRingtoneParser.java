/*
 * Decodes a Nokia binary ringtone message into a MonoRingtone by walking it bit by bit. parse
 * skips an optional SMS user data header, reads a command length byte, then reads 7-bit command
 * ids until the zero command. A Sound command with the basic or temporary song type hands over to
 * parseTemporarySongType, which appends notes to the shared rt field and advances the shared bit
 * cursor _offset. After decoding, parse derives the BPM, scale and song style from the collected
 * notes. accepts only inspects the leading bytes for the ringtone marker, either directly or
 * behind a header.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.io.BitArray;
import com.norvitra.common.io.BitArrayInputStream;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.NoteUtils;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.Vector;

/**
 * Convertes the binary nokia format to the abstract form
 */
public class NokiaRingtoneParser implements RingtoneParser {

	private final boolean verbose = false;

	private StringBuffer log = new StringBuffer();

	/**
	 * Result under construction; parse replaces it on each call, and parseTemporarySongType adds
	 * notes straight to its notes list.
	 */
	private MonoRingtone rt = new MonoRingtone();

	private BitArrayInputStream bais;

	/**
	 * Bit position, not byte position, of the next read in bais; every read is followed by
	 * advancing it by the bits read, so parse and parseTemporarySongType must use it in strict
	 * order.
	 */
	private int _offset = 0;

	/**
	 * Loop count from the latest pattern header; parseTemporarySongType counts it back down to
	 * zero while it appends the pattern's repeats.
	 */
	private int rtLoop = 0;

	public Ringtone parse(byte[] data) throws RingtoneParseException {

		// Reset the per-call state so one parser instance can decode another message.
		_offset = 0;
		rtLoop = 0;
		rt = new MonoRingtone();

		try {

			// The header length in data[1] excludes its own byte and the leading type byte, hence
			// the +2: for data[1] = 5 decoding starts at byte 7, bit 56.
			bais = new BitArrayInputStream(data);
			// Skip the user data header, if present
			if (data.length > 8 && (data[0] == 6 || data[0] == 11))
				_offset += (data[1] + 2) * 8;

			// Command length byte, read at the current offset after any skipped header; it is only
			// logged.
			BitArray mid_ = bais.read(_offset, 8);
			_offset += 8;

			byte cl = mid_.getByte();
			log.append("Command-length: " + cl + "\n");

			BitArray mid;
			boolean unicode = false;
			try {

				// Each command id is 7 bits, and each branch advances _offset past its own
				// payload; an unknown id leaves the cursor just after the id, so the next 7 bits
				// are read as the next command.
				while ((mid = bais.read(_offset, 7)) != null) {
					_offset += 7;

					if (mid.equals("0100101")) {
						log.append("Programming" + "\n");

						// Programming and Unicode ids are followed by one filler bit, which is
						// skipped.
						_offset += 1;
					} else if (mid.equals("0000101")) {
						log.append("Cancel" + "\n");

					} else if (mid.equals("0100010")) {
						log.append("Unicode" + "\n");
						_offset += 1;
						// Later song names are then read with 16 bits per character instead of 8.
						unicode = true;
					} else if (mid.equals("0011101")) {
						log.append("Sound" + "\n");

						// The 3-bit song type is peeked; each branch advances past it itself, so
						// an unknown type leaves the cursor on those bits.
						BitArray temp_arr = bais.read(_offset, 3);
						if (temp_arr.equals("001")) {
							log.append("  Basic song type\n");
							_offset += 3;
							BitArray song_name_length = bais
									.read(_offset, 4);
							_offset += 4;
							// The name length counts characters, 0 to 15: for l = 3 the name takes
							// 24 bits, or 48 after a Unicode command.
							int l = Integer.parseInt(song_name_length.toString(), 2);
							BitArray song_name;

							if (unicode) {
								song_name = bais.read(_offset, 16 * l);
								_offset += 16 * l;
							} else {
								song_name = bais.read(_offset, 8 * l);
								_offset += 8 * l;
							}

							// trim removes leading and trailing characters up to the space
							// character, such as padding bytes.
							String sn = new String(song_name.getArray()).trim();
							rt.setSongName(sn);

							log.append("  Song name: " + sn + "\n");

							// The basic type differs from the temporary type only by the name that
							// precedes the song sequence.
							parseTemporarySongType();

						} else if (temp_arr
								.equals("010")) {
							_offset += 3;
							log.append("  Temporary song type\n");
							parseTemporarySongType();
						} else if (temp_arr.equals("011")) {
							log.append("  Midi song type\n");
							// This type and the two below are recognised, but their payload is not
							// decoded; the loop reads the following bits as the next command.
							_offset += 3;

						} else if (temp_arr.equals("100")) {
							log.append("  Digitized song type\n");
							_offset += 3;

						} else if (temp_arr.equals("110")) {
							log.append("  Polyphonic song type\n");
							_offset += 3;
						}

					} else if (mid.equals("0000000")) {
						log.append("Command end" + "\n");

						// The zero command ends decoding, and any bits after it are ignored.
						break;
					}
				}
			} catch (Exception ex) {
				// Read failures inside the command loop are only printed, so notes decoded before
				// the failure are kept and the checks below still run.
				ex.printStackTrace();
			}

			// Check validity
			Vector v = rt.getNotes();
			// An empty list means that no Sound command produced any notes.
			if (v.size() == 0)
				throw new RingtoneParseException(
						"Nokia Binary Parser: the ringtone is invalid.");

			int tempo = 0;
			int ncount = 0;
			int most = 0;

			for (int i = 0; i < v.size(); i++) {
				if (v.get(i) instanceof Note) {
					Note tempn = (Note) v.get(i);
					if (tempn.getTempo() > 0) {
						ncount++;
						tempo += tempn.getTempo();
					}
				}
			}
			if (ncount > 0) {
				tempo /= ncount;
			}

			// Picks the BPM by scanning nonzero note tempos. A tempo is taken when it is closer to
			// the last taken one than any gap so far, and the scan stops at the first exact
			// repeat. For tempos 100, 120, 120 it takes 100 (gap 100), then 120 (gap 20), then 120
			// (gap 0, stop), giving 120.
			int temp = 0;
			int mm = Integer.MAX_VALUE;
			end: for (int i = 0; i < v.size(); i++) {
				Object o = v.get(i);
				if (o instanceof Note) {
					Note tempn = (Note) o;
					if (tempn.getTempo() > 0) {
						if (Math.abs(tempn.getTempo() - temp) < mm) {
							mm = Math.abs((int) tempn.getTempo() - temp);
							temp = (int) tempn.getTempo();
						}
						if (mm == 0)
							break end;
					}
				}
			}
			most = temp;

			// set calculated BPM
			rt.setBpm(most);
			
			rt.setScale(RingtoneUtils.getCalculatedScale(rt));
			
			// choose song style
			if (rt.getNotes().size() > 0)
				rt.setSongStyle(((Note) rt.getNotes().elementAt(0)).getStyle());

			int ct = rtLoop;
			if (ct > 0) {
				Vector tempVector = new Vector();
				for (int i = 0; i < ct + 1; i++) {
					Object[] objs = rt.getNotes().toArray();

					for (int j = 0; j < objs.length; j++) {
						tempVector.add(objs[j]);
					}

				}
				rt.setNotes(tempVector);
			}

			return rt;

		} catch (Exception e1) {
			// Any failure, including the invalid-ringtone exception above, is rethrown as a new
			// RingtoneParseException that carries only the message.
			throw new RingtoneParseException(e1.getMessage());
		}

	}

	/**
	 * Reads a song sequence: an 8-bit pattern count, then a 3-bit id for each pattern. Only id
	 * 000, the pattern header, is decoded, as a 2-bit pattern letter, a 4-bit loop count and an
	 * 8-bit instruction count. Notes go into rt and also into tempNotes, which holds the last
	 * defined pattern.
	 */
	private void parseTemporarySongType() {
		Vector tempNotes = new Vector();
		String type;
		BitArray byt;

		byt = bais.read(_offset, 8);
		_offset += 8;
		int len = Integer.parseInt(byt.toString(), 2);

		log.append("   Song-sequence-length: " + len + "\n");

		for (int k = 0; k < len; k++) {
			// Scale, tempo, volume and style restart from these defaults for each pattern, so
			// changes made by instructions do not carry over into the next pattern.
			int scale = 4;
			int tempo = 63;
			byte volume = 7;
			byte style = 0;

			byt = bais.read(_offset, 3);
			_offset += 3;

			if (byt.toString().equals("000")) {
				log.append("   Pattern Header Id" + "\n");

				BitArray pattern_id = bais.read(_offset, 2);
				_offset += 2;

				type = pattern_id.toString();

				if (type.equals("00")) {
					log.append("    Pattern ID: A" + "\n");

				} else if (type.equals("01")) {
					log.append("    Pattern ID: B" + "\n");
				} else if (type.equals("10")) {
					log.append("    Pattern ID: C" + "\n");
				} else if (type.equals("11")) {
					log.append("    Pattern ID: D" + "\n");
				}

				BitArray loop = bais.read(_offset, 4);
				_offset += 4;
				rtLoop = Integer.parseInt(loop.toString(), 2);
				log.append("    Loop: " + rtLoop + "\n");

				BitArray nr_of_ins = bais.read(_offset, 8);
				_offset += 8;
				int nr_of_ins_int = Integer.parseInt(nr_of_ins.toString(), 2);

				// A zero instruction count replays the notes of the previous pattern read in this
				// call; if there is no earlier pattern, nothing is added.
				if (nr_of_ins_int == 0) {
					log.append("    Already defined pattern" + "\n");

					for (int i = 0; i < tempNotes.size(); i++) {
						Note n = (Note) tempNotes.get(i);
						rt.getNotes().add(n);
					}
				} else {
					tempNotes = new Vector();
					log.append("    Total instructions: " + nr_of_ins_int
							+ "\n");

					for (int i = 0; i < nr_of_ins_int; i++) {
						// Each read is preceded by a length check; when too few bits remain, the
						// instruction loop ends and the notes already added are kept.
						if (_offset + 3 <= bais.getDataLengthInBits()) {
							BitArray instruction = bais.read(_offset, 3);
							_offset += 3;
							String ins_id = instruction.toString();
							if (ins_id.equals("001")) {
								if (_offset + 4 > bais.getDataLengthInBits())
									break;
								BitArray note = bais.read(_offset, 4);
								_offset += 4;
								// The 4-bit note value and the 3-bit duration code are stored as
								// read; NoteUtils gives them their meaning.
								byte n = (byte) Integer.parseInt(note
										.toString(), 2);

								Note note_obj = new TempoNote();
								note_obj.setScale(scale);
								note_obj.setTempo(tempo);
								note_obj.setNote(n);
								note_obj.setVolume(NoteUtils
										.getVelocityFromVolume(volume));
								note_obj.setStyle(style);

								log.append("     Note: "
										+ NoteUtils.getNoteFromByte(n));

								if (_offset + 3 > bais.getDataLengthInBits())
									break;
								BitArray duration = bais.read(_offset, 3);
								_offset += 3;
								byte _t = (byte) Integer.parseInt(duration
										.toString(), 2);
								note_obj.setDuration(_t);

								log.append(", duration: "
										+ NoteUtils.getVerbalDuration(_t));

								if (_offset + 2 > bais.getDataLengthInBits())
									break;
								BitArray spec = bais.read(_offset, 2);
								_offset += 2;

								// Two-bit specials value; 1 to 3 are copied to the note, and 0
								// leaves specials unset.
								byte _sp = (byte) Integer.parseInt(spec
										.toString(), 2);

								if (_sp == 1) {
									note_obj.setSpecials(1);
								}
								if (_sp == 2) {
									note_obj.setSpecials(2);
								}
								if (_sp == 3) {
									note_obj.setSpecials(3);
								}

								log.append(", specials: "
										+ ((_sp == 1) ? "." : "none") + "\n");

								rt.getNotes().add(note_obj);
								tempNotes.add(note_obj);

							} else if (ins_id
									.equals("010")) {

								if (_offset + 2 > bais.getDataLengthInBits())
									break;
								BitArray shift_id = bais.read(_offset, 2);
								_offset += 2;
								// A scale shift of 0 to 3 maps to scales 4 to 7; for example, bits
								// 10 give scale 6.
								scale = ((byte) Integer.parseInt(shift_id
										.toString(), 2));

								scale += 4;

								log.append("     Scale shift to scale " + scale + "\n");
							} else if (ins_id.equals("011")) {
								if (_offset + 2 > bais.getDataLengthInBits())
									break;
								BitArray style_id = bais.read(_offset, 2);
								_offset += 2;
								style = (byte) Integer.parseInt(style_id
										.toString(), 2);
								log.append("     Song style: " + style + "\n");

							} else if (ins_id.equals("100")) {
								if (_offset + 5 > bais.getDataLengthInBits())
									break;
								BitArray tempo_id = bais.read(_offset, 5);
								_offset += 5;
								byte shi = (byte) Integer.parseInt(tempo_id
										.toString(), 2);

								// The 5-bit tempo code is mapped to a BPM value by NoteUtils.
								tempo = NoteUtils.getBPMFromNote(shi);

								log.append("     Song tempo: " + tempo + "\n");

							} else if (ins_id.equals("101")) {
								if (_offset + 4 > bais.getDataLengthInBits())
									break;
								BitArray vol = bais.read(_offset, 4);
								_offset += 4;
								volume = (byte) Integer.parseInt(vol.toString(),
										2);

								log.append("     Song volume: " + volume + "\n");

							} else if (ins_id
									.equals("110")) {
								// Ids 110 and 111 end the pattern's instruction list early.
								break;
							} else if (ins_id
									.equals("111")) {
								break;
							}
						} // end of if statement for checking the reading
						// position
						else
							break;
					}// end of for block
				}// end of else statement
				// Appends the pattern rtLoop more times, so a loop of 2 gives three plays in
				// total; it also leaves rtLoop at zero.
				for (; rtLoop > 0; rtLoop--) rt.getNotes().addAll(tempNotes); // the loop value repeats this pattern
			}

		}// end of for k loop

	}

	/**
	 * Accepts data whose first two bytes are the ringtone marker, or that has the same marker
	 * right after an SMS user data header.
	 */
	public boolean accepts(byte[] theFileContents) {
		// Do we start at the right place
		if (startsAt(theFileContents, 0)) {
			return true;
		}

		// Search, as we may have a header
		return startsWithHeader(theFileContents);
	}

	private boolean startsAt(byte[] thefileContents, int startAt) {
		// Needs more than startAt + 2 bytes, with 0x02 or 0x03 followed by 0x4A.
		return ((thefileContents.length > (startAt + 2))
				&& (thefileContents[startAt] == 0x02 || thefileContents[startAt] == 0x03) && (thefileContents[startAt + 1] == 0x4A));
	}

	/**
	 * data[1] is masked to unsigned, so a header length byte of 5 puts the marker check at index
	 * 7, and lengths above 127 still give a positive index.
	 */
	private boolean startsWithHeader(byte[] theFileContents) {
		// Full file starts with 0x06 or 0x0B, ident is in data segment
		return theFileContents.length > 1
				&& (theFileContents[0] == 0x06 || theFileContents[0] == 0x0B)
				&& startsAt(theFileContents, ((theFileContents[1] & 0xFF) + 2));
	}

	@Override
	public String getFormatInfo(byte[] data) {
		return "NOKIA";
	}

}
