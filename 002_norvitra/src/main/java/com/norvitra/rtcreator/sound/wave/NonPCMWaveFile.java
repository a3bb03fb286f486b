/*
 * Base for compressed wave formats. It adds a bits-per-sample field and an extra-size field to the
 * format chunk, and writes a fact chunk holding the sample count, which each subclass computes
 * from its own data layout through getSamplesCount.
 */
package com.norvitra.rtcreator.sound.wave;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.sound.riff.DataChunk;
import com.norvitra.rtcreator.sound.riff.FourCC;
import com.norvitra.rtcreator.sound.riff.RIFFChunk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class NonPCMWaveFile extends WaveFile {
	protected int bitsPerSample;

	public int getBitsPerSample() {
		return this.bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	protected void writeRiffFormatChunk(DataOutputStream dataOutputStream) throws IOException {
		super.writeRiffFormatChunk(dataOutputStream);
		// Each RIFF field passes through revertBytes before DataOutputStream's big-endian write.
		dataOutputStream.writeShort(NumericUtils.revertBytes((short) this.getBitsPerSample()));
		dataOutputStream.writeShort(NumericUtils.revertBytes((short) this.getExtraSize()));
	}

	public abstract int getExtraSize();

	public void parseSpecificFormatData(DataInputStream dataInputStream) throws IOException {
		this.setBitsPerSample(NumericUtils.revertBytes(dataInputStream.readShort()));
		// The extra-size field is read only when at least 2 bytes remain, since a format chunk may
		// end right after the depth.
		if (dataInputStream.available() >= 2) {
			this.setExtraSize(NumericUtils.revertBytes(dataInputStream.readShort()));
		}
	}

	/**
	 * Ignores its argument; the value written is always getExtraSize, not the parsed one.
	 */
	public void setExtraSize(int extraSize) {
	}

	protected final void addFactChunk(RIFFChunk riffChunk) {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			this.writeRiffFactChunk(dataOutputStream);
		} catch (IOException ex) {
			throw new RingtoneConvertException("Error creating WAVE fact chunk");
		}
		final byte[] byteArray = byteArrayOutputStream.toByteArray();
		// The fact payload is the single 4-byte sample count, so its length is 4.
		riffChunk.addSubChunk(new DataChunk(new FourCC(NonPCMWaveFile.FOURCC_FACT), byteArray.length, byteArray));
	}

	protected final void writeRiffFactChunk(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeInt(NumericUtils.revertBytes(this.getSamplesCount()));
	}

	protected abstract int getSamplesCount();
}
