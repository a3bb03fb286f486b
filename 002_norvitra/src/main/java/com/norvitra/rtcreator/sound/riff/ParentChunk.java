/*
 * Base for chunks that hold an ordered list of child chunks, linking each child back to this
 * parent and recomputing its own size from them.
 */
package com.norvitra.rtcreator.sound.riff;

import java.util.Vector;

public abstract class ParentChunk extends AbstractChunk {

    private Vector subChunks = new Vector();

    /**
     * Creates a new instance of ParentChunk
     */
    public ParentChunk(FourCC id, long dataSize) {
        super(id, dataSize);
    }

    /**
     * Children must extend AbstractChunk, since the parent link is set through that class.
     */
    public void addSubChunk(Chunk chunk) {
        subChunks.add(chunk);
        ((AbstractChunk)chunk).setParent(this);
    }

    public Chunk getSubChunk(int index) {
        return (Chunk)subChunks.get(index);
    }

    public int getSubChunksCount() {
        return subChunks.size();
    }

    public void revalidateSize() {
        long size = 0;
        int n = getSubChunksCount();

        for (int i = 0; i < n; i++) {
            Chunk chunk = getSubChunk(i);
            chunk.revalidateSize();
            size += chunk.getSize();
        }

        // The extra 4 counts the form or list type dword; e.g. data children of 3 and 4 bytes give
        // 12 + 12 + 4 = 28.
        setDataSize(size + 4);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append(getId().toString());
        sb.append(",");
        sb.append(getSubChunksCount());
        sb.append("]");

        return sb.toString();
    }
}
