package com.norvitra.rtcreator;

import java.io.Serializable;

/**
 * Common part of every note of a ringtone.
 * <p/>
 * The meaning of the fields depends on the kind of the note:
 * <ul>
 * <li>{@link TempoNote} (monophonic melodies): <code>note</code> is the note inside the scale
 * (0 is a pause, 1 is C ... 12 is B), <code>scale</code> is the octave, <code>duration</code> is the
 * index of the note length (0 is a whole note, 1 a half note ...), <code>specials</code> marks the dotted
 * note (1 dotted, 2 double dotted, 3 two thirds), <code>tempo</code> is the tempo in beats per minute and
 * <code>style</code> the music style;</li>
 * <li>{@link TimeNote} (polyphonic scores): <code>note</code> is the MIDI pitch, <code>duration</code>
 * the length in ticks and <code>tempo</code> the tempo in microseconds per quarter note;</li>
 * <li>{@link SpecialNote}: <code>note</code> is the special command (100/101 vibration off/on,
 * 102/103 lights off/on, 104/105 backlight off/on).</li>
 * </ul>
 * <code>volume</code> is a MIDI velocity (0..127) in every kind of note.
 */
public abstract class Note implements Cloneable, Serializable
{
  /**
   * Volume of a note nobody has set the volume of: the middle level 7 of the 0..15 volume
   * scale of the monophonic formats, as a MIDI velocity
   */
  private static final int DEFAULT_VOLUME = 7 << 3;

  protected int note;
  protected int specials;
  protected int scale;
  protected int duration;
  protected int volume = DEFAULT_VOLUME;
  protected int style;
  protected double tempo;

  // CONSTRUCTION ///////////////////
  public Note(){}

  public Note( int note, int duration, int volume )
  {
    this.note = note;
    this.duration = duration;
    this.volume = volume;
  }

  public Note( int note,
               int specials,
               int scale,
               int duration,
               int volume,
               double tempo )
  {
    this.note = note;
    this.specials = specials;
    this.scale = scale;
    this.duration = duration;
    this.volume = volume;
    this.tempo = tempo;
  }

  /**
   * Checks whether the given note sounds the same as this one; less strict than <code>equals</code>
   */
  public abstract boolean almostEquals( Note note );

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch( CloneNotSupportedException ex )
    {
      System.err.println("Note can't be cloned");
      return null;
    }
  }

  ////////////////////////////////////////////
  // SETTERS AND GETTERS
  ////////////////////////////////////////////

  public int getNote(){ return note; }
  public void setNote( int note ){ this.note = note; }

  public int getSpecials(){ return specials; }
  public void setSpecials( int specials ){ this.specials = specials; }

  public int getScale(){ return scale; }
  public void setScale( int scale ){ this.scale = scale; }

  public int getDuration(){ return duration; }
  public void setDuration( int duration ){ this.duration = duration; }

  public int getVolume(){ return volume; }
  public void setVolume( int volume ){ this.volume = volume; }

  public int getStyle(){ return style; }
  public void setStyle( int style ){ this.style = style; }

  public double getTempo(){ return tempo; }
  public void setTempo( double tempo ){ this.tempo = tempo; }
}
