/*
 * Reads one SMAF mobile-standard event from a stream and picks its kind from the status byte: 255
 * gives a NOP or end-of-sequence meta event, 240 a sysex that parses itself, and any other byte
 * splits into a command nibble and a channel nibble. For each event it builds, the factory sets
 * bytesRead to that event's byte count. Note events share per-channel velocity state, and delta
 * times use NumericUtils' variable-length encoding.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MobileEventFactory extends EventFactory {

	/**
	 * Last velocity for each of the 16 channels the low status nibble can address, starting at 64;
	 * long notes update it and short notes reuse it.
	 */
	private int[] currentVelocity = new int[16];

	public MobileEventFactory() {
		Arrays.fill(currentVelocity, 64);
	}

	public SMAFEvent createEvent(DataInputStream in) throws IOException {

		SMAFEvent event = null;

		int status = in.readUnsignedByte();
		switch (status) {
		case 255: // meta event
			int data1 = in.readUnsignedByte();
			if (data1 == 0) {
				event = new NOPEvent();
				bytesRead = 2;
			} else if (data1 == 47) {
				in.readUnsignedByte(); // data byte
				event = new MobileEosEvent();
				bytesRead = 3;
			}
			break;
		case 240: // sysex event
			MobileSysExEvent sysex = new MobileSysExEvent();
			// One byte for the status plus whatever the sysex parse reports it consumed.
			bytesRead = 1 + sysex.parse(in);
			event = sysex;
			break;
		default:
			// For example, status 0x93 gives command 9, a long note, on channel 3.
			int shortStatus = status >> 4;
			int channel = status & 0x0F;

			switch (shortStatus) {
			case 12: // program change
				data1 = in.readUnsignedByte();
				event = new MobileProgramChangeEvent(channel, data1);
				bytesRead = 2;
				break;

			case 11: // control change
				data1 = in.readUnsignedByte();
				int controller = data1;
				int value = in.readUnsignedByte();
				event = new MobileControlChangeEvent(channel, controller, value);
				bytesRead = 3;
				break;

			case 14: // pitch bend
				int lsb = in.readUnsignedByte();
				int msb = in.readUnsignedByte();
				event = new MobilePitchBendEvent(channel, lsb, msb);
				bytesRead = 3;
				break;

			case 8: // short note, reuses the channel's last velocity
				int note = in.readUnsignedByte();
				int gateTime = NumericUtils.readVarLength(in);
				int timeBytes = NumericUtils
						.varLengthBytes(gateTime);
				event = new MobileNoteEvent(channel, note, currentVelocity[channel], gateTime);
				// Status and note bytes plus the gate time's encoded length, so a gate time taking
				// 2 bytes gives 4.
				bytesRead = 2 + timeBytes;
				break;

			case 9: // long note with velocity
				note = in.readUnsignedByte();
				int velocity = in.readUnsignedByte();
				// Stored before building the event so later short notes on this channel pick it
				// up.
				currentVelocity[channel] = velocity;
				gateTime = NumericUtils.readVarLength(in);
				timeBytes = NumericUtils.varLengthBytes(gateTime);
				event = new MobileNoteEvent(channel, note, currentVelocity[channel], gateTime);
				bytesRead = 3 + timeBytes;
				break;
			default:
				throw new RingtoneParseException(
						"Unknown mobile standard event");
			}
		}

		return event;
	}

	public int getDeltaTime(DataInputStream in) throws IOException {
		return NumericUtils.readVarLength(in);
	}

	public int getDeltaTimeLength(int deltaTime) {
		return NumericUtils.varLengthBytes(deltaTime);
	}

	public int writeDeltaTime(int deltaTime, DataOutputStream out)
			throws IOException {
		return NumericUtils.writeVarLength(deltaTime, out);
	}

	public void writeEOS(DataOutputStream out) throws IOException {
		// No EOS for mobile standard, do nothing
	}

}
