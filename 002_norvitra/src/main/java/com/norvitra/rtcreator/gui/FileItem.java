/*
 * Represents one ringtone file. Each constructor reads the whole file and caches its size,
 * detected format, title, duration and channel description. The display getters render these
 * cached values, showing "unknown" for any step that failed. convert opens the file again from
 * disk by its cached format, sets the cached title as the song name and hands the ringtone to the
 * strategy.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.IOUtils;
import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class FileItem implements ConversionItem {

	private File path;
	private String uniqueName;

	/**
	 * -1 means the size is unknown; it is reset on each recalculation.
	 */
	private int storedSize = -1;

	private int storedDuration = -1;

	private String storedChannels = null;

	/**
	 * Stays UNKNOWN when detection or parsing fails, which makes convert reject the item.
	 */
	private RingtoneType storedFormat = RingtoneTypes.UNKNOWN;

	private String title;

	/**
	 * When true, a song name of "Untitled" or an empty one is replaced by the file name.
	 */
	private boolean untitled = false;

	private static Logger logger = Logger.getLogger("com.norvitra.rtcreator.gui.FileItem");

	public FileItem(String name, File path) {
		this.uniqueName = name;
		this.path = path;
		recalculateStatistics();
	}

	public FileItem(String name, File path, boolean untitled) {
		this.uniqueName = name;
		this.path = path;
		this.untitled = untitled;
		recalculateStatistics();
	}

	/**
	 * All caches are reset first, so a failure at any stage leaves sentinels and keeps fields set
	 * before it. For example, a readable 1200-byte file of undetectable format shows "1200 bytes",
	 * title "-" and "unknown" duration and channels.
	 */
	private void recalculateStatistics() {
		storedSize = -1;
		storedDuration = -1;
		storedChannels = null;
		storedFormat = RingtoneTypes.UNKNOWN;
		title = "-";

		try {
			byte[] content = IOUtils.getFileContents(path);
			storedSize = content.length;
			try {
				storedFormat = RingtoneTypes.getFormat(content);
				if (!storedFormat.equals("UNKNOWN")) {
					try {
						Ringtone ring = Ringtone.openRingtone(storedFormat.getFormat(), content);
						if (untitled && (ring.getSongName().equals("Untitled") || ring.getSongName().equals("") )) {
							title = StringUtils.getFileName(path);
						} else {
							title = ring.getSongName();
						}
						storedDuration = ring.getDuration();
						// A mono ringtone gives "1". A poly one gives its polyphony level, plus "
						// + PCM" when its PCM score is non-empty, such as "16 + PCM". A PCM
						// ringtone gives "Mono PCM" for one channel and "Stereo PCM" otherwise.
						// Any other subtype leaves null.
						if (ring instanceof MonoRingtone) {
							storedChannels = "1";
						} else if (ring instanceof PolyRingtone) {
							PolyRingtone pr = (PolyRingtone)ring;
							if (pr.getPcmScore().isEmpty()) {
								storedChannels = "" + pr.getPolyphonyLevel();
							} else {
								storedChannels = pr.getPolyphonyLevel() + " + PCM";
							}
						} else if (ring instanceof PCMRingtone) {
							storedChannels = ((PCMRingtone)ring).getChannelCount() == 1 ? "Mono PCM" : "Stereo PCM";
						}
					} catch (Exception e) {
						storedFormat = RingtoneTypes.UNKNOWN;
					}
				}
			} catch (UnsupportedFormatException e) {
				logger.warning("Can't determine format of " + path + " by its extension");
			}
		} catch (IOException e) {
			logger.warning("Couldn't read " + path + ": " + e.getMessage());
		}
	}

	public File getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDisplaySize() {
		if (storedSize >= 0)
			return storedSize + " bytes";
		else
			return "unknown";
	}


	public String getDisplayDuration() {
		if (storedDuration >= 0)
			return storedDuration + " ms";
		else
			return "unknown";
	}

	public String getDisplayChannels() {
		if (storedChannels != null)
			return storedChannels;
		else
			return "unknown";
	}

	/**
	 * Shows the on-disk file name, not the unique name supplied by the creator.
	 */
	public String getDisplayName() {
		return path.getName();
	}

	public String getType() {
		return storedFormat.getDisplayName();
	}

	public String getFormat() {
		return storedFormat.getFormat();
	}

	public String getUniqueName() {
		return uniqueName;
	}

	/**
	 * A file counts as exactly one ringtone toward directory totals.
	 */
	public int getRingtoneCount() {
		return 1;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * Equality compares paths only, so the unique name and title are ignored.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof FileItem) {
			return this.path.equals(((FileItem) obj).path);
		} else
			return false;
	}

	/**
	 * The file is read again here rather than reusing the bytes read at construction, and the
	 * title set through setTitle becomes the song name. An IOException becomes a
	 * RingtoneParseException without the original message.
	 */
	public void convert(ConversionStrategy strategy) throws RingtoneConvertException, RingtoneParseException {
		if (!getFormat().equals("UNKNOWN")) {
			Ringtone ringtone;
			try {
				ringtone = Ringtone.openRingtone(getFormat(), path.getPath());
			} catch (IOException e) {
				throw new RingtoneParseException("Couldn't open the ringtone"); 
			}
			ringtone.setSongName(title);
			strategy.convertRingtone(ringtone, path.getPath(), getUniqueName());
		} else {
			throw new RingtoneParseException("Unsupported ringtone format");
		}
	}
}
