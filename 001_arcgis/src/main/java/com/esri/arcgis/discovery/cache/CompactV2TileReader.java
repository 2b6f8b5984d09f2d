/*
 * Reads tiles and tile-availability maps from a cache in which each _tileRows by _tileCols block
 * of tiles is one file, holding a 64-byte header and then one 8-byte record per tile. readMapTile
 * and generateTileMap find the block's file through tilePath and turn a tile's row and column into
 * a record position with computeOffset. They unpack each record as a little-endian value whose low
 * 40 bits are the tile's byte offset and whose high 24 bits are its size. isSuperTileLocked only
 * checks for a lock file beside a larger group of blocks. File suffixes and type names come from a
 * string table decoded once at class load.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Tile reader for the compact (version 2) cache format.
 */
public class CompactV2TileReader extends TileReader {

	/**
	 * Byte length of one index record; readIndex reads exactly this many bytes and computeOffset
	 * scales record numbers by it.
	 */
	private static final int ENTRY_SIZE = 8;

	/**
	 * Decoded once in the static block and looked up by position; entries 0 and 4 come from
	 * identical encoded text, so readMapTile and generateTileMap open files with the same suffix.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = { "\167\052\167\161\045\065\055", "\065\047\141\164", "", "\006\051\156\163\055\070\061\147\155\062", "\167\052\167\161\045\065\055", "\063\070\145", "\060\045\143\170\044\166\070\154\170", "\060\045\143\170\044\166\042\162\172\046" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			STRINGS[n] = decode(encoded[n]);
		}
	}

	/* XOR-decode a string table entry with a repeating five-value key */
	private static String decode(final String s) {
		// XOR with a position-based key is its own inverse; the key for index i depends only on i
		// % 5, and the output has the input's length.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Root (base map folder) constructor. Instantiate a new Tile Cache Reader on the base map specified
	 * @param cacheRoot			Path to the cache directory
	 * @param mapName			Name of the map service cache to use
	 * @param tileImgExtn		Tile image extension
	 * @param cacheHeader		Cache header text
	 */
	public CompactV2TileReader(final String cacheRoot, final String mapName, final String tileImgExtn, final String cacheHeader) {
		super(cacheRoot, mapName, tileImgExtn, cacheHeader);
	}
		
	/**
	 * Constructor. Instantiate a new Tile Cache Reader on the cache directory specified
	 * @param cacheRoot		Path to the cache directory
	 */
	public CompactV2TileReader(final String cacheRoot) {
		super(cacheRoot);
	}

	@Override
	public Tile readMapTile(String layerName, int level, int row, int col) throws Exception {
		
		CacheRandomAccessFile bundleFile = null;
		
		 try {
	
			 if( layerName == null ){
				 // A null layer falls back to a fixed entry from the string table.
				 layerName = STRINGS[3];
			 }
						
			 // Rounds down to the block origin so that every tile of a block maps to one file;
			 // with _tileRows of 128, row 300 gives row0 256.
			 int row0 = (row / _tileRows) * _tileRows;
			 int col0 = (col / _tileCols) * _tileCols;
			 
			 String bundlePath = tilePath(getLayerDir(layerName), level, row0, col0, null);
	
			 File bundlexFile = new File(bundlePath + STRINGS[4]);
			 bundleFile = cacheRandomAccessFileFactory.connect( bundlexFile.getPath() );
			 // The record is read from the same file that the returned Tile later reads image
			 // bytes from.
			 TileEntry bundleEntry = readIndex(bundleFile, computeOffset(level, row, col));
				
			 // The difference is the stored size, since readIndex sets end to offset plus size.
			 int imgEnd = (int) ((bundleEntry.end - bundleEntry.offset));
				try {
					// A tile end offset value of 0 means no such tile exists in cache
					// Throw (suppressed) FileNotFoundException to return without a tile image
					if (imgEnd == 0) {
						// Caught by the outer handler, which closes the file and returns null.
						throw new FileNotFoundException();
					}
				} catch( final FileNotFoundException fnfExc ){
					throw fnfExc;
				}
				
			 // The open file is handed to the Tile, so it is not closed on this path.
			 return new Tile(bundleFile, bundleEntry.offset, imgEnd, bundleEntry.type);

		} catch(final FileNotFoundException | RuntimeException exc ){
			// The bundle file stays open only when it is handed to the returned tile
			try {
				if (bundleFile != null) {
					bundleFile.close();
				}
			} catch( final FileNotFoundException fnfExc3 ){
				throw fnfExc3;
			}
			// Null means no tile; IOExceptions other than FileNotFoundException are not caught
			// here and reach the caller.
			return null;
		}
		
	}

	@Override
	public boolean isSuperTileLocked(String layerName, int level, int z, int x) throws Exception {
		
		// With _tileCols of 128 the group width is 32, so an x of 100 rounds down to col 96.
		final int SUPER_COLS = 4096/_tileCols;
		final int SUPER_ROWS = 4096/_tileRows;
		
		int col = (x/SUPER_COLS) * SUPER_COLS;
		int row = (z/SUPER_ROWS) * SUPER_ROWS;
		
		// Passing an extension makes tilePath use hex width 8 and append that extension, so the
		// lock file name differs in form from block file names.
		String bundlePath = tilePath(getLayerDir(layerName), level, row, col, STRINGS[1]);
		
		File lockFile = new File(bundlePath);
		
		// Only the file's existence matters; its content is not read.
		return lockFile.exists();
	}

	private TileEntry readIndex(final CacheRandomAccessFile bundleFile, final long offset) throws IOException {
		
		final byte[] indexBuff = bundleFile.read(offset, offset + ENTRY_SIZE);

		BigInteger bi = new BigInteger(new byte[] {0});
		for (int j = 0; j < ENTRY_SIZE; ++j) {
			// Masking to 0..255 keeps the sign bit of a Java byte out of higher positions; byte j
			// lands at bits 8j, so the record is little-endian.
			short b = (short) (0xFF & indexBuff[j]);
			bi = bi.or(BigInteger.valueOf(b).shiftLeft(8 * j));
		}
		
		// A record value of (0x200 << 40) | 0x1000 gives offset 4096, size 512 and so end 4608.
		long tileOffset = bi.and(BigInteger.valueOf(0xFFFFFFFFFFL)).longValue();
		long tileSize = bi.shiftRight(40).longValue();
		final TileEntry tileEntry = new TileEntry();

		tileEntry.offset = tileOffset;
		tileEntry.end = tileOffset + tileSize;
		// The type depends only on the configured image extension, not on the record.
		if ((_tileImgExtn != null) && (_tileImgExtn.equalsIgnoreCase(STRINGS[5]))) {
			tileEntry.type = STRINGS[7];
		} else {
			tileEntry.type = STRINGS[6];
		}
		
		return tileEntry;
	}
	
	/* Compute index record offset for tile specified */
	private long computeOffset(final int level, long row, long col) {

		long row0 = (row / _tileRows) * _tileRows;
		long col0 = (col / _tileCols) * _tileCols;

		// Record number within the block, row-major with _tileCols records per row; with _tileCols
		// 128, row 300 and col 5 give 44 * 128 + 5 = 5637.
		long diff = (row - row0) * _tileCols + (col - col0);
		long offset = 1 + diff;
		
		try {
			// Only a negative row or column can make this negative, since integer division
			// truncates toward zero and leaves row - row0 below zero.
			if ((offset < 0)) {
				throw new IllegalArgumentException(STRINGS[2]);
			}
		} catch( final RuntimeException rtx ){
			throw rtx;
		}
		
		int BUNDX_MAX_SIZE = 1024;
		long headerBytesIndexLevel = 64;
		
		// For non-negative record numbers the split recombines to diff * 8 + 64; 5637 gives 5 *
		// 8192 + 517 * 8 + 64 = 45160.
		offset = ((offset - 1) / BUNDX_MAX_SIZE) * (BUNDX_MAX_SIZE * ENTRY_SIZE) + ((offset - 1) % BUNDX_MAX_SIZE)
				* ENTRY_SIZE + headerBytesIndexLevel;
		
		return offset;
	}

	private class TileEntry {
		long offset = 0;
		long end = 0;
		String type = null;
	}
	
	private String tilePath(final String layerDir, final int level, final int z, final int x,
			final String tileExtension) {
		
		final StringBuilder buff = new StringBuilder(layerDir);
		buff.append(File.separator);
		
		String levelString = String.valueOf(level);
		// Levels below 10 are padded to two digits, so level 5 yields L05; larger levels are
		// written as they are.
		if( level < 10 ){
			levelString = "0" + levelString;
		}
		
		try {
			buff.append( "L" );
			buff.append( levelString );
			buff.append( File.separator);
			
			// Block file paths pass width 4 to toHexString and get no extension; with an
			// extension, width 8 is passed and the extension is appended.
			if (tileExtension == null || tileExtension.length() <= 0) {
				buff.append("R").append(toHexString(z, 4)).append("C").append(toHexString(x, 4));
			} else {
				buff.append("R").append(toHexString(z, 8)).append("C").append(toHexString(x, 8));
				buff.append(".").append(tileExtension);
			}
		} catch( final RuntimeException rx ){
			throw rx;
		}
		
		return buff.toString();
	}
	
	@Override
	public TileMap generateTileMap(final String layerName, final int level, long r, long c, short w, short h) {
		
		final int RECORD_SIZE = 8;
		long blockFileOffset = 0;
		boolean grid = false;

		if (r < 0) {
			r = 0;
		}
		if (c < 0) {
			c = 0;
		}
		// Negative sizes default to an 8 by 8 window; a size of zero makes the loops below produce
		// no cells.
		if (w < 0) {
			w = 8;
		}
		if (h < 0) {
			h = 8;
		}

		long col = c;
		long row = r;

		int row0 = (int) (row / _tileRows) * _tileRows;
		int col0 = (int) (col / _tileCols) * _tileCols;
		
		// Row and column relative to current index block
		short startRow = (short) (row - (row / _tileRows) * _tileRows);
		short startCol = (short) (col - (col / _tileCols) * _tileCols);

		short endRow = (short) (startRow + (h - 1));
		short endCol = (short) (startCol + (w - 1));

		short ROW_CELLS = (short) _tileRows;

		// The window is clipped to its block and grid records the clipping; with 128-tile blocks,
		// r 250 and h 8 give startRow 122 and endRow 127, so the height becomes 6.
		if (endCol >= _tileCols) {
			endCol = (short) (_tileCols - 1);
			grid = true;
		}
		if (endRow >= _tileRows) {
			endRow = (short) (_tileRows - 1);
			grid = true;
		}
		
		Location location = new Location(c, r, w, h);
		if (grid) {
			location = new Location(c, r, (short) (endCol - startCol + 1), (short) (endRow - startRow + 1));
		}

		// Local copy of the block's records, indexed from the first record with the header left
		// out.
		byte[] buff = new byte[ROW_CELLS * ROW_CELLS * RECORD_SIZE];
		
		blockFileOffset = 64;

		long remoteRecordFileOffset = computeOffset(level, row, col);

		CacheRandomAccessFile fileHandle = null;
		File key;
		try{
			String keyFileStr = tilePath(getLayerDir(layerName), level, row0, col0, null);
			key = new File(keyFileStr + STRINGS[0]);
			fileHandle = this.cacheRandomAccessFileFactory.connect(key.getPath()); 
			
			byte[] remoteBuff = new byte[0];			
			try{
				long len = _tileRows * _tileCols * RECORD_SIZE + blockFileOffset;
				remoteBuff = fileHandle.read( (int) remoteRecordFileOffset, (int) len);
				fileHandle.close();
				fileHandle = null;	
			} catch( final IOException iox ){
				// no Op
			}		
			
			// Subtracting the 64-byte header from the file offset gives record index times 8, so
			// the read bytes land at the start record's slot; if opening, reading or copying
			// fails, buff stays zeroed and every cell reads as absent.
			System.arraycopy(remoteBuff, 0, buff, (int) (remoteRecordFileOffset - blockFileOffset), remoteBuff.length);
		} catch( final Exception exc ){
			
		} finally{
			try{
				if( fileHandle != null ){
					try{
						fileHandle.close();
					} catch( final IOException iox ){
						// no Op
					}
				}	
			} catch( final RuntimeException rx ){
				throw rx;
			}
			
		}

		boolean available = false;
		long fileOffset = 0;
		long nextOffset = 0;
		List<Byte> tileMapData = new ArrayList<Byte>( location.getWidth() * location.getHeight() );
		for (short y = startRow; y <= endRow; y++) {
			if (y > 0) {
				// Both branches give (y * ROW_CELLS + startCol) * 8, the byte position of the
				// row's first cell in buff.
				fileOffset = (y * ROW_CELLS + (startCol + 1)) * RECORD_SIZE - RECORD_SIZE;
			} else {
				fileOffset = (startCol + 1) * RECORD_SIZE - RECORD_SIZE;
			}
			nextOffset = fileOffset + RECORD_SIZE;
			
			for (short x = startCol; x <= endCol; x++) {
				
				BigInteger bi = new BigInteger(new byte[] {0});
				int i = 0;
				for (long j = fileOffset; j < nextOffset; j++, i++ ) {
					// Same little-endian assembly as readIndex, but only the size in the top 24
					// bits is used.
					short b = (short) (0xFF & buff[(int) j]);
					bi = bi.or(BigInteger.valueOf(b).shiftLeft(8 * i));
				}
				
				long tileSize = bi.shiftRight(40).longValue();

				// A cell is 1 when its size is positive, else 0; available becomes true as soon as
				// any cell is 1.
				if (tileSize <= 0) {
					tileMapData.add( Byte.valueOf( (byte)0 ) );
				} else {
					tileMapData.add( Byte.valueOf( (byte)1) );
					available = true;
				}
				fileOffset = nextOffset;
				nextOffset = fileOffset + RECORD_SIZE;
			}
		}
		// Cells are listed in row-major order over the window that location describes, clipped or
		// not.
		return new TileMap(available, grid, location, tileMapData);
	
	}
}
