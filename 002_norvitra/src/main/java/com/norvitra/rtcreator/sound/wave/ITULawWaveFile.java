/*
 * Shared handling for companded wave data with one byte per sample, where each subclass supplies
 * the codec through getCodec. Decoding de-interleaves the bytes into one array per channel and
 * expands each into a 16-bit channel. Encoding brings the ringtone to 16 bits, applies the mono
 * and stereo options, compresses each channel and interleaves the bytes again.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.math.Codec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ITULawWaveFile extends NonPCMWaveFile {
	protected void writeRiffFormatChunk(DataOutputStream dataOutputStream) throws IOException {
		super.writeRiffFormatChunk(dataOutputStream);
	}

	protected int getSamplesCount() {
		// One byte per sample per channel, so 1000 stereo bytes give 500 samples per channel.
		return this.getData().length / this.getChannels();
	}

	protected void convertSpecificData(PCMRingtone ringtone) throws RingtoneParseException {
		final int channels = this.getChannels();
		final byte[] data = this.getData();
		final int samplesCount = this.getSamplesCount();
		final byte[][] channelBytes = new byte[channels][samplesCount];
		for (int i = 0; i < samplesCount; ++i) {
			for (int j = 0; j < channels; ++j) {
				// Frame i holds one byte per channel, with channel j at channels * i + j.
				channelBytes[j][i] = data[channels * i + j];
			}
		}
		final WaveChannel[] waveChannels = new WaveChannel[channels];
		for (int k = 0; k < channels; ++k) {
			waveChannels[k] = new WaveChannel(this.getSamplingRate(), 16, this.getCodec().decode(channelBytes[k]));
		}
		ringtone.setWave(new Wave(waveChannels));
	}

	/**
	 * Decides the companding law; it is called for every channel on both decode and encode.
	 */
	public abstract Codec getCodec();

	/**
	 * Fills the target file rather than this one, so each subclass passes a new instance of its
	 * own type.
	 */
	public void createWaveFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions, ITULawWaveFile alawWaveFile) {
		PCMRingtone pcmRingtone = ringtone;
		if (pcmRingtone.getBitsPerSample() != 16) {
			pcmRingtone = (PCMRingtone) pcmRingtone.changeBitsPerSample(16);
		}
		// Mono reduction runs only for input with more than one channel; the channel options
		// choose the mode passed to changeChannels.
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
		this.copyInfo(pcmRingtone, alawWaveFile);
		alawWaveFile.setChannels(pcmRingtone.getChannelCount());
		alawWaveFile.setSamplingRate(pcmRingtone.getSamplingRate());
		alawWaveFile.setBitsPerSample(8);
		// Eight bits per encoded sample, so stereo at 8000 Hz gives 16000 bytes per second and a
		// block align of 2.
		alawWaveFile.setAvgBytesPerSec(alawWaveFile.getChannels() * alawWaveFile.getSamplingRate() * alawWaveFile.getBitsPerSample() / 8);
		alawWaveFile.setBlockAlign(alawWaveFile.getChannels() * alawWaveFile.getBitsPerSample() / 8);
		final int channelCount = pcmRingtone.getChannelCount();
		// The frame count comes from channel 0, so every encoded channel must hold at least that
		// many bytes for the interleave below.
		final int length = pcmRingtone.getChannel(0).getLength();
		final byte[][] encoded = new byte[channelCount][];
		for (int i = 0; i < channelCount; ++i) {
			encoded[i] = this.getCodec().encode(pcmRingtone.getChannel(i).getSamples());
		}
		final byte[] data = new byte[channelCount * length];
		for (int j = 0; j < length; ++j) {
			for (int k = 0; k < channelCount; ++k) {
				data[channelCount * j + k] = encoded[k][j];
			}
		}
		alawWaveFile.setData(data);
	}

	public int getExtraSize() {
		return 0;
	}

	public void parseSpecificFormatData(DataInputStream dataInputStream) throws IOException {
		super.parseSpecificFormatData(dataInputStream);
	}
}
