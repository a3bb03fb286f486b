/*
 * Holds a ringtone's descriptive tags as a Hashtable from tag name to value. Public string
 * constants name the standard tags, such as title, artist or album, and extra ones, such as
 * protection or technician. Callers use the table directly or read through getStringInfo, which
 * casts a value to String, and toString dumps every entry.
 */
package com.norvitra.rtcreator;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	Store meta information of ringtone file
 *	
*/
public class RingtoneMetaInformation{
	// Standart meta-tags
	public static String TITLE = "title";
	public static String COMPOSER = "composer";
	public static String COPYRIGHT = "copyright";
	public static String ARTIST = "artist";
	public static String LYRICIST = "lyricist";
	public static String ALBUM = "album";
	public static String YEAR = "year";
	public static String COMMENT = "comment";
	public static String GENRE = "genre";
	public static String TRACK = "track";
	public static String ORIGINAL_ARTIST = "original.artist";
	public static String ENCODED_BY = "encoded.by";
	public static String DATE = "date";

	// Extra meta-tags
	public static String PROTECTION = "protection"; 
	public static String SOFTWARE = "software";
	public static String COMMISSIONED = "commissioned";
	public static String MEDIUM = "medium";
	public static String PRODUCT = "product";
	public static String SUBJECT = "subject";
	public static String SOURCE = "source";
	public static String TECHNICIAN = "technician";
	
	/**
	 * Keyed by tag name. Hashtable rejects null keys and values, so a tag is either present with a
	 * value or absent.
	 */
	private Hashtable metaInfo = new Hashtable();
	
	public Hashtable getMetaInfo(){ return metaInfo; }
	public void setMetaInfo(Hashtable metaInfo){ this.metaInfo = metaInfo; }
	
	//////////////////////////
	
	public String getStringInfo(String key){ return (String)metaInfo.get(key); }
	
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		Enumeration keys = metaInfo.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			// One line per entry, as key, space, value. The order is whatever the Hashtable
			// enumeration yields, not insertion order.
			buffer.append(key+" "+metaInfo.get(key).toString()+"\n");	
		}
		return buffer.toString();
	}
}
