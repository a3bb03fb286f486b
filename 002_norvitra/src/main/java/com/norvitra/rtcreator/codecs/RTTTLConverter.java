/*
 * Turns a ringtone into RTTTL text bytes of the form "name:settings:notes". A MonoRingtone is used
 * as is, a PolyRingtone is reduced with RingtoneUtils.getMonoRingtone(ringtone, 1), and any other
 * type yields an empty array. getOftRecurringNoteDurationAndScale picks the default duration and
 * octave for the header, so notes that match them can leave those fields out. getRtttlBpm snaps
 * the tempo to a fixed table. With FIND-CYCLES, a song made of identical repeats is written as one
 * cycle plus an l= count.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.NoteUtils;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.Vector;

/**
 * Ringtone -> RTTTL
 */
public class RTTTLConverter extends AbstractRingtoneConverter {
    public RTTTLConverter() {
        super();
    }

    /**
     * Convert ringtone into RTTTL
     */
    public byte[] convert(Ringtone ringtone, Options options)
    {
        MonoRingtone mono;
        if (ringtone instanceof MonoRingtone)
            mono = (MonoRingtone) ringtone;
        else if (ringtone instanceof PolyRingtone)
            mono = RingtoneUtils.getMonoRingtone((PolyRingtone)ringtone, 1);
        else
            return new byte[0];

        StringBuffer result = new StringBuffer();

        int loopCount = 2;
        boolean scaleAlways = options.checked(" SCALE-ALWAYS");
        boolean floatingScale = options.checked(" FLOATING-SCALE");

        /* Header */
        if (mono.getSongName().equals("")) {
            result.append("Untitled:");
        } else {
            // The name is cut to 16 characters and its colons become spaces, because ':' separates
            // the RTTTL sections. Non-printable characters are then replaced.
            result.append(
                    StringUtils
                            .replaceNonPrintableCharacters(
                                    mono.getSongName()
                                            .substring(0, Math.min(16, mono.getSongName().length()))
                                            .replace(':', ' ')
                            )
            ).append(":");
        }

        Vector sourceNotes;
        // With FLOATING-SCALE, both the statistics and the written notes come from the list
        // returned by getNotesBelongsToScales instead of the raw note list.
        if (floatingScale)
            sourceNotes = mono.getNotesBelongsToScales(mono.getNotes());
        else
            sourceNotes = mono.getNotes();

        // Element [0] is the internal duration index 0..5 and element [1] is the folded octave
        // 4..7; the note loop below compares each note against both.
        byte[] recurringData = getOftRecurringNoteDurationAndScale(sourceNotes);

        result.append("d=").append(NoteUtils.getVerbalDuration(recurringData[0])).append(",");

        // When the ringtone's scale is -1, the header octave is fixed at 6 instead of the computed
        // one.
        if (mono.getScale() == -1) {
            result.append("o=").append(6).append(",");
        } else {
    	    result.append("o=").append(recurringData[1]).append(",");
        }

        /* Find loop length */
        loopCount = 1;
        if (options.checked(" FIND-CYCLES")) {
            int tmp = mono.getNotes().size();
            // The loop tries repeat counts from the largest divisor of the note count down, so the
            // first match is the largest repeat count. For example, for A,B,A,B,A,B, i=6 fails at
            // j=0, 5 and 4 are not divisors, and i=3 gives cycles of 2 that all match, so
            // loopCount becomes 3.
            for (int i = tmp; i > 1; i--) {
                if ((tmp % i) != 0) continue;
                /* Checking i times */
                int notesPerCycle = tmp / i;
                int j = 0;
                for (j = 0; j < notesPerCycle; j++) {
                    Note first = (Note) mono.getNotes().elementAt(j);
                    int k = 1;
                    for (k = 1; k < i; k++) {
                        if (!mono.getNotes().elementAt(k * notesPerCycle + j).equals(first)) {
                            break;
                        }
                    }
                    if (k < i) {
                        break;
                    }
                }
                if (j < notesPerCycle) {
                    continue;
                }
                loopCount = i;
                break;
            }
            if (loopCount > 1) {
                int loopSize = loopCount - 1;
                // l= holds the number of extra repeats, which is loopCount-1. The parser plays the
                // list tmpLoop+1 times, which restores the full length.
                result.append("l=" + loopSize).append(",");
            }
        }

        if (mono.getBpm() == -1) {
            result.append("b=").append(63).append(":");
        } else {
            // A negative bpm other than -1 is made positive before it is snapped.
            result.append("b=").append(getRtttlBpm(Math.abs(mono.getBpm()))).append(":");
        }

        if (loopCount > 1) {
            Vector tmpNotes = new Vector();
            // The single cycle is cut from mono.getNotes(), the unfiltered list, which replaces
            // any FLOATING-SCALE selection made above.
            int notesPerCycle = mono.getNotes().size() / loopCount;
            for (int j = 0; j < notesPerCycle; j++) {
                tmpNotes.add(mono.getNotes().elementAt(j));
            }
            sourceNotes = tmpNotes;
        }

        int count = sourceNotes.size();
        StringBuffer notesBuffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
    	    // Only TempoNote entries are written; other entries add nothing to the text.
    	    if ((sourceNotes.get(i) instanceof TempoNote)) {
    	        Note n = (Note)sourceNotes.get(i);
    	        if (n.getNote() == 100 || n.getNote() == 101) {
    	            continue;
    	        }
    	        /* Duration */
    	        if (n.getDuration() != recurringData[0]) {
    	            notesBuffer.append(NoteUtils.getVerbalDuration((byte)n.getDuration()));
    	        }

                /* Note */
        	    String tmp = NoteUtils.getNoteFromByte((byte)n.getNote());
		        // Note code 12 is written as "h"; the parser maps both "h" and "b" to code 12.
		        if (n.getNote() == 12) {
    	            tmp = "h";
                }

        	    notesBuffer.append(tmp);

                /* Special */
        	    if (n.getSpecials() == 1) {
        	        notesBuffer.append(".");
                }

                /* Scale */
                int scale = n.getScale();
                // Octaves are folded into 4..7: values below 4 gain 4 (2 becomes 6) and values
                // above 7 lose 4 (9 becomes 5). Every value from 0 to 11 lands in 4..7.
                if (scale < 4) {
                    scale = 4 + scale;
                } else if (scale > 7) {
                    scale = scale - 4;
                }
                // The octave is written when it differs from the default or when SCALE-ALWAYS is
                // set, but never for note code 0.
                if (scale != recurringData[1] || scaleAlways) {
    	            if (n.getNote() != 0) {
        	            notesBuffer.append(scale);
        	        }
                }
        	    if (i < count - 1) {
        	        notesBuffer.append(",");
                }
    	    }
    	}
    	result.append(notesBuffer.toString()).append("\n");
        return result.toString().getBytes();
    }

    /**
     * Returns the table entry nearest to origBpm; on a tie the smaller entry wins because the test
     * is strict. For example, 130 gives 125 (distance 5, against 10 for 140). Because diff starts
     * at 63, a bpm 63 or more away from every entry, such as 1000, falls back to 63.
     */
    private int getRtttlBpm(int origBpm)
    {
        int[] rtttlBpms = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};
        int result = 63;
        int diff = 63;
        for (int i = 0; i < rtttlBpms.length; i++) {
            if (Math.abs(rtttlBpms[i] - origBpm) < diff) {
                diff = Math.abs(rtttlBpms[i] - origBpm);
                result = rtttlBpms[i];
            }
        }
        return result;
    }

    /**
     * Counts every entry in the list, including pauses and skipped codes, and returns the most
     * common duration index and folded octave. A duration outside 0..5, or a scale that folds
     * outside 4..8, such as -1, throws ArrayIndexOutOfBoundsException. An empty list returns
     * duration 0 and octave 4.
     */
    public byte[] getOftRecurringNoteDurationAndScale(Vector notes)
    {
        int[] durations = new int[6];
        int[] scales = new int[5];
        byte[] result = new byte[2];
        for (int i=0; i < notes.size(); i++) {
            Note n = (Note)notes.get(i);
            durations[n.getDuration()]++;
            int scale = n.getScale();
            if (scale < 4) {
                scale = 4 + scale;
            } else if (scale > 7) {
                scale = scale - 4;
            }
            scales[scale - 4]++;
        }
        int maxDuration = 0;
        int maxDurationVal = durations[0];
        int maxScale = 4;
        int maxScaleVal = scales[0];
        for (int i = 1; i < 6; i++) {
            int val = durations[i];
            /* Fix duration for 16-th and 32-th notes */
            if (i == 4 || i == 5) {
                val *= 2;
            }
            if (val > maxDurationVal) {
                maxDuration = i;
                if (i == 4 || i == 5) {
                    maxDurationVal = durations[i] * 2;
                } else {
                    maxDurationVal = durations[i];
                }
            }
        }
        // Equal octave counts keep the lower octave.
        for (int i = 1; i < 5; i++) {
            if (scales[i] > maxScaleVal) {
                maxScale = i + 4;
                maxScaleVal = scales[i];
            }
        }
        result[0] = (byte)maxDuration;
        result[1] = (byte)maxScale;
        return result;
    }
}
