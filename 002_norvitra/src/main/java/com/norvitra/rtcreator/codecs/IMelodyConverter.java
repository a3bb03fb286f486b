/*
 * Writes a ringtone as iMelody text, version 1.2 by default or 1.0 when the ' 10' option is set.
 * convert copies the options into instance fields, reduces the input to a MonoRingtone, writes the
 * header lines and wraps getMelody's output in MELODY and END lines. getMelody walks the notes one
 * by one or groups immediate repeats into cycles, and appendNote writes each note relative to
 * currentScale and currentVolume. Those fields carry state from note to note within one call and
 * are reset at the start of each convert, so calls on one instance must not overlap.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.SpecialNote;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.NoteUtils;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.Enumeration;
import java.util.Vector;

public class IMelodyConverter extends AbstractRingtoneConverter {
    /**
     * Last octave and volume written; appendNote emits a marker only when a note differs from
     * these, so they are reset before each melody.
     */
    private int currentScale = 6;
    private int currentVolume = 7;
    /**
     * Version code: 12 selects iMelody 1.2 and 10 selects 1.0; convert overwrites it from the
     * options, so a value from setParams is replaced on the next convert call.
     */
    private int params = 1 * 10 + 2;
    private boolean findCycles = false;
    private boolean persistentScale = true;
    private boolean specialNotesAllowed = true;
    private boolean isCompact = false;
    private boolean noCarriageReturns = false;
    private boolean constantVolume = false;
    private boolean noHeaders = false;
    private boolean noSpecials = false;
    private boolean isInsertVibration = false;

    public byte[] convert(Ringtone ringtone) {
        return convert(ringtone, new Options());
    }

    public byte[] convert(Ringtone ringtone, Options options) {
        // noSpecials is read before the other options because the mono conversion just below needs
        // it.
        params = options.checked(" 10") ? 1 * 10 + 0 : 1 * 10 + 2;
        noSpecials = options.checked(" NO-SPECIALS");

        MonoRingtone ringtone2 = null;
        if (ringtone instanceof MonoRingtone) {
            PolyRingtone temp = RingtoneUtils.getPolyRingtone((MonoRingtone)ringtone);
            // Version 1.0 output gets a fixed tempo value; for poly input the tempo change is
            // applied to a clone rather than the passed object. Other ringtone types, such as PCM,
            // yield an empty array.
            if (params == 1 * 10 + 0) temp.changeTempo(500000, temp.getScore().getPpqn());
            ringtone2 = RingtoneUtils.getMonoRingtone(temp, noSpecials ? 0 : 3);
        } else if (ringtone instanceof PolyRingtone) {
            PolyRingtone temp = (PolyRingtone)ringtone;
            if (params == 1 * 10 + 0) {
                temp = (PolyRingtone)ringtone.clone();
                temp.changeTempo(500000, temp.getScore().getPpqn());
            }
            ringtone2 = RingtoneUtils.getMonoRingtone(temp, noSpecials ? 0 : 3);
        } else return new byte[0];

        findCycles = options.checked(" FIND-CYCLES");
        persistentScale = !options.checked(" SCALE-ALWAYS");
        specialNotesAllowed = !options.checked(" FORBID-SPECIAL-NOTES");
        isCompact = options.checked(" COMPACT");
        noCarriageReturns = options.checked(" NO-CRLF");
        constantVolume = options.checked(" CONSTANT-VOLUME");
        noHeaders = options.checked(" NO-HEADERS");
        isInsertVibration = options.checked(" INSERT-VIBRATION");
        boolean isInsertLight = options.checked(" INSERT-LIGHT");
        boolean isNoBeat = options.checked(" NO-BEAT");

        if (isInsertVibration) {
            ringtone2 = (MonoRingtone)ringtone2.insertVibration(true);
        }
        if (isInsertLight) {
            ringtone2 = (MonoRingtone)ringtone2.insertLights(true);
        }

        // Reset per call so the first note is compared against scale 6 and volume 7.
        currentScale = 6;
        currentVolume = 7;

        StringBuffer imelody1 = new StringBuffer();

        // header
        if (!noHeaders) {
            imelody1.append("BEGIN:IMELODY\r\n");
            if (params == 1 * 10 + 2)
                imelody1.append("VERSION:1.2\r\n");
            else if (params == 1 * 10 + 0)
                imelody1.append("VERSION:1.0\r\n");
            imelody1.append("FORMAT:CLASS1.0\r\n");
        }

        String songName = StringUtils.replaceNonPrintableCharacters(ringtone2.getSongName());
        String songComposer = StringUtils.replaceNonPrintableCharacters(ringtone2.getSongComposer());

        // NAME, COMPOSER, STYLE and VOLUME appear only in full 1.2 output; the emptiness checks
        // use the raw values, while the written ones have non-printable characters replaced.
        if (params == 1 * 10 + 2 && !isCompact && !noHeaders) {
            if (ringtone2.getSongName().equals("")) {
                imelody1.append("NAME:RTCreator1.4\r\n");
            } else {
                imelody1.append("NAME:" + songName + "\r\n");
            }
        }

        if (params == 1 * 10 + 2 && !isCompact && !noHeaders) {
            if (ringtone2.getSongComposer().equals("")) {
                imelody1.append("COMPOSER:Unknown\r\n");
            } else {
                imelody1.append("COMPOSER:" + songComposer + "\r\n");
            }
        }

        // BEAT is written for 1.2 even in compact or header-less output, and Math.abs keeps a
        // negative BPM from producing a minus sign.
        if (params == 1 * 10 + 2 && !isNoBeat) {
            imelody1.append("BEAT:" + Math.abs(ringtone2.getBpm()) + "\r\n");
        }

        if (params == 1 * 10 + 2 && !isCompact && !noHeaders) {
            imelody1.append("STYLE:S" + (ringtone2.getSongStyle()) + "\r\n");
        }

        if (params == 1 * 10 + 2 && !isCompact && !noHeaders) {
            // Seeding currentVolume from the first TempoNote means that note writes no volume
            // marker; without this line it stays at 7.
            currentVolume = NoteUtils.getVolumeFromVelocity(this.getInitialVolume(ringtone2));
            imelody1.append("VOLUME:V" + currentVolume + "\r\n");
        }

        imelody1.append("MELODY:" + this.getMelody(ringtone2) + "\r\n");
        if (!noHeaders)
            imelody1.append("END:IMELODY\r\n");

        byte[] body = imelody1.toString().getBytes();

        // apply HEX encoding
        if (options.checked(" HEX")) {
            // With HEX the whole text, headers included, is replaced by its hex encoding.
            body = NumericUtils.getHexFromBytes(body).getBytes();
        }
        return body;
    }

    private String getMelody(MonoRingtone ringtone2) {
        Vector notes = ringtone2.getNotes();
        // string buffers
        Vector temp = new Vector();
        StringBuffer string = new StringBuffer();

        // Text builds up in string until it passes 63 characters, then gets CRLF plus a leading
        // space and moves into temp; NO-CRLF turns this folding off.
        if (!findCycles) {
            // store notes in buffer
            for (int i=0; i<notes.size(); i++) {
                Object ob = notes.get(i);
                if (ob instanceof TempoNote) {
                    appendNote(temp, string, (TempoNote)ob);
                    // check len
                    if (string.length() > 63 && !noCarriageReturns) {
                        string.append("\r\n ");
                        temp.add(string);
                        string = new StringBuffer();
                    }
                } else if (ob instanceof SpecialNote) {
                    // Codes outside 100 to 105 write nothing, and elements that are neither
                    // TempoNote nor SpecialNote are skipped.
                    if (!specialNotesAllowed) continue;
                    switch (((SpecialNote)ob).getNote()) {
                        case 100:  string.append("vibeoff"); break;
                        case 101:  string.append("vibeon"); break;
                        case 102:  string.append("ledoff"); break;
                        case 103:  string.append("ledon"); break;
                        case 104:  string.append("backoff"); break;
                        case 105:  string.append("backon"); break;
                    }
                    // check len
                    if (string.length() > 63 && !noCarriageReturns) {
                        string.append("\r\n ");
                        temp.add(string);
                        string = new StringBuffer();
                    }
                }
            }
        } else {
            // Cycle mode: block lengths from 2 upward are tried at each index, and the first
            // length whose block is immediately followed by an equal copy is used. Notes must
            // match in scale, note, duration and specials, while volumes may differ by a fixed
            // step of 0, +1 or -1 taken from the first matching pair.
            int i = 0;
            while (i < notes.size()) {
                Note n = null;
                // find longest cycle starting at notes.get(i)
                int cc = 2; /* minimum cycle */
                int ccSize = 2;
                int ccVolume = 0;
                // set once the first matching note pair has fixed the volume step
                boolean volumeCompared = false;
                n = (Note)notes.get(i);
                outer:
                for (; i + ccSize < notes.size(); ccSize++) {
                    for (int j=0; j<ccSize; j++) {
                        // A second copy that would run past the end rules out this length, and the
                        // next larger one is tried.
                        if (i + ccSize + j >= notes.size()) continue outer;
                        Note n1 = (Note)notes.get(i + j);
                        Note n2 = (Note)notes.get(i + ccSize + j);
                        // compare the notes
                        if (n1.getScale() != n2.getScale() ||
                            n1.getNote() != n2.getNote() ||
                            n1.getDuration() != n2.getDuration() ||
                            n1.getSpecials() != n2.getSpecials())
                            continue outer;
                        // need some magic here to compare volumes
                        if (!volumeCompared || ((NoteUtils.getVolumeFromVelocity(n1.getVolume()) + ccVolume) == (NoteUtils.getVolumeFromVelocity(n2.getVolume())))) {
                            volumeCompared = true;
                            if (NoteUtils.getVolumeFromVelocity(n1.getVolume()) == NoteUtils.getVolumeFromVelocity(n2.getVolume())) ccVolume = 0;
                            else if ((NoteUtils.getVolumeFromVelocity(n1.getVolume()) + 1) == (NoteUtils.getVolumeFromVelocity(n2.getVolume()))) ccVolume = +1;
                            else if ((NoteUtils.getVolumeFromVelocity(n1.getVolume()) - 1) == (NoteUtils.getVolumeFromVelocity(n2.getVolume()))) ccVolume = -1;
                            else continue outer;
                            continue;
                        } else continue outer;
                    } /* for (int j=0; j<ccSize; j++) */
                    /* now we search for ccCount */
                    outer2:
                    while (true) {
                        // cc counts matched copies: each pass compares copy cc-1 with copy cc and
                        // increments cc, stopping at a mismatch or when another full copy would
                        // not fit.
                        for (int j=0; j<ccSize; j++) {
                            if (i + ccSize * (cc + 1) > notes.size()) break outer2;
                            Note n1 = (Note)notes.get(i + ccSize * (cc - 1) + j);
                            Note n2 = (Note)notes.get(i + ccSize * cc + j);
                            // compare the notes
                            if (n1.getScale() != n2.getScale() ||
                                n1.getNote() != n2.getNote() ||
                                n1.getDuration() != n2.getDuration() ||
                                n1.getSpecials() != n2.getSpecials())
                                break outer2;
                            // need some magic here to compare volumes
                            if ((NoteUtils.getVolumeFromVelocity(n1.getVolume()) + ccVolume) == (NoteUtils.getVolumeFromVelocity(n2.getVolume()))) {
                                continue;
                            } else break outer2;
                        }
                        /* on next pass we search new ccCount */
                        cc++;
                    } /* while (true) */
                    // Leaving by break keeps i + ccSize below the size, whereas running out of
                    // lengths makes it reach the size; the test below relies on this to tell a
                    // found cycle from none.
                    break;
                } // for (; i+ccSize < notes.size(); ccSize++)
                if (i + ccSize < notes.size()) {
                    string.append("(");
                    // store complete cycle
                    for (int j=i; j<i+ccSize; j++) {
                        appendNote(temp, string, (Note)notes.get(j));
                        // check len
                        if (string.length() > 63 && !noCarriageReturns) {
                            string.append("\r\n ");
                            temp.add(string);
                            string = new StringBuffer();
                        }
                    }
                    // The block is written once, followed by a repeat count of cc-1, and exactly
                    // 16 copies are written as '@0'. Example: A B A B A B C gives ccSize 2 and cc
                    // 3, so '(AB@2)' is written, i jumps by 6 and C is written alone.
                    if (cc == 16) string.append("@0)"); else {
                        string.append("@" + (cc - 1));
                        if (!constantVolume) {
                            if (ccVolume == 1) string.append("V+");
                            else if (ccVolume == -1) string.append("V-");
                        }
                        string.append(")");
                    }
                    // check len
                    if (string.length() > 63 && !noCarriageReturns) {
                        string.append("\r\n ");
                        temp.add(string);
                        string = new StringBuffer();
                    }
                    i += ccSize * cc;
                    // The volume step applies once per copy, so currentVolume advances by ccVolume
                    // times cc, clamped to 0..15.
                    currentVolume += ccVolume * cc;
                    if (currentVolume < 0) currentVolume = 0;
                    if (currentVolume > 15) currentVolume = 15;
                } else {
                    // No cycle here, so the note is written alone and the search restarts at the
                    // next index.
                    appendNote(temp, string, n);
                    // check len
                    if (string.length() > 63 && !noCarriageReturns) {
                        string.append("\r\n ");
                        temp.add(string);
                        string = new StringBuffer();
                    }
                    i++;
                }
            }
        }

        // The last, unfolded buffer is added before all pieces are concatenated.
        temp.add(string);
        string = new StringBuffer("");
        for (int i=0; i<temp.size(); i++) {
            string.append(temp.get(i).toString());
        }

        String melody = string.toString();
        return melody;
    }

    private void appendNote(Vector temp, StringBuffer string, Note n) {
        if (n instanceof TempoNote) {
            // A change of one is written as V+ or V-, any other as an absolute value, e.g. 7 to 9
            // gives 'V9'; with CONSTANT-VOLUME nothing is written but currentVolume still follows.
            int volume = NoteUtils.getVolumeFromVelocity(n.getVolume());
            if (currentVolume != volume) {
                if (!constantVolume) {
                    if (volume == currentVolume + 1)
                        string.append("V+");
                    else if (volume == currentVolume - 1)
                        string.append("V-");
                    else string.append("V" + volume);
                }
                currentVolume = volume;
            }
            if (n.getNote() != 0) {
                // Octave markers use scale minus 2, floored at 0, so scale 6 becomes '*4';
                // persistent mode writes one only on change, otherwise every note outside scale 6
                // gets one.
                if (persistentScale) {
                    if (currentScale != n.getScale() && n.getScale() >= 0 && n.getDuration() >= 0) {
                        string.append("*" + Math.max(n.getScale() - 2, 0));
                        currentScale = n.getScale();
                    }
                } else {
                    if (n.getScale() != 6)
                        string.append("*" + Math.max(n.getScale() - 2, 0));
                }
            } else {
                // A rest resets currentScale to 6, so the next note outside scale 6 writes its
                // octave again.
                currentScale = 6;
            }
            string.append(NoteUtils.noteToImelodyString(n));
        } else {
            // Non-tempo notes produce only the keywords for codes 100 to 105, and only when
            // special notes are allowed.
            if (specialNotesAllowed)
            switch (n.getNote()) {
                case 100:  string.append("vibeoff"); break;
                case 101:  string.append("vibeon"); break;
                case 102:  string.append("ledoff"); break;
                case 103:  string.append("ledon"); break;
                case 104:  string.append("backoff"); break;
                case 105:  string.append("backon"); break;
            }
        }
        return;
    }

    public int getParams() {
        return params;
    }

    public void setParams(int params) {
        this.params = params;
    }

    /**
     * Returns the raw volume of the first TempoNote, which convert maps through
     * getVolumeFromVelocity, or 7 when there is none.
     */
    private int getInitialVolume(MonoRingtone ringtone) {
        Enumeration e = ringtone.getNotes().elements();
        while (e.hasMoreElements()) {
            Note n = (Note)e.nextElement();
            if (n instanceof TempoNote) {
                return n.getVolume();
            }
        }
        return 7;
    }
}
