package com.norvitra.rtcreator.gui;

/**
 * Thrown when no known ringtone type matches a format, an extension or
 * the data of a file.
 */
public class UnsupportedFormatException extends Exception {

    public UnsupportedFormatException(String message) {
        super(message);
    }
}
