package java.rmi.activation;

import java.io.Serializable;
import java.util.Properties;

/**
 * Stand-in for java.rmi.activation.ActivationGroupDesc (removed from Java 17, rmid with it): how
 * the JVM of an activation group is started, its command and the system properties it is given.
 */
public final class ActivationGroupDesc implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Properties props;
	private final CommandEnvironment env;

	public ActivationGroupDesc(Properties overrides, CommandEnvironment cmd)
	{
		this.props = overrides;
		this.env = cmd;
	}

	public Properties getPropertyOverrides()
	{
		return props == null ? null : (Properties) props.clone();
	}

	public CommandEnvironment getCommandEnvironment()
	{
		return env;
	}

	/** The program that starts the group's JVM and its options. */
	public static class CommandEnvironment implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String command;
		private final String[] options;

		public CommandEnvironment(String cmdpath, String[] argv)
		{
			this.command = cmdpath;
			this.options = argv == null ? new String[0] : argv.clone();
		}

		public String getCommandPath()
		{
			return command;
		}

		public String[] getCommandOptions()
		{
			return options.clone();
		}
	}
}
