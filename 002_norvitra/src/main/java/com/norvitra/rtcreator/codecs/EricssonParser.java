/*
 * Converts Ericsson eMelody text into an RTTTL string and hands it to RTTTLParser, so the returned
 * Ringtone comes from RTTTL parsing plus any name and composer read from the eMelody header. parse
 * optionally reads a BEGIN…END wrapper for NAME, COMPOSER and the MELODY span, using lineEnd to
 * bound header values. It then rewrites each note token as an RTTTL duration, letter, accidental
 * and octave. accepts recognises input either by the BEGIN:EMELODY marker or by every byte being a
 * note or whitespace character.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;

/**
 * Parser for Ericsson eMelody ringtones (converted through RTTTL)
 */
public class EricssonParser implements RingtoneParser {

    public Ringtone parse(byte[] source) throws RingtoneParseException {
        try {
            if (!StringUtils.isAsciiText(source))
                throw new RingtoneParseException("Invalid eMelody data specified");

            // Without a BEGIN header the whole text is treated as melody; the RTTTL prefix sets
            // default duration 4, octave 5 and tempo 200.
            String temp = new String(source);
            String emelody = "Untitled:d=4,o=5,b=200:";
            String songName = "";
            String songComposer = "";
            int i = 0;
            int n = temp.length();

            if (temp.startsWith("BEGIN")) {
                int j = temp.indexOf("NAME:");
                if (j >= 0) {
                    // The value runs from just after the label to the first CR or LF after it, so
                    // 'NAME:Tune\r\n' yields 'Tune'.
                    songName = temp.substring(j+5, lineEnd(temp, j));
                }
                j = temp.indexOf("COMPOSER:");
                if (j >= 0) {
                    songComposer = temp.substring(j+9, lineEnd(temp, j));
                }
                // Notes lie between the MELODY: and END: labels; if END: is absent n becomes -1
                // and the loop body never runs.
                i = temp.indexOf("MELODY:") + 7;
                n = temp.indexOf("END:");
            }

            for (; i<n; i++) {
                boolean octaveDown = false;
                boolean octaveUp = false;
                boolean semitoneUp = false;
                boolean bemolle = false;

                // Prefixes are read in a fixed order: one '+' sets octaveDown and a second sets
                // octaveUp, then '#', then '(b)'; these later become octave suffix 6 or 7.
                if (temp.charAt(i) == '+') { octaveDown = true; i++; }
                if (temp.charAt(i) == '+') { octaveUp = true; i++; }
                if (temp.charAt(i) == '#') { semitoneUp = true; i++; }
                if (temp.substring(i).startsWith("(b)")) { bemolle = true; i+=3; }

                // Case and a trailing dot pick the duration: lowercase gives 8, or 4 when dotted,
                // and uppercase gives 2, or 1 when dotted, so 'e.' becomes '4e'; 'b' is written as
                // 'h', and case is kept until after the accidentals.
                switch (temp.charAt(i)) {
                    case 'a': case 'c': case 'd': case 'e': case 'f': case 'g':
                        if (i+1 < temp.length() && temp.charAt(i+1) == '.')
                            emelody += "4" + temp.charAt(i);
                        else
                            emelody += "8" + temp.charAt(i);
                        break;
                    case 'b':
                        if (i+1 < temp.length() && temp.charAt(i+1) == '.')
                            emelody += "4h";
                        else
                            emelody += "8h";
                        break;
                    case 'A': case 'C': case 'D': case 'E': case 'F': case 'G':
                        if (i+1 < temp.length() && temp.charAt(i+1) == '.')
                            emelody += "1" + temp.charAt(i);
                        else
                            emelody += "2" + temp.charAt(i);
                        break;
                    case 'B':
                        if (i+1 < temp.length() && temp.charAt(i+1) == '.')
                            emelody += "1H";
                        else
                            emelody += "2H";
                        break;
                    case 'p':
                        if (i+1 < temp.length() && temp.charAt(i+1) == '.')
                            emelody += "4p";
                        else
                            emelody += "8p";
                        break;
                    case 'P':
                        emelody += "2p";
                        break;
                    // Any other character, such as whitespace, emits nothing, and the loop's i++
                    // moves past it.
                    default:
                        continue;
                }

                // A flat moves the just-written letter one step down and adds '#' unless the
                // result is e or h: '(b)a' gives 'g#', '(b)c' gives 'h' and '(b)f' gives 'e'.
                if (bemolle) {
                    char c;
                    c = emelody.charAt(emelody.length()-1);
                    if (c == 'a') c = 'g';
                    else if (c == 'A') c = 'G';
                    else if (c == 'h') c = 'a';
                    else if (c == 'H') c = 'A';
                    else if (c == 'c') c = 'h';
                    else if (c == 'C') c = 'H';
                    else c = (char)(c-1);
                    emelody = emelody.substring(0, emelody.length()-1) + c;
                    if (c != 'h' && c != 'H' && c != 'e' && c != 'E')
                        emelody += '#';
                }

                // A sharp on e or h moves to the next letter instead, so '#e' gives 'f' and '#b'
                // gives 'c'; other letters get '#'.
                if (semitoneUp) {
                    char c;
                    c = emelody.charAt(emelody.length()-1);
                    if (c == 'h' || c == 'H' || c == 'e' || c == 'E') {
                        if (c == 'h') c = 'c';
                        else if (c == 'H') c = 'C';
                        else if (c == 'e') c = 'f';
                        else c = 'F';
                        emelody = emelody.substring(0, emelody.length()-1) + c;
                    } else {
                        emelody += '#';
                    }
                }

                if (octaveUp)
                    emelody += "7";
                else if (octaveDown)
                    emelody += "6";

                // The dot was already used for the duration, so it is stepped over.
                if (i+1 < temp.length() && temp.charAt(i+1) == '.') i++;

                emelody += ",";
            }

            // Lowercasing waits until now because the accidental logic tells upper from lower
            // letters; e.g. '+(b)B' builds '2A#6' and ends as '2a#6'.
            emelody = emelody.toLowerCase();
            if (emelody.lastIndexOf(",") == emelody.length()-1)
                emelody = emelody.substring(0, emelody.length()-1);

            RTTTLParser rtttlParser = new RTTTLParser();
            Ringtone ringtone = rtttlParser.parse(emelody.getBytes());
            if (!songName.equals("")) ringtone.setSongName(songName);
            if (!songComposer.equals("")) ringtone.setSongComposer(songComposer);
            return ringtone;

        } catch (Exception e) {
            // Any runtime failure, such as charAt past the end when a prefix is the last
            // character, is rethrown as RingtoneParseException with only its message.
            throw new RingtoneParseException(e.getMessage());
        }
    }

