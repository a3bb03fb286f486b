package com.norvitra.rtcreator;

/**
 * Thrown when an instrument number doesn't exist or an instrument can't take the place of another one
 */
public class IncorrectInstrumentException extends RuntimeException {

  public IncorrectInstrumentException(String message) {
    super(message);
  }
}
