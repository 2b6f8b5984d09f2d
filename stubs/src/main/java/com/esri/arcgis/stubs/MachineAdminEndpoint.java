package com.esri.arcgis.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the administrator of a machine of the site: the admin REST endpoints that the web server and the
 * administrator web application of a machine serve (under http://host:port/arcgis), which are not part of this
 * program. It listens on the loopback address and answers what 002_admin's AdminClient and HttpUtil send:
 * <ul>
 * <li>GET /arcgis/rest/info/healthCheck: {"success":true}</li>
 * <li>POST /arcgis/admin/data/relationalDatastoreTypes/&lt;id&gt;/registerLocal and .../unregisterLocal (the machine puts
 * the libraries of a relational datastore type in place, or sets them aside): {"status":"success"}</li>
 * <li>POST /arcgis/admin/local/synchronizeWithSite: {"status":"success"}</li>
 * <li>POST /arcgis/admin/local/updateStats (the statistics settings of the machine's log service):
 * {"status":"success"}</li>
 * <li>POST /arcgis/services/soap/reinitialize (the SOAP service host reinitializes its service handlers):
 * {"status":"success"}</li>
 * <li>POST /arcgis/admin/services/[folder/]service.type/statistics: an error, that statistics are not available here, as
 * no service instance runs here</li>
 * <li>POST /arcgis/admin/local/deployServices, undeployServices, applyClusterProtocol, start, stop (what a machine of a
 * cluster is asked to do with its app server): {"status":"success"}</li>
 * <li>POST /arcgis/rest/reinitialize (the REST service handlers reinitialize): {"status":"success"}</li>
 * </ul>
 * and keeps each request it got. Run alone, with the port as argument (0 for any free port), it prints each request.
 */
public class MachineAdminEndpoint
{
	/** A request the endpoint got: its method, path and form parameters. */
	public static class Request
	{
		public final String method;
		public final String path;
		public final Map<String, String> params;

		Request(String method, String path, Map<String, String> params)
		{
			this.method = method;
			this.path = path;
			this.params = params;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<Request>();
	private boolean printRequests = false;

	public MachineAdminEndpoint(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/arcgis", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		MachineAdminEndpoint endpoint = new MachineAdminEndpoint(args.length > 0 ? Integer.parseInt(args[0]) : 6080);
		endpoint.printRequests = true;
		System.out.println("Machine administrator stand-in at " + endpoint.getAdminURL());
	}

	/** @return the admin URL that a machine registered with this endpoint has */
	public String getAdminURL()
	{
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/arcgis/admin";
	}

	public synchronized List<Request> getRequests()
	{
		return new ArrayList<Request>(requests);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : body.split("&"))
			if (!pair.isEmpty())
			{
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		synchronized (this)
		{
			requests.add(new Request(exchange.getRequestMethod(), path, params));
		}
		if (printRequests)
			System.out.println(exchange.getRequestMethod() + " " + path + " " + params.keySet());
		String answer;
		int status = 200;
		if (path.equals("/arcgis/rest/info/healthCheck"))
			answer = "{\"success\":true}";
		else if (path.startsWith("/arcgis/admin/data/relationalDatastoreTypes/") && path.matches(".*/(un)?registerLocal"))
			answer = "{\"status\":\"success\"}";
		else if (path.equals("/arcgis/admin/local/synchronizeWithSite"))
			answer = "{\"status\":\"success\"}";
		else if (path.startsWith("/arcgis/admin/services/") && path.endsWith("/statistics"))
			answer = "{\"status\":\"error\",\"messages\":[\"Statistics are not available: no service instance runs on this stand-in\"]}";
		else if (path.equals("/arcgis/admin/local/updateStats") || path.equals("/arcgis/services/soap/reinitialize"))
			answer = "{\"status\":\"success\"}";
		else if (path.matches("/arcgis/admin/local/(deployServices|undeployServices|applyClusterProtocol|start|stop)")
				|| path.equals("/arcgis/rest/reinitialize"))
			answer = "{\"status\":\"success\"}";
		else
		{
			status = 404;
			answer = "{\"status\":\"error\",\"messages\":[\"Not found: " + path + "\"]}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
