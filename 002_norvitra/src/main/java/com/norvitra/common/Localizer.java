package com.norvitra.common;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Strings of a resource bundle in the current locale. Listeners are told
 * when the locale changes.
 */
public class Localizer {

	/**
	 * Told when the current locale of a Localizer changes.
	 */
	public interface LocaleChangeListener {
		void localeChanged(Locale oldLocale, Locale newLocale);
	}

	private String bundleBaseName;
	private Locale currentLocale = Locale.ENGLISH;
	private ResourceBundle bundle;
	private Vector listeners = new Vector();

	/**
	 * @param bundleBaseName base name of the bundle, e.g. "resources.lang.GUIStrings"
	 */
	public Localizer(String bundleBaseName) {
		this.bundleBaseName = bundleBaseName;
		bundle = ResourceBundle.getBundle(bundleBaseName, currentLocale);
	}

	/**
	 * Returns the string of the key, or the key itself if the bundle lacks it.
	 */
	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public Locale getCurrentLocale() {
		return currentLocale;
	}

	/**
	 * Changes the locale and tells each listener.
	 */
	public void setCurrentLocale(Locale locale) {
		Locale oldLocale = currentLocale;
		currentLocale = locale;
		bundle = ResourceBundle.getBundle(bundleBaseName, locale);
		for (int i = 0; i < listeners.size(); i++) {
			((LocaleChangeListener) listeners.elementAt(i)).localeChanged(oldLocale, locale);
		}
	}

	public void addLocaleChangeListener(LocaleChangeListener listener) {
		listeners.addElement(listener);
	}

	/**
	 * Returns the locales that the bundle has strings for: English, which
	 * the base bundle holds, and each language with a bundle of its own.
	 */
	public Locale[] getAvailableLocales() {
		Vector locales = new Vector();
		locales.addElement(Locale.ENGLISH);
		String[] languages = Locale.getISOLanguages();
		String path = bundleBaseName.replace('.', '/') + "_";
		for (int i = 0; i < languages.length; i++) {
			if (!languages[i].equals("en")
					&& getClass().getClassLoader().getResource(path + languages[i] + ".properties") != null) {
				locales.addElement(new Locale(languages[i]));
			}
		}
		Locale[] result = new Locale[locales.size()];
		locales.copyInto(result);
		return result;
	}

	/**
	 * Returns the English names of the available locales' languages, in
	 * the same order.
	 */
	public String[] getAvailableLanguages() {
		Locale[] locales = getAvailableLocales();
		String[] result = new String[locales.length];
		for (int i = 0; i < locales.length; i++) {
			result[i] = locales[i].getDisplayLanguage(Locale.ENGLISH);
		}
		return result;
	}
}
