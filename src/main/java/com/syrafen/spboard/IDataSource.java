/*
 * Abstracts a browsable store: listing folders and files, looking up a file's size and reading its
 * bytes into a caller buffer.
 */
package com.syrafen.spboard;

import java.io.IOException;
import java.util.List;

interface IDataSource {
	String getSource();
	
	String getPrefix();
	
	String getFullName();
	
	List<String> getFolders(String folder);

	List<String> getFiles(String folder);

	int getFileSize(String file_pathname) throws IOException;

	int read(String file_pathname, byte[] byte_array) throws IOException;

}
