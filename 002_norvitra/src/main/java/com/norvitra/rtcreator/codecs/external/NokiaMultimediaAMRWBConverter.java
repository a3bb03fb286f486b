package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;

import java.io.File;
import java.io.IOException;

/**
 * This class converts mono PCM signal to AMR-WB format using the Nokia
 * Multimedia utility.
 */
public class NokiaMultimediaAMRWBConverter extends FileBasedAMRConverter {

	/** The path to the executable. */
	private String path;

	/** The mode of the AMR-WB encoding. */
	private int mrMode;

	/**
	 * Standard constructor that only sets the path and MR mode.
	 *
	 * @param path path to the executable
	 * @param mrMode AMR encoding mode
	 */
	public NokiaMultimediaAMRWBConverter(
		final String path,
		final int mrMode
	) {

		this.path = path;
		this.mrMode = mrMode;
	}

	/** {@inheritDoc} */
	protected void prepare ()  {

		super.prepare();

		// Here prepareRingtone runs outside the try, so only the save step is wrapped in
		// RingtoneConvertException.
		Ringtone ringtone = prepareRingtone(this.ringtone);

		try {
			IOUtils.saveByteArrayContentsToFile(
				new File(filenameIn),
				ringtone.getRingtoneBytes("WAVE")
			);
		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Intermediate WAVE file couldn't be saved.",
				e
			);
		}
	}

	/** {@inheritDoc} */
	public void executeEncoder() {

		final String quote = "\"";

		// Same tool as the AMR converter, but with the wbamr codec and no trailing -p flag.
		final String[] command = new String[] {
			path,
			"-i",
			filenameIn,
			"-o",
			filenameOut,
			"-a",
			"wbamr",
			"-amr",
			String.valueOf(mrMode)
		};

		// The command keeps the name without ".awb"; only later readers of filenameOut see the
		// suffixed name.
		filenameOut = filenameOut + ".awb";

		try {
			ExternalProcess.execute(command);
		} catch(IOException e) {
			throw new RingtoneParseException(
				"External application invocation error occured",
				e
			);
		}
	}
}
