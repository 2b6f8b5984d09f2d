package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Tile reader for compact cache version 2, file based
 */
public class CompactV2TileReaderFileBased extends TileReader {

    // Constants
    private static final int TILE_DIM = 128; // The num of logical tiles inside a super tile( both rows and cols ).
    private static final int SUPER_TILE_DIM = 128; // The num of real tiles inside a super tile( both rows and cols ).
    private static final int ENTRY_SIZE = 8; // The byte size of each entry in super tile file

    //Constructor
    public CompactV2TileReaderFileBased(String cacheDir, String mapName, String tileImgExtn, String cacheHeader){
        super(cacheDir, mapName, tileImgExtn, cacheHeader);
    }

    public CompactV2TileReaderFileBased(String cacheDir){
        super(cacheDir);
    }

    /**
     * Load the map tile from the cache location
     * @param layerName   layer name
     * @param tileLevelId tile level id
     * @param tileRow     tile row id
     * @param tileCol     tile col id
     * @return Tile object
     * @throws Exception the exception
     */
    @Override
    public Tile readMapTile(String layerName, int tileLevelId, int tileRow, int tileCol) throws Exception{

        if(layerName == null)
            layerName = STRINGS[5];

        Tile tile = null;
        RandomAccessFile superTileFile = null;
        try{
            // Get the file path of super tile
            int superTileRow = tileRow/SUPER_TILE_DIM * SUPER_TILE_DIM;
            int superTileCol = tileCol/SUPER_TILE_DIM * SUPER_TILE_DIM;
            String superTilePath = tilePath(getLayerDir(layerName), tileLevelId, superTileRow, superTileCol, null) + STRINGS[6];

            // Open the super tile file.
            File imgFile = new File(superTilePath);
            superTileFile = new RandomAccessFile(imgFile, "r");

            // Compute the offset of super tile map entry for the requested tile
            long offset = computeTileOffset( tileLevelId, tileRow, tileCol);

            // Load the tile image offset and image length
            TileSpan tileSpan = loadTileSpan( superTileFile, offset );
            int imageLength = (int) (tileSpan.end - tileSpan.start);

            // Check if image is empty.
            if(imageLength == 0)
                throw new FileNotFoundException();

            // Set the file object to start of image
            superTileFile.seek(tileSpan.start);
            tile = new Tile(superTileFile,imageLength,tileSpan.contentType,imgFile.lastModified());
        }
        catch(FileNotFoundException fnfe){
            if(superTileFile != null) superTileFile.close(); // Close super tile file
            tile = null;
        }
        return tile;
    }

    /*
    * This will check if the requested tile is part of a locked super tile
    * @param layerName           layer name
    * @param tileLevelId         tile level id
    * @param tileRow             tile row id
    * @param tileCol             tile col id
    * @return boolean            true if super tile is locked, else false
    * */
    @Override
    public boolean isSuperTileLocked(String layerName, int tileLevelId, int tileRow, int tileCol) throws Exception
    {
        int numOfTilesPerColperSuperTile = 4096 / _tileCols;
        int numOfTilesPerRowperSuperTile = 4096 / _tileRows;
        int superTileCol = ( tileCol / numOfTilesPerColperSuperTile) * numOfTilesPerColperSuperTile;
        int superTileRow = ( tileRow / numOfTilesPerRowperSuperTile) * numOfTilesPerRowperSuperTile;

        String tileName = tilePath(getLayerDir(layerName), tileLevelId, superTileRow, superTileCol, STRINGS[4]);
        return new File(tileName).exists();
    }
    private class TileSpan{

        long start = 0;

        long end = 0;

        String contentType = null;

    }

    /*
    * Get the start offset and end of the image
    * @param superTileFile      Super tile RandomAccess file handle
    * @param offset             tile map entry offset
    * @return TileSpan          has image start, end and content type
    * */
    private TileSpan loadTileSpan(RandomAccessFile superTileFile, long offset)throws IOException{

        long start;
        long size;

        byte[] buffer = new byte[ENTRY_SIZE];
        superTileFile.seek(offset);

        superTileFile.read(buffer);

        BigInteger bits = new BigInteger(new byte[]{0x00});
        int shift = 0;
        // from the least significant bit to the most.
        for (int i = 0; i < ENTRY_SIZE; i++) {
            bits = bits.or(BigInteger.valueOf((short)(buffer[i] & 0xFF)).shiftLeft(8 * shift));
            shift++;
        }
        start =  (bits.and (BigInteger.valueOf(0x000000FFFFFFFFFFl))).longValue();
        size = (bits.shiftRight(40)).longValue();
        TileSpan tileSpan = new TileSpan();
        tileSpan.start = start;
        tileSpan.end = start + size;
        // determine image type based on extension
        if(_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase(STRINGS[2])) tileSpan.contentType = STRINGS[0];
        else tileSpan.contentType = STRINGS[1];
        return tileSpan;
    }

