/*
 * Writes one tile in three on-disk layouts (exploded files, a compact V1 bundlx and bundle pair,
 * and a compact V2 bundle) and reads it through four readers. For each reader it checks whole,
 * byte-at-a-time and skip reads, and that a tile that was never written comes back as null. It
 * also checks that a whole-file read after a ranged one still starts at the file's beginning, and
 * that both V2 readers build the expected tile map. bundleV2 and TILE are shared with
 * CloudTileReadTest.
 */
package com.esri.arcgis.discovery.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileReadersTest {

    /**
     * Nine bytes, so that reading the tile together with its neighbour would show up as extra
     * bytes.
     */
    static final byte[] TILE = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5 };
    /**
     * Stored immediately after TILE in each bundle, so a reader that ignores the tile's size and
     * keeps reading returns these bytes and fails the equality check.
     */
    static final byte[] NEXT = { 9, 9, 9 };

    /* A compact V2 bundle: 64 byte header, 128x128 index of (offset | size << 40), each tile after its size */
    static byte[] bundleV2(int row, int col) {
        // Sizes: 64 + 131072 index bytes + 4 + 9 + 4 + 3 = 131156 bytes. Index entries left unset
        // stay zero, and a zero entry is what a missing tile looks like.
        ByteBuffer b = ByteBuffer.allocate(64 + 128 * 128 * 8 + 4 + TILE.length + 4 + NEXT.length).order(ByteOrder.LITTLE_ENDIAN);
        // TILE's data starts at 64 + 131072 + 4 = 131140, just past its 4-byte size prefix; NEXT's
        // data starts at 131140 + 9 + 4 = 131153.
        long first = 64 + 128 * 128 * 8 + 4;
        long second = first + TILE.length + 4;
        // The V2 index is row-major: row 5, column 10 is slot 650, at byte 64 + 650 * 8 = 5264.
        // The entry stores the offset in the low 40 bits and the size 9 above them.
        b.putLong(64 + (row * 128 + col) * 8, first | ((long) TILE.length << 40));
        // Slot 651 (row 5, column 11) points at NEXT, so the tile map test sees two present tiles
        // side by side.
        b.putLong(64 + (row * 128 + col + 1) * 8, second | ((long) NEXT.length << 40));
        // Back up 4 bytes, to 131136, so that TILE's size prefix lands directly before the offset
        // the index points to.
        b.position((int) first - 4);
        b.putInt(TILE.length).put(TILE).putInt(NEXT.length).put(NEXT);
        return b.array();
    }

    @Test
    void tilesAndTileMapsReadFromEachLayout(@TempDir Path dir) throws Exception {
        Path level = Files.createDirectories(dir.resolve("Map/_alllayers/L03"));
        // exploded: L03/R00000005/C0000000a.png
        Files.createDirectories(level.resolve("R00000005"));
        // Exploded names are R plus the row and C plus the column, each as 8 hex digits: row 5
        // gives R00000005 and column 10 gives C0000000a.
        Files.write(level.resolve("R00000005/C0000000a.png"), TILE);
        // compact V1: bundlx of 5 byte offsets by column, bundle of length-prefixed tiles after a 60 byte header
        ByteBuffer bundlx = ByteBuffer.allocate(16 + 128 * 128 * 5 + 16).order(ByteOrder.LITTLE_ENDIAN);
        // Column 10, row 5 is entry 1285, at byte 16 + 1285 * 5 = 6441. Unlike in V2, a V1 offset
        // points at the tile's 4-byte size prefix, here at byte 60.
        bundlx.putInt(16 + (10 * 128 + 5) * 5, 60);
        // Entry 1286 (column 10, row 6) points at byte 73 = 60 + 4 + 9, where NEXT's size prefix
        // sits.
        bundlx.putInt(16 + (10 * 128 + 6) * 5, 64 + TILE.length);
        // 60 header bytes + 4 + 9 + 4 + 3 = 80 bytes.
        ByteBuffer bundle = ByteBuffer.allocate(60 + 8 + TILE.length + NEXT.length).order(ByteOrder.LITTLE_ENDIAN);
        bundle.position(60);
        bundle.putInt(TILE.length).put(TILE).putInt(NEXT.length).put(NEXT);
        // V1 gets its own root because both V1 and V2 name their bundle R0000C0000.bundle in the
        // same level folder.
        Path v1 = Files.createDirectories(dir.resolve("v1/Map/_alllayers/L03"));
        Files.write(v1.resolve("R0000C0000.bundlx"), bundlx.array());
        Files.write(v1.resolve("R0000C0000.bundle"), bundle.array());
        // compact V2
        Files.write(level.resolve("R0000C0000.bundle"), bundleV2(5, 10));

        String root = dir.toString();
        // The V1 reader is given a null format, yet the loop still expects image/png from it. The
        // two V2 readers, at indexes 2 and 3, are reused for the tile map checks below.
        TileReader[] readers = { new ExplodedTileReader(root, "Map", "png", null),
                new CompactTileReaderFileBased(dir.resolve("v1").toString(), "Map", null, null),
                new CompactV2TileReader(root, "Map", "png", null), new CompactV2TileReaderFileBased(root, "Map", "png", null) };
        for (TileReader reader : readers) {
            try (Tile tile = reader.readMapTile(null, 3, 5, 10)) {
                assertArrayEquals(TILE, tile.readAllBytes(), reader.getClass().getSimpleName());
                assertEquals("image/png", tile.getContentType());
            }
            // a byte at a time: the tile's bytes and no more
            try (Tile tile = reader.readMapTile(null, 3, 5, 10)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // read() must return -1 right after the ninth byte, not run on into NEXT.
                for (int b; (b = tile.read()) != -1; ) {
                    bytes.write(b);
                }
                assertArrayEquals(TILE, bytes.toByteArray(), reader.getClass().getSimpleName());
            }
            // skip counts the bytes skipped and the rest of the tile follows
            try (Tile tile = reader.readMapTile(null, 3, 5, 10)) {
                // After skipping 4 bytes the rest is TILE[4..8], that is 1, 2, 3, 4, 5.
                assertEquals(4, tile.skip(4), reader.getClass().getSimpleName());
                assertArrayEquals(Arrays.copyOfRange(TILE, 4, TILE.length), tile.readAllBytes(), reader.getClass().getSimpleName());
            }
            // Column 12 has no exploded file, and its index entries in both bundles are zero, so
            // each reader must return null instead of an empty tile.
            assertNull(reader.readMapTile(null, 3, 5, 12));
        }
        // a whole read after a ranged one still starts at the file's start
        CacheRandomAccessFile disk = new CacheRandomAccessFileFactory(CacheRandomAccessFileType.FILE, null).connect(level.resolve("R0000C0000.bundle").toString());
        // A ranged read inside the index area, which moves past the start of the file before the
        // whole-file read below.
        disk.read(64, 72);
        assertArrayEquals(bundleV2(5, 10), disk.read());
        disk.close();
        // The 3 by 3 map starts at row 4, column 9 and is laid out row by row: index 4 is row 5,
        // column 10 (TILE) and index 5 is row 5, column 11 (NEXT). Every other cell has a zero
        // index entry.
        byte[] expected = { 0, 0, 0, 0, 1, 1, 0, 0, 0 };
        for (TileReader reader : Arrays.copyOfRange(readers, 2, 4)) {
            TileMap map = reader.generateTileMap("_alllayers", 3, 4, 9, (short) 3, (short) 3);
            List<Byte> data = map.getData();
            // getData returns boxed bytes, so they are copied into a byte array for
            // assertArrayEquals.
            byte[] got = new byte[data.size()];
            for (int i = 0; i < got.length; i++) {
                got[i] = data.get(i);
            }
            assertArrayEquals(expected, got, reader.getClass().getSimpleName());
            assertTrue(map.isValid());
        }
    }
}
