/*
 * Holds a wave event with channel, wave number and gate time, and writes it as one byte packing
 * the channel and wave number, followed by the gate time in SMAF variable-length form.
 * PCMEventFactory builds it directly from the same layout, so parse reads nothing.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.rtcreator.sound.smaf.SMAFConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WaveEvent extends SMAFEvent {

	private int channel;
	private int waveNumber;
	private int gateTime;
	
	public WaveEvent(int channel, int waveNumber, int gateTime) {
		super();
		this.channel = channel;
		this.waveNumber = waveNumber;
		this.gateTime = gateTime;
	}

	public static final byte WAVE_EVENT_STATUS = (byte) 0x90;

	public static byte getId() {
		return WAVE_EVENT_STATUS;
	}

	public int parse(DataInputStream in) throws IOException {
		// Do nothing, created directly by PCMEventFactory
		return 0;
	}

	public void convert(DataOutputStream out) throws IOException {		
		// Channel goes in the top two bits and the wave number in the low six, so they must be 0–3
		// and 0–63. The packed byte must be neither 0 nor 255, since PCMEventFactory reads those
		// as control and meta events. For example, channel 2 with wave 5 gives 133.
		out.writeByte((channel << 6) + waveNumber);
		// Written with the same SMAF variable-length form that PCMEventFactory reads back as the
		// duration.
		SMAFConstants.writeSmafVarLength(gateTime, out);
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getWaveNumber() {
		return waveNumber;
	}

	public void setWaveNumber(int waveNumber) {
		this.waveNumber = waveNumber;
	}

	public int getGateTime() {
		return gateTime;
	}

	public void setGateTime(int gateTime) {
		this.gateTime = gateTime;
	}

	public String toString() {
		return "("+getDuration()+") "+"[WaveEvent: " + "channel="
				+ channel + " waveNumber=" + waveNumber + " gateTime=" + gateTime + "]";
	}
}
