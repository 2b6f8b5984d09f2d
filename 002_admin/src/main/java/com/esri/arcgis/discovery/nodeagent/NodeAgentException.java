/*
 * An unchecked exception that plugin and observer methods declare; it carries a message, a cause,
 * or both.
 */
package com.esri.arcgis.discovery.nodeagent;

/**
 * Thrown by the node agent's plugins and observers.
 */
public class NodeAgentException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public NodeAgentException(String message)
	{
		super(message);
	}

	public NodeAgentException(Throwable cause)
	{
		super(cause);
	}

	public NodeAgentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
