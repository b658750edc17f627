/*
 * Describes a multipart body part's source: its length, file name and input stream.
 */
package com.google.http.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {
	
	long getLength();

	String getFileName();

	InputStream createInputStream() throws IOException;
	
}
