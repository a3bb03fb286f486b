/*
 * Serialises a MIDI-style ringtone into a Sagem polyphonic bit stream. convert turns a mono tone
 * into a polyphonic one, writes the header, then writes up to 16 non-drum parts in order of
 * importance. Each part is built in its own buffer so its byte length can be written before its
 * data. Within a part, convertNotes writes pauses, volume changes and notes, and
 * writeSagemDuration returns the quantised MIDI length it actually wrote. The fields baos and tone
 * hold the state of the conversion in progress, and each call to convert replaces them.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.io.BitArrayOutputStream;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class implements code to convert MIDI ringtone to
 * one of the  Sagem polyphonic ringtones.
 */
public class SagemPolyphonicConverter extends AbstractRingtoneConverter {

    /**
     * Per-conversion state set by convert and read by every helper, so one instance must not run
     * two conversions at the same time.
     */
    private BitArrayOutputStream baos = null;
    private PolyRingtone tone = null;

    // format parameters
    private final static int VERSION = 0x83;

    // command bytes
    private final static int MODIFIER_CODE = 0x0D;
    private final static int TEMPO_CODE = 0x0E;
    private final static int ESCAPE = 0x00;

    // notes
    private final static int NOTE_A4_PITCH = 69;        // MIDI pitch for A of 4th octave
    /**
     * Pitches from NOTE_A4_PITCH up to, but not including, this value fit the short note code. All
     * other pitches go through NOTE_EXT.
     */
    private final static int NOTE_CIS7_PITCH = 98;    // MIDI pitch for C-sharp of 7th octave    
    private final static int NOTE_EXT = 0x1E;
    /**
     * Code 0 marks a rest, which is why short note codes start at 1.
     */
    private final static int PAUSE_NOTE = 0x00;

    // MIDI to Sagem instruments translation table
    private static final byte midiToSagemInstruments[] =
            {
                    10, 10, 10, 04, 02, 10, 10,  9,  9, 03,
                    00, 11, 03, 03, 10, 06, 05,  8, 05, 14,
                     8,  8,  8,  8, 10, 11, 10, 25, 10, 07,
                    25, 10, 11, 02, 10, 10, 10, 01, 26, 07,
                    14, 14, 04, 04, 22, 03, 10, 03, 22, 22,
                    22, 22, 22, 07, 22, 30, 07,  8,  8, 07,
                    14, 14, 05, 07, 14,  8,  8, 07, 14, 14,
                    07, 14,  8, 14,  8, 05, 04, 14, 14, 05,
                    30, 30, 14, 10, 04, 14, 14, 28, 22, 22,
                    22, 22, 17, 22, 22, 17, 22, 18, 20, 22,
                    22, 22, 22, 22, 13, 02, 03, 03, 03, 14,
                    14, 14, 03, 03, 03, 05, 10, 03, 03, 27,
                     8, 07, 30, 25, 30, 02, 30, 01};


    /**
     * Any ringtone type other than mono or polyphonic yields an empty array, not an exception.
     */
    public byte[] convert(Ringtone ringtone, Options options) throws RingtoneConvertException {
        if (ringtone instanceof MonoRingtone) {
            tone = RingtoneUtils.getPolyRingtone((MonoRingtone)ringtone);
        } else if (ringtone instanceof PolyRingtone) {
            tone = (PolyRingtone)ringtone;
        } else {
            return new byte[0];
        }

        baos = new BitArrayOutputStream();

        try {
            convertHeader();

            int traks = 0;
            // Parts are taken in order of importance, so when there are more than 16 non-drum
            // parts the least important ones are dropped.
            Iterator it = RingtoneUtils.sortMonoPartsByImportance(tone.getScore().getMonoParts()).iterator();
            while (it.hasNext() && traks < 16) {
                Part track = (Part)it.next();
                // Skipped drum parts do not count towards the 16-part limit.
                if (track.getChannel() != 9) { // exclude MIDI drum track
                    convertTrack(track);
                    traks++;
                }
            }

        } catch (IOException e) {
            // Only the message of the IOException is kept in the RingtoneConvertException.
            throw new RingtoneConvertException(e.getMessage());
        }

        // The header goes first, followed by each part as a length prefix and its data.
        return baos.toExactByteArray();
    }

