/*
 * Turns an iMelody-style melody string into a Vector of notes, carrying the running volume, octave
 * and duration from one token to the next. getNotes removes spaces and line breaks, then walks the
 * string with an index. It matches keyword commands, volume and octave changes, plain, sharp and
 * flat notes, dot markers and repeat blocks, and getDuration supplies each note's length digit. A
 * parenthesised block is parsed by a fresh helper seeded with the current volume and octave. Its
 * '@' count and 'V+'/'V-' step are read back through the getters, so the block's notes can be
 * copied and the final volume and octave carried forward.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.SpecialNote;
import com.norvitra.rtcreator.TempoNote;
import com.norvitra.rtcreator.utils.NoteUtils;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * imelody parsing helper.
 * 
 */
class _IMHelper {
  /** The current volume */
  int currentVolume = -1;
  /** The current scale */
  int currentScale = -1;
  /** The current duration */
  int currentDuration = 2;
  /** used for loops **/
  int repeatCount = -1;
  /** used for loops * */
  int volumeModifier = 0;
  
  /**
   * Constructor
   * 
   */
  public _IMHelper(int currentVolume, int currentScale) {
    // Seeds volume and octave so that a nested block parse continues from the enclosing parser's
    // state rather than from defaults, while the remembered duration still starts at 2.
    this.currentVolume = currentVolume;
    this.currentScale = currentScale;
  }
  
