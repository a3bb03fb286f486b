/*
 * Compiles a plugin class at test time, packs it into temporary jars with writeJar and checks that
 * PluginManager takes a jar only when its manifest carries both Type and Plugin-Class. Version and
 * build are read from a version entry in the jar.
 */
package com.norvitra.common.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import junit.framework.TestCase;

/**
 * Loads plugins from jars dropped into a folder. The test compiles the plugin class outside the class path,
 * so that it is found in the jar only.
 */
public class PluginManagerTest extends TestCase {

	/**
	 * The class name matches the Plugin-Class value the jars carry, and getJarFileName returns the
	 * name of the jar used for the folder load.
	 */
	private static final String SOURCE = "package jartest;\n"
			+ "public class DroppedPlugin extends com.norvitra.common.plugin.AbstractPlugin {\n"
			+ "  public String getDescription() { return \"dropped\"; }\n"
			+ "  public String[] getParameterNames() { return new String[0]; }\n"
			+ "  public String getParameter(String key) { return null; }\n"
			+ "  public void setParameter(String key, String value, java.util.Properties problems) { }\n"
			+ "  public String getJarFileName() { return \"dropped-plugin.jar\"; }\n"
			+ "}\n";

	public void testLoadsPluginJarsOnly() throws Exception {
		File build = Files.createTempDirectory("plugin-source").toFile();
		File source = new File(build, "DroppedPlugin.java");
		Writer writer = new FileWriter(source);
		writer.write(SOURCE);
		writer.close();
		// javac class path is the location AbstractPlugin was loaded from, so the plugin can
		// extend it.
		String classPath = new File(AbstractPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// Exit status 0 means compilation succeeded; getSystemJavaCompiler returns null on a
		// runtime without a compiler.
		assertEquals(0, compiler.run(null, null, null, "-cp", classPath, "-d", build.getPath(), source.getPath()));
		byte[] classBytes = Files.readAllBytes(new File(build, "jartest/DroppedPlugin.class").toPath());

		// a jar without Type and one without Plugin-Class are not plugins
		File dir = Files.createTempDirectory("plugins").toFile();
		File library = new File(dir, "library.jar");
		writeJar(library, null, "jartest.DroppedPlugin", classBytes);
		File typed = new File(dir, "typed.jar");
		writeJar(typed, "Plugin", null, classBytes);
		PluginManager.loadPlugin(library);
		PluginManager.loadPlugin(typed);
		// Neither jar with an incomplete manifest may have registered the plugin.
		assertNull(PluginManager.getPlugin("Dropped"));

		// Counted before the folder load, so exactly one more plugin is expected even though the
		// folder still holds the two rejected jars.
		int before = PluginManager.getLoadedPlugins().length;
		writeJar(new File(dir, "dropped-plugin.jar"), "Plugin", "jartest.DroppedPlugin", classBytes);
		PluginManager.loadPlugins(dir.getPath());
		Plugin plugin = PluginManager.getPlugin("Dropped");
		assertEquals("dropped", plugin.getDescription());
		// These values come from the dropped-plugin.version entry that writeJar adds, not from the
		// class.
		assertEquals("2.5", plugin.getVersion());
		assertEquals("7", plugin.getBuild());
		assertEquals(before + 1, PluginManager.getLoadedPlugins().length);
	}

	/**
	 * Writes a jar with the given manifest attributes, leaving out any passed as null, plus the
	 * compiled class and a version entry.
	 */
	private static void writeJar(File file, String type, String pluginClass, byte[] classBytes) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (type != null) {
			manifest.getMainAttributes().putValue("Type", type);
		}
		if (pluginClass != null) {
			manifest.getMainAttributes().putValue("Plugin-Class", pluginClass);
		}
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		out.putNextEntry(new JarEntry("jartest/DroppedPlugin.class"));
		out.write(classBytes);
		out.putNextEntry(new JarEntry("dropped-plugin.version"));
		out.write("version=2.5\nbuild=7\n".getBytes("ISO-8859-1"));
		out.close();
	}
}