    /**
     * Converts header of this ringtone from MIDI to Sagem polyphonic format.
     */
    private void convertHeader() throws IOException {
        if (tone.getCopyright() != null && tone.getCopyright().length() > 0) {
            baos.writeBits(1, 0, 7); // cutted
        } else {
            baos.writeBits(0, 0, 7);
        }
        baos.writeBits(VERSION, 0, 7); // format version number
        baos.writeBits(0, 0, 7); // header_length
    }

    /**
     * Converts track from MIDI to Sagem polyphonic format.
     */
    private void convertTrack(Part track) throws IOException {
        // A separate buffer is used so that the part's exact byte length is known before it is
        // written to the main stream.
        BitArrayOutputStream trackOS = new BitArrayOutputStream();

        trackOS.writeBits(ESCAPE, 0, 2);
        trackOS.writeBits(TEMPO_CODE, 0, 4);
        // The tempo is written again at the start of every part, together with that part's
        // instrument.
        trackOS.writeBits(getSagemTempo(tone.getScore().getTempo()), 0, 7);

        // set instrument
        trackOS.writeBits(ESCAPE, 0, 2);
        trackOS.writeBits(MODIFIER_CODE, 0, 4);
        trackOS.writeBits(getSagemInstrument(track.getInstrument()), 0, 7);

        convertNotes(track.getNotes(), trackOS);

        // The prefix counts whole bytes of the part's data.
        byte[] trackData = trackOS.toExactByteArray();
        baos.writeBits(trackData.length, 0, 15);
        baos.write(trackData);
    }

    /**
     * Converts notes in track from MIDI to Sagem polyphonic format.
     */
    private void convertNotes(List notes, BitArrayOutputStream trackOS) throws IOException {
        Iterator it = notes.iterator();
        // cPos follows the quantised time actually written, not the source times. nVelocity starts
        // at -1 so the first note always emits a volume command.
        int cPos = 0, nVelocity = -1;


        while (it.hasNext()) {
            TimeNote nd = (TimeNote)it.next();

            // add a pause
            if (nd.getTime() > cPos) {
                // A gap between the running position and the note start becomes a rest. cPos
                // advances by the rounded rest length, so rounding errors do not pile up across
                // notes.
                int restDuration = nd.getTime() - cPos;
                cPos += writeSagemDuration(trackOS, restDuration);
                trackOS.writeBits(PAUSE_NOTE, 0, 4);
            }

            // add volume change if changed
            if (nd.getVolume() != nVelocity) {
                // The volume command is emitted only when the velocity differs from the previous
                // note in the same part.
                trackOS.writeBits(ESCAPE, 0, 2);
                trackOS.writeBits(getSagemVolume(nd.getVolume()), 0, 4);
                nVelocity = nd.getVolume();
            }

            // add the note
            cPos += writeSagemDuration(trackOS, nd.getDuration());
            int nPitch = nd.getNote();
            // Example: pitch 72 gives short code 72 - 69 + 1 = 4. Pitch 60 falls outside the range
            // and is written as NOTE_EXT followed by 60.
            if (nPitch >= NOTE_A4_PITCH && nPitch < NOTE_CIS7_PITCH) {
                trackOS.writeBits((nPitch - NOTE_A4_PITCH) + 1, 0, 4);
            } else {
                trackOS.writeBits(NOTE_EXT, 0, 4);
                trackOS.writeBits(nPitch, 0, 7);
            }
        }
    }

