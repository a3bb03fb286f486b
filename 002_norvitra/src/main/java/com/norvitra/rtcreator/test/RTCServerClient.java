/*
 * Sends a local file to a conversion servlet over HTTP and writes the reply to disk. runConversion
 * builds a query URL from host, port, application, servlet, format, options and actions. It
 * appends the file as Base64 text, POSTs it through IOUtils.connect, and splits the reply into a
 * two-byte header and a payload. main runs one conversion from command-line arguments, while
 * runManyThreads starts several concurrent conversions of the same input.
 */
package com.norvitra.rtcreator.test;

import com.norvitra.common.IOUtils;
import com.norvitra.common.NumericUtils;

import java.net.URLEncoder;

public class RTCServerClient {
	
	private void runConversion(String inputFileName, String outputFileName, String outputFormat,   
			  String options, String host, String port, String applicationName, String servletName, 
			  String actions) throws Exception {

		// Every parameter except the file is appended as given, without URL encoding, so those
		// values must already be valid in a query string.
		StringBuffer buffer = new StringBuffer()
		   .append("http://").append(host).append(":").append(port).append("/").append(applicationName).append("/").append(servletName).append("?")
		   .append("filename=").append(inputFileName)
		   .append("&outformat=").append(outputFormat)
		   .append("&options=").append(options)
		   .append("&actions=").append(actions);
		byte[] file = IOUtils.getFileContents(inputFileName);		
		String encodedFile = IOUtils.byteArrayToBase64(file);
		// Base64 text can contain '+', '/' and '=', which have meaning in a query string, so it is
		// URL-encoded before being appended.
		encodedFile = URLEncoder.encode(encodedFile,"UTF-8");
	    
		buffer.append("&ringtone=").append(encodedFile);
		String connectionString = buffer.toString();
		System.out.println("Connection string: " + connectionString);
		
		byte[] result = IOUtils.connect(connectionString,null,"POST");
		System.out.println(result.length + " bytes received");
		// Reply layout: byte 0 is printed as the error code, byte 1 as the status, and the array
		// from offset 2 on is saved as the converted file.
		if (result.length > 0) {
			System.out.println("Error code: " + result[0]);
			System.out.println("Status: " + result[1]);
		    IOUtils.saveByteArrayContentsToFile(outputFileName,NumericUtils.partOfArray(result,2));
		}		
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("Arguments: ");
		for (int i=0;i<args.length;i++) {
			System.out.print(args[i] + " ");
		}
		System.out.println();
		
		System.out.println("Start conversion...");
		// Argument order is input file, output file, output format, options, host, port,
		// application name, servlet name, and optionally actions, which defaults to an empty
		// string.
		new RTCServerClient().runConversion(args[0],args[1],args[2],
				args[3],args[4],args[5],args[6],args[7],args.length > 8 ? args[8] : "");
		System.out.println("Done...");
	}
	
	/**
	 * Each thread gets its own client and writes to outputFileName plus ".1" to ".n", so the runs
	 * do not overwrite each other. Exceptions are printed per thread without stopping the others,
	 * and the method returns without waiting for the threads.
	 */
	public static void runManyThreads(int nThreads, final String inputFileName, final String outputFileName, 
			final String outputFormat, final String options, final String host, final String port, 
			final String applicationName, final String servletName, final String actions) {
		for (int i=0;i<nThreads;i++) {
			final String suffix = "." + String.valueOf(i+1);
			new Thread() {
				public void run()  {
					try {
						new RTCServerClient().runConversion(inputFileName,outputFileName + suffix,outputFormat,
								options,host,port,applicationName,servletName, actions);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	private static final boolean THREADS_ON = false;
	private static final int NUMBER_OF_THREADS = 20;
}
