/*
 * WavetableSynthesiserPlugin: a STAND-IN for the DLS wavetable synthesiser
 * plugin (the "Examplesoft Sound Engine"), not the real thing.
 *
 * It holds no instruments and reads no sound bank: of the bank named by
 * dls.bank.path it only checks that the file exists (stubs/plugins/
 * placeholder.dls serves). It renders each note of the score as a plain
 * tone at the note's pitch, start, duration and velocity (a sine with a
 * short attack and release; notes of the percussion channel 10 as short
 * noise bursts), mixed into a stereo PCMRingtone at the sample rate and
 * bits per sample it was given, as RingtoneUtils.getPCMRingtone reads it.
 */
package com.norvitra.rtcreator.plugins;

import com.norvitra.common.plugin.AbstractPlugin;
import com.norvitra.common.plugin.PluginException;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.Part;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.Score;
import com.norvitra.rtcreator.TimeNote;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.File;
import java.util.Properties;
import java.util.Random;

/**
 * Renders a note ringtone to PCM (stand-in for the wavetable synthesiser).
 */
public class WavetableSynthesiserPlugin extends AbstractPlugin implements TransformerPlugin {

	/** Jar file the plugin is packed in; its version resource has the same name. */
	public static final String JAR_FILE_NAME = "rtcreator-plugin-WavetableSynthesiser.jar";

	public static final String BANK_PATH = "dls.bank.path";
	public static final String SAMPLE_RATE = "dls.sample.rate";
	public static final String BITS_PER_SAMPLE = "dls.bits.per.sample";

	/** MIDI channel 10 (index 9) holds the percussion. */
	private static final int PERCUSSION_CHANNEL = 9;

	/** Attack and release of a tone, in milliseconds. */
	private static final int ATTACK = 5;
	private static final int RELEASE = 20;

	/** Length of a percussion burst, in milliseconds. */
	private static final int BURST = 120;

	/** Peak of one voice at full velocity, as part of the full scale. */
	private static final double VOICE_LEVEL = 0.3;

	private String bankPath = null;
	private int sampleRate = 22050;
	private int bitsPerSample = 16;

	/**
	 * Returns plugin description.
	 * @return plugin description
	 */
	public String getDescription() {
		return "Wavetable synthesiser (stand-in)";
	}

	/**
	 * Gets plugin parameter names.
	 * @return array of property names
	 */
	public String[] getParameterNames() {
		return new String[] {BANK_PATH, SAMPLE_RATE, BITS_PER_SAMPLE};
	}

	/**
	 * Gets plugin parameter value.
	 * @param key parameter name
	 * @return parameter value, "" for a bank path not set, null for an unknown name
	 */
	public String getParameter(String key) {
		if (BANK_PATH.equals(key)) {
			return (bankPath == null) ? "" : bankPath;
		}
		if (SAMPLE_RATE.equals(key)) {
			return String.valueOf(sampleRate);
		}
		if (BITS_PER_SAMPLE.equals(key)) {
			return String.valueOf(bitsPerSample);
		}
		return null;
	}

	/**
	 * Sets plugin parameter. The bank path must name an existing file.
	 * @param key parameter name
	 * @param value parameter value
	 * @param problems resulting problems
	 * @exception PluginException if parameter cannot be set
	 */
	public void setParameter(String key, String value, Properties problems)
		throws PluginException {

		try {
			if (BANK_PATH.equals(key)) {
				if (!new File(value).isFile()) {
					problems.setProperty(key, "Sound bank not found: " + value);
					throw new PluginException("Sound bank not found: " + value);
				}
				bankPath = value;
			} else if (SAMPLE_RATE.equals(key)) {
				sampleRate = Integer.parseInt(value.trim());
			} else if (BITS_PER_SAMPLE.equals(key)) {
				bitsPerSample = Integer.parseInt(value.trim());
			} else {
				problems.setProperty(key, "Unknown parameter");
				throw new PluginException("Unknown parameter " + key);
			}
		} catch (NumberFormatException e) {
			problems.setProperty(key, "Not a number: " + value);
			throw new PluginException("Not a number: " + key + "=" + value);
		}
	}

	/**
	 * Returns true once a sound bank has been set.
	 */
	public boolean initialized() {
		return bankPath != null;
	}

	/**
	 * Returns jar file name of plugin.
	 * @return jar file name
	 */
	public String getJarFileName() {
		return JAR_FILE_NAME;
	}

