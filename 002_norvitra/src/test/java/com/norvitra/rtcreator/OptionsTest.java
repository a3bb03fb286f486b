/*
 * Checks how Options splits an option string into a name-to-value table and how checked and
 * getCheckedOptions look names up in it.
 */
package com.norvitra.rtcreator;

import junit.framework.TestCase;

public class OptionsTest extends TestCase {

	public void testParsing() {
		// The double space still gives three options: LOOP-COUNT=3 stores the value "3" and a bare
		// name stores "".
		Options options = new Options("SCALE-ALWAYS LOOP-COUNT=3  FREQUENCY-8000");
		assertTrue(options.checked(RingtoneConstants.OPTION_SCALE_ALWAYS));
		// A name with a leading space is expected to match the stored LOOP-COUNT.
		assertTrue(options.checked(" LOOP-COUNT"));
		assertEquals("3", options.getOptionTable().get("LOOP-COUNT"));
		assertEquals("", options.getOptionTable().get("SCALE-ALWAYS"));
		assertFalse(options.checked(RingtoneConstants.OPTION_COMPACT));
		assertEquals(3, options.getCheckedOptions().size());
		// An Options built with no string has nothing checked.
		assertFalse(new Options().checked(RingtoneConstants.OPTION_COMPACT));
	}

	public void testCheckedIndices() {
		Options options = new Options("MR122 MR59");
		// The indices follow the order of the given array, not of the string, so MR59 comes before
		// MR122 even though MR122 was written first.
		int[] checked = options.getCheckedOptions(RingtoneConstants.AMR_OPTIONS);
		assertEquals(2, checked.length);
		assertEquals("MR59", RingtoneConstants.AMR_OPTIONS[checked[0]]);
		assertEquals("MR122", RingtoneConstants.AMR_OPTIONS[checked[1]]);
		// When none of the options is present the result is an empty array, not null.
		assertEquals(0, options.getCheckedOptions(RingtoneConstants.CMX_OPTIONS).length);
		// an option put into the table counts as checked
		options.getOptionTable().put(RingtoneConstants.OPTION_IMA_ADPCM.trim(), "");
		// checked reads the live table, so a key added after parsing counts; the key is trimmed
		// before it is put in the table.
		assertTrue(options.checked(RingtoneConstants.OPTION_IMA_ADPCM));
	}
}
