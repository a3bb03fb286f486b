/*
 * Abstract base for a parsed box, holding its four-character type, its total size in bytes and its
 * starting offset in the buffer.
 */
package com.norvitra.rtcreator.sound.mp4;

public abstract class Box {
	protected String boxType;
	protected int boxSize;
	protected int offset;

	public Box(String type, int boxSize, int offset) {
		this.boxType = type;
		this.boxSize = boxSize;
		this.offset = offset;
	}
	
	public int getFullSize(){
		return boxSize;
	}
	
	public String getType() {
		return boxType;
	}
}
