/*
 * Note chunk with a fixed two-byte payload: a zero byte followed by the note message configuration
 * byte.
 */
package com.norvitra.rtcreator.sound.compact.chunks;

import com.norvitra.rtcreator.sound.compact.CompactMediaFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompactMediaFileNoteChunk extends CompactMediaFileChunk
{
	private byte noteMessageConfig;

	public CompactMediaFileNoteChunk(byte noteMessageConfig)
	{
		super(CompactMediaFile.NOTE, 2);
		this.noteMessageConfig = noteMessageConfig;
	}

	public byte getNoteMessageConfig()
	{
		return noteMessageConfig;
	}

	public byte[] getBytes()
	{
		byte[] b = super.getBytes();
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(b);
			// With this padding byte the payload matches the declared size of 2.
			output.write(0x00); // 1 byte set to 0x00
			output.write(noteMessageConfig);

			return output.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		return new byte[] {};
	}
}
