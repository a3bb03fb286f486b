/*
 * Converts a ringtone to QCP by delegating to an external converter chosen from the QCP converter
 * configuration in Environment. Entry 0 of that configuration names the encoder and entry 1 is
 * passed to its constructor. main is a manual test that converts a WAVE file with the FFR option
 * and writes out the result.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.rtcreator.AbstractRingtoneConverter;
import com.norvitra.rtcreator.Environment;
import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.codecs.external.FileBasedExternalConverter;
import com.norvitra.rtcreator.codecs.external.QualcommPureVoiceQCPConverter;

import java.io.FileOutputStream;

/**
 * QCP converter
 */
public class QCPConverter extends AbstractRingtoneConverter {

	public static final String QUALCOMM_CONVERTER = "QUALCOMM";

	public byte[] convert(Ringtone theRingtone, Options theOptions) {
		// Find suitable converter
		String[] converterConfig = Environment.getQCPConverterConfig();
		// An empty encoder name means the converter is not configured; this is checked before the
		// name is compared.
		if (converterConfig[0].equals("")) {
			throw new RingtoneConvertException("QCP converter is not configured!");
		}

		// Check
		if (converterConfig[0].equalsIgnoreCase(QUALCOMM_CONVERTER)) {
			// Get options
			int[] selectedOptions = theOptions.getCheckedOptions(RingtoneConstants.QCP_OPTIONS);
			// With no QCP option checked the format defaults to VFR. The chosen option is
			// lowercased and trimmed, so " VFR" reaches the converter as "vfr".
			String outputFormat = " VFR";
			if (selectedOptions.length > 0) {
				outputFormat = RingtoneConstants.QCP_OPTIONS[selectedOptions[0]];
			}

			// Convert
			FileBasedExternalConverter converter = null;
			if (converterConfig[0].equalsIgnoreCase(QUALCOMM_CONVERTER)) {
				converter = new QualcommPureVoiceQCPConverter(converterConfig[1],
						outputFormat.toLowerCase().trim());
			}
			return converter.convert(theRingtone);
		}
		// Any encoder name other than QUALCOMM, compared case-insensitively, ends here.
		throw new RingtoneConvertException("Unsupported QCP encoder used");
	}

	public static String[] getSupportedCodecs() {
		
		String[] toReturn = { QUALCOMM_CONVERTER };
		return toReturn;
	}

	public static void main(String[] args) {
		QCPConverter converter = new QCPConverter();
	
		try	{
			
			Ringtone rt = Ringtone.openRingtone("WAVE", "D:/Testing/Ringtones/wave/chimes.wav");
			Options options = new Options(" FFR");			
			FileOutputStream fos = new FileOutputStream("D:/Testing/Ringtones/chimes_def.qcp");
			fos.write(converter.convert(rt, options));
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
}
