/*
 * Reads a whole MPEG-4 file from a fixed path into memory, parses it into boxes, finds the box of
 * type "meta" and prints its type, then the type of each of its children.
 */
package com.norvitra.rtcreator.test;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.sound.mp4.Box;
import com.norvitra.rtcreator.sound.mp4.BoxFactory;
import com.norvitra.rtcreator.sound.mp4.BoxUtils;
import com.norvitra.rtcreator.sound.mp4.ContainerBox;

import java.io.IOException;
import java.util.ArrayList;

import junit.framework.TestCase;

/**
 * Test extracting metainformation from MPEG-4 ( QuickTime container )
 */
public class BoxFactorySample extends TestCase {

	public static void main(String[] args) throws IOException {
		byte[] bytes = IOUtils.getFileContents("d://tests/air.mpeg");
		ContainerBox box = (ContainerBox) BoxUtils.searchBox(
				BoxFactory.parseMpeg(bytes), "meta");
		System.out.println(box.getType());
		// Only direct children are printed; boxes nested deeper are not walked.
		for (Box b : (ArrayList<Box>) box.getChildren()) {
			System.out.println(b.getType());
		}
	}
}
