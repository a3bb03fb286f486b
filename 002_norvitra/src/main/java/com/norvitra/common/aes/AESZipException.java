/*
 * Checked exception for AES zip failures. It stores its cause in its own field, and getCause
 * returns that field instead of Throwable's cause.
 */
package com.norvitra.common.aes;

/**
 * 
 *Exception for AESZip operations.
 */
public class AESZipException extends Exception {
	Throwable cause=null;

	public AESZipException() {
		super();
	}

	public AESZipException(String message) {
		super(message);
	}

	public AESZipException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	public AESZipException(Throwable cause) {
		super(cause);
		this.cause=cause;
	}
	
	/**
	 * Returns null after the no-argument and message-only constructors.
	 */
	public Throwable getCause(){
		return cause;
	}
}
