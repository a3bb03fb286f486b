/*
 * Builds one three-part score: a flute with two overlapping voices, a bass, and drums on channel
 * 9. Each test writes the score to MIDI, SMAF or MFI, reopens the bytes, and checks the detected
 * format and the notes in milliseconds. assertSameNotes pairs parts by instrument, or by the drum
 * channel. It pairs each returned note with the nearest source note of the same pitch, so a format
 * may reorder simultaneous notes or change the timebase. Further tests cover SMAF phrase without
 * drums, drum substitution, a high Sagem note, a percussion limit on an empty drum part, SP-MIDI
 * without vibration notes, and ten parts in SMAF MA2.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Instrument;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.SpecialTimeNote;
import com.norvitra.rtcreator.TimeNote;

import junit.framework.TestCase;

/**
 * A short polyphonic piece written in each note format and opened again with the format detected.
 */
public class PolyphonicRoundTripTest extends TestCase {

	/** 125 bpm at 480 ticks per quarter: a tick is a millisecond */
	private PolyRingtone createPiece() {
		PolyRingtone ringtone = new PolyRingtone();
		ringtone.setSongName("Piece");
		Score score = ringtone.getScore();
		score.setPpqn(480);
		score.setTempo(480000);

		Part flute = new Part();
		flute.setChannel(0);
		flute.setInstrument(73);
		// The 900-tick note keeps sounding under the 400-tick notes at ticks 0 and 500, so this
		// part needs two notes at once.
		flute.append(new TimeNote(0, 67, 900, 90, 64)); // two voices
		flute.append(new TimeNote(0, 72, 400, 100, 64));
		flute.append(new TimeNote(500, 74, 400, 100, 64));
		flute.append(new TimeNote(1000, 69, 900, 90, 64));
		flute.append(new TimeNote(1000, 76, 400, 100, 64));
		flute.append(new TimeNote(1500, 77, 400, 100, 64));
		score.append(flute);

		Part bass = new Part();
		bass.setChannel(1);
		bass.setInstrument(33);
		bass.append(new TimeNote(0, 36, 900, 80, 64));
		bass.append(new TimeNote(1000, 43, 900, 80, 64));
		score.append(bass);

		Part drums = new Part();
		drums.setChannel(9);
		drums.setInstrument(0);
		// Ticks 0, 500, 1000 and 1500 get keys 36, 38, 36 and 38;
		// testSubstitutedDrumIsFoundOnItsKey relies on note 1 being 38.
		for (int i = 0; i < 4; i++)
			drums.append(new TimeNote(i * 500, i % 2 == 0 ? 36 : 38, 100, 110, 64));
		score.append(drums);
		return ringtone;
	}

	public void testNotesSurviveEachFormat() throws Exception {
		PolyRingtone piece = createPiece();
		String[] formats = {"MIDI 0", "MIDI 1", "SMAF MA2", "SMAF MA3", "MFI"};
		for (int i = 0; i < formats.length; i++) {
			byte[] bytes = piece.getRingtoneBytes(formats[i]);
			assertEquals(formats[i], Ringtone.getFormat(bytes));
			PolyRingtone back = (PolyRingtone) Ringtone.openRingtone(bytes);
			// Every round trip must keep all three parts. Notes are checked within 5 ms,
			// velocities only for the MIDI formats, and the song name for every format except MFI.
			assertEquals(formats[i], 3, back.getScore().getPartsCount());
			assertSameNotes(formats[i], piece, back, 5, formats[i].startsWith("MIDI"));
			if (!formats[i].equals("MFI"))
				assertEquals(formats[i], "Piece", back.getSongName());
		}
	}

	public void testSmafPhraseKeepsFourMelodicVoicesWithoutDrums() throws Exception {
		PolyRingtone piece = createPiece();
		byte[] bytes = piece.getRingtoneBytes("SMAF PHRASE");
		assertEquals("SMAF PHRASE", Ringtone.getFormat(bytes));
		PolyRingtone back = (PolyRingtone) Ringtone.openRingtone(bytes);
		// a 20 ms timebase; the drum channel is left out
		piece.getScore().getParts().removeElementAt(2);
		// createPiece builds a fresh piece, so dropping its third part changes nothing else; both
		// sides then hold the same two melodic parts.
		assertSameNotes("SMAF PHRASE", piece, back, 20, true);
	}

