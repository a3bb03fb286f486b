/*
 * Holds one mobile-standard note with channel, pitch, velocity and gate time, and writes it back
 * in either the short or long note form. The factory builds it directly, so parse reads nothing.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.common.NumericUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MobileNoteEvent extends SMAFEvent {

	// Note lengths are specified by gate time

	private int channel;
	private int pitch;
	private int gateTime;
	private int velocity;

	public static final byte NOTE_ID = (byte) 0x90;

	public static byte getId() {
		return NOTE_ID;
	}

	/**
	 * Uses a default velocity of 64.
	 */
	public MobileNoteEvent(int channel, int pitch, int gateTime) {
		this(channel, pitch, 64, gateTime);
	}
	
	public MobileNoteEvent(int channel, int pitch, int velocity, int gateTime) {
		super();
		this.channel = channel;
		this.pitch = pitch;
		this.gateTime = gateTime;
		this.velocity = velocity;
	}

	public int parse(DataInputStream in) throws IOException {
		// Do nothing, created directly by the event factory
		return 0;
	}

	/**
	 * Always writes the long form, so the velocity is kept even for notes decoded from the short
	 * form.
	 */
	public void convert(DataOutputStream out) throws IOException {
		convertLong(out);
	}

	/**
	 * Status 0x80 plus channel, with no velocity byte; a reader takes the velocity from the last
	 * long note on the channel. Channel must be 0–15 or it spills into the command nibble.
	 */
	public void convertShort(DataOutputStream out) throws IOException {
		out.writeByte(128 + channel);
		out.writeByte(pitch);
		NumericUtils.writeVarLength(gateTime, out);
	}

	public void convertLong(DataOutputStream out) throws IOException {
		// Status 0x90 plus channel, e.g. channel 2 gives 0x92, followed by pitch, velocity and the
		// gate time as a variable-length number.
		out.writeByte(144 + channel);
		out.writeByte(pitch);
		out.writeByte(velocity);
		NumericUtils.writeVarLength(gateTime, out);
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getPitch() {
		return pitch;
	}

	public void setPitch(int pitch) {
		this.pitch = pitch;
	}

	public int getGateTime() {
		return gateTime;
	}

	public void setGateTime(int gateTime) {
		this.gateTime = gateTime;
	}

	public int getVelocity() {
		return velocity;
	}

	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}

	public String toString() {
		return "(" + getDuration() + ") " + "[MobileNote: "
				+ "channel=" + channel + " pitch=" + pitch + " velocity=" + velocity + " gateTime=" + gateTime + "]";
	}
}
