/*
 * Parses RTTTL text into a MonoRingtone made of TempoNote entries. The header settings b=, o=, d=,
 * s= and l= are found by substring search, with defaults of 63 bpm, octave 6, duration index 2 and
 * style 0. Each comma-separated note token is consumed in a fixed order: dot marker, duration
 * prefix, tie marker, pitch letter, and then any remaining digits as the octave. Tokens starting
 * with s, o or l change running state or are skipped instead of adding a note. An l= value repeats
 * the whole list, and any exception is rethrown as RingtoneParseException.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.NoteUtils;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * RTTTL parser
 */
public class RTTTLParser implements RingtoneParser {
    public RTTTLParser() {
    }

    /**
     * Parse byte array into mono ringtone
     */
    public Ringtone parse(byte[] data) throws RingtoneParseException
    {
        try {
            if (!StringUtils.isAsciiText(data)) {
                throw new RingtoneParseException("Invalid RTTTL data specified");
            }

            String newSrc = new String(data);
            MonoRingtone result = new MonoRingtone();
            StringTokenizer buffer = new StringTokenizer(newSrc, ":");

            /* Default octave, tempo and duration */
            int format = 6;
            // _buffer holds the running tempo and format holds the running octave given to notes
            // without an explicit one; inline tokens can change both.
            int _buffer = 63;
            byte _duration = 2;
            /* Song style: 0 - N, 1 - C, 2 - S */
            int style = 0;

            int tokenCount = buffer.countTokens();
            if (tokenCount != 3 && !newSrc.startsWith(":")) {
                throw new RingtoneParseException("Illegal format of RTTTL ringtone: tokens number is not 3");
            }
            result.setSongName((tokenCount == 2) ? "" : buffer.nextToken().trim());

            if (result.getSongName().equals("")) {
                result.setSongName("Untitled");
            }

            String format_buffer = buffer.nextToken().toLowerCase().trim();
            String notes_buffer = buffer.nextToken().toLowerCase().trim();

            // The first "b=" anywhere in the settings is taken, and its value runs to the next
            // comma. For example, "d=4,o=5,b=112" gives 112. A non-numeric value throws and is
            // reported through the catch block.
            if (format_buffer.indexOf("b=") >= 0) {
                String _tmp = format_buffer.substring(format_buffer.indexOf("b="));
                if (_tmp.indexOf(",") != -1) {
                    _tmp = _tmp.substring(0, _tmp.indexOf(","));
                }
                result.setBpm(Integer.parseInt(_tmp.substring(2)));
            } else {
                result.setBpm(63);
            }

            _buffer = result.getBpm();

            if (format_buffer.indexOf("o=") >= 0) {
                String _tmp = format_buffer.substring(format_buffer.indexOf("o="));
                if (_tmp.indexOf(",") != -1) {
                    _tmp = _tmp.substring(0, _tmp.indexOf(","));
                }
                result.setScale(Integer.parseInt(_tmp.substring(2)));
            } else {
                result.setScale(6);
            }

            format = result.getScale();

            if (format_buffer.indexOf("d=") >= 0) {
                String _tmp = format_buffer.substring(format_buffer.indexOf("d="));
                if (_tmp.indexOf(",") != -1) {
                    _tmp = _tmp.substring(0, _tmp.indexOf(","));
                }
                // The RTTTL length in d=, such as 4 or 8, is mapped by NoteUtils.RTTTLDuration to
                // the internal duration index.
                _duration = NoteUtils.RTTTLDuration(Integer.parseInt(_tmp.substring(2)));
            } else {
                _duration = 2;
            }
            if (format_buffer.indexOf("s=") >= 0) {
                String _tmp = format_buffer.substring(format_buffer.indexOf("s="));
                if (_tmp.indexOf(",") != -1) {
                    _tmp = _tmp.substring(0, _tmp.indexOf(","));
                }
                // A style letter other than N, S or C leaves the song style as MonoRingtone
                // already had it.
                _tmp = _tmp.substring(2).toUpperCase();
                if (_tmp.equals("N")) {
                    result.setSongStyle(0);
                } else if (_tmp.equals("S")) {
                    result.setSongStyle(2);
                } else if (_tmp.equals("C")) {
                    result.setSongStyle(1);
                }
            } else {
                result.setSongStyle(0);
            }

            style = result.getSongStyle();

            int tmpLoop = 0;
            if (format_buffer.indexOf("l=") >= 0) {
                String _tmp = format_buffer.substring(format_buffer.indexOf("l="));
                if (_tmp.indexOf(",") != -1) {
                    _tmp = _tmp.substring(0, _tmp.indexOf(","));
                }
                tmpLoop = Integer.parseInt(_tmp.substring(2));
            }

            // The note list is split on commas; empty tokens, such as the one between ",,", are
            // skipped by StringTokenizer.
            buffer = new StringTokenizer(notes_buffer, ",");
            tokenCount = buffer.countTokens();
            format_buffer = "";
            boolean _sharp = false;

            for (int i = 0; i < tokenCount; i++) {
                _sharp = false;
                TempoNote curNote = new TempoNote();
                curNote.setDuration(_duration);
                format_buffer = buffer.nextToken().trim().toLowerCase();

                /* Check verbal note duration */
                if (format_buffer.indexOf(".") >= 0) {
                    curNote.setSpecials(1);
                }
                // The two-digit prefixes are checked before "1" and "2" so that "16" and "32" are
                // not read as 1 or 2. The mapping is 1→0, 2→1, 4→2, 8→3, 16→4 and 32→5.
                if (format_buffer.startsWith("32")) {
                    curNote.setDuration(5);
                    format_buffer = format_buffer.substring(2);
                } else if (format_buffer.startsWith("16")) {
                    curNote.setDuration(4);
                    format_buffer = format_buffer.substring(2);
                } else if (format_buffer.startsWith("8")) {
                    curNote.setDuration(3);
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("4")) {
                    curNote.setDuration(2);
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("2")) {
                    curNote.setDuration(1);
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("1")) {
                    curNote.setDuration(0);
                    format_buffer = format_buffer.substring(1);
                } else {
                    curNote.setDuration(_duration);
                }

                /* Tied note */
                if (format_buffer.indexOf(";") >= 0 ||
                    format_buffer.indexOf("&") >= 0) {
                    int _t = curNote.getDuration();
                    _t = (_t > 0) ? _t - 1 : _t;
                    curNote.setDuration(_t);
                }

                /* Check pure note */
                if (format_buffer.startsWith("c#")) {
                    curNote.setNote(2);
                    format_buffer = format_buffer.substring(2);
                } else if (format_buffer.startsWith("c")) {
                    if (hasSharp(format_buffer)) {
                        curNote.setNote(2);
                        _sharp = true;
                    } else {
                        curNote.setNote(1);
                    }
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("d#")) {
                    curNote.setNote(4);
                    format_buffer = format_buffer.substring(2);
                } else if (format_buffer.startsWith("d")) {
                    if (hasSharp(format_buffer)) {
                        curNote.setNote(4);
                        _sharp = true;
                    } else {
                        curNote.setNote(3);
                    }
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("p#")) {
                    curNote.setNote(0);
                    format_buffer = format_buffer.substring(2);
                } else if (format_buffer.startsWith("p")) {
                    if (hasSharp(format_buffer)) {
                        _sharp = true;
                    }
                    curNote.setNote(0);
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("e")) {
                    curNote.setNote(5);
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("f#")) {
                    curNote.setNote(7);
                    format_buffer = format_buffer.substring(2);
                } else if (format_buffer.startsWith("f")) {
                    if (hasSharp(format_buffer)) {
                        curNote.setNote(7);
                        _sharp = true;
                    } else {
                        curNote.setNote(6);
                    }
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("g#")) {
                    curNote.setNote(9);
                    format_buffer = format_buffer.substring(2);
                } else if (format_buffer.startsWith("g")) {
                    if (hasSharp(format_buffer)) {
                        curNote.setNote(9);
                        _sharp = true;
                    } else {
                        curNote.setNote(8);
                    }
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("a#")) {
                    curNote.setNote(11);
                    format_buffer = format_buffer.substring(2);
                } else if (format_buffer.startsWith("a")) {
                    if (hasSharp(format_buffer)) {
                        curNote.setNote(11);
                        _sharp = true;
                    } else {
                        curNote.setNote(10);
                    }
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("h")) {
                    curNote.setNote(12);
                    format_buffer = format_buffer.substring(1);
                } else if (format_buffer.startsWith("b")) {
                    curNote.setNote(12);
                    format_buffer = format_buffer.substring(1);
				} else if (format_buffer.startsWith("s")) {
                    if (format_buffer.indexOf("s") == 0) {
                        style = 2;
                    } else if (format_buffer.indexOf("c") == 0) {
                        style = 1;
                    } else if (format_buffer.indexOf("n") == 0) {
                        style = 0;
                    }
                    continue;
                /* Check scale */
                } else if (format_buffer.startsWith("o")) {
                    format_buffer = format_buffer.substring(1);
                    if (format_buffer.startsWith("=")) {
                        format_buffer = format_buffer.substring(1);
                    }
                    format = Integer.parseInt(format_buffer);
                    format_buffer = format_buffer.substring(1);
                    continue;
                } else if (format_buffer.startsWith("b")) {
                    format_buffer = format_buffer.substring(1);
                    if (format_buffer.startsWith("=")) {
                        format_buffer = format_buffer.substring(1);
                    }
                    _buffer = Integer.parseInt(format_buffer);
                    continue;
                } else if (format_buffer.startsWith("l")) {
                    continue;
                }

                // The dot and tie markers are blanked out so that only octave digits remain for
                // parseInt.
                format_buffer = format_buffer.replace('.', ' ');
                format_buffer = format_buffer.replace(';', ' ');
                format_buffer = format_buffer.replace('&', ' ');
                format_buffer = format_buffer.trim();

                if (_sharp) {
                    format_buffer = format_buffer.replace('#', ' ').trim();
                }

                // An empty remainder takes the running octave. For example, "8g#" gives note 9,
                // duration 3 and octave format, while "8g#5" gives octave 5.
                if (format_buffer.length() == 0) {
                    if (curNote.getNote() < 100) {
                        curNote.setScale(format);
                    }
                } else {
                    curNote.setScale(Integer.parseInt(format_buffer));
                }

                if (curNote.getNote() < 100) {
                    curNote.setTempo(_buffer);
                }
                curNote.setStyle(style);
                result.getNotes().add(curNote);
            }

            // With l=2 and 3 parsed notes the list ends up with 9 entries. The same Note objects
            // are added again rather than copied, so a change to one repeat affects all of them.
            if (tmpLoop > 0) {
                Vector tmpVec = new Vector();
                for (int o = 0; o < tmpLoop + 1; o++) {
                    Iterator i = result.getNotes().iterator();
                    while (i.hasNext()) {
                        tmpVec.add(i.next());
                    }
                }
                result.setNotes(tmpVec);
            }
            return result;
        }
        catch (Exception e) {
            // Only the message is kept; the original exception type and stack trace are lost.
            throw new RingtoneParseException(e.getMessage());
        }
    }