    /*
    * Not in use.
    * */
    private long readIndexValue(RandomAccessFile superTileFile,long byteOffset) throws IOException {
        long indexValue;
        long sizeOfIndex = 5;
        byte[] buffer = new byte[(int) sizeOfIndex];
        superTileFile.seek(byteOffset);
        superTileFile.read(buffer);
        indexValue = toLong(buffer);
        return indexValue;
    }
    /*
    Compute map entry offset
     */
    private long computeTileOffset(int level,long row, long col){
        // local position in the supertile
        long local = 1+SUPER_TILE_DIM*(row-(row/TILE_DIM)*TILE_DIM)+(col-(col/TILE_DIM)*TILE_DIM);
        // Local position in the partial index
        if(local < 0) throw new IllegalArgumentException(STRINGS[3]);
        long indexPosition = (local-1)/1024;
        return 20 + (indexPosition*(1024*ENTRY_SIZE)) + ((local-1)%1024)*ENTRY_SIZE +(11*4);
    }

    /*
    * Generate the tile map.
    * @param layerName           layer name
    * @param tileLevelId         tile level id
    * @param tileY         tile row id
    * @param tileX         tile col id
    * @param requestWidth        No.of columns
    * @param requestHeight       No.of rows
    * @return TileMap            has boolean flags for tile avaialbility, tile map size and bytes info with exists or not.
    * */
    @Override
    public  TileMap generateTileMap(String layerName, int tileLevelId, long tileY,long  tileX,short requestWidth, short requestHeight ) {
        if(tileY < 0)tileY =0;
        if(tileX < 0)tileX =0;
        if(requestWidth < 0)requestWidth =8;
        if(requestHeight < 0)requestHeight =8;
        // Compute local tile position
        short startY  = (short)(tileY - (tileY/SUPER_TILE_DIM)*SUPER_TILE_DIM);
        short startX  = (short)(tileX - (tileX/SUPER_TILE_DIM)*SUPER_TILE_DIM);
        short endY = (short)( startY  + (requestHeight -1));
        short endX = (short)(startX + (requestWidth -1));
        boolean isReduced = false;
        // Calculate super tile row/col
        int superTileRow = (int)(tileY/SUPER_TILE_DIM) * SUPER_TILE_DIM;
        int superTileCol = (int)(tileX/SUPER_TILE_DIM) * SUPER_TILE_DIM;
        int superTileSize = SUPER_TILE_DIM * SUPER_TILE_DIM * ENTRY_SIZE; // 16384*8B = 128KB(131072).
        // Modify row/col size if out of bounding
        if ( endX >= SUPER_TILE_DIM ){
            endX = SUPER_TILE_DIM - 1;
            isReduced = true;
        }
        if ( endY >= SUPER_TILE_DIM ){
            endY = SUPER_TILE_DIM - 1;
            isReduced = true;
        }
        Location requestLocation = new Location( tileX, tileY, requestWidth, requestHeight );
        if(isReduced)
            requestLocation = new Location( tileX, tileY, (short)(endX-startX+1), (short)(endY-startY+1));
        byte[] superTileBuffer = new byte[superTileSize];
        // Header 64 bytes and index 128 KB.
        long headerSize = 64;
        long indexSize = superTileSize;
        long superTileStart = headerSize;
        long superTileEnd = headerSize + indexSize;
        long offset = computeTileOffset(tileLevelId, tileY, tileX);
        RandomAccessFile superTileFile = null;
        try {
            String superTilePathWithoutExtn = tilePath(getLayerDir(layerName), tileLevelId, superTileRow, superTileCol, null);
            File imgFile = new File( superTilePathWithoutExtn + STRINGS[7]);
            superTileFile = new RandomAccessFile(imgFile, "r");
            byte[] buffer = new byte[(int)(superTileEnd - offset)];
            int indexBuffSize =(int)superTileEnd - 1;
            try{
                superTileFile.seek(offset); superTileFile.read(buffer);
                superTileFile.close();
                superTileFile = null;
            }
            catch(IOException ioe){

            }
            // copy to tile map index buffer.
            System.arraycopy(buffer,0, superTileBuffer,(int)(offset - superTileStart),buffer.length );
        }
        catch (Exception e) {

        }
        finally {
            if (superTileFile != null) {
                try {
                    superTileFile.close();
                }
                catch (IOException ioe) {
                }
            }
        }
        long bundleLength = 0;
        boolean hasTiles = false;
        List<Byte> tileMapDataList = new ArrayList<Byte>( requestLocation.getWidth() * requestLocation.getHeight());
        for(short i=startY;i<=endY;i++){
            // read tile map data
            byte[] buffer;
            long index=0, startIndex, endIndex;
            if(i > 0){
                index = (SUPER_TILE_DIM * (i)) + (startX + 1);
                startIndex = index * ENTRY_SIZE - ENTRY_SIZE;// Calculating the offset of tile map in super tile.
            }
            else
                startIndex = (startX + 1) * ENTRY_SIZE - ENTRY_SIZE; // Calculating the offset of first requested loc tile map
            endIndex   = startIndex +ENTRY_SIZE - 1; // Finding each tile map boundary in index. Eg : 0-7, 8-15, so on...
            for(short j=startX;j<=endX;j++){
                buffer = new byte[]{0x00};
                BigInteger bits = new BigInteger(buffer);
                int shift = 0;
                // from the least significant bit to the most.
                for (long k = startIndex; k <= endIndex; k++) {
                    bits = bits.or(BigInteger.valueOf((short) (superTileBuffer[(int) k] & 0xFF)).shiftLeft(8 * shift));
                    shift++;
                }
                bundleLength = (bits.shiftRight(40)).longValue();
                if (bundleLength <= 0) {
                    tileMapDataList.add((byte) 0);
                } else {
                    tileMapDataList.add((byte) 1);
                    hasTiles = true;
                }

                startIndex = endIndex + 1;
                endIndex   += ENTRY_SIZE;
            }
        }
        return new TileMap( hasTiles /* has tiles */, isReduced /* Size Reduction */, requestLocation, tileMapDataList );
    }

