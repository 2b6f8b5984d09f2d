package com.esri.arcgis.stubs.spark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for Apache Spark's standalone master and worker, the host program that 002_admin's Spark platform
 * service launches (runtime/spark/bin/spark-launcher.sh, or .cmd on Windows), which is not part of this program.
 * <ul>
 * <li>{@code install <folder>} writes that launcher into the folder: it starts this class in the background with
 * the Java and the class path of the installing JVM, and returns.</li>
 * <li>{@code org.apache.spark.deploy.master.Master --host H --port P}: the master takes the workers' registrations
 * on port P and answers its web UI's health endpoint GET /json/ with the workers, on port 8080, or with HTTPS on
 * 8480 when spark-defaults.conf in $SPARK_CONF_DIR sets spark.ssl.enabled (keystore: spark.ssl.keyStore,
 * spark.ssl.keyStorePassword, spark.ssl.keyStoreType).</li>
 * <li>{@code org.apache.spark.deploy.worker.Worker spark://H:P --cores N --memory M}: the worker registers with the
 * master and stays registered while it runs.</li>
 * </ul>
 * Nothing is computed: there are no jobs, no executors and no authentication.
 */
public class SparkStandIn
{
	private static final int WEB_UI_PORT = 8080;
	private static final int WEB_UI_SSL_PORT = WEB_UI_PORT + 400;

	/** The registered workers, as JSON objects */
	private static final List<String> workers = new CopyOnWriteArrayList<String>();

	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("install"))
			install(new File(args[1]));
		else if (args[0].endsWith("Master"))
			master(option(args, "--host"), Integer.parseInt(option(args, "--port")));
		else
			worker(URI.create(args[1]), option(args, "--cores"), option(args, "--memory"));
	}

	/** Writes the launcher into the folder. */
	public static void install(File dir) throws IOException
	{
		String java = new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
		String classPath = new File(SparkStandIn.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
		dir.mkdirs();
		boolean windows = File.separatorChar == '\\';
		File launcher = new File(dir, windows ? "spark-launcher.cmd" : "spark-launcher.sh");
		String command = "\"" + java + "\" -cp \"" + classPath + "\" " + SparkStandIn.class.getName();
		Files.write(launcher.toPath(), (windows ? "@start \"\" /b " + command + " %*\r\n"
				: "#!/bin/sh\n# Stand-in for Spark's launcher (stubs: " + SparkStandIn.class.getName() + ")\nnohup " + command
						+ " \"$@\" > /dev/null 2>&1 &\n").getBytes(StandardCharsets.UTF_8));
		launcher.setExecutable(true);
	}

	private static String option(String[] args, String name)
	{
		for (int i = 0; i < args.length - 1; i++)
			if (args[i].equals(name))
				return args[i + 1];
		throw new IllegalArgumentException("missing " + name);
	}

	private static void master(String host, int port) throws Exception
	{
		Properties conf = new Properties();
		File defaults = new File(System.getenv("SPARK_CONF_DIR"), "spark-defaults.conf");
		if (defaults.exists())
			try (InputStream in = new FileInputStream(defaults))
			{
				conf.load(in);
			}
		HttpServer ui;
		if (Boolean.parseBoolean(conf.getProperty("spark.ssl.enabled")))
		{
			char[] password = conf.getProperty("spark.ssl.keyStorePassword").toCharArray();
			KeyStore keyStore = KeyStore.getInstance(conf.getProperty("spark.ssl.keyStoreType", "PKCS12"));
			try (InputStream in = new FileInputStream(conf.getProperty("spark.ssl.keyStore")))
			{
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(host, WEB_UI_SSL_PORT), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			ui = https;
		}
		else
			ui = HttpServer.create(new InetSocketAddress(host, WEB_UI_PORT), 0);
		String url = "spark://" + host + ":" + port;
		ui.createContext("/json", exchange -> answer(exchange, "{\"url\":\"" + url + "\",\"status\":\"ALIVE\",\"aliveworkers\":"
				+ workers.size() + ",\"workers\":" + workers + "}"));
		ui.start();
		try (ServerSocket registrations = new ServerSocket())
		{
			registrations.bind(new InetSocketAddress(host, port));
			while (true)
			{
				Socket socket = registrations.accept();
				new Thread(() -> register(socket)).start();
			}
		}
	}

	/** Keeps the worker that the connection registers while the connection lasts. */
	private static void register(Socket socket)
	{
		String worker = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
		{
			String[] fields = in.readLine().split(" ");
			worker = "{\"id\":\"worker-" + socket.getPort() + "\",\"host\":\"" + fields[0] + "\",\"cores\":" + fields[1]
					+ ",\"memory\":\"" + fields[2] + "\",\"state\":\"ALIVE\",\"webuiaddress\":\"http://" + fields[0] + ":8081\"}";
			workers.add(worker);
			while (in.readLine() != null)
				;
		}
		catch (Exception e)
		{
			// the worker is gone
		}
		workers.remove(worker);
	}

	private static void worker(URI master, String cores, String memory) throws Exception
	{
		while (true)
		{
			try (Socket socket = new Socket(master.getHost(), master.getPort()))
			{
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
				out.println(InetAddress.getLocalHost().getCanonicalHostName() + " " + cores + " " + memory);
				socket.getInputStream().read();
			}
			catch (IOException e)
			{
				// the master is not there (yet): try again
			}
			Thread.sleep(1000);
		}
	}

	private static void answer(HttpExchange exchange, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