    // Check whether byte array can be parsed by this parser or not
    public boolean accepts(byte[] data) {
        // The ASCII check applies only to data over 2000 bytes; shorter input goes straight to the
        // shape test.
        if ((data.length > 2000) && !StringUtils.isAsciiText(data)) {
            return false;
        }

        String newSrc = new String(data);
        byte[] newData = newSrc.trim().getBytes();
        int i = 0;
        int count1 = 0;
        int count2 = 0;
        int _pos = -1;
        char curChar = 0;
        // The trimmed text must contain exactly two ':' characters; _pos ends on the last one,
        // where the note section starts.
        for (i = 0; i < newData.length; i++) {
            curChar = (char)newData[i];
            if (curChar == ':') {
                _pos = i;
                count1++;
            }
        }

        if (count1 != 2) {
            return false;
        }

        count2 = 0;
        for (i = _pos + 1; i < newData.length; i++) {
            curChar = (char)newData[i];
            if (curChar == ',') {
                count2++;
            }
        }
        // This heuristic needs at least one comma for every six characters of the note section.
        // For example, "4c,4d,4e" has 8 characters and 2 commas, and 12 >= 8 passes, while a
        // single note with no comma fails.
        return (count2 * 6) >= (newData.length - _pos - 1);
    }

    // Return format info
    public String getFormatInfo(byte[] data) {
        // The same label is returned whatever the data.
        return "RTTTL";
    }

    public boolean hasSharp(String buffer) {
        // The '#' may appear anywhere in the remaining token, including after the octave digit.
        return buffer.indexOf("#") != -1;
    }
}
