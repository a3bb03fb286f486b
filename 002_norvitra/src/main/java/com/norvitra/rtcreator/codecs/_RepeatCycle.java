/*
 * Holds a repeat block's notes, loop count and per-pass volume step, and writes them back as a
 * parenthesised melody string shaped like '(notes@countV+)'. That layout matches what _IMHelper's
 * '(' branch reads: notes, then '@', then an optional 'V+' or 'V-', which counts as a per-pass
 * step because it comes after the '@'.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Note;
import com.norvitra.rtcreator.utils.NoteUtils;

import java.util.Vector;

class _RepeatCycle {
  /**
   * Loop count after which loop needs to exit
   */
  private int loopCount = 1;

  /**
   * Volume increase for each loop cycle
   */
  private int volumeIncrease;
  

  /**
   * Stored notes
   */
  private Vector notes = new Vector();

  int getLoopCount() {
    return loopCount;
  }

  void setLoopCount(int loopCount) {
    this.loopCount = loopCount;
  }

  void setVolumeIncrease(int volumeIncrease) {
    this.volumeIncrease = volumeIncrease;
  }

  int getVolumeIncrease() {
    return volumeIncrease;
  }

  void setNotes(Vector notes) {
    this.notes = notes;
  }

  Vector getNotes() {
    return notes;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("(");
    for (int i = 0; i < this.notes.size(); i++) {
      Note note = (Note) this.notes.get(i);
      // Note codes of 100 and above are control entries rather than pitches: 100 writes an octave
      // change, and 101 is a volume entry.
      if (note.getNote() >= 100) {
        switch (note.getNote()) {
          case 100:
            // scale change
            buffer.append("*" + note.getScale());
            break;
          case 101:
            // volume change
            if (note.getVolume() == 100) {
              // A volume of 100 or 101 marks a per-pass rise or fall and sets volumeIncrease
              // during toString itself, so the suffix below reflects markers found in the notes;
              // any other level is written as-is, except that -1 writes 'V7'.
              setVolumeIncrease(1);
            } else if (note.getVolume() == 101) {
              setVolumeIncrease(-1);
            } else {
              buffer.append(note.getVolume() == -1 ? "V7" : "V" + note.getVolume());
            }
            break;
        }
      } else {
        buffer.append(NoteUtils.noteToImelodyString(note));
      }
    }
    // The count is written as stored; when parsed back, '@n' with n above 0 gives n+1 passes.
    buffer.append("@" + getLoopCount());
    if (getVolumeIncrease() != 0) {
      buffer.append("V" + (getVolumeIncrease() > 0 ? "+" : "-"));
    }
    buffer.append(")");
    return buffer.toString();
  }
}
