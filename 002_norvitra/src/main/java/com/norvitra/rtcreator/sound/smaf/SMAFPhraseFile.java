/*
 * Builds a SMAF phrase-format file from a PolyRingtone and parses phrase track chunks back.
 * convertFromRingtone limits the ringtone to 4 channels and fills the contents info, including
 * copy-status bits and text tags. It then splits drum channel 9 into per-pitch parts and turns all
 * parts into one merged list of handy-phone events with getHandyEventsFromParts. Those events are
 * split per channel and packed four channels to a track, and the instrument SysEx data goes on the
 * first track.
 */
package com.norvitra.rtcreator.sound.smaf;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.sound.smaf.events.BankSelectEvent;
import com.norvitra.rtcreator.sound.smaf.events.HandyNoteEvent;
import com.norvitra.rtcreator.sound.smaf.events.OctaveShiftEvent;
import com.norvitra.rtcreator.sound.smaf.events.ProgramChangeEvent;
import com.norvitra.rtcreator.sound.smaf.events.VolumeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SMAFPhraseFile extends SMAFFile {
    public SMAFPhraseFile() {
        super();
    }

    public SMAFPhraseFile(byte[] file) {
        super(file);
    }

    /**
     * Only phrase track chunks are accepted in the body; any other id aborts parsing with an
     * exception.
     */
    protected int parseBodyChunk(byte[] file, int offset) {
        byte[] id = NumericUtils.partOfArray(file, offset);

        if (NumericUtils.arraysMatch(id, SMAFPhraseTrack.getChunkIdBase())) {
            SMAFTrack track = new SMAFPhraseTrack();
            int trackSize = track.parse(file, offset);
            trackChunks.add(track);

            return trackSize;
        } else {
            throw new RingtoneParseException("Wrong track chunk");
        }
    }

    /**
     * Clears existing tracks first, so calling this again replaces rather than appends the
     * converted content.
     */
    public void convertFromRingtone(PolyRingtone ringtone, Options options) {
        PolyRingtone r = (PolyRingtone) ringtone.truncateChannelsOld(4,
                0);

        trackChunks.clear();
        contentsInfo.setContentsClass((byte) 0);
        contentsInfo.setContentsType((byte) -16);
        contentsInfo.setContentsCodeType((byte) 1);
        contentsInfo.setCopyCounts((byte) 0);

        // The high five bits are always set, and each option sets one low bit; with all three
        // checked the status is 0xFF.
        byte copyStatus = (byte) 0xF8;

        if (options.checked(" FORBID-EDIT")) {
            copyStatus |= 4;
        }

        if (options.checked(" FORBID-SAVE")) {
            copyStatus |= 2;
        }

        if (options.checked(" FORBID-TRANSMISSION")) {
            copyStatus |= 1;
        }

        contentsInfo.setCopyStatus(copyStatus);

        // A tag is written only for a non-empty field, so empty metadata adds no tag bytes.
        if (!r.getSongName().equals("")) {
            contentsInfo.setTag("ST", r.getSongName());
        }

        if (!r.getCopyright().equals("")) {
            contentsInfo.setTag("CR", r.getCopyright());
        }

        if (!r.getSongComposer().equals("")) {
            contentsInfo.setTag("SW", r.getSongComposer());
        }

        if (!r.getComment().equals("")) {
            contentsInfo.setTag("VN", r.getComment());
        }

        optionalData = new SMAFOptionalData();

        Set instruments = getInstrumentsUsed(r.getScore());

        // When the option is checked, these two instrument ids are swapped for the other two in
        // the set. The same flag is also passed to getDrumParts below.
        if (options.checked(" NO-CRASH-CYMBAL")) {
            Integer p1 = new Integer(32817);
            Integer p2 = new Integer(32825);
            Integer crash1 = new Integer(32812);
            Integer crash2 = new Integer(32814);

            if (instruments.contains(p1)) {
                instruments.remove(p1);
                instruments.add(crash1);
            }

            if (instruments.contains(p2)) {
                instruments.remove(p2);
                instruments.add(crash2);
            }
        }

        Vector monoParts = r.getScore().getMonoParts();
        Vector newParts = new Vector();

        for (int i = 0; i < monoParts.size(); i++) {
            // Channel 9 is treated as drums and expanded into separate parts using the drum pitch
            // table, while other channels pass through unchanged.
            if (((Part) monoParts.get(i)).getChannel() != 9) {
                newParts.add(monoParts.get(i));
            } else {
                newParts.addAll(((Part) monoParts.get(i)).getDrumParts(SMAFConstants.drumPitchesMa2,
                        options.checked(" NO-CRASH-CYMBAL")));
            }
        }

        Part[] parts = new Part[newParts.size()];

        for (int i = 0; i < parts.length; i++) {
            parts[i] = (Part) newParts.elementAt(i);
        }

        int timeBaseD = 20;
        int timeBaseG = 20;

        Collection allEvents = getHandyEventsFromParts(parts,
                r.getScore().getPpqn(), r.getScore().getTempo(), timeBaseD,
                timeBaseG, instruments);

        Collection[] events = getHandyEventLists(allEvents, parts.length);

        // Groups the per-channel lists four to a track, so six lists give two tracks, holding
        // lists 0-3 and 4-5. With zero lists, (0-1)/4 truncates to 0, so one empty track is still
        // made.
        for (int i = 0;
                i < (((events.length - 1) / 4) + 1);
                i++) {
            ArrayList eventsCopy = new ArrayList();

            for (int j = i * 4;
                    (j < ((i + 1) * 4)) &&
                    (j < events.length); j++) {
                eventsCopy.add(events[j]);
            }

            SMAFTrack track = SMAFPhraseTrack.createHandyPhone(eventsCopy,
                    (byte) timeBaseD, (byte) timeBaseG);
            // Track numbers start at 1.
            track.setTrackNumber((byte) (i + 1));
            trackChunks.add(track);
        }

        if (!trackChunks.isEmpty()) {
            ((SMAFTrack) trackChunks.get(0)).addSysExs(instruments);
        }
    }

    /**
     * Emits setup events for every part first, then merges the notes of all parts into time order.
     * Delta and gate times are converted into units of the given time bases.
     */
    protected Collection getHandyEventsFromParts(Part[] parts, int ppqn,
        int tempo, int timeBaseD, int timeBaseG, Set instruments) {
        Collection events = new Vector();

        double d = tempo / (timeBaseD * 1000.0 * ppqn);
        double g = tempo / (timeBaseG * 1000.0 * ppqn);

        for (int i = 0; i < parts.length; i++) {
            if (parts[i].getChannel() == 9) {
                // Drum parts select bank 128 before their program change.
                events.add(new BankSelectEvent(i, 128));
            }

            int instrument = parts[i].getInstrument();

            if (instrument > -1) {
                // The program number is the position of the first set entry whose low byte equals
                // the instrument and whose 0x8000 flag matches drum-ness. If nothing matches, it
                // ends up equal to the set size.
                int uniqueInstrument = 0;

                for (Iterator j = instruments.iterator(); j.hasNext();) {
                    int currentInstrument = ((Integer) j.next()).intValue();

                    if ((instrument == (byte) (currentInstrument & 0xFF)) &&
                            (((currentInstrument & 0x8000) != 0) == (parts[i].getChannel() == 9))) {
                        break;
                    }

                    uniqueInstrument++;
                }

                events.add(new ProgramChangeEvent(i, uniqueInstrument));
            }

            if (!parts[i].getNotes().isEmpty()) {
                // Each part's volume comes from its first note only.
                events.add(new VolumeEvent(i, parts[i].getNote(0).getVolume()));
            }
        }

        double lastTime = 0.0;
        int[] octaveShifts = new int[parts.length];
        Arrays.fill(octaveShifts, 0);

        boolean end = false;
        int[] iterators = new int[parts.length];
        Arrays.fill(iterators, 0);

        while (!end) {
            end = true;

            int minTime = Integer.MAX_VALUE;
            int noteInd = 0;

            for (int i = 0; i < parts.length; i++) {
                if (iterators[i] < parts[i].getNotes().size()) {
                    end = false;

                    int time = parts[i].getNote(iterators[i]).getTime();

                    // Strict comparison means ties go to the lowest part index, so simultaneous
                    // notes keep part order.
                    if (minTime > time) {
                        noteInd = i;
                        minTime = time;
                    }
                }
            }

            if (!end) {
                TimeNote note = parts[noteInd].getNote(iterators[noteInd]);
                int time = (int) ((note.getTime() - lastTime) * d);

                // Shift the octave when the note leaves the playable range
                if ((note.getNote() <= (36 +
                        (octaveShifts[noteInd] * 12))) ||
                        (note.getNote() >
                        (84 +
                        (octaveShifts[noteInd] * 12)))) {
                    int octaveShift = 0;

                    if ((note.getNote() <= 36) ||
                            (note.getNote() > 84)) {
                        if (note.getNote() <= 36) {
                            // For example note 30 gives -(1 + 6/12) = -1 and note 90 gives 1 +
                            // (90-85)/12 = 1.
                            octaveShift = -(1 +
                                ((36 -
                                note.getNote()) / 12));
                        } else {
                            octaveShift = 1 +
                                ((note.getNote() -
                                (84 + 1)) / 12);
                        }
                    }

                    OctaveShiftEvent event = new OctaveShiftEvent(noteInd,
                            octaveShift);
                    // The shift event carries the pending delta, so the note that follows gets
                    // zero delta.
                    event.setDuration(time);
                    events.add(event);

                    octaveShifts[noteInd] = octaveShift;
                    // lastTime advances by the truncated delta converted back to ticks, so
                    // rounding carries into the next delta instead of building up.
                    lastTime += time / d;
                    time = 0;
                }

                // Note values run 1-12 within an octave, relative to the current shift; note 60
                // gives octave 5-3 = 2 and value 0, which becomes value 12 in octave 1.
                int octave = (note.getNote() / 12) -
                    3;
                octave -= octaveShifts[noteInd];

                int noteValue = note.getNote() % 12;

                if (noteValue == 0) {
                    noteValue = 12;
                    octave--;
                }

                int gateTime = (int) (note.getDuration() * g);

                HandyNoteEvent event = new HandyNoteEvent(noteInd, octave,
                        noteValue, gateTime);
                event.setDuration(time);
                events.add(event);

                iterators[noteInd]++;
                lastTime += time / d;
            }
        }

        return events;
    }
}
