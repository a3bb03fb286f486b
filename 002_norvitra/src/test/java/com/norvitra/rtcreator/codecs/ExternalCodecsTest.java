/*
 * Points each outside codec at a program through system properties in setUp: lame and faad by bare
 * name, and the others at scripts under ../stubs/codecs. tearDown clears those properties again.
 * Each test builds sine tones with tone, converts them with getRingtoneBytes and reads them back
 * with openRingtone under an explicit format name, then checks the channel count, sampling rate,
 * duration, peak level and bitrate. The missing-setting test calls tearDown itself so that every
 * codec is unconfigured and the error messages show.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;

import java.io.File;

import junit.framework.TestCase;

/**
 * Converts a PCM ringtone to MP3, AAC, AMR, AMR-WB and QCP with the outside codecs configured as the README
 * shows (Debian's lame and faad, the replacements in stubs/codecs) and reads each back with its parser.
 */
public class ExternalCodecsTest extends TestCase {

	/**
	 * These lower-case names form the property keys cleared in tearDown, so they must match the
	 * prefixes set in setUp.
	 */
	private static final String[] CODECS = {"mp3", "aac", "amr", "amrwb", "qcp"};

	protected void setUp() {
		// basedir is the module folder when Maven sets it, otherwise the working directory; the
		// trailing slash lets script names be appended directly.
		String stubs = new File(System.getProperty("basedir", "."), "../stubs/codecs").getAbsolutePath() + "/";
		// Each row holds a property prefix, a codec name and a program; the MP3 converter, MP3
		// parser and AAC parser are given as bare names rather than paths.
		String[][] settings = {
				{"rtc.converter.mp3", "lame", "lame"}, {"rtc.parser.mp3", "lame", "lame"},
				{"rtc.converter.aac", "faac", stubs + "faac"}, {"rtc.parser.aac", "faad", "faad"},
				{"rtc.converter.amr", "3GPP", stubs + "amrnb-encoder"}, {"rtc.parser.amr", "3GPP", stubs + "amrnb-decoder"},
				{"rtc.converter.amrwb", "3GPP", stubs + "amrwb-encoder"}, {"rtc.parser.amrwb", "3GPP", stubs + "amrwb-decoder"},
				{"rtc.converter.qcp", "QUALCOMM", stubs + "qcp-encoder"}, {"rtc.parser.qcp", "QUALCOMM", stubs + "qcp-decoder"}};
		for (int i = 0; i < settings.length; i++) {
			// Each row becomes two properties, for example rtc.converter.mp3.name=lame and
			// rtc.converter.mp3.path=lame.
			System.setProperty(settings[i][0] + ".name", settings[i][1]);
			System.setProperty(settings[i][0] + ".path", settings[i][2]);
		}
	}

	protected void tearDown() {
		// Clears four keys per codec, 20 in all, after every test.
		for (int i = 0; i < CODECS.length; i++) {
			System.clearProperty("rtc.converter." + CODECS[i] + ".name");
			System.clearProperty("rtc.converter." + CODECS[i] + ".path");
			System.clearProperty("rtc.parser." + CODECS[i] + ".name");
			System.clearProperty("rtc.parser." + CODECS[i] + ".path");
		}
	}

	public void testMp3RoundTripAtARateLameTakes() {
		PCMRingtone back = (PCMRingtone) Ringtone.openRingtone("MP3", tone(22050, 2).getRingtoneBytes("MP3"));
		assertEquals(2, back.getChannelCount());
		// A 1000 ms tone may come back up to 150 ms longer or shorter, and the bitrate is expected
		// to be 32.
		assertEquals(1000, back.getDuration(), 150);
		// The tone peaks at 16384, so a peak above 8000 shows that the signal survived and did not
		// come back silent.
		assertTrue(peak(back) > 8000);
		assertEquals(32, back.getBitrate(), 0.001);

		// 30000 Hz is no MP3 rate: lame is told to resample to the next lower one it takes
		back = (PCMRingtone) Ringtone.openRingtone("MP3", tone(30000, 2).getRingtoneBytes("MP3"));
		assertEquals(22050, back.getSamplingRate());
	}

	public void testAacRoundTrips() {
		byte[] adts = tone(22050, 2).getRingtoneBytes("AAC");
		// The top 12 bits of the first two bytes, for example 0xFF, 0xF1 gives 0xFF0 | 0xF =
		// 0xFFF.
		assertEquals(0xFFF, ((adts[0] & 0xFF) << 4) | ((adts[1] & 0xFF) >> 4));	// ADTS sync word
		byte[] mp4 = tone(22050, 2).getRingtoneBytes("AAC MPEG4_CONTAINER");
		// Bytes 4 to 7 of an MP4 file hold the type of its first box.
		assertEquals("ftyp", new String(mp4, 4, 4));
		byte[][] files = {adts, mp4};
		for (int i = 0; i < files.length; i++) {
			PCMRingtone back = (PCMRingtone) Ringtone.openRingtone("AAC", files[i]);
			assertEquals(2, back.getChannelCount());
			assertEquals(1000, back.getDuration(), 150);
			assertTrue(peak(back) > 8000);
		}
	}

