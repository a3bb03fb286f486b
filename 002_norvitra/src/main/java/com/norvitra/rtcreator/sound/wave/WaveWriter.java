package com.norvitra.rtcreator.sound.wave;

import com.norvitra.rtcreator.sound.riff.RIFFChunk;
import com.norvitra.rtcreator.sound.riff.Writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer of WAVE files to RIFF container
 */
public class WaveWriter {
	/** Storage for data */
	private OutputStream os;

	/**
	 * Constructor
	 * 
	 * @param os
	 *            output stream to be used
	 */
	public WaveWriter(OutputStream os) {
		// The stream is kept as given and never closed by this class, so the caller owns it.
		this.os = os;
	}

	/**
	 * Write a WAVE file to stream
	 * 
	 * @param wave
	 *            WAVE file to be written
	 * @throws IOException
	 *             if error occurs during writing
	 */
	public void write(WaveFile wave) throws IOException {
		// Conversion finishes before anything is written, so a conversion failure leaves the
		// stream untouched.
		RIFFChunk chunk = wave.convertToRiff();
		// write the chunk into file
		new Writer(os).writeRIFF(chunk);
	}

	/**
	 * Convert Wave representation to byte array
	 * 
	 * @param wave
	 *            WAVE file to be written
	 * @throws IOException
	 *             if error occurs during writing
	 */
	public static byte[] convert(WaveFile wave) throws IOException {
		// Each call uses a fresh in-memory buffer, and the result holds the whole RIFF file.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		WaveWriter writer = new WaveWriter(baos);
		writer.write(wave);
		return baos.toByteArray();
	}

}
