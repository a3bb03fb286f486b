package com.norvitra.rtcreator;

import java.io.Serializable;

/**
 * Special note (vibration, lights or backlight switched on or off) placed at a precise time,
 * as held by the special parts of a polyphonic ringtone ({@link VibraPart}, {@link LightsPart})
 */
public class SpecialTimeNote extends SpecialNote implements Cloneable, Serializable
{
  /**
   * Key the special note is played on when a format keeps it as a note (e.g. the vibra channel of MIDI)
   */
  private static final short DEFAULT_PITCH = 60;

  private int time;
  private short pitch = DEFAULT_PITCH;

  public SpecialTimeNote(){}

  /**
   * Creates the special note (100..105, see {@link SpecialNote}) at the given time
   */
  public SpecialTimeNote( int note, int time )
  {
    super( note );
    this.time = time;
  }

  public void setTime( int time )
  {
    this.time = time;
  }

  public int getTime()
  {
    return time;
  }

  public void setPitch( short pitch )
  {
    this.pitch = pitch;
  }

  public short getPitch()
  {
    return pitch;
  }
}
