/*
 * Implements the application-server contract by sending management, service and catalog messages
 * to a single AkkaAppServerActor and blocking on each reply with Akka's ask pattern and a fixed or
 * per-service timeout. Machine configuration, security setup, EJB lookup properties, archive
 * creation and undeploy cleanup are handed to a GeronimoAppServer, and its failures are logged
 * rather than passed on. start must run first, because it alone creates the actor system and the
 * actor every ask is sent to. Two concurrent maps hold each service's configuration and the name
 * its requests are addressed to. resolveServiceName fills them lazily and removeService empties
 * them on deploy and undeploy, together with any recorded start failure.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.GeronimoAppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class RediscoveryAppServer extends AppServer {

	/**
	 * The one top-level actor that every ask in this class targets; it is null until the first
	 * start call.
	 */
	private ActorRef serverActor;
	private ActorSystem actorSystem;

	/**
	 * Volatile so that isStarted, isStartedOnMachine and cleanAllServices on other threads see the
	 * value written by start and stop.
	 */
	private volatile boolean started = false;
	/**
	 * Service configuration keyed by the name from buildFQServiceName. The request handlers read
	 * it for the maximum wait and usage times that set their timeouts.
	 */
	private Map<String, Service> servicesByName = new ConcurrentHashMap<>();
	/**
	 * Maps the same key to the name a service request is addressed to inside the actor. This is
	 * the key itself unless provider resolution in resolveServiceName builds another name.
	 */
	private Map<String, String> resolvedNames = new ConcurrentHashMap<>();
	/** Why a server object of a service failed to start here, by the service's full name, until the service is deployed or undeployed again */
	static final Map<String, Exception> startFailures = new ConcurrentHashMap<>();

	private Logger logger = null;
	/**
	 * Stays null if the constructor below fails. Each delegating call then throws a
	 * NullPointerException inside its own try, which is logged at debug level like any other
	 * delegate failure.
	 */
	private GeronimoAppServer geronimoAppServer = null;

	/**
	 * Filled once by the static initializer at the end of the class. Methods refer to entries only
	 * by index, for log text, port names and JSON keys.
	 */
	private static final String[] lookupStrings;

	/**
	 * The logger is created before the Geronimo delegate so that a failure building the delegate
	 * can be logged instead of aborting construction.
	 */
	public RediscoveryAppServer() {
		this.logger = LoggerFactory.getServerLogger(
				PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
		try {
			this.geronimoAppServer = new GeronimoAppServer();
		} catch (Exception ex) {
			this.logger.debug(ex);
		}
	}

	/**
	 * Builds a new set from four entries of the string table on each call, so callers may change
	 * it freely.
	 */
	@Override
	public Set<String> getAllPortNames() {

		Set<String> portNames = new HashSet<>();
		portNames.add(lookupStrings[6]);
		portNames.add(lookupStrings[7]);
		portNames.add(lookupStrings[5]);
		portNames.add(lookupStrings[4]);

		return portNames;
	}

	/**
	 * Ignores the requested ports and bounds and always returns a new, empty map, so no ports are
	 * reserved for this server.
	 */
	@Override
	public Map<String, Integer> assignPorts(Map<String, Integer> ports, int lowerBound, int upperBound) throws Exception {

		return new HashMap<String, Integer>();
	}

	/**
	 * Failures of the delegate are logged at debug level and not rethrown, so callers see this
	 * method succeed either way.
	 */
	@Override
	public void configure(ServerMachineConfig machine, String username, String password) throws Exception {
		try{
			this.geronimoAppServer.configure(machine, username, password);
		} catch (Exception ex){
			this.logger.debug(ex);
		}
	}

	@Override
	public void setupSecurity(String username, String password) throws Exception {
		try{
			this.geronimoAppServer.setupSecurity(username, password);
		} catch (Exception ex){
			this.logger.debug(ex);
		}
	}

	/**
	 * Starts from an empty Properties object, so a failing delegate leaves the caller with no
	 * lookup properties instead of an exception.
	 */
	@Override
	public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines) throws Exception {
		Properties props = new Properties();
		try{
			props = this.geronimoAppServer.getEJBLookupProperties(cluster, machines);

		} catch (Exception ex){
			this.logger.debug(ex);
		}
		return props;
	}

	@Override
	public void joinCluster(Cluster cluster, ServerMachineConfig[] machines,
			String username, String password) throws Exception {

		// Not implemented
	}

	@Override
	public void delete(String username, String password) throws Exception {

		// Not implemented
	}

	/**
	 * Returns a zero-length array when the delegate fails, not null.
	 */
	@Override
	public byte[] createServiceArchive(String folderName, Service service) throws Exception {

		byte[] bytes = new byte[0];
		try{
			bytes = this.geronimoAppServer.createServiceArchive(folderName, service);
		} catch (Exception ex){
			this.logger.debug(ex);
		}
		return bytes;
	}

	/**
	 * Only the first call while not started creates the actor system and the named actor. A
	 * repeated call returns early and also skips the runtime-table clean below. Credentials and
	 * wait time are not used.
	 */
	@Override
	public void start(String username, String password, long waitTimeInMins) throws Exception {
		try{
			this.logger.debug(lookupStrings[30]);
			if(!started){
				actorSystem = ActorSystem.create(lookupStrings[31]);
				serverActor = actorSystem.actorOf(Props.create(AkkaAppServerActor.class), lookupStrings[29]);
				started =  true;
			}
			else{
				return;
			}
		} catch (Exception ex){
			throw ex;
		}
		try{
			// Runs only after a fresh start. A failure here is logged and does not undo the start.
			EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
		} catch (Exception ex2){
			this.logger.debug(ex2);
		}
	}

	/**
	 * Credentials and wait time are unused. Errors from terminating the actor system are logged,
	 * not thrown.
	 */
	@Override
	public void stop(String username, String password, long waitTimeInMins) throws Exception {
		try{
			this.logger.debug(lookupStrings[34]);
			if(started){
				try{
					if(actorSystem != null){
						// terminate only begins shutdown and does not wait for the actors to stop.
						// The old references remain in the fields until a later start replaces
						// them.
						actorSystem.terminate();
					}
				} catch (Exception ex){
					throw ex;
				}
				started = false;
			}
		} catch (Exception ex){
			this.logger.debug(ex);
		} finally{

			// Runs in the finally block, so ArcSOC processes are killed and the runtime table is
			// cleaned even when the server was never started.
			try{
				new ArcSOCManager().killArcSOCProcesses(30);
				EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
			} catch (Exception ex2){
				this.logger.debug(ex2);
			}

		}
	}

	@Override
	public boolean isStarted(String username, String password) throws Exception {
		return this.started;
	}

	/**
	 * For the local machine, the machine name is compared case-insensitively with the fully
	 * qualified local host name, and the local flag is returned. Any other machine is asked
	 * through its admin URL with a freshly generated admin token.
	 */
	@Override
	public boolean isStartedOnMachine(String username, String password, ServerMachineConfig machine) throws Exception {
		try{
			Args.checkForNull(machine);

			if(machine.getMachineName().equalsIgnoreCase(IPUtil.getFQLocalHost())){
				return this.started;
			}
			else{
				String remoteAdminToken = AdminTokenUtil.generateAdminToken(
						SiteManager.getInstance().getConfigStore());
				String remoteAdminURL = SiteManager.getInstance().getServerMachineManager().getServerMachine(machine.getMachineName()).getAdminURL();
				return new AdminClient(remoteAdminURL, remoteAdminToken).isAppServerStartedOnMachine();
			}
		} catch (Exception ex){
			throw ex;
		}
	}

	/**
	 * Clears the cached entries and any start failure for the service first, so the next request
	 * resolves it again. The service configuration must exist, or a RuntimeException is thrown
	 * before anything is sent. archiveStream is not read here.
	 */
	@Override
	public void deployService(String folderName, String serviceName, String serviceType, InputStream archiveStream, boolean overwrite)
			throws Exception {

		Args.checkForNull(folderName, serviceName, serviceType, overwrite);
		this.logger.debug(lookupStrings[15] + serviceName);

		removeService(folderName, serviceName, serviceType);

		final String fqName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
    	Service serviceConfig = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);

    	try{
    		if(serviceConfig == null){
				throw new RuntimeException(AgsadminLogCode.SERVICE_CFG_NOT_FOUND.params(fqName).message());
    		}
    	} catch (Exception ex){
    		throw ex;
    	}

		// The actor has 300 seconds to answer the START request. Await.result throws a
		// TimeoutException if no reply arrives in that time.
		final Timeout timeout = new Timeout(Duration.create(300, TimeUnit.SECONDS));
		Future<Object> future = Patterns.ask(serverActor, Message.buildManagementRequest(folderName, serviceName, serviceType, Resource.SERVICE, Event.START),
				timeout);

		Message response = (Message) Await.result(future, timeout.duration());
		// A MANAGEMENT_RESPONSE with FAILED status becomes SERVICE_START_FAILED. Otherwise the
		// method returns only while GPJobExecutorSingleton.singleRun is false, and any other path
		// reaches the final throw.
		if(response.type == MessageType.MANAGEMENT_RESPONSE){
			ManagementResponse msg = (ManagementResponse)response.messageData;
			try{
				if(msg.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
					throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
				}
			} catch (Exception ex){
				throw ex;
			}

			try{
				if(!GPJobExecutorSingleton.singleRun){
					return;
				}
			} catch (Exception ex){
				throw ex;
			}

		}
		// An EXCEPTION reply carries the actor's own exception, which is thrown unchanged.
		if(response.type == MessageType.EXCEPTION){
			throw (Exception)response.messageData;
		}
		throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
	}

	/**
	 * Removes the cached entries before the null check. Whatever the STOP request yields, the
	 * finally block still asks the Geronimo delegate to undeploy, and only that delegate's error
	 * message is logged.
	 */
	@Override
	public void undeployService(String folderName, String serviceName, String serviceType) throws Exception {

		removeService(folderName, serviceName, serviceType);
		try{
			try{
				Args.checkForNull(folderName, serviceName, serviceType);
				this.logger.debug(lookupStrings[27] + serviceName);
				final String fqName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);

				final Timeout timeout = new Timeout(Duration.create(300, TimeUnit.SECONDS));
				Future<Object> future = Patterns.ask(serverActor, Message.buildManagementRequest(folderName, serviceName, serviceType, Resource.SERVICE, Event.STOP),
						timeout);

				// Replies are handled as in deployService: FAILED status becomes
				// SERVICE_STOP_FAILED with the service name, an EXCEPTION reply rethrows its
				// carried exception, and any other reply falls to the final throw.
				Message response = (Message) Await.result(future, timeout.duration());
				if(response.type == MessageType.MANAGEMENT_RESPONSE){
					ManagementResponse msg = (ManagementResponse)response.messageData;
					try{
						if(msg.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
							throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(fqName).message());
						}
					} catch (Exception ex){
						throw ex;
					}

					try{
						if(!GPJobExecutorSingleton.singleRun){
							return;
						}
					} catch (Exception ex){
						throw ex;
					}

				}
				if(response.type == MessageType.EXCEPTION){
					throw (Exception)response.messageData;
				}
				throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(fqName).message());
			} catch(Exception ex){
				throw ex;
			}
		} finally{
			try{
				this.geronimoAppServer.undeployService(folderName, serviceName, serviceType);
			} catch (Exception ex2){
				this.logger.debug(ex2.getMessage());
			}
		}

	}

	/**
	 * A start failure recorded for this service is thrown before any statistics are fetched. The
	 * key is built with buildFQServiceName, the same builder removeService uses to clear it.
	 */
	@Override
	public int isServiceStarted(String folderName, String serviceName, String serviceType, String username, String password)
			throws Exception {
		Exception failure = startFailures.get(ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType));
		if(failure != null){
			throw failure;
		}

		try{
			// The result is the number of instances, busy plus free; for example, 2 busy and 3
			// free gives 5. Missing or unavailable statistics, and any error while fetching them,
			// give -1.
			ServiceStatInfo stats = getServiceStats(folderName, serviceName, serviceType, username, password);
			if(stats != null){
				if(stats.isStatisticsAvailable()){
					return stats.getBusy() + stats.getFree();
				}
				else{
					return -1;
				}
			}
			else{
				return -1;
			}
		} catch (Exception ex){
			this.logger.debug(ex.getMessage());
			return -1;
		}
	}

	/**
	 * Does the same count for a given machine but does not consult startFailures, and swallows
	 * every exception without logging it.
	 */
	@Override
	public int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String username, String password,
			ServerMachineConfig machine) throws Exception {

		try{
			ServiceStatInfo stats = getServiceStatsOnMachine(folderName, serviceName, serviceType, username, password, machine);
			if(stats != null){
				if(stats.isStatisticsAvailable()){
					return stats.getBusy() + stats.getFree();
				}
				else{
					return -1;
				}
			}
			else{
				return -1;
			}
		} catch (Exception ex){
			return -1;
		}
	}

	/**
	 * Uses the local machine's configuration. An exception is thrown when this machine is not
	 * configured. folderName is not part of the null check.
	 */
	@Override
	public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String username, String password)
			throws Exception {

		Args.checkForNull(serviceName, serviceType, username, password);
		ServerMachineConfig serverMachineConfig = ServerMachineConfigurator.getServerMachineConfig();
		try{
			if(serverMachineConfig == null){
				throw new Exception(AgsadminLogCode.ADMIN_LOCAL_MACHINE_UNCONFIGURED.params(IPUtil.getFQLocalHost()).message());
			}
		} catch (Exception ex){
			throw ex;
		}
		return this.getServiceStatsOnMachine(folderName, serviceName, serviceType, username, password, serverMachineConfig);
	}

	@Override
	public ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String username, String password,
			ServerMachineConfig machine) throws Exception {

		Args.checkForNull(serviceName, serviceType, username, password);

		try{
			// The built name is discarded; only an exception thrown here matters, and it is
			// handled by the catch below.
			ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
			if(machine.getMachineName().equalsIgnoreCase(IPUtil.getFQLocalHost())){
				// Local statistics get up to 1800 seconds. A FAILED status, a null JSON body, an
				// EXCEPTION reply and any other reply type all produce a ServiceStatInfo marked
				// unavailable, with the machine name set.
				final Timeout timeout = new Timeout(Duration.create(1800, TimeUnit.SECONDS));
				Future<Object> future = Patterns.ask(serverActor, Message.buildManagementRequest(folderName, serviceName, serviceType, Resource.SERVICE, Event.STATS),
						timeout);

				Message response = (Message) Await.result(future, timeout.duration());
				if(response.type == MessageType.MANAGEMENT_RESPONSE){
					ManagementResponse msg = (ManagementResponse)response.messageData;
					if(msg.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
						ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
						stats.setMachineName(machine.getMachineName());
						stats.setStatisticsAvailable(false);
						return stats;
					}
					else{
						// Each counter is read with getInt under a key taken from the string
						// table.
						JSONObject jStats = (JSONObject)msg.response;
						if(jStats != null){
							ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
							stats.setMachineName(machine.getMachineName());
							stats.setMax(jStats.getInt(lookupStrings[9]));
							stats.setBusy(jStats.getInt(lookupStrings[11]));
							stats.setFree(jStats.getInt(lookupStrings[8]));
							stats.setNotCreated(jStats.getInt(lookupStrings[13]));
							stats.setInitializing(jStats.getInt(lookupStrings[10]));
							stats.setTransactions(jStats.getInt(lookupStrings[12]));
							stats.setTotalBusyTime(
									jStats.getInt(lookupStrings[14]));
							return stats;
						}
						else{
							ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
							stats.setMachineName(machine.getMachineName());
							stats.setStatisticsAvailable(false);
							return stats;						
						}
					}
				}
				else if(response.type == MessageType.EXCEPTION){
					ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
					stats.setMachineName(machine.getMachineName());
					stats.setStatisticsAvailable(false);
					return stats;					
				}
				else{
					ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
					stats.setMachineName(machine.getMachineName());
					stats.setStatisticsAvailable(false);
					return stats;					
				}					
			}
			else{
				// A remote machine is asked through its admin URL, with a token generated from the
				// server machine manager's config store.
				String remoteAdminURL = SiteManager.getInstance().getServerMachineManager().getServerMachine(machine.getMachineName()).getAdminURL();
				String remoteAdminToken = AdminTokenUtil.generateAdminToken(
						SiteManager.getInstance().getServerMachineManager().getConfigStore());
				return new AdminClient(remoteAdminURL, remoteAdminToken).getServiceStats(folderName, serviceName, serviceType);
			}
		} catch (Exception ex){
			try{
				// Any exception becomes unavailable statistics rather than an error.
				// IllegalArgumentException is the one kind not logged.
				if(!(ex instanceof IllegalArgumentException)){
					this.logger.debug(ex);
				}
			} catch (Exception ex2){
				throw ex2;
			}

			ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
			stats.setMachineName(machine.getMachineName());
			stats.setStatisticsAvailable(false);
			return stats;	
		}
	}

	/**
	 * Sends INITIALIZE to the services manager with empty folder, name and type and waits up to
	 * 3600 seconds. Unlike deployService, an EXCEPTION reply is not rethrown as is; every outcome
	 * other than success ends in SERVICE_START_FAILED.
	 */
	@Override
	public void initializeAllServices() throws Exception {
		this.logger.debug(lookupStrings[32]);
		final Timeout timeout = new Timeout(Duration.create(
				3600, TimeUnit.SECONDS));

		Future<Object> future = Patterns.ask(serverActor, 
				Message.buildManagementRequest("", "", "", Resource.SERVICES_MANAGER, Event.INITIALIZE), timeout);

		Message response = (Message) Await.result(future, timeout.duration());
		if(response.type == MessageType.MANAGEMENT_RESPONSE){
			ManagementResponse msg = (ManagementResponse)response.messageData;
			try{
				if(msg.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
					throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
				}
			} catch (Exception ex){
				throw ex;
			}

			try{
				if(!GPJobExecutorSingleton.singleRun){
					return;
				}
			} catch (Exception ex){
				throw ex;
			}

		}
		throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
	}

	/**
	 * Returns at once if the server is not started. Otherwise it sends STOP to the services
	 * manager, waits up to 600 seconds, and reports any outcome other than success as
	 * SERVICE_CLEANUP_FAILED.
	 */
	@Override
	public void cleanAllServices(String username, String password) throws Exception {
		try{
			this.logger.debug(lookupStrings[33]);
			if(!started){
				return;
			}
		} catch (Exception ex){
			throw ex;
		}

		final Timeout timeout = new Timeout(Duration.create(
				600, TimeUnit.SECONDS));

		Future<Object> future = Patterns.ask(serverActor, 
				Message.buildManagementRequest("", "", "", Resource.SERVICES_MANAGER, Event.STOP), timeout);

		Message response = (Message) Await.result(future, timeout.duration());
		if(response.type == MessageType.MANAGEMENT_RESPONSE){
			ManagementResponse msg = (ManagementResponse)response.messageData;
			try{
				if(msg.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
					throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
				}
			} catch (Exception ex){
				throw ex;
			}

			try{
				if(!GPJobExecutorSingleton.singleRun){
					return;
				}
			} catch (Exception ex){
				throw ex;
			}

		}
		throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());

	}

	/**
	 * Sends the request without waiting for it to be picked up. The timeout is the service's
	 * maximum usage time plus its maximum wait time in seconds; for example, 60 and 30 give 90. An
	 * unknown service ends as a wrapped RuntimeException.
	 */
	@Override
	public Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request request)
			throws Exception {

		String fqServiceName = null;
		try{
			fqServiceName = resolveServiceName(folderName, serviceName, serviceType);
			this.logger.debug(lookupStrings[37] + fqServiceName);
			Service service = this.servicesByName.get(fqServiceName);

			if(service == null){
				throw new RuntimeException(lookupStrings[36] + fqServiceName + lookupStrings[35]);
			}

			String resolvedName = this.resolvedNames.get(fqServiceName);

			final Timeout timeout = new Timeout(Duration.create(
					service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));

			// The request is addressed to the resolved name, which may be another service's name
			// when provider resolution applied.
			Message svcRequest = Message.buildServiceRequest(resolvedName, request, MessageType.SERVICE_REQUEST);

			Future<Object> future = Patterns.ask(serverActor, svcRequest, timeout);

			Message response = (Message) Await.result(future, timeout.duration());
			if(response.type == MessageType.SERVICE_RESPONSE){
				ServiceResponse msg = (ServiceResponse)response.messageData;
				return msg.response;
			}
			else if(response.type == MessageType.EXCEPTION){
				// Only the localized message of the actor's exception is kept; its type and stack
				// trace are lost.
				throw new Exception(((Exception)response.messageData).getLocalizedMessage());
			}
			else{
				throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
			}
		} catch (TimeoutException ex){
			this.logger.debug(ex);
			throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.params(fqServiceName).message());
		} catch (Exception ex){
			this.logger.debug(ex);
			throw new Exception(ex);
		}

	}

	/**
	 * Like handleRequestNoWait, but after sending, it also waits for the request to be picked up
	 * within the service's maximum wait time.
	 */
	@Override
	public Response handleRequest(String folderName, String serviceName, String serviceType, Request request)
			throws Exception {

		String fqServiceName = null;
		try{
			fqServiceName = resolveServiceName(folderName, serviceName, serviceType);
			this.logger.debug(lookupStrings[2] + fqServiceName);
			Service service = this.servicesByName.get(fqServiceName);

			if(service == null){
				throw new RuntimeException(lookupStrings[1] + fqServiceName + lookupStrings[0]);
			}

			String resolvedName = this.resolvedNames.get(fqServiceName);

			final Timeout timeout = new Timeout(Duration.create(
					service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));

			Message svcRequest = Message.buildServiceRequest(resolvedName, request, MessageType.SERVICE_REQUEST);

			
			// The ask's timeout counts from this send, so time spent on the latch below uses part
			// of the same budget; for example, with a 30-second wait and a 60-second usage time,
			// the reply must come within 90 seconds of sending.
			Future<Object> future = Patterns.ask(serverActor, svcRequest, timeout);

			long tStart = System.currentTimeMillis();
			
			// Wait on the request's latch to find out whether it timed out waiting to be serviced
			
			try{
				// If the latch is not counted down within the maximum wait time, the message's
				// active flag is cleared before RequestTimeoutException is thrown. An
				// InterruptedException from await reaches the general catch and is wrapped.
				if(!svcRequest.waitTimeoutLatch.await(service.getMaxWaitTime(), TimeUnit.SECONDS)){
					svcRequest.isMessageActive.set(false);
					throw new RequestTimeoutException(lookupStrings[3]);
				}
			} catch (RequestTimeoutException ex){
				throw ex;
			} 
			
			// The time until pickup, in milliseconds, is logged at FINE level.
			long tWait = System.currentTimeMillis() - tStart;
			this.logger.log(Level.FINE, AgsadminLogCode.WAIT_TIME_FOR_REQUEST.params(fqServiceName, String.valueOf(tWait)));
			
			Message response = (Message) Await.result(future, timeout.duration());
			if(response.type == MessageType.SERVICE_RESPONSE){
				ServiceResponse msg = (ServiceResponse)response.messageData;
				return msg.response;
			}
			else if(response.type == MessageType.EXCEPTION){
				throw new Exception(((Exception)response.messageData).getLocalizedMessage());
			}
			else{
				throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
			}
		} catch (RequestTimeoutException ex){
			this.logger.debug(ex);
			// RequestTimeoutException means the request was never picked up for servicing
			throw new TimeoutException(ex.getLocalizedMessage());
		} catch (TimeoutException ex){
			this.logger.debug(ex);
			// TimeoutException refers to a general message timeout
			throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.params(fqServiceName).message());
		} catch (Exception ex){
			this.logger.debug(ex);
			throw new Exception(ex);
		}
	}

	/**
	 * Catalog requests carry an empty target name and a fixed 60-second timeout. Every failure,
	 * timeouts included, is logged and wrapped in a new Exception.
	 */
	@Override
	public Response handleCatalogRequest(Request wsdlRequest) throws Exception {
		try{
			this.logger.debug(lookupStrings[28]);
			final Timeout timeout = new Timeout(Duration.create(
					60, TimeUnit.SECONDS));
			Message svcRequest = Message.buildServiceRequest("", wsdlRequest, MessageType.CATALOG_REQUEST);
			Future<Object> future = Patterns.ask(serverActor, svcRequest, timeout);

			Message response = (Message) Await.result(future, timeout.duration());
			if(response.type == MessageType.CATALOG_RESPONSE){
				ServiceResponse msg = (ServiceResponse)response.messageData;
				return msg.response;
			}
			else if(response.type == MessageType.EXCEPTION){
				throw new Exception(((Exception)response.messageData).getLocalizedMessage());
			}
			else{
				throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
			}
		} catch(Exception ex){
			this.logger.debug(ex);
			throw new Exception(ex);
		}
	}
	
	/**
	 * Used only inside handleRequest to keep a pickup timeout apart from Akka's TimeoutException.
	 */
	private class RequestTimeoutException extends Exception {
	    public RequestTimeoutException(String errorMessage) {
	        super(errorMessage);
	    }
	} 

	/**
	 * Always returns the key name, never the resolved name; callers read resolvedNames for the
	 * target. A cache hit needs the key in both maps. A missing configuration throws a
	 * RuntimeException, and nothing is cached.
	 */
	private String resolveServiceName(String serviceFolder, String serviceName, String type) throws Exception{

		final String fqServiceName = ServiceNameBuilder.buildFQServiceName(serviceFolder, serviceName, type);

		if(this.servicesByName.containsKey(fqServiceName) && this.resolvedNames.containsKey(fqServiceName)){
			return fqServiceName;
		}

		String resolvedName = fqServiceName;
		Service serviceConfig = ServiceConfigurationWrapper.getService(serviceFolder, serviceName, type);

		if(serviceConfig == null){
			throw new RuntimeException(lookupStrings[17] + fqServiceName + lookupStrings[25]);
		}

		String provider = serviceConfig.getProvider();
		if(provider == null || provider.isEmpty()){
			// No provider to resolve against: the service answers under its own name
			this.servicesByName.put(fqServiceName, serviceConfig);
			this.resolvedNames.put(fqServiceName, resolvedName);
			return fqServiceName;
		}

		// Resolution applies only when the provider info exists, its type matches a table entry
		// case-insensitively, and its properties hold the required keys. The target is then built
		// from the provider's folder, name and type properties. In every other case the target
		// stays the service's own name.
		ProviderInfo providerInfo = TypeManager.getTypeManager(provider).getProviderInfo(provider);
		if(providerInfo != null){
			if(providerInfo.getProviderType() != null){
				if(providerInfo.getProviderType().equalsIgnoreCase(lookupStrings[22])){
					Map<?, ?> providerProperties = providerInfo.getProperties();
					if(providerProperties != null) {
						if(providerProperties.containsKey(lookupStrings[19]) && providerProperties.containsKey(lookupStrings[23]) && providerProperties.containsKey(lookupStrings[24])){
							String resolvedServiceFolder = (String) providerProperties.get(lookupStrings[21]);
							String resolvedServiceName = (String) providerProperties.get(lookupStrings[20]);
							String resolvedServiceType = (String) providerProperties.get(lookupStrings[18]);

							resolvedName = ServiceNameBuilder.buildFQServiceName(resolvedServiceFolder, resolvedServiceName, resolvedServiceType);
							this.logger.debug(lookupStrings[26] + fqServiceName + lookupStrings[16] + resolvedName);
						}
					}
				}
			}
		}

		// Both maps are written even when resolution did not apply, so later calls hit the cache
		// instead of repeating the provider lookup.
		this.servicesByName.put(fqServiceName, serviceConfig);
		this.resolvedNames.put(fqServiceName, resolvedName);

		return fqServiceName;
	}

	/**
	 * Called at the start of deployService and undeployService, so a redeployed service is
	 * resolved again and its earlier start failure is no longer reported.
	 */
	private void removeService(String serviceFolder, String serviceName, String type) throws Exception {

		String fqServiceName = ServiceNameBuilder.buildFQServiceName(serviceFolder, serviceName, type);

		this.servicesByName.remove(fqServiceName);
		this.resolvedNames.remove(fqServiceName);
		startFailures.remove(fqServiceName);
	}
	
	// Encoded string table, decoded once when the class is loaded
	static{
		// Each entry is a compile-time literal. Empty entries stay empty after the loop below.
		String[] lookupStringsArray = new String[] {
				"", "", "", "", "", "", "", "", "\034\136\132\103", "\027\115\107",
				"\023\102\126\122\104\033\100\126\134\104\024\113", "\030\131\114\137", "\016\136\136\110\136\033\117\113\117\102\024\137", "\024\103\113\145\137\037\115\113\103\111", "\016\103\113\107\101\070\131\114\137\171\023\101\132", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "\073\134\117\165\110\010\132\132\124",
				"", "\073\136\134\141\144\051\177\132\124\133\037\136", "", "", "", "", "", ""
		};

		for(int oPos = 0; oPos < lookupStringsArray.length; oPos++){

			char[] lookupStringChars =  lookupStringsArray[oPos].toCharArray();
			
			int idx = 0;
			
			while(idx < lookupStringChars.length){
				
				// Each character is XORed with one of five constants chosen by its index mod 5, so
				// one character maps to different values at different positions.
				switch(idx % 5){
				
					case 0:
						lookupStringChars[idx] ^= 0x7a;
						break;
						
					case 1:
						lookupStringChars[idx] ^= 0x2c;
						break;
						
					case 2:
						lookupStringChars[idx] ^= 0x3f;
						break;
						
					case 3:
						lookupStringChars[idx] ^= 0x26;
						break;
						
					default:
						lookupStringChars[idx] ^= 0x2d;
					
				}
				
				idx++;
				
			}
			
			// The decoded text replaces the literal in place and is interned.
			lookupStringsArray[oPos] = new String(lookupStringChars).intern();
		}

		// The field is assigned only after every entry is decoded, so methods never see undecoded
		// text.
		lookupStrings = lookupStringsArray;
	}

}
