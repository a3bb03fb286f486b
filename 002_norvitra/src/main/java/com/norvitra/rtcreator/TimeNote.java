/*
 * Note with an absolute start time, a release velocity and an optional separate velocity.
 * Constructors chain down to the six-argument one, filling in time 0, duration 0 and release
 * velocity 64 where these are left out, and they pass pitch, duration and the first velocity to
 * the Note constructor. getVelocity falls back to the inherited volume while no separate velocity
 * is set. equals, almostEquals and compareTo all use time along with inherited fields, and
 * compareTo orders notes by when they end.
 */
package com.norvitra.rtcreator;

import java.io.Serializable;

/**
 * Record of the time note with precise timing
 *
 *
 */
public class TimeNote extends Note implements Comparable, Serializable, Cloneable{

	private static final int DEFAULT_PITCH = 60;
	private static final int DEFAULT_TIME = 0;
	private static final int DEFAULT_DURATION = 0;
	public static final int DEFAULT_VELOCITY = 64;

	private int time;
	private int releaseVelocity;

	/**
	 * -1 marks "not set". The no-argument constructor leaves it at -1, and getVelocity then
	 * returns getVolume().
	 */
	private int velocity = -1;

   public TimeNote(){}

	/**
	 * Creates a note of the given pitch and velocity with zero duration and time = 0
	 */
	public TimeNote( int pitch, int noteVelocity )
	{
		this( pitch, DEFAULT_DURATION, noteVelocity );
	}

	public TimeNote( int pitch, int noteDuration, int noteVelocity )
	{
		this( pitch, noteDuration, noteVelocity, DEFAULT_VELOCITY);
	}

	public TimeNote( int pitch, int dur, int vel, int release )
	{
		this( 0, pitch, dur, vel, release );
	}

	public TimeNote( int time, int pitch, int noteDuration, int noteVelocity, int releaseVelocity )
	{
		// The single velocity is passed twice, so the value given to Note and the separate
		// velocity field start out equal.
		this( time, pitch, noteDuration, noteVelocity, noteVelocity, releaseVelocity );
	}

	public TimeNote( int time, int pitch, int noteDuration, int vel, int velocity, int releaseVelocity )
  {
    super( pitch, noteDuration, vel );
    this.time = time;
    this.velocity = velocity;
    this.releaseVelocity = releaseVelocity;
  }



	public String toString()
	{
		return "[Note:" +
				" time="+time+
				" pitch="+note+
				" duration="+duration+
				" vel="+volume+
				" relVel="+releaseVelocity+
				"]";
	}

	public void print()
	{
		System.out.println( this );
	}

	////////////////////////////////////////////
	// SETTERS
	////////////////////////////////////////////

	public void setTime( int time )
	{
		this.time = time;
	}

	public int getTime()
	{
		return time;
	}

	public void setReleaseVelocity( int releaseVelocity )
	{
		this.releaseVelocity = releaseVelocity;
	}

	public int getReleaseVelocity()
	{
		return releaseVelocity;
	}

	public int getVelocity()
	{
		return velocity >= 0 ? velocity : getVolume();
	}

	public void setVelocity( int velocity )
	{
		this.velocity = velocity;
	}

	////////////////////////////////////////////
	// Comparison
	////////////////////////////////////////////

	public boolean equals( Object object )
	{
		if( object instanceof TimeNote )
		{
			TimeNote n = (TimeNote)object;
			// Neither the release velocity nor the separate velocity field takes part in equality.
			return note == n.note && time == n.time &&
					  volume == n.volume &&
					  duration == n.duration;
		}
		else
		{
			return false;
		}
	}

	public boolean almostEquals( Note note )
	{
		if( note instanceof TimeNote )
		{
			TimeNote n = (TimeNote)note;
			return this.note == n.note && time == n.time &&
					  duration == n.duration;
		}
		else
		{
			return false;
		}
	}

	public int compareTo( Object obj )
	{
		TimeNote another = (TimeNote)obj;
		// Sorted by end time first, then by start, pitch and volume. For example, a note at 0
		// lasting 100 (end 100) comes after one at 50 lasting 40 (end 90).
		if( time + duration < another.time + another.duration ) return -1;
		if( time + duration > another.time + another.duration ) return 1;
		if( time < another.time ) return -1;
		if( time > another.time ) return 1;
		if( note < another.note ) return -1;
		if( note > another.note ) return 1;
		if( volume < another.volume ) return -1;
		if( volume > another.volume ) return 1;
		return 0;
	}
}
