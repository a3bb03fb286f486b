/*
 * Leaf chunk holding raw bytes; revalidateSize resets the declared size to the array length, which
 * Writer's padding count depends on.
 */
package com.norvitra.rtcreator.sound.riff;

public class DataChunk extends AbstractChunk {

    /** Данные */
    private byte [] data;

    /**
     * Creates a new instance of DataChunk
     */
    public DataChunk(FourCC id, long dataSize, byte[] data) {
        super(id, dataSize);

        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void revalidateSize() {
        setDataSize(data.length);
    }
}
