package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * ExplodedTileReader to read tiles from expanded cache
 *
 */
public class ExplodedTileReader extends TileReader{

    /**
     * Constructor
     * @param cacheDir         cache directory
     * @param mapName          map name
     * @param tileImgExtn      tile image extension
     * @param cacheHeader      cache header
     */
    public ExplodedTileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader){
        super(cacheDir, mapName, tileImgExtn, cacheHeader);
    }

    /**
     * Constructor
     * @param cacheDir     cache directory
     */
    public ExplodedTileReader(String cacheDir){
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
            layerName = STRINGS[8];

        // Get the file path of the tile
        String tilePath = tilePath(getLayerDir(layerName), tileLevelId, tileRow, tileCol);
        Tile tile = null;
        CacheRandomAccessFile tileFile = null;
        String contentType = null;
        try{
            // Open the tile file.
            if(_tileImgExtn != null){
                String tileImgPath = tilePath + "." + _tileImgExtn;
                tileFile = cacheRandomAccessFileFactory.connect(tileImgPath);

                if(_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase(STRINGS[5]))
                    contentType = STRINGS[3];
                else
                    contentType = STRINGS[7] + _tileImgExtn;
            }
            else if(_mapName != null){
                try{
                    tileFile = cacheRandomAccessFileFactory.connect(tilePath + STRINGS[6]);
                    contentType = STRINGS[4];
                }
                catch(RuntimeException fne){
                    tileFile = cacheRandomAccessFileFactory.connect(tilePath + STRINGS[9]) ;
                    contentType = STRINGS[1];
                }
            }
            else{
                tileFile = cacheRandomAccessFileFactory.connect(tilePath);
                contentType = STRINGS[2];
            }
            tile = new Tile(tileFile,contentType,tileFile.lastModified());
        }
        catch(FileNotFoundException fnfe){
            if(tileFile != null) tileFile.close(); // Close tile file
            tile = null;
        }
        catch(RuntimeException re){
            if(tileFile != null) tileFile.close(); // Close tile file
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

        String tileName = tilePath(getLayerDir(layerName), tileLevelId, superTileRow, superTileCol)+ STRINGS[0];

        return new File(tileName).exists();
    }

    // Tile maps are not supported for exploded caches.
    @Override
    public TileMap generateTileMap(String layerName, int tileLevelId, long tilePositionY, long tilePositionX, short tileMapWidth, short tileMapHeight){

        return null;
    }

    /*
    * This will generate the tile path based on the layer directory, tile level id, tile row and col.
    * @param baseUrl             layer directory
    * @param tileLevelId         tile level id
    * @param tileRow             row id
    * @param tileCol             col id
    * @return String             tile path
    * */
     private String tilePath(String baseUrl, int tileLevelId, int tileRow, int tileCol){

        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append(File.separator);

        String levelFolder = String.valueOf(tileLevelId);

        if(tileLevelId < 10)
            levelFolder = "0"+levelFolder;

        sb.append("L");
        sb.append(levelFolder);
        sb.append(File.separator);

        String rowSuffix = "R";
        String colSuffix = "C";

        rowSuffix += toHexString(tileRow,8);
        colSuffix += toHexString(tileCol,8);

        sb.append("");
        sb.append(rowSuffix);
        sb.append(File.separator);
        sb.append(colSuffix);

        return sb.toString();
    }

    private static final String[] STRINGS;
    static{
        String[] encoded = new String[]{"\135\031\110\025\034", "\032\030\106\021\022\134\037\127\023\020", "", "\032\030\106\021\022\134\037\127\023\020", "\032\030\106\021\022\134\005\111\021", "\031\005\100", "\135\005\111\021", "\032\030\106\021\022\134", "\054\024\113\032\033\022\014\102\004\004", "\135\037\127\021"};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++){
            char[] c = encoded[n].toCharArray();
            int i = 0;
            // XOR each character with a repeating five value key
            while (i < c.length) {
                switch(i % 5){
                    case 0: {
                        c[i] = (char)(c[i] ^ 115);
                        break;
                    }
                    case 1: {
                        c[i] = (char)(c[i] ^ 117);
                        break;
                    }
                    case 2: {
                        c[i] = (char)(c[i] ^ 39);
                        break;
                    }
                    case 3: {
                        c[i] = (char)(c[i] ^ 118);
                        break;
                    }
                    default: {
                        c[i] = (char)(c[i] ^ 119);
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
