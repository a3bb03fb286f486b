/*
 * Reads and writes mono 4-bit IMA ADPCM wave data that is split into fixed-size blocks. Parsing
 * reads a samples-per-block field after the common format fields and rejects other layouts.
 * Decoding reads blocks of blockAlign bytes with IMABlock and joins their samples into one 16-bit
 * channel. Encoding reduces the ringtone to 16-bit mono, pads or crops it to whole 505-sample
 * blocks and encodes them one by one. The same field feeds the fact-chunk sample count.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.Wave;
import com.norvitra.rtcreator.WaveChannel;
import com.norvitra.rtcreator.math.IMABlock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IMAADPCMWaveFile extends NonPCMWaveFile {
	/**
	 * Decoded samples per block; it is read from the format chunk, or set to 505 when encoding.
	 */
	private int samplesPerBlock;

	public int getSamplesPerBlock() {
		return this.samplesPerBlock;
	}

	public void setSamplesPerBlock(int samplesPerBlock) {
		this.samplesPerBlock = samplesPerBlock;
	}

	protected void writeRiffFormatChunk(DataOutputStream dataOutputStream) throws IOException {
		super.writeRiffFormatChunk(dataOutputStream);
		// Appended after the depth and extra-size fields and fills the 2 extra bytes announced by
		// getExtraSize.
		dataOutputStream.writeShort(NumericUtils.revertBytes((short) this.getSamplesPerBlock()));
	}

	protected int getSamplesCount() {
		// Widened to long so the product cannot overflow int before dividing; two 256-byte blocks
		// give 505 * 512 / 256 = 1010 samples.
		return (int) ((long) this.getSamplesPerBlock() * (long) this.getData().length / (long) this.getBlockAlign());
	}

	public int getFormatTag() {
		return 17;
	}

	public void convertSpecificData(PCMRingtone ringtone) throws RingtoneParseException {
		int blockAlign = this.getBlockAlign();
		// Integer division drops any trailing bytes that do not make up a full block.
		int blockCount = this.getData().length / blockAlign;
		int[] samples = new int[blockCount * this.samplesPerBlock];
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.getData());
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			for (int i = 0; i < blockCount; ++i) {
				IMABlock imaBlock = new IMABlock();
				imaBlock.read(dataInputStream, blockAlign);
				final int[] decoded = imaBlock.decode();
				// Blocks are placed end to end at the decoded length, so each decoded block must
				// hold samplesPerBlock samples to fit the array sized above.
				System.arraycopy(decoded, 0, samples, i * decoded.length, decoded.length);
			}
			dataInputStream.close();
			byteArrayInputStream.close();
		} catch (IOException ex) {
			throw new RingtoneParseException("Error reading IMA ADPCM blocks");
		}
		WaveChannel waveChannel = new WaveChannel(this.getSamplingRate(), 16, samples);
		ringtone.setWave(new Wave(waveChannel));
	}

	public WaveFile createFromRingtone(PCMRingtone ringtone, Options comboBoxStringFormatOptions) {
		PCMRingtone changeBitsPerSample = ringtone;
		final int bitsPerSample = changeBitsPerSample.getBitsPerSample();
		final short targetBits = 16;
		if (bitsPerSample != targetBits) {
			changeBitsPerSample = (PCMRingtone) changeBitsPerSample.changeBitsPerSample(targetBits);
		}
		// The encoder takes a single channel, so the 16-bit audio is mixed down to mono.
		final PCMRingtone changeChannels = (PCMRingtone) changeBitsPerSample.changeChannels(1, " MIX-CHANNELS");
		IMAADPCMWaveFile waveFile = new IMAADPCMWaveFile();
		this.copyInfo(changeChannels, waveFile);
		waveFile.setChannels(changeChannels.getChannelCount());
		waveFile.setSamplingRate(changeChannels.getSamplingRate());
		waveFile.setBitsPerSample(4);
		// At 4 bits mono, 8000 Hz gives 1 * 8000 * 4 / 8 = 4000 bytes per second.
		waveFile.setAvgBytesPerSec(waveFile.getChannels() * waveFile.getSamplingRate() * waveFile.getBitsPerSample() / 8);
		waveFile.setBlockAlign(256);
		// A 256-byte block has a 4-byte header holding one sample, and each of the other 252 bytes
		// holds two 4-bit samples: (256 - 4) * 2 + 1 = 505.
		waveFile.setSamplesPerBlock((waveFile.getBlockAlign() - 4) * 2 + 1);
		final int[] samples = changeChannels.getChannel(0).getSamples();
		// Rounds up to whole blocks: 1000 samples give 999 / 505 + 1 = 2 blocks, and an empty
		// channel still gives one block because -1 / 505 truncates to 0.
		int blockCount = (samples.length - 1) / waveFile.getSamplesPerBlock() + 1;
		int[] blockSamples = null;
		padding:
		{
			// Cropping encodes one block fewer than the rounded-up count and keeps only the
			// leading samples that fill those blocks.
			if (comboBoxStringFormatOptions.checked(" CROPPING")) {
				blockCount = blockCount - 1;
				final int[] cropped = new int[blockCount * waveFile.getSamplesPerBlock()];
				System.arraycopy(samples, 0, cropped, 0, cropped.length);
				if (blockCount == 0) {
					waveFile.setData(new byte[0]);
				}
				int index = samples.length;
				while (true) {
					while (index < cropped.length) {
						cropped[index] = 0;
						++index;
					}
					blockSamples = cropped;
					break padding;
				}
			}
			// Without cropping the samples go into a zero-filled array of whole blocks, so the
			// tail of the last block is silence.
			final int[] padded = new int[blockCount * waveFile.getSamplesPerBlock()];
			System.arraycopy(samples, 0, padded, 0, samples.length);
			int index = samples.length;
			while (true) {
				while (index < padded.length) {
					padded[index] = 0;
					++index;
				}
				blockSamples = padded;
				break padding;
			}
		}
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			for (int i = 0; i < blockCount; ++i) {
				final IMABlock imaBlock = new IMABlock();
				imaBlock.encode(blockSamples, i * waveFile.getSamplesPerBlock(), waveFile.getSamplesPerBlock());
				imaBlock.write(dataOutputStream);
				waveFile.setData(byteArrayOutputStream.toByteArray());
				dataOutputStream.close();
				byteArrayOutputStream.close();
			}
		} catch (IOException ex) {
			throw new RingtoneConvertException("Error writing IMA ADPCM blocks");
		}
		return waveFile;
	}

	public int getExtraSize() {
		// The two extra format bytes carry the samples-per-block value.
		return 2;
	}

	public void parseSpecificFormatData(DataInputStream dataInputStream) throws IOException {
		super.parseSpecificFormatData(dataInputStream);
		this.setSamplesPerBlock(NumericUtils.revertBytes(dataInputStream.readShort()));
		if (this.getChannels() > 1 || this.getBitsPerSample() != 4) {
			throw new RingtoneParseException("Only 4-bit mono IMA ADPCM supported");
		}
	}
}
