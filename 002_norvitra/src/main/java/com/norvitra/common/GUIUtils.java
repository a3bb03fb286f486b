package com.norvitra.common;

import java.awt.Window;

import javax.swing.ImageIcon;

/**
 * Helpers for the windows and images of Swing programs.
 */
public class GUIUtils {

	/**
	 * Class path folder that holds the images.
	 */
	private static final String IMAGES_FOLDER = "/resources/images/";

	/**
	 * Loads an image of the images folder.
	 * @param path path of the image in the images folder, e.g. "menu/add.png"
	 */
	public static ImageIcon loadImageIcon(String path) {
		return new ImageIcon(GUIUtils.class.getResource(IMAGES_FOLDER + path));
	}

	/**
	 * Places a window in the middle of its parent window, or in the middle
	 * of the screen when there is no parent.
	 * @param window the window to place
	 * @param parent the parent window, or null
	 */
	public static void centerWindow(Window window, Window parent) {
		window.setLocationRelativeTo(parent);
	}
}
