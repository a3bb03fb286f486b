/*
 * Builds and serializes the header of a compact media file. createHeader derives the type bytes
 * from an already added contents chunk and appends a fixed sequence of subchunks. getBytes then
 * writes the header string, two size fields, the three type bytes and every subchunk in insertion
 * order. Subclasses supply the header string and the version chunk. A contents chunk must be
 * present before createHeader runs, and the header string must be set before getBytes is called.
 */
package com.norvitra.rtcreator.sound.compact;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileContentsChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileMetaInfoChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileNoteChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileOneByteChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileTwoByteChunk;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileVersionChunk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class CompactMediaFileHeader
{
	private byte contentType;
	private byte contentTypeInfo;
	private byte numberOfTracks;

	// Chunks
	private Vector subchunks = new Vector();

	private String fileHeaderString;

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public void setContentTypeInfo(byte contentTypeInfo)
	{
		this.contentTypeInfo = contentTypeInfo;
	}

	public void setNumberOfTracks(byte numberOfTracks)
	{
		this.numberOfTracks = numberOfTracks;
	}

	public void addChunk(CompactMediaFileChunk chunk)
	{
		subchunks.add(chunk);
	}

	public Vector getSubchunks()
	{
		return subchunks;
	}

	/**
	 * Searches the list of subchunks for the chunk of the type specified.
	 * 
	 * @param type
	 *            Chunk type
	 * @return Chunk of the type specified or <code>null</code> if the chunk was not found
	 */
	public CompactMediaFileChunk findCompactMediaFileChunk(String type)
	{
		// Linear scan that returns the first chunk whose type string matches, so with duplicates
		// the earliest one wins.
		for (int i = 0; i < subchunks.size(); i++)
		{
			CompactMediaFileChunk chunk = (CompactMediaFileChunk) subchunks.get(i);
			if (chunk.getType().equals(type))
				return chunk;
		}

		return null;
	}

	public byte[] getBytes(int sizeOfTrackChunk)
	{
		try
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			DataOutputStream temp = new DataOutputStream(outStream);
			ByteArrayOutputStream chunkStream = new ByteArrayOutputStream();

			// Subchunks are serialized first so that their total length is known before the size
			// fields are written.
			for (int i = 0; i < subchunks.size(); i++)
				chunkStream.write(((CompactMediaFileChunk) subchunks.get(i)).getBytes());

			temp.write(fileHeaderString.getBytes());
			// The size counts everything after this int: the 2-byte short plus the 3 type bytes (4
			// + 1), the subchunks and the track data. For example, 40 bytes of subchunks and a
			// 100-byte track chunk give 145.
			temp.writeInt(4 + 1 + chunkStream.toByteArray().length + sizeOfTrackChunk);
			// Counts the three type bytes plus the subchunks, so 40 bytes of subchunks give 43.
			temp.writeShort(3 + chunkStream.toByteArray().length);
			temp.write(contentType);
			temp.write(contentTypeInfo);
			temp.write(numberOfTracks);
			temp.write(chunkStream.toByteArray());

			return outStream.toByteArray();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}

		// Reached only when writing fails, so callers get null instead of a partial header.
		return null;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void createHeader(Options options, int numberOfTracks)
	{
		// The header string comes from the subclass, and getBytes needs it to be set.
		setFileHeaderString(getFileHeaderString());
		// A contents chunk must already have been added; otherwise the lookup yields null and the
		// cast call fails.
		setContentType(((CompactMediaFileContentsChunk) findCompactMediaFileChunk(CompactMediaFile.CONTENTS)).getContentType());

		if (getContentType() == 1)
			setContentTypeInfo((byte) 1);
		else
			setContentTypeInfo((byte) 2);

		setNumberOfTracks((byte) numberOfTracks);
		// A track count of zero is stored as one.
		if (numberOfTracks == 0)
			setNumberOfTracks((byte) 1);

		// Protection Type chunk
		String protectionType = null;

		// Each call appends a new set of chunks, so calling createHeader twice leaves duplicates
		// in the list.
		addChunk(createCompactMediaFileVersionChunk(options));
		addChunk(createCompactMediaFileProtectionChunk(""));

		// Source Chunk
		String copyright = "";
		String source = "";

		if (options.checked(" COPYRIGHTED"))
			copyright = " COPYRIGHTED";

		if (options.checked(" NO-COPYRIGHT"))
			copyright = " NO-COPYRIGHT";

		if (options.checked(" MOBILE-ORIGINATED"))
			source = " MOBILE-ORIGINATED";

		if (options.checked(" FROM-DESKTOP"))
			source = " FROM-DESKTOP";

		// DOWNLOADED-FROM-NET is checked last and therefore wins over the other two sources.
		if (options.checked(" DOWNLOADED-FROM-NET"))
			source = " DOWNLOADED-FROM-NET";

		// With no source option checked, the source defaults to FROM-DESKTOP.
		if (source.equals(""))
			source = " FROM-DESKTOP";

		byte compactMediaFileSourceValue = getCompactMediaFileSourceValue(copyright, source);

		addChunk(new CompactMediaFileOneByteChunk(CompactMediaFile.SOURCE, compactMediaFileSourceValue));

		// Tool chunk
		String tool = "";

		addChunk(createCompactMediaFileToolChunk(tool));

		// Note chunk
		byte noteMessageConfig = 1;

		addChunk(new CompactMediaFileNoteChunk(noteMessageConfig));

		// Extensions Normal chunk
		int extension = 1;

		addChunk(new CompactMediaFileTwoByteChunk(CompactMediaFile.EXTENSION_NORMAL, extension));

		// Extensions A chunk
		extension = 0;

		addChunk(new CompactMediaFileTwoByteChunk(CompactMediaFile.EXTENSION_A, extension));

		// Extensions B chunk
		extension = 0;

		addChunk(new CompactMediaFileTwoByteChunk(CompactMediaFile.EXTENSION_B, extension));

		// Extensions C chunk
		extension = 0;

		addChunk(new CompactMediaFileTwoByteChunk(CompactMediaFile.EXTENSION_C, extension));
	}

	public byte getCompactMediaFileSourceValue(String copyrightType, String source)
	{
		int sourceValue = -1;

		if (source.equals(" DOWNLOADED-FROM-NET"))
			sourceValue = 0;

		if (source.equals(" MOBILE-ORIGINATED"))
		{
			sourceValue = 1;
		}

		if (source.equals(" FROM-DESKTOP"))
		{
			sourceValue = 2;
		}

		if (copyrightType.equals(" COPYRIGHTED"))
			return (byte) (sourceValue * 2 + 1);

		return (byte) (sourceValue * 2);
	}

	public void setFileHeaderString(String fileHeaderString)
	{
		this.fileHeaderString = fileHeaderString;
	}

	/**
	 * @return CompactMediaFileNoteChunk of the note chunk or <code>null</code> if the note chunk
	 *         was not found
	 */
	public CompactMediaFileNoteChunk getNoteChunk()
	{
		for (int i = 0; i < getSubchunks().size(); i++)
		{
			CompactMediaFileChunk chunk = (CompactMediaFileChunk) getSubchunks().get(i);
			// Matches on the chunk class rather than the type string.
			if (chunk instanceof CompactMediaFileNoteChunk)
				return (CompactMediaFileNoteChunk) chunk;
		}

		return null;
	}

	public abstract CompactMediaFileVersionChunk createCompactMediaFileVersionChunk(Options options);

	public CompactMediaFileMetaInfoChunk createCompactMediaFileProtectionChunk(String metaInfo)
	{
		return new CompactMediaFileMetaInfoChunk(CompactMediaFile.PROTECTION, metaInfo);
	}

	public CompactMediaFileMetaInfoChunk createCompactMediaFileToolChunk(String metaInfo)
	{
		return new CompactMediaFileMetaInfoChunk(CompactMediaFile.TOOL, metaInfo);
	}

	public abstract String getFileHeaderString();
}
