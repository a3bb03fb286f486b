package com.norvitra.rtcreator;

/**
 *	Exception class, which checks the errors of correct data format while parsing ringtones
 * 
*/
public class RingtoneParseException extends RuntimeException {

	/**
	 * Unchecked, so callers of RingtoneParser.parse are not forced to catch it even though the
	 * interface declares it.
	 */
	public RingtoneParseException() {
	}

	public RingtoneParseException(String s) {
		super(s);
	}

	public RingtoneParseException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public RingtoneParseException(Throwable throwable) {
		super(throwable);
	}
}
