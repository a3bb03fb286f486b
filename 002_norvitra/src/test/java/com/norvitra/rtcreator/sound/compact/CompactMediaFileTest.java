/*
 * Checks the CMX and MFi converters and parsers. A melody with a flute part and a drum hit, and a
 * 1.2 s sine wave, are converted and parsed back. Notes are compared as text in milliseconds, so
 * the checks hold when a format changes the tick rate; waves are compared by signal to noise.
 * Further tests cover the CMX byte layout, the timebase lookup, the rejection of data that a
 * format does not accept, and the start times of the CMX wave packets.
 */
package com.norvitra.rtcreator.sound.compact;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.codecs.CMXConverter1;
import com.norvitra.rtcreator.codecs.CMXParser1;
import com.norvitra.rtcreator.codecs.MFIConverter;
import com.norvitra.rtcreator.codecs.MFIParser;
import com.norvitra.rtcreator.sound.cmx.CMXFile;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileTrackChunk;
import com.norvitra.rtcreator.sound.compact.events.Event;
import com.norvitra.rtcreator.sound.compact.events.WaveExtensibleInfoEvent;
import com.norvitra.rtcreator.sound.mfi.MFIFile;

import java.util.Vector;

import junit.framework.TestCase;

public class CompactMediaFileTest extends TestCase {

	/** 120 bpm, 480 ticks per quarter: a tick is 1.0416 ms */
	private PolyRingtone createMelody() {
		// Tempo 500000 microseconds per quarter is 120 bpm. At 480 ticks per quarter, the note at
		// 960 ticks starts at 1000 ms, and its 1920 ticks last 2000 ms.
		PolyRingtone ringtone = new PolyRingtone();
		Score score = ringtone.getScore();
		score.setPpqn(480);
		score.setTempo(500000);

		Part flute = new Part();
		flute.setChannel(0);
		flute.setInstrument(73);
		flute.append(new TimeNote(0, 60, 480, 100, 64));
		flute.append(new TimeNote(480, 64, 240, 80, 64));
		flute.append(new TimeNote(960, 72, 1920, 80, 64)); // longer than 255 ticks of 480
		flute.append(new TimeNote(2880, 108, 480, 80, 64)); // octave shift up
		flute.append(new TimeNote(3360, 30, 480, 80, 64)); // two octaves down
		score.append(flute);

		// describe prints channel 9 as drums rather than by instrument number.
		Part drums = new Part();
		drums.setChannel(9);
		drums.setInstrument(0);
		drums.append(new TimeNote(0, 36, 120, 126, 64));
		score.append(drums);
		return ringtone;
	}

	/** Notes as "instrument/channel: pitch@ms+ms v velocity" */
	private String describe(PolyRingtone ringtone) {
		StringBuffer result = new StringBuffer();
		Score score = ringtone.getScore();
		// Milliseconds per tick are tempo over 1000 over ticks per quarter. Rounding to whole
		// milliseconds lets parts with different tick rates give the same text.
		double msPerTick = score.getTempo() / 1000.0 / score.getPpqn();
		for (int i = 0; i < score.getPartsCount(); i++) {
			Part part = score.getPart(i);
			result.append(part.getChannel() == 9 ? "drums" : String.valueOf(part.getInstrument())).append(":");
			for (int j = 0; j < part.getNotes().size(); j++) {
				TimeNote note = part.getNote(j);
				result.append(" ").append(note.getNote()).append("@").append(Math.round(note.getTime() * msPerTick)).append("+")
						.append(Math.round(note.getDuration() * msPerTick)).append("v").append(note.getVelocity());
			}
			result.append("; ");
		}
		return result.toString();
	}

