/*
 * Converts ringtones between three forms: single-voice lists of duration-coded notes
 * (MonoRingtone), multi-part tick-timed scores (PolyRingtone) and PCM audio, and also converts
 * ticks, tempo and volume. Going to mono, the part with the most and loudest notes off the
 * percussion channel is chosen, and its long silences are filled from other parts. Overlaps are
 * cut so one note sounds at a time, lengths are quantised to duration codes with rests for
 * silences, and vibration and light events are woven back in. Going to poly, mono notes are laid
 * end to end in ticks. PCM output comes from synthesising the score through a plugin and mixing in
 * embedded samples; every method is static and the only fields are the three format-name arrays.
 */
package com.norvitra.rtcreator.utils;

import com.norvitra.common.StringUtils;
import com.norvitra.common.plugin.PluginException;
import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.BankNotFoundException;
import com.norvitra.rtcreator.BankNotSpecifiedException;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.LightsPart;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.Sample;
import com.norvitra.rtcreator.SampleHeader;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.SpecialNote;
import com.norvitra.rtcreator.SpecialPart;
import com.norvitra.rtcreator.SpecialTimeNote;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.VibraPart;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.plugins.TransformerPlugin;
import com.norvitra.rtcreator.sound.mixing.FixedDurationMixer;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Class that provides useful methods for working with ringtones
 */
public final class RingtoneUtils {

	/**
	 * Format names that getRingtoneByFormat maps to MonoRingtone; it checks this list before
	 * POLY_FORMATS and PCM_FORMATS, so a name in more than one array yields the mono type.
	 */
	public final static String[] MONO_FORMATS = new String[] { "NOKIA",
			"RTTTL", "IMELODY", "EMELODY", "SAGEM", "NOKIATXT", "MOTOROLA",
			"EMS" };

	/**
	 * Format names mapped to PolyRingtone by getRingtoneByFormat.
	 */
	public final static String[] POLY_FORMATS = new String[] { "MIDI", "SMAF",
			"RMID", "CMX", "MFI" };

	/**
	 * Format names mapped to PCMRingtone, the last list getRingtoneByFormat checks.
	 */
	public final static String[] PCM_FORMATS = new String[] { "WAVE", "MP3",
			"AMR", "AU", "AMR-WB", "AIFF", "QCP", "AAC", "FLASH" };

	/**
	 * Uses every duration code and special multipliers with indices 0 to 3.
	 */
	public static MonoRingtone getMonoRingtone(PolyRingtone ringtone) {
		return getMonoRingtone(ringtone, RingtoneConstants.DURATIONS_ALL);
	}

	public static MonoRingtone getMonoRingtone(PolyRingtone ringtone,
			boolean[] durations) {
		return getMonoRingtone(ringtone, durations, 3);
	}

	public static MonoRingtone getMonoRingtone(PolyRingtone ringtone,
			int maxSpecial) {
		return getMonoRingtone(ringtone, RingtoneConstants.DURATIONS_ALL,
				maxSpecial);
	}

	/**
	 * durations flags which entries of RingtoneConstants.DURATIONS may be used, and maxSpecial is
	 * the highest special multiplier index tried, so 3 tries indices 0 to 3.
	 */
	public static MonoRingtone getMonoRingtone(PolyRingtone ringtone,
			boolean[] durations, int maxSpecial) {
		MonoRingtone result = new MonoRingtone();
		result.setMetaInfo(ringtone.getMetaInfo());

		Part resultPart = null;

		Score score = ringtone.getScore();

		int bpm = score.getTempo();

		if (bpm != -1) {
			// Score tempo is microseconds per quarter note; 60000000 divided by it gives beats per
			// minute, so 500000 becomes 120. A tempo of -1 leaves the result's bpm untouched by
			// this method.
			result.setBpm((int) (60000000. / bpm));
		}
		result.setPpqn(score.getPpqn());
		result.setTpframe(score.getTpframe());
		result.setSmpte(score.getSmpte());

		Vector parts = score.getParts();

		if (!parts.isEmpty()) {
			// A silence in the chosen part longer than two seconds is filled from another part;
			// with tempo 500000 and ppqn 480 this is 480 * 2000000 / 500000 = 1920 ticks.
			int gapDuration = 2000000;
			gapDuration = getTicksFromMicroseconds(gapDuration, score
					.getTempo(), score.getPpqn());

			resultPart = constructMonoPart(parts, gapDuration);
		}

		if (resultPart != null) {
			// An instrument of -1 is not copied to the result.
			if (resultPart.getInstrument() != -1) {
				result.setInstrument(resultPart.getInstrument());
			}

			// Notes are quantised with result.getBpm(), the beats-per-minute value set above, not
			// the score's microsecond tempo.
			result.setNotes(getMonoRingtoneNotes(resultPart, result.getBpm(),
					score.getPpqn(), durations, maxSpecial));
		}

		// Vibration and then lights events are woven into the finished note list at their tick
		// times; bpm here is still the score's microsecond tempo.
		if (!ringtone.getVibraPart().isEmpty()) {
			result.setNotes(insertSpecialNotes(result.getNotes(), ringtone
					.getVibraPart(), bpm, score.getPpqn(), result.getBpm(),
					durations, maxSpecial));
		}
		if (!ringtone.getLightsPart().isEmpty()) {
			result.setNotes(insertSpecialNotes(result.getNotes(), ringtone
					.getLightsPart(), bpm, score.getPpqn(), result.getBpm(),
					durations, maxSpecial));
		}

		return result;
	}

