/*
 * Serves the tests as both a service's server object and a utility object. init reads the
 * "greeting" property, handleRequest answers with the request text prefixed by that greeting, and
 * shutdown records the greeting and unexports the object. The static list and counter are shared
 * by every instance in the JVM and never reset, so tests compare counts before and after, or check
 * membership. The static helpers build the BinaryRequest and read the BinaryResponse.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A server object and utility object for the tests: answers "greeting text", fails on "fail", takes 2 s on "sleep". */
public class EchoObject extends UnicastRemoteObject implements UtilityObject
{
	private static final long serialVersionUID = 1L;

	/** The greetings of the objects that were shut down. */
	public static final List<String> shutDown = new CopyOnWriteArrayList<String>();

	/** How many objects were initialized. */
	public static final AtomicInteger inits = new AtomicInteger();

	/**
	 * Random per instance, so each created object reports a distinct ID.
	 */
	private final String id = UUID.randomUUID().toString();
	private String greeting;

	public EchoObject() throws RemoteException
	{
	}

	public void init(Map<String, String> properties)
	{
		greeting = properties.get("greeting");
		inits.incrementAndGet();
	}

	public String getID()
	{
		return id;
	}

	/**
	 * With greeting "hello" and request "world", the answer is "hello world". Without a greeting
	 * property the greeting is null and the answer reads "null world".
	 */
	public Response handleRequest(Request request) throws AGSException
	{
		// Decodes with the platform charset, the same one request() encodes with.
		String text = new String(((BinaryRequest) request).getBinaryRequest());
		if (text.equals("fail"))
			throw new AGSException("failed");
		if (text.equals("sleep"))
			try { Thread.sleep(2000); } catch (InterruptedException e) { }
		return new BinaryResponse((greeting + " " + text).getBytes());
	}

	public void shutdown() throws RemoteException
	{
		shutDown.add(greeting);
		// Forced unexport removes the object from RMI even while calls are still running on it.
		UnicastRemoteObject.unexportObject(this, true);
	}

	public static Request request(String text)
	{
		BinaryRequest request = new BinaryRequest(com.esri.arcgis.discovery.RequestTarget.SERVER_OBJECT);
		request.setBinaryRequest(text.getBytes());
		return request;
	}

	public static String answer(Response response)
	{
		return new String(((BinaryResponse) response).getResponse());
	}
}
