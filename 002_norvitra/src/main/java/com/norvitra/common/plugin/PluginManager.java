package com.norvitra.common.plugin;

import com.norvitra.common.Version;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * A generic plugin loader class. All plugins loadable
 * by this class need to implement the following jar file
 * manifest attributes:<br>
 * Type - must be present<br>
 * Plugin-Class - fully qualified plugin class name<br>
 */
public class PluginManager {

	/** Jar file type attribute */
    private static final String JAR_TYPE_ATTRIBUTE = "Type";
    /**
     * Names the class to instantiate. That class must implement Plugin and have an accessible
     * no-argument constructor.
     */
    private static final String PLUGIN_CLASS_ATTRIBUTE = "Plugin-Class";

    /**
     * Keyed by getName(). The first plugin registered under a name is kept; later ones with the
     * same name are dropped.
     */
    private static Map plugins = new HashMap();
    
    private static final boolean DEBUG = false;
    
    private PluginManager() {
    }
   
    /**
     * Load all plugins within given directory.
     * All files with extension .jar are searched for the
     * manifest file attributes used for plugins by this
     * loader. If found then the class is registered to be
     * a plugin.
     * @param dir directory name
     */
    public static void loadPlugins(String dir) {
    	try {
    	File dirF;
    	
    	dirF = new File(dir);
    	// A path that is missing or not a directory loads nothing and reports nothing.
    	if (dirF.isDirectory()) {
    		// Matches names ending in ".jar", case-sensitive. listFiles gives no fixed order, so
    		// when two jars share a plugin name, which one is kept is not fixed.
    		File[] files = dirF.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                  return pathname.getName().endsWith(".jar");
                }
              });
    		for (int i = 0; i < files.length; i++) {
    			loadPlugin(files[i]);
    		}
    	}
    	} catch (Exception ex) {
    		// An exception from one jar ends the loop, so the remaining jars are not loaded.
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Load plugin from given jar file.
     * @param jarFile jar file containing plugin
     */
    public static void loadPlugin(File jarFile) {
    	Plugin plugin;
    	String name;
    	
    	plugin = getPluginFromFile(jarFile);
    	// Null means the jar is not a plugin jar or could not be loaded.
    	if (plugin != null) {
	        name = plugin.getName();
	        // Only load if it's not already loaded
	        if (plugins.get(name) == null) {
	            plugins.put(name, plugin);
	        }
    	}
    }
    
    /**
     * Pre-install plugin with specified class.
     * @param className plugin class name
     */
    public static void preinstallPlugin(String className) {
    	Plugin plugin;
    	
    	try {
    		// Loaded through PluginManager's own class loader. The jar file name is used only to
    		// look up version and build.
    		plugin = (Plugin)Class.forName(className).newInstance();

    		plugin.setVersion(Version.getVersion(plugin.getJarFileName()));
    		plugin.setBuild(Version.getBuild(plugin.getJarFileName()));
    		
    	    String name = plugin.getName();
    	    // Only load if it's not already loaded
    	    if (plugins.get(name) == null) {
    	        plugins.put(name, plugin);
    	    }
        } catch(Exception e) {
        	// Every failure, an unknown class included, is swallowed, and the plugin is simply not
        	// registered.
        	;
        }
    } 
    
    /**
     * Get plugin with given name
     * @param name plugin name
     * @return plugin or null
     */
    public static Plugin getPlugin(String name) {
        // Null when no plugin is loaded under exactly this name.
        return (Plugin)plugins.get(name);
    }
    
    /**
     * Get all loaded plugin.
     * @return plugins
     */
    public static Plugin[] getLoadedPlugins() {
    	Plugin[] info;
    	int i;
    	
    	// Order follows the HashMap, not the load order.
    	info = new Plugin[plugins.values().size()];
    	i = 0;
    	for (Iterator elts = plugins.values().iterator(); elts.hasNext(); ) {
    		info[i++] = (Plugin)elts.next();
    	}
    	return info;
    }
    
    /**
     * Get plugin from jar file.
     * @param jarFileName jar file (incl. path)
     * @return plugin or null if the jar file is not a plugin
     * jar file
     */
    private static Plugin getPluginFromFile(File jarFileName) {
        JarFile jarFile;
        Attributes attrs;
        String className;
        Plugin plugin;
        
        plugin = null;
        try {
            jarFile = new JarFile(jarFileName);
            // getManifest returns null for a jar without a manifest. The resulting exception is
            // caught below, so such a jar counts as not a plugin.
            attrs = jarFile.getManifest().getMainAttributes();
            // Type only has to be present; its value is never checked.
            if (attrs.getValue(JAR_TYPE_ATTRIBUTE) == null) {
                // Not a plugin class
                return null;
            }
            className = attrs.getValue(PLUGIN_CLASS_ATTRIBUTE);
            if (className == null) {
                // Not a recognized plugin class
                return null;
            }
            // Delegation is parent first, so a class of the same name visible to PluginManager's
            // loader is taken from there, not from this jar.
            JarClassLoader classLoader = new JarClassLoader(
            		PluginManager.class.getClassLoader(), jarFile);
            Class pClass = classLoader.loadClass(className);
            plugin = (Plugin)pClass.newInstance();
            
            // Version and build each get a new loader over the same open JarFile.
            ClassLoader parentLoader = PluginManager.class.getClassLoader();
            plugin.setVersion(
                    Version.getVersion(
                    		plugin.getJarFileName(),
                    		new JarClassLoader(parentLoader, jarFile)
                    	)
                );
            plugin.setBuild(
                    Version.getBuild(
                    		plugin.getJarFileName(),
                    		new JarClassLoader(parentLoader, jarFile)
                    	)
                );
            
        } catch (Exception ex) {
        	// If the instance was already created and only the version or build lookup threw, that
        	// plugin is still returned, without those values.
        	ex.printStackTrace();
            // Not a plugin file.
        }
        return plugin;
    }
}
