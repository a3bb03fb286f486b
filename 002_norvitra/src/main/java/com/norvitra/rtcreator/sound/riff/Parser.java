/*
 * Reads a RIFF byte stream as a flat sequence of chunks, handing each to the Handler as soon as it
 * is read. A RIFF or LIST header yields a parent chunk whose children follow as later chunks, so
 * the handler has to rebuild nesting from the sizes. pos tracks the byte offset where each chunk
 * starts, and riff requires the first chunk of each parse to be a RIFF chunk.
 */
package com.norvitra.rtcreator.sound.riff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Данный парсер не проверяет строго правильность RIFF файла, он только лишь
 * читает его.
 * Результатом работы будут полученные чанки, а не сам
 * RIFF файл. Парсер только лишь сигнализирует Handler'у о том,
 * что был найден новый чанк.
 */

public class Parser {
    private static final int DWORD_LENGTH_IN_BYTES = 4;
    private static final int DWORD_LENGTH_IN_BITS = 32;

    private boolean riff = false;

    protected Handler handler;

    private long pos;

    /**
     * Creates a new instance of Parser
     */
    public Parser(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void parse(byte [] data) {
        parse(new ByteArrayInputStream(data));
    }

    /**
     * Resets per-call state, reads until the stream reports no bytes available, and routes any
     * exception to the handler, which ends the parse.
     */
    public void parse(InputStream stream) {
        riff = false;
        pos = 0;

        try {
            while (stream.available() > 0) {
                Chunk chunk = readChunk(stream);
                handler.chunk(chunk);
            }
        }
        catch (Exception e) {
            handler.exception(e);
        }
    }

    private Chunk readChunk(InputStream stream) throws IOException {
        FourCC fourcc = new FourCC(readDword(stream));
        long size = readDword(stream);
        // Offset where the header began; pos then advances past the 8-byte id and size.
        long chunk_pos = this.pos;
        this.pos += 8;
        // Odd sizes carry one pad byte, so a size of 5 occupies 6 bytes.
        long paddedSize = size + (size & 0x1);

        // Правильный ли это файл
        if (!riff) {
            if (fourcc.getFourCC() == FourCC.FOURCC_RIFF) {
                riff = true;
            }
            else {
                throw new IOException("Malformed RIFF file. Root chunk "
                        + "RIFF not found.");
            }
        }

        // Parent chunks read only their type dword here; the sub-chunks stay in the stream for
        // later calls.
        if (fourcc.getFourCC() == FourCC.FOURCC_RIFF) {
            // чтение формы
            FourCC type = new FourCC(readDword(stream));
            this.pos += DWORD_LENGTH_IN_BYTES;
            RIFFChunk chunk_tmp = new RIFFChunk(fourcc, size, type);
            chunk_tmp.setPos(chunk_pos);
            return chunk_tmp;
        }
        else if (fourcc.getFourCC() == FourCC.FOURCC_LIST) {
            // чтение формы
            FourCC type = new FourCC(readDword(stream));
            this.pos += DWORD_LENGTH_IN_BYTES;
            ListChunk chunk_tmp = new ListChunk(fourcc, size, type);
            chunk_tmp.setPos(chunk_pos);
            return chunk_tmp;
        }
        else {
            // A declared size larger than the remaining bytes gives an empty chunk with size 0,
            // and nothing is consumed.
            if (size > stream.available()) {
                return new DataChunk(fourcc, 0, new byte [0]);
            }

            // чтение самих данных
            byte [] data = new byte [(int)size];
            byte [] padding = new byte [(int)(paddedSize - size)];

            // The data must come back from a single read; otherwise the chunk is rejected.
            if (stream.read(data) == size) {
                this.pos += size;
                // чтение выравнивания
                if (padding.length > 0) {
                    int n = stream.read(padding);

                    if (n != -1 && n != paddedSize - size) {
                        throw new IOException("Malformed RIFF file. Can't read"
                                + " PADDING (" + n + ")");
                    }
                    this.pos += n;
                }
            }
            else {
                throw new IOException("Malformed RIFF file. Can't read DATA"
                        + " from " + fourcc);
            }

            DataChunk chunk_tmp = new DataChunk(fourcc, size, data);
            chunk_tmp.setPos(chunk_pos);
            return chunk_tmp;
        }
    }

    /**
     * Four bytes form one little-endian dword, e.g. 01 00 00 00 becomes 1.
     */
    private long readDword(InputStream stream) throws IOException {
        byte [] buffer = new byte [DWORD_LENGTH_IN_BYTES];

        if (stream.read(buffer) == buffer.length) {
            return readDWORD(buffer);
        }
        else {
            throw new IOException("Unexpected end of file");
        }
    }

    private static long readDWORD(byte [] data) {
        long result = 0;

        for (int i = 0; i < DWORD_LENGTH_IN_BYTES; i++) {
            // Masking with 0xFF stops sign extension of bytes above 0x7F.
            result |= ((long)(data [i] & 0xFF) << (i * 8));
        }

        return result;
    }
}
