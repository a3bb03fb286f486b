package com.norvitra.rtcreator.servlet;

import com.norvitra.common.IOUtils;
import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.test.RTCServerClient;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The conversion servlet in an embedded Jetty on a free loopback port, at /rtc/convert as web.xml maps it;
 * no codec is configured and the plugins folder is empty, so only note output formats and PCM to PCM are
 * converted here.
 */
public class ConversionServletTest extends TestCase {

	static {
		System.setProperty("org.eclipse.jetty.LEVEL", "WARN");  // Jetty's log and the servlet's
	}

	private static final String TUNE = "Tune:d=4,o=5,b=120:c,e,g,8c6,8p,g,e,2c";

	private Server server;
	private String url;
	private File folder;

	protected void setUp() throws Exception {
		// createTempFile only reserves a unique name; the file is deleted and made again as a
		// folder.
		folder = File.createTempFile("rtc", "");
		folder.delete();
		folder.mkdirs();
		// Port 0 lets the system pick a free port; it is read back after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/rtc");
		ServletHolder holder = new ServletHolder(ConversionServlet.class);
		// An empty plugins folder, so no plugin formats are found.
		holder.setInitParameter("rtc.plugins.path", folder.getPath());
		holder.setInitParameter("rtc.synthesis.frequency", "8000");
		context.addServlet(holder, "/convert");
		server.setHandler(context);
		server.start();
		// The one connector made by the Server constructor; its port is known only after start.
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rtc/convert";
	}

	protected void tearDown() throws Exception {
		server.stop();
		File[] files = folder.listFiles();
		// Only files are written into the folder, so one level is enough before removing it.
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		folder.delete();
	}

	public void testConversions() throws Exception {
		// by filename, with RTCServerClient: it saves the answer after the two status bytes
		File in = new File(folder, "tune.rtttl");
		IOUtils.saveByteArrayContentsToFile(in.getPath(), TUNE.getBytes());
		File out = new File(folder, "tune.mid");
		// The port lies between the last ':' and "/rtc".
		String port = url.substring(url.lastIndexOf(':') + 1, url.indexOf("/rtc"));
		RTCServerClient.main(new String[]{in.getPath(), out.getPath(), "MIDI", "0", "127.0.0.1", port, "rtc", "convert"});
		byte[] saved = IOUtils.getFileContents(out.getPath());
		assertEquals("MThd", new String(saved, 0, 4));
		// c, e, g at 500 ms each, 8c6 and 8p at 250, g and e at 500, 2c at 1000: 4000 ms.
		assertEquals(4000, duration(saved));
		// The last four bytes are the duration, not part of the MIDI file.
		Ringtone midi = Ringtone.openRingtone("MIDI", NumericUtils.partOfArray(saved, 0, saved.length - 4));
		assertEquals("Tune", midi.getSongName());

		// by format, with options and several actions: polyphony cut to two (stripped 2), 1 s, a new name
		byte[] answer = post("format=MIDI&outformat=MIDI&options=1&actions=TP2|LT1000|SNChord&ringtone=" + base64(chord()));
		assertEquals(0, answer[0]);
		assertEquals(2, answer[1]);
		// The ringtone lies between the two status bytes and the four duration bytes.
		Ringtone chord = Ringtone.openRingtone("MIDI", NumericUtils.partOfArray(answer, 2, answer.length - 6));
		assertEquals(2, chord.getPolyphonyLevel());
		assertEquals(1000, chord.getDuration());
		assertEquals("Chord", chord.getSongName());

		// a sampled output: PCM to PCM needs no synthesiser; the duration bytes follow the cut
		answer = post("format=WAVE&outformat=WAVE&options=8-BITS&actions=LT250&ringtone=" + base64(wave()));
		assertEquals(0, answer[0]);
		// From offset 2 on is the WAVE file itself.
		assertEquals("RIFF", new String(answer, 2, 4));
		assertEquals(8, answer[2 + 34]);  // bits per sample
		// LT250 cut the 0.5 s wave to 250 ms.
		assertEquals(250, duration(answer));
	}

	public void testDurationSampleAndAlive() throws Exception {
		assertEquals("ALIVE", new String(post("isalive=1")));

		// GD: no output format needed, the answer has no ringtone bytes
		byte[] answer = post("format=RTTTL&actions=GD&ringtone=" + base64(TUNE.getBytes()));
		// Only the two status bytes and the four duration bytes.
		assertEquals(6, answer.length);
		assertEquals(4000, duration(answer));

		// nolength: no duration bytes
		byte[] full = post("format=RTTTL&outformat=MIDI&ringtone=" + base64(TUNE.getBytes()));
		answer = post("format=RTTTL&outformat=MIDI&nolength=true&ringtone=" + base64(TUNE.getBytes()));
		// nolength drops exactly the four duration bytes.
		assertEquals(full.length - 4, answer.length);

		// a SMAF with a PCM track: stripped is 10 + the number of samples, SAMPLE= sends one out
		answer = post("format=WAVE&outformat=SMAF&options=MA3&ringtone=" + base64(wave()));
		// The SMAF lies between the status bytes and the duration bytes.
		byte[] smaf = NumericUtils.partOfArray(answer, 2, answer.length - 6);
		answer = post("format=SMAF&outformat=MIDI&ringtone=" + base64(smaf));
		assertEquals(11, answer[1]);
		answer = post("format=SMAF&actions=SAMPLE=0&ringtone=" + base64(smaf));
		assertEquals(0, answer[0]);
		// This answer has no duration bytes; everything after the status is text.
		assertTrue(new String(answer, 2, answer.length - 2).startsWith("format="));
	}

