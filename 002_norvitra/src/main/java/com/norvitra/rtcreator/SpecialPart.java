/*
 * Base for parts made of SpecialTimeNote events kept in a Vector, with edits that work on their
 * times. The start and end times read the first and last elements, so they are right only while
 * notes stay in time order. shiftTime moves every note, and limitTime crops the notes to a window
 * and rebases their times to it. Both change notes in place, which is why clone copies each note
 * as well as the Vector.
 */
package com.norvitra.rtcreator;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public abstract class SpecialPart
{
  private Vector notes = new Vector();

  public SpecialPart(){}

  /**
   * Stores the caller's Vector itself, so later changes made through either reference are shared.
   */
  public void setNotes( Vector notes )
  {
    this.notes = notes;
  }

  public Vector getNotes(){ return notes; }

  public void append( SpecialTimeNote note ){ notes.addElement( note ); }
  public SpecialTimeNote getNote( int index ){ return (SpecialTimeNote)notes.elementAt( index ); }

  public boolean isEmpty()
  {
    return getNotes().size() == 0;
  }

  public Object clone()
  {
    SpecialPart res = null;
    try
    {
      res = (SpecialPart)super.clone();
    }
    catch( CloneNotSupportedException ex )
    {
      System.err.println("SpecialPart can't be cloned");
    }

    res.notes = (Vector)notes.clone();
    for( int i=0; i < res.notes.size(); i++ )
    {
      res.notes.setElementAt( ((SpecialTimeNote)res.notes.elementAt(i)).clone(), i );
    }

    return res;
  }

  ////////////////////////////////////////////////////
  // Time services
  ////////////////////////////////////////////////////

  public int getStartTime()
  {
    if( isEmpty() ) return 0;
    return ((SpecialTimeNote)notes.get(0)).getTime();
  }

  public int getEndTime()
  {
    if( isEmpty() )
    {
      return 0;
    }
    else
    {
      SpecialTimeNote n = (SpecialTimeNote)notes.lastElement();
      // End is the last note's time plus its duration; for example, time 400 and duration 50 give
      // 450.
      return n.getTime() + n.getDuration();
    }

  }

  /**
   *  Shifts all vibra time by the offset provided
   */
  public void shiftTime( int offset )
  {
    for( Enumeration e = notes.elements(); e.hasMoreElements(); )
    {
      SpecialTimeNote note = (SpecialTimeNote)e.nextElement();
      note.setTime( note.getTime() + offset );
    }
  }

  /**
   *  Removes all notes, which do not lie completely within [start, end],
   *  and makes the time of the remaining ones relative to start
   */
  public void limitTime( int start, int end )
  {
    for( Iterator it = notes.iterator(); it.hasNext(); )
    {
      SpecialTimeNote n = (SpecialTimeNote)it.next();
      int time = n.getTime();
      int duration = n.getDuration();
      // Example with start 100 and end 300: a note at 150 lasting 100 ends at 250, so it stays and
      // becomes time 50. A note at 250 lasting 100 ends at 350 and is removed.
      if( time < start || time+duration > end )
      {
        it.remove();
      }
      else
      {
        n.setTime( time - start );
      }
    }
  }
}
