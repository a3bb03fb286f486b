package com.norvitra.common;

import java.io.File;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * Returns the name of the file without its path and extension.
	 */
	public static String getFileName(File file) {
		return IOUtils.getFileName(file);
	}

	/**
	 * Returns true if the string is one of the given values.
	 */
	public static boolean in(String value, String[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if all the bytes are printable ASCII characters or
	 * white space (tab, line feed, carriage return).
	 */
	public static boolean isAsciiText(byte[] content) {
		for (int i = 0; i < content.length; i++) {
			int c = content[i] & 0xFF;
			if ((c < 0x20 || c > 0x7E) && c != '\t' && c != '\n' && c != '\r') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the string is "true" or "false" in any case.
	 */
	public static boolean isBool(String value) {
		return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
	}

	/**
	 * Returns the string, or an empty string for null.
	 */
	public static String isNull(String value) {
		return (value == null) ? "" : value;
	}

	/**
	 * Replaces each character outside printable ASCII by a space.
	 */
	public static String replaceNonPrintableCharacters(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			sb.append((c < 0x20 || c > 0x7E) ? ' ' : c);
		}
		return sb.toString();
	}
}
