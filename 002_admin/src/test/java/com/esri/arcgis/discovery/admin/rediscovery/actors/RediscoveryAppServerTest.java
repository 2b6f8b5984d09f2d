/*
 * Tests the app server of a site that is started once for the whole class. The setup empties the
 * home directory and starts a node agent. It then writes a provider file that maps the EchoServer
 * and GPServer types to the test's own server object classes, registers a jobs folder and a job
 * registry folder, stores the services Echo and Tools/Buffer, and finally starts the app server.
 * The tests share the static agent, app server and folder paths. The echo and job tests deploy
 * their own service and undeploy it before they return. The catalog test sends requests over SOAP
 * and WSDL, including one after the catalog's process has been killed.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.CatalogLogCode;
import com.esri.arcgis.discovery.admin.rediscovery.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The app server on the started site: services of the tests' types, whose server objects run in ArcSOC processes.
 */
class RediscoveryAppServerTest {

    /**
     * Message template whose %s is the operation's element name; for example, String.format(SOAP,
     * "GetFolders") gives an envelope whose body holds only an empty tns:GetFolders element.
     */
    private static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + "<tns:%s xmlns:tns=\"http://www.esri.com/schemas/ArcGIS/10.1\"/></soap:Body></soap:Envelope>";

    /**
     * Set in the setup and stopped in the teardown; every test relies on the agent and the app
     * server that the setup started.
     */
    private static NodeAgent agent;
    private static AppServer appServer;
    /**
     * The jobs folder and the job registry folder, both created under the home directory; the
     * Buffer service and the job test point at them.
     */
    private static Path jobs;
    private static Path jobRegistry;

    /**
     * All configuration (types, directories, services) is written before appServer.start, and the
     * agent is created only after the admin URL property is set.
     */
    @BeforeAll
    static void startSiteAndAppServer() throws Exception {
        // Removes the whole home directory, so no config store, jobs or services from an earlier
        // run are left over.
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        agent = new NodeAgent();
        agent.start();

        // the types of the tests' services and the site's server directories
        Path types = Files.createDirectories(Path.of(PathFinder.getEtcDir(false), "types"));
        // Each CLSID names a nested test class, so the EchoServer and GPServer services use this
        // test's server objects.
        Files.writeString(types.resolve("ArcObjects.xml"), "<Provider><Name>ArcObjects</Name>"
                + "<ServiceType><Name>EchoServer</Name><CLSID>" + EchoServerObject.class.getName() + "</CLSID></ServiceType>"
                + "<ServiceType><Name>GPServer</Name><CLSID>" + JobServerObject.class.getName() + "</CLSID></ServiceType></Provider>");
        jobs = Files.createDirectories(Path.of(PathFinder.getArcGISHomeDir(), "directories", "arcgisjobs"));
        jobRegistry = Files.createDirectories(Path.of(PathFinder.getArcGISHomeDir(), "directories", "arcgissystem"));
        Path dirs = Files.createDirectories(Path.of(PathFinder.getDefaultConfigStoreDir(false), "directories"));
        // Registers both folders in the config store, with directoryType JOBS for the jobs folder
        // and JOBREGISTRY for the registry folder.
        Files.writeString(dirs.resolve("arcgisjobs.json"), new JSONObject().put("name", "arcgisjobs")
                .put("physicalPath", jobs.toString()).put("directoryType", "JOBS").toString());
        Files.writeString(dirs.resolve("arcgissystem.json"), new JSONObject().put("name", "arcgissystem")
                .put("physicalPath", jobRegistry.toString()).put("directoryType", "JOBREGISTRY").toString());
        PathFinder.getArcGISLibDir(true); // the folder of the engine's libraries, which the catalog loads

        ConfigStore store = SiteManager.getInstance().getConfigStore();
        // Echo sits at the root with the greeting "hello"; the echo test expects "hello world" for
        // the request "world", so the greeting comes first, then a space, then the request.
        Service echo = new Service("Echo", "EchoServer", "ArcObjects");
        echo.setJsonProperties(new JSONObject().put("greeting", "hello"));
        store.putService("/", echo);
        // Buffer lives in the folder Tools, runs asynchronously and writes its jobs into the jobs
        // folder created above.
        Service buffer = new Service("Buffer", "GPServer", "ArcObjects");
        buffer.setJsonProperties(new JSONObject().put("executionType", "Asynchronous").put("jobsDirectory", jobs.toString()));
        store.putService("Tools", buffer);

        appServer = AppServer.getInstance();
        appServer.start("admin", "admin", 1);
    }

    /**
     * Stops in the reverse order of the setup: the app server first, then the agent.
     */
    @AfterAll
    static void stopAppServerAndSite() throws Exception {
        appServer.stop("admin", "admin", 1);
        agent.stop();
    }

    /**
     * Calls value every 100 ms, up to 300 times (about 30 seconds), until it equals expected,
     * which must not be null. It then calls value once more and returns that result, so on a
     * timeout the caller's assertion shows the last value seen. For example, a service that
     * reports 1 after 2 seconds ends the loop after about 20 rounds and returns 1.
     */
    private static <T> T await(Callable<T> value, T expected) throws Exception {
        for (int i = 0; i < 300 && !expected.equals(value.call()); i++)
            Thread.sleep(100);
        return value.call();
    }

