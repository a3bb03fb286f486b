/*
 * Reads a Sagem polyphonic bit stream and builds a PolyRingtone from it. parse checks the header
 * and fixes the resolution at 480 ticks per quarter note. It then reads tracks until no input is
 * left, giving each track a fresh channel and merging it into the score. Inside a track, each
 * event is a duration modifier or an escape command, followed by a note content code. Durations
 * are counted in Sagem ticks (24 per quarter) and scaled to MIDI ticks as notes are added. The
 * last tempo command read in any track sets the score's tempo at the end.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.io.BitArrayInputStream;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.TimeNote;

import java.io.IOException;

/**
 * This class implements code to parse Sagem polyphonic ringtones.
 */
public class SagemPolyphonicParser implements RingtoneParser {
    /**
     * The parsing state is kept in fields shared by all helper methods, and parse creates new
     * values for tone and input.
     */
    private PolyRingtone tone = null;
    private BitArrayInputStream input = null;
    private int currentChannel = -1;
    /**
     * This value is used only if no track contains a tempo command.
     */
    private int bpm = 120;            // default tempo

    // format parameters
    private final static int VERSION = 0x83;

    // command bytes
    private final static int MODIFIER_CODE = 0x0D;
    private final static int TEMPO_CODE = 0x0E;
    private final static int LOOP_CODE = 0x0F;
    private final static int ESCAPE = 0x00;

    // notes
    private final static int NOTE_A4_PITCH = 69;        // MIDI pitch for A of 4th octave
    private final static int NOTE_EXT = 0x1E;
    /**
     * A note with this code adds no sound and carries its duration over to the next event.
     */
    private final static int NOTE_CONTINUE = 0x1F;    // "continue note" content code
    private final static int PAUSE_NOTE = 0x00;

    // instruments translation table
    private final static byte sagemToMidiInstruments[] =
            {10, 37, 04, 9, 3, 16, 15, 29, 17, 07, 00, 11, 25, 104, 19, 40,
                    41, 92, 97, 95, 98, 48, 44, 49, 50, 27, 38, 117, 87, 80, 55, 81};


    /**
     * tone and input are rebuilt on each call, while bpm and currentChannel keep their values from
     * earlier calls.
     */
    public Ringtone parse(byte[] ringtoneData) throws RingtoneParseException {
        tone = new PolyRingtone();
        input = new BitArrayInputStream(ringtoneData);

        try {
            // parse the data
            parseHeader();

            // Tracks are read one after another until the stream is exhausted, with no stated
            // track count.
            while (input.available() > 0) {
                parseTrack();
            }

            // The tempo is set only after all tracks are read, so a tempo command in a later track
            // overrides earlier ones. Example: 120 BPM gives 500000 µs per quarter.
            tone.getScore().setTempo(60000000 / bpm);

        } catch (IOException ioe) {
            throw new RingtoneParseException(ioe.getMessage());
        }

        return tone;
    }

    /**
     * Parses header of SAGEM ringtone.
     */
    private void parseHeader() throws IOException {
        boolean cut = (input.readBits(8) != ESCAPE);
        if (cut) {
            tone.setCopyright("Copyrighted");
        }

        // chk version number
        if (input.readBits(8) != VERSION) throw new RingtoneParseException("Wrong format version number");

        // skip header data
        int headerSize = input.readBits(8);
        // This byte gives the number of extra header bytes to skip.
        input.skip(headerSize);

        // The format has no resolution field, so 480 is used, which makes each Sagem tick equal 20
        // MIDI ticks.
        tone.getScore().setPpqn(480);
    }

