/*
 * Checked exception BoxFactory throws internally when a box layout is malformed.
 */
package com.norvitra.rtcreator.sound.mp4;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
