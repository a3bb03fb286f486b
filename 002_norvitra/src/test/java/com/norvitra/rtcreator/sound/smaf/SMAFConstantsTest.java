/*
 * Checks three SMAFConstants helpers: the variable-length number codec in both directions along
 * with its byte count, the conversion between time-base codes and milliseconds in both directions,
 * and that the MA-2 voice data of the 128 programs all differ.
 */
package com.norvitra.rtcreator.sound.smaf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.norvitra.common.NumericUtils;

import junit.framework.TestCase;

public class SMAFConstantsTest extends TestCase {

	public void testSmafVarLength() throws IOException {
		// the two byte form counts from 128 on
		int[] values = {0, 127, 128, 255, 16511};
		// Each value is written, compared as hex, checked for its size both as reported by the
		// writer and by smafVarLengthBytes, and read back; values up to 127 take one byte and 128
		// to 16511 take two.
		String[] expected = {"00", "7F", "8000", "807F", "FF7F"};
		for (int i = 0; i < values.length; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int written = SMAFConstants.writeSmafVarLength(values[i], new DataOutputStream(bytes));
			assertEquals(expected[i], NumericUtils.getHexFromBytes(bytes.toByteArray()));
			assertEquals(expected[i].length() / 2, written);
			assertEquals(written, SMAFConstants.smafVarLengthBytes(values[i]));
			assertEquals(values[i], SMAFConstants.readSmafVarLength(
					new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		}
	}

	public void testTimeBase() {
		byte[] codes = {0x00, 0x01, 0x02, 0x03, 0x10, 0x11, 0x12, 0x13};
		byte[] msec = {1, 2, 4, 5, 10, 20, 40, 50};
		for (int i = 0; i < codes.length; i++) {
			assertEquals(msec[i], SMAFConstants.timeBaseToMSec(codes[i]));
			// Each pair must map both ways, so the codes and millisecond values correspond one to
			// one.
			assertEquals(codes[i], SMAFConstants.mSecToTimeBase(msec[i]));
		}
		// milliseconds without a code of their own take the nearest one
		assertEquals(0x10, SMAFConstants.mSecToTimeBase((byte) 9));
	}

	public void testEachProgramHasItsOwnVoice() {
		// SMAFPhraseTrack finds a program again by its voice
		Set voices = new HashSet();
		// A duplicate voice would shrink the set below 128, so its size proves each program's
		// 12-byte voice is distinct; the second argument stays 0.
		for (int i = 0; i < 128; i++) {
			byte[] voice = SMAFConstants.getSysExDataMa2((byte) i, (byte) 0);
			assertEquals(12, voice.length);
			voices.add(NumericUtils.getHexFromBytes(voice));
		}
		assertEquals(128, voices.size());
	}
}
