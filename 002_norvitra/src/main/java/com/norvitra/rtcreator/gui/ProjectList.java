/*
 * Reads and writes project files that hold a signature line, a version line and then one file path
 * per line. saveList writes the signature and version together on the first line, followed by an
 * empty line; that empty line is the one loadList skips as the version. loadList returns null when
 * the first line does not start with the signature. Otherwise it returns the listed paths that
 * still exist, leaving out the project file itself. On an I/O error both methods print the stack
 * trace, and loadList returns whatever paths it had gathered.
 */
package com.norvitra.rtcreator.gui;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public class ProjectList {
	static final String SIGNATURE_PROJECT_FILE = "$RINGTONECREATOR PROJECT FILE$";
	static final String VERSION = "1.0$";
	
	public static File[] loadList( String filename ){
	    ArrayList < File > al = new ArrayList < File > ();
		try {
			BufferedReader bis = new BufferedReader(new FileReader( filename ));

			String header = bis.readLine();

            if ( header == null || !(header.indexOf( SIGNATURE_PROJECT_FILE ) == 0 ) ) return null;

			// skip the version line
			bis.readLine();

			String str;
			while ( (str = bis.readLine()) != null ) {
				File f = new File( str );
				if ( f.exists() && !f.getPath().equals(filename) && (f.isFile() || f.isDirectory()))
					al.add( new File(str) );
			}
			bis.close();
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}

		File[] fl = new File[ al.size() ];
		for ( int i = 0; i < al.size(); i++ ) {
			File f = al.get( i );
			fl[ i ] = f;
		}
		return fl;
	}
	
    public static void saveList( File[] fl, String filename ){
        try {
			String extension = "";
			// ".rcp" is appended only when missing, so "songs" is saved as "songs.rcp" and
			// "songs.rcp" stays as it is.
			if ( !filename.endsWith( ((ProjectFilter) projectFilter).EXT_PRJ_FILE ) )
				extension = ((ProjectFilter) projectFilter).EXT_PRJ_FILE;

			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename + extension));
			
            bos.write(
                    (SIGNATURE_PROJECT_FILE + VERSION + "\n\n").getBytes()
                    );
            
            for (int i = 0; i < fl.length; i++) {
                bos.write(
                        ( fl[i].getPath() + "\n" ).getBytes()
                        );
            }
            
            bos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }	    
    }

    private static FileFilter projectFilter = new ProjectFilter();
	public static FileFilter getProjectFilter(){
		return projectFilter;
	}
	
	
}
