/*
 * Reads and writes uncompressed integer PCM wave data with byte-aligned depths. Decoding builds
 * little-endian samples frame by frame into per-channel arrays, sign-extending wide samples and
 * recentring 8-bit ones. Encoding applies the depth and channel options, fills the header fields
 * and writes the samples back in the same layout. The format chunk carries only the depth, with no
 * fact chunk.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.sound.riff.RIFFChunk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PCMWaveFile extends WaveFile {
	protected int bitsPerSample;

	public int getBitsPerSample() {
		return this.bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public int getFormatTag() {
		return 1;
	}

	protected void convertSpecificData(PCMRingtone ringtone) throws RingtoneParseException {
		// Only positive multiples of 8 are accepted, since samples are assembled whole bytes at a
		// time.
		if (this.getBitsPerSample() <= 0 || this.getBitsPerSample() % 8 != 0) {
			throw new RingtoneParseException("8, 16, 24 or 32 bits per sample expected");
		}
		// 8-bit PCM is unsigned, wider samples are signed
		final int signed = (this.getBitsPerSample() != 8) ? 1 : 0;
		// Samples per channel: 4000 bytes of 16-bit stereo give 4000 * 8 / 16 / 2 = 1000, and a
		// trailing partial frame is ignored.
		final int[][] samples = new int[this.getChannels()][this.getData().length * 8 / this.getBitsPerSample() / this.getChannels()];
		for (int i = 0; i < this.getChannels(); ++i) {
			Arrays.fill(samples[i], 0);
		}
		int offset = 0;
		final int bytesPerSample = this.getBitsPerSample() / 8;
		// Subtraction binds tighter than the shift, so this is 1 << (bits - 1), which is 128 for
		// 8-bit data.
		final int unsignedBias = 1 << this.getBitsPerSample() - 1;
		for (int j = 0; j < samples[0].length; ++j) {
			for (int k = 0; k < this.getChannels(); ++k) {
				for (int l = 0; l < bytesPerSample; ++l) {
					// The top byte of a signed sample keeps its sign when promoted to int while
					// the lower bytes are masked, so bytes 0x34, 0xFF give 0x34 | 0xFFFFFF00 =
					// -204.
					if (l >= bytesPerSample - 1 && signed != 0) {
						final int[] channelSamples = samples[k];
						final int sampleIndex = j;
						channelSamples[sampleIndex] |= this.data[offset++] << l * 8;
					} else {
						final int[] channelSamples = samples[k];
						final int sampleIndex = j;
						channelSamples[sampleIndex] |= (this.data[offset++] & 0xFF) << l * 8;
					}
				}
				// Unsigned 8-bit values are recentred: 0x80 becomes 0 and 0x00 becomes -128.
				if (signed == 0) {
					final int[] channelSamples = samples[k];
					final int sampleIndex = j;
					channelSamples[sampleIndex] -= unsignedBias;
				}
			}
		}
		final WaveChannel[] waveChannels = new WaveChannel[samples.length];
		for (int c = 0; c < samples.length; ++c) {
			waveChannels[c] = new WaveChannel(this.getSamplingRate(), this.getBitsPerSample(), samples[c]);
		}
		ringtone.setWave(new Wave(waveChannels));
	}

	public WaveFile createFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions) {
		PCMRingtone pcmRingtone = ringtone;
		// The depth options are applied in turn, so if several are checked the last of 8, 16 and
		// 32 decides the result.
		if (comboBoxStringFormatOptions.checked(" 8-BITS")) {
			pcmRingtone = changeToneBits(pcmRingtone, 8);
		}
		if (comboBoxStringFormatOptions.checked(" 16-BITS")) {
			pcmRingtone = changeToneBits(pcmRingtone, 16);
		}
		if (comboBoxStringFormatOptions.checked(" 32-BITS")) {
			pcmRingtone = changeToneBits(pcmRingtone, 32);
		}
		// Reduction to one channel happens only when there is more than one.
		if (comboBoxStringFormatOptions.checked(" MONO") && pcmRingtone.getChannelCount() > 1) {
			if (comboBoxStringFormatOptions.checked(" LEFT-CHANNEL")) {
				pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(1, " LEFT-CHANNEL");
			}
			if (comboBoxStringFormatOptions.checked(" RIGHT-CHANNEL")) {
				pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(1, " RIGHT-CHANNEL");
			} else {
				pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(1, " MIX-CHANNELS");
			}
		}
		if (comboBoxStringFormatOptions.checked(" STEREO") && pcmRingtone.getChannelCount() == 1) {
			pcmRingtone = (PCMRingtone) pcmRingtone.changeChannels(2);
		}
		final PCMWaveFile pcmWaveFile = new PCMWaveFile();
		this.copyInfo(pcmRingtone, pcmWaveFile);
		pcmWaveFile.setChannels(pcmRingtone.getChannelCount());
		pcmWaveFile.setSamplingRate(pcmRingtone.getSamplingRate());
		pcmWaveFile.setBitsPerSample(pcmRingtone.getBitsPerSample());
		// 16-bit stereo at 44100 Hz gives 2 * 44100 * 16 / 8 = 176400 bytes per second and a block
		// align of 4.
		pcmWaveFile.setAvgBytesPerSec(pcmWaveFile.getChannels() * pcmWaveFile.getSamplingRate() * pcmWaveFile.getBitsPerSample() / 8);
		pcmWaveFile.setBlockAlign(pcmWaveFile.getChannels() * pcmWaveFile.getBitsPerSample() / 8);
		final int length = pcmRingtone.getWave().getLength();
		final byte[] data = new byte[pcmWaveFile.getChannels() * (pcmWaveFile.getBitsPerSample() / 8) * length];
		int offset = 0;
		for (int i = 0; i < length; ++i) {
			for (int j = 0; j < pcmRingtone.getChannelCount(); ++j) {
				for (int k = 0; k < pcmRingtone.getBitsPerSample() / 8; ++k) {
					int sample;
					// A channel shorter than the wave is padded with zero samples.
					if (pcmRingtone.getChannel(j).getLength() > i) {
						sample = pcmRingtone.getChannel(j).getSample(i);
					} else {
						sample = 0;
					}
					if (pcmRingtone.getBitsPerSample() == 8) {
						// Undoes the recentring done on reading and restores unsigned 8-bit
						// storage.
						sample += 128;
					}
					// Least significant byte first, so -204 at 16 bits is written as 0x34 then
					// 0xFF.
					data[offset++] = (byte) (sample >> 8 * k & 0xFF);
				}
			}
		}
		pcmWaveFile.setData(data);
		return pcmWaveFile;
	}

	private static PCMRingtone changeToneBits(PCMRingtone pcmRingtone, int bits) {
		if (pcmRingtone.getBitsPerSample() != bits) {
			return (PCMRingtone) pcmRingtone.changeBitsPerSample(bits);
		}
		return pcmRingtone;
	}

	protected void writeRiffFormatChunk(DataOutputStream dataOutputStream) throws IOException {
		super.writeRiffFormatChunk(dataOutputStream);
		// Plain PCM writes only the depth after the common fields, with no extra-size field.
		dataOutputStream.writeShort(NumericUtils.revertBytes((short) this.getBitsPerSample()));
	}

	public void parseSpecificFormatData(DataInputStream dataInputStream) throws IOException {
		this.setBitsPerSample(NumericUtils.revertBytes(dataInputStream.readShort()));
	}

	/**
	 * PCM files get no fact chunk.
	 */
	protected void addFactChunk(RIFFChunk riffChunk) {
	}
}
