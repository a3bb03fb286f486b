/*
 * Wraps a four-character code packed into a number, with the first argument of getFourCC in the
 * lowest byte; chunk ids are compared through getFourCC values rather than object equality.
 */
package com.norvitra.rtcreator.sound.iff;

public class FourCC {
	protected long fourcc;
	private String debugHelper;

	public static final long FOURCC_FORM = FourCC.getFourCC('M', 'R', 'O', 'F'); // 'FORM'
	public static final long FOURCC_LIST = FourCC.getFourCC('T', 'S', 'I', 'L'); // 'LIST'

	public FourCC(long fourcc) {
		this.fourcc = fourcc;
		this.debugHelper = toString();
	}

	public long getFourCC() {
		return fourcc;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("xxxx");
		// The lowest byte becomes the first character and the highest byte the last.
		buf.setCharAt(0, (char) ((fourcc & 0x000000FF) >> 0));
		buf.setCharAt(1, (char) ((fourcc & 0x0000FF00) >> 8));
		buf.setCharAt(2, (char) ((fourcc & 0x00FF0000) >> 16));
		buf.setCharAt(3, (char) ((fourcc & 0xFF000000) >> 24));
		return buf.toString();
	}

	public static long getFourCC(int right0, int right1, int right2, int right3) {
		// Each argument is taken as one byte; e.g. ('M','R','O','F') puts 'M' in bits 0-7 and 'F'
		// in bits 24-31, which matches the big-endian value Parser reads from the bytes F, O, R,
		// M.
		return right0 | (right1 << 8) | (right2 << 16) | (right3 << 24);
	}
}
