/*
 * Box whose child boxes are collected into a list that BoxFactory fills while parsing.
 */
package com.norvitra.rtcreator.sound.mp4;

import java.util.ArrayList;

public class ContainerBox extends Box {
	private ArrayList childList = new ArrayList();

	public ContainerBox(String type, int boxSize, int offset) {
		super(type, boxSize, offset);
	}

	public ArrayList getChildren() {
		return childList;
	}
}
