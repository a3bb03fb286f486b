/*
 * Parent chunk that also carries a form type, the extra dword that Parser reads and Writer writes
 * right after the header; the two-argument constructor fixes the id to FORM.
 */
package com.norvitra.rtcreator.sound.iff;

public class FORMChunk extends ParentChunk {

	protected FourCC formType;

	public FORMChunk(long dataSize, FourCC formType) {
		this(new FourCC(FourCC.FOURCC_FORM), dataSize, formType);
	}

	public FORMChunk(FourCC cc, long dataSize, FourCC formType) {
		super(cc, dataSize);

		this.formType = formType;
	}

	public FourCC getFormType() {
		return formType;
	}

}
