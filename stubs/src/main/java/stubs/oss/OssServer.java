/*
 * Serves stored files over loopback HTTP to clients that speak the OSS object protocol. handle
 * splits the raw path at its first slash into a bucket folder and a URL-decoded key, then hands an
 * empty key to list, an existing file to object, and every other case to error, closing the
 * exchange afterwards in all cases. object reads the requested byte span into memory and sets the
 * object headers, while list walks the bucket folder into a sorted key set and builds the listing
 * XML. start must run before getPort or stop.
 */
package stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Replacement for the Aliyun OSS object storage endpoint (no emulator of it can be had here): a small
 * HTTP server on loopback that answers, path style, what the OSS SDK asks of stored objects: GET of an
 * object (whole or by Range), HEAD of an object, and GET of a bucket (list objects with prefix,
 * marker, max-keys and delimiter). Buckets are the folders of a root folder and objects their files,
 * keyed by their paths below the bucket. Signatures are not checked.
 */
public class OssServer
{
	private final File root;
	private HttpServer server;

	public OssServer(File root)
	{
		this.root = root;
	}

	/** Starts on a free loopback port. */
	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getRawPath().substring(1);
			int slash = path.indexOf('/');
			String bucket = slash < 0 ? path : path.substring(0, slash);
			String key = slash < 0 ? "" : URLDecoder.decode(path.substring(slash + 1), StandardCharsets.UTF_8);
			File bucketDir = new File(root, bucket);
			boolean head = ex.getRequestMethod().equals("HEAD");
			// Only GET and HEAD are served here. Object writes and deletes, such as PUT or DELETE,
			// which OSS accepts, get a 405 MethodNotAllowed in this stub.
			if (!head && !ex.getRequestMethod().equals("GET"))
				error(ex, 405, "MethodNotAllowed", "The specified method is not allowed.");
			else if (bucket.isEmpty() || !bucketDir.isDirectory())
				error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
			else if (key.isEmpty())
				list(ex, bucket, bucketDir, query(ex));
			else if (!new File(bucketDir, key).isFile())
				error(ex, 404, "NoSuchKey", "The specified key does not exist.");
			else
				object(ex, new File(bucketDir, key), head);
		}
		finally
		{
			ex.close();
		}
	}

	private void object(HttpExchange ex, File file, boolean head) throws IOException
	{
		long size = file.length();
		long start = 0, end = size - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.startsWith("bytes=") && !head;
		if (partial)
		{
			String[] bounds = range.substring(6).split("-", -1);
			if (bounds[0].isEmpty())
				start = Math.max(0, size - Long.parseLong(bounds[1]));
			else
			{
				start = Long.parseLong(bounds[0]);
				if (!bounds[1].isEmpty())
					end = Math.min(end, Long.parseLong(bounds[1]));
			}
			if (start >= size || start > end)
			{
				error(ex, 416, "InvalidRange", "The requested range cannot be satisfied.");
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		byte[] body = new byte[(int) (end - start + 1)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			in.seek(start);
			in.readFully(body);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified()));
		ex.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
		ex.getResponseHeaders().set("x-oss-object-type", "Normal");
		ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
		if (head)
		{
			ex.getResponseHeaders().set("Content-Length", String.valueOf(size));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		ex.sendResponseHeaders(partial ? 206 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private void list(HttpExchange ex, String bucket, File bucketDir, Map<String, String> q) throws IOException
	{
		String prefix = q.getOrDefault("prefix", ""), marker = q.getOrDefault("marker", "");
		String delimiter = q.getOrDefault("delimiter", "");
		int maxKeys = Integer.parseInt(q.getOrDefault("max-keys", "100"));
		boolean url = "url".equals(q.get("encoding-type"));
		TreeSet<String> keys = new TreeSet<String>();
		Path base = bucketDir.toPath();
		try (Stream<Path> files = Files.walk(base))
		{
			files.filter(Files::isRegularFile).forEach(f -> keys.add(base.relativize(f).toString().replace(File.separatorChar, '/')));
		}
		StringBuilder contents = new StringBuilder(), prefixes = new StringBuilder();
		List<String> seenPrefixes = new ArrayList<String>();
		String last = null;
		int count = 0;
		boolean truncated = false;
		for (String key : keys.tailSet(marker, false))
		{
			if (!key.startsWith(prefix))
				continue;
			int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
			String common = cut < 0 ? null : key.substring(0, cut + delimiter.length());
			if (common != null && seenPrefixes.contains(common))
				continue;
			if (count == maxKeys)
			{
				truncated = true;
				break;
			}
			count++;
			last = key;
			if (common != null)
			{
				seenPrefixes.add(common);
				prefixes.append("<CommonPrefixes><Prefix>").append(text(common, url)).append("</Prefix></CommonPrefixes>");
				continue;
			}
			File file = new File(bucketDir, key);
			String owner = text(Files.getOwner(file.toPath()).getName(), false);
			contents.append("<Contents><Key>").append(text(key, url)).append("</Key><LastModified>")
					.append(isoDate(file.lastModified())).append("</LastModified><ETag>\"").append(md5(file))
					.append("\"</ETag><Type>Normal</Type><Size>").append(file.length())
					.append("</Size><StorageClass>Standard</StorageClass><Owner><ID>").append(owner)
					.append("</ID><DisplayName>").append(owner).append("</DisplayName></Owner></Contents>");
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>" + bucket + "</Name><Prefix>"
				+ text(prefix, url) + "</Prefix><Marker>" + text(marker, url) + "</Marker><MaxKeys>" + maxKeys
				+ "</MaxKeys><Delimiter>" + text(delimiter, url) + "</Delimiter>"
				+ (url ? "<EncodingType>url</EncodingType>" : "") + "<IsTruncated>" + truncated + "</IsTruncated>"
				+ (truncated ? "<NextMarker>" + text(last, url) + "</NextMarker>" : "") + contents + prefixes
				+ "</ListBucketResult>";
		send(ex, 200, xml);
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException
	{
		if (ex.getRequestMethod().equals("HEAD"))
		{
			ex.sendResponseHeaders(status, -1);
			return;
		}
		send(ex, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
				+ "</Message><RequestId>" + Long.toHexString(System.nanoTime()) + "</RequestId><HostId>"
				+ ex.getLocalAddress().getHostString() + "</HostId></Error>");
	}

	private static void send(HttpExchange ex, int status, String xml) throws IOException
	{
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static Map<String, String> query(HttpExchange ex)
	{
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static String text(String s, boolean url)
	{
		if (url)
			return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(File file) throws IOException
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
				hex.append(String.format("%02X", b));
			return hex.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	private static String httpDate(long time)
	{
		return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", time);
	}

	private static String isoDate(long time)
	{
		return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", time);
	}

	private static String format(String pattern, long time)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}
}
