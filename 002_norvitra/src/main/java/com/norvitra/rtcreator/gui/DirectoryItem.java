/*
 * Represents a directory in the input tree as a conversion item. Its listing is filtered to
 * subdirectories and to files whose lowercase extension is in the input ringtone extension set,
 * and each child is wrapped as a DirectoryItem or a FileItem. Counting and converting both recurse
 * through these wrappers. Conversion brackets the children between strategy.startDirectory and
 * strategy.finishDirectory, so the strategy can follow the nesting. A failure in one child is
 * logged and passed to the error inspector, and the walk goes on.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;
import java.util.logging.Logger;

public class DirectoryItem implements ConversionItem {

	/**
	 * Tag returned by both getType and getFormat, so a directory row shows this in place of a
	 * ringtone format.
	 */
	public final static String FORMAT_DIRECTORY = "DIR";

	private File path;

	private String uniqueName;

	private static Logger logger = Logger.getLogger("com.norvitra.rtcreator.gui.DirectoryItem");

	public DirectoryItem(String name, File path) {
		this.uniqueName = name;
		this.path = path;
	}

	public File getPath() {
		return path;
	}

	/**
	 * A directory has no ringtone metadata, so the title and display columns show a "---"
	 * placeholder and setTitle ignores its argument.
	 */
	public String getTitle() {
		return "---";
	}

	public void setTitle(String title) {
	}

	public void setPath(File path) {
		this.path = path;
	}

	public String getDisplayDuration() {
		return "---";
	}

	public String getDisplayChannels() {
		return "---";
	}

	public String getDisplaySize() {
		return "---";
	}

	public String getDisplayName() {
		return getUniqueName();
	}

	public String getType() {
		return FORMAT_DIRECTORY;
	}

	public String getFormat() {
		return FORMAT_DIRECTORY;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	/**
	 * Each FileItem counts 1 and each subdirectory adds its own recursive count, so two accepted
	 * files plus a subfolder holding three give 5. When listFiles returns null, the count is 0.
	 */
	public int getRingtoneCount() {
		int result = 0;
		File[] files = getRingtoneFiles(path);
		for (int i = 0; files != null && i < files.length; i++) {
			ConversionItem item;
			if (files[i].isDirectory()) {
				item = new DirectoryItem(files[i].getName(), files[i]);
			} else {
				String fname = IOUtils.getFileName(files[i]);
				String ext = IOUtils.getFileExtension(files[i]);
				// Building a FileItem reads the whole file, so counting touches the content of
				// every accepted file in the tree.
				item = new FileItem(fname + "_" + ext, files[i]);
			}
			result += item.getRingtoneCount();
		}
		return result;
	}

	/**
	 * Directories always pass the filter so recursion can enter them. Files pass only if their
	 * lowercased extension is in the set, so the set has to hold lowercase entries.
	 */
	private File[] getRingtoneFiles(File path) {
		return path.listFiles(new FileFilter() {
			private final Set extensions = RingtoneTypes.getInputRingtoneExtensions();

			public boolean accept(File filename) {
				if (filename.isDirectory()) return true;
				return extensions.contains(IOUtils.getFileExtension(filename).toLowerCase());
			}
		});
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * Equality compares paths only, so two items with different unique names are equal if they
	 * point at the same directory.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof DirectoryItem) {
			return this.path.equals(((DirectoryItem) obj).path);
		} else
			return false;
	}

	public void convert(ConversionStrategy strategy) throws RingtoneConvertException, RingtoneParseException {
		convertDirectory(path, strategy);
	}

	/**
	 * Output for this directory opens under its unique name, and finishDirectory runs after the
	 * loop even when termination stops it early, so the strategy returns to the parent level.
	 * Subdirectories use their plain file name as their unique name.
	 */
	private void convertDirectory(File path, ConversionStrategy strategy) {
		strategy.startDirectory(getUniqueName());
		File[] files = getRingtoneFiles(path);
		for (int i = 0; i < files.length && !strategy.progressInspector.terminated(); i++) {
			ConversionItem item;
			if (files[i].isDirectory()) {
				item = new DirectoryItem(files[i].getName(), files[i]);
			} else {
				String fname = IOUtils.getFileName(files[i]);
				String ext = IOUtils.getFileExtension(files[i]);
				// Passes the options' non-untitled flag, so titles may fall back to the file name.
				item = new FileItem(fname + "_" + ext, files[i], strategy.getOptions().isNonUntitled());
			}
			try {
				item.convert(strategy);
			} catch (Exception e) {
				logger.warning("Error parsing " + item.getPath() + ": " + e.getMessage());
				strategy.errorInspector.parsingErrorOccured(e, item.getPath());
			}
		}
		strategy.finishDirectory();
	}
}