    /** Counts the messages that reached no one, among them answers to requests already answered. */
    public static class DeadLetters extends UntypedActor {
        /**
         * Static so the test can read it without a reference to the actor. Atomic because the
         * actor increments it on the actor system's threads while the test thread reads it.
         * Nothing resets it between tests.
         */
        static final AtomicInteger count = new AtomicInteger();

        /**
         * Every delivered message counts once, whatever its type.
         */
        public void onReceive(Object message) {
            count.incrementAndGet();
        }
    }

    @Test
    void deployedServiceStartsAnswersReportsStatsAndStops() throws Exception {
        // Reads the private actorSystem field of RediscoveryAppServer by reflection; field.get
        // fails if the instance returned by AppServer.getInstance is not of that class.
        Field field = RediscoveryAppServer.class.getDeclaredField("actorSystem");
        field.setAccessible(true);
        ActorSystem system = (ActorSystem) field.get(appServer);
        // Subscribes before the deploy, so every undelivered message from the deploy onward is
        // counted.
        system.eventStream().subscribe(system.actorOf(Props.create(DeadLetters.class)), DeadLetter.class);
        appServer.deployService("/", "Echo", "EchoServer", null, false);
        // Deploying returns before the service has started, so the test polls isServiceStarted
        // until it reports 1.
        assertEquals(1, await(() -> appServer.isServiceStarted("/", "Echo", "EchoServer", "admin", "admin"), 1));

        BinaryRequest request = new BinaryRequest(RequestTarget.SERVER_OBJECT);
        request.setBinaryRequest("world".getBytes());
        BinaryResponse response = (BinaryResponse) appServer.handleRequest("/", "Echo", "EchoServer", request);
        assertEquals("hello world", new String(response.getResponse()));
        ServiceStatInfo stats = appServer.getServiceStats("/", "Echo", "EchoServer", "admin", "admin");
        assertTrue(stats.isStatisticsAvailable());
        // After a single answered request, the statistics show one free instance.
        assertEquals(1, stats.getFree());

        // Once the service is undeployed, it has no statistics and its requests throw.
        appServer.undeployService("/", "Echo", "EchoServer");
        assertFalse(appServer.getServiceStats("/", "Echo", "EchoServer", "admin", "admin").isStatisticsAvailable());
        assertThrows(Exception.class, () -> appServer.handleRequest("/", "Echo", "EchoServer", request));
        appServer.cleanAllServices("admin", "admin");
        appServer.initializeAllServices();
        // each management request (start, statistics, stop, clean, initialize) was handled once: no second answer was left undelivered
        Thread.sleep(500);
        // The half-second pause above gives any late duplicate answer time to reach the dead
        // letter actor before the count is read.
        assertEquals(0, DeadLetters.count.get());
    }

    @Test
    void serviceWithoutProviderAnswers() throws Exception {
        // A null provider: the service still answers, with its own greeting, so "there" becomes
        // "hi there".
        Service plain = new Service("Plain", "EchoServer", null);
        plain.setJsonProperties(new JSONObject().put("greeting", "hi"));
        SiteManager.getInstance().getConfigStore().putService("/", plain);
        appServer.deployService("/", "Plain", "EchoServer", null, false);
        BinaryRequest request = new BinaryRequest(RequestTarget.SERVER_OBJECT);
        request.setBinaryRequest("there".getBytes());
        assertEquals("hi there", new String(((BinaryResponse) appServer.handleRequest("/", "Plain", "EchoServer", request)).getResponse()));
        appServer.undeployService("/", "Plain", "EchoServer");
    }

    @Test
    void catalogAnswersWithTheSitesFoldersAndServices() throws Exception {
        // The message version and format written here are the values the GetMessageVersion and
        // GetMessageFormats answers are checked against further down.
        Files.writeString(Files.createDirectories(Path.of(PathFinder.getDefaultConfigStoreDir(false), "system")).resolve("properties.json"),
                new JSONObject().put("messageVersion", "esriArcGISVersion101").put("messageFormat", "esriServiceCatalogMessageFormatSoap").toString());
        // Child processes before the first catalog request; the catalog's new process is the child
        // that is not in this set.
        Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
        SoapRequest folders = new SoapRequest(RequestTarget.SERVER_OBJECT);
        folders.setSoapRequest(String.format(SOAP, "GetFolders"));
        folders.setRequestURL("http://server/arcgis/services");
        String answer = ((SoapResponse) appServer.handleCatalogRequest(folders)).getResponse();
        assertTrue(answer.contains("GetFoldersResponse") && answer.contains("<String>Tools</String>"), answer);
        // the catalog runs in a process of its own, as does the bundled service Catalog.CatalogServer
        ProcessHandle catalogProcess = ProcessHandle.current().children().filter(p -> !before.contains(p)).findFirst().get();
        answer = ((SoapResponse) appServer.handleRequest("/", "Catalog", "CatalogServer", folders)).getResponse();
        assertTrue(answer.contains("<String>Tools</String>"), answer);
        // a request the catalog has no answer for fails, and the catalog still answers the next one
        RemoteCatalog catalog = new RemoteCatalog();
        catalog.init(Map.of());
        SoapRequest unknown = new SoapRequest(RequestTarget.SERVER_OBJECT);
        unknown.setSoapRequest(String.format(SOAP, "GetNothing"));
        Exception unanswered = assertThrows(Exception.class, () -> catalog.handleRequest(unknown));
        assertTrue(unanswered.getMessage().contains(CatalogLogCode.UNKNOWN_REQUEST_TYPE.message()), unanswered.getMessage());
        // The preemptive 10-second limit fails the test if the catalog hangs after the unanswered
        // request.
        answer = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> ((SoapResponse) catalog.handleRequest(folders)).getResponse());
        assertTrue(answer.contains("<String>Tools</String>"), answer);
        catalog.shutdown();