    /*
    * This will generate the super tile path based on the layer directory, tile level id, tile row and col.
    * @param baseUrl             layer directory
    * @param tileLevelId         tile level id
    * @param requestedTileStartY row id
    * @param requestedTileStartX col id
    * @param extension           file extension if passed
    * @return String             super tile path
    * */
    private String tilePath(String baseUrl, int tileLevelId, int requestedTileStartY, int requestedTileStartX, String extension){

        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append(File.separator);

        String levelFolder = String.valueOf(tileLevelId);

        if (tileLevelId < 10)
            levelFolder = "0" + levelFolder;
        {
            sb.append("L");
            sb.append(levelFolder);
            sb.append(File.separator);
            if (extension != null && extension.length() > 0) {
                sb.append("R").append(toHexString(requestedTileStartY, 8)).append("C").append(toHexString(requestedTileStartX, 8));
                sb.append(".").append(extension);
            } else {
                sb.append("R").append(toHexString(requestedTileStartY, 4)).append("C").append(toHexString(requestedTileStartX, 4));
            }
        }
        return sb.toString();
    }

    private static final String[] STRINGS;
    static{
        String[] encoded = new String[]{"\033\006\002\131\106\135\001\023\133\104", "\033\006\002\131\106\135\033\015\131", "\030\033\004", "", "\036\004\000\125", "\055\012\017\122\117\023\022\006\114\120", "\134\011\026\120\107\036\016", "\134\011\026\120\107\036\016"};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++){
            char[] c = encoded[n].toCharArray();
            int i = 0;
            // XOR each character with a repeating five value key
            while (i < c.length) {
                switch(i % 5){
                    case 0: {
                        c[i] = (char)(c[i] ^ 114);
                        break;
                    }
                    case 1: {
                        c[i] = (char)(c[i] ^ 107);
                        break;
                    }
                    case 2: {
                        c[i] = (char)(c[i] ^ 99);
                        break;
                    }
                    case 3: {
                        c[i] = (char)(c[i] ^ 62);
                        break;
                    }
                    default: {
                        c[i] = (char)(c[i] ^ 35);
                        break;
                    }
                }
                i++;
            }
            decoded[n] = new String(c).intern();
        }
        STRINGS = decoded;
    }
}
