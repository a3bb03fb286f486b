/*
 * Round trip of AESZipEncryptor and AESZipDecryptor through files at a fixed local path. One test
 * writes the encrypted zip; the other reads that file back and writes the decrypted bytes. Neither
 * test asserts anything about the result.
 */
package com.norvitra.common.aes;

import com.norvitra.common.IOUtils;

import java.io.IOException;

import junit.framework.TestCase;

/**
 * Test for AES and Zip utility classes
 */
public class AESZipTest extends TestCase {
	
	public void testAESZipEncrypt() throws IOException, AESZipException{
		byte[] contents = IOUtils.getFileContents("c:/user-agents.txt");
		AESZipEncryptor aesencryptor=new AESZipEncryptor("000102030405060708090A0B0C0D0E0F");
		byte[] encryptedZipDataBytes=aesencryptor.encrypt(contents);
		IOUtils.saveByteArrayContentsToFile("c:/user-agents.txt.1", encryptedZipDataBytes);
	}

	/**
	 * Works only if testAESZipEncrypt has already written its output file using this same key
	 * string.
	 */
	public void testAESZipDecrypt() throws IOException, AESZipException{
		byte[] contents = IOUtils.getFileContents("c:/user-agents.txt.1");
		AESZipDecryptor AESZipDecryptor=new AESZipDecryptor("000102030405060708090A0B0C0D0E0F");
		byte[] decryptdZipDataBytes=AESZipDecryptor.decrypt(contents);
		IOUtils.saveByteArrayContentsToFile("c:/user-agents.txt.2", decryptdZipDataBytes);
	}
}
