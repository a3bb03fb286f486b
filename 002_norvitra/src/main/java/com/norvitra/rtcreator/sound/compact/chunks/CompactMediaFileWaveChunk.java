/*
 * Wave chunk with a one-byte payload that holds the compression method, written directly after the
 * base chunk bytes. It returns an empty array if writing fails.
 */
package com.norvitra.rtcreator.sound.compact.chunks;

import com.norvitra.rtcreator.sound.compact.CompactMediaFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompactMediaFileWaveChunk extends CompactMediaFileChunk
{
	private byte compressionMethod;

	public CompactMediaFileWaveChunk(byte compressionMethod)
	{
		super(CompactMediaFile.WAVE, 1);
		this.compressionMethod = compressionMethod;
	}

	public byte[] getBytes()
	{
		byte[] b = super.getBytes();
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(b);
			output.write(compressionMethod);
			return output.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		return new byte[] {};
	}
}
