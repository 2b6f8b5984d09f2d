/*
 * Starts two storage emulators as child processes and an in-process OSS stub, all on loopback, and
 * uploads one compact V2 bundle to each. It then reads the same tile through a
 * CacheRandomAccessFileFactory per cloud type, checking the tile's bytes, its last-modified time,
 * the tile map, object existence and whole-object reads. start() launches each emulator and blocks
 * until it accepts connections, recording the process in servers so the finally block can stop it.
 * The regions file written at run time is what points the S3 and OSS factories at the loopback
 * ports chosen here.
 */
package com.esri.arcgis.discovery.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.oss.OssServer;

/**
 * Reads a compact V2 bundle's tile from S3 (s3rver), Azure blob (azurite) and Aliyun OSS (the
 * replacement in stubs/), all on loopback, the S3 and OSS endpoints found in a regions file.
 */
class CloudTileReadTest {

    /**
     * Bundle R0000C0000 at level 3 holds the tile at row 5, column 10. The same key is uploaded to
     * S3 and Azure, written under oss/tiles on disk, and opened as "/tiles/" + KEY through each
     * factory.
     */
    static final String KEY = "Map/_alllayers/L03/R0000C0000.bundle";
    /**
     * Static and only appended to: every process start launches is added here, so the finally
     * block can destroy it and wait for it.
     */
    static final List<Process> servers = new ArrayList<Process>();