	public void testAacBitrateAboveSixBitsASampleIsRefused() {
		try {
			// 64 kbit/s at 8000 Hz is 8 bits a sample, above the six-bit limit of 48 kbit/s.
			tone(8000, 1).getRingtoneBytes("AAC 64");
			fail();
		} catch (RingtoneParseException e) {
			assertTrue(e.getMessage().startsWith("Bitrate limit is exceeded"));
		}
	}

	public void testAmrAndAmrWbAreMonoAt8000And16000AndKeepTheRest() {
		// One second of tone followed by one second of silence, so 2000 ms are expected.
		PCMRingtone source = tone(22050, 2, 1);
		String[] formats = {"AMR", "AMR MR475", "AMR-WB"};
		int[] rates = {8000, 8000, 16000};
		double[] bitrates = {12.2, 4.75, 15.85};
		for (int i = 0; i < formats.length; i++) {
			byte[] bytes = source.getRingtoneBytes(formats[i]);
			// The parser is named by the first word only, so "AMR MR475" is opened as "AMR".
			PCMRingtone back = (PCMRingtone) Ringtone.openRingtone(formats[i].split(" ")[0], bytes);
			assertEquals(formats[i], 1, back.getChannelCount());
			assertEquals(formats[i], rates[i], back.getSamplingRate());
			assertEquals(formats[i], 2000, back.getDuration(), 50);	// the encoders' DTX writes the rest as SID frames
			assertTrue(formats[i], peak(back) > 4000);
			assertEquals(formats[i], bitrates[i], back.getBitrate(), 0.001);
		}
	}

	public void testQcpLastsAsLong() {
		byte[] qcp = tone(22050, 2).getRingtoneBytes("QCP FFR");
		assertTrue(new QCPParser().accepts(qcp));
		PCMRingtone back = (PCMRingtone) Ringtone.openRingtone("QCP", qcp);
		assertEquals(1, back.getChannelCount());
		assertEquals(8000, back.getSamplingRate());
		// Unlike MP3 and AAC, the duration must come back exactly.
		assertEquals(1000, back.getDuration());
	}

	public void testMissingSettingIsReported() {
		// Clearing a property that is already absent does nothing, so the second tearDown that
		// JUnit runs after this test is harmless.
		tearDown();
		String[] formats = {"MP3", "AAC", "AMR", "AMR-WB", "QCP"};
		// The expected texts must match exactly, including the capital C of the MP3 and AAC
		// messages.
		String[] messages = {"MP3 Converter", "AAC Converter", "AMR converter", "AMR-WB converter", "QCP converter"};
		for (int i = 0; i < formats.length; i++) {
			try {
				tone(8000, 1).getRingtoneBytes(formats[i]);
				fail(formats[i]);
			} catch (RingtoneConvertException e) {
				assertEquals(messages[i] + " is not configured!", e.getMessage());
			}
		}
		try {
			// Only an AMR header is given; with no parser configured, opening it is expected to
			// fail before any decoding.
			Ringtone.openRingtone("AMR", "#!AMR\n".getBytes());
			fail();
		} catch (RingtoneParseException e) {
			assertEquals("AMR parser is not configured!", e.getMessage());
		}
	}

	private static PCMRingtone tone(int rate, int channels) {
		return tone(rate, channels, 0);
	}

	/** Returns a second of a 440 Hz sine at half the full scale, 16 bits, then rest seconds of silence, in each channel. */
	private static PCMRingtone tone(int rate, int channels, int rest) {
		WaveChannel[] waves = new WaveChannel[channels];
		for (int c = 0; c < channels; c++) {
			// The array is sized for tone plus rest, but only the first rate samples are filled,
			// so the rest stays 0, which is silence.
			int[] samples = new int[rate * (1 + rest)];
			for (int i = 0; i < rate; i++) {
				// 16384 is half of the 16-bit full scale 32768; the cast truncates toward zero.
				samples[i] = (int) (16384 * Math.sin(2 * Math.PI * 440 * i / rate));
			}
			waves[c] = new WaveChannel(rate, 16, samples);
		}
		return new PCMRingtone(new Wave(waves));
	}

	private static int peak(PCMRingtone ringtone) {
		int peak = 0;
		// Only channel 0 is measured, by absolute value.
		int[] samples = ringtone.getChannel(0).getSamples();
		for (int i = 0; i < samples.length; i++) {
			peak = Math.max(peak, Math.abs(samples[i]));
		}
		return peak;
	}
}
