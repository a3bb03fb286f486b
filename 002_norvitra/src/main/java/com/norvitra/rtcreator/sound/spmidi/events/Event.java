package com.norvitra.rtcreator.sound.spmidi.events;

import com.norvitra.rtcreator.events.GenericMIDIEvent;

/**
 * Base class of the MIDI events.
 * Holds the delta time of the event within its track.
 * 
 */

public abstract class Event extends GenericMIDIEvent implements Cloneable {

	private int time;

	/**
	 * Return event type
	 */
	public abstract short getID();

	public abstract Event copy() throws CloneNotSupportedException;

	public abstract void print();

	/**
	 * Encodes event data into byte array and returns it
	 */
	public abstract byte[] encode();

	/**
	 * Reads data from byte array and updates event data
	 * 
	 * @return the number of bytes used
	 */
	public abstract int read(byte[] data, int offset);

	/**
	 * @return Returns the delta time of the event.
	 */
	public int getTime() {
		return time;
	}

	/**
	 * @param time
	 *            The delta time to set.
	 */
	public void setTime(int time) {
		this.time = time;
	}

	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

}
