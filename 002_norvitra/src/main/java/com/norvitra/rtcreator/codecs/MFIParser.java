/*
 * Detects MFI data by its leading bytes and parses it by handing the whole array to MFIFile, which
 * builds the Ringtone.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.sound.mfi.MFIFile;

public class MFIParser implements RingtoneParser {
    public Ringtone parse(byte[] content) throws RingtoneParseException {
	MFIFile mfiFile = new MFIFile(content);
	return mfiFile.convertToRingtone();
    }

    public boolean accepts(byte[] content) {
	// Needs more than four bytes starting with ASCII "melo"; exactly four bytes "melo" are
	// refused.
	if (content.length > 4&&content[0]=='m'&&content[1]=='e'&&content[2]=='l'&&content[3]=='o')
	    return true;
	else
	    return false;
    }

    public String getFormatInfo(byte[] bytes) {
	return "MFI";
    }
}
