package com.norvitra.rtcreator.gui;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * converts all the ringtones into one zip archive, named by the archive name
 * of the options, in the output directory. If current item of input tree is a
 * directory, corresponding folder is made in the archive and all items of
 * input directory are converted recursively into it
 * 
 */
public class ZipConversionStrategy extends ConversionStrategy {

	/**
	 * the archive being written
	 */
	ZipOutputStream zip;

	/**
	 * current folder in the archive, ending with "/" or empty. changed with
	 * entering and leaving directories
	 */
	String currentDirectory = "";

	public ZipConversionStrategy(ConversionOptions options, ProgressInspector progressInspector,
			ErrorInspector errorInspector) {
		super(options, progressInspector, errorInspector);
	}

	public void prepareConversion() throws RingtoneConvertException {
		currentDirectory = "";
		String outputPath = options.getOutputPath();
		if (!outputPath.equals("") && !outputPath.endsWith(File.separator)) {
			outputPath += File.separator;
		}
		// if target directory doesn't exist create it
		File dir = new File(outputPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			zip = new ZipOutputStream(new FileOutputStream(outputPath + options.getArchiveName()));
		} catch (IOException e) {
			throw new RingtoneConvertException(options.getString("TEXT_COULDNT_CREATE_ARCHIVE")
					+ outputPath + options.getArchiveName());
		}
	}

	public void finalizeConversion() throws RingtoneConvertException {
		if (zip == null) {
			return;
		}
		try {
			zip.close();
		} catch (IOException e) {
			throw new RingtoneConvertException(options.getString("TEXT_COULDNT_CREATE_ARCHIVE")
					+ options.getArchiveName());
		} finally {
			zip = null;
		}
	}

	public void setParent(Object parent) {
	}

	public void convertRingtone(Ringtone ringtone, String sourcePath, String ringtoneName, RingtoneType type, String onlyVariant)
			throws RingtoneConvertException {
		try {
			byte[] bytes = type.preprocess(ringtone).getRingtoneBytes(type.getFormat() + onlyVariant);
			zip.putNextEntry(new ZipEntry(currentDirectory + ringtoneName + type.getSuffix() + "."
					+ type.getFirstExtension()));
			zip.write(bytes);
			zip.closeEntry();
		} catch (IOException e) {
			throw new RingtoneConvertException(MessageFormat.format(options
					.getString("TEXT_ERROR_CONVERTING_RINGTONE"), new String[] { ringtoneName, type.getFormat() }));
		}
	}

	public void startDirectory(String directoryName) {
		// entries of the archive are separated by "/"
		currentDirectory += directoryName + "/";
	}

	public void finishDirectory() {
		// cut directory
		int idx = currentDirectory.substring(0, currentDirectory.length() - 1).lastIndexOf('/');
		if (idx >= 0) {
			currentDirectory = currentDirectory.substring(0, idx + 1);
		} else {
			currentDirectory = "";
		}
	}
}