  /**
   * Get notes form the given string
   * 
   * @param part String to parse
   * @param tempo Tempo to be used
   * @param style Style to be used
   * @return Vector of notes
   */
  Vector getNotes(String part, int tempo, int style) {
	    //remove any spaces and line breaks
	    StringTokenizer tk = new StringTokenizer(part, " \n\r");
	    // Tokens are rejoined with nothing between them, so 'c 4' becomes 'c4', and every later
	    // character offset assumes a gapless string.
	    StringBuffer sb = new StringBuffer();
	    while (tk.hasMoreTokens()) {
	      sb.append(tk.nextToken());
	    }

    part = sb.toString();

    Vector returnVector = new Vector();
    int index = 0;
    // Reset on every call so that an '@' or 'V+' seen in an earlier parse by this helper does not
    // carry over; repeatCount stays -1 until an '@' appears in this part.
    repeatCount = -1;
    volumeModifier = 0;

    for (;;) {

      // A fresh note is built on each pass, but only the note-producing branches add it to the
      // result.
      TempoNote note = new TempoNote();
      note.setTempo(tempo);
      note.setStyle(style);

      // check for special substrings
      String part2 = part.substring(index);

      // 'END' stops parsing, and any text after it is ignored.
      if (part2.startsWith("END")) {
        break;
      } else if (part2.startsWith("ledon")) {
        Note trc = new SpecialNote(RingtoneConstants.NOTE_LED_ON);
        returnVector.add(trc);

        index += "ledon".length();
      } else if (part2.startsWith("ledoff")) {
        Note trc = new SpecialNote(RingtoneConstants.NOTE_LED_OFF);
        returnVector.add(trc);

        index += "ledoff".length();
      } else if (part2.startsWith("vibeon")) {
        Note trc = new SpecialNote(RingtoneConstants.NOTE_VIBE_ON);
        returnVector.add(trc);

        index += "vibeon".length();
      } else if (part2.startsWith("vibeoff")) {
        Note trc = new SpecialNote(RingtoneConstants.NOTE_VIBE_OFF);
        returnVector.add(trc);

        index += "vibeoff".length();
      } else if (part2.startsWith("backon")) {
        Note trc = new SpecialNote(RingtoneConstants.NOTE_BACK_ON);
        returnVector.add(trc);

        index += "backon".length();
      } else if (part2.startsWith("backoff")) {
        Note trc = new SpecialNote(RingtoneConstants.NOTE_BACK_OFF);
        returnVector.add(trc);

        index += "backoff".length();
      } else {
        // Reached when no keyword matches at the end of the text, where substring(index) is empty;
        // the notes collected so far are returned.
        if (index >= part.length()) {
          return returnVector;
        }
        char ch = part.charAt(index);
        switch (ch) {
        case 'V':
          /***** Volume ****/
          switch (part.charAt(index + 1)) {
          case '0':
            this.currentVolume = 0;
            break;
          case '+':
            if (this.currentVolume < 15) {
              this.currentVolume++;
            }

            if (this.repeatCount != -1) {
              this.volumeModifier = 1;
            }
            break;
          case '-':
            if (this.currentVolume > 0) {
              this.currentVolume--;
            }
            if (this.repeatCount != -1) {
              this.volumeModifier = -1;
            }
            break;
          case '1':
            // Handles two-digit volumes: 'V12' sets 12 and moves the index once here, so with the
            // +2 below three characters are skipped; 'V1' followed by anything other than 0-5 sets
            // 1.
            switch (part.charAt(index + 2)) {
            case '0':
              this.currentVolume = 10;
              index++;
              break;
            case '1':
              this.currentVolume = 11;
              index++;
              break;
            case '2':
              this.currentVolume = 12;
              index++;
              break;
            case '3':
              this.currentVolume = 13;
              index++;
              break;
            case '4':
              this.currentVolume = 14;
              index++;
              break;
            case '5':
              this.currentVolume = 15;
              index++;
              break;
            default:
              this.currentVolume = 1;
              break;
            }
            break;
          case '2':
            this.currentVolume = 2;
            break;
          case '3':
            this.currentVolume = 3;
            break;
          case '4':
            this.currentVolume = 4;
            break;
          case '5':
            this.currentVolume = 5;
            break;
          case '6':
            this.currentVolume = 6;
            break;
          case '7':
            this.currentVolume = 7;
            break;
          case '8':
            this.currentVolume = 8;
            break;
          case '9':
            this.currentVolume = 9;
            break;
          }
          index += 2;
          break;
        case '*':
          /***** Octave ****/
          this.currentScale = Integer.parseInt(part.substring(index + 1,
              index + 2));
          index += 2;
          break;
        case '&':
          /***** flats ****/
          switch (part.charAt(index + 1)) {
          case 'd':
            note.setNote(2);
            break;
          case 'e':
            note.setNote(4);
            break;
          case 'g':
            note.setNote(7);
            break;
          case 'a':
            note.setNote(9);
            break;
          case 'b':
            note.setNote(11);
            break;
          }
          // The duration digit sits two characters after '&', as in '&e3', and then the whole
          // three-character token is skipped.
          note.setDuration(getDuration(part, index, 2));
          index += 3;
          // The stored scale is the octave plus 2, so the default octave 4 gives 6.
          note.setScale(currentScale + 2);
          note.setVolume(NoteUtils.getVelocityFromVolume(this.currentVolume));
          returnVector.add(note);
          // Unless the environment keeps the parser scale, an octave set with '*' lasts for one
          // note only and then falls back to 4.
          if (Environment.isPersistentParserScale() == false) {
            this.currentScale = 4;
          }

          break;
        case '#':
          /***** sharps ****/
          switch (part.charAt(index + 1)) {
          case 'c':
            note.setNote(2);
            break;
          case 'd':
            note.setNote(4);
            break;
          case 'f':
            note.setNote(7);
            break;
          case 'g':
            note.setNote(9);
            break;
          case 'a':
            note.setNote(11);
            break;
          }

          note.setDuration(getDuration(part, index, 2));
          index += 3;
          note.setScale(currentScale + 2);
          note.setVolume(NoteUtils.getVelocityFromVolume(this.currentVolume));
          returnVector.add(note);
          if (Environment.isPersistentParserScale() == false) {
            this.currentScale = 4;
          }

          break;
        case '.':
          /***** Dotted ****/
          Note n = ((Note) returnVector.get(returnVector.size() - 1));
          n.setSpecials(1);
          index++;
          break;
        case ':':
          /***** Sharp Dotted ****/
          Note n2 = (Note) returnVector.get(returnVector.size() - 1);
          n2.setSpecials(2);
          index++;
          break;
        case ';':
          /***** Flat Dotted ****/
          Note n3 = (Note) returnVector.get(returnVector.size() - 1);
          n3.setSpecials(3);
          index++;
          break;
        case 'r':
        case 'b':
        case 'a':
        case 'g':
        case 'f':
        case 'e':
        case 'd':
        case 'c':
          /***** Normal Notes ****/

          switch (ch) {
          case 'r':
            note.setNote(0);
            break;
          case 'b':
            note.setNote(12);
            break;
          case 'a':
            note.setNote(10);
            break;
          case 'g':
            note.setNote(8);
            break;
          case 'f':
            note.setNote(6);
            break;
          case 'e':
            note.setNote(5);
            break;
          case 'd':
            note.setNote(3);
            break;
          case 'c':
            note.setNote(1);
            break;
          }

          // The duration is the digit right after the letter, so 'e8' gives 8, and the letter plus
          // its digit are skipped below.
          note.setDuration(getDuration(part, index, 1));
          note.setVolume(NoteUtils.getVelocityFromVolume(this.currentVolume));
          note.setScale(this.currentScale + 2);
          returnVector.add(note);
          // A rest always resets the octave to the default octave
          if (ch == 'r') {
            this.currentScale = 4;
          }

          // Set the octave to the default octave
          // unless the parser scale is persistent
          if (Environment.isPersistentParserScale() == false) {
            this.currentScale = 4;
          }
          index += 2;
          break;
        case '(':
          int loop_count;

          // The block ends at the first ')' after '('. Its text is parsed by a separate helper so
          // that its '@' count and volume step stay apart from this parser's own.
          String sub = part.substring(index + 1);

          int end = sub.indexOf(")");
          sub = sub.substring(0, end);

          _IMHelper h = new _IMHelper(this.currentVolume, this.currentScale);

          Vector _nl = h.getNotes(sub, tempo, style);

          loop_count = h.getRepeatCount();
          int modifier = h.getVolumeModifier();
          // Skips the '(' character, the block text and the ')' character.
          index += 2 + sub.length();

          // A count of 0 from '@0' means 16 passes.
          if (loop_count == 0) {
            loop_count = 16;
          }

          for (int z = 0; z < loop_count; z++) {
            for (Enumeration en = _nl.elements(); en.hasMoreElements();) {
              // Each pass clones the block's notes and shifts their 0..15 volume by modifier times
              // the pass number, clamped to that range. With step +1 and volume 7 over three
              // passes, the copies get 7, 8 and 9.
              Note n4 = (Note) ((Note) en.nextElement()).clone();
              int vol = NoteUtils.getVolumeFromVelocity(n4.getVolume());
              vol += modifier * z;
              if (vol < 0) {
                vol = 0;
              }
              if (vol > 15) {
                vol = 15;
              }

              n4.setVolume(NoteUtils.getVelocityFromVolume(vol));
              returnVector.add(n4);
            }

          }
          // The volume after the block moves by one pass's net change times the pass count and is
          // then clamped. For example, a block that starts at 7, ends at 8 and runs three passes
          // leaves the volume at 10.
          this.currentVolume += (h.getCurrentVolume() - this.currentVolume)
              * loop_count;
          if (this.currentVolume < 0) {
            this.currentVolume = 0;
          }
          if (this.currentVolume > 15) {
            this.currentVolume = 15;
          }
          // The octave after the block is whatever the inner parse ended with.
          this.currentScale = h.getCurrentScale();

          break;

        case '@':
          int left = 1;
          String loops = "";
          // Collects the run of digits that follows '@'.
          while (index + left < part.length()
              && Character.isDigit(part.charAt(index + left))) {
            loops = loops + part.charAt(index + left);
            left++;
          }
          // A count n above 0 is stored as n+1, so '@2' plays the block three times; 0 is kept as
          // 0, and the caller turns it into 16 passes.
          this.repeatCount = Integer.parseInt(loops) == 0 ? 0 : Integer.parseInt(loops) + 1;
          index += left;
          break;
        default:
          // skip unknown characters
          index++;
          break;
        }
        // Stops once any token has moved the index past the end of the text.
        if (index >= part.length()) {
          break;
        }
      }
    }

    return returnVector;
  }

  /**
   * Read by the enclosing parser after a nested block parse, together with the volume, octave and
   * repeat-count getters below.
   */
  public int getVolumeModifier() {
    return this.volumeModifier;
  }

  public int getCurrentVolume() {
    return this.currentVolume;
  }

  public int getCurrentScale() {
    return this.currentScale;
  }

  public int getRepeatCount() {
    return this.repeatCount;
  }

  /**
   * Parse out the duration from the melody
   * 
   * @param part
   *            Part to parse from
   * @param index
   *            Index of the current element in the part
   * @param size
   *            Offset of the duration digit from the index
   * @return Integer representing the duration
   */
  private int getDuration(String part, int index, int size) {
    int duration;
    try {
      // One digit is read at index+size when that position lies inside the string, and a digit
      // found there becomes the remembered duration. A missing or non-digit character reuses the
      // last duration, which is 2 at the start; for example, the final 'c' of 'dc' keeps the
      // previous duration.
      if (index + size + 1 <= part.length()) {
        duration = Integer.parseInt(part
            .substring(index + size, index + size + 1));
        currentDuration = duration;
      } else {
        duration = currentDuration;
      }
    } catch (NumberFormatException e) {
      duration = currentDuration;
    }

    return duration;
  }
}
