/*
 * Appends two note-on events to an SP-MIDI track and checks the converted bytes.
 */
package com.norvitra.rtcreator.sound.spmidi;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.sound.spmidi.events.NoteOnVoiceEvent;

import junit.framework.TestCase;

public class SPMIDITrackTest extends TestCase {

	public void testDeltaTimesAndRunningStatus() {
		SPMIDITrack track = new SPMIDITrack();
		track.append(0, new NoteOnVoiceEvent((short) 0, (short) 60, (short) 100));
		// The delta of 200 is written as MIDI variable length 81 48 (1 × 128 + 72), and velocity 0
		// on the same note ends it.
		track.append(200, new NoteOnVoiceEvent((short) 0, (short) 60, (short) 0));
		// the second event keeps the status byte of the first
		assertEquals("00903C64" + "81483C00", NumericUtils.getHexFromBytes(track.convert()));
	}
}
