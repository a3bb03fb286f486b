package com.norvitra.rtcreator.codecs.external;

import com.norvitra.common.ExternalProcess;
import com.norvitra.common.IOUtils;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.PCMRingtone;
import com.norvitra.rtcreator.PolyRingtone;
import com.norvitra.rtcreator.RingtoneConvertException;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.utils.RingtoneUtils;

import java.io.File;
import java.io.IOException;

/**
 * This class converts the MIDI data into the Qualcomm's CMX format using the
 * CMX utility.
 */
public class QualcommCMXConverter extends FileBasedExternalConverter {

	/** The path to the executable. */
	private String path;

	/** Version of the CMX format, e.g. CMX2X. */
	private String cmxVersion;

	/** The copyright option for the generated ringtone. */
	private String copyrightOption;

	/**
	 * Standard constructor that only sets the path and CMX version.
	 *
	 * @param path path to the executable
	 * @param cmxVersion CMX version
	 */
	public QualcommCMXConverter(
		final String path,
		final String cmxVersion
	) {

		this.path = path;
		this.cmxVersion = cmxVersion;
	}

	/** {@inheritDoc} */
	protected void prepare() {

		super.prepare();

		try {
			// Poly and mono ringtones are both written as MIDI. A PCM ringtone becomes MIDI only
			// for CMX2X and WAVE otherwise. Any other ringtone type writes nothing to filenameIn.
			if(ringtone instanceof PolyRingtone) {
		
				IOUtils.saveByteArrayContentsToFile(
					new File(filenameIn),
					ringtone.getRingtoneBytes("MIDI")
				);

			} else if(ringtone instanceof MonoRingtone) {

				IOUtils.saveByteArrayContentsToFile(
					new File(filenameIn),
					ringtone.getRingtoneBytes("MIDI")
				);

			} else if(ringtone instanceof PCMRingtone) {

				// A null cmxVersion throws NullPointerException here.
				if(cmxVersion.equals("CMX2X")) {

					// For CMX2X the PCM audio is first turned into a PolyRingtone so that MIDI
					// bytes can be written.
					PolyRingtone polyRingtone = RingtoneUtils.getPolyRingtone(
						(PCMRingtone)ringtone
					);

					IOUtils.saveByteArrayContentsToFile(
						new File(filenameIn),
						polyRingtone.getRingtoneBytes("MIDI")
					);
				} else {

					IOUtils.saveByteArrayContentsToFile(
						new File(filenameIn),
						ringtone.getRingtoneBytes("WAVE")
					);
				}
			}
		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Intermediate file couldn't be saved.",
				e
			);
		}
	}

	/** {@inheritDoc} */
	public void executeEncoder() {

		final String quote = "\"";

		final String[] command = new String[] {
			path,
			"-i",
			filenameIn,
			"-o",
			filenameOut,
			"-v",
			cmxVersion,
			"-t",
			ringtone.getSongName(),
			"-p",
			"Provider information",
			"-c",
			"PC",
			"-ci",
			ringtone.getCopyright()
		};

		// The command keeps the unsuffixed name; run reads the ".pmd" file through the updated
		// filenameOut.
		filenameOut = filenameOut + ".pmd";

		try {
			ExternalProcess.execute(command);
		} catch(IOException e) {
			throw new RingtoneParseException(
				"External application invocation error occured", e
			);
		}
	}

	/** {@inheritDoc} */
	protected void run() {

		// Encoding must finish before the whole .pmd output is loaded into bytes.
		executeEncoder();

		try {
			bytes = IOUtils.getFileContents(new File(filenameOut));
		} catch(IOException e) {
			throw new RingtoneConvertException(
				"Temporary PMD file couldn't be read", e
			);
		}
	}

	public static void main (String[] args) {
	}
}
