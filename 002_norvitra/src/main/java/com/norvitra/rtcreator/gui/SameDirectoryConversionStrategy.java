/*
 * Writes each converted ringtone as a file beside its source; the directory, preparation and
 * parent hooks are left empty. convertRingtone strips the last extension from the source name and
 * adds the type's suffix and first extension. When sorting by formats is on, it instead takes the
 * path from getConversionPathForSpecificFormat, using the source's parent folder. The bytes come
 * from the type-preprocessed ringtone for the format identifier followed by the options string. An
 * I/O failure becomes a RingtoneConvertException whose localized message names the source and the
 * format.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

public class SameDirectoryConversionStrategy extends ConversionStrategy {

	public SameDirectoryConversionStrategy(ConversionOptions options) {
		super(options);
	}

	public SameDirectoryConversionStrategy(ConversionOptions options, ProgressInspector inspector, ErrorInspector errorInspector) {
		super(options, inspector, errorInspector);
	}
	
	public SameDirectoryConversionStrategy(ConversionOptions options, ProgressInspector inspector) {
		super(options, inspector);
	}

	public void prepareConversion() throws RingtoneConvertException {
		
	}

	public void finalizeConversion() throws RingtoneConvertException {
		
	}

	public void setParent(Object parent) {
		
	}

	public void convertRingtone(Ringtone originRing, String originName, String absOriginName,
			RingtoneType type, String options) throws RingtoneConvertException{
		
		FileOutputStream fos = null;
		try {
			String fName = originName;
			
			int idx = fName.lastIndexOf(".");
			if (idx >= 0) fName = fName.substring(0, idx);
			
			String absName;
			if (this.options.isSortByFormats()){
				absName = getConversionPathForSpecificFormat(new File(originName).getParent(), type, absOriginName);
			} else {
				// For example, "/music/tune.mid" with an empty suffix becomes "/music/tune."
				// followed by the type's first extension.
				absName = fName + type.getSuffix() + "." + type.getFirstExtension();
			}
			fos = new FileOutputStream(absName);

			fos.write(type.preprocess(originRing).getRingtoneBytes(type.getFormat()+options));
			fos.close();
		} catch (IOException e) {
			throw new RingtoneConvertException(MessageFormat.format(this.options.getString("TEXT_ERROR_CONVERTING_RINGTONE"),new String[]{absOriginName, type.getFormat()}));
		}
		
	}

	public void startDirectory(String dir) {
	}

	public void finishDirectory() {
	}

}
