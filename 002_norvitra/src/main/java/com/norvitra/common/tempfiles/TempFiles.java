package com.norvitra.common.tempfiles;

import java.io.File;
import java.util.Random;

/**
 * Common util for temp files
 */
public class TempFiles {

	/**
	 * Get temporary folder
	 * @return eg "/tmp/" or "C:\TEMP\", or "" if the temp folder
	 * can't be identified  
	 */
	public static String getTempFolder(){
		String folder = System.getProperty("java.io.tmpdir");
		// With no usable temp directory the result is "", so file names become relative to the
		// working directory.
		if (folder != null && new File(folder).exists()){
			if (!folder.endsWith(File.separator)){
				folder += File.separator;
			}
		}else{
			folder = "";	
		}
		return folder;
	}
	
	/**
	 * Generate a temp file name based on current time 
	 * and a random number
	 */
    public static String getTempFileName(){
        // Millisecond time and random number are concatenated without padding. Example: /tmp/ +
        // 1234567890123 + 42 gives /tmp/123456789012342.tmp. The name is not checked against
        // existing files.
        return getTempFolder() + System.currentTimeMillis() 
        + random.nextInt(1000000) + ".tmp";
    }
    
    /**
     * Random number generator
     */
    protected static Random random = new Random();
}
