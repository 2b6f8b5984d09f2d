package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base of the readers of a map service's tile cache: the cache's folders, its
 * block size in tiles and its tile image extension, and the byte helpers the
 * cache formats need.
 */
public abstract class TileReader {

	protected String _cacheDir = null;
	protected String _mapName = null;
	protected String _tileImgExtn = null;
	protected String _cacheHeader = null;
	// tiles per bundle (block) side
	protected int _tileRows = 128;
	protected int _tileCols = 128;
	protected CacheRandomAccessFileFactory cacheRandomAccessFileFactory =
			new CacheRandomAccessFileFactory(CacheRandomAccessFileType.FILE, null);

	public TileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
		this._cacheDir = cacheDir;
		this._mapName = mapName;
		this._tileImgExtn = tileImgExtn;
		this._cacheHeader = cacheHeader;
	}

	public TileReader(String cacheDir) {
		this._cacheDir = cacheDir;
	}

	/* The factory of the storage the cache lies in: local files unless given another */
	public void setCacheRandomAccessFileFactory(CacheRandomAccessFileFactory factory) {
		this.cacheRandomAccessFileFactory = factory;
	}

	public abstract Tile readMapTile(String layerName, int level, int row, int col) throws Exception;

	public abstract boolean isSuperTileLocked(String layerName, int level, int row, int col) throws Exception;

	public abstract TileMap generateTileMap(String layerName, int level, long row, long col, short width, short height);

	/* The folder of a layer's levels: cache folder, then map folder if any, then layer */
	protected String getLayerDir(String layerName) {
		StringBuilder dir = new StringBuilder(_cacheDir);
		if (_mapName != null) {
			dir.append(File.separator).append(_mapName);
		}
		return dir.append(File.separator).append(layerName).toString();
	}

	/* Lower case hex digits of the value, padded with zeros to the width */
	protected static String toHexString(int value, int width) {
		String hex = Integer.toHexString(value);
		StringBuilder padded = new StringBuilder();
		for (int i = hex.length(); i < width; i++) {
			padded.append('0');
		}
		return padded.append(hex).toString();
	}

	/* Little endian value of all the bytes */
	protected static long toLong(byte[] bytes) {
		return toLong(bytes, 0, bytes.length);
	}

	/* Little endian value of length bytes from offset */
	protected static long toLong(byte[] bytes, int offset, int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	protected static void close(RandomAccessFile file) {
		try {
			file.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
