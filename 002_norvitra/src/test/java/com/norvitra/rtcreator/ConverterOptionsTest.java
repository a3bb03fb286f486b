/*
 * Runs Converter.main with the tracks, channels, timelimit and sizelimit options on MIDI files
 * built in memory, then reads the info entry and reparses entries of the ZIP it writes. The
 * options live in static fields, so a value set in one run carries into the next unless it is
 * reset, which the test does between runs and in tearDown.
 */
package com.norvitra.rtcreator;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import com.norvitra.common.IOUtils;

import junit.framework.TestCase;

/**
 * The Converter options tracks, channels, timelimit and sizelimit on a polyphonic MIDI file, run as the
 * program runs them.
 */
public class ConverterOptionsTest extends TestCase {

	private File dir;

	protected void setUp() throws IOException {
		// Reserves a unique temporary name, then replaces the file with a directory of that name.
		dir = File.createTempFile("options", "");
		dir.delete();
		dir.mkdir();
	}

	protected void tearDown() {
		// the options are kept in static fields
		Converter converter = new Converter();
		converter.setSizeLimit(-1);
		converter.setTimeLimit(-1);
		converter.setTimeLimitEnd(-1);
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
		dir.delete();
	}

	/** Four seconds at 125 bpm (a tick is a millisecond): a melody, a bass and drums, three notes at once */
	private byte[] createMidi() {
		PolyRingtone ringtone = new PolyRingtone();
		Score score = ringtone.getScore();
		score.setPpqn(480);
		score.setTempo(480000);
		Part melody = new Part();
		melody.setChannel(0);
		melody.setInstrument(73);
		Part bass = new Part();
		bass.setChannel(1);
		bass.setInstrument(33);
		Part drums = new Part();
		drums.setChannel(9);
		drums.setInstrument(0);
		for (int i = 0; i < 8; i++) {
			// Melody pitches 60 to 67 start every 500 ms and last 400; the drums hit key 36 at
			// each step; the bass plays only on even steps, lasting 900. Both the last melody note
			// (3500+400) and the last bass note (3000+900) end at 3900 ms, the piece's duration.
			melody.append(new TimeNote(i * 500, 60 + i, 400, 100, 64));
			drums.append(new TimeNote(i * 500, 36, 100, 110, 64));
			if (i % 2 == 0)
				bass.append(new TimeNote(i * 500, 36 + i, 900, 80, 64));
		}
		score.append(melody);
		score.append(bass);
		score.append(drums);
		return ringtone.getRingtoneBytes("MIDI 1");
	}

