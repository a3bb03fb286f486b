/*
 * Unchecked failure for ringtone conversion; each constructor passes its message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.norvitra.rtcreator;

public class RingtoneConvertException extends RuntimeException {

	// Constructors ----------------------------------------------------------

	public RingtoneConvertException() {
		super();
	}

	public RingtoneConvertException(String message) {
		super(message);
	}

	public RingtoneConvertException(String message, Throwable cause) {
		super(message, cause);
	}

	public RingtoneConvertException(Throwable cause) {
		super(cause);
	}
}
