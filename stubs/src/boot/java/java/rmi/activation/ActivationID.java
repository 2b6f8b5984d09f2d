package java.rmi.activation;

import java.io.Serializable;

/**
 * Stand-in for java.rmi.activation.ActivationID (removed from Java 17, rmid with it): the
 * identity of an object that Activatable exports.
 */
public class ActivationID implements Serializable
{
	private static final long serialVersionUID = 1L;
}
