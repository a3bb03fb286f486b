package com.norvitra.rtcreator.sound.filtering;

/**
 * A filter of the samples of one channel.
 */
public interface Filter {
	/**
	 * Filters samples, starting from silence. The input is left as it is.
	 * 
	 * @param samples
	 * @return the filtered samples, as many as given
	 */
	public int[] filter(int[] samples);
}