	public void testNotesSurviveCMXAndMFi() {
		// The expected text is the melody itself in milliseconds, so both round trips must keep
		// every pitch, start, length and velocity.
		String expected = "73: 60@0+500v100 64@500+250v80 72@1000+2000v80 108@3000+500v80 30@3500+500v80; drums: 36@0+125v126; ";

		byte[] cmx = new CMXConverter1().convert(createMelody(), new Options("CMX"));
		PolyRingtone fromCMX = (PolyRingtone) new CMXParser1().parse(cmx);
		assertEquals(expected, describe(fromCMX));
		// The CMX round trip also keeps the tempo of 500000 microseconds per quarter.
		assertEquals(500000, fromCMX.getScore().getTempo());

		byte[] mfi = new MFIConverter().convert(createMelody(), new Options("MFI"));
		PolyRingtone fromMFi = (PolyRingtone) new MFIParser().parse(mfi);
		assertEquals(expected, describe(fromMFi));
		// the whole note of 1920 ticks fits into the gate byte at 60 ticks per quarter
		assertEquals(60, fromMFi.getScore().getPpqn());
	}

	public void testFileStructure() {
		// The header is cmid, then a 4-byte big-endian length counting everything after those
		// first 8 bytes, then a 2-byte header length at offset 8, then the track count at offset
		// 12.
		byte[] cmx = new CMXConverter1().convert(createMelody(), new Options("CMX CMX30"));
		assertEquals("cmid", new String(cmx, 0, 4));
		int fileLength = ((cmx[4] & 0xFF) << 24) + ((cmx[5] & 0xFF) << 16) + ((cmx[6] & 0xFF) << 8) + (cmx[7] & 0xFF);
		assertEquals(cmx.length - 8, fileLength);
		int headerLength = ((cmx[8] & 0xFF) << 8) + (cmx[9] & 0xFF);
		assertEquals(1, cmx[12]); // one track for two parts
		assertEquals("CMX CMX30", new CMXParser1().getFormatInfo(cmx));

		// the track chunk follows the header; its first event is the timebase / tempo event
		int track = 10 + headerLength;
		// The track chunk starts at 10 plus the header length: the 8 bytes of tag and length, the
		// 2-byte header length field, and then the header.
		assertEquals("trac", new String(cmx, track, 4));
		int trackLength = ((cmx[track + 4] & 0xFF) << 24) + ((cmx[track + 5] & 0xFF) << 16) + ((cmx[track + 6] & 0xFF) << 8) + (cmx[track + 7] & 0xFF);
		assertEquals(cmx.length - track - 8, trackLength);
		// After a zero delta time, the first track event holds 0xC0 plus the index of timebase 60,
		// followed by 120, which matches the melody's 120 bpm. The track ends with the byte 0xDF
		// before the final byte.
		assertEquals(0x00, cmx[track + 8]);
		assertEquals((byte) 0xFF, cmx[track + 9]);
		assertEquals((byte) (0xC0 + CompactMediaFile.getTimeBaseIndex(60)), cmx[track + 10]);
		assertEquals(120, cmx[track + 11]);
		// the last event is the end of track
		assertEquals((byte) 0xDF, cmx[cmx.length - 2]);

		// timebases: exact, or the largest one below
		assertEquals(480, CompactMediaFile.getTimebase(CompactMediaFile.getTimeBaseIndex(480)));
		// 100 is not an available timebase, so the lookup gives 96. For 1, it gives 6.
		assertEquals(96, CompactMediaFile.getTimebase(CompactMediaFile.getTimeBaseIndex(100)));
		assertEquals(6, CompactMediaFile.getTimebase(CompactMediaFile.getTimeBaseIndex(1)));
	}

