/*
 * Chunk with a declared size of 2 whose payload is a zero byte followed by one value byte, as used
 * for the extension chunks.
 */
package com.norvitra.rtcreator.sound.compact.chunks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompactMediaFileTwoByteChunk extends CompactMediaFileChunk
{
	private int chunkValue;

	public CompactMediaFileTwoByteChunk(String type, int chunkValue)
	{
		super(type, 2);
		this.chunkValue = chunkValue;
	}

	public int getValue()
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
			output.write(0); // 1 byte set to 0
			// write(int) keeps only the low eight bits, so the stored value fits in 0 to 255. For
			// example, 1 is written as 0x00 0x01.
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
