/*
 * Note whose number field holds a code rather than a pitch. Equality compares only that code, and
 * toString maps codes 100 to 105 to the labels vibeoff/vibeon, ledoff/ledon and backoff/backon,
 * with an empty string for any other value.
 */
package com.norvitra.rtcreator;

public class SpecialNote extends Note
{
  public SpecialNote(){}
  public SpecialNote( int note )
  {
    setNote( note );
  }

  public boolean equals( Object object )
  {
    if( object instanceof SpecialNote )
    {
      SpecialNote n = (SpecialNote)object;
      return n.getNote() == getNote();
    }
    else
    {
      return false;
    }
  }

  /**
   * Same test as equals, so a SpecialNote never almost-equals a note of another class.
   */
  public boolean almostEquals( Note note )
  {
    return equals( note );
  }

  public String toString()
  {
    switch( getNote() )
    {
      case 100: return "vibeoff";
      case 101: return "vibeon";

      case 102: return "ledoff";
      case 103: return "ledon";

      case 104: return "backoff";
      case 105: return "backon";
    }

    return "";
  }
}
