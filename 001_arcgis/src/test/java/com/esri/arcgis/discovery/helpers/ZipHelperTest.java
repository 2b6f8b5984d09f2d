/*
 * Zips a two-level folder through ZipHelper in the shared workspace "ws" and unpacks the result
 * twice through UnzipHelper. One copy comes from the copied pkg.zip file, the other from the
 * zipper's own input stream, and both must hold the same file contents. All three helpers use the
 * same workspace and package name, and after each one's cleanup the workspace must be empty.
 */
package com.esri.arcgis.discovery.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipHelperTest {

    @Test
    void folderZippedAndUnzippedFromFileAndStream(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("source");
        Files.createDirectories(source.resolve("sub"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Files.writeString(source.resolve("sub").resolve("b.txt"), "beta");

        // The order is copy the source in, zip it, then copy the zip out; the destination folder
        // receives pkg.zip, which the next helper reads.
        ZipHelper zipper = new ZipHelper(dir.resolve("ws").toString(), "pkg", null);
        zipper.copySourceFolder(source.toString());
        zipper.zipFolderToFile();
        zipper.copyZipFileToDestination(dir.resolve("out").toString());

        UnzipHelper fromFile = new UnzipHelper(dir.resolve("ws").toString(), "pkg", null);
        fromFile.copySourceZipAsFile(dir.resolve("out").resolve("pkg.zip").toString());
        fromFile.unzipFileToFolder();
        fromFile.copyFolderToDestination(dir.resolve("fromFile").toString());

        UnzipHelper fromStream = new UnzipHelper(dir.resolve("ws").toString(), "pkg", null);
        // The stream is taken before zipper.cleanup runs, since cleanup clears what the stream
        // would read from the workspace.
        fromStream.copySourceZipAsStream(zipper.getZipFileAsInputStream());
        fromStream.unzipFileToFolder();
        fromStream.copyFolderToDestination(dir.resolve("fromStream").toString());
        zipper.cleanup();
        fromFile.cleanup();
        fromStream.cleanup();

        for (String copy : new String[] { "fromFile", "fromStream" }) {
            assertEquals("alpha", Files.readString(dir.resolve(copy).resolve("a.txt")));
            assertEquals("beta", Files.readString(dir.resolve(copy).resolve("sub").resolve("b.txt")));
        }
        // A count of zero means every helper removed its own working files, even though all three
        // shared the workspace and the name.
        assertEquals(0, Files.list(dir.resolve("ws")).count());
    }
}
