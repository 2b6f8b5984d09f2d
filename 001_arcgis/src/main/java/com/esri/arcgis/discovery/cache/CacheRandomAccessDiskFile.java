/*
 * Reads tiles from a local file through a read-only RandomAccessFile opened in open. lastModified
 * and exists check the stored path again on each call instead of using the open handle. open
 * accepts an existing directory without a handle, so only exists and lastModified work for such a
 * path.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CacheRandomAccessDiskFile implements CacheRandomAccessFile {
	private RandomAccessFile file=null;
	private String path = null;
	private CacheRandomAccessFileType fileType = CacheRandomAccessFileType.FILE;

	public CacheRandomAccessDiskFile() {
		 
	}
		 

	public void open(String filePath, AccessCredentials credential, CacheRandomAccessFileType type) {
		fileType = type;
		this.path = filePath;
		try {
			file = new RandomAccessFile(filePath, "r");
		} catch (Exception e) { 
			File f = new File(filePath);
			// Rethrows unless the path is an existing directory, which is allowed and leaves file
			// null.
			if(!f.exists() || !f.isDirectory()){
				throw new RuntimeException(e);
			}
			
		}
	}
 
	 

	public byte[] read(long startPos, long endPos) throws IOException { 
		// endPos is exclusive: read(10, 20) seeks to 10 and fills a 10-byte array.
		byte[] bytes = new byte[(int) (endPos - startPos)];
		file.seek(startPos);
		file.read(bytes);
		
		return bytes ;
	}
 
	public byte[] read() throws IOException { 
		// Sizes the array from the current file length and rewinds to 0 before reading.
		byte[] bytes = new byte[(int) file.length()];
		file.seek(0);
		file.read(bytes);
			
		return bytes;
	}
 

	public long lastModified() throws IOException { 
		File f = new File(path);
		return f.lastModified(); 
	}

	public boolean exists() throws IOException {		 
		File f = new File(path);
		return f.exists();
	}
  
	public void close() throws IOException {
		if(file != null) {
			file.close();
		}
	}
	
	public static void clearAllCache() {
			
	} 

	 
	@Override
	public void clearCache() {
		clearAllCache();		
	}


	 

}
