package com.norvitra.rtcreator;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Static configuration
 */
public class Config implements Serializable {
  private static boolean verbose = true;

  public static String prefix = "rtc.codecs.";// rtc.codecs.xxx.converter=

  /**
   * Registers the parser and converter of each <code>ExternalCodec</code> in a configuration <code>HashMap</code>
   *
   * @param externals array of ExternalCodec to be processed
   * @param cfg       a configuration HashMap, if it's <code>null</code> it is generated
   */

  public static void readExternalFormats(HashMap cfg, ExternalCodec[] externals) {
    if (cfg == null) cfg = new HashMap();
    // Both classes are instantiated before any put, so a failing codec adds no entries. Its
    // exception is printed only when verbose, and the loop goes on.
    for (int loop = 0; loop < externals.length; loop++)
      try {
        RingtoneParser parser = (RingtoneParser) Class.forName(externals[loop].getParser()).newInstance();
        AbstractRingtoneConverter converter = (AbstractRingtoneConverter) Class.forName(externals[loop].getConverter()).newInstance();
        // Keys per format: format maps to "present", format-c to the converter and format-p to the
        // parser. A converter not extending AbstractRingtoneConverter fails the cast and is
        // skipped.
        cfg.put(externals[loop].getFormat(), "present"); // for format list
        cfg.put(externals[loop].getFormat() + "-c", converter); // converter
        cfg.put(externals[loop].getFormat() + "-p", parser); // parser
      } catch (Exception e) {
        if (verbose) e.printStackTrace();
      }
  }

  /**
   * The same as above but reads the codecs from the system properties
   *
   * @param cfg a configuration HashMap, if it's <code>null</code> it is generated
   */

  public static void readExternalFormats(HashMap cfg) {
    readExternalFormats(cfg, getExternals());
  }

  private static ExternalCodec[] getExternals() {
    Enumeration e = System.getProperties().keys(); // list of codec names
    HashSet names = new HashSet();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      if (key.startsWith(prefix)) {
        String temp = key.substring(prefix.length());
        // The codec name is the text up to the next dot, e.g. rtc.codecs.foo.converter gives foo.
        // Keys with no further dot are ignored, and the set keeps each name once.
        if (temp.indexOf(".") == -1) continue;
        names.add(temp.substring(0, temp.indexOf(".")));
      }
    }
    Vector result = new Vector();
    for (Iterator it = names.iterator(); it.hasNext(); ) {
      ExternalCodec newCodec = new ExternalCodec();
      String name = (String) it.next();

      // An absent property gives null for that field.
      newCodec.setConverter(System.getProperty(prefix + name + ".converter"));
      newCodec.setConvParam(System.getProperty(prefix + name + ".converter.param"));
      newCodec.setParser(System.getProperty(prefix + name + ".parser"));
      newCodec.setParserParam(System.getProperty(prefix + name + ".parser.param"));
      newCodec.setExtension(System.getProperty(prefix + name + ".extension"));
      newCodec.setFormat(System.getProperty(prefix + name + ".format"));
      result.add(newCodec);
    }
    ExternalCodec[] topReturn = new ExternalCodec[result.size()];
    System.arraycopy(result.toArray(), 0, topReturn, 0, topReturn.length);
    return topReturn;
  }
}
