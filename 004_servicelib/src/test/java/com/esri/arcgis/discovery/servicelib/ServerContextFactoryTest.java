package com.esri.arcgis.discovery.servicelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.servicelib.impl.RMIDPolicyChecker;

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
	private static ServiceConfigProperties config()
	{
		ServiceConfigProperties config = new ServiceConfigProperties(null, "Echo", "GPServer", EchoObject.class.getName());
		config.setServiceProperties(new HashMap<String, String>(Map.of("greeting", "hello")));
		config.setMaxStartupTime(60);
		return config;
	}

	private static List<ServerDirectory> dirs(Path dir)
	{
		return Collections.singletonList(new ServerDirectory(dir.toString(), null, null, ServerDirectoryType.JOBREGISTRY));
	}

	// J14
	@Test
	void inProcessContextHostsAServiceAndAUtilityObject(@TempDir Path dir) throws Exception
	{
		ServerContext context = ServerContextFactory.createContext(ServerContextType.INPROC, 2, EsriProductCode.SERVER, "", null);
		Service service = context.createService(config(), dirs(dir), new HashMap<String, String>(), null);
		assertEquals("hello world", EchoObject.answer(service.handleRequest(EchoObject.request("world"))));
		assertThrows(AGSException.class, () -> service.handleRequest(EchoObject.request("fail")));
		assertEquals("hello again", EchoObject.answer(service.handleRequest(EchoObject.request("again"))));

		UtilityObject utility = context.createUtilityObject(EchoObject.class.getName(), Map.of("greeting", "hi"));
		assertEquals("hi there", EchoObject.answer(utility.handleRequest(EchoObject.request("there"))));

		context.release();
		assertTrue(EchoObject.shutDown.containsAll(List.of("hello", "hi")));
	}

	// J15
	@Test
	void isolatedContextServesOverRmiFromAnotherJvm(@TempDir Path dir) throws Exception
	{
		ServerContext context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, "", null);
		try
		{
			assertNotEquals(String.valueOf(ProcessHandle.current().pid()), context.getPID());
			Service service = context.createService(config(), dirs(dir), new HashMap<String, String>(), null);
			assertEquals("hello world", EchoObject.answer(service.handleRequest(EchoObject.request("world"))));
			UtilityObject utility = context.createUtilityObject(EchoObject.class.getName(), Map.of("greeting", "hi"));
			assertEquals("hi there", EchoObject.answer(utility.handleRequest(EchoObject.request("there"))));
		}
		finally
		{
			context.terminate();
		}
	}

	@Test
	void policyCheckerRefusesACommandTheFactoryDoesNotBuild()
	{
		ActivationGroupDesc desc = new ActivationGroupDesc(new Properties(), new ActivationGroupDesc.CommandEnvironment("/bin/sh", new String[0]));
		assertThrows(SecurityException.class, () -> new RMIDPolicyChecker().checkExecCommand(desc, new String[] { "/bin/sh", ServerContextFactory.class.getName() }));
	}
}
