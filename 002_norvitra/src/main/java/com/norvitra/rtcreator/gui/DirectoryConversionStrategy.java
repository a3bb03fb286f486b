package com.norvitra.rtcreator.gui;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * converts all the ringtones to output directory. If current item of input tree
 * is a directory, corresponding sub-directory is created in output path, all
 * items of input directory are converted recursively and saved in sub-directory
 * of output path
 * 
 */
public class DirectoryConversionStrategy extends ConversionStrategy {

	/**
	 * current output directory. changed with entering and leaving directories
	 */
	String currentDirectory = "";

	public DirectoryConversionStrategy(ConversionOptions options) {
		super(options);
	}

	public DirectoryConversionStrategy(ConversionOptions options, ProgressInspector progressInspector,
			ErrorInspector errorInspector) {
		super(options, progressInspector, errorInspector);
	}

	public DirectoryConversionStrategy(ConversionOptions options, ProgressInspector progressInspector) {
		super(options, progressInspector);
	}

	@Override
	public void prepareConversion() throws RingtoneConvertException {
		// Ensure a trailing separator so names can be appended directly; an empty output path
		// stays empty, so output goes relative to the working directory. For example, "out"
		// becomes "out/" on Unix.
		currentDirectory = options.getOutputPath();
		if (!currentDirectory.equals("") && !currentDirectory.endsWith(File.separator)) {
			currentDirectory += File.separator;
		}
		// if target directory doesn't exist create it
		File dir = new File(currentDirectory);
		// Create the whole output chain up front, including missing parents; nested startDirectory
		// calls only add one level each.
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	@Override
	public void finalizeConversion() throws RingtoneConvertException {
	}

	@Override
	public void setParent(Object parent) {
	}

	@Override
	public void convertRingtone(Ringtone ringtone, String sourcePath, String ringtoneName, RingtoneType type, String onlyVariant)
			throws RingtoneConvertException {
		try {
			// output to currently open directory
			String destinationFile;
			if (options.isSortByFormats()) {
				destinationFile = getConversionPathForSpecificFormat(currentDirectory, type, ringtoneName);
			} else {
				// Without sorting, files land flat in the current directory as name + suffix + "."
				// + first extension.
				destinationFile = currentDirectory + ringtoneName + type.getSuffix() + "." + type.getFirstExtension();
			}
			FileOutputStream fos = new FileOutputStream(destinationFile);
			// The variant is appended to the format name to select which byte layout the ringtone
			// produces.
			fos.write(type.preprocess(ringtone).getRingtoneBytes(type.getFormat() + onlyVariant));
			fos.close();
		} catch (IOException e) {
			throw new RingtoneConvertException(MessageFormat.format(options
					.getString("TEXT_ERROR_CONVERTING_RINGTONE"), new String[] { ringtoneName, type.getFormat() }));
		}
	}

	@Override
	public void startDirectory(String directoryName) {
		try {
			// append with new unique name
			currentDirectory += directoryName + File.separator;
			(new File(currentDirectory)).mkdirs();
		} catch (Exception e) {
			throw new RingtoneConvertException(options.getString("TEXT_COULDNT_CREATE_DIRECTORY") + currentDirectory);
		}
	}

	@Override
	public void finishDirectory() {
		// cut directory
		int idx = currentDirectory.substring(0, currentDirectory.length() - 1).lastIndexOf(File.separator);
		if (idx >= 0) {
			currentDirectory = currentDirectory.substring(0, idx + 1);
		} else {
			currentDirectory = "";
		}
	}
}
