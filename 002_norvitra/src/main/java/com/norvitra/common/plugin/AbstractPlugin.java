package com.norvitra.common.plugin;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * Abstract plugin
 */
public abstract class AbstractPlugin implements Plugin {


	/**
     * Returns plugin name by stripping path and extension from class name.
     * @return plugin name.
     */
	public String getName() {
		String name;
		
    	name = getClass().getName();
    	int pos = name.lastIndexOf(".");
    	// Strips the package. Example: a.b.SSH2ClientPlugin gives SSH2ClientPlugin.
    	name = (pos >= 0) ? name.substring(pos + 1): name;
    	
    	// 6 is the length of "Plugin". SSH2ClientPlugin becomes SSH2Client; a class named exactly
    	// Plugin yields an empty name.
    	name = name.endsWith("Plugin")?
    			name.substring(0, name.length() - 6): name;
    	return name;
	}

	/**
     * Get plugin parameter/value pairs.
     * @return properties of plugin
     */
    public Properties getParameters() {
    	Properties properties;
    	String[] parameterNames;
    	
    	properties = new Properties();
    	
    	// Every name listed must have a non-null value, because Properties.setProperty rejects
    	// null values.
    	parameterNames = getParameterNames();
    	for(int i = 0; i < parameterNames.length; i++) {
    		properties.setProperty(parameterNames[i],
    				getParameter(parameterNames[i]));
    	}
    	return properties;
    }

    /**
     * Sets plugin parameters
     * @param parameters plugin parameters
     * @param problems resulting problems
     * @exception PluginException if parameters can nor be set
     */
    public void setParameters(Properties parameters, Properties problems)
    	throws PluginException {

    	Enumeration names;
    	String name;
    	
    	// propertyNames also lists keys from the defaults of parameters. The first PluginException
    	// stops the loop, and the parameters set before it stay set.
    	names = parameters.propertyNames();
    	while(names.hasMoreElements()) {
    		name = (String)names.nextElement();
    		setParameter(name, parameters.getProperty(name), problems);
    	}
    }
    /**
     * Sets plugin parameters
     * @param parameters plugin parameters
     * @exception PluginException if parameters can not be set
     */
    public void setParameters(Properties parameters)
    	throws PluginException {
    	// Problems reported into this throwaway Properties are discarded.
    	setParameters(parameters, new Properties());
    }
    /**
     * Sets plugin parameter
     * @param key parameter name
     * @param value parameter value
     * @exception PluginException if parameter cannot be set
     */
    public void setParameter(String key, String value)
    	throws PluginException {
    	// Problems reported for this single parameter are discarded.
    	setParameter(key, value, new Properties());
    }

    /**
     * Configures plugin.
     */
    public void configure() {
    }
    
    /**
     * Returns true if plugin is initialized and ready to
     * use.
     */
    public boolean initialized() {
    	// Always true at this level.
    	return true;
    }

    /**
     * Handles locale change
     * @param oldLocale old locale
     * @param newLocale new locale
     */
    public void localeChanged(Locale oldLocale, Locale newLocale) {
    }
    
    /**
     * Returns jar file name (e.g. demojar.jar or /tmp/demojar.jar)
     * @return jar file name
     */
    abstract public String getJarFileName();
    
    /**
     * PluginManager calls this and setBuild right after creating the instance. Both values stay
     * null until then.
     */
    public void setVersion(String version) {
    	this.version = version;
    }
    
    public void setBuild(String build) {
    	this.build = build;
    }
    
    public String getVersion() {
    	return version;
    }
    
    public String getBuild() {
    	return build;
    }
    
    private String version;
    private String build;
}
