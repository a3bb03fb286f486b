package com.norvitra.rtcreator.sound.compact.chunks;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the chunks of a compact media file: a four character type followed by the
 * length of the chunk data in two bytes. Subclasses append the chunk data.
 */
public abstract class CompactMediaFileChunk
{
	private String type;
	private int length;

	public CompactMediaFileChunk()
	{
	}

	/**
	 * @param type
	 *            Chunk type (four characters)
	 * @param length
	 *            Length of the chunk data
	 */
	public CompactMediaFileChunk(String type, int length)
	{
		this.type = type;
		this.length = length;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	/**
	 * @return Chunk type and the length of the chunk data
	 */
	public byte[] getBytes()
	{
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(output);
			dataOutput.write(type.getBytes());
			dataOutput.writeShort(length);

			return output.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		return new byte[] {};
	}
}
