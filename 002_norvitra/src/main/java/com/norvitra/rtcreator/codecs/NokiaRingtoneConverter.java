/*
 * Encodes a ringtone as a bit-packed song message. convert reduces the input to a mono note list
 * and writes a header with the command codes and song name. It then emits one or more patterns,
 * each holding tempo, scale, style and volume instructions followed by notes. Sizes that are known
 * only at the end, the pattern count and each pattern's instruction count, are first written as
 * zero bytes. Their bit positions are kept in headOffset and patched through setBits once writing
 * is done. headOffset and opCount are instance state updated by every write helper, so convert
 * must run in one thread per instance.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.common.io.BitArray;
import com.norvitra.common.io.BitArrayOutputStream;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.NoteUtils;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.IOException;
import java.util.Vector;

public class NokiaRingtoneConverter extends AbstractRingtoneConverter {

    private boolean verbose = false;
    /**
     * Text log of every field written, filled during convert and printed only when verbose is set.
     */
    private StringBuffer dump = null;
    /**
     * When set, style is forced to 1, the opening scale and volume instructions are skipped,
     * volume changes are ignored and every note takes the scale-change path.
     */
    private boolean setScaleAlways = false;
    private int g_volume = 0x07; // start with highest volume

    /**
     * Running bit position in the output. Each writeBits(v, 0, k) call adds k + 1 and each whole
     * byte adds 8, so a recorded value can later address a field for setBits.
     */
    private int headOffset;
    private boolean loopCount = false;
    private int numberOfLoops;
    /**
     * Instructions written into the current pattern. The write*Instruction helpers raise it
     * themselves, while convert raises it after each writeNote.
     */
    private int opCount = 0;

    public byte[] convert(Ringtone rt) {
        return convert(rt, new Options());
    }

    /**
     * Options are tested by name with a leading space. The loop-count value is read from the
     * option table under the same name without that space.
     */
    public byte[] convert(Ringtone rt, Options options) {

        Object obj = null;
        MonoRingtone mrt = null;
        if (rt instanceof MonoRingtone) {
            mrt = (MonoRingtone) rt;
        } else if (rt instanceof PolyRingtone) {
            // A PolyRingtone is reduced to a single voice first. Any other Ringtone subtype yields
            // an empty array.
            mrt = RingtoneUtils.getMonoRingtone((PolyRingtone) rt, 3);
        } else {
            return new byte[0];
        }

        setScaleAlways = options.checked(" SCALE-ALWAYS");
        verbose = options.checked(" VERBOSE");

        // Builds " LOOP-COUNT" by dropping the trailing '=' and adding the leading space, so the
        // table lookup below uses "LOOP-COUNT".
        String loopOption = " " + "LOOP-COUNT=".substring(0, "LOOP-COUNT=".length() - 1); // leading space
        loopCount = options.checked(loopOption);
        if (loopCount) {
            String numberOfLoopsInStr = (String) options.getOptionTable().get(loopOption.trim());
            numberOfLoops = new Integer(numberOfLoopsInStr).intValue();
            // Clamped to 15 because it later fills a 4-bit field. For example, a requested 20 is
            // stored as 15 and written unchanged, while 3 is written as 2.
            if (numberOfLoops > 15) {
                numberOfLoops = 15;
            }
        }

        boolean constantVolume = options.checked(" CONSTANT-VOLUME");
        boolean floatingScale = options.checked(" FLOATING-SCALE");

        dump = new StringBuffer();

        // Lowest and highest scale over all notes, used by calculateScale to shift note scales
        // into the output range.
        byte[] r = getScaleExtremes(mrt.getNotes());

        // Per-pattern bit offsets of the reserved instruction-count byte and the counts to patch
        // into them, indexed by totalNumberOfPatterns.
        int[] patternPointers = new int[255];
        int[] patternOpCounts = new int[255];
        int songSequenceLengthInByte = 0;
        int totalNumberOfPatterns = 0;
        headOffset = 0; // contains the current bit in the whole songfile
        int patternHeaderInBits = 0;

        BitArrayOutputStream baop = new BitArrayOutputStream();
        try {

            writeInfo(baop, mrt);

            Vector notes;

            /*
             * Determine the scale based on the notes.
             */
            if (floatingScale) {
                // do some scale floating jobs first
                notes = mrt.getNotesBelongsToScales(mrt.getNotes());
            } else {
                // use the scales we have given
                notes = mrt.getNotes();
            }


            /*
             * Write song header to file
             */
            songSequenceLengthInByte = headOffset; // store this position


            // The pattern count is unknown until every pattern is written, so a zero byte holds
            // its place at songSequenceLengthInByte and is patched after the loop.
            baop.write(0); // reserve 1 byte for song sequence length
            headOffset += 8;

            dump.append("  Song-sequence-length: 1" + "\n");

            // song data header

            int startPos = 0;
            int currentPattern = 0;
            Vector repeats = new Vector();

            boolean optUseCycleFinder = true;

            // Cycle output is used only if it fits the fields: at most 255 cycles, no cycle body
            // over 255 instructions and no repeat count above 14.
            if (options.checked(" FIND-CYCLES")) {
                repeats = findCycles(notes, options);
                /*
                 * Several justification checks
                 */
                // cycle lengths
                optUseCycleFinder = ((Vector) repeats.get(0)).size() > 255 ? false : true;

                // instruction counter
                Vector instructionCounts = (Vector) repeats.get(4);
                for (int i = 0; i < instructionCounts.size(); i++) {
                    if (((Integer) instructionCounts.get(i)).intValue() > 255) {
                        optUseCycleFinder = false;
                        break;
                    }
                }

                // repeat counter value, max is 14
                Vector loopCounts = (Vector) repeats.get(2);
                for (int i = 0; i < loopCounts.size(); i++) {
                    if (((Integer) loopCounts.get(i)).intValue() > 14) {
                        optUseCycleFinder = false;
                        break;
                    }
                }

            }

            // Index into the findCycles vectors of the cycle the current pattern is encoding, or
            // -1 when none has matched yet.
            int cyclePointer = -1;

            // Each pass writes one pattern that starts at startPos. The pass ends at the end of
            // the notes, at the end of a detected cycle, or when 255 instructions are reached.
            for (;;) {

                opCount = 0; // total number of operations in this pattern

                // Pattern Header
                baop.writeBits(0, 0, 2); // pattern header id: 0
                // Pattern header id is 3 bits, pattern id 2 bits, then a 4-bit loop field,
                // matching the writeBits widths plus one.
                headOffset += 3;

                dump.append("  Pattern Header Id 0" + "\n");

                baop.writeBits(0, 0, 1); // pattern id: A
                headOffset += 2;

                dump.append("   Pattern ID: A" + "\n");

                // Only the first pattern's loop field is remembered, because the loop-count option
                // is applied only when the song has a single pattern.
                if (currentPattern == 0) {
                    // remember where the loop field of the first pattern starts
                    patternHeaderInBits = headOffset;
                }

                /*
                 *  scan for cycles
                 */
                if (options.checked(" FIND-CYCLES") && optUseCycleFinder) {

                    // Looks for a cycle that begins exactly at this pattern's start. Its repeat
                    // count minus one goes into the loop field, so a body played 3 times is
                    // written once with loop 2.
                    int repeat = 0;
                    for (int i = 0; i < ((Vector) repeats.get(0)).size(); i++) {
                        if (((Integer) ((Vector) repeats.get(0)).get(i)).intValue() == startPos) {
                            cyclePointer = i;
                            repeat = ((Integer) ((Vector) repeats.get(2)).get(i)).intValue();
                            break;
                        }
                    }

                    if (repeat > 1) {
                        baop.writeBits(repeat - 1, 0, 3); // pattern header m
                        dump.append("   Loop: " + (repeat - 1) + "\n");

                    } else {
                        baop.writeBits(0, 0, 3); // pattern header m
                        dump.append("   Loop: 0\n");
                    }

                    headOffset += 4;

                } else {
                    baop.writeBits(0, 0, 3); // pattern header m
                    headOffset += 4;
                    dump.append("   Loop: 0\n");
                }

                int scale = 0;
                int tempo = 0;
                int volume = g_volume;

                // The scale from RingtoneUtils is shifted by the same extremes as the notes,
                // unless floating scale keeps scales as given.
                byte defaultOutputScale = RingtoneUtils.getCalculatedScale(mrt);
                scale = calculateScale(defaultOutputScale, r);

                tempo = NoteUtils.getNoteBPM(Math.abs(mrt.getBpm()));
                volume = NoteUtils.getVolumeFromVelocity(mrt.getSongVolume());

                Note tmpPrevNote = null;

                /*
                 * Write song data to file
                 */
                boolean pseudoBreak = false;

                // reserve 1 byte for pattern length
                patternPointers[totalNumberOfPatterns] = headOffset;

                dump.append("   Total instructions: " + opCount + "\n");

                baop.write(0);
                headOffset += 8;

                /*
                 * Write the globals for this pattern
                 */
                writeTempoInstruction(baop, tempo, mrt.getBpm());

                // Every pattern restates tempo, scale, style and volume, because the notes that
                // follow are encoded relative to these settings.
                if (!setScaleAlways) {
                    if (floatingScale) {
                        writeScaleInstruction(baop, defaultOutputScale);
                    } else {
                        writeScaleInstruction(baop, calculateScale(defaultOutputScale, r));
                    }
                }

                writeStyleInstruction(baop, setScaleAlways ? 1 : mrt.getSongStyle());

                if (!setScaleAlways) {
                    writeVolumeInstruction(baop, volume);
                }

                int prevScale;

                if (floatingScale) {
                    prevScale = defaultOutputScale;
                } else {
                    prevScale = calculateScale(defaultOutputScale, r);
                }
                // prevScale and prevTempo start from the pattern's globals, so a note only adds a
                // change instruction when it differs from the running value.
                int prevTempo = NoteUtils.getNoteBPM(Math.abs(mrt.getBpm()));

                // for i=NotePos; i< length.. search for the first repeat
                int i;
                // The index i survives the loop. The check after the loop uses it to tell whether
                // the notes ran out.
                for (i = startPos; i < notes.size(); i++) {

                    pseudoBreak = false;

                    Object o = notes.get(i);

                    // Inside a cycle, the pattern ends one note past the cycle's end index.
                    // startPos then jumps over the whole span, so the repeats are played by the
                    // loop field instead of being written.
                    if (options.checked(" FIND-CYCLES") && optUseCycleFinder) {
                        if (cyclePointer != -1 && ((Vector) repeats.get(0)).size() > 0) {
                            if (((Integer) ((Vector) repeats.get(1)).get(cyclePointer)).intValue() + 1 == i) {
                                startPos += ((Integer) ((Vector) repeats.get(3)).get(cyclePointer)).intValue();

                                // pseudoBreak marks that this pattern is already counted, so the
                                // code after the loop does not count it twice.
                                pseudoBreak = true;
                                // found new pattern to write!
                                currentPattern++;

                                patternOpCounts[totalNumberOfPatterns] = opCount;
                                totalNumberOfPatterns++;
                                cyclePointer--;
                                break;
                            }
                        } else {

                            // next one is not the next cycle
                            if (((Vector) repeats.get(0)).size() > 0 && ((Integer) ((Vector) repeats.get(0)).get(cyclePointer + 1)).intValue() == i) {
                                // Outside a cycle, a non-cycle pattern stops where the next cycle
                                // begins, so that cycle gets its own pattern with its own loop
                                // field.
                                startPos = i;
                                break;
                            }
                        }
                    }

                    // Only TempoNote entries are encoded; other elements of the list are passed
                    // over.
                    if (o instanceof TempoNote) {
                        Note note = (Note) o;

                        // A sounding note with negative duration or a scale below -10000 is
                        // skipped without writing anything. Rests with note 0 are not checked.
                        if (note.getNote() != 0 && (note.getDuration() < 0 || note.getScale() < -10000)) {
                            // skip this note, invalid format of our object
                            continue;
                        }

                        int volumeLevelFromNote = 0;
                        int tempoFromNote = 0;

                        // A volume instruction is added only when the note's velocity maps to a
                        // different level than the running one.
                        if (!constantVolume) {
                            volumeLevelFromNote = NoteUtils.getVolumeFromVelocity(note.getVolume());
                            if (volume != volumeLevelFromNote && !setScaleAlways) {
                                /*
                                 * Volume has changed, write the new volume to output file
                                 */
                                volume = volumeLevelFromNote;
                                writeVolumeInstruction(baop, volume);

                                // If the instruction limit is hit after a change instruction,
                                // startPos stays at i. The same note then opens the next pattern
                                // after that pattern's globals are restated.
                                if (opCount > 254) {
                                    startPos = i;
                                    break;
                                }

                            }
                        }

                        /*
                         * Check for tempo change
                         */
                        tempoFromNote = (int) Math.abs(note.getTempo());
                        int newTempo = NoteUtils.getNoteBPM(tempoFromNote);
                        // Rests, with note value 0, never cause a tempo instruction, even if their
                        // tempo differs.
                        if (prevTempo != newTempo && note.getNote() != 0) {

                            /*
                             * Change the tempo here
                             */
                            prevTempo = newTempo;
                            writeTempoInstruction(baop, newTempo, note.getTempo());

                            if (opCount > 254) {
                                startPos = i;
                                break;
                            }
                        }

                        int newScale;
                        if (floatingScale) {
                            newScale = note.getScale();
                        } else {
                            newScale = calculateScale(note.getScale(), r);
                        }

                        /*
                         * Check for scale change
                         */
                        if (newScale == prevScale && !setScaleAlways) {
                            /*
                             * Last note is in the same scale, write the binary representation of the note and continue
                             */
                            writeNote(baop, note, prevScale);
                            opCount++;

                            // 255 instructions fill the pattern's 8-bit count. Because this note
                            // is already written, the next pattern resumes at i + 1.
                            if (opCount > 254) {
                                startPos = i + 1;
                                break;
                            }

                            continue;
                        } else {

                            // write scale first, then write note
                            if (note.getNote() != 0 || setScaleAlways) {

                                // Together with the outer test, this writes a scale instruction
                                // only for a sounding note. A rest under setScaleAlways reaches
                                // the limit check but writes no scale instruction.
                                if (note.getNote() != 0 || !setScaleAlways) {
                                    writeScaleInstruction(baop, newScale);
                                }

                                if (opCount > 254) {
                                    startPos = i;
                                    break;
                                }
                            }

                            //only write the note

                            writeNote(baop, note, prevScale);
                            opCount++; // opCount is not increased by writing note

                            if (opCount > 254) {
                                startPos = i + 1;
                                break;
                            }

                            // Rests leave prevScale unchanged, so a rest in a different octave
                            // does not force a scale instruction for the next note.
                            if (note.getNote() != 0) {
                                if (floatingScale) {
                                    prevScale = note.getScale();
                                } else {
                                    prevScale = calculateScale(note.getScale(), r);
                                }
                            }
                        }
                    }

                } // end for song data

                // The outer loop ends once all notes are used. Otherwise a new pattern starts at
                // startPos. In both cases the pattern is counted here unless the cycle branch
                // already did.
                if (startPos >= notes.size() || i >= notes.size()) {
                    if (!pseudoBreak) {
                        // found new pattern to write!
                        currentPattern++;

                        patternOpCounts[totalNumberOfPatterns] = opCount;
                        totalNumberOfPatterns++;
                    }
                    break;
                } else {
                    if (!pseudoBreak) {
                        // found new pattern to write!
                        currentPattern++;
                        patternOpCounts[totalNumberOfPatterns] = opCount;
                        totalNumberOfPatterns++;
                    }
                    continue;
                }
            }

            /*
             * Consolidate and copy the intermediate stream into our final file
             */
            baop.flush();
            // Trailing zero byte after the last pattern.
            baop.write(0);

            baop.close();

        } catch (IOException e1) {
        }

        if (verbose) {
            System.out.println(dump.toString());
        }

        // The pattern count is cast to a byte and its 8-bit binary string is written over the zero
        // byte reserved at songSequenceLengthInByte.
        String binRepresentation = NumericUtils.getBinary((byte) totalNumberOfPatterns);
        BitArray ba = setBits(baop.toByteArray(), songSequenceLengthInByte, binRepresentation, 8);
        // Each pattern's instruction count replaces its reserved byte. The counts stay within
        // 0..255 because patterns are cut at 255.
        for (int p = 0; p < totalNumberOfPatterns; p++) {
            binRepresentation = NumericUtils.getBinary((byte) patternOpCounts[p]);
            ba = setBits(ba.getArray(), patternPointers[p], binRepresentation, 8);
        }

        // only if one pattern is found set loop count if we have turned this option on
        if (totalNumberOfPatterns == 1 && loopCount) {
            // The field stores repetitions minus one, so 1..14 is decremented. A clamped 15 and a
            // 0 are written as given.
            if (numberOfLoops >= 1 && numberOfLoops <= 14) {
                numberOfLoops--;
            }

            String binRepresentationForLoop = NumericUtils.getBinary((byte) numberOfLoops);
            // Only the last four characters of the 8-bit binary string are written into the 4-bit
            // loop field of the first pattern.
            ba = setBits(ba.getArray(), patternHeaderInBits, binRepresentationForLoop.substring(4, 8), 4);
        }

        byte[] ret = ba.getArray();

        /*
         * Insert UDH header to messageBuffer when necessary
         */
        if (options.checked(" INSERT-UDH")) {
            // The 7-byte header is prepended only on request. Without it, the bytes start with the
            // command-length byte.
            ret = insertUDHDataHeader(ret);
        }

        return ret;
    }

    /**
     * Writes a 3-bit note id, a 4-bit note value, a 3-bit duration and a 2-bit specials field, 12
     * bits in all. The prevScale argument does not affect the output.
     */
    private void writeNote(BitArrayOutputStream baop, Note note, int prevScale) throws IOException {

        int duration;
        int noteNumber;

        // cut end pause
        switch (note.getNote()) {
            // Note value 102 writes nothing. Callers still raise opCount after the call.
            case 102:
                return;
            default:
                break;
        }

        // Write note to file

        baop.writeBits(1, 0, 2);
        headOffset += 3;

        noteNumber = note.getNote();
        baop.writeBits(noteNumber, 0, 3);
        headOffset += 4;

        duration = note.getDuration();
        baop.writeBits(duration, 0, 2);
        headOffset += 3;

        dump.append("     Note: " + NoteUtils.getNoteFromByte((byte) noteNumber));
        dump.append(", duration: " + NoteUtils.getVerbalDuration((byte) duration));

        // specials: 1 = '.', 2 = ':', 3 = ';'
        if (note.getSpecials() != 0) {

            // Specials 1, 2 and 3 are written as their own value in the 2-bit field. Zero is
            // written by the else branch.
            switch (note.getSpecials()) {

                case 1:
                    baop.writeBits(1, 0, 1);
                    headOffset += 2;

                    dump.append(", specials: " + "." + "\n");
                    break;

                case 2:
                    baop.writeBits(2, 0, 1);
                    headOffset += 2;

                    dump.append(", specials: " + ":" + "\n");
                    break;

                case 3:
                    baop.writeBits(3, 0, 1);
                    headOffset += 2;

                    dump.append(", specials: " + ";" + "\n");
                    break;

                default:
                    break;
            }

        } else {
            baop.writeBits(0, 0, 1); // no specials
            headOffset += 2;

            dump.append(", specials: " + "none" + "\n");
        }
    }

    /**
     * Returns {lowest, highest} scale over all Note elements. With no notes both stay at their
     * start values and become {-1, -1}.
     */
    private byte[] getScaleExtremes(Vector notes) {
        byte lowestScale = Byte.MAX_VALUE; // start values, replaced below if no note changes them
        byte highestScale = -1;

        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i) instanceof Note) {
                Note n = (Note) notes.get(i);
                lowestScale = (byte) Math.min(n.getScale(), lowestScale);
                highestScale = (byte) Math.max(n.getScale(), highestScale);
            }
        }

        /*
         * Overwrite invalid values with the found scale limit
         */
        if (lowestScale == Byte.MAX_VALUE) {
            // If only one bound was set, the other bound is copied from it.
            lowestScale = highestScale;
        }
        if (highestScale == -1) {
            highestScale = lowestScale;
        }

        // if all scales are above 4 and fit into the range up to 7
        if (lowestScale > 4 && (highestScale - lowestScale < 4) && highestScale < 8) {
            // Example: scales 5..6 give {4, 6}, which makes calculateScale subtract 4 and map them
            // to 1..2.
            lowestScale = 4;
        }

        return new byte[]{lowestScale, highestScale};
    }

    /**
     * For extremes inside 4..7, scales become scale - 4. Otherwise scales are shifted down by the
     * lowest scale and floored at 0, so with extremes {2, 5} scale 5 gives 3 and scale 2 gives 0.
     */
    private byte calculateScale(int scale, byte[] r) {
        if (r[0] >= 4 && r[1] <= 7) {
            return (byte) (scale - 4);
        } else {
            return (byte) Math.max(scale - r[0], 0);
        }
    }

    /**
     * Returns five parallel vectors: cycle start indices, end indices of the first body, repeat
     * counts, spans in notes, and instruction counts per body. Every element of notes is cast to
     * Note.
     */
    public Vector findCycles(Vector notes, Options options) {
        int start = 0; // position of new starting point of cycle in the notes list

        Vector startIndices = new Vector();
        Vector endIndices = new Vector();
        Vector repeatCounts = new Vector(); // contains the number of times the pattern was found in notes list
        Vector cycleSpans = new Vector(); // the span of the detected cycle

        Vector cycleLenInstructionCounts = new Vector();

        Vector retFindCycles = new Vector();

        // scan through all notes
        while (start < notes.size()) {

            Note startNote = (Note) notes.get(start);

            // The shortest cycle tried has length 2. Notes match only when scale, note, duration,
            // specials and volume are all equal.
            int currentRepeat = 2;

            int cycleLength = 2;

            // scan for cyclic pattern
            for (; start + cycleLength < notes.size(); cycleLength++) {
                // check if we have at least a cycle with length 2
                int j = 0;
                for (j = 0; j < cycleLength; j++) {
                    // If the second copy would run past the list, this length cannot repeat. j
                    // stays below cycleLength and the next length is tried.
                    if (start + cycleLength + j >= notes.size()) {
                        break;
                    }

                    Note n1 = (Note) notes.get(start + j);
                    Note n2 = (Note) notes.get(start + cycleLength + j);
                    if (n1.getScale() != n2.getScale() ||
                            n1.getNote() != n2.getNote() ||
                            n1.getDuration() != n2.getDuration() ||
                            n1.getSpecials() != n2.getSpecials() ||
                            n1.getVolume() != n2.getVolume()) {
                        break;
                    }
                }

                // The first repeating length found is kept. The loop below counts how many
                // consecutive copies follow, starting from the two already matched.
                if (j == cycleLength) {
                    // we have a cycle of length cycleLength
                    for (currentRepeat = 2; start + (cycleLength * (currentRepeat + 1)) <= notes.size(); currentRepeat++) {

                        // Compares copy currentRepeat - 1 with copy currentRepeat. On a mismatch
                        // currentRepeat stays at the number of matching copies.
                        int l = 0;
                        for (l = 0; l < cycleLength; l++) {

                            Note n1 = (Note) notes.get(start + (currentRepeat - 1) * cycleLength + l);
                            Note n2 = (Note) notes.get(start + currentRepeat * cycleLength + l);

                            if (n1.getScale() != n2.getScale() ||
                                    n1.getNote() != n2.getNote() ||
                                    n1.getDuration() != n2.getDuration() ||
                                    n1.getSpecials() != n2.getSpecials() ||
                                    n1.getVolume() != n2.getVolume()) {
                                break;
                            }
                        }

                        if (l != cycleLength) {
                            break;
                        }
                    }

                    break;

                }
            }

            // True only when a cycle was found, because the search loop otherwise ends with start
            // + cycleLength past the list. Example: A B A B A B C gives start 0, end 1, repeat 3,
            // span 6, and the search moves on to index 6.
            if (start + cycleLength < notes.size()) {

                int cycleSpan = currentRepeat * cycleLength;

                if (currentRepeat > 14) {
                    // we have more than 14 reps, store this
                    int multiCounter = (int) Math.floor(currentRepeat / 14);
                    // More than 14 repeats are split into runs of 14, each recorded as its own
                    // cycle. For example, 30 repeats of a 2-note body give two entries of 14 and
                    // one of 2, and start advances by 60 notes.
                    int c;
                    for (c = 0; c < multiCounter; c++) {
                        startIndices.add(new Integer(start));
                        endIndices.add(new Integer(start + cycleLength - 1));
                        repeatCounts.add(new Integer(14));
                        cycleSpans.add(new Integer(14 * cycleLength));
                        cycleLenInstructionCounts.add(new Integer(
                                getNumberOfInstructions(start, start + cycleLength - 1, notes, options)));

                        start += 14 * cycleLength;
                    }

                    // The remainder after the runs of 14 is recorded as one more entry.
                    int maxRest = currentRepeat % 14;

                    startIndices.add(new Integer(start));
                    endIndices.add(new Integer(start + cycleLength - 1));
                    repeatCounts.add(new Integer(maxRest));
                    cycleSpans.add(new Integer(maxRest * cycleLength));
                    cycleLenInstructionCounts.add(new Integer(
                            getNumberOfInstructions(start, start + cycleLength - 1, notes, options)));

                    start += maxRest * cycleLength;


                } else {
                    startIndices.add(new Integer(start));
                    endIndices.add(new Integer(start + cycleLength - 1));
                    repeatCounts.add(new Integer(currentRepeat));
                    cycleSpans.add(new Integer(cycleSpan));
                    cycleLenInstructionCounts.add(new Integer(
                            getNumberOfInstructions(start, start + cycleLength - 1, notes, options)));
                    start += cycleSpan;
                }


            } else {
                // No cycle begins here, so the scan moves on by one note.
                start++;
            }
        }

        // The order of these vectors is the index order convert relies on: 0 starts, 1 ends, 2
        // repeats, 3 spans, 4 instruction counts.
        retFindCycles.add(startIndices);
        retFindCycles.add(endIndices);
        retFindCycles.add(repeatCounts);
        retFindCycles.add(cycleSpans);
        retFindCycles.add(cycleLenInstructionCounts);


        return retFindCycles;
    }

    /**
     * Counts how many scale, style, tempo or volume changes occur between the
     * notes from pos a to pos b, starting from the note before pos a.
     * <p>
     * Please submit the correct positions (positive values, in-range of notes
     * with: a < b)
     *
     * @param from    note start pos
     * @param to      note end pos
     * @param notes   sequence of notes
     * @param options converter options
     * @return number of different parameters
     */
    public int getNumberOfInstructions(int from, int to, Vector notes, Options options) {

        // Each change of scale, style or tempo adds one, and so does a change of volume unless
        // constant volume is set.
        int o = 0; // opCount, only for scanning
        boolean constantVolume = false;

        if (options.checked(" CONSTANT-VOLUME")) {
            constantVolume = true;
        }

        Note prev_note = null;
        // Compares against the note before from, so a change on entering the range is counted. At
        // index 0 the first note is compared with itself.
        if (from != 0) {
            prev_note = (Note) notes.get(from - 1);
        } else {
            prev_note = (Note) notes.get(from);
        }

        // check note at this pos against the previous one
        int old_scale, current_scale;
        int old_style, current_style;
        double old_tempo, current_tempo;
        int old_volume, current_volume;

        old_scale = prev_note.getScale();
        old_style = prev_note.getStyle();
        old_tempo = prev_note.getTempo();
        old_volume = prev_note.getVolume();

        for (int j = from; j <= to; j++) {

            Note current = (Note) notes.get(j);

            current_scale = current.getScale();
            current_style = current.getStyle();
            current_tempo = current.getTempo();
            current_volume = current.getVolume();

            if (current_scale != old_scale) {
                o++;
                old_scale = current_scale;
            }

            if (current_style != old_style) {
                o++;
                old_style = current_style;
            }

            if (current_tempo != old_tempo) {
                o++;
                old_tempo = current_tempo;
            }

            if (constantVolume == false) {
                if (current_volume != old_volume) {
                    o++;
                    old_volume = current_volume;
                }
            }

        }

        return o;
    }

    /**
     * Writes the command-length byte 2, two 7-bit command codes logged as Programming and Sound, a
     * 3-bit song type, then the song name.
     */
    private void writeInfo(BitArrayOutputStream baop, MonoRingtone mrt) throws IOException {
        /*
         * Write utility info
         */
        int commandLength;

        commandLength = 2;
        baop.write(2); // command-length: 2
        headOffset += 8;
        dump.append("Command-length: " + commandLength + "\n");

        baop.writeBits(0x25, 0, 6);
        headOffset += 7;
        baop.flush();
        dump.append("Programming " + "\n");

        baop.writeBits(0x1d, 0, 6);
        headOffset += 7;
        dump.append("Sound" + "\n");

        baop.writeBits(1, 0, 2); // 01
        headOffset += 3;
        dump.append("  Basic song type " + "\n"); // 01

        // songname
        int songNameLength = mrt.getSongName().length();
        byte songNameSize[];

        // An empty name writes only a zero length field.
        if (songNameLength == 0) {
            baop.writeBits(0, 0, 3);
            headOffset += 4;
            dump.append("  Song name: _blank_" + "\n");
        } else {
            baop.writeBits((songNameLength > 15) ? 15 : songNameLength, 0, 3);
            headOffset += 4;

            // Name and length are both capped at 15 characters. ISO-8859-1 gives one byte per
            // character, so the byte count equals the 4-bit length written above.
            songNameSize = mrt.getSongName().substring(0, Math.min(mrt.getSongName().length(), 15)).getBytes("ISO-8859-1");

            baop.write(songNameSize);
            headOffset += songNameSize.length * 8;

            dump.append("  Song name: " + new String(songNameSize) + "\n");
        }
    }

    /**
     * Scale instruction: a 3-bit id 2 and a 2-bit scale. Each instruction helper raises opCount so
     * the pattern limit includes globals.
     */
    private void writeScaleInstruction(BitArrayOutputStream baop, int scale) throws IOException {
        baop.writeBits(2, 0, 2);
        headOffset += 3;
        baop.writeBits(scale, 0, 1);
        headOffset += 2;
        dump.append("     Scale shift to scale: " + scale + "\n");

        opCount++;
    }

    /**
     * Tempo instruction: a 3-bit id 4 and a 5-bit tempo code. The original tempo appears only in
     * the log.
     */
    private void writeTempoInstruction(BitArrayOutputStream baop, int newTempo, double tempo) throws IOException {
        baop.writeBits(4, 0, 2);
        headOffset += 3;
        baop.writeBits(newTempo, 0, 4);
        headOffset += 5;
        dump.append("    Song tempo: " + tempo + " (" + newTempo + ")" + "\n");

        opCount++;
    }

    /**
     * Style instruction: a 3-bit id 3 and a 2-bit style.
     */
    private void writeStyleInstruction(BitArrayOutputStream baop, int style) throws IOException {
        baop.writeBits(3, 0, 2);
        headOffset += 3;
        baop.writeBits(style, 0, 1);
        headOffset += 2;
        dump.append("    Song style: " + style + "\n");

        opCount++;
    }

    /**
     * Volume instruction: a 3-bit id 5 and a 4-bit volume level.
     */
    private void writeVolumeInstruction(BitArrayOutputStream baop, int volume) throws IOException {
        baop.writeBits(5, 0, 2);
        headOffset += 3;
        baop.writeBits(volume, 0, 3); // volume
        headOffset += 4;
        dump.append("    Song volume: " + volume + "\n");

        opCount++;
    }

    /**
     * Returns a new BitArray in which binaryStr replaces lenInBits characters of the array's
     * string form, so the input array itself is not written to.
     */
    public BitArray setBits(byte[] ringingTone, int startPos, String binaryStr, int lenInBits) {
        BitArray bitArray = new BitArray(ringingTone, ringingTone.length * 8);

        // generate string
        String string = bitArray.toString();
        // Keeps the first startPos + 1 characters, inserts the new bits, then resumes lenInBits
        // characters further on. binaryStr should be lenInBits long so the total length stays the
        // same.
        String patternPointerString = string.substring(0, startPos + 1) + binaryStr
                + string.substring(startPos + lenInBits + 1);

        bitArray = new BitArray(patternPointerString);
        return bitArray;

    }

    /**
     * Returns a new array, 7 bytes longer, with the fixed header followed by the whole message.
     */
    public byte[] insertUDHDataHeader(byte[] songMessage) {
        byte[] UDH_DATA_HEADER = new byte[]{
            (byte) 0x06,   //UDH-Length
            (byte) 0x05,   //IEIdentifier
            (byte) 0x04,   //IEDataLength
            (byte) 0x15,   //DestPort - 0x1581 = Nokia Smart Ringtone
            (byte) 0x81,
            (byte) 0x00,   //SourcePort
            (byte) 0x00
        };

        byte[] ret = new byte[UDH_DATA_HEADER.length + songMessage.length];
        System.arraycopy(UDH_DATA_HEADER, 0, ret, 0, UDH_DATA_HEADER.length);
        System.arraycopy(songMessage, 0, ret, UDH_DATA_HEADER.length, songMessage.length);

        return ret;
    }
}
