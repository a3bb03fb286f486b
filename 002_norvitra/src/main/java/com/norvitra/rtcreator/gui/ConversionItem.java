/*
 * Items that the GUI lists and converts: display strings, type, format, identity, path, title and
 * ringtone count. The convert method does the work with a caller-supplied ConversionStrategy and
 * may throw parse or conversion exceptions.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;

/**
 * An item that can be converted, with its display properties.
 */
public interface ConversionItem {

    public String getDisplaySize();

    public String getDisplayDuration();

    public String getDisplayChannels();

    public String getDisplayName();

    public String getType();

    public String getFormat();

    public void convert(ConversionStrategy strategy) throws RingtoneConvertException, RingtoneParseException;

    public String getUniqueName();

    public int getRingtoneCount();

    public File getPath();

    public String getTitle();

    public void setTitle(String title);
}
