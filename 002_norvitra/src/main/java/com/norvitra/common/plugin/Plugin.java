package com.norvitra.common.plugin;

import com.norvitra.common.Localizer;

import java.util.Properties;

/**
 * Common interface of all plugins. Each plugin SHOULD extend
 * <code>AbstractPlugin</code>.
 */
public interface Plugin extends Localizer.LocaleChangeListener {

	/**
     * Returns name of plugin (eg. SSH2Client).
     * @return plugin name.
     */
    String getName();

    /**
     * Returns plugin description.
     * @return plugin description.
     */
    String getDescription();

    /**
     * Gets plugin parameter names.
     * @return array of property names.
     */
    String[] getParameterNames();
    
    /**
     * Gets plugin parameter value.
     * @param key parameter name
     * @return parameter value
     */
    String getParameter(String key);

    /**
     * Get plugin parameter/value pairs.
     * @return properties of plugin
     */
    Properties getParameters();
    /**
     * Sets plugin parameter
     * @param key parameter name
     * @param value parameter value
     * @param problems resulting problems
     * @exception PluginException if parameter cannot be set
     */
    void setParameter(String key, String value, Properties problems)
    	throws PluginException;
    /**
     * Sets plugin parameter
     * @param key parameter name
     * @param value parameter value
     * @exception PluginException if parameter cannot be set
     */
    void setParameter(String key, String value)
    	throws PluginException;
    /**
     * Sets plugin parameters
     * @param parameters plugin parameters
     * @param problems resulting problems
     * @exception PluginException if parameters can nor be set
     */
    void setParameters(Properties parameters, Properties problems)
    	throws PluginException;
    /**
     * Sets plugin parameters
     * @param parameters plugin parameters
     * @exception PluginException if parameters can not be set
     */
    void setParameters(Properties parameters)
    	throws PluginException;

    /**
     * Configures plugin.
     */
    void configure();

    /**
     * Returns true if plugin is initialized and ready to
     * use.
     */
    boolean initialized();

    /**
     * Returns jar file name of plugin (e.g. xxx.jar)
     * @return jar file name
     */
    String getJarFileName();
    
    /**
     * Null until set; AbstractPlugin only stores whatever value it was given.
     */
    String getVersion();
    String getBuild();
    
    /**
     * PluginManager calls these right after instantiation, with values Version derives from
     * getJarFileName. getJarFileName must therefore work on a freshly created instance, before
     * configure.
     */
    void setVersion(String version);
    void setBuild(String build);
}
