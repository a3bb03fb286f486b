/*
 * Supplies the CMX-specific parts of the shared compact-media header: the file tag string, and a
 * version chunk whose four-digit code comes from the first checked CMX option, or from 4.0 when
 * none is checked.
 */
package com.norvitra.rtcreator.sound.cmx;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.sound.compact.CompactMediaFileHeader;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileVersionChunk;

/**
 * Represents CMX file header
 *
 */
public class CMXFileHeader extends CompactMediaFileHeader {

	public static final String CMX_HEADER_TITLE = "cmid";

	
	/* (non-Javadoc)
	 * @see com.norvitra.rtcreator.sound.compact.CompactMediaFileHeader#createCompactMediaFileVersionChunk(com.norvitra.rtcreator.Options)
	 */
	public CompactMediaFileVersionChunk createCompactMediaFileVersionChunk(Options options) {
		// This default applies when no CMX option is checked. Only the first checked option
		// counts, with a leading space added to match the keys below.
		String selectedCMX = " CMX40";
		int checkedOptions[] = options.getCheckedOptions(RingtoneConstants.CMX_OPTIONS);

		if (checkedOptions.length > 0) {
			selectedCMX = new StringBuffer( " " ).append(
					RingtoneConstants.CMX_OPTIONS[checkedOptions[0]]).toString();
		}
	
		return new CompactMediaFileVersionChunk(getCMXVersionString(selectedCMX));
	
	}

	/**
	 * 
	 * @param cmxVarsionInfo selected CMX option
	 * @return CMX Version String
	 */
	public String getCMXVersionString(String cmxVarsionInfo){
		// The option names map to fixed version codes, so 3.1 gives "0401". Any other string
		// returns null, which is passed on to the version chunk.
		if (cmxVarsionInfo.equals(" CMX1X")) {	 //CMX 1.0 
			return new String("0100");
		}
		else
			if (cmxVarsionInfo.equals(" CMX2X")) {	//CMX 2.0 
				return new String("0300");
			}
			else
				if (cmxVarsionInfo.equals(" CMX30")) {	//CMX 3.0 
					return new String("0400");
				}
				else
					if (cmxVarsionInfo.equals(" CMX31")) { //CMX 3.1 
						return new String("0401");
					}
					else
						if (cmxVarsionInfo.equals(" CMX40")) {	//CMX 4.0 
							return new String("0500");
						}
						else
							if (cmxVarsionInfo.equals(" CMX41")) {	//CMX 4.1 
								return new String("0510");
							}
							else
								if (cmxVarsionInfo.equals(" CMX43")) {	//CMX 4.3 
									return new String("0520");
								}
								else {
									return null;	
									
								}
							
	}


	/* (non-Javadoc)
	 * @see com.norvitra.rtcreator.sound.compact.CompactMediaFileHeader#getFileHeaderString()
	 */
	public String getFileHeaderString() {
		// This tag is the one parse consumes as the first four bytes of a file.
		return new String(CMX_HEADER_TITLE);
	}

}
