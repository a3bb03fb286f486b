package com.norvitra.common.csv;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Convert holt csv file structure to stream.
 * Lines are separated by "\r\n". A "\r\n" after the last line can be turned on
 * by setter @see setEndingCRLFUsed(). Default is no "\r\n" after the last line.
 */
public class CsvConverter {	
	/**
	 * Used to indicate on the end of CSV lines if ending CRLF is used.
	 *  
	 */
	boolean endingCRLFUsed = false;
	
	/**
	 * Convert holt csv file structure to stream.
	 * Ending CRLF can be changed by setter @see setEndingCRLFUsed().
	 * 
	 * @param file input csv file structure
	 * @param os output stream to write converted data
	 * @throws IOException
	 */
	public void convert(CsvFile file, OutputStream os) throws IOException {
		// Closing bos at the end also closes os, so the caller's stream cannot be written to after
		// convert returns.
		BufferedOutputStream bos = new BufferedOutputStream(os);
		for (Iterator linesIterator = file.linesIterator(); linesIterator.hasNext();) {
			List line = (List) linesIterator.next();
			for (Iterator stringIterator = line.iterator(); stringIterator.hasNext();) {
				String elem = (String) stringIterator.next();
				// A null element writes nothing, so CsvParser reads it back as an empty string.
				if (elem != null) {
					// Only elements holding a comma, quote, CR or LF are quoted; other elements
					// are written as they are.
					if (elem.indexOf(',') != -1 || elem.indexOf('"') != -1 || 
							elem.indexOf('\r') != -1 || elem.indexOf('\n') != -1) {
						// quotes inside the element are written as three quotes, as CsvParser expects
						elem = elem.replaceAll("\"", "\"\"\"");
						// Example: a"b is written as "a"""b". Bytes use the platform default
						// charset.
						bos.write(new StringBuffer().append("\"").append(elem).append("\"").toString().getBytes());
					} else {
						bos.write(elem.getBytes());
						
					}
				}
				// The separator goes between elements only, so a line never ends with a comma.
				if (stringIterator.hasNext()) {
					bos.write(',');
				}
			}
			// With endingCRLFUsed set, every line, including the last, ends with "\r\n".
			if (endingCRLFUsed) {
				bos.write("\r\n".getBytes());
			} else {
				// By default "\r\n" only separates lines, so an empty CsvFile produces no bytes at
				// all.
				if (linesIterator.hasNext()) {
					bos.write("\r\n".getBytes());
				}
			}
		}
		bos.flush();
		bos.close();
	}
	
	/**
	 * Convert holt csv file structure to file.
	 * Ending CRLF can be changed by setter @see setEndingCRLFUsed().
	 * 
	 * @param file input csv file structure
	 * @param fOS output file to write data
	 * @throws IOException
	 * @throws CsvParserException 
	 */
	public void convert(CsvFile file, File fOS) throws IOException, CsvParserException {
		FileOutputStream fis = new FileOutputStream(fOS);
		convert(file, fis);
		fis.close();
	}
	
	/**
	 * @return the endingCRLFUsed
	 */
	public boolean isEndingCRLFUsed() {
		return endingCRLFUsed;
	}
	/**
	 * If set, "\r\n" is written after the last line too.
	 * @param endingCRLFUsed the endingCRLFUsed to set
	 */
	public void setEndingCRLFUsed(boolean endingCRLFUsed) {
		this.endingCRLFUsed = endingCRLFUsed;
	}
}
