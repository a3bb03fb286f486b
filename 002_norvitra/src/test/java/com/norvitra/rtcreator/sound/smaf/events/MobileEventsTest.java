/*
 * Encodes SMAF mobile events to bytes and reads them back through MobileEventFactory, checking
 * both the exact bytes and the decoded fields.
 */
package com.norvitra.rtcreator.sound.smaf.events;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.norvitra.common.NumericUtils;

import junit.framework.TestCase;

public class MobileEventsTest extends TestCase {

	public void testControlChangeAndPitchBendReadBack() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		new MobileControlChangeEvent(3, 7, 100).convert(out);
		new MobilePitchBendEvent(9, 0x10, 0x50).convert(out);
		// B3 07 64 is a control change on channel 3, number 7, value 100 (0x64); E9 10 50 is a
		// pitch bend on channel 9, LSB then MSB.
		assertEquals("B30764E91050", NumericUtils.getHexFromBytes(bytes.toByteArray()));

		MobileEventFactory factory = new MobileEventFactory();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		MobileControlChangeEvent control = (MobileControlChangeEvent) factory.createEvent(in);
		// The factory reports 3 bytes consumed for the control change, the same three that were
		// written.
		assertEquals(3, factory.getBytesRead());
		assertEquals(3, control.getChannel());
		assertEquals(7, control.getNumber());
		assertEquals(100, control.getValue());
		MobilePitchBendEvent bend = (MobilePitchBendEvent) factory.createEvent(in);
		assertEquals(9, bend.getChannel());
		assertEquals(0x10, bend.getLsb());
		assertEquals(0x50, bend.getMsb());
	}

	/** A short note before any note with velocity on its channel gets the default velocity */
	public void testShortNoteBeforeAnyVelocity() throws IOException {
		MobileNoteEvent note = (MobileNoteEvent) new MobileEventFactory().createEvent(
				new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) 0x82, 60, 10})));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		note.convertLong(new DataOutputStream(bytes));
		// The long form 92 3C 40 0A keeps channel 2 and key 60 (0x3C) and inserts velocity 0x40
		// (64) as the default. It ends with the 10 (0x0A) read from the short note.
		assertEquals("923C400A", NumericUtils.getHexFromBytes(bytes.toByteArray()));
	}
}
