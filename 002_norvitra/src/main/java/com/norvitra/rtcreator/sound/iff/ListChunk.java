/*
 * Parent chunk that also carries a list type, the extra dword read and written right after the
 * header; the two-argument constructor fixes the id to LIST.
 */
package com.norvitra.rtcreator.sound.iff;

public class ListChunk extends ParentChunk {

	protected FourCC listType;

	public ListChunk(long dataSize, FourCC listType) {
		this(new FourCC(FourCC.FOURCC_LIST), dataSize, listType);
	}

	public ListChunk(FourCC cc, long dataSize, FourCC listType) {
		super(cc, dataSize);

		this.listType = listType;
	}

	public FourCC getListType() {
		return listType;
	}

}
