/*
 * Reads events wrapped in an "EXVO" tag and a size field and passes the rest to an inner
 * HandyEventFactory. Delta times and end of sequence also go to that factory, so this class only
 * adds the tag check and the 8-byte header.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import com.norvitra.rtcreator.RingtoneParseException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PhraseVoiceEventFactory extends EventFactory {

	static final byte[] voiceBytes = "EXVO".getBytes();

	EventFactory internalFactory = new HandyEventFactory();

	public SMAFEvent createEvent(DataInputStream in) throws IOException {

		SMAFEvent event = null;
		// Each event must start with the 4-byte tag or parsing throws RingtoneParseException.
		byte[] magic = new byte[4];
		in.read(magic, 0, 4);

		if (Arrays.equals(voiceBytes, magic)) {
			// The 4-byte size is read and ignored; the inner factory finds the event's length from
			// its own data.
			in.readInt(); // skip the size field
			event = internalFactory.createEvent(in);
			// The 8 counts the tag and the size field, and is added to what the inner factory
			// consumed.
			bytesRead = 8 + internalFactory.getBytesRead();
			return event;
		} else {
			throw new RingtoneParseException(
					"Error reading VOIC chunk");
		}

	}

	public int getDeltaTime(DataInputStream in) throws IOException {
		return internalFactory.getDeltaTime(in);
	}

	public int getDeltaTimeLength(int deltaTime) {
		return internalFactory.getDeltaTimeLength(deltaTime);
	}

	public int writeDeltaTime(int deltaTime, DataOutputStream out)
			throws IOException {
		return internalFactory.writeDeltaTime(deltaTime, out);
	}

	public void writeEOS(DataOutputStream out) throws IOException {
		internalFactory.writeEOS(out);
	}

}
