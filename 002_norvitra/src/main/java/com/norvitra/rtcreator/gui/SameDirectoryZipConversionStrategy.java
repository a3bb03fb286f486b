/*
 * Writes each converted ringtone into a zip archive in the directory of its source file, with one
 * open archive stream per directory held in a map keyed by that directory. prepareConversion
 * empties the map. convertRingtone opens a directory's archive on its first ringtone and appends
 * entries to it. finalizeConversion closes each archive, so streams stay open from the first
 * conversion until then.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * converts each ringtone into a zip archive in the directory of its source
 * file: one archive, named by the archive name of the options, for each
 * directory that holds source files
 * 
 */
public class SameDirectoryZipConversionStrategy extends ConversionStrategy {

	/**
	 * archives being written, by the directory they are written in
	 */
	Map archives = new HashMap();

	public SameDirectoryZipConversionStrategy(ConversionOptions options, ProgressInspector inspector, ErrorInspector errorInspector) {
		super(options, inspector, errorInspector);
	}

	public void prepareConversion() throws RingtoneConvertException {
		archives.clear();
	}

	public void finalizeConversion() throws RingtoneConvertException {
		// Closing goes on after a failure, so only the path of the last archive that fails to
		// close is reported.
		String failed = null;
		for (Iterator iterator = archives.keySet().iterator(); iterator.hasNext();) {
			File dir = (File) iterator.next();
			try {
				((ZipOutputStream) archives.get(dir)).close();
			} catch (IOException e) {
				failed = new File(dir, options.getArchiveName()).getPath();
			}
		}
		archives.clear();
		if (failed != null) {
			throw new RingtoneConvertException(options.getString("TEXT_COULDNT_CREATE_ARCHIVE") + failed);
		}
	}

	public void setParent(Object parent) {
	}

	public void convertRingtone(Ringtone originRing, String originName, String absOriginName,
			RingtoneType type, String options) throws RingtoneConvertException {
		// Files such as "songs/a.mid" and "songs/b.mid" give the same absolute parent directory,
		// so they share one archive.
		File dir = new File(originName).getAbsoluteFile().getParentFile();
		try {
			// The bytes are made before any archive is opened, so an IOException here opens no
			// archive for a new directory.
			byte[] bytes = type.preprocess(originRing).getRingtoneBytes(type.getFormat() + options);
			ZipOutputStream zip = (ZipOutputStream) archives.get(dir);
			if (zip == null) {
				zip = new ZipOutputStream(new FileOutputStream(new File(dir, this.options.getArchiveName())));
				archives.put(dir, zip);
			}
			zip.putNextEntry(new ZipEntry(absOriginName + type.getSuffix() + "." + type.getFirstExtension()));
			zip.write(bytes);
			zip.closeEntry();
		} catch (IOException e) {
			// An archive opened before the failure stays in the map and is still closed by
			// finalizeConversion.
			throw new RingtoneConvertException(MessageFormat.format(this.options.getString("TEXT_ERROR_CONVERTING_RINGTONE"),new String[]{absOriginName, type.getFormat()}));
		}
	}

	public void startDirectory(String dir) {
	}

	public void finishDirectory() {
	}

}