	/**
	 * Constructs result single mono part by most important parts. First array
	 * of most important parts constructed. Then appropriate parts taken as best
	 * parts and appended to resulting vector.
	 * 
	 * @param parts
	 *            set of Part objects
	 * @param minimalPause
	 *            minimal pause duration in ticks between notes
	 * @return single Part object
	 */
	private static Part constructMonoPart(Vector parts, int minimalPause) {
		// Starts from a clone of the part that wins over the whole score. Each gap between the end
		// of one note and the start of the next that is longer than minimalPause is filled by the
		// part that wins inside that gap, cut to it by limit; the stretch after the last note is
		// filled the same way. Example: notes at 0-480 and 3000-3480 with minimalPause 1920 leave
		// a 2520-tick gap, so the best part in [480, 3000) is merged.
		Part resultPart = (Part) getMostImportantPart(parts, 0,
				Integer.MAX_VALUE).clone();

		// construct the most important parts
		int currentPos = 0;
		List importantParts = new LinkedList();

		for (Iterator iter = resultPart.getNotes().iterator(); iter.hasNext();) {
			TimeNote note = (TimeNote) iter.next();

			if (note.getTime() - currentPos > minimalPause) {
				importantParts.add(getMostImportantPart(parts, currentPos, note
						.getTime()).limit(currentPos, note.getTime()));
			}
			currentPos = note.getTime() + note.getDuration();
		}
		importantParts.add(getMostImportantPart(parts, currentPos,
				Integer.MAX_VALUE).limit(currentPos, Integer.MAX_VALUE));

		// Merges run only after the walk, so the note list being iterated stays unchanged during
		// it.
		for (Iterator iter = importantParts.iterator(); iter.hasNext();) {
			Part part = (Part) iter.next();
			resultPart.mergeWith(part);
		}
		return resultPart;
	}

	/**
	 * Scores each part by how many notes of its first mono part start in [minTime, maxTime), times
	 * their integer average volume, tripled when the instrument is in goodInstruments. Example: 10
	 * notes averaging 80 give 800, or 2400 on instrument 0. Channel 9, the General MIDI percussion
	 * channel, never competes here; ties keep the earlier part, and any part off channel 9 beats
	 * the starting -1 even with no notes in the window.
	 */
	private static Part getMostImportantPart(Vector parts, int minTime,
			int maxTime) {
		Part resultPart = null;
		int importance = -1;

		int[] goodInstruments = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 16,
				17, 18, 19, 20, 21, 22, 23, 56, 57, 58, 59, 60, 61, 62, 63, 64,
				65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79 };

		Set goodSet = new HashSet();

		for (int i = 0; i < goodInstruments.length; i++) {
			goodSet.add(new Integer(goodInstruments[i]));
		}

		int maxBadChannel = -1;

		for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
			Part part = (Part) iterator.next();

			int currentImportance = part.getNotes().size();
			int totalVolume = 0;

			if (currentImportance > 0) {
				currentImportance = 0;
				// Counting uses only the first mono part, while the emptiness test above looks at
				// the whole part.
				Vector currentVector = ((Part) part.getMonoParts().elementAt(0))
						.getNotes();

				for (int i = 0; i < currentVector.size(); i++) {
					TimeNote note = (TimeNote) currentVector.get(i);

					if (note.getTime() >= minTime && note.getTime() < maxTime) {
						currentImportance++;
						totalVolume += note.getVolume();
					}
				}

				if (currentImportance > 0) {
					totalVolume /= currentImportance;
				}
			}

			currentImportance *= totalVolume;

			if (goodSet.contains(new Integer(part.getInstrument()))) {
				currentImportance *= 3;
			}

