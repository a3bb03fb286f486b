/*
 * Serializes a chunk tree to bytes in the layout Parser reads: id and size as big-endian dwords,
 * the type dword for FORM and LIST, children depth-first, and zero padding after odd-sized data.
 * Sizes are recomputed over the whole tree before anything is written, so edited contents go out
 * with matching headers.
 */
package com.norvitra.rtcreator.sound.iff;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Writer {

	private static final int DWORD_LENGTH_IN_BYTES = 4;

	private OutputStream outputStram;

	public Writer(OutputStream outputStream) {
		this.outputStram = outputStream;
	}

	public void writeRIFF(FORMChunk rootChunk) throws IOException {
		// Must run before chunk(), since every header written uses the recomputed data sizes.
		rootChunk.revalidateSize();
		chunk(rootChunk);
	}

	private void chunk(Chunk ch) throws IOException {
		writeDWORD(ch.getId().getFourCC());
		writeDWORD(ch.getDataSize());
		if (ch instanceof ParentChunk) {
			ParentChunk pch = (ParentChunk) ch;
			if (pch instanceof FORMChunk) {
				FORMChunk fch = (FORMChunk) pch;
				writeDWORD(fch.getFormType().getFourCC());
			} else if (pch instanceof ListChunk) {
				ListChunk fch = (ListChunk) pch;
				writeDWORD(fch.getListType().getFourCC());
			}
			for (int i = 0; i < pch.getSubChunksCount(); i++) {
				Chunk c = pch.getSubChunk(i);
				chunk(c);
			}
			// A parent's data size is 4 plus even child sizes, so this comes to zero after
			// revalidation.
			writePadd(pch.getSize() - pch.getDataSize() - AbstractChunk.COMMON_HEADER_SIZE);
		} else if (ch instanceof DataChunk) {
			DataChunk dch = (DataChunk) ch;
			byte[] data = dch.getData();
			outputStram.write(data);
			// Pads odd data to an even length; e.g. 5 bytes give 14 - 5 - 8 = 1 zero byte.
			writePadd(dch.getSize() - data.length - AbstractChunk.COMMON_HEADER_SIZE);
		}

	}

	private void writePadd(long padding) throws IOException {
		if (padding > 0) {
			for (int i = 0; i < padding; i++) {
				outputStram.write(0);
			}
		}
	}

	private void writeDWORD(long dword) throws IOException {
		writeDWORD(dword, outputStram);
	}

	/**
	 * Writes DWORD value as big-endian bytes
	 */
	private static void writeDWORD(long dword, OutputStream os) throws IOException {
		for (int i = 0; i < Writer.DWORD_LENGTH_IN_BYTES; i++) {
			// Highest byte first, the inverse of Parser.readDWORD; e.g. 258 is written as 00 00 01
			// 02.
			os.write((byte) (((dword >> (DWORD_LENGTH_IN_BYTES - i - 1) * 8) & 0xFF)));
		}
	}

	/**
	 * Reads the file named by the first argument, rebuilds its tree with SimpleHandler and writes
	 * it back to a fixed output path.
	 */
	public static void main(String[] args) 
		throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("com.norvitra.riff.Parser <riff-file>");
			return;
		}
		FileInputStream fis = new FileInputStream(args[0]);
		Handler handler = new SimpleHandler();
		Parser parser = new Parser(handler);
		parser.parse(fis);
		FORMChunk chunk = (FORMChunk) ((SimpleHandler) handler).getRootChunk();
		FileOutputStream fos = new FileOutputStream("e:\\test.avi");
		Writer writer = new Writer(fos);
		writer.writeRIFF(chunk);
	}

	public static byte[] getRIFFAsByteArray(FORMChunk rootChunk) throws IOException {
		// getSize here only sets the initial capacity, taken before writeRIFF recomputes sizes;
		// the buffer grows if more is written.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) rootChunk.getSize());
		Writer w = new Writer(outputStream);
		w.writeRIFF(rootChunk);
		return outputStream.toByteArray();
	}
}