	/**
	 * Compares the notes part by part, the melodic parts found by instrument, the drums by channel 9:
	 * pitch, start and duration (in ms, within <code>tolerance</code>) and, if asked, the velocity.
	 */
	private void assertSameNotes(String format, PolyRingtone expected, PolyRingtone actual,
			int tolerance, boolean velocity) {
		Score want = expected.getScore();
		Score got = actual.getScore();
		// Milliseconds per tick are the tempo (µs per quarter) divided by 1000 and by ppqn; for
		// createPiece this is 480000 / 1000 / 480 = 1.0.
		double wantMs = want.getTempo() / 1000.0 / want.getPpqn();
		double gotMs = got.getTempo() / 1000.0 / got.getPpqn();
		for (int i = 0; i < want.getPartsCount(); i++) {
			Part wantPart = want.getPart(i);
			Part gotPart = null;
			// There is no break, so when several parts match, the last one wins. Drums match by
			// channel 9 alone; melodic parts must be off channel 9 and have the same instrument,
			// so their channel may change.
			for (int j = 0; j < got.getPartsCount(); j++) {
				Part candidate = got.getPart(j);
				if (wantPart.getChannel() == 9 ? candidate.getChannel() == 9
						: candidate.getChannel() != 9 && candidate.getInstrument() == wantPart.getInstrument())
					gotPart = candidate;
			}
			assertNotNull(format + " part " + i, gotPart);
			// The counts must agree first, so the loop below visits every returned note exactly
			// once.
			assertEquals(format + " part " + i, wantPart.getNotes().size(), gotPart.getNotes().size());
			for (int j = 0; j < wantPart.getNotes().size(); j++) {
				// The returned tick is scaled into the expected timebase (tick × gotMs / wantMs)
				// before the search, so a reordered chord still finds its partner. For example, at
				// 20 ms per tick against 1 ms, tick 50 maps to tick 1000.
				TimeNote wantNote = findNote(wantPart, gotPart.getNote(j).getNote(), gotPart.getNote(j).getTime() * gotMs / wantMs);
				TimeNote gotNote = gotPart.getNote(j);
				String where = format + " part " + i + " note " + j;
				assertNotNull(where, wantNote);
				assertEquals(where, wantNote.getTime() * wantMs, gotNote.getTime() * gotMs, tolerance);
				assertEquals(where, wantNote.getDuration() * wantMs, gotNote.getDuration() * gotMs, tolerance);
				if (velocity)
					assertEquals(where, wantNote.getVelocity(), gotNote.getVelocity());
			}
		}
		// The overall durations must also agree within the same tolerance.
		assertEquals(format, expected.getDuration(), actual.getDuration(), tolerance);
	}

	/** the note of this pitch starting nearest the given tick */
	private TimeNote findNote(Part part, int pitch, double time) {
		// The strict less-than keeps the earlier note on a tie. The result stays null when no note
		// has that pitch, which assertSameNotes reports as a failure.
		TimeNote found = null;
		for (int i = 0; i < part.getNotes().size(); i++) {
			TimeNote note = part.getNote(i);
			if (note.getNote() == pitch && (found == null || Math.abs(note.getTime() - time) < Math.abs(found.getTime() - time)))
				found = note;
		}
		return found;
	}


	/** D7 (pitch 98) is written with the extended-note code, not as a short code that reads as that marker */
	/** A named drum stands on its General MIDI key: the acoustic snare is key 38 */
	public void testSubstitutedDrumIsFoundOnItsKey() throws Exception {
		// The drums are part 2, with keys 36, 38, 36 and 38. Only the snare keys should move, to
		// 39, so note 0 must keep 36.
		PolyRingtone piece = createPiece();
		piece.substituteInstrument(Instrument.ACOUSTIC_SNARE, Instrument.HAND_CLAP);
		Part drums = piece.getScore().getPart(2);
		assertEquals(36, drums.getNote(0).getNote());
		assertEquals(39, drums.getNote(1).getNote());
	}

