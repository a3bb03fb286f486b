/*
 * Packs one content item into bytes, along with a content type and a boundary.
 */
package com.norvitra.common.packager;

public interface Packager {
	void setContent(Content content);
	Content getContent();
	
	String getContentType();
	
	byte[] pack();
	String getBoundary();
}
