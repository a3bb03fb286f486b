/*
 * Chunk whose payload is a free-form string. Its declared size is the string's encoded length.
 */
package com.norvitra.rtcreator.sound.compact.chunks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompactMediaFileMetaInfoChunk extends CompactMediaFileChunk
{
	private String metaInfo;

	public CompactMediaFileMetaInfoChunk(String type, String metaInfo)
	{
		// The size and the payload both come from getBytes() with the default charset, so they
		// match. An empty string gives size 0 and no payload.
		super(type, metaInfo.getBytes().length);
		this.metaInfo = metaInfo;
	}

	public String getMetaInfo()
	{
		return metaInfo;
	}

	public byte[] getBytes()
	{
		byte[] b = super.getBytes();
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(b);
			output.write(metaInfo.getBytes());

			return output.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		return new byte[] {};
	}
}
