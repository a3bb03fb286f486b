/*
 * Decodes box headers from a byte buffer, decides which box types hold child boxes, and searches a
 * parsed tree by type. BoxFactory uses getBoxSize, getBoxType, isContainer and getBoxHeaderSize
 * while parsing; searchBox works on the lists it produces.
 */
package com.norvitra.rtcreator.sound.mp4;

import java.util.ArrayList;
import java.util.Iterator;

public class BoxUtils {
	public static final String BOXTYPE_MOOV = "moov";
	public static final String BOXTYPE_HNTI = "hnti";
	public static final String BOXTYPE_STBL = "stbl";
	public static final String BOXTYPE_MDIA = "mdia";
	public static final String BOXTYPE_DINF = "dinf";
	public static final String BOXTYPE_MINF = "minf";
	public static final String BOXTYPE_SCHI = "schi";
	public static final String BOXTYPE_SINF = "sinf";
	public static final String BOXTYPE_UDTA = "udta";
	public static final String BOXTYPE_ILST = "ilst";
	public static final String BOXTYPE_EDTS = "edts";
	public static final String BOXTYPE_TRAK = "trak";
	public static final String BOXTYPE_STSD = "stsd";
	public static final String BOXTYPE_META = "meta";
	public static final String BOXTYPE_S263 = "s263";
	public static final String BOXTYPE_META_ART = "\0xA9ART";
	public static final String BOXTYPE_MP4A = "mp4a";

	public static boolean isContainer(String type) {
		if(
			(type.equals(BOXTYPE_MOOV))
			|| (type.equals(BOXTYPE_HNTI))
			|| (type.equals(BOXTYPE_STBL))
			|| (type.equals(BOXTYPE_MDIA))
			|| (type.equals(BOXTYPE_DINF))
			|| (type.equals(BOXTYPE_MINF))
			|| (type.equals(BOXTYPE_EDTS))
			|| (type.equals(BOXTYPE_ILST))
			|| (type.equals(BOXTYPE_UDTA))
			|| (type.equals(BOXTYPE_SINF)) 
			|| (type.equals(BOXTYPE_SCHI))
			|| (type.equals(BOXTYPE_TRAK))
			|| (type.equals(BOXTYPE_STSD))
			|| (type.equals(BOXTYPE_META))
		) return true;
		
		return false;
	}
	
	public static int getBoxSize(byte[] b, int off) {
		// Reads the four bytes at off as a big-endian value into an int, so sizes of 2^31 or more
		// come out negative; bytes 00 00 01 00 give 256.
		int size = ((b[0 + off] & 0xFF) << 24) + ((b[1 + off] & 0xFF) << 16)
				+ ((b[2 + off] & 0xFF) << 8) + ((b[3 + off] & 0xFF) << 0);
		return size;
	}

	public static String getBoxType(byte[] b, int off) {
		return "" + (char) b[4 + off] + (char) b[5 + off] + (char) b[6 + off]
				+ (char) b[7 + off];
	}

	/**
	 * Gives the bytes to skip before the first child: stsd children start 16 bytes in, meta
	 * children 12, and all other containers 8.
	 */
	public static int getBoxHeaderSize(Box box) { 
		if(box.getType().equals(BoxUtils.BOXTYPE_STSD))
			return 16;	
		else if (box.getType().equals(BoxUtils.BOXTYPE_META))
			return 12;
		else
			return 8;
	}
	
	/**
	 * Depth-first search in list order that returns the first box of the given type or null; a
	 * matching container is returned without looking inside it, and a non-matching container is
	 * searched before its later siblings.
	 */
	public static Box searchBox(ArrayList List, String type){
		Box box = null;
		Iterator iter = List.iterator();
		Box findBox;

		while(iter.hasNext()){
			findBox = (Box)iter.next();
			if(findBox.getType().equals(type)) {
				box = findBox;
			} else if (findBox instanceof ContainerBox) {				
				box = BoxUtils.searchBox(((ContainerBox)findBox).getChildren(), type);
			}
			
			if (box != null) {
				break;
			}
		}
	
		return box;
	}
}
