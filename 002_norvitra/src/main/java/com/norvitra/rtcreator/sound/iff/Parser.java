/*
 * Reads an IFF-style byte stream as a flat sequence of chunks and passes each one to the handler
 * as soon as it is read. FORM and LIST reads consume only the id, size and type dword, so their
 * children arrive afterwards as further calls, and the handler must rebuild the nesting from the
 * sizes. Data chunks are read whole, including the pad byte after an odd size. The first chunk
 * must be FORM, and any exception ends parsing and goes to the handler rather than being thrown.
 */
package com.norvitra.rtcreator.sound.iff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Parser {
    private static final int DWORD_LENGTH_IN_BITS = 32;
    private static final int DWORD_LENGTH_IN_BYTES = 4;
    protected Handler handler;
    /**
     * Set once the root FORM has been seen; reset by each parse call, as is pos, so an instance
     * can be reused.
     */
    private boolean riff = false;

    /**
     * file position
     */
    private long pos;

    public Parser(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void parse(byte[] byteArray) {
        parse(new ByteArrayInputStream(byteArray));
    }

    public void parse(InputStream is) {
        riff = false;
        pos = 0;
        try {
            // Stops when the stream reports no more bytes, which for ByteArrayInputStream is the
            // exact remaining count.
            while (is.available() > 0) {
                Chunk ch = readChunk(is);
                handler.chunk(ch);
            }
        } catch (Exception e) {
            handler.exception(e);
        }
    }

    private Chunk readChunk(InputStream is) throws IOException {
        FourCC fcc = new FourCC(readDword(is));
        long size = readDword(is);
        // Offset of the chunk start, recorded before pos moves past the 8-byte header.
        long posBeforeChunk = pos;
        pos += 8; // common header
        // E.g. size 5 gives 6, while size 4 stays 4.
        long dataSizeWithPadding = size + (size & 1); // odd sizes are padded to even

        Chunk ch;

        if (!riff) {
            if (fcc.getFourCC() != FourCC.FOURCC_FORM)
                throw new IOException("Malformed AIFF file. Root chunk FORM not found.");
            riff = true;
        }

        // Only the type dword is consumed here; the children follow as separate top-level reads in
        // the parse loop.
        if (fcc.getFourCC() == FourCC.FOURCC_FORM) {
            FourCC formType = new FourCC(readDword(is));
            pos += DWORD_LENGTH_IN_BYTES;
            ch = new FORMChunk(fcc, size, formType);
            ch.setPos(posBeforeChunk);
        } else if (fcc.getFourCC() == FourCC.FOURCC_LIST) {
            FourCC listType = new FourCC(readDword(is));
            pos += DWORD_LENGTH_IN_BYTES;
            ch = new ListChunk(fcc, size, listType);
            ch.setPos(posBeforeChunk);
        } else { // DATA chunk
            // Rejects sizes that are negative or larger than the bytes left, before the array is
            // allocated.
            if (size < 0 || size > is.available()) {
                throw new IOException("Malformed RIFF file. Invalid DATA size " + size + " in " + fcc);
            }
            byte[] data = new byte[(int) size];
            byte[] padding = new byte[(int) (dataSizeWithPadding - size)];

            // Worked offsets: a 5-byte chunk starting at 12 leaves pos at 20 after the header, 25
            // after the data and 26 after the pad byte.
            if (is.read(data) == size) { // read
                pos += size;
                if (padding.length > 0) {
                    int read = is.read(padding);
                    // A pad byte missing at end of stream, where read returns -1, is tolerated.
                    if (read != -1 && read != dataSizeWithPadding - size) {
                        throw new IOException("Malformed RIFF file. Can't read PADDING (" + read + ")");
                    }
                    pos += read;
                }
                ch = new DataChunk(fcc, size, data);
                ch.setPos(posBeforeChunk);
            } else {
                throw new IOException("Malformed RIFF file. Can't read DATA from " + fcc);
            }

        }

        return ch;
    }

    private long readDword(InputStream is) throws IOException {
        byte[] buf = new byte[DWORD_LENGTH_IN_BYTES];
        // A short read, including end of stream, becomes an IOException that parse hands to the
        // handler.
        if (is.read(buf) == buf.length) {
            return readDWORD(buf);
        } else {
            throw new IOException("Unexpected end of file");
        }
    }

    /**
     * Interprets byte array as big-endian DWORD value
     */
    private static long readDWORD(byte[] bytes) {
        long result = 0;

        for (int i = 0; i < DWORD_LENGTH_IN_BYTES; i++) {
            // bytes[0] lands in the top byte; e.g. 00 00 01 02 gives 0x0102 = 258.
            result |= ((bytes[DWORD_LENGTH_IN_BYTES - i - 1] & 0xFF) << (i * 8));
        }

        return result;
    }

}
