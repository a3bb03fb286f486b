/*
 * Note variant built from pitch, specials, scale, duration, volume and tempo. Its toString spells
 * pitch and duration through NoteUtils, and its two comparisons only ever match other TempoNotes.
 */
package com.norvitra.rtcreator;

import com.norvitra.rtcreator.utils.NoteUtils;

public class TempoNote extends Note
{
  // CONSTRUCTION ///////////////////
  public TempoNote(){}

  public TempoNote( int note,
                    int specials,
                    int scale,
                    int duration,
                    int volume,
                    double tempo )
  {
    super( note, specials, scale, duration, volume, tempo );
  }

  ////////////////////////////////
  public String toString()
  {
    return "[Note:" +
           " note=" + NoteUtils.getVerbalNote( note ) + NoteUtils.getVerbalSpecials( note ) +
           " scale=" + scale +
           " duration=" + NoteUtils.getVerbalDuration( duration, false ) +
           " volume=" + volume +
           " tempo=" + tempo +
           "]";
  }

  ///////////////////////////////////////////////////////
  // Comparison
  ///////////////////////////////////////////////////////

  public boolean equals( Object object )
  {
    if( object instanceof TempoNote )
    {
      TempoNote n = (TempoNote)object;
      // Duration, pitch and specials must match. When the other note's pitch is 0, scale and
      // volume are ignored; otherwise both must match too.
      return duration == n.duration &&
             note == n.note &&
             specials == n.specials &&
             ( n.note == 0 || scale == n.scale && volume == n.volume );
    }
    else
    {
      return false;
    }
  }

  public boolean almostEquals( Note note )
  {
    if( note instanceof TempoNote )
    {
      TempoNote n = (TempoNote)note;
      // Looser than equals: specials and volume are not compared, and scale is skipped when the
      // other pitch is 0.
      return duration == note.duration &&
             this.note == n.note &&
             ( note.note == 0 || scale == n.scale );
    }
    else
    {
      return false;
    }
  }

}
