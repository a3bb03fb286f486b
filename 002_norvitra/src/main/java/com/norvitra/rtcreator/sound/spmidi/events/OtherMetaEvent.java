/*
 * Holds a meta event whose payload is an opaque byte array under type byte 0x7f. It writes that
 * payload after the inherited meta marker and a length prefix.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

import com.norvitra.common.NumericUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Some other midi event
 * 
 */

public class OtherMetaEvent extends MetaEvent {
	private byte[] eventData;

	/**
	 * Return event type
	 */
	public short getID() {
		return 0x7f;
	}

	public byte[] getEventData() {
		return eventData;
	}

	public void setEventData(byte[] eventData) {
		this.eventData = eventData;
	}

	public void print() {
		System.out.println("OtherMetaEvt");
	}

	/**
	 * Writes the marker from super.getID(), then the 0x7f type, then the payload length via
	 * NumericUtils.writeVarLength, then the bytes. eventData must be set first. An IOException is
	 * only printed, so whatever was written up to that point is returned.
	 */
	public byte[] encode() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeByte(super.getID());
			dos.writeByte(getID());
			NumericUtils.writeVarLength(eventData.length, dos);
			dos.write(eventData);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return bos.toByteArray();
	}

	@Override
	public String toString() {
		return "[OtherMetaEvent: " + " Data length = " + eventData.length + "]";
	}
}
