/*
 * LIST chunk: a ParentChunk that also carries a list-type code, which Parser reads after the size
 * and Writer writes back.
 */
package com.norvitra.rtcreator.sound.riff;

public class ListChunk extends ParentChunk {

    protected FourCC listType;

    /**
     * Creates a new instance of ListChunk
     */
    public ListChunk(long dataSize, FourCC listType) {
        this(new FourCC(FourCC.FOURCC_LIST), dataSize, listType);
    }

    public ListChunk(FourCC id, long dataSize, FourCC listType) {
        super(id, dataSize);

        this.listType = listType;
    }

    public FourCC getListType() {
        return listType;
    }

}
