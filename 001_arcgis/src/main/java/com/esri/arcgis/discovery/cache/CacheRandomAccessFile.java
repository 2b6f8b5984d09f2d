package com.esri.arcgis.discovery.cache;

import java.io.IOException;

/**
 * A tile file opened through {@link CacheRandomAccessFileFactory}: a file on disk
 * or an object in cloud storage, read whole or by byte range.
 */
public interface CacheRandomAccessFile {

	public void open(String filePath, AccessCredentials credential, CacheRandomAccessFileType type);

	/** The bytes from startPos up to endPos, endPos excluded. */
	public byte[] read(long startPos, long endPos) throws IOException;

	public byte[] read() throws IOException;

	public long lastModified() throws IOException;

	public boolean exists() throws IOException;

	public void close() throws IOException;

	public void clearCache();
}
