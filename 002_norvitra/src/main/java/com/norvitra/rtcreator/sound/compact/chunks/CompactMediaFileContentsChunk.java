/*
 * Contents chunk that lists media content tokens. It serializes them as a semicolon-separated
 * string and reports whether the content is song-only or includes wave data.
 */
package com.norvitra.rtcreator.sound.compact.chunks;

import com.norvitra.rtcreator.sound.compact.CompactMediaFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CompactMediaFileContentsChunk extends CompactMediaFileChunk
{
	private Vector mediaContents = new Vector();

	public CompactMediaFileContentsChunk()
	{
		setType(CompactMediaFile.CONTENTS);
	}

	/**
	 * The size is taken from the caller as given and is not computed from the tokens.
	 */
	public CompactMediaFileContentsChunk(int size, Vector mediaContents)
	{
		super(CompactMediaFile.CONTENTS, size);
		this.mediaContents = mediaContents;
	}

	public Vector getMediaContents()
	{
		return mediaContents;
	}

	public byte[] getBytes()
	{
		byte[] b = super.getBytes();
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(b);

			// Tokens are joined with ";" and no separator follows the last one, so ["a", "b"]
			// becomes "a;b". An empty list writes only the base chunk bytes.
			for (int i = 0; i < mediaContents.size(); i++)
			{
				output.write(((String) mediaContents.get(i)).getBytes());
				if (i != mediaContents.size() - 1)
					output.write(";".getBytes());
			}

			return output.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		// Returned only if writing fails.
		return new byte[] {};
	}

	/**
	 * @return 1 if the contents list the song format but not the wave format, otherwise 2
	 */
	public byte getContentType()
	{
		boolean isSong = false;
		boolean isWave = false;

		for (int i = 0; i < mediaContents.size(); i++)
		{
			String token = (String) mediaContents.get(i);

			if (token.equals(CompactMediaFile.CONTENT_SONG))
				isSong = true;

			if (token.equals(CompactMediaFile.CONTENT_WAVE))
				isWave = true;
		}

		// Only a song token without a wave token gives 1. A wave token, or no recognized token at
		// all, gives 2.
		if (isSong && !isWave)
			return 1;

		if (isWave)
			return 2;

		return 2;
	}
}
