package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.utils.NoteUtils;

import junit.framework.TestCase;

/**
 * A short melody written in each monophonic note format (with the options the command-line Converter
 * uses) and opened again with the format detected: the same pitches, start times and lengths in ms.
 */
public class MonophonicRoundTripTest extends TestCase {

	/** Scales 5 to 7, a rest, a dotted note, a sixteenth and a repeated pair at the end */
	private static final String RTTTL = "Tune:d=4,o=5,b=125:8c,8d#,e.,g6,p,16a6,c7,b7,8g,8a,8g,8a";

	/** 120 bpm, no dotted notes, three octaves and a vibration switched on before the first note */
	private static final String IMELODY_10 = "BEGIN:IMELODY\r\nVERSION:1.0\r\nFORMAT:CLASS1.0\r\n"
			+ "MELODY:vibeon*4c2#d3*5c1r2*3a3b2\r\nEND:IMELODY\r\n";

	/** 200 bpm; a whole rest (two half rests) between the notes */
	private static final String EMELODY = "BEGIN:EMELODY\r\nVERSION:1.0\r\nMELODY:c.d+E+g++C.PPa\r\nEND:EMELODY\r\n";

	/** Motorola, 180 bpm, the three octave marks */
	private static final String MOTOROLA = "L35&4 C4D#3C+5R4A-3B2 &&17\r\n";

	/** Sagem, 160 bpm: C5 quarter, E6 dotted eighth, a sixteenth rest, B7 half */
	private static final String SAGEM = "$MUS$1.0$\r\nTitre:S\r\nData:4-385-160\r\n'6%Q! *x";

	public void testMelodySurvivesEachFormat() throws Exception {
		String[][] cases = {
				{RTTTL, "RTTTL", "RTTTL"},
				{RTTTL, "NOKIA SCALE-ALWAYS FIND-CYCLES", "NOKIA"},
				{RTTTL, "NOKIATXT SCALE-ALWAYS FIND-CYCLES", "NOKIATXT"},
				{RTTTL, "IMELODY COMPACT", "IMELODY 12"},
				{RTTTL, "IMELODY COMPACT HEX", "IMELODY"},
				{RTTTL, "SAGEM 10", "SAGEM 10"},
				{RTTTL, "SAGEM 21", "SAGEM 21"},
				{IMELODY_10, "IMELODY 10", "IMELODY 10"},
				{IMELODY_10, "MOTOROLA", "MOTOROLA"},
				{IMELODY_10, "SAGEM 10", "SAGEM 10"},
				{EMELODY, "EMELODY COMPACT", "EMELODY"},
				// the tempo of each note, that the Nokia converter reads
				{MOTOROLA, "NOKIA", "NOKIA"},
				{SAGEM, "NOKIATXT", "NOKIATXT"},
		};
		for (int i = 0; i < cases.length; i++) {
			MonoRingtone source = (MonoRingtone) Ringtone.openRingtone(cases[i][0].getBytes());
			byte[] bytes = source.getRingtoneBytes(cases[i][1]);
			assertEquals(cases[i][1], cases[i][2], Ringtone.getFormat(bytes));
			Ringtone back = Ringtone.openRingtone(bytes);
			assertEquals(cases[i][1], timeline(source), timeline(back));
			if (back instanceof MonoRingtone)
				assertEquals(cases[i][1], source.getBpm(), ((MonoRingtone) back).getBpm());
		}
	}

	public void testParsersRejectBytesThatAreNotTheirs() throws Exception {
		Ringtone tune = Ringtone.openRingtone(RTTTL.getBytes());
		RingtoneParser[] parsers = {new RTTTLParser(), new IMelodyParser(), new EricssonParser(),
				new NokiaRingtoneParser(), new NokiaTxtParser(), new MotorolaBinaryParser(), new SagemParser()};
		String[] formats = {"RTTTL", "IMELODY COMPACT", "EMELODY COMPACT", "NOKIA", "NOKIATXT", "MOTOROLA",
				"SAGEM 10", "SAGEM 21", "MIDI 1"};
		// the parser of each format, -1 for none of them
		int[] owners = {0, 1, 2, 3, 4, 5, 6, 6, -1};
		for (int f = 0; f < formats.length; f++) {
			byte[] bytes = tune.getRingtoneBytes(formats[f]);
			for (int p = 0; p < parsers.length; p++)
				assertEquals(formats[f] + " by " + parsers[p].getClass().getName(), p == owners[f], parsers[p].accepts(bytes));
		}
	}

