/*
 * Lets a file chooser show directories and files whose lowercased extension is in the set of input
 * ringtone extensions, which is read once when the filter is created.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.IOUtils;

import java.io.File;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class RingtoneFilter extends FileFilter {
	private final Set extensions = RingtoneTypes.getInputRingtoneExtensions();

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		return extensions.contains(IOUtils.getFileExtension(f).toLowerCase());
	}

	public String getDescription() {
		return "Sound files";
	}
}
