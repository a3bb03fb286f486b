/*
 * Checked exception that CsvParser throws for malformed input; its message names the broken rule,
 * and the tests compare it literally.
 */
package com.norvitra.common.csv;

/**
 * Exception class for case of CsvParser fatal failures.
 * 
 */

public class CsvParserException extends Exception {

	/**
	 * getCause returns this field, which only the two-argument constructor sets.
	 */
	Throwable cause = null;
	
	public CsvParserException() {
		super();
	}
	
	public CsvParserException(String s) {
		super(s);
	}
	
	public CsvParserException(String s, Throwable cause) {
		super(s);
		this.cause = cause;
	}
	
	public CsvParserException(Throwable cause) {
		super(cause);
	}

	public Throwable getCause() {
		return cause;
	}
}
