/*
 * Pairs a TimeNote with an integer id, so notes that compare equal still get a distinct, stable
 * order. compareTo uses the note's ordering and falls back to the id difference, and equals
 * requires both the note and the id to match.
 */
package com.norvitra.rtcreator;

import java.io.Serializable;

class TimeNoteHolder implements Comparable, Serializable, Cloneable
{
	TimeNote note;
	int id;
	public TimeNoteHolder( TimeNote note, int id )
	{
	  this.note = note;
	  this.id = id;
	}

	public TimeNote getNote(){ return note; }

	public int compareTo( Object obj )
	{
		if( obj instanceof TimeNoteHolder )
		{
			TimeNoteHolder h = (TimeNoteHolder)obj;
			int res = note.compareTo( h.getNote() );
			if( res != 0 ) return res;
			return id - h.id;
		}
		else
		{
			throw new ClassCastException("TimeNoteHolder compared with the object of another kind");
		}
	}

	public boolean equals( Object obj )
	{
		if( obj instanceof TimeNoteHolder )
		{
			TimeNoteHolder h = (TimeNoteHolder)obj;
			return note.equals( h.getNote()) && id == h.id;
		}
		else
		{
			return false;
		}
	}
}