    /**
     * Returns the port the launched program listens on. Each "PORT" and "DIR" in args is replaced
     * by that port and by dir; the program's combined output goes to dir/log, and that log becomes
     * the exception message if the program never starts listening.
     */
    static int start(Path dir, String program, String... args) throws Exception {
        int port;
        // Binding port 0 lets the operating system pick a free port; the socket is closed at the
        // end of the try so the child process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The executable is resolved from ../node_modules/.bin relative to the working directory,
        // so the test has to run from a folder whose parent holds those tools.
        List<String> command = new ArrayList<String>(List.of(new File("../node_modules/.bin/" + program).getAbsolutePath()));
        for (String arg : args) {
            // For example, with port 54321 the arguments "-p", "PORT" become "-p", "54321".
            command.add(arg.replace("PORT", String.valueOf(port)).replace("DIR", dir.toString()));
        }
        servers.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start());
        // The loop has no exit condition: it leaves only through the return once a connection
        // succeeds, or through the throw; between attempts it sleeps 200 ms, for up to 60 s.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception e) {
                // Checking whether the process just launched is still alive makes a crashed
                // emulator fail at once rather than after the full minute.
                if (System.currentTimeMillis() > end || !servers.get(servers.size() - 1).isAlive()) {
                    throw new IllegalStateException(program + " did not start: " + Files.readString(dir.resolve("log")));
                }
            }
        }
    }

    @Test
    void sameTileReadFromS3AzureAndOss(@TempDir Path dir) throws Exception {
        // Places TILE at row 5, column 10 of the bundle, with NEXT in the index slot right after
        // it.
        byte[] bundle = TileReadersTest.bundleV2(5, 10);
        int s3Port = start(Files.createDirectories(dir.resolve("s3")), "s3rver", "-a", "127.0.0.1", "-p", "PORT", "-d", "DIR", "-s");
        int azurePort = start(Files.createDirectories(dir.resolve("azure")), "azurite-blob", "--blobHost", "127.0.0.1",
                "--blobPort", "PORT", "--location", "DIR", "--silent", "--disableTelemetry", "--skipApiVersionCheck");
        // The OSS stub serves files from dir/oss, which is why the bundle for it is written
        // straight to disk below rather than uploaded.
        OssServer oss = new OssServer(Files.createDirectories(dir.resolve("oss")).toFile());
        oss.start();
        try {
            AmazonS3 s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true).disableChunkedEncoding()
                    .withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + s3Port, "us-east-1"))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();
            s3.createBucket("tiles");
            ObjectMetadata metadata = new ObjectMetadata();
            // Giving the content length up front lets the SDK send the stream without having to
            // buffer it to learn its size.
            metadata.setContentLength(bundle.length);
            s3.putObject("tiles", KEY, new ByteArrayInputStream(bundle), metadata);
            // Azure connection string for the emulator's development account; the blob endpoint
            // carries the account name in its path because the emulator is reached by IP and port.
            String azure = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
                    + "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;"
                    + "BlobEndpoint=http://127.0.0.1:" + azurePort + "/devstoreaccount1;";
            CloudBlobContainer container = CloudStorageAccount.parse(azure).createCloudBlobClient().getContainerReference("tiles");
            container.create();
            container.getBlockBlobReference(KEY).uploadFromByteArray(bundle, 0, bundle.length);
            // The folder tiles under oss acts as the bucket, so the object's path matches the
            // "/tiles/..." paths the factory opens.
            Files.createDirectories(dir.resolve("oss/tiles/" + KEY).getParent());
            Files.write(dir.resolve("oss/tiles/" + KEY), bundle);

            String regions = dir.resolve("regions.json").toString();
            // The region ids here must match those passed to AccessCredentials below. The S3
            // endpoint carries a scheme, while the OSS endpoint is host and port only.
            Files.writeString(Path.of(regions), "{\"Amazon\": {\"regions\": [{\"id\": \"us-east-1\", \"s3Endpoint\": \"http://127.0.0.1:"
                    + s3Port + "\"}]}, \"Alibaba\": {\"regions\": [{\"id\": \"oss-cn-hangzhou\", \"ossEndpoint\": \"127.0.0.1:"
                    + oss.getPort() + "\"}]}}");
            // S3 and OSS credentials take an id, a secret, a region and the regions file; the
            // Azure credentials take only the connection string.
            CacheRandomAccessFileFactory[] factories = {
                    new CacheRandomAccessFileFactory(CacheRandomAccessFileType.AMAZON_S3, new AccessCredentials("S3RVER", "S3RVER", "us-east-1", regions)),
                    new CacheRandomAccessFileFactory(CacheRandomAccessFileType.AZURE_BLOB, new AccessCredentials(azure)),
                    new CacheRandomAccessFileFactory(CacheRandomAccessFileType.ALIBABA_OSS, new AccessCredentials("id", "secret", "oss-cn-hangzhou", regions)) };
            for (CacheRandomAccessFileFactory factory : factories) {
                // The root "/tiles" makes the container or bucket the first path segment, so each
                // factory resolves the same relative bundle path.
                CompactV2TileReader reader = new CompactV2TileReader("/tiles", "Map", "png", null);
                reader.setCacheRandomAccessFileFactory(factory);
                // Level 3, row 5, column 10; try-with-resources closes the tile's underlying
                // stream after each read.
                try (Tile tile = reader.readMapTile(null, 3, 5, 10)) {
                    assertArrayEquals(TileReadersTest.TILE, tile.readAllBytes());
                    assertTrue(tile.getLastModifiedDateTime() > 0);
                }
                // A 1 by 1 tile map at row 5, column 10 covers only the tile that exists.
                assertTrue(reader.generateTileMap("_alllayers", 3, 5, 10, (short) 1, (short) 1).isValid());
                assertTrue(factory.connect("/tiles/" + KEY).exists());
                // The level 4 bundle was never uploaded, so exists() has to report false rather
                // than throw.
                assertFalse(factory.connect("/tiles/Map/_alllayers/L04/R0000C0000.bundle").exists());
                // read() with no range must return the whole object, byte for byte the bundle that
                // was uploaded.
                assertArrayEquals(bundle, factory.connect("/tiles/" + KEY).read());
                // a path without a container fails at open, as on disk
                assertThrows(RuntimeException.class, () -> factory.connect("tiles"));
            }
        } finally {
            oss.stop();
            // Clears the factory's static cache so that nothing kept from this run points at
            // servers that are now stopped.
            CacheRandomAccessFileFactory.clearAllCache();
            for (Process server : servers) {
                // Waiting for each process to exit before the test returns lets @TempDir delete
                // the data folders they were writing to.
                server.destroy();
                server.waitFor();
            }
        }
    }
}