	public void testTracksChannelsTimeAndSize() throws Exception {
		File in = new File(dir, "piece.mid");
		IOUtils.saveByteArrayContentsToFile(in, createMidi());
		File out = new File(dir, "out.zip");

		// tracks 2: two parts left, in every entry; timelimit 2000: the first two seconds
		new Converter().setTimeLimitEnd(-1);
		Converter.main(new String[] {"infile", in.getPath(), "outfile", out.getPath(), "tracks", "2",
				"channels", "-1", "timelimit", "2000", "sizelimit", "-1"});
		assertTrue(info(out), info(out).indexOf("Tracks: 2\r\n") >= 0);
		assertTrue(info(out), info(out).indexOf("Duration: 3900\r\n") >= 0); // the limit is for the entries
		PolyRingtone mid = (PolyRingtone) entry(out, "piece.mid");
		assertEquals(2, mid.getTracksCount());
		// Four melody notes start before 2000 ms (0, 500, 1000, 1500); the last ends at 1900,
		// which becomes the duration.
		assertEquals(1900, mid.getDuration());
		assertEquals(4, mid.getScore().getPart(0).getNotes().size());

		// channels 1: one note at a time; timelimit 1000-3000: from the third melody note on, for two seconds
		Converter.main(new String[] {"infile", in.getPath(), "outfile", out.getPath(), "tracks", "-1",
				"channels", "1", "timelimit", "1000-3000"});
		assertTrue(info(out), info(out).indexOf("Maximum polyphony: 1\r\n") >= 0);
		PolyRingtone smaf = (PolyRingtone) entry(out, "piece.mmf.2");
		assertEquals(1, smaf.getPolyphonyLevel());
		// The window keeps the melody notes at 1000, 1500, 2000 and 2500 ms; the last ends at
		// 2900, which is 1900 after the window start.
		assertEquals(1900, smaf.getDuration(), 5);
		TimeNote first = smaf.getScore().getPart(0).getNote(0);
		assertEquals(62, first.getNote());
		assertEquals(0, first.getTime());

		// sizelimit 180: each entry fits, keeping the start of the piece
		new Converter().setTimeLimit(-1);
		Converter.main(new String[] {"infile", in.getPath(), "outfile", out.getPath(), "channels", "-1",
				"sizelimit", "180"});
		assertTrue(info(out), info(out).indexOf("Tracks: 3\r\n") >= 0);
		String[] entries = {"piece.mid", "piece.mid0", "piece.mmf.3"};
		ZipFile zip = new ZipFile(out);
		try {
			for (int i = 0; i < entries.length; i++) {
				byte[] bytes = IOUtils.getStreamContents(zip.getInputStream(zip.getEntry(entries[i])));
				assertTrue(entries[i] + " " + bytes.length, bytes.length <= 180);
				PolyRingtone limited = (PolyRingtone) Ringtone.openRingtone(bytes);
				// A size-cut entry is shorter than the full 3900 ms yet still starts with pitch
				// 60, so the cut drops the end of the piece.
				assertTrue(entries[i], limited.getDuration() < 3900);
				assertEquals(entries[i], 60, limited.getScore().getPart(0).getNote(0).getNote());
			}
		} finally {
			zip.close();
		}
	}

	public void testTracksKeepEachInstrumentOnItsOwnChannel() throws Exception {
		// twelve instruments, one note each, and drums
		PolyRingtone ringtone = new PolyRingtone();
		Score score = ringtone.getScore();
		score.setPpqn(480);
		score.setTempo(480000);
		for (int i = 0; i < 12; i++) {
			Part part = new Part();
			// Channel 9 is skipped because the drums take it; programs 0, 8, ..., 88 give one from
			// each group of eight.
			part.setChannel(i < 9 ? i : i + 1);
			part.setInstrument(i * 8);
			part.append(new TimeNote(i * 100, 60 + i, 400, 100, 64));
			score.append(part);
		}
		Part drums = new Part();
		drums.setChannel(9);
		drums.setInstrument(0);
		drums.append(new TimeNote(0, 36, 100, 110, 64));
		score.append(drums);
		File in = new File(dir, "piece.mid");
		IOUtils.saveByteArrayContentsToFile(in, ringtone.getRingtoneBytes("MIDI 1"));
		File out = new File(dir, "out.zip");

		Converter.main(new String[] {"infile", in.getPath(), "outfile", out.getPath(), "tracks", "12",
				"channels", "-1"});
		PolyRingtone mid = (PolyRingtone) entry(out, "piece.mid");
		// tracks 12 keeps twelve of the thirteen parts, and no two of the kept parts may share a
		// channel.
		assertEquals(12, mid.getTracksCount());
		for (int i = 0; i < mid.getScore().getPartsCount(); i++)
			for (int j = 0; j < i; j++)
				assertTrue("parts " + j + " and " + i, mid.getScore().getPart(i).getChannel() != mid.getScore().getPart(j).getChannel());
	}

	/**
	 * Returns the text of piece.info, closing the archive even when reading fails.
	 */
	private static String info(File zipFile) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			return new String(IOUtils.getStreamContents(zip.getInputStream(zip.getEntry("piece.info"))));
		} finally {
			zip.close();
		}
	}

	/**
	 * Parses a named ZIP entry back into a ringtone, closing the archive even when parsing fails.
	 */
	private static Ringtone entry(File zipFile, String name) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			return Ringtone.openRingtone(IOUtils.getStreamContents(zip.getInputStream(zip.getEntry(name))));
		} finally {
			zip.close();
		}
	}
}
