package com.norvitra.rtcreator;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import junit.framework.TestCase;

/**
 * Converts a MIDI and an RTTTL ringtone to each sampled format, the synthesiser and the Flash converter being
 * the stand-in plugins of this module (preinstalled by class name, as RingtoneConstants does) and the outside
 * codecs those the README names, and reads each sound back.
 */
public class NoteRingtonesToSoundTest extends TestCase {

	private static final String[] FORMATS = {"WAVE", "AU", "AIFF", "MP3", "AAC", "AMR", "AMR-WB", "QCP"};

	private static final String[] CODECS = {"mp3", "aac", "amr", "amrwb", "qcp"};

	protected void setUp() {
		File base = new File(System.getProperty("basedir", "."));
		String stubs = new File(base, "../codecs").getAbsolutePath() + "/";
		System.setProperty("rtc.dls.bank.path", new File(base, "placeholder.dls").getPath());
		String[][] settings = {
				{"rtc.converter.mp3", "lame", "lame"}, {"rtc.parser.mp3", "lame", "lame"},
				{"rtc.converter.aac", "faac", stubs + "faac"}, {"rtc.parser.aac", "faad", "faad"},
				{"rtc.converter.amr", "3GPP", stubs + "amrnb-encoder"}, {"rtc.parser.amr", "3GPP", stubs + "amrnb-decoder"},
				{"rtc.converter.amrwb", "3GPP", stubs + "amrwb-encoder"}, {"rtc.parser.amrwb", "3GPP", stubs + "amrwb-decoder"},
				{"rtc.converter.qcp", "QUALCOMM", stubs + "qcp-encoder"}, {"rtc.parser.qcp", "QUALCOMM", stubs + "qcp-decoder"}};
		for (int i = 0; i < settings.length; i++) {
			System.setProperty(settings[i][0] + ".name", settings[i][1]);
			System.setProperty(settings[i][0] + ".path", settings[i][2]);
		}
	}

	protected void tearDown() {
		System.clearProperty("rtc.dls.bank.path");
		for (int i = 0; i < CODECS.length; i++) {
			System.clearProperty("rtc.converter." + CODECS[i] + ".name");
			System.clearProperty("rtc.converter." + CODECS[i] + ".path");
			System.clearProperty("rtc.parser." + CODECS[i] + ".name");
			System.clearProperty("rtc.parser." + CODECS[i] + ".path");
		}
	}

	public void testMidiToEachFormat() throws Exception {
		// four quarter notes at 120 beats a minute
		Sequence sequence = new Sequence(Sequence.PPQ, 96);
		Track track = sequence.createTrack();
		int[] pitches = {60, 64, 67, 72};
		for (int i = 0; i < pitches.length; i++) {
			ShortMessage on = new ShortMessage();
			on.setMessage(ShortMessage.NOTE_ON, 0, pitches[i], 100);
			ShortMessage off = new ShortMessage();
			off.setMessage(ShortMessage.NOTE_OFF, 0, pitches[i], 0);
			track.add(new MidiEvent(on, i * 96));
			track.add(new MidiEvent(off, i * 96 + 96));
		}
		ByteArrayOutputStream midi = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 1, midi);
		Ringtone ringtone = Ringtone.openRingtone("MIDI", midi.toByteArray());
		assertEquals(2000, ringtone.getDuration(), 10);
		checkEachFormat(ringtone);
	}

	public void testRtttlToEachFormat() {
		Ringtone ringtone = Ringtone.openRingtone("RTTTL", "Scale:d=4,o=5,b=120:c,e,g,c6".getBytes());
		assertEquals(2000, ringtone.getDuration(), 10);
		checkEachFormat(ringtone);
	}

	/**
	 * Reads each sampled format back: as long as the ringtone and, but for the QCP stand-in, tones well above
	 * silence; the Flash movie is a SWF.
	 */
	private void checkEachFormat(Ringtone ringtone) {
		for (int i = 0; i < FORMATS.length; i++) {
			PCMRingtone back = (PCMRingtone) Ringtone.openRingtone(FORMATS[i], ringtone.getRingtoneBytes(FORMATS[i]));
			assertEquals(FORMATS[i], ringtone.getDuration(), back.getDuration(), 150);
			if (!FORMATS[i].equals("QCP")) {
				int peak = 0;
				int[] samples = back.getChannel(0).getSamples();
				for (int j = 0; j < samples.length; j++) {
					peak = Math.max(peak, Math.abs(samples[j]));
				}
				assertTrue(FORMATS[i], peak > 2000);
			}
		}
		assertEquals("FWS", new String(ringtone.getRingtoneBytes("FLASH"), 0, 3));
	}
}
