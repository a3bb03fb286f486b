/*
 * Leaf chunk holding raw bytes; revalidating sets its data size to the array length, replacing the
 * size read from the header.
 */
package com.norvitra.rtcreator.sound.iff;

public class DataChunk extends AbstractChunk {

	private byte[] data;

	public DataChunk(FourCC cc, long dataSize, byte[] data) {
		super(cc, dataSize);

		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void revalidateSize() {
		setDataSize(data.length);
	}

}