			if (part.getChannel() != 9) {
				if (currentImportance > importance) {
					importance = currentImportance;
					resultPart = part;
				}
			}

		}

		// If melody not found, get drum beat
		if (importance == -1) {
			// importance stays -1 only when every part is on channel 9 or there are no parts; then
			// the drum part with the most notes overall wins, ignoring the window, and
			// maxBadChannel starting at -1 lets even an empty one be chosen. With no parts, null
			// is returned.
			for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
				Part part = (Part) iterator.next();

				if (part.getChannel() == 9
						&& part.getNotes().size() > maxBadChannel) {
					maxBadChannel = part.getNotes().size();
					resultPart = part;
				}
			}
		}

		return resultPart;
	}

	/**
	 * Method appends SpecialTimeNotes to Vector of Notes or TempoNotes
	 */
	private static Vector insertSpecialNotes(Vector notes,
			SpecialPart legacyPart, int bpm, int ppqn, int newBpm,
			boolean[] durations, int maxSpecial) {
		// Merges two time-ordered streams, the mono notes and the special part's timed events.
		// cumTime is the tick position reached by the notes and advances only for TempoNotes, by
		// their tick length from getTimeNote. An event is emitted once cumTime reaches its time,
		// so it follows the note in which it falls. Example: notes of 480 ticks and an event at
		// 900 give note, note, event, since cumTime is 960 after two notes.
		Vector result = new Vector();

		Enumeration noteEnum = notes.elements();
		Enumeration partEnum = legacyPart.getNotes().elements();

		int currentPos = 0;
		int cumTime = 0;

		Note currentNote = null;
		SpecialTimeNote currentPartNote = null;

		while (noteEnum.hasMoreElements() || partEnum.hasMoreElements()
				|| currentNote != null || currentPartNote != null) {
			if (currentNote == null) {
				if (noteEnum.hasMoreElements()) {
					currentNote = (Note) noteEnum.nextElement();
				}
			}
			if (currentPartNote == null) {
				if (partEnum.hasMoreElements()) {
					currentPartNote = (SpecialTimeNote) partEnum.nextElement();
				}
			}

			// Notes with no pending events left are copied through in order.
			if (currentPartNote == null) {
				// only notes present - add them; then set to null
				result.add(currentNote);

				if (currentNote instanceof TempoNote) {
					TempoNote tempNote = (TempoNote) currentNote;
					TimeNote note = getTimeNote(tempNote, bpm, ppqn);
					cumTime += note.getDuration();
				}

				currentNote = null;
			} else if (currentNote == null) {
				// only partNotes present - add them;
				addPauseNotes(result, currentPartNote.getTime() - currentPos,
						ppqn, newBpm,
						NoteUtils
								.getScaleFromPitch(currentPartNote.getNote()),
						currentPartNote.getVolume(), durations, maxSpecial);
				// Only events remain: the rests added just above cover currentPos up to the
				// event's tick time in the event pitch's scale, then the event follows and time
				// jumps to it so later events keep their spacing.
				result.add(new SpecialNote(currentPartNote.getNote()));

				cumTime = currentPartNote.getTime();

				currentPartNote = null;

			} else if (cumTime < currentPartNote.getTime()) {
				// if there are no notes on the current time - need to append
				// them
				result.add(currentNote);

				if (currentNote instanceof TempoNote) {
					TempoNote tempNote = (TempoNote) currentNote;
					TimeNote note = getTimeNote(tempNote, bpm, ppqn);
					cumTime += note.getDuration();
				}

				currentNote = null;
			} else {
				// insert special note
				result.add(new SpecialNote(currentPartNote.getNote()));
				currentPartNote = null;
			}
			// currentPos is where the last step ended, the start of the rests before the next lone
			// event.
			currentPos = cumTime;
		}

		return result;
	}

	/**
	 * Flattens the part into a monophonic TempoNote list. ending is the tick where the current
	 * note stops once its length is quantised to a duration code and converted back to ticks. A
	 * note starting at or after ending keeps the previous note at its own length, with the gap
	 * turned into rests; a note starting before ending cuts the previous note short at its start;
	 * any other note, such as a chord note with the same start, is skipped. A sentinel note at
	 * time ending, added after the last note, flushes it through the first branch.
	 */
	private static Vector getMonoRingtoneNotes(Part resultPart, int bpm,
			int ppqn, boolean[] durations, int maxSpecial) {
		Vector result = new Vector();

		Enumeration enumer = resultPart.getNotes().elements();

		// initialize previous note and current absolute time
		boolean enumEnd = false;
		TimeNote previousNote = null;
		int ending = 0;

		if (!enumer.hasMoreElements()) {
			enumEnd = true;
		}

		if (!enumEnd) {
			previousNote = (TimeNote) enumer.nextElement();

			// 60000000 / bpm turns beats per minute back into microseconds per quarter, which only
			// fills the tempo field; the tick length depends on ppqn alone.
			TimeNote tmpNote = getTimeNote(getTempoNote(previousNote, bpm,
					ppqn, durations, maxSpecial), 60000000 / bpm, ppqn);
			ending = previousNote.getTime() + tmpNote.getDuration();
		}

		while (!enumEnd) {
			TimeNote nextNote = null;

			if (enumer.hasMoreElements()) {
				nextNote = (TimeNote) enumer.nextElement();
			} else {
				nextNote = new TimeNote(ending, 0, 0, 0, 0);
				enumEnd = true;
			}

			// if we reached the end
			if (nextNote.getTime() >= ending) {
				// The previous note ends before the next starts, so it is written at its own
				// quantised length and the gap from ending to the next start becomes rests in the
				// previous note's scale.
				TempoNote prevTempoNote = getTempoNote(previousNote, bpm, ppqn,
						durations, maxSpecial);

				// skip notes too short to be represented
				if (prevTempoNote.getDuration() != -1) {
					result.add(prevTempoNote);
				}

				// we reached the end so append pause note
				addPauseNotes(result, nextNote.getTime() - ending, ppqn, bpm,
						NoteUtils.getScaleFromPitch(previousNote.getNote()),
						previousNote.getVolume(), durations, maxSpecial);

				// When the previous note was dropped as too short, ending is not moved, so the
				// next note is measured against the older ending.
				if (prevTempoNote.getDuration() != -1) {
					TimeNote tmpNote = getTimeNote(getTempoNote(nextNote, bpm,
							ppqn, durations, maxSpecial), 60000000 / bpm, ppqn);

					ending = nextNote.getTime() + tmpNote.getDuration();
				}
				previousNote = nextNote;
				continue;
			}

			// we are beginning the following note
			if (nextNote.getTime() > previousNote.getTime()) {
				// The previous note overlaps the next one, so its length is cut to the gap between
				// their starts while it is quantised, then restored, leaving the part's TimeNote
				// as it was. Example: notes at 0 (960 ticks long) and 480 give a first note of 480
				// ticks.
				int endSave = previousNote.getDuration();
				previousNote.setDuration(nextNote.getTime()
						- previousNote.getTime());

				TempoNote prevTempoNote = getTempoNote(previousNote, bpm, ppqn,
						durations, maxSpecial);

				// skip notes too short to be represented
				if (prevTempoNote.getDuration() != -1) {
					result.add(prevTempoNote);

					TimeNote tmpNote = getTimeNote(getTempoNote(nextNote, bpm,
							ppqn, durations, maxSpecial), 60000000 / bpm, ppqn);

					ending = nextNote.getTime() + tmpNote.getDuration();
				}

				previousNote.setDuration(endSave);

				previousNote = nextNote;

				continue;
			}

			// we are inside the note so leave it where it is
		}
		return result;
	}

	/**
	 * Each note starting at or after the end of the last kept note gets rests for the gap and is
	 * kept at its quantised length; notes starting earlier are skipped. Here ending uses the
	 * note's raw tick length, not the quantised one.
	 */
	private static Vector getMonoRingtoneNotesConservative(Part resultPart,
			int bpm, int ppqn, boolean[] durations, int maxSpecial) {
		Vector result = new Vector();
		int ending = 0;

		Enumeration enumer = resultPart.getNotes().elements();

		while (enumer.hasMoreElements()) {
			TimeNote note = (TimeNote) enumer.nextElement();

			// if we are beginning next note
			if (note.getTime() >= ending) {
				addPauseNotes(result, note.getTime() - ending, ppqn, bpm,
						NoteUtils.getScaleFromPitch(note.getNote()), note
								.getVolume(), durations, maxSpecial);

				TempoNote tempNote = getTempoNote(note, bpm, ppqn, durations,
						maxSpecial);

				if (tempNote.getDuration() != -1) {
					result.add(tempNote);

					ending = note.getTime() + note.getDuration();
				}
			}
		}

		return result;
	}

	/**
	 * Ticks become duration units at 500 per quarter note, so 240 ticks at ppqn 480 give 250. That
	 * value is matched to the nearest allowed duration code, pitch is split into scale and note,
	 * and bpm is stored as the tempo. A duration of -1 on the result marks a note too short to
	 * represent.
	 */
	public static TempoNote getTempoNote(TimeNote tnote, int bpm,
			int midiPpqn, boolean[] durations, int maxSpecial) {
		TempoNote result = new TempoNote();

		// convert ticks to milliseconds at the default tempo
		int duration = (int) (tnote.getDuration() * 500. / midiPpqn);

		getNoteDuration(duration, result, durations, maxSpecial);

		result.setScale(NoteUtils.getScaleFromPitch(tnote.getNote()));
		result.setNote(NoteUtils.getNoteFromPitch(tnote.getNote()));
		result.setVolume(tnote.getVolume());
		result.setTempo(bpm);
		return result;
	}

	/**
	 * Picks the enabled duration and special multiplier (indices 0 to maxSpecial) whose
	 * MIDI_DURATIONS product lies closest to duration; the first pair wins a tie. durations must
	 * be at least as long as RingtoneConstants.DURATIONS and maxSpecial + 1 no more than the
	 * multiplier count. With no duration enabled, duration and specials are set to 0.
	 */
	public static void getNoteDuration(int duration, TempoNote result,
			boolean[] durations, int maxSpecial) {
		byte resultDuration = 0;
		byte resultSpecial = 0;
		int minimalDurationError = Integer.MAX_VALUE;

		// Lengths under 5 units, such as 4 ticks at ppqn 480, cannot be represented; -1 tells
		// callers to drop the note.
		if (duration < 5) {
			result.setDuration(-1);
			return;
		}

		for (int i = 0; i < RingtoneConstants.DURATIONS.length; i++) {
			if (!durations[i]) {
				continue;
			}

			for (int j = 0; j < maxSpecial + 1; j++) {
				double possibleDuration = RingtoneConstants.MIDI_DURATIONS[i]
						* RingtoneConstants.SPECIALS_MULTIPLIERS[j];

				if (Math.abs(possibleDuration - duration) < minimalDurationError) {
					minimalDurationError = (int) Math.abs(possibleDuration
							- duration);
					resultDuration = RingtoneConstants.DURATIONS[i];
					resultSpecial = RingtoneConstants.SPECIALS[j];
				}
			}
		}
		result.setDuration(resultDuration);
		result.setSpecials(resultSpecial);
	}

	/**
	 * Converts a tick gap to duration units and emits rests (note 0) greedily: each takes the
	 * closest representable length, which is then subtracted, until nothing is left or the
	 * remainder is under 5 units. The closest length may exceed what remains, ending the loop with
	 * a slightly longer total. A zero or negative gap emits nothing.
	 */
	private static void addPauseNotes(Vector vector, int duration, int ppqn,
			int bpm, int scale, int volume, boolean[] durations, int maxSpecial) {
		TempoNote tmpNote;

		int cumTime = (int) (duration * 500. / ppqn);

		while (cumTime > 0) {
			tmpNote = new TempoNote();

			getNoteDuration(cumTime, tmpNote, durations, maxSpecial);

			if (tmpNote.getDuration() != -1) {
				tmpNote.setTempo(bpm);
				tmpNote.setVolume(volume);
				tmpNote.setNote(0);
				tmpNote.setScale(scale);

				vector.add(tmpNote);

				cumTime -= getMidiDuration(tmpNote);
			} else {
				break;
			}
		}
	}

	/**
	 * Each TempoNote advances a running tick position: pitched notes become TimeNotes at that
	 * position on channel 0, rests only move time, and special notes become vibration or light
	 * events at the current position.
	 */
	public static PolyRingtone getPolyRingtone(MonoRingtone ringtone) {
		PolyRingtone result = new PolyRingtone();
		result.setMetaInfo(ringtone.getMetaInfo());

		Score score = new Score();

		// Beats per minute back to microseconds per quarter: 120 gives 500000.
		score.setTempo((int) (60000000. / ringtone.getBpm()));
		score.setPpqn(ringtone.getPpqn());
		score.setTpframe(ringtone.getTpframe());
		score.setSmpte(ringtone.getSmpte());

		// Fall back to a default ppqn when timing data is missing
		if (score.getPpqn() == -1 && score.getSmpte() == -1
				&& score.getTpframe() == -1) {
			// Without this, a ppqn of -1 would make every tick length below negative.
			score.setPpqn(480);
		}

		Part part = new Part();
		part.setChannel(0);
		part.setInstrument(ringtone.getInstrument());

		VibraPart vibraPart = new VibraPart();
		vibraPart.setChannel(1);

		LightsPart lightsPart = new LightsPart();

		int cumTime = 0;
		Enumeration monoNotes = ringtone.getNotes().elements();
		while (monoNotes.hasMoreElements()) {
			Object rawNote = monoNotes.nextElement();

			if (rawNote instanceof TempoNote) {

				TempoNote note = (TempoNote) rawNote;
				// Pause (zero pitch)
				if (note.getNote() == 0) {
					// Count duration in milliseconds and multiply by ratio of
					// 1024th note duration in milliseconds and ticks per 1024th
					// note
					// Value of 1000 is for converting from second to
					// milliseconds
					cumTime += (int) (1000. * getMidiDuration(note)
							* score.getPpqn() / 500000.);
				} else {
					TimeNote tnote = getTimeNote(note, score.getTempo(), score
							.getPpqn());
					tnote.setTime(cumTime);

					// The next note starts where this one ends, so notes are laid end to end
					// without overlap.
					cumTime += tnote.getDuration();

					part.append(tnote);
				}
			} else if (rawNote instanceof SpecialNote) {
				SpecialNote sn = (SpecialNote) rawNote;
				int noteLine = sn.getNote();
				// Codes 100 and 101 go to vibration and 102 to 105 to lights; other codes are
				// ignored and do not advance time.
				switch (noteLine) {
				case 100:
				case 101:
					vibraPart.append(new SpecialTimeNote(noteLine, cumTime));
					break;

				case 102:
				case 103:
				case 104:
				case 105:
					lightsPart.append(new SpecialTimeNote(noteLine, cumTime));
					break;
				}
			}
		}

		// An empty part is left out, so a ringtone of only rests gives a score with no parts.
		if (!part.getNotes().isEmpty()) {
			score.append(part);
		}

		result.setScore(score);

		if (!vibraPart.isEmpty()) {
			result.setVibraPart(vibraPart);
		}
		if (!lightsPart.isEmpty()) {
			result.setLightsPart(lightsPart);
		}

		return result;
	}

	/**
	 * Return TimeNote with same volume, pitch, and calculated duration
	 */
	public static TimeNote getTimeNote(TempoNote tnote, int bpm, int midiPpqn) {
		// Inverse of the tick conversion in getTempoNote: duration units times ppqn / 500 give
		// ticks, so a 250-unit note at ppqn 480 lasts 240 ticks. bpm does not affect the length;
		// it is only stored as the tempo.
		TimeNote result = new TimeNote();

		// Value of 1000 is for converting from second to milliseconds
		int duration = (int) (1000. * getMidiDuration(tnote) * midiPpqn / 500000.);

		result.setDuration(duration);
		result.setNote(NoteUtils.getPitchFromNote(tnote.getScale(), tnote
				.getNote()));
		result.setVolume(tnote.getVolume());
		// Set velocity and release velocity
		result.setVelocity(tnote.getVolume());
		// Release velocity is fixed at 64 whatever the volume.
		result.setReleaseVelocity(64);

		result.setTempo(bpm);
		return result;
	}

	/**
	 * Looks up the unit length for the note's duration code, then scales it by the matching
	 * special multiplier. An unknown duration code gives 0, and an unknown specials code leaves
	 * the length unscaled.
	 */
	public static int getMidiDuration(TempoNote note) {
		int duration = 0;

		int noteDuration = note.getDuration();

		for (int i = 0; i < RingtoneConstants.DURATIONS.length; i++) {
			if (noteDuration == RingtoneConstants.DURATIONS[i]) {
				duration = RingtoneConstants.MIDI_DURATIONS[i];
				break;
			}
		}

		int specials = note.getSpecials();

		for (int j = 0; j < RingtoneConstants.SPECIALS.length; j++) {
			if (specials == RingtoneConstants.SPECIALS[j]) {
				duration = (int) (duration * RingtoneConstants.SPECIALS_MULTIPLIERS[j]);
				break;
			}
		}

		return duration;
	}

	/**
	 * Calculates the optimal scale for given MonoRingtone
	 */
	public static byte getCalculatedScale(MonoRingtone ringtone) {
		// Counts notes per scale and returns the most frequent; ties go to the lowest scale and an
		// empty list returns -1. Every note's scale must lie in 0 to 11 to index the counts.
		int[] scales = new int[12];
		byte resultScale = -1;
		int maxCount = 0;

		Vector notes = ringtone.getNotes();

		for (int i = 0; i < notes.size(); i++) {
			Note note = (Note) notes.get(i);
			int scale = note.getScale();

			scales[scale]++;
		}

		for (int i = 0; i < scales.length; i++) {
			if (scales[i] > maxCount) {
				maxCount = scales[i];
				resultScale = (byte) i;
			}
		}
		return resultScale;
	}

	/**
	 * Return vector of sorted parts. Sorting is by note count multiplied by
	 * average volume, weighted by instrument and channel. The most important
	 * part is first.
	 */
	public static Vector sortMonoPartsByImportance(Vector parts) {
		// Selection sort on a clone, so the caller's vector is not changed: each pass removes the
		// highest scoring part left. Score is note count times integer average volume, tripled for
		// oftenUsedInstruments, divided by 3 for notUsedInstruments and again for channel 9.
		// Example: 20 notes averaging 90 score 1800, or 5400 on instrument 0; the same part on
		// channel 9 scores 1800. Ties keep the earlier part.
		Vector partsClone = (Vector) parts.clone();

		for (int i = 0; i < parts.size(); i++) {
			partsClone.set(i, parts.get(i));
		}

		Vector thisParts = partsClone;
		Vector result = new Vector();

		int[] oftenUsedInstruments = new int[] { 0, 64, 16, 75, 71, 56, 58, 60,
				65, 66, 23, 61, 2, 73 };
		int[] notUsedInstruments = new int[] { 32, 33, 34, 35, 36, 37, 38, 39 };

		Set instrumentsSet = new HashSet();

		for (int i = 0; i < oftenUsedInstruments.length; i++) {
			instrumentsSet.add(new Integer(oftenUsedInstruments[i]));
		}

		Set notUsedSet = new HashSet();

		for (int i = 0; i < notUsedInstruments.length; i++) {
			notUsedSet.add(new Integer(notUsedInstruments[i]));
		}

		while (!thisParts.isEmpty()) {
			int maxIndex = 0;
			// Starting at -1 lets a part scoring 0 still be taken, so every part ends up in the
			// result.
			int maxVolume = -1;

			for (int j = 0; j < thisParts.size(); j++) {
				Part currentPart = (Part) thisParts.elementAt(j);

				int currentVolume = currentPart.getNotes().size();

				currentVolume *= getAverageVolume(currentPart);

				if (instrumentsSet.contains(new Integer(currentPart
						.getInstrument()))) {
					currentVolume *= 3;
				}

				if (notUsedSet.contains(new Integer(currentPart.getInstrument()))) {
					currentVolume /= 3;
				}

				if (currentPart.getChannel() == 9) {
					currentVolume /= 3;
				}

				if (currentVolume > maxVolume) {
					maxVolume = currentVolume;
					maxIndex = j;
				}
			}

			result.add(thisParts.elementAt(maxIndex));
			thisParts.remove(maxIndex);
		}

		return result;
	}

	/**
	 * Integer mean of note volumes, 0 for an empty part.
	 */
	private static int getAverageVolume(Part part) {
		int totalVolume = 0;
		int noteCount = part.getNotes().size();

		for (Iterator iter = part.getNotes().iterator(); iter.hasNext();) {
			TimeNote note = (TimeNote) iter.next();
			totalVolume += note.getVolume();
		}

		if (noteCount > 0) {
			totalVolume /= noteCount;
		}
		return totalVolume;
	}

	/**
	 * Orders parts by where their channel appears in channels, keeping order among parts on one
	 * channel. A part on an unlisted channel is never taken and the loop stops once only such
	 * parts remain. Selected parts are removed from the passed vector. Example: channels {3, 0}
	 * and parts on 0, 3 and 5 give [3, 0], leaving the channel 5 part in parts.
	 */
	public static Vector sortMonoPartsByChannel(Vector parts, int[] channels) {
		Vector result = new Vector();

		while (!parts.isEmpty()) {
			int minIndex = 0;
			int minChannel = channels.length;

			for (int i = 0; i < parts.size(); i++) {
				Part currentPart = (Part) parts.elementAt(i);

				int index = channels.length;

				for (int chInd = 0; chInd < channels.length; chInd++) {
					if (channels[chInd] == currentPart.getChannel()) {
						index = chInd;
						break;
					}
				}

				if (index < minChannel) {
					minIndex = i;
					minChannel = index;
				}
			}

			if (minChannel >= channels.length) {
				break;
			}

			result.add(parts.elementAt(minIndex));
			parts.remove(minIndex);
		}

		return result;
	}

	/**
	 * Wraps the PCM audio as one sample starting at tick 0 of the PCM score. With ppqn 480 and
	 * tempo 500000 a tick lasts 500000 / 480000, about 1.042 ms, so a duration of 3000 ms gets a
	 * gate time of 2880 ticks.
	 */
	public static PolyRingtone getPolyRingtone(PCMRingtone ringtone) {
		PolyRingtone result = new PolyRingtone();
		result.setMetaInfo(ringtone.getMetaInfo());

		Score score = new Score();
		score.setPpqn(480);
		score.setTempo(500000);
		result.setScore(score);

		double millisecondsPerTick = score.getTempo()
				/ (1000. * score.getPpqn());

		Wave wave = (Wave) ringtone.getWave().clone();

		int pcmSampleDataIndex = result.getPcmScore().addSampleData(wave);
		int offset = 0;
		int gateTime = (int) (ringtone.getDuration() / millisecondsPerTick);

		SampleHeader header = new SampleHeader(offset, gateTime,
				pcmSampleDataIndex);
		result.getPcmScore().addSampleHeader(header);

		return result;
	}

	public static PCMRingtone getPCMRingtone(Ringtone ringtone) {
		return getPCMRingtone(ringtone, false);
	}

	public static PCMRingtone getPCMRingtone(Ringtone ringtone,
			boolean noCopying) {
		return getPCMRingtone(ringtone, noCopying, null);
	}

	public static PCMRingtone getPCMRingtone(Ringtone ringtone,
			String synthEnginePath) {
		return getPCMRingtone(ringtone, false, synthEnginePath);
	}

	/**
	 * Dispatches on runtime type: mono goes through getPolyRingtone and then synthesis, poly is
	 * synthesised, and PCM is returned as is when noCopying is true or cloned otherwise. Any other
	 * Ringtone subtype gives null.
	 */
	public static PCMRingtone getPCMRingtone(Ringtone ringtone,
			boolean noCopying, String synthEnginePath) {
		PCMRingtone result = null;

		if (ringtone instanceof MonoRingtone) {
			result = getPCMRingtone((MonoRingtone) ringtone, synthEnginePath);
		}

		if (ringtone instanceof PolyRingtone) {
			result = getPCMRingtone((PolyRingtone) ringtone, synthEnginePath);
		}

		if (ringtone instanceof PCMRingtone) {
			if (noCopying) {
				result = (PCMRingtone) ringtone;
			} else {
				result = (PCMRingtone) ringtone.clone();
			}
		}

		return result;
	}

	public static PCMRingtone getPCMRingtone(MonoRingtone ringtone) {
		return getPCMRingtone(ringtone, null);
	}

	public static PCMRingtone getPCMRingtone(MonoRingtone ringtone,
			String synthEnginePath) {
		return getPCMRingtone(getPolyRingtone(ringtone), synthEnginePath);
	}

	public static PCMRingtone getPCMRingtone(PolyRingtone ringtone) {
		return getPCMRingtone(ringtone, null);
	}

	/**
	 * Renders in two paths that are then combined: score parts through the wavetable synthesiser
	 * plugin, and embedded PCM samples through a FixedDurationMixer. Output defaults to 22050 Hz
	 * and 16 bits; frequency changes only when the plugin is configured from Environment below.
	 */
	public static PCMRingtone getPCMRingtone(PolyRingtone ringtone,
			String synthEnginePath) {
		int frequency = 22050;
		int bitsPerSample = 16;

		Wave synthesized = null;
		WaveChannel pcm = null;

		List pcmData = ringtone.getPcmScore().getSampleData();
		List pcmHeaders = ringtone.getPcmScore().getSampleHeaders();

		if (ringtone.getScore().getPartsCount() > 0) {
			try {
				TransformerPlugin plugin = (TransformerPlugin) PluginManager
						.getPlugin("WavetableSynthesiser");

				// A missing plugin is reported and leaves synthesized null, so only PCM samples,
				// if any, are used.
				if (plugin == null) {
					System.err.println("Examplesoft Sound Engine not installed");
				} else {
					// The plugin is configured from Environment only when it is not yet set up and
					// no engine path was given; a missing or nonexistent bank path throws.
					if (!plugin.initialized() && synthEnginePath == null) {
						if (Environment.getDlsBankPath() == null) {
							throw new BankNotSpecifiedException(
									"Examplesoft Sound Engine parameters are not set");
						}

						if (!new File(Environment.getDlsBankPath()).exists()) {
							throw new BankNotFoundException(
									"Specified sound bank not found");
						}

						frequency = Environment.getSynthesisFrequency();

						plugin.setParameter("dls.bank.path", Environment
								.getDlsBankPath());
						plugin.setParameter("dls.sample.rate", String
								.valueOf(frequency));
						plugin.setParameter("dls.bits.per.sample", String
								.valueOf(bitsPerSample));
					}

					// Checked again after configuring, so an engine that is still not set up is
					// reported instead of being asked to transform.
					if (!plugin.initialized() && synthEnginePath == null) {
						throw new BankNotSpecifiedException(
								"Sound bank path not specified");
					}

					// The plugin returns a PCMRingtone whose wave is kept; on PluginException the
					// trace is printed and synthesized stays null.
					synthesized = ((PCMRingtone) plugin.transform(ringtone,
							synthEnginePath)).getWave();
				}
			} catch (PluginException ex) {
				// Allow null
				ex.printStackTrace();
			}
		}

		if (!pcmData.isEmpty()) {
			int maxAmplitude = getMaxAmplitude(pcmData);
			int maxIntersection = getMaxIntersection(pcmHeaders);

			Wave firstWave = (Wave) pcmData.get(0);

			double ratio = 1.;

			// Samples are scaled down only when the loudest sample times the most samples sounding
			// at once could reach the first wave's amplitude limit. Example: peak 20000 and two
			// overlaps against a limit of 32768 give ratio 32767 / 40000, about 0.82.
			if (maxAmplitude * maxIntersection >= firstWave.getMaxAmplitude()) {
				ratio = (firstWave.getMaxAmplitude() - 1.)
						/ (maxAmplitude * maxIntersection);
			}

			FixedDurationMixer pcmMixer = new FixedDurationMixer(firstWave
					.getSamplingRate(), firstWave.getBitsPerSample(),
					ringtone.getDuration(), ratio);

			Sample[] pcmSamples = ringtone.getPCMSamples();

			// Each channel of each sample is added at the sample's offset into the one output
			// channel.
			for (int i = 0; i < pcmSamples.length; i++) {
				for (int j = 0; j < pcmSamples[i].getChannels(); j++) {
					int[] pcmSampleValues = pcmSamples[i].getChannelSamples(j);

					pcmMixer.addWaveFragment(pcmSamples[i].getOffset(),
							pcmSamples[i].getGateTime(), pcmSampleValues);
				}
			}

			pcm = pcmMixer.getMixedWaveChannel();
		}

		Wave resultWave = null;

		// With one source missing the other is used as is; with neither, an empty 22050 Hz 16-bit
		// wave is returned.
		if (synthesized == null || pcm == null) {
			if (synthesized == null && pcm == null) {
				resultWave = new Wave(new WaveChannel(22050, 16, new int[0]));
			} else if (synthesized != null) {
				resultWave = synthesized;
			} else {
				resultWave = new Wave(pcm);
			}
		} else {
			// Both sources are brought to the same frequency and bit depth before mixing.
			if (pcm.getSamplingRate() != frequency) {
				pcm = pcm.resample(frequency);
			}

			if (pcm.getBitsPerSample() != bitsPerSample) {
				pcm = pcm.changeBitsPerSample(bitsPerSample);
			}

			if (synthesized.getSamplingRate() != frequency) {
				synthesized = synthesized.resample(frequency);
			}

			if (synthesized.getBitsPerSample() != bitsPerSample) {
				synthesized = synthesized
						.changeBitsPerSample(bitsPerSample);
			}

			// The PCM mix is mono, so it is added to each of the synthesised wave's first two
			// channels; that wave needs at least two.
			WaveChannel rightChannel = synthesized.getChannel(0);
			WaveChannel leftChannel = synthesized.getChannel(1);

			WaveChannel mixedRight = mixChannels(pcm, rightChannel, frequency,
					bitsPerSample);
			WaveChannel mixedLeft = mixChannels(pcm, leftChannel, frequency,
					bitsPerSample);

			resultWave = new Wave(new WaveChannel[] { mixedRight, mixedLeft });
		}

		PCMRingtone result = new PCMRingtone(resultWave);
		result.setMetaInfo(ringtone.getMetaInfo());

		return result;
	}

	/**
	 * Sums two channels at gain 1/√2, about 0.707, over the longer of their durations. Lengths are
	 * widened to long before multiplying by 1000, since 3000000 samples times 1000 would overflow
	 * int. Example: 44100 samples at 22050 Hz last 2000 ms.
	 */
	private static WaveChannel mixChannels(WaveChannel first,
			WaveChannel second, int frequency, int bitsPerSample) {
		WaveChannel result;

		int firstChannelDuration = (int) (1000
				* ((long) first.getLength()) / frequency);
		int secondChannelDuration = (int) (1000
				* ((long) second.getLength()) / frequency);

		FixedDurationMixer mixer = new FixedDurationMixer(frequency,
				bitsPerSample, Math.max(firstChannelDuration,
						secondChannelDuration), 1 / Math.sqrt(2));

		mixer.addWaveFragment(0, first.getLength(), first.getSamples());
		mixer.addWaveFragment(0, second.getLength(), second.getSamples());

		result = mixer.getMixedWaveChannel();

		return result;
	}

	/**
	 * Largest absolute sample over every channel of every wave; 0 for an empty list.
	 */
	private static int getMaxAmplitude(List pcmData) {
		int maxAmplitude = 0;

		for (int i = 0; i < pcmData.size(); i++) {
			Wave wave = (Wave) pcmData.get(i);

			for (int chnl = 0; chnl < wave.getChannelCount(); chnl++) {
				int[] samples = wave.getChannel(chnl).getSamples();
				for (int j = 0; j < samples.length; j++) {
					if (Math.abs(samples[j]) > maxAmplitude) {
						maxAmplitude = Math.abs(samples[j]);
					}
				}
			}
		}
		return maxAmplitude;
	}

	/**
	 * Sweep over [offset, offset + gateTime) intervals: starts add one, ends subtract one, and the
	 * highest running count is the most samples sounding at once. At equal times ends sort before
	 * starts, so a sample ending at 100 and one starting at 100 do not overlap. Example: [0,100),
	 * [50,150) and [100,200) give 2; no headers give 0.
	 */
	private static int getMaxIntersection(List pcmHeaders) {
		class Point implements Comparable {
			int time;
			boolean start;

			public Point(int time, boolean start) {
				this.time = time;
				this.start = start;
			}

			/**
			 * Orders by time, then end before start; comparing with a non-Point returns 0.
			 */
			public int compareTo(Object o) {
				int result = 0;
				if (o instanceof Point) {
					Point point = (Point) o;

					if (time < point.time) {
						result = -1;
					} else if (time > point.time) {
						result = 1;
					} else {
						if (!start && point.start) {
							result = -1;
						} else if (start && !point.start) {
							result = 1;
						} else {
							result = 0;
						}
					}
				}
				return result;
			}

			/**
			 * True exactly when compareTo would return 0 for two Points.
			 */
			public boolean equals(Object obj) {
				boolean result = false;

				if (obj instanceof Point) {
					Point point = (Point) obj;

					result = time == point.time && start == point.start;
				}

				return result;
			}

			/**
			 * @return the start
			 */
			public boolean isStart() {
				return start;
			}
		}

		Vector points = new Vector();

		for (int i = 0; i < pcmHeaders.size(); i++) {
			SampleHeader sh = (SampleHeader) pcmHeaders.get(i);

			points.add(new Point(sh.getOffset(), true));
			points.add(new Point(sh.getOffset() + sh.getGateTime(), false));
		}

		// sort all points
		Collections.sort(points);

		int currentAmount = 0;
		int maxIntersection = 0;

		for (Iterator iter = points.iterator(); iter.hasNext();) {
			Point point = (Point) iter.next();

			if (point.isStart()) {
				currentAmount++;
			} else {
				currentAmount--;
			}

			if (currentAmount > maxIntersection) {
				maxIntersection = currentAmount;
			}
		}

		return maxIntersection;
	}

	/**
	 * tempo is microseconds per quarter. Example: 960 ticks at 500000 and ppqn 480 give 1000000
	 * µs; the long product is needed because 5000 ticks times 500000 already exceeds int range.
	 */
	public static int getMicrosecondsFromTicks(int ticks, int tempo, int ppqn) {
		return (int) ((long) tempo * ticks / ppqn);
	}

	/**
	 * Inverse of getMicrosecondsFromTicks, truncating: 2000000 µs at 500000 and ppqn 480 give 1920
	 * ticks.
	 */
	public static int getTicksFromMicroseconds(int microseconds,
			int tempo, int ppqn) {
		return (int) ((long) ppqn * microseconds / tempo);
	}

	/**
	 * Maps 0 dB to 127 with 40 dB per factor of ten: -40 dB gives 12.7, truncated to 12. Positive
	 * decibels clamp to 127.
	 */
	public static int getMidiVolumeFromDecibels(int decibels) {
		if (decibels <= 0) {
			return (int) (127 * Math.pow(10.0, decibels / 40.0));
		} else {
			return 127;
		}
	}

	/**
	 * Inverse curve: 64 gives 40 * log10(64 / 127), about -11.9, truncated toward zero to -11.
	 * Zero or negative volume gives -96.
	 */
	public static int getDecibelsFromMidiVolume(int midiVol) {
		if (midiVol > 0) {
			return (int) (40 * Math.log(midiVol / 127.0) / Math.log(10));
		} else {
			return -96;
		}
	}

	/**
	 * Keeps a tick count's real time across a tempo and ppqn change: 480 ticks at 500000 µs and
	 * ppqn 480 last 0.5 s, which is 192 ticks at 250000 µs and ppqn 96. Products are taken in long
	 * before dividing.
	 */
	public static int getNewTicks(int oldTicks, int oldTempo, int oldPpqn,
			int newTempo, int newPpqn) {
		return (int) ((long) oldTempo * oldTicks * newPpqn / ((long) oldPpqn * newTempo));
	}

	/**
	 * Checks mono, then poly, then PCM names and returns a new empty ringtone of the first kind
	 * that matches; an unknown format gives null.
	 */
	public static Ringtone getRingtoneByFormat(String format) {
		if (StringUtils.in(format, MONO_FORMATS)) {
			return new MonoRingtone();
		}

		if (StringUtils.in(format, POLY_FORMATS)) {
			return new PolyRingtone();
		}

		if (StringUtils.in(format, PCM_FORMATS)) {
			return new PCMRingtone();
		}

		return null;
	}
}
