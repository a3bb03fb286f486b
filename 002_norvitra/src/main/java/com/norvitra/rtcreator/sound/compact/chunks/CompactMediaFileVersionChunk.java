/*
 * Version chunk with a fixed declared size of 4 whose payload is the version string's bytes. The
 * header subclasses create it through createCompactMediaFileVersionChunk.
 */
package com.norvitra.rtcreator.sound.compact.chunks;

import com.norvitra.rtcreator.sound.compact.CompactMediaFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompactMediaFileVersionChunk extends CompactMediaFileChunk
{
	private String versionString;

	public CompactMediaFileVersionChunk(String versionString)
	{
		// The size is fixed at 4, so the version string is expected to encode to exactly four
		// bytes for the payload to match it.
		super(CompactMediaFile.VERSION, 4);
		this.versionString = versionString;
	}

	public byte[] getBytes()
	{
		byte[] b = super.getBytes();
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(b);
			output.write(versionString.getBytes());

			return output.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		return new byte[] {};
	}
}
