/*
 * Compresses a byte array into a one-entry zip archive in memory, then encrypts the whole archive
 * with AES under a key given as a hex string. Its output is what AESZipDecryptor.decrypt expects
 * when given the same key.
 */
package com.norvitra.common.aes;

import com.norvitra.common.NumericUtils;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 *Zips the data and then encrypts AES128 using the given key 
 */
public class AESZipEncryptor {
	private Cipher AES128=null;

	
	/**
	 * @param String aesKey - 16 byte AES key
	 * @throws AESZipException
	 */
	public AESZipEncryptor(String aesKey) throws AESZipException{
		// As in AESZipDecryptor, key parsing and cipher setup failures become
		// IllegalArgumentException.
		try {
			byte[] AES_KEY = NumericUtils.getBytesFromHex(aesKey);
			SecretKeySpec aesKeySpec = new SecretKeySpec(AES_KEY, "AES");
	        AES128 = Cipher.getInstance("AES");
	        AES128.init(Cipher.ENCRYPT_MODE, aesKeySpec);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(
					"AES128 initialization failure: " + e.getMessage() + " - " + e);
		}
	}
	
	public byte[] encrypt(byte[] bytes)throws AESZipException{
		try {
			// Null input fails here with NullPointerException, which the catch below wraps in
			// AESZipException.
			ByteArrayOutputStream ByteArrayOStrem=new ByteArrayOutputStream(bytes.length);
			ZipOutputStream zipOutputStrem=new ZipOutputStream(ByteArrayOStrem);
			// The entry name is fixed; the decryptor ignores it and reads whatever the first entry
			// holds.
			ZipEntry zipEntry=new ZipEntry("task");
			zipEntry.setSize(bytes.length);
			zipOutputStrem.putNextEntry(zipEntry);
			zipOutputStrem.write(bytes, 0, bytes.length);
			// Closing finishes the entry and writes the zip central directory; calling toByteArray
			// before this would return an incomplete archive.
			zipOutputStrem.close();
			ByteArrayOutputStream zippedOutputStream=ByteArrayOStrem;
			byte[] zippedData=zippedOutputStream.toByteArray();
			// Encrypts the complete archive in one call; afterwards the cipher resets for reuse.
			return  AES128.doFinal(zippedData);
		} catch (Exception e) {
			if (e instanceof AESZipException){
				throw (AESZipException)e;
			}
			throw new AESZipException(e);
		}
	}

	public boolean isInitialized() {
		return this.AES128!=null;
	}
}
