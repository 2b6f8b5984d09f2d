/*
 * Reads single tiles from compact-cache bundle files on local disk. For each tile it finds the
 * 128-by-128 block that holds it, opens that block's .bundlx index and .bundle data file, reads
 * the tile's 5-byte offset from the index, then reads a 4-byte length at that offset in the
 * bundle. The result is a Tile placed at the start of the tile data, or null when a file is
 * missing or the entry is empty. A separate check reports whether a lock file exists for the super
 * tile that contains a row and column.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The {@link CompactTileReaderFileBased} reads tiles from
 * ArcGIS compact cache.
 * 
 */
public class CompactTileReaderFileBased extends TileReader{
	public CompactTileReaderFileBased(String cacheDir,
			String mapName,String tileImgExtn,String cacheHeader) {
		super(cacheDir,mapName, tileImgExtn, cacheHeader);
	}

	public CompactTileReaderFileBased(String cacheDir) {
		super(cacheDir);
	}

	@Override
	public Tile readMapTile(String mapName, int zoomLevel, int rowId, int colId) throws Exception{
		RandomAccessFile bundleFile = null, bundlxFile = null;
		try
		{
			if(mapName == null)
				mapName = "_alllayers";
			// Example: row 300 and column 5 fall in the block that starts at row 256 and column 0.
			int blockRow=(rowId / BLOCK_SIZE_ROWS) * BLOCK_SIZE_ROWS;
			int blockCol=(colId / BLOCK_SIZE_COLS) * BLOCK_SIZE_COLS;
			// With a null extension the path uses the directory-style block name, and ".bundle"
			// and ".bundlx" are then appended to it.
			String bundleFileNameFull = buildTilePath(getLayerDir(mapName),zoomLevel, blockRow, blockCol, null);
			bundleFile=new RandomAccessFile(bundleFileNameFull+".bundle","r");
			bundlxFile=new RandomAccessFile(bundleFileNameFull+".bundlx","r");
			File cacheFile = new File(bundleFileNameFull+".bundle");
			long entryOffset=computeEntryOffset(zoomLevel,rowId,colId);
			long tileOffset=readTileOffset(bundlxFile, entryOffset);
			TileRange range=readEntryRange(bundleFile, tileOffset);
			bundleFile.seek(range.start);
			int length = (int)(range.end - range.start);
			// An empty entry is treated like a missing file, and the catch below turns both cases
			// into a null result.
			if(length==0)
			{
				close(bundleFile);
				throw new FileNotFoundException();
			}
			return new Tile(bundleFile, length, range.contentType, cacheFile.lastModified());
		}catch (FileNotFoundException e) {
			return null;
		} finally {
			// the bundle file is handed over to the tile, only the index file is closed here
			if(bundlxFile!=null)
				close(bundlxFile);
		}
	}

	@Override
	public TileMap generateTileMap(String layer, int level, long row,
			long column, short width, short height){
		return null;
	}
	@Override
	public boolean isSuperTileLocked(String layer,int level, int row, int col) throws Exception{
		// With _tileCols and _tileRows at 256, a super tile covers 16 by 16 tiles, so column 37
		// maps to the super tile that starts at column 32.
		int superTileSide = 4096;
		int noOfColsPerSuper =  superTileSide/_tileCols ;
		int noOfRowsPerSuper = superTileSide/_tileRows;
		int colStartofSuper = (col / noOfColsPerSuper) * noOfColsPerSuper;
		int rowStartofSuper = (row / noOfRowsPerSuper) * noOfRowsPerSuper;

		String lockFilePath  = buildTilePath(getLayerDir(layer),level, rowStartofSuper, colStartofSuper,"lock");
		File lockFile = new File(lockFilePath );
		return lockFile.exists();
	}


	private class TileRange
	{
		long start = 0;
		long end = 0;
		String contentType = null;
	}
	private static final int ENTRY_SIZE=5;
	private TileRange readEntryRange(RandomAccessFile file, long tileOffset)
			throws IOException 
			{
		byte[] header = new byte[8];
		file.seek(tileOffset);
		file.read(header);
		// The first four bytes hold the tile's length, and bytes 4 to 7 are the first bytes of the
		// tile data, which the content check below inspects.
		long entryLength = toLong(header, 0, 4);
		TileRange range = new TileRange();

		// Data begins after the 4-byte length field, and the end is exclusive, so a length of 1000
		// at offset 5000 gives the range 5004 to 6004.
		range.start = tileOffset + 4;
		range.end = (tileOffset + 4) + entryLength;

		// A "jpg" extension sets JPEG without inspecting the data. Otherwise, data starting with
		// the PNG signature bytes 137 'P' 'N' 'G' is PNG, and anything else defaults to JPEG.
		if (this._tileImgExtn != null && 
				this._tileImgExtn.equalsIgnoreCase("jpg")) {
			range.contentType = "image/jpeg";
		}

		//otherwise check the PNG magic numbers of the tile data
		else if (header[4] == ((byte) 137) && header[5] == 80 && header[6] == 78 && header[7] == 71) {
			range.contentType = "image/png";
		}
		else
			range.contentType = "image/jpeg";

		return range;
			}

	private static final int BLOCK_SIZE_ROWS = 128;
	private static final int BLOCK_SIZE_COLS = 128;
	private long readTileOffset(RandomAccessFile file, long offset)
			throws IOException {
		byte[] header = new byte[ENTRY_SIZE];
		file.seek(offset);
		file.read(header);

		return toLong(header);
	}

	private long computeEntryOffset(int level, long row, long col) {
		long blockRow = (row / BLOCK_SIZE_ROWS) * BLOCK_SIZE_ROWS;
		long blockCol = (col / BLOCK_SIZE_COLS) * BLOCK_SIZE_COLS;

		// Tiles are numbered column by column within the block: for row 300 and column 5 the id is
		// 5*128 + 44 = 684, so the offset is 16 + 684*5 = 3436.
		long tileId = (col - blockCol) * BLOCK_SIZE_ROWS + (row - blockRow);
		long bundleOffset = tileId;
		// A negative row or column can produce a negative id, and that is rejected here.
		if ((tileId) < 0L) {
			throw new IllegalArgumentException("");
		}

		bundleOffset = 16 + bundleOffset * ENTRY_SIZE; 
		return bundleOffset;
	}

	private String buildTilePath(String layer,int level, int startRow,int startColumn,String extension) 
	{

		final String Z_PREFIX = "L";
		final String R_PREFIX = "R";

		final String C_PREFIX = "C";
		StringBuilder tile = new StringBuilder(layer);
		tile.append(File.separator);

		String levelNamePart = String.valueOf(level);
		// Levels below 10 get a leading zero, so level 5 becomes "L05" while level 12 stays "L12".
		if(level < 10) {
			levelNamePart = "0" + levelNamePart;
		}
		tile.append(Z_PREFIX).append(levelNamePart).append(File.separator);

		// A null or empty extension produces the directory-style name with 4-digit row and column
		// parts. Any other extension produces 8-digit parts followed by that extension, as used
		// for the lock file.
		if(extension == null || extension.length() <= 0)//dir naming format
		{
			tile.append(R_PREFIX).append(toHexString(startRow, 4));
			tile.append(C_PREFIX).append(toHexString(startColumn, 4));
		} else //file naming format
		{
			tile.append(R_PREFIX).append(toHexString(startRow, 8)).append(C_PREFIX).append(toHexString(startColumn, 8));
			tile.append(".").append(extension);
		}
		return tile.toString();
	}

}
