/*
 * Decodes QCP data through an external parser selected by the QCP parser configuration in
 * Environment, and recognises QCP files by their RIFF header. Entry 0 of the configuration names
 * the decoder and entry 1 goes to the decoder's constructor. An empty name, or any name other than
 * QUALCOMM, raises RingtoneParseException. main is a manual test that opens a QCP file and saves
 * it as WAVE.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.codecs.external.QualcommPureVoiceQCPParser;

/**
 * QCP parser
 */
public class QCPParser implements RingtoneParser {

	public static final String QUALCOMM_PARSER = "QUALCOMM";

	public Ringtone parse(byte[] theMessage) {
		String[] converterConfig = Environment.getQCPParserConfig();
		if (converterConfig[0].equals("")) {
			throw new RingtoneParseException("QCP parser is not configured!");
		}

		// Check
		if (converterConfig[0].equalsIgnoreCase(QUALCOMM_PARSER)) {
			
			return new QualcommPureVoiceQCPParser(converterConfig[1]).parse(theMessage);
		} else {
			
			throw new RingtoneParseException("Unsupported QCP decoder used");
		}

	}

	public static String[] getSupportedCodecs() {
		
		String[] toReturn = { QUALCOMM_PARSER };
		return toReturn;
	}

	/**
	 * Bytes 4 to 7 hold the RIFF size in little-endian order, so requiring bytes 6 and 7 to be
	 * zero accepts only sizes below 65536; bytes 8 to 14 must spell QLCMfmt.
	 */
	public boolean accepts(byte[] theFileContents) {
		// The file must be longer than 15 bytes and start: RIFFxx00QLCMfmt
		if (theFileContents.length > 15 && theFileContents[0] == 0x52
				&& theFileContents[1] == 0x49 && theFileContents[2] == 0x46
				&& theFileContents[3] == 0x46
				// data length is stored in 4-7 bytes
				&& theFileContents[6] == 0x00 && theFileContents[7] == 0x00
				&& theFileContents[8] == 0x51 && theFileContents[9] == 0x4C
				&& theFileContents[10] == 0x43 && theFileContents[11] == 0x4D
				&& theFileContents[12] == 0x66 && theFileContents[13] == 0x6D
				&& theFileContents[14] == 0x74) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getFormatInfo(byte[] data) {
		return "QCP";
	}

	public static void main(String[] args) {
		
		QCPParser parser = new QCPParser();
	
		try	{
			
			Ringtone rt = Ringtone.openRingtone("QCP", "D:/Testing/Ringtones/chimes_.qcp");
			rt.saveRingtone("WAVE", "D:/Testing/Ringtones/chimes.wav");
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
}