	/**
	 * A tempo of 500000 at 480 ppqn is 120 bpm, and 240 ticks is an eighth. Times are compared as
	 * raw ticks, so the reopened score must keep the same tick scale.
	 */
	public void testSagemKeepsHighD() throws Exception {
		PolyRingtone tune = new PolyRingtone();
		Score score = tune.getScore();
		score.setPpqn(480);
		score.setTempo(500000);
		Part part = new Part();
		part.setChannel(0);
		part.append(new TimeNote(0, 96, 240, 127, 64));
		part.append(new TimeNote(240, 98, 240, 127, 64));
		part.append(new TimeNote(480, 100, 240, 127, 64));
		score.append(part);
		PolyRingtone back = (PolyRingtone) Ringtone.openRingtone(tune.getRingtoneBytes("SAGEM 21"));
		Part got = back.getScore().getPart(0);
		assertEquals(3, got.getNotes().size());
		for (int i = 0; i < 3; i++) {
			assertEquals("note " + i, part.getNote(i).getNote(), got.getNote(i).getNote());
			assertEquals("note " + i, part.getNote(i).getTime(), got.getNote(i).getTime());
		}
	}

	/** a drum channel that holds no notes (a program change only) under the percussion limit */
	public void testPercussionLimitOnMidiWithSilentDrums() throws Exception {
		PolyRingtone piece = createPiece();
		// Clearing the notes leaves part 2 on channel 9 with no notes at all.
		piece.getScore().getPart(2).getNotes().clear();
		PolyRingtone back = (PolyRingtone) Ringtone.openRingtone(piece.getRingtoneBytes("MIDI 0"));
		PolyRingtone limited = (PolyRingtone) back.filterPercussionInstruments(4);
		// With tolerance 0 and velocities checked, filtering with a limit of 4 must leave every
		// note, start and duration as it was.
		assertSameNotes("MIDI 0", back, limited, 0, true);
	}

	public void testSpMidiWithoutVibrationNotesLeavesOutTheVibraTrack() throws Exception {
		PolyRingtone piece = createPiece();
		// The vibra part gets two special notes. FORBID-SPECIAL-NOTES must keep them out, so only
		// the three musical parts come back and the vibra part is empty.
		piece.getVibraPart().append(new SpecialTimeNote(101, 0));
		piece.getVibraPart().append(new SpecialTimeNote(100, 400));
		byte[] bytes = piece.getRingtoneBytes("MIDI SP FORBID-SPECIAL-NOTES");
		assertEquals("MIDI SP", Ringtone.getFormat(bytes));
		PolyRingtone back = (PolyRingtone) Ringtone.openRingtone(bytes);
		assertEquals(3, back.getScore().getPartsCount());
		assertTrue(back.getVibraPart().isEmpty());
	}

	public void testSmafMa2KeepsTenthInstrumentOffTheDrumChannel() throws Exception {
		PolyRingtone piece = new PolyRingtone();
		Score score = piece.getScore();
		score.setPpqn(480);
		score.setTempo(480000);
		for (int i = 0; i < 10; i++) {
			Part part = new Part();
			// The channels run from 0 to 8 and then 10 for the tenth part, skipping 9. Instruments
			// 1, 6, ... 46 and pitches 60 to 69 keep the parts distinct.
			part.setChannel(i < 9 ? i : i + 1);
			part.setInstrument(i * 5 + 1);
			part.append(new TimeNote(i * 100, 60 + i, 400, 100, 64));
			score.append(part);
		}
		PolyRingtone back = (PolyRingtone) Ringtone.openRingtone(piece.getRingtoneBytes("SMAF MA2"));
		// All ten parts must come back, and none may land on drum channel 9.
		assertEquals(10, back.getScore().getPartsCount());
		for (int i = 0; i < back.getScore().getPartsCount(); i++)
			assertTrue("part " + i + " on the drum channel", back.getScore().getPart(i).getChannel() != 9);
	}
}
