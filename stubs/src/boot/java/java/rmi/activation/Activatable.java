package java.rmi.activation;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

/**
 * Stand-in for java.rmi.activation.Activatable (removed from Java 17, rmid with it): the object is
 * exported over plain RMI as a UnicastRemoteObject when it is constructed, in the JVM that
 * constructs it. Without an activation system nothing is registered.
 */
public abstract class Activatable extends RemoteServer
{
	private static final long serialVersionUID = 1L;

	private final ActivationID id;

	protected Activatable(ActivationID id, int port) throws RemoteException
	{
		this.id = id;
		UnicastRemoteObject.exportObject(this, port);
	}

	protected ActivationID getID()
	{
		return id;
	}

	/** Nothing is registered without an activation system: there is nothing to unregister. */
	public static void unregister(ActivationID id) throws RemoteException
	{
	}

	public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException
	{
		return UnicastRemoteObject.unexportObject(obj, force);
	}
}
