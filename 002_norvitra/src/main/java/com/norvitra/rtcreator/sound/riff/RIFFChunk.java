/*
 * Root RIFF chunk: a ParentChunk carrying the form type that follows its size field, which Parser
 * reads and Writer writes before the sub-chunks.
 */
package com.norvitra.rtcreator.sound.riff;

public class RIFFChunk extends ParentChunk {

    protected FourCC formType;

    /**
     * Creates a new instance of RIFFChunk
     */
    public RIFFChunk(long dataSize, FourCC formType) {
        this(new FourCC(FourCC.FOURCC_RIFF), dataSize, formType);
    }

    public RIFFChunk(FourCC id, long dataSize, FourCC formType) {
        super(id, dataSize);

        this.formType = formType;
    }

    public FourCC getFormType() {
        return formType;
    }
}
