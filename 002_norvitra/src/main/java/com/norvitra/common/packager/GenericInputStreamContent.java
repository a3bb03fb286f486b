/*
 * Wraps a stream as content. The first getBytes reads the stream into an array and caches it, and
 * after that getInputStream returns a fresh stream over that array.
 */
package com.norvitra.common.packager;

import com.norvitra.common.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GenericInputStreamContent extends AbstractContent {
	
	InputStream stream = null;
	byte[] bytes = null;
	
	public void setInputStream(InputStream stream){
		this.stream = stream;
	}
	public byte[] getBytes() throws IOException{
		if (bytes != null){
			return bytes;
		}else{
			bytes = IOUtils.getStreamContents(stream);
			return bytes;
		} 
	}
	public InputStream getInputStream(){
		if (bytes != null){
			return new ByteArrayInputStream(bytes);
		}
		return stream;
	}
}
