/*
 * FlashConverterPlugin: a STAND-IN for the Macromedia Flash converter
 * plugin, not the real thing.
 *
 * It writes a minimal uncompressed SWF movie ("FWS", version 6, 550x400,
 * 12 frames a second) that holds the PCM ringtone's sound, written from the
 * public SWF tag layout: SetBackgroundColor, then with the STREAMING-SOUND
 * option a sound stream (SoundStreamHead2 and one SoundStreamBlock with a
 * ShowFrame a frame), otherwise an event sound (DefineSound, StartSound and
 * one ShowFrame), then End. The sound is always uncompressed 16-bit PCM,
 * little-endian (SWF sound format 3), mono or stereo, at the SWF rate
 * (5512, 11025, 22050 or 44100 Hz) nearest above the ringtone's. The other
 * options of the real plugin (MP3, IMA-ADPCM, bit rate, SKIN-PATH,
 * PLAY-ON-LOAD) and its parameters are taken but change nothing.
 */
package com.norvitra.rtcreator.plugins;

import com.norvitra.common.plugin.AbstractPlugin;
import com.norvitra.common.plugin.PluginException;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Converts a PCM ringtone to a Flash movie (stand-in for the Flash converter).
 */
public class FlashConverterPlugin extends AbstractPlugin implements ConverterPlugin {

	/** Jar file the plugin is packed in; its version resource has the same name. */
	public static final String JAR_FILE_NAME = "rtcreator-plugin-FlashConverter.jar";

	private static final String[] PARAMETER_NAMES = {
		"flash.sound.compression",
		"flash.sound.type",
		"flash.bitrate",
		"flash.skin.path",
		"flash.simple.movie",
		"flash.play.on.load"
	};

	private static final String[] PARAMETER_DEFAULTS = {
		"PCM",
		"Event",
		"-1",
		"",
		"true",
		"true"
	};

	private static final int SWF_VERSION = 6;
	private static final int FRAME_RATE = 12;
	private static final int WIDTH = 550 * 20;
	private static final int HEIGHT = 400 * 20;

	// SWF tag codes
	private static final int TAG_END = 0;
	private static final int TAG_SHOW_FRAME = 1;
	private static final int TAG_SET_BACKGROUND_COLOR = 9;
	private static final int TAG_DEFINE_SOUND = 14;
	private static final int TAG_START_SOUND = 15;
	private static final int TAG_SOUND_STREAM_BLOCK = 19;
	private static final int TAG_SOUND_STREAM_HEAD2 = 45;

	/** Sound format 3: uncompressed, little-endian. */
	private static final int FORMAT_UNCOMPRESSED_LE = 3;

	/** SOUNDINFO flag: do not start the sound again while it plays. */
	private static final int SYNC_NO_MULTIPLE = 0x10;

	private static final int SOUND_ID = 1;

	/** Sample rates a SWF sound can have, in the order of their codes. */
	private static final int[] SWF_RATES = {5512, 11025, 22050, 44100};

	private Properties parameters = new Properties();

	public FlashConverterPlugin() {
		for (int i = 0; i < PARAMETER_NAMES.length; i++) {
			parameters.setProperty(PARAMETER_NAMES[i], PARAMETER_DEFAULTS[i]);
		}
	}

	/**
	 * Returns plugin description.
	 * @return plugin description
	 */
	public String getDescription() {
		return "Flash converter (stand-in)";
	}

	/**
	 * Gets plugin parameter names.
	 * @return array of property names
	 */
	public String[] getParameterNames() {
		return PARAMETER_NAMES;
	}

	/**
	 * Gets plugin parameter value.
	 * @param key parameter name
	 * @return parameter value
	 */
	public String getParameter(String key) {
		return parameters.getProperty(key);
	}

	/**
	 * Sets plugin parameter.
	 * @param key parameter name
	 * @param value parameter value
	 * @param problems resulting problems
	 * @exception PluginException if the parameter is unknown
	 */
	public void setParameter(String key, String value, Properties problems)
		throws PluginException {

		if (parameters.getProperty(key) == null) {
			problems.setProperty(key, "Unknown parameter");
			throw new PluginException("Unknown parameter " + key);
		}
		parameters.setProperty(key, value);
	}

