/*
 * Checks that contexts from ServerContextFactory host services and utility objects both inside
 * this JVM and in a separate JVM reached over RMI, and that RMIDPolicyChecker accepts only the
 * command, codebase and security policy the factory builds. Each service comes from the shared
 * config helper and one job-registry directory inside a JUnit temporary folder. Requests and
 * answers go through EchoObject, whose static inits counter and shutDown collection let the tests
 * count object creations and see which objects were shut down.
 */
package com.esri.arcgis.discovery.servicelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.servicelib.impl.RMIDPolicyChecker;
import com.esri.arcgis.discovery.servicelib.impl.ServiceImpl;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.RMIUtil;

import java.nio.file.Path;
import java.rmi.activation.ActivationGroupDesc;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerContextFactoryTest
{
	/**
	 * With greeting "hello", EchoObject prefixes each request with it, so "world" is answered as
	 * "hello world". The map is copied into a HashMap so the config holds a modifiable map rather
	 * than the immutable Map.of result.
	 */
	private static ServiceConfigProperties config()
	{
		ServiceConfigProperties config = new ServiceConfigProperties(null, "Echo", "GPServer", EchoObject.class.getName());
		config.setServiceProperties(new HashMap<String, String>(Map.of("greeting", "hello")));
		config.setMaxStartupTime(60);
		return config;
	}

	private static List<ServerDirectory> dirs(Path dir)
	{
		// One JOBREGISTRY directory rooted at the temporary folder; the other two arguments stay
		// null.
		return Collections.singletonList(new ServerDirectory(dir.toString(), null, null, ServerDirectoryType.JOBREGISTRY));
	}

	@Test
	void inProcessContextHostsAServiceAndAUtilityObject(@TempDir Path dir) throws Exception
	{
		// INPROC keeps the objects in this JVM, so EchoObject's static state seen by the
		// assertions is the one the service updates.
		ServerContext context = ServerContextFactory.createContext(ServerContextType.INPROC, 2, EsriProductCode.SERVER, "", null);
		Service service = context.createService(config(), dirs(dir), new HashMap<String, String>(), null);
		assertEquals("hello world", EchoObject.answer(service.handleRequest(EchoObject.request("world"))));
		// A failing request surfaces as AGSException, and the next line proves the same service
		// still answers afterwards.
		assertThrows(AGSException.class, () -> service.handleRequest(EchoObject.request("fail")));
		assertEquals("hello again", EchoObject.answer(service.handleRequest(EchoObject.request("again"))));

		// after a request past MaxUsageTime the server object is created once more and answers all that follows
		ServiceConfigProperties timed = config();
		timed.setMaxUsageTime(1);
		Service slow = context.createService(timed, dirs(dir), new HashMap<String, String>(), null);
		// Taken after the timed service exists, so only a restart caused by the timeout can raise
		// the count.
		int inits = EchoObject.inits.get();
		assertThrows(AGSUsageTimeoutException.class, () -> slow.handleRequest(EchoObject.request("sleep")));
		assertEquals("hello b", EchoObject.answer(slow.handleRequest(EchoObject.request("b"))));
		Thread.sleep(1500); // the timed-out object answers meanwhile
		assertEquals("hello c", EchoObject.answer(slow.handleRequest(EchoObject.request("c"))));
		// Exactly one new object: the timeout caused one creation, and both "b" and "c" were
		// served by it.
		assertEquals(inits + 1, EchoObject.inits.get());

		UtilityObject utility = context.createUtilityObject(EchoObject.class.getName(), Map.of("greeting", "hi"));
		assertEquals("hi there", EchoObject.answer(utility.handleRequest(EchoObject.request("there"))));

		context.release();
		// Release shuts down both the service object and the utility object, recorded here by
		// their greetings.
		assertTrue(EchoObject.shutDown.containsAll(List.of("hello", "hi")));
	}

	@Test
	void serviceRestartedAfterAUsageTimeoutKeepsItsCallback(@TempDir Path dir) throws Exception
	{
		ServiceConfigProperties timed = config();
		timed.setMaxUsageTime(1);
		ServiceCallback callback = new ServiceCallback() { };
		// The anonymous subclass exposes the callback held by soThread, so the test can see which
		// callback the worker thread uses after the restart.
		var service = new ServiceImpl() { ServiceCallback threadCallback() { return soThread.getCallback(); } };
		service.init("timed", timed, new HashMap<String, String>(), dirs(dir), EsriProductCode.SERVER, callback);
		assertThrows(AGSUsageTimeoutException.class, () -> service.handleRequest(EchoObject.request("sleep")));
		assertEquals("hello b", EchoObject.answer(service.handleRequest(EchoObject.request("b"))));
		// The restarted worker must be handed the same callback passed to init, not a new or null
		// one.
		assertSame(callback, service.threadCallback());
		service.cleanup();
	}

	@Test
	void isolatedContextServesOverRmiFromAnotherJvm(@TempDir Path dir) throws Exception
	{
		ServerContext context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, "", null);
		try
		{
			// A different process id proves the context runs in a child JVM.
			assertNotEquals(String.valueOf(ProcessHandle.current().pid()), context.getPID());
			Service service = context.createService(config(), dirs(dir), new HashMap<String, String>(), null);
			assertEquals("hello world", EchoObject.answer(service.handleRequest(EchoObject.request("world"))));
			UtilityObject utility = context.createUtilityObject(EchoObject.class.getName(), Map.of("greeting", "hi"));
			assertEquals("hi there", EchoObject.answer(utility.handleRequest(EchoObject.request("there"))));
		}
		finally
		{
			// Terminating in finally stops the child JVM even when an assertion fails.
			context.terminate();
		}
	}

	@Test
	void policyCheckerRefusesACommandTheFactoryDoesNotBuild()
	{
		ActivationGroupDesc desc = new ActivationGroupDesc(new Properties(), new ActivationGroupDesc.CommandEnvironment("/bin/sh", new String[0]));
		// The command environment names /bin/sh instead of the factory's Java executable, so the
		// checker must refuse it.
		assertThrows(SecurityException.class, () -> new RMIDPolicyChecker().checkExecCommand(desc, new String[] { "/bin/sh", ServerContextFactory.class.getName() }));

		// the codebase and the policy must be the factory's own, in any case
		String java = ServerContextFactory.ARCSOC_EXE_LINUX_11;
		String[] command = { java, ServerContextFactory.class.getName() };
		Properties own = new Properties();
		// Upper-casing the expected values shows the checker compares them without regard to
		// letter case.
		own.setProperty("java.rmi.server.codebase", ServerContextFactory.getServerImplFileURL().toUpperCase());
		own.setProperty("java.security.policy", RMIUtil.getArcSOCSecurityPolicyFileURL(PathFinder.getArcGISHomeDir(), PathFinder.getEtcDir(false)).toUpperCase());
		new RMIDPolicyChecker().checkExecCommand(new ActivationGroupDesc(own, new ActivationGroupDesc.CommandEnvironment(java, new String[0])), command);
		for (String key : List.of("java.rmi.server.codebase", "java.security.policy"))
		{
			Properties foreign = (Properties) own.clone();
			// Replacing just one of the two properties with a foreign URL must be enough for
			// refusal.
			foreign.setProperty(key, "file:/tmp/foreign");
			ActivationGroupDesc other = new ActivationGroupDesc(foreign, new ActivationGroupDesc.CommandEnvironment(java, new String[0]));
			assertThrows(SecurityException.class, () -> new RMIDPolicyChecker().checkExecCommand(other, command));
		}
	}
}
