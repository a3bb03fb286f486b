/*
 * Chunk that owns an ordered list of child chunks, sets itself as their parent, and computes its
 * own data size from theirs.
 */
package com.norvitra.rtcreator.sound.iff;

import java.util.Vector;

public abstract class ParentChunk extends AbstractChunk {

	private Vector subChunks = new Vector();

	public ParentChunk(FourCC cc, long dataSize) {
		super(cc, dataSize);
	}

	public void addSubChunk(Chunk ch) {
		subChunks.add(ch);
		((AbstractChunk) ch).setParent(this);
	}

	public Chunk getSubChunk(int i) {
		return (Chunk) subChunks.get(i);
	}

	public int getSubChunksCount() {
		return subChunks.size();
	}

	public void revalidateSize() {
		// calc subchunks
		long dataSize = 0;
		for (int i = 0; i < getSubChunksCount(); i++) {
			Chunk ch = getSubChunk(i);
			// Children are revalidated first so their getSize reflects current contents, recursing
			// down the whole subtree.
			ch.revalidateSize();
			dataSize += ch.getSize();
		}
		// Adds 4 for the type dword of FORM and LIST; e.g. data children of 5 and 4 bytes give 14
		// + 12 + 4 = 30.
		setDataSize(dataSize + 4);
	}

	public String toString() {
		return new StringBuffer().append("[").append(getId().toString()).append(",").append(getSubChunksCount()).append("]").toString();
	}

}