        SoapRequest services = new SoapRequest(RequestTarget.SERVER_OBJECT);
        services.setSoapRequest(String.format(SOAP, "GetServiceDescriptions"));
        services.setRequestURL("http://server/arcgis/services");
        answer = ((SoapResponse) appServer.handleCatalogRequest(services)).getResponse();
        // A root service is listed by its name alone, and a service in a folder as folder/name.
        assertTrue(answer.contains("<Name>Echo</Name><Type>EchoServer</Type>"), answer);
        assertTrue(answer.contains("<Name>Tools/Buffer</Name><Type>GPServer</Type>"), answer);
        assertTrue(answer.contains("<URL>http://server/arcgis/services/Tools/Buffer/GPServer</URL>"), answer);

        // Pairs of operation name and expected Result text. The loop reuses the services request
        // and replaces only its SOAP body, so the request URL stays the same.
        String[][] messages = { { "RequiresTokens", "false" }, { "GetTokenServiceURL", "http://server/arcgis/tokens/" },
                { "GetMessageVersion", "esriArcGISVersion101" }, { "GetMessageFormats", "esriServiceCatalogMessageFormatSoap" } };
        for (String[] message : messages) {
            services.setSoapRequest(String.format(SOAP, message[0]));
            answer = ((SoapResponse) appServer.handleCatalogRequest(services)).getResponse();
            // For example, RequiresTokens must yield a RequiresTokensResponse element and
            // <Result>false</Result>.
            assertTrue(answer.contains(message[0] + "Response") && answer.contains("<Result>" + message[1] + "</Result>"), answer);
        }
        // The WSDL's soap:address must equal the request URL.
        WsdlRequest wsdl = new WsdlRequest(RequestTarget.SERVER_OBJECT);
        wsdl.setRequestURL("http://server/arcgis/services");
        answer = ((WsdlResponse) appServer.handleCatalogRequest(wsdl)).getResponse();
        assertTrue(answer.contains("<soap:address location=\"http://server/arcgis/services\"/>"), answer);

        // the catalog's process ended: the catalog starts again and answers
        catalogProcess.destroyForcibly();
        // Waits until the process has really exited, so the next request finds the catalog gone
        // and has to start it again.
        catalogProcess.onExit().get();
        answer = ((SoapResponse) appServer.handleCatalogRequest(folders)).getResponse();
        assertTrue(answer.contains("<String>Tools</String>"), answer);
    }

    @Test
    void submittedJobIsPickedUpFromTheJobsFolderAndExecuted() throws Exception {
        // The job registry is opened with the service's full name, the registry folder with a
        // trailing separator, and the jobs folder.
        appServer.deployService("Tools", "Buffer", "GPServer", null, false);
        GPServerHelperWrapper registry = new GPServerHelperWrapper();
        registry.initialize("Tools/Buffer", jobRegistry + File.separator, jobs.toString());
        // Submitted files go into a lower-case folder per folder and service: tools/buffer inside
        // the jobs folder.
        Path submitted = Files.createDirectories(jobs.resolve("tools").resolve("buffer"));
        try {
            // what the engine does on a job's submission: the job registered as submitted, its file in the jobs folder
            registry.writeJobStatusAndMessage("j1", "Tools/Buffer", 1, null);
            Files.writeString(submitted.resolve("j1"), "");
            registry.writeJobStatusAndMessage("fail2", "Tools/Buffer", 1, null);
            Files.writeString(submitted.resolve("fail2"), "");

            // Waits up to about 30 seconds for j1.done at the root of the jobs folder; after that,
            // j1 must have left the submitted folder.
            assertTrue(await(() -> Files.exists(jobs.resolve("j1.done")), true));
            assertFalse(Files.exists(submitted.resolve("j1")));
            // a job whose execution fails is marked failed in the registry
            assertEquals(5, await(() -> registry.getJobStatus("fail2"), 5));
        } finally {
            // Runs even when an assertion fails, so the registry is cleaned up and Buffer does not
            // stay deployed for the other tests.
            registry.cleanup();
            appServer.undeployService("Tools", "Buffer", "GPServer");
        }
    }
}
