/*
 * Declares a content item that exposes its type, extension, name, header and metainfo maps, and
 * its body either as a stream or as a byte array.
 */
package com.norvitra.common.packager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface Content{
	String getContentType();
	void setContentType(String contentType);
	
	String getExtension();
	void setExtension(String extension);
	
	String getContentName();
	void setContentName(String contentName);
	
	Map getHeaders();
	void setHeaders(Map headers);
	
	Map getMetainfo();
	void setMetainfo(Map metainfo);
	
	InputStream getInputStream() throws IOException;
	byte[] getBytes() throws IOException;
}
