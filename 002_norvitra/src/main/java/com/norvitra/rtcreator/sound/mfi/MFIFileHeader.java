/*
 * Supplies the MFi-specific parts of the shared compact-media header: the file title string and a
 * version chunk. The version comes from the first MFi option that is checked, with 3.x as the
 * default.
 */
package com.norvitra.rtcreator.sound.mfi;

import com.norvitra.rtcreator.Options;
import com.norvitra.rtcreator.RingtoneConstants;
import com.norvitra.rtcreator.sound.compact.CompactMediaFileHeader;
import com.norvitra.rtcreator.sound.compact.chunks.CompactMediaFileVersionChunk;

/**
 *
 * MFi file header.
 */

public class MFIFileHeader extends CompactMediaFileHeader 
{
	
	public static final String MFI_HEADER_TITLE = "melo";

	/**
	 * returns version chunk of MFI File.
	 */
	public CompactMediaFileVersionChunk createCompactMediaFileVersionChunk( Options opt )
	{		
		int idx[] = opt.getCheckedOptions( RingtoneConstants.MFI_OPTIONS );
		String mfiVersion = " MFI3X";
		// Options are stored without the leading space that getMFIVersionString expects, so it is
		// added here.
		if( idx.length > 0 ) mfiVersion = " "+ RingtoneConstants.MFI_OPTIONS[idx[0]];
		return new CompactMediaFileVersionChunk( getMFIVersionString( mfiVersion ) );			
	}
	
	/**
	 * Maps " MFI20" to "0200" and " MFI3X" to "0300"; any other string returns null.
	 */
	public String getMFIVersionString( String mfiVersion )
	{
		if( mfiVersion.equals( " MFI20" ) )
			return new String( "0200" );
		if( mfiVersion.equals( " MFI3X" ) )
			return new String( "0300" );
		return null;		
	}

	public String getFileHeaderString()
	{
		return new String( MFI_HEADER_TITLE );
	}
	
}
