package com.norvitra.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

/**
 * Helpers for files, streams and HTTP.
 */
public class IOUtils {

	public static byte[] getFileContents(File file) throws IOException {
		return getStreamContents(new FileInputStream(file));
	}

	public static byte[] getFileContents(String fileName) throws IOException {
		return getFileContents(new File(fileName));
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] getStreamContents(InputStream in) throws IOException {
		return getStreamContents(in, true);
	}

	/**
	 * Reads the stream to its end (for a ZipInputStream, to the end of
	 * the current entry).
	 * @param close whether to close the stream afterwards
	 */
	public static byte[] getStreamContents(InputStream in, boolean close) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			if (close) {
				in.close();
			}
		}
	}

	public static void saveByteArrayContentsToFile(File file, byte[] contents) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(contents);
		} finally {
			out.close();
		}
	}

	public static void saveByteArrayContentsToFile(String fileName, byte[] contents) throws IOException {
		saveByteArrayContentsToFile(new File(fileName), contents);
	}

	/**
	 * Writes the bytes to the stream and flushes it; the stream stays open.
	 */
	public static void saveByteArrayContentsToStream(OutputStream out, byte[] contents) throws IOException {
		out.write(contents);
		out.flush();
	}

	/**
	 * Returns the extension of the file name without the dot, or an empty string.
	 */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return (dot < 0) ? "" : fileName.substring(dot + 1);
	}

	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/**
	 * Returns the file name without its extension.
	 */
	public static String getFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return (dot < 0) ? fileName : fileName.substring(0, dot);
	}

	/**
	 * Returns the name of the file without its path and extension.
	 */
	public static String getFileName(File file) {
		return getFileName(file.getName());
	}

	public static String byteArrayToBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes BASE64 text.
	 * @return the bytes, or null if the text is not BASE64
	 */
	public static byte[] base64ToByteArray(String text) {
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Sends an HTTP request and returns the body of the answer. A POST
	 * without data sends the query of the URL as its form data.
	 * @param url the URL
	 * @param data the body to send, or null
	 * @param method GET or POST
	 */
	public static byte[] connect(String url, byte[] data, String method) throws IOException {
		int query = url.indexOf('?');
		if (data == null && "POST".equals(method) && query >= 0) {
			data = url.substring(query + 1).getBytes("US-ASCII");
			url = url.substring(0, query);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (data != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
		}
		try {
			return getStreamContents(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}
}
