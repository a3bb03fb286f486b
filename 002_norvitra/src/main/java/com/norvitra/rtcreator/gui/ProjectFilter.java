/*
 * Lets a file chooser show directories, so the user can browse, and files whose path ends in
 * ".rcp", matched case-sensitively.
 */
package com.norvitra.rtcreator.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ProjectFilter extends FileFilter {
	public final String EXT_PRJ_FILE = ".rcp";
	    
    public ProjectFilter() {
    }

    public boolean accept(File f) {
        if(f.isDirectory()) return true;
        if(f.getPath().endsWith(EXT_PRJ_FILE)) return true;
        return false;
    }
	
    public String getDescription() {
		return "RingtoneCreator Project file";
	}
}