	public void testWavesSurviveCMXAndMFi() {
		int[] samples = new int[9600]; // 1.2 s of 440 Hz at 8000 Hz
		for (int i = 0; i < samples.length; i++)
			samples[i] = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
		// One channel at 8000 Hz and 16 bits per sample.
		PCMRingtone pcm = new PCMRingtone(new Wave(new WaveChannel(8000, 16, samples)));

		// CMX: IMA ADPCM packets of half a second, joined again into one wave
		PolyRingtone fromCMX = (PolyRingtone) new CMXParser1().parse(new CMXConverter1().convert(pcm, new Options("CMX")));
		// However many packets CMX writes, parsing gives back one sample header and one wave.
		assertEquals(1, fromCMX.getPcmScore().getSampleHeaders().size());
		assertWaveClose(samples, (Wave) fromCMX.getPcmScore().getSampleData().get(0));

		// MFi: one Yamaha ADPCM event
		PolyRingtone fromMFi = (PolyRingtone) new MFIParser().parse(new MFIConverter().convert(pcm, new Options("MFI")));
		assertEquals(1, fromMFi.getPcmScore().getSampleHeaders().size());
		assertWaveClose(samples, (Wave) fromMFi.getPcmScore().getSampleData().get(0));
		// 9600 samples at 8000 Hz give the 1200 ms duration.
		assertEquals(1200, fromMFi.getDuration());
	}

	/**
	 * Lengths may differ by fewer than 16 samples, and only the overlap is compared. A
	 * signal-to-error ratio above 100 means more than 20 dB, which the failure message prints.
	 */
	private void assertWaveClose(int[] expected, Wave wave) {
		int[] samples = wave.getChannel(0).getSamples();
		assertEquals(8000, wave.getSamplingRate());
		assertTrue(Math.abs(samples.length - expected.length) < 16);
		double error = 0;
		double signal = 0;
		for (int i = 0; i < Math.min(samples.length, expected.length); i++) {
			error += (double) (samples[i] - expected[i]) * (samples[i] - expected[i]);
			signal += (double) expected[i] * expected[i];
		}
		assertTrue("signal to noise " + 10 * Math.log10(signal / error), signal / error > 100);
	}

	public void testRejections() {
		// Cutting 3 bytes off the end leaves the track length claiming more bytes than remain.
		byte[] mfi = new MFIConverter().convert(createMelody(), new Options("MFI"));
		byte[] truncated = new byte[mfi.length - 3];
		System.arraycopy(mfi, 0, truncated, 0, truncated.length);
		// the track length says more than there is
		try {
			new MFIFile(truncated);
			fail();
		} catch (RingtoneParseException expected) {
		}

		byte[] notMFi = mfi.clone();
		// Changing the first byte alone is enough for accepts to refuse the data and for the
		// constructor to throw.
		notMFi[0] = 'c';
		assertFalse(new MFIParser().accepts(notMFi));
		try {
			new MFIFile(notMFi);
			fail();
		} catch (RingtoneParseException expected) {
		}
		// CMX refuses MFi data. Given CMX bytes and no format name, openRingtone detects the
		// format and returns a PolyRingtone.
		assertFalse(new CMXParser1().accepts(mfi));
		assertTrue(Ringtone.openRingtone(new CMXConverter1().convert(createMelody(), new Options("CMX"))) instanceof PolyRingtone);
	}

	/** 1.2 s of wave: two full IMA ADPCM packets and a shorter last one that starts where the second ends */
	public void testLastWavePacketFollowsThePacketBefore() {
		// 9600 samples give two full packets and a shorter third. Only WaveExtensibleInfoEvent
		// events mark packets, and their times are collected.
		int[] samples = new int[9600];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
		byte[] bytes = new CMXConverter1().convert(new PCMRingtone(new Wave(new WaveChannel(8000, 16, samples))), new Options("CMX"));
		Vector events = ((CompactMediaFileTrackChunk) new CMXFile(bytes).getTrackChunks().get(0)).getEvents();
		Vector times = new Vector();
		for (int i = 0; i < events.size(); i++)
			if (events.get(i) instanceof WaveExtensibleInfoEvent)
				times.add(Integer.valueOf(((Event) events.get(i)).getTime()));
		// There must be three packet events. The time check below holds only when the first packet
		// starts at 0 and the first two packets are of equal length.
		assertEquals(3, times.size());
		// packets of equal length: the third starts two packet lengths after the start
		assertEquals(2 * ((Integer) times.get(1)).intValue(), ((Integer) times.get(2)).intValue());
	}
}
