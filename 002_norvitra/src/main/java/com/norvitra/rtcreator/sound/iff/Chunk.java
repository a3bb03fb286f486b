package com.norvitra.rtcreator.sound.iff;

/**
 * getSize covers header, data and padding, while getDataSize covers the data alone.
 */
public interface Chunk {
	// LOW LEVEL STUFF

	public long getDataSize();

	public FourCC getId();

	public byte[] getData();

	// ONLY FOR EDITING

	public long getSize();

	/**
	 * Recomputes the data size from the current content so headers match before writing.
	 */
	public void revalidateSize();

	public Chunk getParent();

	/**
	 * @return position of chunk from the beginning of file
	 */
	public long getPos();

	public void setPos(long pos);

}
