package com.norvitra.rtcreator;

import java.io.Serializable;

/**
 * Extends Serializable, so every implementation's fields must be serializable too.
 */
public interface RingtoneParser extends Serializable{
	
	/**
	 *	Check if this parser can process given data
	 */
	public boolean accepts(byte[] data);
	
	/**
	 *	Parse given data into a Ringtone
	 */
	public Ringtone parse(byte[] data) throws RingtoneParseException;
	
	/**
	 *	Get information about the format of the data provided, including if it is not supported 
	 */
	public String getFormatInfo(byte[] data);
}