	public void testErrors() throws Exception {
		String tune = "&ringtone=" + base64(TUNE.getBytes());
		// Codes: 1 no input format, 2 unknown extension, 10 AMR input and 11 MP3 output without a
		// codec, 3 no ringtone, 4 undecodable base64, 5 neither output format nor action, 6
		// unreadable ringtone, 12 sampled input to MIDI.
		assertError(1, "outformat=MIDI" + tune);
		assertError(2, "filename=tune.xyz&outformat=MIDI" + tune);
		assertError(10, "format=AMR&outformat=MIDI" + tune);
		assertError(11, "format=RTTTL&outformat=MP3" + tune);
		assertError(3, "format=RTTTL&outformat=MIDI");
		assertError(4, "format=RTTTL&outformat=MIDI&ringtone=@@@");
		assertError(5, "format=RTTTL" + tune);
		assertError(6, "format=MIDI&outformat=MIDI&ringtone=" + base64("hello".getBytes()));
		assertError(12, "format=WAVE&outformat=MIDI&ringtone=" + base64(wave()));
	}

	private void assertError(int code, String query) throws Exception {
		byte[] answer = post(query);
		// An error answer starts with 0xFF, then the code.
		assertEquals(query, (byte) 0xFF, answer[0]);
		assertEquals(query, code, answer[1]);
	}

	private byte[] post(String query) throws Exception {
		// No body: every parameter travels in the query string.
		return IOUtils.connect(url + "?" + query, null, "POST");
	}

	private static String base64(byte[] bytes) throws Exception {
		// Base64 contains '+', '/' and '=', which must be escaped in a query.
		return URLEncoder.encode(IOUtils.byteArrayToBase64(bytes), "UTF-8");
	}

	private static int duration(byte[] answer) {
		int n = answer.length;
		// Big-endian, from the last four bytes of the answer.
		return ((answer[n - 4] & 0xFF) << 24) | ((answer[n - 3] & 0xFF) << 16) | ((answer[n - 2] & 0xFF) << 8) | (answer[n - 1] & 0xFF);
	}

	/** A MIDI file of one chord of three notes on two channels, 1.5 s at 120 bpm. */
	private static byte[] chord() {
		// Format 0, one track, 0x01E0 = 480 ticks a quarter. The delta 0x8B 0x20 is 11 * 128 + 32
		// = 1440 ticks, three quarters: 1.5 s at the default 120 bpm. The track length 29 counts
		// the event bytes and must change with them.
		return new byte[]{
			'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xE0,
			'M', 'T', 'r', 'k', 0, 0, 0, 29,
			0, (byte) 0x90, 60, 100, 0, (byte) 0x90, 67, 100, 0, (byte) 0x91, 64, 100,
			(byte) 0x8B, 0x20, (byte) 0x80, 60, 0, 0, (byte) 0x80, 67, 0, 0, (byte) 0x81, 64, 0,
			0, (byte) 0xFF, 0x2F, 0};
	}

	/** A WAVE file of 0.5 s of a 440 Hz tone, 8000 Hz, mono, 16 bits. */
	private static byte[] wave() {
		int count = 4000;
		// A 44-byte header, then two bytes a sample.
		byte[] wave = new byte[44 + count * 2];
		System.arraycopy("RIFF".getBytes(), 0, wave, 0, 4);
		// RIFF size: the whole file less its first 8 bytes.
		littleEndian(wave, 4, 36 + count * 2, 4);
		System.arraycopy("WAVEfmt ".getBytes(), 0, wave, 8, 8);
		littleEndian(wave, 16, 16, 4);
		littleEndian(wave, 20, 1, 2);      // PCM
		littleEndian(wave, 22, 1, 2);      // mono
		littleEndian(wave, 24, 8000, 4);
		// Byte rate 8000 * 2; the next field is 2 bytes a frame.
		littleEndian(wave, 28, 16000, 4);
		littleEndian(wave, 32, 2, 2);
		littleEndian(wave, 34, 16, 2);
		System.arraycopy("data".getBytes(), 0, wave, 36, 4);
		littleEndian(wave, 40, count * 2, 4);
		for (int i = 0; i < count; i++) {
			// Values stay within 10000 either way, inside 16 bits; the cast truncates.
			littleEndian(wave, 44 + i * 2, (int) (10000 * Math.sin(2 * Math.PI * 440 * i / 8000)), 2);
		}
		return wave;
	}

	private static void littleEndian(byte[] bytes, int offset, int value, int length) {
		for (int i = 0; i < length; i++) {
			// Low byte first; the cast keeps the low 8 bits of each shift.
			bytes[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
