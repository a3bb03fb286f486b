/*
 * Base for every chunk type: holds the four-character id, the declared data size, the parent link
 * and the file offset, and derives the on-disk size from the data size. Subclasses supply
 * revalidateSize to recompute the data size from their contents before writing.
 */
package com.norvitra.rtcreator.sound.iff;

public abstract class AbstractChunk implements Chunk {
	public static final int COMMON_HEADER_SIZE = 8;

	private long pos;
	private FourCC id;
	private long dataSize;

	protected Chunk parent;

	public AbstractChunk(FourCC id, long dataSize) {
		this.id = id;
		this.dataSize = dataSize;
		this.parent = null;
	}

	public long getDataSize() {
		return dataSize;
	}

	protected void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public FourCC getId() {
		return id;
	}

	public byte[] getData() {
		// DataChunk overrides this; parent chunks inherit the throw.
		throw new UnsupportedOperationException();
	}

	public abstract void revalidateSize();

	// ONLY FOR EDITING

	public long getSize() {
		// Header plus data plus one pad byte when the data size is odd; e.g. 5 data bytes give 8 +
		// 5 + 1 = 14.
		return getDataSize() + (getDataSize() & 1) + COMMON_HEADER_SIZE; // padding
	}

	public Chunk getParent() {
		return parent;
	}

	public void setParent(Chunk parent) {
		this.parent = parent;
	}

	public String toString() {
		return new StringBuffer().append("[").append(id.toString()).append(",").append("]").toString();
	}

	public long getPos() {
		return pos;
	}

	public void setPos(long pos) {
		this.pos = pos;
	}

}
