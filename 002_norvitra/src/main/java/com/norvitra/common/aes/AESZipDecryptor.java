/*
 * Reverses AESZipEncryptor. The constructor turns a hex key string into a decrypt-mode AES Cipher,
 * which is held in the one field. decrypt runs that cipher over the whole input, unzips the result
 * and returns the bytes of the first zip entry only.
 */
package com.norvitra.common.aes;

import com.norvitra.common.NumericUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 *Decrypts AES128 Zip data
 */
public class AESZipDecryptor {
	private Cipher AES128=null;
	
	/**
	 * @param String aesKey - 16 byte AES key
	 * @throws AESZipException
	 */
	public AESZipDecryptor(String aesKey)throws AESZipException{
		// Any failure here, such as a malformed hex string or a key length AES rejects, surfaces
		// as IllegalArgumentException and not as AESZipException.
		try {
			byte[] AES_KEY = NumericUtils.getBytesFromHex(aesKey);
			SecretKeySpec aesKeySpec = new SecretKeySpec(AES_KEY, "AES");
	        // The bare "AES" transformation leaves mode and padding to the provider default,
	        // matching AESZipEncryptor, which uses the same string.
	        AES128 = Cipher.getInstance("AES");
	        AES128.init(Cipher.DECRYPT_MODE, aesKeySpec);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(
					"AES128 initialization failure: " + e.getMessage() + " - " + e);
		}
	}
	
	public byte[] decrypt(byte [] bytes)throws AESZipException{
		try{
			// doFinal decrypts the whole array in one step and then resets the cipher, so the same
			// instance serves the next call.
			byte[] decryptedData=AES128.doFinal(bytes);
			ByteArrayInputStream dataIs=new ByteArrayInputStream(decryptedData);
			ZipInputStream zipIs=new ZipInputStream(dataIs);
			// Positions the stream at the first entry; later entries are never read.
			if( zipIs.getNextEntry()==null){
				throw new AESZipException("No entries found in zip file");
			}
			ByteArrayOutputStream zipDataBytesOs=new ByteArrayOutputStream(10000);
			byte[] buff=new byte[1000];
			int rb=0;
			// rb starts at 0 only so the loop is entered; read returns -1 at the end of the
			// current entry, which ends the loop.
			while (rb>=0){
				rb=zipIs.read(buff);
				if(rb!=-1){
					zipDataBytesOs.write(buff, 0, rb);
				}
			}
			return zipDataBytesOs.toByteArray();
		}catch(Exception e){
			// Keeps the "no entries" message as it is instead of wrapping it again; every other
			// failure, such as bad padding or a corrupt zip, is wrapped.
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