    /**
     * Maps MIDI volumes to Sagem volume codes.
     */
    private int getSagemVolume(int midiVolume) {
        // Velocities of 60 and above match no threshold and keep 0, which is the loudest code.
        int volume = 0;

        // Each band steps the level by 2, from -24 for velocity 0–1 up to -2 for 54–59.
        if (midiVolume <= 1) volume = -24;
        else if (midiVolume <= 6) volume = -22;
        else if (midiVolume <= 11) volume = -20;
        else if (midiVolume <= 16) volume = -18;
        else if (midiVolume <= 21) volume = -16;
        else if (midiVolume <= 27) volume = -14;
        else if (midiVolume <= 32) volume = -12;
        else if (midiVolume <= 37) volume = -10;
        else if (midiVolume <= 43) volume = -8;
        else if (midiVolume <= 48) volume = -6;
        else if (midiVolume <= 53) volume = -4;
        else if (midiVolume <= 59) volume = -2;

        // The level is negated and halved to give a code from 0 to 12. Example: velocity 40 falls
        // in the band up to 43, gives -8 and returns code 4.
        return -volume / 2;
    }


    /**
     * Gets Sagem instrument code from MIDI instrument number.
     */
    private static int getSagemInstrument(int midiInstrument) {
        // The table has one entry for each of the 128 MIDI programs. Its leading-zero entries are
        // Java octal literals, and since all of them are below 8 they equal their decimal values.
        if (midiInstrument >= 0 && midiInstrument < 128) {
            return midiToSagemInstruments[midiInstrument];
        } else {
            // Out-of-range programs fall back to instrument code 10.
            return 10;
        }
    }


    /**
     * Gets Sagem tempo code from MIDI tempo (microseconds per quarter note).
     */
    private static int getSagemTempo(int midiTempo) {
        // Converts microseconds per quarter note to beats per minute, so 500000 gives 120. A tempo
        // of zero throws ArithmeticException.
        int sagemTempo = 60000000 / midiTempo;
        if (sagemTempo < 30) sagemTempo = 30;
        else if (sagemTempo > 285) sagemTempo = 285;

        // After clamping to 30–285 BPM, the offset of 30 leaves a code from 0 to 255. Example: 120
        // BPM gives 90.
        return sagemTempo - 30;
    }

    /**
     * Writes a Sagem polyphonic time interval to stream.
     */
    private int writeSagemDuration(BitArrayOutputStream trackOS, int midiDuration) throws IOException {
        int real_duration = 0;
        int ppqn = tone.getScore().getPpqn();

        // The Sagem time base is 24 ticks per quarter note. Example: with ppqn 480, a duration of
        // 240 gives k = 12.
        double k = 24.0 * midiDuration / ((double)ppqn);
        int sagemTicks = Math.max(1, (int)Math.round(k));
        // Every duration is written as at least one tick. Example: 12 ticks at ppqn 480 gives 240
        // MIDI ticks back.
        real_duration = sagemTicks * ppqn / 24;

        // The seven common lengths (6 to 72 ticks, or a sixteenth up to a dotted half) get short
        // codes 1 to 7.
        switch (sagemTicks) {
            case 6:
                trackOS.writeBits(1, 0, 2);
                break;
            case 12:
                trackOS.writeBits(2, 0, 2);
                break;
            case 18:
                trackOS.writeBits(3, 0, 2);
                break;
            case 24:
                trackOS.writeBits(4, 0, 2);
                break;
            case 36:
                trackOS.writeBits(5, 0, 2);
                break;
            case 48:
                trackOS.writeBits(6, 0, 2);
                break;
            case 72:
                trackOS.writeBits(7, 0, 2);
                break;
            default:
                // write custom Sagem duration
                if (sagemTicks <= 120) {
                    // Custom lengths of up to 120 ticks are stored as 128 + ticks - 1. Example: 10
                    // ticks gives 137.
                    trackOS.writeBits(0, 0, 2);
                    trackOS.writeBits(16 * 8 + sagemTicks - 1, 0, 7);
                } else {
                    trackOS.writeBits(0, 0, 2);
                    // Longer lengths are stored in units of 6 ticks, offset by 31 × 2048. Example:
                    // 240 ticks gives 63488 + 40 - 1 = 63527. The integer division drops any
                    // remainder below 6.
                    trackOS.writeBits(31 * 2048 + (sagemTicks / 6) - 1, 0, 15);
                }
        }

        // The caller advances its position by this value, which is the quantised length rather
        // than the requested one.
        return real_duration;
    }
}
