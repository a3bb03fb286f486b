package com.norvitra.rtcreator;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Options of a converter, given as the part of a format string after the format name
 * (e.g. <code>"SCALE-ALWAYS LOOP-COUNT=3"</code> of <code>"NOKIA SCALE-ALWAYS LOOP-COUNT=3"</code>).
 * <p/>
 * The options are separated by spaces. An option is either a flag (<code>SCALE-ALWAYS</code>) or a
 * <code>NAME=value</code> pair (<code>LOOP-COUNT=3</code>). Option names are kept as written, without the
 * leading space that the option constants of {@link RingtoneConstants} carry.
 */
public class Options {

  /**
   * Option name -> value (an empty string for a flag)
   */
  private Hashtable optionTable = new Hashtable();

  public Options() {
  }

  /**
   * Parses the options of the given string
   *
   * @param options options separated by spaces, each a flag or a <code>NAME=value</code> pair
   */
  public Options(String options) {
    if (options == null) return;
    StringTokenizer tokens = new StringTokenizer(options, " ");
    while (tokens.hasMoreTokens()) {
      String option = tokens.nextToken();
      int eq = option.indexOf('=');
      if (eq == -1) {
        optionTable.put(option, "");
      } else {
        optionTable.put(option.substring(0, eq), option.substring(eq + 1));
      }
    }
  }

  /**
   * Checks whether the option is set
   *
   * @param option option name, usually with a leading space as in the <code>RingtoneConstants</code> (" COMPACT")
   */
  public boolean checked(String option) {
    return optionTable.containsKey(option.trim());
  }

  /**
   * Returns the indices of the given options that are set, in the order of the array
   *
   * @param options option names (without the leading space, e.g. <code>RingtoneConstants.AMR_OPTIONS</code>)
   */
  public int[] getCheckedOptions(String[] options) {
    Vector indices = new Vector();
    for (int i = 0; i < options.length; i++) {
      if (checked(options[i])) indices.addElement(new Integer(i));
    }
    int[] result = new int[indices.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((Integer) indices.elementAt(i)).intValue();
    }
    return result;
  }

  /**
   * Returns all options that are set: option name -> value (empty for a flag)
   */
  public Hashtable getCheckedOptions() {
    return optionTable;
  }

  /**
   * Returns the table of the options: option name -> value (empty for a flag). Changes to the table
   * change the options.
   */
  public Hashtable getOptionTable() {
    return optionTable;
  }
}
