/*
 * Shared ADPCM handling for the format-20 and format-64 wave files, with the depth supplied by
 * each subclass. Decoding splits the data byte by byte per channel and decodes each channel with a
 * G726ADPCMCodec at the file's depth. Encoding reduces the ringtone to 16-bit mono and packs
 * channel 0 with the same codec. A two-byte zero field follows the common format fields.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.math.G726ADPCMCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ITUADPCMWaveFile extends NonPCMWaveFile {
	protected void writeRiffFormatChunk(DataOutputStream dataOutputStream) throws IOException {
		super.writeRiffFormatChunk(dataOutputStream);
		// Fills the 2 extra bytes announced by getExtraSize with zero.
		dataOutputStream.writeShort(0);
	}

	protected int getSamplesCount() {
		// Bytes per channel times 8, divided by the depth; 3000 mono bytes at 4 bits give 6000
		// samples.
		return this.getData().length / this.getChannels() * 8 / this.getBitsPerSample();
	}

	protected void convertSpecificData(PCMRingtone ringtone) throws RingtoneParseException {
		final int channels = this.getChannels();
		final byte[] data = this.getData();
		// the codec decodes packed bytes, so the data is split per channel byte by byte
		final int bytesPerChannel = data.length / channels;
		final byte[][] channelBytes = new byte[channels][bytesPerChannel];
		// Byte i of channel j sits at channels * i + j; bytes beyond the last full round are
		// dropped.
		for (int i = 0; i < bytesPerChannel; ++i) {
			for (int j = 0; j < channels; ++j) {
				channelBytes[j][i] = data[channels * i + j];
			}
		}
		final WaveChannel[] waveChannels = new WaveChannel[channels];
		for (int k = 0; k < channels; ++k) {
			final G726ADPCMCodec g726ADPCMCodec = new G726ADPCMCodec(this.getBitsPerSample());
			waveChannels[k] = new WaveChannel(this.getSamplingRate(), 16, g726ADPCMCodec.decode(channelBytes[k]));
		}
		ringtone.setWave(new Wave(waveChannels));
	}

	/**
	 * Writes into the target file rather than this one; the depth comes from this instance, so
	 * subclass presets carry over.
	 */
	public void createWaveFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions, ITUADPCMWaveFile g723WaveFile) {
		PCMRingtone changeBitsPerSample = ringtone;
		final int bitsPerSample = changeBitsPerSample.getBitsPerSample();
		final short targetBits = 16;
		if (bitsPerSample != targetBits) {
			changeBitsPerSample = (PCMRingtone) changeBitsPerSample.changeBitsPerSample(targetBits);
		}
		PCMRingtone changeChannels = changeBitsPerSample;
		if (changeChannels.getChannelCount() > 1) {
			// Only mono is encoded, so input with more than one channel is reduced to one channel.
			changeChannels = (PCMRingtone) changeChannels.changeChannels(1);
		}
		this.copyInfo(changeChannels, g723WaveFile);
		g723WaveFile.setChannels(changeChannels.getChannelCount());
		g723WaveFile.setSamplingRate(changeChannels.getSamplingRate());
		g723WaveFile.setBitsPerSample(this.getBitsPerSample());
		g723WaveFile.setAvgBytesPerSec(g723WaveFile.getChannels() * g723WaveFile.getSamplingRate() * g723WaveFile.getBitsPerSample() / 8);
		int blockAlign = 0;
		// 4 bits mono gives 16 * 4 * 1 = 64.
		blockAlign += 16 * g723WaveFile.getBitsPerSample() * g723WaveFile.getChannels();
		g723WaveFile.setBlockAlign(blockAlign);
		final G726ADPCMCodec g726ADPCMCodec = new G726ADPCMCodec(this.getBitsPerSample());
		g723WaveFile.setData(g726ADPCMCodec.encode(changeChannels.getChannel(0).getSamples()));
	}

	public int getExtraSize() {
		return 2;
	}

	public void parseSpecificFormatData(DataInputStream dataInputStream) throws IOException {
		super.parseSpecificFormatData(dataInputStream);
	}
}
