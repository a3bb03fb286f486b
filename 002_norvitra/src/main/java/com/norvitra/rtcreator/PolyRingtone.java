/*
 * PolyRingtone holds a multi-part note score, a vibration part, a lights part, a PCM sample score
 * and two SysEx message lists, and derives edited copies of itself. Most transforming methods
 * clone the ringtone first and return the altered clone, leaving the receiver as it was. The
 * setters, setSongVolume, changeTempo and setMIPTable change the receiver in place. Times in
 * notes, events, special parts and sample headers are ticks, converted to and from milliseconds
 * through the score's tempo (microseconds per quarter note) and ppqn. Several methods that drop
 * notes or voices call clearMIPInfo on their result, while truncateTracks(int) instead cuts the
 * MIP table down to the parts it kept.
 */
package com.norvitra.rtcreator;

import com.norvitra.rtcreator.codecs.SPMIDIParser;
import com.norvitra.rtcreator.events.TimeEvent;
import com.norvitra.rtcreator.sound.filtering.BiquadButterworthHipassFilter;
import com.norvitra.rtcreator.sound.filtering.BiquadButterworthLowpassFilter;
import com.norvitra.rtcreator.sound.spmidi.SPMIDIFile;
import com.norvitra.rtcreator.sound.spmidi.events.ControllerChangeVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.PitchBendVoiceEvent;
import com.norvitra.rtcreator.sound.spmidi.events.ProgramChangeEvent;
import com.norvitra.rtcreator.utils.MultipassPolyphonyReducer;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class PolyRingtone extends Ringtone {
	/**
	 * Holds the note parts, their events, tempo, ppqn and MIP data; nearly every time conversion
	 * in this class reads tempo and ppqn from here.
	 */
	private Score score;
	private VibraPart vibraPart;
	/**
	 * Sample headers (offset, gate time, data id) and the list of Wave data they index by id.
	 */
	private PCMScore pcmScore;
	private LightsPart lightsPart;
	/**
	 * Within this class the two SysEx lists are only stored, returned and copied; nothing here
	 * reads their elements.
	 */
	private Vector setupSysExMessages;
	private Vector dataSysExMessages;

	/**
	 * Every member starts as an empty object, so the getters return null only after a setter has
	 * stored null.
	 */
	public PolyRingtone() {
		super();
		score = new Score();
		vibraPart = new VibraPart();
		pcmScore = new PCMScore();
		lightsPart = new LightsPart();
		setupSysExMessages = new Vector();
		dataSysExMessages = new Vector();
	}

	public Score getScore() {
		return score;
	}

	public void setScore(Score s) {
		score = s;
	}

	public Vector getSetupSysExMessages() {
		return setupSysExMessages;
	}

	public Vector getDataSysExMessages() {
		return dataSysExMessages;
	}

	public void setSetupSysExMessages(Vector v) {
		setupSysExMessages = v;
	}

	public void setDataSysExMessages(Vector v) {
		dataSysExMessages = v;
	}

	@Override
	public String toString() {
		return "songName=" + getSongName() + "; copyright=" + getCopyright()
				+ "; " + score.toString() + "; " + vibraPart.toString();
	}

	public void print() {
		System.out.println(this);
	}

	@Override
	public Object clone() {
		// Each mutable member is replaced with its own clone, so the copy gets separate score,
		// special part and PCM score objects; the Vector clones copy the lists but share the
		// message objects inside them.
		PolyRingtone r = (PolyRingtone) super.clone();
		r.score = (Score) score.clone();
		r.vibraPart = (VibraPart) vibraPart.clone();
		r.lightsPart = (LightsPart) lightsPart.clone();
		r.pcmScore = (PCMScore) pcmScore.clone();
		r.dataSysExMessages = (Vector) dataSysExMessages.clone();
		r.setupSysExMessages = (Vector) setupSysExMessages.clone();
		return r;
	}

	public Ringtone truncate(int maxNotes) {
		// By default a note's end time, not its start, decides the order in which notes are kept.
		return truncate(maxNotes, true);
	}

	public Ringtone truncate(int maxNotes, boolean withDurations) {
		// Works on a clone and walks all parts like a merge. Each round picks the part whose next
		// uncounted note has the smallest time (start plus duration when withDurations is set),
		// with the lower part index winning ties, and counts that note as kept. The loop ends when
		// every note is counted or when a part not on channel 9 reaches maxNotes. So maxNotes caps
		// a single melodic part, not the total, and drum parts never end the loop.
		PolyRingtone polyRingtone = (PolyRingtone) clone();
		int notesAdded[] = new int[polyRingtone.getScore().getPartsCount()];
		Arrays.fill(notesAdded, 0);
		boolean limitReached = false;
		boolean allPartsAdded = false;
		while (!limitReached && !allPartsAdded) {
			int minTime = Integer.MAX_VALUE;
			int part = 0;
			int i = 0;
			allPartsAdded = true;

			Enumeration e = polyRingtone.getScore().getParts().elements();
			while (e.hasMoreElements()) {
				Part p = (Part) e.nextElement();
				if (p.getNotes().size() > notesAdded[i]) {
					int time = p.getNote(notesAdded[i]).getTime();
					if (withDurations)
						time += p.getNote(notesAdded[i]).getDuration();
					if (time < minTime) {
						minTime = time;
						part = i;
					}
					allPartsAdded = false;
				}
				i++;
			}
			if (!allPartsAdded) {
				notesAdded[part]++;
				// Example with maxNotes 2: part A ends notes at 100 and 300, and part B on channel
				// 9 ends notes at 50, 60 and 70. The picks are B, B, B, A, A. The limit fires only
				// when A's count reaches 2, after all three drum notes were kept.
				if (notesAdded[part] >= maxNotes && score.getPart(part).getChannel()!=9)
					limitReached = true;
			}
		}

		// The second pass cuts each part's notes to the counted prefix and drops its events from
		// the end of the last kept note onward. A part with no kept notes gets lastNoteTime 0, so
		// all of its events at time 0 or later go.
		int i = 0;
		Enumeration e = polyRingtone.getScore().getParts().elements();
		while (e.hasMoreElements()) {
			Part p = (Part) e.nextElement();
			p.getNotes().setSize(notesAdded[i]);
			int lastNoteTime = 0;
			if (notesAdded[i] > 0) {
				lastNoteTime = p.getNote(notesAdded[i] - 1).getTime()
						+ p.getNote(notesAdded[i] - 1).getDuration();
			}
			int j = 0;
			// The scan stops at the first event not earlier than lastNoteTime, so events are
			// expected in time order; everything after that point is cut with setSize.
			for (Iterator it = p.getEvents().iterator(); it.hasNext();) {
				TimeEvent te = (TimeEvent) it.next();
				if (te.getTime() < lastNoteTime)
					j++;
				else
					break;
			}
			p.getEvents().setSize(j);
			i++;
		}
		// The stored MIP data describes the uncut parts, so it is removed from the copy.
		polyRingtone.clearMIPInfo();
		return polyRingtone;
	}

	/**
	 * Polyphony is limited in the SP-MIDI form. The ringtone is encoded with the given options and
	 * limited there. Empty tracks are then removed and the file is decoded into a new
	 * PolyRingtone.
	 */
	public Ringtone limit(int maxPolyphony, Options options) {
		SPMIDIFile mip = SPMIDIFile.createFromRingtone(this, options);

		mip.limit(maxPolyphony);

		PolyRingtone result = new PolyRingtone();
		SPMIDIParser.removesNullTracks(mip);
		result = mip.convertToRingtone();
		result.clearMIPInfo();
		return result;
	}

	public Ringtone limit(int maxPolyphony) {
		return limit(maxPolyphony, new Options());
	}

	public boolean almostEquals(Ringtone r) {
		// TODO Need to implement;
		return equals(r);
	}

	public VibraPart getVibraPart() {
		return vibraPart;
	}

	public void setVibraPart(VibraPart vibraPart) {
		this.vibraPart = vibraPart;
	}

	public LightsPart getLightsPart() {
		return lightsPart;
	}

	public void setLightsPart(LightsPart lightsPart) {
		this.lightsPart = lightsPart;
	}

	/**
	 * truncate never touches the PCM score, so only ringtones without samples are shrunk by note
	 * count. Those with samples are shrunk by cutting their length in time.
	 */
	public Ringtone limitBinary(int maxSize, String extension) {
		if (pcmScore.isEmpty())
			return limitBinaryByNotes(maxSize, extension);
		else
			return limitBinaryByTime(maxSize, extension);
	}

	/**
	 * Binary search over the note limit passed to truncate. The upper bound starts at the total
	 * note count of all parts minus one. The midpoint rounds up so that l = middle always moves
	 * the range. An encoding whose byte length equals maxSize ends the search at once. Each probe
	 * encodes the candidate with getRingtoneBytes(extension), a second time when the first size
	 * was not too large. With 9 notes in total, the first probe is truncate(4).
	 */
	public Ringtone limitBinaryByNotes(int maxSize, String extension) {
		Ringtone ringtone = null;
		int l = 0;
		int r = 0;
		for (int i = 0; i < score.getPartsCount(); i++) {
			r += score.getPart(i).getNotes().size();
		}
		r--;
		while (l < r) {
			int middle = (l + r + 1) / 2;
			ringtone = truncate(middle);
			if (ringtone.getRingtoneBytes(extension).length > maxSize) {
				r = middle - 1;
			} else if (ringtone.getRingtoneBytes(extension).length < maxSize) {
				l = middle;
			} else {
				break;
			}
		}
		// After an exact match, l and r are unchanged, so this rebuilds the matching midpoint.
		// Otherwise l equals r and holds either 0 or a limit whose encoding came out under
		// maxSize.
		return truncate((l + r + 1) / 2);
	}

	/**
	 * Same search as limitBinaryByNotes, but over the length passed to limitTime, with
	 * getDuration() in milliseconds as the upper bound. A midpoint of 1 arises only when l is 0
	 * and r is 1 or 2, and then limitTime(0) is returned directly.
	 */
	public Ringtone limitBinaryByTime(int maxSize, String extension) {
		Ringtone ringtone = null;
		int l = 0;
		int r = 0;
		r = getDuration();
		while (l < r) {
			int middle = (l + r + 1) / 2;
			if (middle == 1) {
				return limitTime(l);
			}
			ringtone = limitTime(middle);
			if (ringtone.getRingtoneBytes(extension).length > maxSize) {
				r = middle - 1;
			} else if (ringtone.getRingtoneBytes(extension).length < maxSize) {
				l = middle;
			} else {
				break;
			}
		}
		return limitTime((l + r + 1) / 2);
	}

	public int getChannelsCount() {
		// Counts the parts produced by Score.getMonoParts, not the score's own parts.
		return getScore().getMonoParts().size();
	}

	public Ringtone truncateChannels(int maxChannels, int maxDrumChannels) {
		// Channel truncation is expressed as polyphony reduction with maxChannels as both the
		// total and the melodic cap.
		return reducePolyphony(maxChannels, maxChannels, maxDrumChannels);
	}

	/**
	 * First keeps at most maxDrumChannels mono parts on channel 9, taking the first ones in list
	 * order; a negative value keeps them all. It then keeps the maxChannels most important mono
	 * parts as ranked by RingtoneUtils.sortMonoPartsByImportance and rejoins adjacent parts that
	 * share a channel.
	 */
	public Ringtone truncateChannelsOld(int maxChannels, int maxDrumChannels) {
		Vector parts = getScore().getMonoParts();
		if (maxDrumChannels >= 0) {
			int drumChannels = 0;
			for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
				Part part = (Part) iterator.next();
				if (part.getChannel() == 9) {
					if (drumChannels >= maxDrumChannels)
						iterator.remove();
					else
						drumChannels++;
				}
			}
		}
		// A plain clone is returned only when the drum cap is negative and the parts already fit.
		// With a non-negative drum cap the rebuild runs even if nothing was removed.
		if (parts.size() <= maxChannels && maxDrumChannels < 0)
			return (Ringtone) clone();
		// The copy is built from scratch, so metadata and the score's timing fields are copied one
		// by one. Its SysEx lists stay empty.
		PolyRingtone polyRingtone = new PolyRingtone();
		polyRingtone.setCopyright(getCopyright());
		polyRingtone.setSongComposer(getSongComposer());
		polyRingtone.setSongName(getSongName());
		polyRingtone.setSongStyle(getSongStyle());
		Score s = new Score();
		s.setPpqn(getScore().getPpqn());
		s.setTempo(getScore().getTempo());
		s.setTpframe(getScore().getTpframe());
		s.setSmpte(getScore().getSmpte());
		Vector newParts = RingtoneUtils.sortMonoPartsByImportance(parts);
		newParts.setSize(Math.min(maxChannels, newParts.size()));
		s.setParts(mixMonoParts(newParts));
		polyRingtone.setScore(s);

		// The PCM score object is shared with this ringtone rather than cloned, so a later
		// in-place change to it shows in both; the special parts are cloned.
		polyRingtone.setPcmScore(this.getPcmScore());
		polyRingtone.setVibraPart((VibraPart) getVibraPart().clone());
		polyRingtone.setLightsPart((LightsPart) getLightsPart().clone());
		return polyRingtone;
	}

	public Ringtone truncateTracks(int maxTracks, int[] allowedTracks,
			int maxDrumTracks) {
		// allowedTracks lists the part indexes to keep, in the order given. Indexes at or past the
		// part count are skipped, and each kept part contributes its mono parts.
		Vector parts = new Vector();
		for (int i = 0; i < allowedTracks.length; i++) {
			if (allowedTracks[i] < getScore().getPartsCount())
				parts.addAll(getScore().getPart(allowedTracks[i]).getMonoParts());
		}
		// Drum mono parts beyond maxDrumTracks are dropped in list order; a negative maxDrumTracks
		// keeps them all.
		if (maxDrumTracks >= 0) {
			int dTracks = 0;
			for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
				Part part = (Part) iterator.next();
				if (part.getChannel() == 9) {
					if (dTracks >= maxDrumTracks)
						iterator.remove();
					else
						dTracks++;
				}
			}
		}
		PolyRingtone polyRingtone = new PolyRingtone();
		polyRingtone.setCopyright(getCopyright());
		polyRingtone.setSongComposer(getSongComposer());
		polyRingtone.setSongName(getSongName());
		polyRingtone.setSongStyle(getSongStyle());
		Score s = new Score();
		s.setPpqn(getScore().getPpqn());
		s.setTempo(getScore().getTempo());
		s.setTpframe(getScore().getTpframe());
		s.setSmpte(getScore().getSmpte());
		// A negative maxTracks means no cap. The cut keeps the first mono parts in allowedTracks
		// order, with no importance ranking.
		if (parts.size() > maxTracks && maxTracks >= 0)
			parts.setSize(maxTracks);
		s.setParts(mixMonoParts(parts));
		polyRingtone.setScore(s);
		polyRingtone.setPcmScore(this.getPcmScore());
		polyRingtone.setVibraPart((VibraPart) getVibraPart().clone());
		polyRingtone.setLightsPart((LightsPart) getLightsPart().clone());
		return polyRingtone;
	}

	/**
	 * Merges runs of consecutive mono parts sharing a channel into one part. The -2 start value
	 * matches no channel, so the first part always opens a group. Non-adjacent parts on the same
	 * channel stay separate: channels 0, 0, 9, 0 give three parts (0, 9, 0). The first part of
	 * each run is the object the rest are merged into, and it is placed in the result as is.
	 */
	private Vector mixMonoParts(Vector parts) {
		Vector result = new Vector();

		Part composedPart = null;
		int composedPartChannel = -2;
		for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
			Part monoPart = (Part) iterator.next();
			if (monoPart.getChannel() == composedPartChannel)
				composedPart.mergeWith(monoPart);
			else {
				if (composedPart != null)
					result.add(composedPart);
				composedPart = monoPart;
				composedPartChannel = monoPart.getChannel();
			}
		}
		if (composedPart != null)
			result.add(composedPart);
		return result;
	}

	/**
	 * Measures the largest number of notes sounding at once across all parts. All parts are merged
	 * into one scratch part. Its notes are then fed in order to a sweep that keeps the sounding
	 * notes in a set ordered by end time, drops those that ended by the new note's start, and
	 * records the set size after each addition.
	 */
	public int getPolyphonyLevel() {

		Part part = new Part();
		for (Iterator i = getScore().getParts().iterator(); i.hasNext();) {
			part.mergeWith((Part) i.next());
		}
		// The sweep only removes notes that ended by the current time, so it gives a correct count
		// only when notes arrive with non-decreasing start times.
		class PolyphonyCalculator {
			int maxPolyphony = 0;

			Set playing = new TreeSet();

			public void put(TimeNote note) {
				int time = note.getTime();
				int duration = note.getDuration();

				update(time);

				// A zero-length note still triggers the cleanup but never enters the set, so it
				// adds nothing to the level.
				if (duration > 0) {
					playing.add(new Item(time + duration, note));
				}
				if (maxPolyphony < playing.size()) {
					maxPolyphony = playing.size();
				}
			}

			private void update(int time) {
				Iterator iterator = playing.iterator();
				while (iterator.hasNext()) {
					Item item = (Item) iterator.next();
					// The set is ordered by end time, so the first item still sounding ends the
					// scan. A note ending exactly at the new start counts as finished, so
					// back-to-back notes 0–100 and 100–200 give a level of 1.
					if (item.getTime() > time)
						break;
					iterator.remove();
				}
			}

			public int getMaxPolyphony() {
				return maxPolyphony;
			}

			class Item implements Comparable {
				int time;
				Object object;

				public Item(int time, Object object) {
					this.time = time;
					this.object = object;
				}

				public int getTime() {
					return time;
				}

				/**
				 * Equality is by note identity, while ordering is by end time and then by toString
				 * output. The toString fallback normally keeps different notes that end together
				 * apart in the TreeSet.
				 */
				public boolean equals(Object obj) {
					Item item = (Item) obj;
					return object == item.object;
				}

				public int compareTo(Object obj) {
					Item item = (Item) obj;
					if (time == item.time)
						return toString().compareTo(obj.toString());
					return time - item.time;
				}
			}

		}

		PolyphonyCalculator calc = new PolyphonyCalculator();
		for (Iterator iterator = part.getNotes().iterator(); iterator.hasNext();) {
			TimeNote note = (TimeNote) iterator.next();
			calc.put(note);
		}
		return calc.getMaxPolyphony();

	}

	/**
	 * Splits the parts through truncateChannels with a cap of 1000 and no drum cap. If more than
	 * maxParts parts remain, it keeps the first maxParts after sorting them by importance.
	 */
	public Ringtone truncateParts(int maxParts) {
		PolyRingtone polyRingtone = (PolyRingtone) clone();
		polyRingtone = (PolyRingtone) polyRingtone.truncateChannels(1000, -1);
		Vector parts = polyRingtone.getScore().getParts();

		if (parts.size() > maxParts) {
			Vector newParts = RingtoneUtils.sortMonoPartsByImportance(parts);
			newParts.setSize(maxParts);
			polyRingtone.getScore().setParts(newParts);
		}
		polyRingtone.clearMIPInfo();
		return polyRingtone;
	}

	/**
	 * startTime and stopTime are milliseconds. Multiplying by 1000 gives microseconds, and
	 * multiplying by ppqn and dividing by tempo gives ticks, so the two long values hold tick
	 * positions. With ppqn 480 and tempo 500000, 1000 ms becomes 1000 × 1000 × 480 / 500000 = 960
	 * ticks. The clone keeps only the notes that overlap the window, clipped to it and shifted so
	 * the window starts at 0.
	 */
	public Ringtone limitTime(int startTime, int stopTime) {
		long startMicrosecond;
		long stopMicrosecond;

		startMicrosecond = (long) startTime * 1000 * getScore().getPpqn()
				/ getScore().getTempo();
		stopMicrosecond = (long) stopTime * 1000 * getScore().getPpqn()
				/ getScore().getTempo();

		PolyRingtone polyRingtone = (PolyRingtone) clone();
		for (Iterator i = polyRingtone.getScore().getParts().iterator(); i
				.hasNext();) {
			Part part = (Part) i.next();
			Vector newNotes = new Vector();
			for (int j = 0; j < part.getNotes().size(); j++) {
				TimeNote note = (TimeNote) part.getNote(j).clone();
				// Notes ending at or before the window start are skipped. The first note starting
				// after the window ends the scan of its part, so notes are expected in start
				// order.
				if (note.getTime() + note.getDuration() > startMicrosecond) {
					if (note.getTime() > stopMicrosecond)
						break;

					// With a window of 960–1920: a note at 800 lasting 400 crosses the start and
					// becomes time 0, duration 240. A note at 1800 lasting 400 crosses the end and
					// becomes time 840, duration 120.
					if (note.getTime() >= startMicrosecond
							&& note.getTime() + note.getDuration() <= stopMicrosecond) {
						//note insite borders
						note.setTime((int) (note.getTime() - startMicrosecond));
					} else if (note.getTime() >= startMicrosecond
							&& note.getTime() + note.getDuration() > stopMicrosecond) {
						//note starts insite bordres than crosses the bottom border
						note.setDuration((int) (stopMicrosecond - note
								.getTime()));
						note.setTime((int) (note.getTime() - startMicrosecond));
					} else if (note.getTime() < startMicrosecond
							&& note.getTime() + note.getDuration() <= stopMicrosecond) {
						//note crosses the upper border and ends insite borders
						note
								.setDuration((int) (note.getTime()
										+ note.getDuration() - startMicrosecond));
						note.setTime((int) (startMicrosecond - startMicrosecond));
					} else if (note.getTime() < startMicrosecond
							&& note.getTime() + note.getDuration() > stopMicrosecond) {
						//note crosses all borders
						note.setDuration((int) (stopMicrosecond - startMicrosecond));
						note.setTime((int) (startMicrosecond - startMicrosecond));
					}
					// A note starting exactly at the window end is clipped to duration 0 and
					// dropped here.
					if (note.getDuration() > 0) {
						newNotes.add(note);
					}
				}
			}
			part.setNotes(newNotes);

			Vector newEvents = new Vector();
			for (int j = 0; j < part.getEvents().size(); j++) {
				TimeEvent event = (TimeEvent) part.getEvent(j).clone();
				// Program change, pitch bend and controller events before the window are moved to
				// time 0. Each replaces an earlier kept event of the same kind (for controllers,
				// only one with the same controller number), so the copy opens with the settings
				// in force at the window start.
				if (event.getTime() < startMicrosecond) {
					int k = -1;
					if (event.getEvent() instanceof ProgramChangeEvent) {
						k = hasProgramChangeEvent(newEvents);
						event.setTime(0);
					}
					if (event.getEvent() instanceof ControllerChangeVoiceEvent) {
						k = hasControllerChangeVoiceEvent(newEvents,
								((ControllerChangeVoiceEvent) event.getEvent())
										.getControllerNumber());
						event.setTime(0);
					}
					if (event.getEvent() instanceof PitchBendVoiceEvent) {
						event.setTime(0);
						k = hasPitchBendVoiceEvent(newEvents);
					}
					if (k != -1) {
						newEvents.remove(k);
					}
					newEvents.add(event);
				} else if (event.getTime() > stopMicrosecond)
					break;
				else {
					// Events inside the window, including those exactly at its end, are shifted
					// back by the window start like the notes.
					event
							.setTime((int) (event.getTime() - startMicrosecond));
					newEvents.add(event);
				}
			}
			part.setEvents(newEvents);
		}

		polyRingtone.getVibraPart().limitTime((int) startMicrosecond,
				(int) stopMicrosecond);
		polyRingtone.getLightsPart().limitTime((int) startMicrosecond,
				(int) stopMicrosecond);
		//limit PCM time

		polyRingtone.setPcmScore(getPcmScore().limitTime(startMicrosecond,
				stopMicrosecond, score.getPpqn(), score.getTempo()));
		polyRingtone.clearMIPInfo();

		return polyRingtone;
	}

	/**
	 * Shifts everything so the earliest item starts at tick 0. The shift is the smallest of each
	 * part's first note time, the vibration and lights start times, and the first sample header's
	 * offset. That value is subtracted from the parts, both special parts and every sample header.
	 * Only first notes and the first header are read, so those lists are taken to be in time
	 * order. With a first note at 480 and a first sample at 240, everything moves back by 240.
	 */
	public Ringtone trim() {
		PolyRingtone polyRingtone = (PolyRingtone) clone();

		int startTime = Integer.MAX_VALUE;

		for (Iterator iterator = polyRingtone.getScore().getParts().iterator(); iterator
				.hasNext();) {
			int time;
			Part part = (Part) iterator.next();
			if (part == null)
				continue;
			if (part.getNotes().isEmpty())
				continue;
			time = part.getNote(0).getTime();
			if (startTime > time)
				startTime = time;
		}
		if (!vibraPart.isEmpty() && startTime > getVibraPart().getStartTime())
			startTime = getVibraPart().getStartTime();

		if (!lightsPart.isEmpty() && startTime > getLightsPart().getStartTime())
			startTime = getLightsPart().getStartTime();

		if (!getPcmScore().isEmpty()) {
			int time;
			SampleHeader sample = (SampleHeader) (getPcmScore()
					.getSampleHeaders().get(0));
			time = sample.getOffset();
			if (startTime > time)
				startTime = time;

		}

		for (Iterator iterator = polyRingtone.getScore().getParts().iterator(); iterator
				.hasNext();) {
			Part part = (Part) iterator.next();
			if (part != null)
				part.shiftTime(-startTime);
		}
		polyRingtone.getVibraPart().shiftTime(-startTime);
		polyRingtone.getLightsPart().shiftTime(-startTime);

		for (Iterator iterator = polyRingtone.getPcmScore().getSampleHeaders()
				.iterator(); iterator.hasNext();) {
			SampleHeader header = (SampleHeader) iterator.next();
			int offset = header.getOffset();
			header.setOffset(offset - startTime);
		}
		return polyRingtone;
	}

	public Ringtone truncatePolyphonyLevel(int maxPolyphony) {
		// No percussion cap is applied (-1).
		return reducePolyphony(maxPolyphony, maxPolyphony, -1);
	}

	public PCMScore getPcmScore() {
		return pcmScore;
	}

	public void setPcmScore(PCMScore pcmScore) {
		this.pcmScore = pcmScore;
	}

	/**
	 * ticksToMilliseconds is tempo ÷ (1000 × ppqn). A tick lasts tempo/ppqn microseconds, and
	 * dividing by 1000 gives milliseconds; with tempo 500000 and ppqn 480 a tick is about 1.04 ms.
	 * One Sample is built per header, in header order, paired with the Wave at that header's data
	 * id, so several Samples can share a Wave.
	 */
	public Sample[] getPCMSamples() {
		double ticksToMilliseconds = score.getTempo()
				/ (1.0 * 1000 * score.getPpqn());
		Sample[] sample = new Sample[pcmScore.getSampleHeaders().size()];
		int i = 0;
		for (Iterator iterator = pcmScore.getSampleHeaders().iterator(); iterator
				.hasNext();) {
			SampleHeader header = (SampleHeader) iterator.next();
			Wave wave = (Wave) pcmScore.getSampleData().get(
					header.getDataId());
			sample[i++] = new Sample(header, wave, ticksToMilliseconds);
		}
		return sample;
	}

	/**
	 * Builds one Sample per distinct data id, from the first header that uses it. The array is
	 * sized by the number of data entries, so entries no header refers to leave null slots at the
	 * end. Data ids serve as indexes into both the data list and processedData.
	 */
	public Sample[] getUniquePCMSamples() {
		double ticksToMilliseconds = score.getTempo()
				/ (1.0 * 1000 * score.getPpqn());
		Sample[] sample = new Sample[pcmScore.getSampleData().size()];
		boolean[] processedData = new boolean[sample.length];
		Arrays.fill(processedData, false);
		int i = 0;
		for (Iterator iterator = pcmScore.getSampleHeaders().iterator(); iterator
				.hasNext();) {
			SampleHeader header = (SampleHeader) iterator.next();
			Wave wave = (Wave) pcmScore.getSampleData().get(
					header.getDataId());
			if (!processedData[header.getDataId()]) {
				sample[i++] = new Sample(header, wave, ticksToMilliseconds);
				processedData[header.getDataId()] = true;
			}
		}
		return sample;
	}

	public int getTracksCount() {
		return score.getPartsCount();
	}

	/**
	 * Milliseconds of whichever is longer: the note and special-part content or the PCM content.
	 */
	public int getDuration() {
		return Math.max(getDuration(false), getDuration(true));
	}

	/**
	 * With pcmOnly set, the end is the latest offset plus gate time over the sample headers.
	 * Otherwise it is the latest end of each part's last note, the vibration part's end or the
	 * lights part's end. Either tick value is converted with
	 * RingtoneUtils.getMicrosecondsFromTicks and then divided by 1000.
	 */
	public int getDuration(boolean pcmOnly) {
		int pcmDuration = 0;
		if (pcmOnly) {
			for (Iterator iterator = getPcmScore().getSampleHeaders()
					.iterator(); iterator.hasNext();) {
				SampleHeader header = (SampleHeader) iterator.next();
				if (header.getOffset() + header.getGateTime() > pcmDuration)
					pcmDuration = header.getOffset() + header.getGateTime();
			}
		} else {

			int polyDuration = 0;
			Part part;
			for (Iterator iterator = getScore().getParts().iterator(); iterator
					.hasNext();) {
				part = (Part) iterator.next();
				if (!part.getNotes().isEmpty()
						&& part.getNote(part.getNotes().size() - 1).getTime()
								+ part.getNote(part.getNotes().size() - 1)
										.getDuration() > polyDuration) {
					polyDuration = part.getNote(part.getNotes().size() - 1)
							.getTime()
							+ part.getNote(part.getNotes().size() - 1)
									.getDuration();
				}
			}
			if (!getVibraPart().isEmpty()
					&& getVibraPart().getEndTime() > polyDuration) {
				polyDuration = getVibraPart().getEndTime();
			}
			if (!getLightsPart().isEmpty()
					&& getLightsPart().getEndTime() > polyDuration) {
				polyDuration = getLightsPart().getEndTime();
			}
			pcmDuration = polyDuration;
		}
		return RingtoneUtils.getMicrosecondsFromTicks(pcmDuration,
				getScore().getTempo(), getScore().getPpqn()) / 1000;
	}

	/**
	 * Out-of-range track indexes give 0 instead of throwing.
	 */
	public int getTrackNotesCount(int track) {
		if (track < 0 || track >= getTracksCount())
			return 0;
		return getScore().getPart(track).getNotes().size();
	}

	/**
	 * time is in milliseconds; the result is the number of notes over all parts sounding at that
	 * instant.
	 */
	public int getInstantPolyphony(int time) {
		int polyphony = 0;
		for (int i = 0; i < getScore().getPartsCount(); i++) {
			polyphony += getInstantPartPolyphony(getScore().getPart(i), time);
		}
		return polyphony;
	}

	/**
	 * Each Wave in the clone's sample data is changed in place by the call; changeChannels below
	 * works the same way.
	 */
	public Ringtone changeBitsPerSample(int bitsPerSample) {
		PolyRingtone ringtone = (PolyRingtone) clone();
		for (Iterator iterator = ringtone.getPcmScore().getSampleData()
				.iterator(); iterator.hasNext();) {
			((Wave) iterator.next()).changeBitsPerSample(bitsPerSample);
		}
		return ringtone;
	}

	public Ringtone changeChannels(int n, String mixingType) {
		PolyRingtone ringtone = (PolyRingtone) clone();
		for (Iterator iterator = ringtone.getPcmScore().getSampleData()
				.iterator(); iterator.hasNext();) {
			((Wave) iterator.next()).changeChannels(n, mixingType);
		}
		return ringtone;
	}

	public Ringtone resample(int outputSamplingRate) {
		PolyRingtone ringtone = (PolyRingtone) clone();
		for (int i = 0; i < ringtone.getPcmScore().getSampleData().size(); i++) {
			// resample returns a new Wave, which replaces the old one at the same index so header
			// data ids still point at it.
			Wave wave = ((Wave) ringtone.getPcmScore().getSampleData().get(i))
					.resample(outputSamplingRate);
			ringtone.getPcmScore().getSampleData().set(i, wave);
		}

		return ringtone;
	}

	/**
	 * Returns rows of [channel, MIP value]. When the score stores no MIP channels, the table comes
	 * from an SP-MIDI encoding of this ringtone, whose createMIPTable result holds channels in row
	 * 0 and values in row 1 and is transposed here. Otherwise the stored arrays are paired index
	 * by index.
	 */
	public int[][] getMIPTable() {
		short[] mipTrack = getScore().getMipChannels();
		short[] mips = getScore().getMips();
		int[][] result = null;

		if (mipTrack == null) {
			SPMIDIFile mip = SPMIDIFile.createFromRingtone(this);
			short[][] table = mip.createMIPTable(this);
			result = new int[table[0].length][2];
			for (int i = 0; i < result.length; i++) {
				result[i][0] = table[0][i];
				result[i][1] = table[1][i];
			}
		} else {
			result = new int[mipTrack.length][2];
			for (int i = 0; i < mipTrack.length; i++) {
				result[i][0] = mipTrack[i];
				result[i][1] = mips[i];
			}
		}
		return result;
	}

	/**
	 * Inverse of getMIPTable's row form: each row must have at least two entries, and both values
	 * are narrowed to short.
	 */
	public void setMIPTable(int[][] table) {
		short[] mipTrack = new short[table.length];
		short[] mips = new short[table.length];
		for (int i = 0; i < mipTrack.length; i++) {
			mipTrack[i] = (short) table[i][0];
			mips[i] = (short) table[i][1];
		}
		getScore().setMips(mipTrack, mips);
	}

	/**
	 * Lowers loudness over the last fadeoutMillis of getDuration(). A note starting at millisecond
	 * s inside that span has its volume and velocity multiplied by (duration − s) / fadeoutMillis
	 * in integer arithmetic. With duration 10000 and fadeoutMillis 2000, a note at 9000 with
	 * volume 100 drops to 100 × 1000 / 2000 = 50. A note at exactly 8000 is untouched because the
	 * test is strictly greater. Vibration notes get only the volume change.
	 */
	public Ringtone fade(int fadeoutMillis) {
		int duration = getDuration();
		//notes
		PolyRingtone ringtone = (PolyRingtone) clone();
		for (Iterator iterator = ringtone.getScore().getParts().iterator(); iterator
				.hasNext();) {
			Part part = (Part) iterator.next();
			for (Iterator iter = part.getNotes().iterator(); iter.hasNext();) {
				TimeNote note = (TimeNote) iter.next();
				int startMillis = RingtoneUtils.getMicrosecondsFromTicks(note
						.getTime(), getScore().getTempo(),
						getScore().getPpqn()) / 1000;
				if (startMillis > duration - fadeoutMillis) {
					note.setVolume(note.getVolume()
							* (duration - startMillis) / fadeoutMillis);
					note.setVelocity(note.getVelocity()
							* (duration - startMillis) / fadeoutMillis);
				}
			}
		}

		//vibra
		for (Iterator iterator = ringtone.getVibraPart().getNotes().iterator(); iterator
				.hasNext();) {
			SpecialTimeNote note = (SpecialTimeNote) iterator.next();
			int startMillis = RingtoneUtils.getMicrosecondsFromTicks(note
					.getTime(), getScore().getTempo(), getScore().getPpqn()) / 1000;
			if (startMillis > duration - fadeoutMillis) {
				note.setVolume(note.getVolume()
						* (duration - startMillis) / fadeoutMillis);
			}
		}
		//samples
		for (Iterator iterator = ringtone.getPcmScore().getSampleHeaders()
				.iterator(); iterator.hasNext();) {
			SampleHeader header = (SampleHeader) iterator.next();

			// A sample header is tested by its end (offset plus gate time), and wave.fade is
			// called with (fadeoutMillis + end) − duration; a header ending at 10000 in the
			// example above passes 2000. The faded wave is added through addSampleData and the
			// header is pointed at the returned id, so the old data entry stays for any other
			// header that uses it.
			int startMillis = RingtoneUtils
					.getMicrosecondsFromTicks(header.getOffset()
							+ header.getGateTime(), getScore().getTempo(),
							getScore().getPpqn())
					/ 1000;
			if (startMillis > duration - fadeoutMillis) {
				int dataId = header.getDataId();
				Wave wave = (Wave) ringtone.getPcmScore().getSampleData().get(
						dataId);
				wave = wave.fade((fadeoutMillis + startMillis) - duration);
				dataId = ringtone.getPcmScore().addSampleData(wave);
				header.setDataId(dataId);
			}
		}
		return ringtone;
	}

	/**
	 * Each wave is low-passed at four fifths of half its sampling rate and then high-passed at 400
	 * Hz; at 8000 Hz the low-pass cutoff is 8000 / 2 × 4 / 5 = 3200 Hz. Filtered waves replace the
	 * entries at the same index.
	 */
	public Ringtone filterNoise() {
		PolyRingtone ringtone = (PolyRingtone) clone();
		for (int i = 0; i < ringtone.getPcmScore().getSampleData().size(); i++) {
			Wave w = (Wave) ringtone.getPcmScore().getSampleData().get(i);
			w = w.applyFilter(
					new BiquadButterworthLowpassFilter(w.getSamplingRate(), w
							.getSamplingRate() / 2 * 4 / 5)).applyFilter(
					new BiquadButterworthHipassFilter(w.getSamplingRate(), 400));
			ringtone.getPcmScore().getSampleData().set(i, w);
		}
		return ringtone;
	}

	/**
	 * Builds a vibration-only ringtone. The vibration track is first added to the score as a note
	 * part, and the result is passed through truncateChannels(1, -1), after which only its first
	 * part is read. Each of that part's notes becomes an on point (101) at its start and an off
	 * point (100) at its end, in a new vibration part on channel 0. All note parts are then
	 * removed and the MIP data is cleared.
	 */
	public Ringtone makeVibrationOnly() {
		PolyRingtone ringtone = (PolyRingtone) clone();
		addVibraNotesToScore(ringtone);
		//remove all parts, except first one
		ringtone = (PolyRingtone) ringtone.truncateChannels(1, -1);
		VibraPart vibraPart = new VibraPart();
		vibraPart.setChannel(0);
		if (ringtone.getScore().getParts().size() != 0) {
			Part part = ringtone.getScore().getPart(0);
			for (Iterator iterator = part.getNotes().iterator(); iterator
					.hasNext();) {
				TimeNote note = (TimeNote) iterator.next();
				// 101 switches the vibration on, 100 switches it off
				SpecialTimeNote sNote = new SpecialTimeNote(
						101, note.getTime());
				SpecialTimeNote sNote2 = new SpecialTimeNote(
						100, note.getTime()
								+ note.getDuration());
				vibraPart.append(sNote);
				vibraPart.append(sNote2);

			}
		}
		ringtone = (PolyRingtone) ringtone.clone();
		ringtone.getScore().setParts(new Vector());

		ringtone.setVibraPart(vibraPart);
		ringtone.clearMIPInfo();
		return ringtone;
	}

	/**
	 * MultipassPolyphonyReducer takes the percussion cap in its constructor and the other two caps
	 * per call. MIP data is cleared on the result because voices may have been removed.
	 */
	public Ringtone reducePolyphony(int maxPolyphony, int maxMelodicPolyphony,
			int maxPercussionPolyphony) {
		PolyRingtone polyRingtone = new MultipassPolyphonyReducer(maxPercussionPolyphony)
				.reducePolyphony(this, maxPolyphony, maxMelodicPolyphony);

		polyRingtone.clearMIPInfo();
		return polyRingtone;
	}

	/**
	 * Tempo is stored as microseconds per quarter note, so 60,000,000 divided by it gives beats
	 * per minute: 500000 gives 120, and setting 120 bpm stores 500000.
	 */
	protected int getTempoInBpm() {
		return 60000000 / getScore().getTempo();
	}

	protected int getTempoInMpqn() {
		return getScore().getTempo();
	}

	/**
	 * A bpm of 0 throws ArithmeticException from the division.
	 */
	protected void setTempoInBpm(int tempo) {
		getScore().setTempo(60000000 / tempo);
	}

	protected void setTempoInMpqn(int tempo) {
		getScore().setTempo(tempo);

	}

	/**
	 * Type code: 0 when there is no PCM data, 1 when there is PCM data but no note parts,
	 * vibration or lights, and 2 when both kinds are present.
	 */
	public int getType() {
		int result = 2;

		if (getPcmScore().isEmpty())
			result = 0;
		else if (getScore().getPartsCount() == 0 && getVibraPart().isEmpty()
				&& getLightsPart().isEmpty()) {
			result = 1;
		} else {
			result = 2;
		}

		return result;
	}

	/**
	 * Converts the receiver's vibration switch points into notes in a new part appended to the
	 * given ringtone's score. Each on point (101) records its time. Each off point (100) closes a
	 * note from that time, with duration off minus on, the off point's pitch and two constructor
	 * values of 64. An off point with no preceding on point measures from the previous off point,
	 * or from 0 for the first.
	 */
	private void addVibraNotesToScore(PolyRingtone ringtone) {
		int time = 0;

		if (!getVibraPart().isEmpty()) {
			Part vibraPart = new Part();
			vibraPart.setChannel(getVibraPart().getChannel());
			vibraPart.setInstrument(getVibraPart().getInstrument());

			TimeNote note;
			for (Iterator iterator = getVibraPart().getNotes().iterator(); iterator
					.hasNext();) {
				SpecialTimeNote sNote = (SpecialTimeNote) iterator.next();
				// vibration on
				if (sNote.getNote() == 101) {
					time = sNote.getTime();
				}
				// vibration off
				if (sNote.getNote() == 100) {
					int time2 = sNote.getTime();
					int duration = time2 - time;
					note = new TimeNote(time, sNote.getPitch(), duration, 64,
							64);
					time += duration;
					vibraPart.append(note);
				}

			}
			ringtone.getScore().append(vibraPart);
		}
	}

	/**
	 * time in milliseconds is turned into ticks as ms × 1000 × ppqn ÷ tempo. A note counts when it
	 * starts at or before that tick and ends after it, so a note spanning 0–960 is counted at tick
	 * 0 but not at tick 960.
	 */
	private int getInstantPartPolyphony(Part part, int time) {
		int polyphony = 0;
		long timeInTicks = (long) time * 1000 * getScore().getPpqn()
				/ getScore().getTempo();
		for (Iterator iterator = part.getNotes().iterator(); iterator.hasNext();) {
			TimeNote note = (TimeNote) iterator.next();
			if (note.getTime() <= timeInTicks
					&& timeInTicks < note.getTime() + note.getDuration())
				polyphony++;
		}
		return polyphony;
	}

	/**
	 * Integer average of the volumes of all TimeNote notes, or 0 when there are none; volumes 100
	 * and 101 give 100.
	 */
	public int getSongVolume() {
		int volume = 0;
		int count = 0;
		for (Iterator iterator = getScore().getParts().iterator(); iterator
				.hasNext();) {
			Part part = (Part) iterator.next();
			for (Iterator iter = part.getNotes().iterator(); iter.hasNext();) {
				Note note = (Note) iter.next();
				if (note instanceof TimeNote) {
					volume += note.getVolume();
					count++;
				}
			}
		}
		if (count > 0)
			return volume / count;
		else
			return 0;
	}

	/**
	 * Moves every TimeNote's volume and velocity by the gap between v and the current average,
	 * then clamps each to 0..127. An average of 80 and a v of 100 give +20, so a note at 120 ends
	 * at 127; because of the clamping, the new average can fall short of v. After the delta is
	 * taken, the parameter v is reused as scratch.
	 */
	public void setSongVolume(int v) {
		int deltaVolume = v - getSongVolume();

		for (Iterator iterator = getScore().getParts().iterator(); iterator
				.hasNext();) {
			Part part = (Part) iterator.next();
			for (Iterator iter = part.getNotes().iterator(); iter.hasNext();) {
				Note note = (Note) iter.next();
				if (note instanceof TimeNote) {
					v = note.getVolume() + deltaVolume;
					v = (v < 0) ? 0 : ((v > 127) ? 127 : v);

					note.setVolume(v);

					v = ((TimeNote) note).getVelocity() + deltaVolume;
					v = (v < 0) ? 0 : ((v > 127) ? 127 : v);

					((TimeNote) note).setVelocity(v);
				}
			}
		}
	}

	/**
	 * Sets the new tempo and ppqn in place and converts every stored tick value with
	 * RingtoneUtils.getNewTicks using the old and new settings. The old values are read first
	 * because each conversion needs both pairs. Every note in the parts is treated as a TimeNote
	 * and also receives the new tempo.
	 */
	public void changeTempo(int newTempo, int newPpqn) {
		int oldTempo = getScore().getTempo();
		int oldPpqn = getScore().getPpqn();

		getScore().setTempo(newTempo);
		getScore().setPpqn(newPpqn);

		for (Iterator partIterator = getScore().getParts().iterator(); partIterator
				.hasNext();) {
			Part part = (Part) partIterator.next();
			for (Iterator noteIterator = part.getNotes().iterator(); noteIterator
					.hasNext();) {
				TimeNote note = (TimeNote) noteIterator.next();
				int newTime = RingtoneUtils.getNewTicks(note.getTime(),
						oldTempo, oldPpqn, newTempo, newPpqn);
				note.setTime(newTime);
				int newDuration = RingtoneUtils.getNewTicks(note.getDuration(),
						oldTempo, oldPpqn, newTempo, newPpqn);
				note.setDuration(newDuration);
				note.setTempo(newTempo);
			}
			for (Iterator eventIterator = part.getEvents().iterator(); eventIterator
					.hasNext();) {
				TimeEvent event = (TimeEvent) eventIterator.next();
				int newTime = RingtoneUtils.getNewTicks(event.getTime(),
						oldTempo, oldPpqn, newTempo, newPpqn);
				event.setTime(newTime);
			}
		}
		// Vibration and lights notes are converted together through their shared SpecialPart type,
		// durations included.
		SpecialPart[] specialParts = {getVibraPart(), getLightsPart()};
		for (int i = 0; i < specialParts.length; i++)
		for (Iterator iterator = specialParts[i].getNotes().iterator(); iterator
				.hasNext();) {
			SpecialTimeNote note = (SpecialTimeNote) iterator.next();
			int newTime = RingtoneUtils.getNewTicks(note.getTime(), oldTempo,
					oldPpqn, newTempo, newPpqn);
			note.setTime(newTime);
			int newDuration = RingtoneUtils.getNewTicks(note.getDuration(),
					oldTempo, oldPpqn, newTempo, newPpqn);
			note.setDuration(newDuration);
			note.setTempo(newTempo);
		}

		for (Iterator sampleIterator = getPcmScore().getSampleHeaders()
				.iterator(); sampleIterator.hasNext();) {
			SampleHeader sample = (SampleHeader) sampleIterator.next();
			int newTime = RingtoneUtils.getNewTicks(sample.getOffset(),
					oldTempo, oldPpqn, newTempo, newPpqn);
			sample.setOffset(newTime);

			int newDuration = RingtoneUtils.getNewTicks(
					sample.getGateTime(), oldTempo, oldPpqn, newTempo,
					newPpqn);
			sample.setGateTime(newDuration);
		}
	}

	/**
	 * Passes null for both MIP arrays. getMIPTable and getOrderOfParts test those arrays for null
	 * to decide whether stored MIP data exists.
	 */
	protected void clearMIPInfo() {
		score.setMips(null, null);
	}

	/**
	 * Removes parts from the end of the playback order (MIP order when MIP data exists, otherwise
	 * score order) until getPolyphonyLevel is at or below downgradePolyphony, recomputing the
	 * level after each removal. Example: with four parts, if the level falls under the cap after
	 * the last part is removed, the loop ends with i = 2. The MIP table is then cut to its first 3
	 * rows, one per kept part.
	 */
	public Ringtone truncateTracks(int downgradePolyphony) {
		PolyRingtone ringtone = (PolyRingtone) clone();
		int i;

		Part[] parts = ringtone.getOrderOfParts();
		int polyphony = ringtone.getPolyphonyLevel();
		for (i = parts.length - 1; i >= 0 && polyphony > downgradePolyphony; i--, polyphony = ringtone
				.getPolyphonyLevel()) {
			ringtone.getScore().getParts().remove(parts[i]);
		}
		ringtone.updateMIPTable(i + 1);
		return ringtone;
	}

	/**
	 * Does nothing without stored MIP values; otherwise it keeps the first size rows of
	 * getMIPTable. size must not exceed that table's row count.
	 */
	private void updateMIPTable(int size) {
		if (getScore().getMips() == null)
			return;
		int[][] mips = getMIPTable();
		int[][] newMips = new int[size][];
		for (int i = 0; i < newMips.length; i++) {
			newMips[i] = new int[mips[i].length];
			for (int j = 0; j < newMips[i].length; j++) {
				newMips[i][j] = mips[i][j];
			}
		}
		setMIPTable(newMips);
	}

	/**
	 * Gives the order whose tail truncateTracks(int) removes first.
	 */
	private Part[] getOrderOfParts() {
		if (getScore().getMips() == null) {
			return getNaturalOrderOfParts();
		}
		return getMIPOrderOfParts();
	}

	private Part[] getNaturalOrderOfParts() {
		Part[] parts = new Part[getScore().getPartsCount()];
		return (Part[]) getScore().getParts().toArray(parts);
	}

	/**
	 * Lists parts in MIP channel order. Each MIP channel is looked up with getChannelPart and
	 * skipped when no part answers. Once the MIP list runs out, the remaining parts are taken from
	 * a HashSet, in no fixed order.
	 */
	private Part[] getMIPOrderOfParts() {
		Part[] parts = new Part[getScore().getPartsCount()];
		Set set = new HashSet(getScore().getParts());
		short[] mipChannels = getScore().getMipChannels();
		int currentMipChannel = 0;

		for (int currentPart = 0; currentPart < parts.length;) {
			Part part = null;
			if (currentMipChannel < mipChannels.length) {
				short channel = mipChannels[currentMipChannel];
				part = getScore().getChannelPart(channel);

			} else {
				part = (Part) set.iterator().next();
			}

			if (part != null) {
				set.remove(part);
				parts[currentPart++] = part;
			}
			currentMipChannel++;
		}
		return parts;
	}

	/**
	 * With mip false the receiver itself is returned. With mip true, a copy without vibration is
	 * made. Each part is then turned on its own into a mono ringtone whose insertVibration(true)
	 * yields on (101) and off (100) markers. These markers are gathered into one vibration part on
	 * a free channel, sorted, fitted to the span of note start times and evened out.
	 */
	public Ringtone insertVibration(boolean mip) {

		if (mip) {
			Ringtone ringtone = ((PolyRingtone) clone()).deleteVibration();
			Vector musicParts = ((PolyRingtone) ringtone).getScore().getParts();

			// The negative infinity
			int interval_maxTime = -1;
			// The positive infinite
			int interval_minTime = 100000000;
			// interval_minTime and interval_maxTime bound the note start times across parts;
			// vibration points outside that span are dropped later.
			for (int i = 0; i < musicParts.size(); i++) {
				Vector partNotes = ((Part) musicParts.get(i)).getNotes();
				Note temp1;
				Note temp2;
				if (partNotes.size() > 1) {
					temp1 = (Note) partNotes.get(partNotes.size() - 1);
					temp2 = (Note) partNotes.get(0);
					if (interval_maxTime < ((TimeNote) temp1).getTime())
						interval_maxTime = ((TimeNote) temp1).getTime();
					if (interval_minTime > ((TimeNote) temp2).getTime())
						interval_minTime = ((TimeNote) temp2).getTime();
				} else if (partNotes.size() == 1) {
					temp1 = (Note) partNotes.get(0);
					interval_maxTime = ((TimeNote) temp1).getTime();
					interval_minTime = ((TimeNote) temp1).getTime();
				}
			}

			//Get the first unoccupied channel
			int free_channel = ((PolyRingtone) ringtone).getFreeChannelForVibraPart(musicParts);
			Part temp_part;
			int temp_channel;
			// When no channel below 15 is free, the vibration part takes channel 15 and any part
			// already on 15 is replaced with an empty Part.
			if (free_channel == 15) {
				for (int i = 0; i < musicParts.size(); i++) {
					temp_part = (Part) musicParts.get(i);
					temp_channel = temp_part.getChannel();
					if (temp_channel == 15) {
						((PolyRingtone) ringtone).getScore().getParts().set(i,
								new Part());
					}
				}
				((PolyRingtone) ringtone).getVibraPart().setChannel(15);
			} else {
				((PolyRingtone) ringtone).getVibraPart().setChannel(
						free_channel);
			}

			musicParts = ((PolyRingtone) ringtone).getScore().getParts();
			MonoRingtone monoRingtone = null;
			Vector NotesOfParts = new Vector();
			int cmp_index, part_index;
			// For each part, a copy keeps only that part, with the others replaced by empty Parts,
			// and is converted to a mono ringtone. This way each part gets its own vibration
			// markers.
			for (part_index = 0; part_index < musicParts.size(); part_index++) {
				PolyRingtone secRingtone = (PolyRingtone) ringtone.clone();
				for (int index1 = 0; index1 < musicParts.size(); index1++) {
					if (part_index != index1)
						secRingtone.getScore().getParts().set(index1,
								new Part());
				}
				monoRingtone = (MonoRingtone) (RingtoneUtils.getMonoRingtone(secRingtone))
						.insertVibration(true);
				NotesOfParts.add(monoRingtone.getNotes());
			}

			Note note = null;

			Vector vibra_note_elements = new Vector();
			int vibra_time = 0;
			// Walks each collected note list with a running time. A 101 or 100 marker records an
			// on or off point at that time, and any other non-special note advances the time by
			// its duration. TempoNote entries are first converted to TimeNote with the last mono
			// ringtone's ppqn.
			for (part_index = 0; part_index < NotesOfParts.size(); part_index++) {
				Vector notesOfPart = (Vector) NotesOfParts.get(part_index);
				for (cmp_index = 0; cmp_index < notesOfPart.size(); cmp_index++) {
					boolean is_shock_element = false;
					if (notesOfPart.get(cmp_index) instanceof TimeNote)
						note = (TimeNote) notesOfPart.get(cmp_index);
					if (notesOfPart.get(cmp_index) instanceof TempoNote) {
						Note tempo_note = ((Note) notesOfPart.get(cmp_index));
						note = RingtoneUtils.getTimeNote(
								(TempoNote) tempo_note,
								(int) ((TempoNote) tempo_note).getTempo(),
								monoRingtone.getPpqn());
					}
					if (notesOfPart.get(cmp_index) instanceof SpecialNote) {
						note = (SpecialNote) notesOfPart.get(cmp_index);
						is_shock_element = true;
					}

					// 101 is vibration on, 100 is vibration off
					if (note.getNote() == 101) {
						vibra_note_elements.add(new SpecialTimeNote(
								101,
								vibra_time));
					}
					if (note.getNote() == 100) {
						vibra_note_elements.add(new SpecialTimeNote(
								100,
								vibra_time));
					}
					if (note.getNote() != 101
							&& note.getNote() != 100
							&& is_shock_element == false) {
						vibra_time += ((TimeNote) note).getDuration();
					}
				}
			}

			//Sort the vibration notes vector according to the order of time
			int number = vibra_note_elements.size() / 2;
			// Shell sort by time. Gaps start at half the list size and halve each pass, and
			// elements a gap apart are swapped while the earlier one is later in time.
			for (int counter_i = number; counter_i > 0; counter_i /= 2) {
				for (int counter_j = counter_i; counter_j < vibra_note_elements
						.size(); counter_j++) {
					for (int counter_k = counter_j - counter_i; counter_k >= 0
							&& (((SpecialTimeNote) vibra_note_elements
									.get(counter_k)).getTime() > ((SpecialTimeNote) vibra_note_elements
									.get(counter_k + counter_i)).getTime()); counter_k -= counter_i) {
						SpecialTimeNote temporary = ((SpecialTimeNote) vibra_note_elements
								.get(counter_k));
						vibra_note_elements.set(counter_k,
								vibra_note_elements.get(counter_k + counter_i));
						vibra_note_elements.set(counter_k + counter_i,
								temporary);
					}
				}
			}

			//Ensure that time points of vibration notes is within the range of MIDI time points     
			Vector vibraNotesInRange = new Vector();
			// Keeps points from interval_minTime up to interval_maxTime. An off point is kept only
			// after a kept on point, so the result alternates on, off, on, off.
			int oneLineFlag = 0;
			int element_index = 0;
			for (element_index = 0; element_index < vibra_note_elements.size(); element_index++) {
				Note tempNote = (Note) vibra_note_elements.get(element_index);
				if (((SpecialTimeNote) tempNote).getTime() > interval_maxTime)
					break;
				if (((SpecialTimeNote) tempNote).getTime() >= interval_minTime) {
					if (tempNote.getNote() == 101) {
						vibraNotesInRange.add(tempNote);
						oneLineFlag = 1;
					}
					if (oneLineFlag != 0
							&& tempNote.getNote() == 100) {
						vibraNotesInRange.add(tempNote);
						oneLineFlag = 0;
					}
				}
			}

			//According to the speed of MIDI time point, make the time point of vibration more smooth, namely, uniform distribution. 
			int tempo = 1000000;
			// tempo here is one second in microseconds, converted to ticks with the score's tempo
			// and ppqn. When an on–off span is longer than that, the off point moves so the span
			// becomes its length divided by its rounded number of seconds. If a second is 960
			// ticks, a 2400-tick span counts as 3 seconds and shrinks to 800. An on point less
			// than 50 ticks after the previous off point is pushed 25 ticks later. The last pair
			// is never adjusted, because each step needs a following on point.
			for (element_index = 0; element_index < vibraNotesInRange
					.size() - 2; element_index = element_index + 2) {
				SpecialTimeNote note_on = (SpecialTimeNote) vibraNotesInRange
						.get(element_index);
				SpecialTimeNote note_off = (SpecialTimeNote) vibraNotesInRange
						.get(element_index + 1);
				SpecialTimeNote note_on_next = (SpecialTimeNote) vibraNotesInRange
						.get(element_index + 2);

				//Make the distance between two adjacent vibration point elements less than 1 second
				int distance = note_off.getTime() - note_on.getTime();
				if (distance > RingtoneUtils.getTicksFromMicroseconds(tempo,
						getScore().getTempo(), getScore().getPpqn())) {
					int number_vibra_shock = (int) (Math.round((double) distance
							/ (double) (RingtoneUtils
									.getTicksFromMicroseconds(tempo,
											getScore().getTempo(), getScore()
													.getPpqn()))));
					((SpecialTimeNote) vibraNotesInRange
							.get(element_index + 1))
							.setTime(note_on.getTime()
									+ (Math
											.round(distance
													/ (number_vibra_shock))));
				}

				//Make the distance between SHOCK_OFF element and SHCOK_ON element of next one to greater than 25 ticks
				if ((note_on_next.getTime() - note_off.getTime() < 50)) {
					((SpecialTimeNote) vibraNotesInRange
							.get(element_index + 2)).setTime(note_on_next
							.getTime() + 25);
				}
			}

			((PolyRingtone) ringtone).getVibraPart().setNotes(
					vibraNotesInRange);
			return ringtone;
		}
		return this;
	}

	//mark the used channels by boolean array
	private int getFreeChannelForVibraPart(Vector parts) {
		// Returns the lowest channel 0..15 used by no part, or 15 when all are used. Negative part
		// channels are ignored, and a channel above 15 throws ArrayIndexOutOfBoundsException.
		int free_channel = 15;
		boolean[] is_used = new boolean[16];
		int index = 0;
		for (index = 0; index < parts.size(); index++) {
			int current_channel = ((Part) parts.get(index)).getChannel();
			if (current_channel >= 0)
				is_used[current_channel] = true;
		}
		for (index = 0; index < is_used.length; index++) {
			if (is_used[index] == false) {
				free_channel = index;
				break;
			}
		}
		return free_channel;
	}

	//*******Melody all consists of drum elements?**********************
	public boolean hasOnlyDrumNotes() {
		// True only when there is at least one part and every part is on channel 9; an empty score
		// gives false.
		Vector parts = getScore().getParts();
		int is_drum = 0;
		for (int i = 0; i < parts.size(); i++) {
			if ((((Part) parts.get(i)).getChannel() != 9)) {
				is_drum = 0;
				break;
			}
			is_drum = 1;
		}
		return (is_drum == 1);
	}

	/**
	 * Keeps only the maxInstruments most frequent note numbers in the first channel-9 part of a
	 * clone; other drum parts are untouched. Distinct note numbers are collected in order of first
	 * appearance, counted, and shell-sorted by count, highest first. Notes whose number is kept
	 * remain in their original order. With counts 36:5, 38:3 and 42:8 and maxInstruments 2, notes
	 * 42 and 36 stay. A value of 0 empties that part.
	 */
	public Ringtone filterPercussionInstruments(int maxInstruments) {
		PolyRingtone ringtone = (PolyRingtone) clone();
		Part part;

		Vector instruments;
		int[] instrumentsPowers;
		int percussionPartNumber = 0;
		boolean hasPercussion = false;
		int i;
		for (i = 0; i < getScore().getParts().size(); i++) {
			if (getScore().getPart(i).getChannel() == 9) {
				hasPercussion = true;
				percussionPartNumber = i;
				break;
			}
		}
		if (hasPercussion
				&& !getScore().getPart(percussionPartNumber).getNotes().isEmpty()) {
			instruments = new Vector();
			part = getScore().getPart(percussionPartNumber);
			boolean newInstrument = true;
			instruments.add(new Integer(part.getNote(0).getNote()));
			for (int j = 1; j < part.getNotes().size(); j++) {
				int nt = part.getNote(j).getNote();
				newInstrument = true;
				for (int k = 0; k < instruments.size(); k++) {
					if (nt == ((Integer) instruments.get(k)).intValue()) {
						newInstrument = false;
						break;

					}
				}
				if (newInstrument) {
					instruments.add(new Integer(nt));
				}
			}
			instrumentsPowers = new int[instruments.size()];
			for (int j = 0; j < part.getNotes().size(); j++) {
				int k = part.getNote(j).getNote();
				for (i = 0; i < instruments.size(); i++) {
					if (k == ((Integer) instruments.get(i)).intValue())
						instrumentsPowers[i]++;
				}
			}
			//sort instruments by power
			for (i = instrumentsPowers.length / 2; i > 0; i /= 2) {
				for (int j = i; j < instrumentsPowers.length; j++) {
					for (int k = j - i; k >= 0
							&& (instrumentsPowers[k] < instrumentsPowers[k + i]); k -= i) {
						int tmp = instrumentsPowers[k];
						Integer tmpNote = (Integer) instruments.get(k);
						instrumentsPowers[k] = instrumentsPowers[k + i];
						instruments.set(k, (Integer) instruments.get(k + i));
						instrumentsPowers[k + i] = tmp;
						instruments.set(k + i, tmpNote);
					}
				}
			}
			int allowedPartsCount;
			Vector adjustedInstruments;
			if (maxInstruments > instruments.size()) {
				adjustedInstruments = new Vector(instruments.size());
				allowedPartsCount = instruments.size();
			} else {
				adjustedInstruments = new Vector(maxInstruments);
				allowedPartsCount = maxInstruments;
			}
			for (int j = 0; j < allowedPartsCount; j++) {
				adjustedInstruments.add(instruments.get(j));
			}
			Vector newNotes = new Vector();
			for (int j = 0; j < part.getNotes().size(); j++) {
				Note note = part.getNote(j);
				for (int k = 0; k < adjustedInstruments.size(); k++) {
					if (note.getNote() == ((Integer) adjustedInstruments
							.get(k)).intValue())
						newNotes.add(note);
				}
			}
			ringtone.getScore().getPart(percussionPartNumber).setNotes(
					newNotes);
		}
		return ringtone;
	}

	/**
	 * Each wave is low-passed at stopFrequency and then high-passed at startFrequency, and the
	 * result replaces the entry at the same index.
	 */
	public Ringtone limitFrequency(int startFrequency, int stopFrequency) {
		PolyRingtone ringtone = (PolyRingtone) clone();
		for (int i = 0; i < ringtone.getPcmScore().getSampleData().size(); i++) {
			Wave w = (Wave) ringtone.getPcmScore().getSampleData().get(i);
			Wave filtered = w.applyFilter(
					new BiquadButterworthLowpassFilter(w.getSamplingRate(),
							stopFrequency));
			filtered = filtered.applyFilter(
					new BiquadButterworthHipassFilter(filtered.getSamplingRate(),
							startFrequency));
			ringtone.getPcmScore().getSampleData().set(i, filtered);
		}
		return ringtone;
	}

	/**
	 * Always throws UnsupportedOperationException.
	 */
	public Ringtone append(Ringtone after) {

		throw new UnsupportedOperationException(
				"Sorry, can't append to non-PCM ringtone yet");

	}

	/**
	 * The whole map is checked before any substitution, so a mismatched pair leaves the score
	 * unchanged.
	 */
	public void substituteInstruments(Map substituteMap)
			throws IncorrectInstrumentException {
		checkSubstitution(substituteMap);
		getScore().substituteInstruments(substituteMap);
	}

	/**
	 * Every key and value must be an Instrument, and both must agree on isPercussion; the first
	 * mismatch throws with both instruments in the message.
	 */
	private void checkSubstitution(Map substituteMap)
			throws IncorrectInstrumentException {

		for (Iterator iterator = substituteMap.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Instrument key = (Instrument) entry.getKey();
			Instrument value = (Instrument) entry.getValue();

			if (key.isPercussion() != value.isPercussion()) {
				throw new IncorrectInstrumentException(
						"Instruments of different kinds are substituted: "
								+ key + " and " + value);
			}
		}
	}

	/**
	 * These helpers return the index of the first matching event, or -1; limitTime uses them to
	 * replace an earlier carried-over event of the same kind.
	 */
	public int hasProgramChangeEvent(Vector Events) {
		int position = -1;
		for (int i = 0; i < Events.size(); i++) {
			if (((TimeEvent) Events.get(i)).getEvent() instanceof ProgramChangeEvent)
				return i;
		}
		return position;
	}

	public int hasPitchBendVoiceEvent(Vector Events) {
		int position = -1;
		for (int i = 0; i < Events.size(); i++) {
			if (((TimeEvent) Events.get(i)).getEvent() instanceof PitchBendVoiceEvent)
				return i;
		}
		return position;
	}

	/**
	 * Only controller events with the given controller number match.
	 */
	public int hasControllerChangeVoiceEvent(Vector Events, int conrollerNumber) {
		int position = -1;
		for (int i = 0; i < Events.size(); i++) {
			if (((TimeEvent) Events.get(i)).getEvent() instanceof ControllerChangeVoiceEvent) {
				if (((ControllerChangeVoiceEvent) (((TimeEvent) Events.get(i))
						.getEvent())).getControllerNumber() == conrollerNumber)
					return i;
			}
		}
		return position;
	}

	/**
	 * Returns a clone of this ringtone with r's content added. r is cloned first, so the tempo
	 * conversion and channel rewrite do not touch the caller's object. A mono ringtone becomes one
	 * part on a free channel. A poly ringtone has each part's events moved to a free channel, its
	 * parts appended and its PCM score merged. A PCM ringtone's samples are merged into the PCM
	 * score. Content is re-timed to this ringtone's tempo and ppqn before it is added, and empty
	 * input returns the receiver itself rather than a copy.
	 */
	public Ringtone mix(Ringtone r) {
		Ringtone with = (Ringtone) r.clone();
		PolyRingtone result = (PolyRingtone) clone();

		//if with is MonoRingtone
		if (with instanceof MonoRingtone) {
			if ((((MonoRingtone) with).getNotes().size() == 0))
				return this;

			PolyRingtone polyRingtone = RingtoneUtils
					.getPolyRingtone((MonoRingtone) with);
			polyRingtone.changeTempo(result.getScore().getTempo(), result
					.getScore().getPpqn());
			polyRingtone.getScore().getPart(0).setChannel(
					result.getScore().findFreeChannel());
			result.getScore().append(polyRingtone.getScore().getPart(0));
		}
		//if with is PolyRingtone
		if (with instanceof PolyRingtone) {
			boolean withScore = false;
			boolean withPcmScore = false;
			withScore = ((PolyRingtone) with).getScore().hasNotes();
			withPcmScore = !((PolyRingtone) with).getPcmScore().isEmpty();
			if (!withScore && !withPcmScore)
				return this;

			((PolyRingtone) with).changeTempo(result.getScore().getTempo(),
					result.getScore().getPpqn());

			if (withScore) {
				for (int j = 0; j < ((PolyRingtone) with).getScore()
						.getParts().size(); j++) {
					((PolyRingtone) with).getScore().replaceEventsChannelValue(
							((PolyRingtone) with).getScore().getPart(j)
									.getChannel(), result.getScore()
									.findFreeChannel());
					result.getScore().append(
							((PolyRingtone) with).getScore().getPart(j));
				}
			}
			if (withPcmScore) {
				result.getPcmScore().mergePCMScore(((PolyRingtone) with).getPcmScore());
			}
		}
		//if with is PCM ringtone
		if (with instanceof PCMRingtone) {
			if (((PCMRingtone) with).getWave().getLength() == 0)
				return this;
			PolyRingtone polyRingtone = RingtoneUtils
					.getPolyRingtone((PCMRingtone) with);

			polyRingtone.changeTempo(result.getScore().getTempo(), result
					.getScore().getPpqn());
			result.getPcmScore().mergePCMScore(polyRingtone.getPcmScore());
		}
		return result;
	}

	/**
	 * A PolyRingtone can hold several waves, and these three format queries return -1 instead of
	 * picking one.
	 */
	public int getSamplingRate() {
		return -1;
	}

	public int getBitsPerSample() {
		return -1;
	}

	public double getBitrate() {
		return -1.0;
	}

}
