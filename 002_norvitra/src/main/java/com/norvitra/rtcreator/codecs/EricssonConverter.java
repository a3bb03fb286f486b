/*
 * Renders a ringtone as eMelody text. The input becomes a polyphonic ringtone, is given a fixed
 * tempo, and is quantized back to a monophonic ringtone with the eMelody durations. Notes are then
 * emitted one by one with octave prefixes set by the lowest scale used, stopping once the text
 * would pass 128 characters unless NO-LIMIT is set. COMPACT drops the header and footer, and HEX
 * returns the bytes as hexadecimal text.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.NoteUtils;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.util.Vector;

/**
 * EricssonConverter.
 */
public class EricssonConverter extends AbstractRingtoneConverter {
  
  public byte[] convert(Ringtone ringtone, Options options) {
    Ringtone r = null;
    if (ringtone instanceof MonoRingtone) {
      PolyRingtone prt = RingtoneUtils.getPolyRingtone(
          (MonoRingtone) ringtone);
      prt.changeTempo(300000, prt.getScore().getPpqn());
      r = RingtoneUtils.getMonoRingtone(prt,
         RingtoneConstants.DURATIONS_EMELODY, 0);
    } else if (ringtone instanceof PolyRingtone) {
      PolyRingtone prt = (PolyRingtone) ringtone.clone();
      prt.changeTempo(300000, prt.getScore().getPpqn());
      r = RingtoneUtils.getMonoRingtone(prt,
         RingtoneConstants.DURATIONS_EMELODY, 0);
    } else {
      // PCM and any other ringtone type give an empty result.
      return new byte[0];
    }
    
    MonoRingtone rt = (MonoRingtone)r;

    StringBuffer ring = new StringBuffer();
    boolean isFull = !options.checked(" COMPACT");
    String songName;
    String songComposer;
    String footer;
    final int MAXIMUM_SIZE = 128;

    TempoNote note2play = null;
    int actualScale = 0;
    String elementString;

    // Prepare the ringtone header
    if (isFull) {
      songName = rt.getSongName();
      songComposer = rt.getSongComposer();
      // A blank name or "untitled" in any case becomes "Untitled" and a blank composer becomes
      // "Unknown", before non-printable characters are replaced.
      if (songName.equalsIgnoreCase("untitled") || songName.equals("")) {
        songName = "Untitled";
      }
      if (songComposer.equals("")) {
        songComposer = "Unknown";
      }
 
      songName = StringUtils.replaceNonPrintableCharacters(songName);
      songComposer = StringUtils.replaceNonPrintableCharacters(songComposer);

      ring.append("BEGIN:EMELODY\r\n");
      // NAME and COMPOSER lines appear only with DETAILED-HEADERS, even though name and composer
      // are prepared whenever full mode is on.
      if (options.checked(" DETAILED-HEADERS")) {
        ring.append(new StringBuffer().append("NAME:").append(songName)
            .append("\r\n").toString()).append(
            new StringBuffer().append("COMPOSER:").append(songComposer)
            .append("\r\n").toString());
      }
      ring.append("VERSION:1.0\r\n").append("MELODY:");
    }
    
    footer = "\r\nEND:EMELODY\r\n";

    Vector notes2 = rt.getNotes();
    
    byte positiveNoteDifferential = 10;
    byte negativeNoteDifferential = 0;
    TempoNote note = null;
    int i;
    // positiveNoteDifferential ends as the lowest scale of any TempoNote and
    // negativeNoteDifferential as the highest, starting from 10 and 0.
    for (i = 0; i < notes2.size(); i++) {
      if (notes2.get(i) instanceof TempoNote) {
        note = (TempoNote) notes2.get(i);
        positiveNoteDifferential = (byte) Math
            .min(positiveNoteDifferential, note.getScale());
        negativeNoteDifferential = (byte) Math
            .max(negativeNoteDifferential, note.getScale());
      }
    }

    // When the lowest scale is at least 5 and the highest at most 7 (also true when there are no
    // TempoNotes), the range is pinned to 5..7, so prefixes below are relative to scale 5.
    if (positiveNoteDifferential >= 5 && negativeNoteDifferential <= 7) {
      positiveNoteDifferential = 5;
      negativeNoteDifferential = 7;
    }

    // Here we'll add the actual notes. If the ringtone is larger
    // than the permitted size, change the bytes to keep only those
    // that properly fit.
    for (i = 0; i < notes2.size(); i++) {
      if (notes2.get(i) instanceof TempoNote) {
        note2play = (TempoNote) notes2.get(i);
        
        // A two-character note name has its two characters swapped before use.
        String tempS = NoteUtils.getNoteFromByte((byte) note2play.getNote());
        if (tempS.length() == 2) {
          tempS = tempS.substring(1, 2) + tempS.substring(0, 1);
        }
        String strNote = tempS;

        // note value 0 is a rest
        if (note2play.getNote() == 0) {
          // Rest durations 0, 1 and 2 become seven, three and one "p". For notes, 0 gives upper
          // case plus ".", 1 upper case, and 2 lower case plus "". Other durations leave the name
          // unchanged.
          switch (note2play.getDuration()) {
          case 0:
            strNote = strNote + "ppppppp";
            break;
          case 1:
            strNote = strNote + "ppp";
            break;
          case 2:
            strNote = strNote + "p";
            break;
          default:
            // unknown -- do nothing
            break;
          }
        } else {
          switch (note2play.getDuration()) {
          case 0:
            strNote = strNote.toUpperCase() + ".";
            break;
          case 1:
            strNote = strNote.toUpperCase();
            break;
          case 2:
            strNote = strNote + ".";
            break;
          default:
            // unknown -- do nothing
            break;
          }
        }
        
        actualScale = note2play.getScale();

        // With lowest scale 5, a note at scale 6 gets "+" and one at scale 7 gets "++"; rests
        // never get a prefix.
        if (actualScale == positiveNoteDifferential + 1 
            && note2play.getNote() != 0) {
          strNote = new StringBuffer().append("+").append(strNote).toString();
        } else if (actualScale > positiveNoteDifferential + 1 
            && note2play.getNote() != 0) {
          strNote = new StringBuffer().append("++").append(strNote).toString();
        }
        
        // Check if it will fit
        int expectedSize = ring.length() + strNote.length();
        // The footer is counted only in full mode because compact output has none. The loop stops
        // at the first note that would overflow, so later shorter notes are never tried.
        if (isFull) {
          expectedSize += footer.length();
        }
        
        if (expectedSize > MAXIMUM_SIZE && !options.checked(" NO-LIMIT")) {
          break;
        }
        ring.append(strNote);
      }
    }

    // append the ringtone footer
    if (isFull) {
      ring.append(footer);
    }

    elementString = ring.toString();

    byte[] ringtoneBytes = elementString.getBytes();
    if (options.checked(" HEX")) {
      ringtoneBytes = NumericUtils.getHexFromBytes(ringtoneBytes).getBytes();
    }

    return ringtoneBytes;
  }
}
