/*
 * A test server object that answers a binary request with its greeting, a space and the request's
 * bytes read as text. The greeting is read from the properties given to init, and each instance
 * gets a random UUID as its id.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.UUID;

/** The server object of the tests' EchoServer type: answers "greeting text" with the service's greeting property. */
public class EchoServerObject extends UnicastRemoteObject implements UtilityObject
{
	private static final long serialVersionUID = 1L;

	private final String id = UUID.randomUUID().toString();
	private String greeting;

	public EchoServerObject() throws RemoteException
	{
	}

	public void init(Map<String, String> properties)
	{
		// If init is never called, or the property is missing, greeting stays null and replies
		// begin with "null".
		greeting = properties.get("greeting");
	}

	public String getID()
	{
		return id;
	}

	public Response handleRequest(Request request)
	{
		// Assumes a BinaryRequest; any other request type fails the cast. Bytes are converted
		// using the platform's default charset in both directions.
		return new BinaryResponse((greeting + " " + new String(((BinaryRequest) request).getBinaryRequest())).getBytes());
	}

	public void shutdown() throws RemoteException
	{
		// Forcibly unexports the object, so calls still in progress do not hold off shutdown.
		UnicastRemoteObject.unexportObject(this, true);
	}
}
