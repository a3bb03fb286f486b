package com.norvitra.rtcreator;

/**
 * A format added from outside the library: its parser and converter classes, as given by the
 * <code>rtc.codecs.&lt;name&gt;.*</code> system properties (see {@link Config})
 */
public class ExternalCodec {
  private String format;
  private String extension;
  private String parser;
  private String parserParam;
  private String converter;
  private String convParam;

  public ExternalCodec() {
  }

  /**
   * Name the format is registered under (e.g. "MYFORMAT")
   */
  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  /**
   * File extension of the format
   */
  public void setExtension(String extension) {
    this.extension = extension;
  }

  /**
   * Class name of the <code>RingtoneParser</code> of the format
   */
  public String getParser() {
    return parser;
  }

  public void setParser(String parser) {
    this.parser = parser;
  }

  public void setParserParam(String parserParam) {
    this.parserParam = parserParam;
  }

  /**
   * Class name of the <code>AbstractRingtoneConverter</code> of the format
   */
  public String getConverter() {
    return converter;
  }

  public void setConverter(String converter) {
    this.converter = converter;
  }

  public void setConvParam(String convParam) {
    this.convParam = convParam;
  }
}
