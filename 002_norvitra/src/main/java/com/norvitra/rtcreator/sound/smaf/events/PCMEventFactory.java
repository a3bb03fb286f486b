/*
 * Decodes one event of a PCM (wave) SMAF track and records its length in bytesRead. A status of 0
 * starts a control event whose next byte holds a two-bit channel and a six-bit command. 0xFF
 * starts a NOP or system exclusive event. Any other status is a wave event whose channel and wave
 * number share that byte. Delta times use the SMAFConstants variable-length helpers, and end of
 * sequence writes SMAFConstants.END_OF_SEQUENCE.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.sound.smaf.SMAFConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PCMEventFactory extends EventFactory {

	public SMAFEvent createEvent(DataInputStream in) throws IOException {

		SMAFEvent event = null;

		int status = in.readUnsignedByte();
		if (status == 0) {
			// Midi event
			int d1 = in.readUnsignedByte();
			// The top two bits give a channel of 0–3; the low six bits give the command.
			int ch = d1 >> 6;
			int s = d1 & 63;

			switch (s) {
			case PitchBendEvent.PITCH_BEND_STATUS:
				int pitch = in.readUnsignedByte();
				bytesRead = 3;
				event = new PitchBendEvent(ch, pitch);
				break;

			case VolumeEvent.VOLUME_STATUS:
				int volume = in.readUnsignedByte();
				bytesRead = 3;
				event = new VolumeEvent(ch, volume);
				break;

			case PanEvent.PAN_STATUS:
				int pan = in.readUnsignedByte();
				bytesRead = 3;
				event = new PanEvent(ch, pan);
				break;

			case 59: // expression
				int exp = in.readUnsignedByte();
				bytesRead = 3;
				event = new ExpressionEvent(ch, exp);
				break;

			default:
				// One-byte forms. The low nibble is the argument and s >> 4 picks the kind.
				// Commands 52, 55, 58 and 59 are matched above, so any other command with a high
				// part of 2 or 3 throws.
				int subs = s & 15;
				bytesRead = 2;
				
				switch (s >> 4) {
				case 0: // short expression
					// Argument 1 means 0; otherwise the value is ((subs + 2) << 3) - 1, e.g. subs
					// 2 gives 31 and subs 3 gives 39.
					if (subs == 1)
						exp = 0;
					else
						exp = ((subs + 2) << 3) - 1;
					event = new ExpressionEvent(ch, exp);
					break;
				case 1: // short pitch bend
					// For example, subs 5 gives 40, which reverses PitchBendEvent.convertShort.
					pitch = subs << 3;
					event = new PitchBendEvent(ch, pitch);
					break;
				default:
					throw new RingtoneParseException();
				}

			}

		} else if (status == 255) {
			// Very likely Meta event
			int type = in.readUnsignedByte();
			// Any meta type other than 0 or 0xF0 leaves event null.
			if (type == 0) {
				// NOP event
				bytesRead = 2;
				event = new NOPEvent();
			} else if (type == 0xF0) {
				// Sysex event
				SysExEvent sysex = new SysExEvent();
				// Counts the 0xFF and 0xF0 bytes plus what SysExEvent.parse returns, its length
				// byte and data.
				bytesRead = 2 + sysex.parse(in);
				event = sysex;
			}

		} else {
			// Wave Event
			int ch = (status & 192) >> 6;
			int wave = status & 63;
			int duration = SMAFConstants.readSmafVarLength(in);
			int var = SMAFConstants
					.smafVarLengthBytes(duration);
			bytesRead = 1 + var;
			event = new WaveEvent(ch, wave, duration);
		}

		return event;
	}

	public int getDeltaTime(DataInputStream in) throws IOException {
		return SMAFConstants.readSmafVarLength(in);
	}

	public int getDeltaTimeLength(int deltaTime) {
		return SMAFConstants.smafVarLengthBytes(deltaTime);
	}

	public int writeDeltaTime(int deltaTime, DataOutputStream out)
			throws IOException {
		return SMAFConstants.writeSmafVarLength(deltaTime, out);
	}

	public void writeEOS(DataOutputStream out) throws IOException {
		out.write(SMAFConstants.END_OF_SEQUENCE);
	}

}
