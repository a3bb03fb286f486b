package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.rtcreator.events.GenericSMAFEvent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class of the SMAF events.
 * The duration is the time (in timebase D steps) from the previous event
 * of the sequence to this one.
 */
public abstract class SMAFEvent extends GenericSMAFEvent {

	private int duration = 0;
	private int channel = 0;

	/**
	 * Writes the event (without its duration) to the stream.
	 *
	 * @param out Stream to write to.
	 * @throws IOException Throws Exception
	 */
	public abstract void convert(DataOutputStream out) throws IOException;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
}