	/**
	 * Renders the score of a note ringtone.
	 * @param source a PolyRingtone
	 * @return the stereo PCMRingtone
	 */
	public Ringtone transform(Ringtone source) {
		return transform(source, null);
	}

	/**
	 * Renders the score of a note ringtone to a stereo PCMRingtone at the
	 * sample rate and bits per sample set. The stand-in has one engine only,
	 * so <code>targetFormat</code> (the synthesis engine path of
	 * RingtoneUtils.getPCMRingtone) is not used.
	 *
	 * @param source a PolyRingtone
	 * @param targetFormat not used
	 * @return the stereo PCMRingtone, both channels alike
	 */
	public Ringtone transform(Ringtone source, String targetFormat) {
		Score score = ((PolyRingtone) source).getScore();
		int tempo = score.getTempo();
		int ppqn = score.getPpqn();

		// length: the end of the last note
		long end = 0;
		for (int i = 0; i < score.getPartsCount(); i++) {
			Part part = score.getPart(i);
			for (int j = 0; j < part.getNotes().size(); j++) {
				TimeNote note = part.getNote(j);
				long noteEnd = toSamples(note.getTime() + note.getDuration(), tempo, ppqn);
				if (part.getChannel() == PERCUSSION_CHANNEL) {
					noteEnd = Math.max(noteEnd, toSamples(note.getTime(), tempo, ppqn)
						+ (long) BURST * sampleRate / 1000);
				}
				end = Math.max(end, noteEnd);
			}
		}

		double[] mix = new double[(int) end];
		Random noise = new Random(1);
		for (int i = 0; i < score.getPartsCount(); i++) {
			Part part = score.getPart(i);
			for (int j = 0; j < part.getNotes().size(); j++) {
				TimeNote note = part.getNote(j);
				int start = (int) toSamples(note.getTime(), tempo, ppqn);
				int length = (int) toSamples(note.getTime() + note.getDuration(), tempo, ppqn) - start;
				double level = VOICE_LEVEL * Math.min(127, Math.max(0, note.getVelocity())) / 127.;
				if (part.getChannel() == PERCUSSION_CHANNEL) {
					addBurst(mix, start, level, noise);
				} else {
					addTone(mix, start, length, note.getNote(), level);
				}
			}
		}

		// scale to the bits per sample, lowering the whole if voices pile up
		int maxAmplitude = (1 << (bitsPerSample - 1)) - 1;
		double peak = 0;
		for (int i = 0; i < mix.length; i++) {
			peak = Math.max(peak, Math.abs(mix[i]));
		}
		double gain = (peak > 1.) ? maxAmplitude / peak : maxAmplitude;
		int[] samples = new int[mix.length];
		for (int i = 0; i < mix.length; i++) {
			samples[i] = (int) Math.round(mix[i] * gain);
		}

		WaveChannel right = new WaveChannel(sampleRate, bitsPerSample, samples);
		WaveChannel left = new WaveChannel(sampleRate, bitsPerSample, samples.clone());
		return new PCMRingtone(new Wave(new WaveChannel[] {right, left}));
	}

	/**
	 * Converts a time in ticks to a number of samples.
	 */
	private long toSamples(int ticks, int tempo, int ppqn) {
		return (long) RingtoneUtils.getMicrosecondsFromTicks(ticks, tempo, ppqn)
			* sampleRate / 1000000;
	}

	/**
	 * Adds a sine tone of the given MIDI pitch with attack and release.
	 */
	private void addTone(double[] mix, int start, int length, int pitch, double level) {
		double frequency = 440. * Math.pow(2., (pitch - 69) / 12.);
		double step = 2. * Math.PI * frequency / sampleRate;
		int attack = Math.max(1, Math.min(length / 2, ATTACK * sampleRate / 1000));
		int release = Math.max(1, Math.min(length / 2, RELEASE * sampleRate / 1000));
		for (int i = 0; i < length && start + i < mix.length; i++) {
			double envelope = 1.;
			if (i < attack) {
				envelope = (double) i / attack;
			} else if (i >= length - release) {
				envelope = (double) (length - i) / release;
			}
			mix[start + i] += level * envelope * Math.sin(step * i);
		}
	}

	/**
	 * Adds a short noise burst that dies away.
	 */
	private void addBurst(double[] mix, int start, double level, Random noise) {
		int length = BURST * sampleRate / 1000;
		for (int i = 0; i < length && start + i < mix.length; i++) {
			double envelope = Math.exp(-5. * i / length);
			mix[start + i] += level * envelope * (2. * noise.nextDouble() - 1.);
		}
	}
}
