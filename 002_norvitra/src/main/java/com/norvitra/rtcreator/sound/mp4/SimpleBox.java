/*
 * Box with no children, created for every type isContainer rejects.
 */
package com.norvitra.rtcreator.sound.mp4;

public class SimpleBox extends Box {
	public SimpleBox(String type, int boxSize, int offset) {
		super(type, boxSize, offset);
	}
}
