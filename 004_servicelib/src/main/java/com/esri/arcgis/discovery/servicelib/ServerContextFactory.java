package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.servicelib.impl.LocalServerContext;
import com.esri.arcgis.discovery.servicelib.impl.RMIDPolicyChecker;
import com.esri.arcgis.discovery.servicelib.impl.RemoteServerContext;
import com.esri.arcgis.discovery.servicelib.impl.ServiceLibLogCode;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.RMIUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationID;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * Creates server contexts. An INPROC context lives in this JVM. An isolated one lives in a JVM of
 * its own, an ArcSOC process, started the way rmid starts an activation group: from an
 * ActivationGroupDesc, once RMIDPolicyChecker, the exec policy, accepts the command. That JVM runs
 * main(), which exports a RemoteServerContext and writes its stub to its output.
 */
public class ServerContextFactory
{
	/** The ArcSOC launchers in the server's bin folder. */
	public static final String ARCSOC_EXE_WIN = PathFinder.getArcGISHomeDir() + File.separator + "bin" + File.separator + "ArcSOC.exe";
	public static final String ARCSOC_EXE_LINUX = PathFinder.getArcGISHomeDir() + File.separator + "bin" + File.separator + "ArcSOC";

	/** The launchers of the Java 11+ runtime this server runs on, which start ArcSOC JVMs here. */
	public static final String ARCSOC_EXE_WIN_11 = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java.exe";
	public static final String ARCSOC_EXE_LINUX_11 = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	private static final String STUB_PREFIX = "ServerContext:";

	/**
	 * @param type where the context runs
	 * @param capacity how many objects the context takes
	 * @param productCode the product the context runs as
	 * @param serviceName the service an isolated context is for, "" for any
	 * @param extensions the extensions an isolated context loads, or null
	 * @return the initialized context
	 */
	public static ServerContext createContext(ServerContextType type, int capacity, EsriProductCode productCode, String serviceName, List<String> extensions) throws AGSException, RemoteException
	{
		ServerContext context;
		if (type == ServerContextType.INPROC)
			context = new LocalServerContext();
		else
			context = startContext(serviceName, extensions != null && !extensions.isEmpty());
		context.init(capacity);
		context.setProductCode(productCode);
		return context;
	}

	/**
	 * @param withExtensions whether the context loads extensions: their classes lie in the service's
	 * folder under framework/lib/extensions
	 * @param serviceName the service the context is for, "" for any
	 * @return the class path of an ArcSOC JVM: the framework's (this JVM's), then with extensions
	 * the service's extension folder
	 */
	public static String buildServerContextClasspath(boolean withExtensions, String serviceName)
	{
		String classpath = System.getProperty("java.class.path");
		if (withExtensions)
			classpath += File.pathSeparator + PathFinder.getFrameworkDir() + File.separator + "lib" + File.separator + "extensions" + File.separator + serviceName;
		return classpath;
	}

	/** @return the URL of the jar or folder that holds the server context's implementation */
	public static String getServerImplFileURL()
	{
		return RemoteServerContext.class.getProtectionDomain().getCodeSource().getLocation().toString();
	}

	private static ServerContext startContext(String serviceName, boolean withExtensions) throws AGSException
	{
		Properties overrides = new Properties();
		overrides.setProperty("java.class.path", buildServerContextClasspath(withExtensions, serviceName));
		overrides.setProperty("java.rmi.server.codebase", getServerImplFileURL());
		overrides.setProperty("java.security.policy", RMIUtil.getArcSOCSecurityPolicyFileURL(PathFinder.getArcGISHomeDir(), PathFinder.getEtcDir(false)));
		overrides.setProperty("java.rmi.server.hostname", "127.0.0.1");
		overrides.setProperty(PathFinder.HOME_PROPERTY, PathFinder.getArcGISHomeDir());

		// the ArcSOC JVM takes this JVM's boot class path additions (the java.rmi.activation stand-in)
		List<String> options = new ArrayList<String>();
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
			if (arg.startsWith("-Xbootclasspath/a:"))
				options.add(arg);

		String exe = OSUtil.isWindows() ? ARCSOC_EXE_WIN_11 : ARCSOC_EXE_LINUX_11;
		ActivationGroupDesc desc = new ActivationGroupDesc(overrides, new ActivationGroupDesc.CommandEnvironment(exe, options.toArray(new String[0])));

		// the command as rmid builds it: the program, its options, the properties, the main class
		List<String> command = new ArrayList<String>();
		command.add(exe);
		command.addAll(options);
		for (String name : overrides.stringPropertyNames())
			command.add("-D" + name + "=" + overrides.getProperty(name));
		command.add(ServerContextFactory.class.getName());
		new RMIDPolicyChecker().checkExecCommand(desc, command.toArray(new String[0]));

		try
		{
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = out.readLine()) != null && !line.startsWith(STUB_PREFIX))
				System.out.println(line);
			if (line == null)
				throw new AGSException(ServiceLibLogCode.CONTEXT_START_FAILED.params(String.valueOf(process.waitFor())).message());

			Thread drain = new Thread(() -> {
				try
				{
					for (String rest; (rest = out.readLine()) != null;)
						System.out.println(rest);
				}
				catch (IOException e)
				{
					// the process ended
				}
			});
			drain.setDaemon(true);
			drain.start();

			byte[] stub = Base64.getDecoder().decode(line.substring(STUB_PREFIX.length()));
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stub)))
			{
				return (ServerContext) in.readObject();
			}
		}
		catch (AGSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AGSException(e);
		}
	}

	/** Runs in an ArcSOC JVM: exports a RemoteServerContext and writes its stub to the output. */
	public static void main(String[] args) throws Exception
	{
		// as an activation group of rmid does, this JVM ends with the process that started it
		ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
		ByteArrayOutputStream stub = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(stub))
		{
			out.writeObject(RemoteObject.toStub(new RemoteServerContext(new ActivationID(), null)));
		}
		System.out.println(STUB_PREFIX + Base64.getEncoder().encodeToString(stub.toByteArray()));
		System.out.flush();
	}
}