	/**
	 * The sounding notes as "pitch@start+length" in ms, rests only moving the start of the next note
	 */
	private static String timeline(Ringtone ringtone) {
		StringBuffer sb = new StringBuffer();
		if (ringtone instanceof MonoRingtone) {
			MonoRingtone mono = (MonoRingtone) ringtone;
			double time = 0;
			for (int i = 0; i < mono.getNotes().size(); i++) {
				Note note = (Note) mono.getNotes().get(i);
				if (!(note instanceof TempoNote))
					continue;
				double length = RingtoneConstants.MIDI_DURATIONS[note.getDuration()]
						* RingtoneConstants.SPECIALS_MULTIPLIERS[note.getSpecials()] * 120 / mono.getBpm();
				if (note.getNote() != 0)
					append(sb, NoteUtils.getPitchFromNote(note.getScale(), note.getNote()), time, length);
				time += length;
			}
		} else {
			Score score = ((PolyRingtone) ringtone).getScore();
			double msPerTick = score.getTempo() / 1000.0 / score.getPpqn();
			Part part = score.getPart(0);
			for (int i = 0; i < part.getNotes().size(); i++) {
				TimeNote note = part.getNote(i);
				append(sb, note.getNote(), note.getTime() * msPerTick, note.getDuration() * msPerTick);
			}
		}
		return sb.toString();
	}

	private static void append(StringBuffer sb, int pitch, double start, double length) {
		sb.append(pitch).append('@').append(Math.round(start)).append('+').append(Math.round(length)).append(' ');
	}


	/** Scales 5 to 8 (iMelody octaves 3 to 6) fit the four Nokia scales: the tune moves down an octave whole */
	public void testNokiaKeepsTheIntervalsOfFourOctaves() throws Exception {
		MonoRingtone source = (MonoRingtone) Ringtone.openRingtone(("BEGIN:IMELODY\r\nVERSION:1.2\r\nFORMAT:CLASS1.0\r\n"
				+ "BEAT:120\r\nMELODY:*3c2*4e2*5g2*6c2\r\nEND:IMELODY\r\n").getBytes());
		MonoRingtone back = (MonoRingtone) Ringtone.openRingtone(source.getRingtoneBytes("NOKIA SCALE-ALWAYS FIND-CYCLES"));
		assertEquals(4, back.getNotes().size());
		int[] shift = new int[4];
		for (int i = 0; i < 4; i++) {
			Note from = (Note) source.getNotes().get(i);
			Note to = (Note) back.getNotes().get(i);
			shift[i] = NoteUtils.getPitchFromNote(to.getScale(), to.getNote()) - NoteUtils.getPitchFromNote(from.getScale(), from.getNote());
			assertEquals("note " + i, shift[0], shift[i]);
		}
	}

	/** iMelody 1.0 is written at 120 bpm: the lights keep their place between the notes */
	public void testLightsMoveWithTheNotesToANewTempo() throws Exception {
		MonoRingtone source = (MonoRingtone) Ringtone.openRingtone(("BEGIN:IMELODY\r\nVERSION:1.2\r\nFORMAT:CLASS1.0\r\n"
				+ "BEAT:60\r\nMELODY:c2d2ledone2f2ledoffg2\r\nEND:IMELODY\r\n").getBytes());
		assertTrue(new String(source.getRingtoneBytes("IMELODY 10")).indexOf("\r\nMELODY:c1d1ledone1f1ledoffg1\r\n") > 0);
	}

	public void testInsertedLightsKeepEachNoteOnce() throws Exception {
		MonoRingtone source = (MonoRingtone) Ringtone.openRingtone(RTTTL.getBytes());
		byte[] bytes = source.getRingtoneBytes("IMELODY INSERT-LIGHT");
		assertEquals(timeline(source), timeline(Ringtone.openRingtone(bytes)));
	}
}
