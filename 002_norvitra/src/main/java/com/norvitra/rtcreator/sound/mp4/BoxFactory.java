/*
 * Parses a byte buffer into a tree of boxes, stepping across sibling boxes by their sizes and
 * recursing into container types just past their header. A malformed size anywhere yields an empty
 * list instead of a partial tree.
 */
package com.norvitra.rtcreator.sound.mp4;

import java.util.ArrayList;

public abstract class BoxFactory {

	public static ArrayList parseMpeg(byte[] buffer) {
		ArrayList boxList = new ArrayList();
		try {
			parseBytes(boxList, buffer, 0, buffer.length);
		} catch (ParseException e) {
			return new ArrayList();
		}
		return boxList;
	}
	
	private static void parseBytes(ArrayList boxList, byte[] buffer, int offset, int size) throws ParseException{
		Box box;
		for (int tmpoffset = offset; tmpoffset < offset + size; tmpoffset += box.getFullSize()) {
			if(tmpoffset < 0 || buffer.length - tmpoffset < 8)	throw new ParseException("MPEG4 parsing error.");
			int boxSize = BoxUtils.getBoxSize(buffer, tmpoffset);
			// Rejects zero or negative sizes, which would stop the offset from moving forward, and
			// sizes that overrun the parent range or the buffer.
			if(boxSize <= 0 || boxSize > size || boxSize > buffer.length - tmpoffset)	throw new ParseException("MPEG4 parsing error.");
			
			String boxType = BoxUtils.getBoxType(buffer, tmpoffset);
			
			if(BoxUtils.isContainer(boxType)) {
				box = new ContainerBox(boxType, boxSize, tmpoffset);
				
				int boxHeaderSize = BoxUtils.getBoxHeaderSize(box);
				
				parseBytes(((ContainerBox)box).getChildren(), buffer, tmpoffset + boxHeaderSize, box.getFullSize() - boxHeaderSize);
			} else {
				box = new SimpleBox(boxType, boxSize, tmpoffset);
			}
			boxList.add(box);
		}
	}
}
