package com.norvitra.common;

import java.util.Vector;

/**
 * A command line built option by option.
 */
public class StringOptionList {

	private Vector options = new Vector();

	public void add(String option) {
		options.addElement(option);
	}

	public void add(String option, String value) {
		add(option);
		add(value);
	}

	public void add(String option, int value) {
		add(option, String.valueOf(value));
	}

	public void add(StringOptionList list) {
		for (int i = 0; i < list.options.size(); i++) {
			options.addElement(list.options.elementAt(i));
		}
	}

	/**
	 * Adds the option and its value only if the value is not null nor empty.
	 */
	public void addIfNotEmpty(String option, String value) {
		if (value != null && value.length() > 0) {
			add(option, value);
		}
	}

	public String[] toStringArray() {
		String[] result = new String[options.size()];
		options.copyInto(result);
		return result;
	}
}
