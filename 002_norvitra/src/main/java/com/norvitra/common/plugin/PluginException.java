package com.norvitra.common.plugin;

/**
 * Thrown when a plugin can not take a parameter or can not do its work.
 */
public class PluginException extends Exception {

	public PluginException(String message) {
		super(message);
	}
}