    // end of the line starting at 'from', accepting LF, CR or no line break at all
    private static int lineEnd(String text, int from) {
        int lf = text.indexOf("\n", from);
        int cr = text.indexOf("\r", from);
        if (lf < 0) return cr < 0 ? text.length() : cr;
        return cr < 0 ? lf : Math.min(lf, cr);
    }

    public boolean accepts(byte[] source) {
        // The ASCII check is applied only above 2000 bytes; shorter input goes straight to the
        // tests below.
        if (source.length > 2000 && !StringUtils.isAsciiText(source)) return false;
        String temp = new String(source).toUpperCase();
        // The marker test ignores case because the text was uppercased; otherwise every byte must
        // be an allowed character, so an empty array is accepted.
        if (temp.indexOf("BEGIN:EMELODY") != -1) return true;
        for (int i=0; i<source.length; i++) {
            char ch = (char)source[i];
            if (ch != 'A' && ch != 'B' && ch != 'C' && ch != 'D' && ch != 'E' && ch != 'F' && ch != 'G' &&
                ch != 'P' && ch != 'a' && ch != 'b' && ch != 'c' && ch != 'd' && ch != 'e' && ch != 'f' &&
                ch != 'g' && ch != 'p' && ch != '.' && ch != '+' && ch != '#' && ch != '(' && ch != ')' &&
                ch != 'H' && ch != 'h' && ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t')
                return false;
        }
        return true;
    }

    public String getFormatInfo(byte[] source) {
        return "EMELODY";
    }
}
