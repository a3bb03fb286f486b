/*
 * Phone queries return empty strings and the volume prompt does nothing; in this package, bare
 * System means this class, not java.lang.System.
 */
package com.fentaria.utilities;

public class System 
{
	public System() {}
	
	public static String getPhoneNumber() 
	{
		// Builds a new String object on each call, so == against "" is false; use equals or
		// isEmpty.
		return new String("");
	}
	
	public static String getPhoneModel() 
	{
		return new String("");
	}
	
	public static void promptMasterVolume() {}
	
}