	/**
	 * Returns jar file name of plugin.
	 * @return jar file name
	 */
	public String getJarFileName() {
		return JAR_FILE_NAME;
	}

	/**
	 * Converts a PCM ringtone to a SWF movie.
	 * @param ringtone a PCMRingtone
	 * @param options STREAMING-SOUND for a sound stream, else an event sound
	 * @return the SWF file
	 */
	public byte[] convert(Ringtone ringtone, Options options)
		throws RingtoneConvertException {

		PCMRingtone pcm = getSwfSound((PCMRingtone) ringtone);
		boolean streaming = options.checked(RingtoneConstants.OPTION_STREAMING_SOUND);

		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		writeTag(tags, TAG_SET_BACKGROUND_COLOR, new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF});

		int rate = pcm.getSamplingRate();
		int samples = pcm.getWave().getLength();
		int frames;
		if (streaming) {
			writeTag(tags, TAG_SOUND_STREAM_HEAD2, getStreamHead(pcm));
			frames = Math.max(1, (int) (((long) samples * FRAME_RATE + rate - 1) / rate));
			for (int i = 0; i < frames; i++) {
				int from = (int) ((long) i * rate / FRAME_RATE);
				int to = (int) Math.min(samples, (long) (i + 1) * rate / FRAME_RATE);
				if (from < to) {
					writeTag(tags, TAG_SOUND_STREAM_BLOCK, getSamples(pcm, from, to));
				}
				writeTag(tags, TAG_SHOW_FRAME, new byte[0]);
			}
		} else {
			ByteArrayOutputStream sound = new ByteArrayOutputStream();
			writeShort(sound, SOUND_ID);
			sound.write(getFormatByte(pcm, FORMAT_UNCOMPRESSED_LE));
			writeInt(sound, samples);
			write(sound, getSamples(pcm, 0, samples));
			writeTag(tags, TAG_DEFINE_SOUND, sound.toByteArray());

			ByteArrayOutputStream start = new ByteArrayOutputStream();
			writeShort(start, SOUND_ID);
			start.write(SYNC_NO_MULTIPLE);
			writeTag(tags, TAG_START_SOUND, start.toByteArray());

			writeTag(tags, TAG_SHOW_FRAME, new byte[0]);
			frames = 1;
		}
		writeTag(tags, TAG_END, new byte[0]);

		// header: signature, version, file length, frame size, rate, count
		ByteArrayOutputStream frameHeader = new ByteArrayOutputStream();
		write(frameHeader, getRect(0, WIDTH, 0, HEIGHT));
		writeShort(frameHeader, FRAME_RATE << 8);
		writeShort(frameHeader, frames);

