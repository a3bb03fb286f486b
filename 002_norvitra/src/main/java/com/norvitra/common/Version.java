package com.norvitra.common;

import com.norvitra.common.plugin.JarClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version and build of a product or of a plugin jar. Each reads the
 * resource <code>NAME.version</code>, a properties file with the keys
 * <code>version</code> and <code>build</code>, where NAME is the product
 * name or the jar file name without its path and <code>.jar</code>.
 */
public class Version {

	/** What a product without version data answers. */
	private static final String UNKNOWN = "0";

	public static String getVersion(String name) {
		return getVersion(name, Version.class.getClassLoader());
	}

	public static String getBuild(String name) {
		return getBuild(name, Version.class.getClassLoader());
	}

	public static String getVersion(String name, JarClassLoader loader) {
		return getVersion(name, (ClassLoader) loader);
	}

	public static String getBuild(String name, JarClassLoader loader) {
		return getBuild(name, (ClassLoader) loader);
	}

	private static String getVersion(String name, ClassLoader loader) {
		return load(name, loader).getProperty("version", UNKNOWN);
	}

	private static String getBuild(String name, ClassLoader loader) {
		return load(name, loader).getProperty("build", UNKNOWN);
	}

	/**
	 * Returns a number that orders versions such as "1.2.3": each of the
	 * first three parts is worth a thousand of the next; missing parts are 0.
	 */
	public static int getIntegerRepresentation(String version) {
		String[] parts = version.trim().split("\\.");
		int result = 0;
		for (int i = 0; i < 3; i++) {
			result = result * 1000 + ((i < parts.length) ? Integer.parseInt(parts[i]) : 0);
		}
		return result;
	}

	private static Properties load(String name, ClassLoader loader) {
		Properties properties = new Properties();
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (name.endsWith(".jar")) {
			name = name.substring(0, name.length() - 4);
		}
		InputStream in = loader.getResourceAsStream(name + ".version");
		if (in != null) {
			try {
				properties.load(in);
				in.close();
			} catch (IOException e) {
				// no version data
			}
		}
		return properties;
	}
}