    /**
     * Parses one SAGEM track.
     */
    private void parseTrack() throws IOException {
        Part track = new Part();
        // The instrument is 0 until a modifier command sets it.
        track.setChannel(getNextChannel());
        track.setInstrument(0);

        // The size is in bytes, while trackOffset counts bits, so the loop compares against size ×
        // 8.
        int trackSize = input.readBits(16);  // track data size in bytes
        int trackOffset = 0, resumedDuration = 0;
        int currentTime = 0;

        // Notes before the first volume command play at full velocity.
        int volume = 127;

        while (trackOffset < trackSize * 8) {
            int duration = 0;
            // A non-zero 3-bit value is a duration shortcut, and zero starts an escape command.
            int temp = input.readBits(3);
            trackOffset += 3;

            if (temp != ESCAPE) {
                // get duration from modifier
                switch (temp) {
                    case 1:
                        duration = 6;
                        break;
                    case 2:
                        duration = 12;
                        break;
                    case 3:
                        duration = 18;
                        break;
                    case 4:
                        duration = 24;
                        break;
                    case 5:
                        duration = 36;
                        break;
                    case 6:
                        duration = 48;
                        break;
                    case 7:
                        duration = 72;
                        break;
                }
            } else {
                // The codes 13, 14 and 15 are commands. Codes with bit 4 clear are volumes, and
                // codes with bit 4 set begin a custom duration.
                int code = input.readBits(5);
                trackOffset += 5;

                if (code == MODIFIER_CODE) {
                    code = input.readBits(8);
                    trackOffset += 8;
                    // Codes below 32 index the 32-entry translation table. Codes above 127 are
                    // followed by two bytes that are skipped. Codes from 32 to 127 leave the
                    // instrument unchanged.
                    if (code < 32) {
                        track.setInstrument(sagemToMidiInstruments[code]);
                    } else if (code > 127) {
                        // ignore now
                        input.skip(2);
                        trackOffset += 16;
                    }
                    continue;

                } else if (code == TEMPO_CODE) {
                    // The tempo byte is an offset from 30 BPM, so the tempo is always at least 30
                    // and the final division cannot be by zero.
                    bpm = 30 + input.readBits(8);
                    trackOffset += 8;
                    continue;
                } else if (code == LOOP_CODE) {
                    // The loop command's one-byte argument is read and discarded, so loops are not
                    // reproduced.
                    input.skip(1);
                    trackOffset += 8;
                    continue;
                } else {
                    // Volume commands have no note content code after them, so the loop starts
                    // again at once.
                    if (((code >> 4) & 1) != 1) {
                        volume = getMidiVolume(code);
                        continue;
                    } else {
                        temp = input.readBits(3);
                        trackOffset += 3;

                        // The 5-bit code (16–31) and 3 more bits form a value from 128 to 255.
                        // Example: code 17 with bits 1 gives 137.
                        int sagemTicks = (code << 3) | temp;
                        // Values below 248 give 1 to 120 ticks directly, so 137 becomes 10 ticks.
                        if (sagemTicks < 248) {
                            duration = (sagemTicks - 128 + 1);
                        } else {
                            int temp2 = input.readBits(8);
                            trackOffset += 8;
                            // Values of 248 and above take another byte to form a 16-bit value
                            // from 0xF800 up. This counts units of 6 ticks, so 0xF800 + 39 gives
                            // 240 ticks.
                            duration = (((sagemTicks << 8) | temp2) - 0xF800 + 1) * 6;
                        }
                    }
                }
            }

            // read note content code
            int noteCode = input.readBits(5);
            trackOffset += 5;

            switch (noteCode) {
                // Each continue note replaces any duration saved before, and it does not add to
                // it.
                case NOTE_CONTINUE:
                    // save the duration to add it to the next note
                    resumedDuration = duration;
                    break;

                case PAUSE_NOTE:
                    // A rest moves the time forward by its own length plus any carried duration,
                    // then clears the carry.
                    currentTime += getMidiTicks(duration + resumedDuration, tone.getScore().getPpqn());
                    resumedDuration = 0;
                    break;

                case NOTE_EXT:
                    // get the note from extended pitch
                    noteCode = input.readBits(8);
                    trackOffset += 8;
                    // Extended pitches of 128 and above add no note and have two bytes skipped,
                    // but their duration still moves the time forward.
                    if (noteCode < 128) {
                        addNote(track, currentTime, noteCode, duration + resumedDuration, volume);
                    } else {
                        input.skip(2);
                        trackOffset += 16;
                    }
                    currentTime += getMidiTicks(duration + resumedDuration, tone.getScore().getPpqn());
                    resumedDuration = 0;
                    break;

                // Short codes map to pitch code + 68. Example: code 4 gives MIDI pitch 72.
                default:
                    // add a note
                    addNote(track, currentTime, (noteCode + NOTE_A4_PITCH - 1), duration + resumedDuration, volume);
                    currentTime += getMidiTicks(duration + resumedDuration, tone.getScore().getPpqn());
                    resumedDuration = 0;
            }
        }

        // Each finished track is merged into the score, which is where its notes end up.
        tone.getScore().absorb(track);
    }

    /**
     * Converts SAGEM volume modifier code to MIDI note velocity.
     */
    private int getMidiVolume(int sagemModifierCode) {
        int midiVolume = 127;
        // The volume code is doubled and negated to get back the level the converter used.
        // Example: code 4 gives -8, which becomes velocity 43. Codes with no matching case keep
        // 127.
        switch (-2 * sagemModifierCode) {
            case -24:
                midiVolume = 1;
                break;
            case -22:
                midiVolume = 6;
                break;
            case -20:
                midiVolume = 11;
                break;
            case -18:
                midiVolume = 16;
                break;
            case -16:
                midiVolume = 21;
                break;
            case -14:
                midiVolume = 27;
                break;
            case -12:
                midiVolume = 32;
                break;
            case -10:
                midiVolume = 37;
                break;
            case -8:
                midiVolume = 43;
                break;
            case -6:
                midiVolume = 48;
                break;
            case -4:
                midiVolume = 53;
                break;
            case -2:
                midiVolume = 59;
                break;
            case 0:
                midiVolume = 127;
                break;
        }
        return midiVolume;
    }

    /**
     * Adds new note to a track.
     */
    private void addNote(Part track, int time, int pitch, int duration, int volume) {
        // The start time is already in MIDI ticks, while the duration is still in Sagem ticks and
        // is converted here. The last constructor argument is fixed at 64.
        track.append(new TimeNote(
                time,
                pitch,
                getMidiTicks(duration, tone.getScore().getPpqn()),
                volume,
                64));
    }

    /**
     * Converts SAGEM beats to MIDI ticks.
     */
    private static int getMidiTicks(int sagemTicks, int ppqn) {
        // Integer division truncates. With ppqn 480 each Sagem tick is exactly 20 MIDI ticks, so 6
        // becomes 120.
        return sagemTicks * ppqn / 24;
    }

    /**
     * Gets next available channel for new track.
     */
    private int getNextChannel() {
        // Channel 9 is skipped by stepping twice from 8, and after 15 the count wraps back to 0,
        // giving 0–8, 10–15, 0 and so on.
        if (currentChannel == 8) currentChannel++;
        else if (currentChannel == 15) currentChannel = -1;
        currentChannel++;
        return currentChannel;
    }

    public boolean accepts(byte[] ringtoneData) {

        // Checks for at least three bytes, a first byte of 0 or 1 (the cut flag), and the 0x83
        // version in the second byte.
        return ringtoneData.length > 2 && (ringtoneData[0] == 0x00 || ringtoneData[0] == 0x01) && ringtoneData[1] == (byte)0x83;
    }

    public String getFormatInfo(byte[] ringtoneData) {
        // The same label is returned whatever data is passed in.
        return "SAGEM 21";
    }
}