		ByteArrayOutputStream swf = new ByteArrayOutputStream();
		swf.write('F');
		swf.write('W');
		swf.write('S');
		swf.write(SWF_VERSION);
		writeInt(swf, 8 + frameHeader.size() + tags.size());
		write(swf, frameHeader.toByteArray());
		write(swf, tags.toByteArray());
		return swf.toByteArray();
	}

	/**
	 * Limits <code>source</code> so that its movie in <code>targetFormat</code>
	 * (the options of convert) takes at most <code>length</code> bytes: the
	 * sound as the movie holds it, cut short where needed.
	 */
	public Ringtone limit(Ringtone source, String targetFormat, int length)
		throws IOException {

		Options options = new Options(targetFormat);
		PCMRingtone pcm = getSwfSound((PCMRingtone) source);
		if (convert(pcm, options).length <= length) {
			return pcm;
		}

		// the longest cut that fits
		int fits = 0;
		int tooLong = pcm.getWave().getLength();
		while (tooLong - fits > 1) {
			int n = (fits + tooLong) / 2;
			if (convert(pcm.truncate(n), options).length <= length) {
				fits = n;
			} else {
				tooLong = n;
			}
		}
		return pcm.truncate(fits);
	}

	/**
	 * Returns the sound as a SWF holds it: at most two channels, 16 bits,
	 * at the lowest SWF rate not below the ringtone's (44100 Hz at most).
	 */
	private PCMRingtone getSwfSound(PCMRingtone pcm) {
		if (pcm.getChannelCount() > 2) {
			pcm = (PCMRingtone) pcm.changeChannels(2);
		}
		int rate = SWF_RATES[SWF_RATES.length - 1];
		for (int i = SWF_RATES.length - 1; i >= 0; i--) {
			if (SWF_RATES[i] >= pcm.getSamplingRate()) {
				rate = SWF_RATES[i];
			}
		}
		if (rate != pcm.getSamplingRate()) {
			pcm = (PCMRingtone) pcm.resample(rate);
		}
		if (pcm.getBitsPerSample() != 16) {
			pcm = (PCMRingtone) pcm.changeBitsPerSample(16);
		}
		return pcm;
	}

	/**
	 * Returns the byte of sound format, rate, size and type.
	 */
	private int getFormatByte(PCMRingtone pcm, int format) {
		int rateCode = 0;
		for (int i = 0; i < SWF_RATES.length; i++) {
			if (SWF_RATES[i] == pcm.getSamplingRate()) {
				rateCode = i;
			}
		}
		return (format << 4) | (rateCode << 2) | (1 << 1) | (pcm.getChannelCount() > 1 ? 1 : 0);
	}

	/**
	 * Returns the body of a SoundStreamHead2 tag.
	 */
	private byte[] getStreamHead(PCMRingtone pcm) {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int format = getFormatByte(pcm, FORMAT_UNCOMPRESSED_LE);
		head.write(format & 0x0F);	// playback: rate, size, type
		head.write(format);	// stream: compression, rate, size, type
		writeShort(head, (pcm.getSamplingRate() + FRAME_RATE / 2) / FRAME_RATE);
		return head.toByteArray();
	}

	/**
	 * Returns the samples from..to of all channels, interleaved, 16 bits
	 * little-endian; a channel shorter than the others gives silence.
	 */
	private byte[] getSamples(PCMRingtone pcm, int from, int to) {
		int channels = pcm.getChannelCount();
		byte[] data = new byte[(to - from) * channels * 2];
		int pos = 0;
		for (int i = from; i < to; i++) {
			for (int c = 0; c < channels; c++) {
				int value = 0;
				if (i < pcm.getChannel(c).getLength()) {
					value = Math.max(-32768, Math.min(32767, pcm.getChannel(c).getSample(i)));
				}
				data[pos++] = (byte) value;
				data[pos++] = (byte) (value >> 8);
			}
		}
		return data;
	}

	/**
	 * Returns a RECT record: the bit count, then xMin, xMax, yMin, yMax
	 * in twips, each a signed value of that many bits.
	 */
	private byte[] getRect(int xMin, int xMax, int yMin, int yMax) {
		int[] values = {xMin, xMax, yMin, yMax};
		int bits = 1;
		for (int i = 0; i < values.length; i++) {
			while (values[i] >= (1 << (bits - 1)) || values[i] < -(1 << (bits - 1))) {
				bits++;
			}
		}
		int totalBits = 5 + 4 * bits;
		byte[] rect = new byte[(totalBits + 7) / 8];
		int pos = putBits(rect, 0, bits, 5);
		for (int i = 0; i < values.length; i++) {
			pos = putBits(rect, pos, values[i], bits);
		}
		return rect;
	}

	/**
	 * Puts the lowest <code>count</code> bits of value, highest first,
	 * at bit position <code>pos</code>; returns the position after them.
	 */
	private int putBits(byte[] data, int pos, int value, int count) {
		for (int i = count - 1; i >= 0; i--) {
			if (((value >> i) & 1) != 0) {
				data[pos / 8] |= (byte) (0x80 >> (pos % 8));
			}
			pos++;
		}
		return pos;
	}

	/**
	 * Writes a tag: a short record header (code and length) for bodies
	 * under 63 bytes, else a long one with a 32-bit length.
	 */
	private void writeTag(ByteArrayOutputStream out, int code, byte[] body) {
		if (body.length < 0x3F) {
			writeShort(out, (code << 6) | body.length);
		} else {
			writeShort(out, (code << 6) | 0x3F);
			writeInt(out, body.length);
		}
		write(out, body);
	}

	private void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}

	private void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value & 0xFFFF);
		writeShort(out, (value >> 16) & 0xFFFF);
	}

	private void write(ByteArrayOutputStream out, byte[] data) {
		out.write(data, 0, data.length);
	}
}
