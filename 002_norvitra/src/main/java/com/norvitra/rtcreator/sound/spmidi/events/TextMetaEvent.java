/*
 * Serialises a text-style meta event whose type byte comes from the settable id field rather than
 * a constant, so one class covers several text kinds. The payload is the text's bytes after a
 * length prefix.
 */
package com.norvitra.rtcreator.sound.spmidi.events;

import com.norvitra.common.NumericUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Text meta event
 * 
 */

public class TextMetaEvent extends MetaEvent {

	/**
	 * getID returns this field, so it decides the type byte that encode writes after the marker.
	 */
	private short id = 0x01; // Just text by default
	private String text;

	public TextMetaEvent() {
		super();
	}

	public TextMetaEvent(short id) {
		super();
		this.id = id;
	}

	public TextMetaEvent(short id, String text) {
		super();
		this.id = id;
		this.text = text;
	}

	/**
	 * Return event type
	 */
	public short getID() {
		return id;
	}

	/**
	 * @param id
	 *            The id to set.
	 */
	public void setID(short id) {
		this.id = id;
	}

	/**
	 * @return Returns the text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text
	 *            The text to set.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public void print() {
		System.out.println("TextMetaEvent:  id: " + id + " text: " + text);
	}

	public byte[] encode() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeByte(super.getID());
			dos.writeByte(getID());
			// The length counts bytes in the platform default charset, not characters, and matches
			// the bytes written next. text must be set first, and an IOException is only printed.
			NumericUtils.writeVarLength(text.getBytes().length, dos);
			dos.write(text.getBytes());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return bos.toByteArray();
	}

	@Override
	public String toString() {
		return "[TextMetaEvent: " + " ID = " + id + " Text = " + text + "]";
	}

}
