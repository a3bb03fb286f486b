/*
 * Holds the shared state of a content item: a name, an extension, and two raw maps for headers and
 * metainfo. Stream and byte access are left to subclasses.
 */
package com.norvitra.common.packager;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractContent implements Content {
	String extension = null;
	String contentName = null;
	
	Map headers = new HashMap();
	
	Map metainfo = new HashMap();
	
	public static final String HEADER_CONTENT_TYPE = "content-type";
	
	/**
	 * The content type is stored only in the headers map under the content-type key, so a map
	 * passed to setHeaders also replaces it.
	 */
	public String getContentType(){
		return (String)headers.get(HEADER_CONTENT_TYPE);
	}
	public void setContentType(String contentType){
		headers.put(HEADER_CONTENT_TYPE, contentType);
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public byte[][] getData(){
		return null;
	}
	public String getContentName() {
		return contentName;
	}
	public void setContentName(String contentName) {
		this.contentName = contentName;
	}
	public Map getHeaders() {
		return headers;
	}
	public void setHeaders(Map headers) {
		this.headers = headers;
	}
	public Map getMetainfo() {
		return metainfo;
	}
	public void setMetainfo(Map metainfo) {
		this.metainfo = metainfo;
	}
}
