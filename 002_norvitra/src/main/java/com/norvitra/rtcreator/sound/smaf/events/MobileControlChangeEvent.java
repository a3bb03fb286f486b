/*
 * Holds one control change for a channel and writes it as three bytes: the status with the channel
 * in its low bits, the control number, then the value; the inherited duration is not written here.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.DataOutputStream;
import java.io.IOException;

public class MobileControlChangeEvent extends SMAFEvent {

	private int channel;
	private int number;
	private int value;

	public MobileControlChangeEvent(int channel, int number, int value) {
		super();
		this.channel = channel;
		this.number = number;
		this.value = value;
	}

	public void convert(DataOutputStream out) throws IOException {
		// 176 is 0xB0, so channel 2 gives 178; channels 0 - 15 keep the status byte in the control
		// change range.
		out.writeByte(176 + channel);
		out.writeByte(number);
		out.writeByte(value);
	}

	public String toString() {
		return "[ControlChange: "
				+ "channel=" + channel + " number=" + number + " value=" + value + "]";
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
