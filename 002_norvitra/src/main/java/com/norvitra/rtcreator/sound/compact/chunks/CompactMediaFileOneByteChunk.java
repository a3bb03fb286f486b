/*
 * Chunk with a declared size of 1 whose payload is a single byte value, such as the source code
 * written by the header.
 */
package com.norvitra.rtcreator.sound.compact.chunks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompactMediaFileOneByteChunk extends CompactMediaFileChunk
{
	private byte chunkValue;

	public CompactMediaFileOneByteChunk(String type, byte chunkValue)
	{
		super(type, 1);
		this.chunkValue = chunkValue;
	}

	public byte getValue()
	{
		return chunkValue;
	}

	public byte[] getBytes()
	{
		byte[] b = super.getBytes();
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(b);
			// The byte is written as is, so negative values appear as their two's-complement byte.
			output.write(chunkValue);

			return output.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		return new byte[] {};
	}
}
