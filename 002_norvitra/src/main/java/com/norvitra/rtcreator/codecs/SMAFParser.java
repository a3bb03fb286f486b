package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;
import com.norvitra.rtcreator.sound.smaf.SMAFFile;

import java.util.Vector;

public class SMAFParser implements RingtoneParser {

	/**
	 * Constructor
	 */
	public SMAFParser() {
	}

	/**
	 * Parse Ringtone file
	 */
	public Ringtone parse(byte[] bytes) throws RingtoneParseException {
		// Phrase files use a different container, so they are parsed by SMAFPhraseParser.
		if(isSmafPhraseBytes(bytes)) {
			return new SMAFPhraseParser().parse(bytes);
		} else {
			SMAFFile smafFile = new SMAFFile(bytes);
	
			Ringtone ringtone = smafFile.convertToRingtone();
	
			// Element 0 holds the general setup messages and element 1 the PCM ones; the data
			// vector below follows the same order.
			Vector setups = new Vector();
			setups.add(smafFile.getSetupSystemExclusiveMessages());
			setups.add(smafFile.getPCMSetupSystemExclusiveMessages());
			((PolyRingtone) ringtone).setSetupSysExMessages(setups);
	
			Vector datas = new Vector();
			datas.add(smafFile.getDataSystemExclusiveMessages());
			datas.add(smafFile.getPCMDataSystemExclusiveMessages());
			((PolyRingtone) ringtone).setDataSysExMessages(datas);
			
			ringtone.setSourceValid(smafFile.isSourceValid());
			
			return ringtone;
		}
	}

	/**
	 * Whichever tag appears first decides: "MTR" means a regular SMAF file and "MMMG" means a
	 * phrase file. Arrays under 4 bytes, or with neither tag, count as regular.
	 */
	private boolean isSmafPhraseBytes(byte[] bytes) {
		byte[] trackSetup = "MTR".getBytes();
		byte[] smafPhrase = "MMMG".getBytes();
		// The bound keeps bytes[i + 3] inside the array.
		for(int i = 0; i < bytes.length - 3; i++) {
			if(bytes[i] == trackSetup[0] && bytes[i + 1] == trackSetup[1]
					&& bytes[i + 2] == trackSetup[2]) {
				return false;
			} else if(bytes[i] == smafPhrase[0] && bytes[i + 1] == smafPhrase[1]
					&& bytes[i + 2] == smafPhrase[2] && bytes[i + 3] == smafPhrase[3]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Detect if this RingtoneParser can convert this byte array
	 * 
	 * @return boolean
	 */
	public boolean accepts(byte[] bytes) {
		// Only the leading "MMMD" tag is checked.
		return NumericUtils.arraysMatch(bytes, "MMMD".getBytes());		
	}
	
	/**
	 * Allows to retrieve a precise information about the format of the Ringtone
	 * If null is return, then no format match to the byte Array
	 * else the String is return, for example:
	 * SMAF PHRASE for a SMAF phrase file
	 * SMAF MA followed by the MA version otherwise
	 */
	public String getFormatInfo(byte[] bytes) {
		String retour = "SMAF";
		// Any failure while reading the bytes, not only a parse error, makes the result null.
		try {
			if(isSmafPhraseBytes(bytes)) {
				retour += " PHRASE";
			} else {
				SMAFFile smaf = new SMAFFile(bytes);
				retour += " " + "MA" + smaf.getMaVersion();
			}
		} catch (Exception e) {
			retour = null;
		}

		return retour;
	}
}
