package com.norvitra.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * Runs an outside program and waits for it to end.
 */
public class ExternalProcess {

	/**
	 * Runs a command line whose words are separated by spaces.
	 */
	public static void execute(String command) throws IOException {
		StringTokenizer st = new StringTokenizer(command);
		String[] words = new String[st.countTokens()];
		for (int i = 0; i < words.length; i++) {
			words[i] = st.nextToken();
		}
		execute(words);
	}

	public static void execute(String[] command) throws IOException {
		execute(command, null, null, new StringWriter());
	}

	/**
	 * Runs the program and collects what it prints.
	 * @param command the program and its arguments
	 * @param environment NAME=value settings of the program, or null to
	 * take those of this process
	 * @param directory working folder, or null for the current one
	 * @param output receives what the program prints on its output and error streams
	 */
	public static void execute(String[] command, String[] environment, File directory,
			StringWriter output) throws IOException {
		Process process = Runtime.getRuntime().exec(command, environment, directory);
		process.getOutputStream().close();
		StreamCopier error = new StreamCopier(new InputStreamReader(process.getErrorStream()), output);
		error.start();
		new StreamCopier(new InputStreamReader(process.getInputStream()), output).run();
		try {
			error.join();
			process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			throw new IOException("Interrupted while waiting for " + command[0]);
		}
	}

	/** Copies what a stream of the program prints. */
	private static class StreamCopier extends Thread {
		private Reader in;
		private StringWriter out;

		StreamCopier(Reader in, StringWriter out) {
			this.in = in;
			this.out = out;
		}

		public void run() {
			char[] buffer = new char[1024];
			int n;
			try {
				while ((n = in.read(buffer)) != -1) {
					synchronized (out) {
						out.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// the program has ended
			}
		}
	}
}
