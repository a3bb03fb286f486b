/*
 * Serializes a chunk tree back to RIFF bytes. writeRIFF first recomputes all sizes, then chunk
 * walks the tree depth-first, writing each id, size, type dword, children or data, and padding in
 * little-endian order. main round-trips a file through Parser and SimpleHandler, and
 * getRIFFAsByteArray collects the same output in memory.
 */
package com.norvitra.rtcreator.sound.riff;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Writer {
    private static final int DWORD_LENGTH_IN_BYTES = 4;

    private OutputStream outputStram;

    /**
     * Creates a new instance of Writer
     */
    public Writer(OutputStream outputStram) {
        this.outputStram = outputStram;
    }

    public void writeRIFF(RIFFChunk riffChunk) throws IOException {
        // Sizes must be recomputed before writing, because headers are emitted before the children
        // and DataChunk padding assumes dataSize equals the array length.
        riffChunk.revalidateSize();
        chunk(riffChunk);
    }

    private void chunk(Chunk chunk) throws IOException {
        // запись самого чанка (fourCC + size)
        writeDWORD(chunk.getId().getFourCC());
        writeDWORD(chunk.getDataSize());

        if (chunk instanceof ParentChunk) {
            ParentChunk parent = (ParentChunk)chunk;

            if (parent instanceof RIFFChunk) {
                writeDWORD(((RIFFChunk)parent).getFormType().getFourCC());
            }
            else if (parent instanceof ListChunk) {
                writeDWORD(((ListChunk)parent).getListType().getFourCC());
            }

            // пишем вложенные чанки
            for (int i = 0; i < parent.getSubChunksCount(); i++) {
                chunk(parent.getSubChunk(i));
            }

            // For a parent this works out to dataSize & 1, the pad byte after an odd total.
            writePadd(parent.getSize() - parent.getDataSize() - 8);
        }
        else if (chunk instanceof DataChunk) {
            DataChunk dataChunk = (DataChunk)chunk;
            byte data[] = dataChunk.getData();
            // запись данных
            outputStram.write(data);
            // After revalidateSize this equals the pad, e.g. 5 data bytes give 5 + 1 - 5 = 1 zero
            // byte.
            writePadd(dataChunk.getSize() - data.length - 8);
        }
    }

    private void writePadd(long size) throws IOException {
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                outputStram.write(0);
            }
        }
    }

    private void writeDWORD(long dword) throws IOException {
        writeDWORD(dword, outputStram);
    }

    private static void writeDWORD(long dword, OutputStream outputStream)
            throws IOException {
        byte [] buffer = new byte [DWORD_LENGTH_IN_BYTES];

        for (int i = 0; i < DWORD_LENGTH_IN_BYTES; i++) {
            // Only the low 32 bits are written, least significant byte first.
            buffer [i] = (byte)((dword >> (i * 8)) & 0xFFL);
            outputStream.write(buffer [i]);
        }
    }

    public static void main(String[] args) throws Exception {
        boolean error = false;

        if (args.length < 1) {
            error = true;
        }

        if (error) {
            System.err.println("com.norvitra.riff.Parser <riff-file>");
            return;
        }

        // The handler rebuilds the tree during parse, so the root is ready once parse returns.
        FileInputStream fis = new FileInputStream(args[0]);
        Handler handler = new SimpleHandler();
        Parser parser = new Parser(handler);
        parser.parse(fis);

        Chunk chunk = ((SimpleHandler)handler).getRootChunk();
        FileOutputStream fos = new FileOutputStream("e:\\test.avi");
        Writer writer = new Writer(fos);
        writer.writeRIFF((RIFFChunk)chunk);
    }

    public static byte [] getRIFFAsByteArray(RIFFChunk riffChunk)
            throws IOException {
        ByteArrayOutputStream baos =
                new ByteArrayOutputStream((int)riffChunk.getSize());
        Writer riffWriter = new Writer(baos);
        riffWriter.writeRIFF(riffChunk);
        return baos.toByteArray();
    }
}
