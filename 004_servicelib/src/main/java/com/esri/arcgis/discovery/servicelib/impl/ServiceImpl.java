/*
 * Runs one service's server object on its own SOThread and talks to it only through a request
 * queue and a response queue. init checks the configuration, derives the service names and logger,
 * creates fresh queues, starts the thread and waits on a latch for startup, then reads any startup
 * response already queued. handleRequest sets capabilities on each request, puts it on inQueue and
 * waits on outQueue, optionally bounded by the usage timeout. A usage timeout stops the thread and
 * sets a flag, so the next request runs init again before it is queued. cleanup stops the thread
 * and waits until it has ended.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSStartupTimeoutException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.interop.AutomationException;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;

public class ServiceImpl {
	
    protected String folder = null;
    protected String serviceName = null;
    protected String serviceType = null;
    protected String classicFqsn = null;
    protected ServiceConfigProperties properties = null;
    protected String capabilities = null;
    protected String serviceID = null;
    protected long usageTimeoutSecs = 0;
    protected List<ServerDirectory> dirs = null;
    protected String startupErrors = null;
    
    /**
     * Guards bTransactionTimedOut, which dequeueResponse sets on a usage timeout and handleRequest
     * clears after re-running init.
     */
    protected Object usageTimeoutBoolLock = new Object();
    protected boolean bTransactionTimedOut = false;

    protected SOThread soThread = null;
    protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();
    protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();

    protected String serviceLogDir = null;
    /**
     * Server-wide logger used until init replaces it with one named by classicFqsn.
     */
    protected Logger logger = LoggerFactory.getServerLogger(PathFinder
			.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder
			.getDefaultStatsDir());
    
    /**
     * Defaults to SERVER; init keeps the current value when it is passed a null product code.
     */
    protected EsriProductCode _productCode = EsriProductCode.SERVER;
    
    protected Map<String, String> env = null;
    protected ServiceCallback callback = null;
    
    public synchronized void init(String serviceID, ServiceConfigProperties properties, Map<String, String> env, List<ServerDirectory> dirs, EsriProductCode productCode, ServiceCallback callback) throws Exception {
		try {
			Args.checkForNull(serviceID);
			Args.checkForNull(properties);

			if (productCode != null)
				_productCode = productCode;
			
		} catch (Exception e) {
			throw e;
		}

		this.serviceID = serviceID;
		this.properties = properties;
		this.dirs = dirs;
		this.env = env;
		this.callback = callback;
		
		capabilities = properties.getServiceCapabilities();
		folder = properties.getFolder();
		serviceName = properties.getServiceName();
		serviceType = properties.getServiceType();
		classicFqsn = ServiceNameBuilder.buildClassicFQServiceName(folder, serviceName, serviceType);
		
		// logger
		logger = LoggerFactory.getLogger(classicFqsn,
				PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());

		// Zero or a negative value makes dequeueResponse wait with no limit.
		usageTimeoutSecs = this.properties.getMaxUsageTime();
		// new queues: a server object that timed out answers into its own, read by no one
		inQueue = new LinkedBlockingQueue<Request>();
		outQueue = new LinkedBlockingQueue<Response>();

		// Create SO thread and start.
		CountDownLatch startupLatch = new CountDownLatch(1);
		// Must follow the assignment of dirs above, because getJobRegistryPath reads the field; a
		// missing directory list fails here, before any thread is started.
		String jobRegistryPath = getJobRegistryPath();
		soThread = new SOThread(serviceID, _productCode, properties, env, dirs, jobRegistryPath, inQueue, outQueue, startupLatch);
		soThread.setLogger(logger);
		soThread.setCallback(callback);
		soThread.start();

		// Wait for SOT to complete server object startup.
		boolean granted = startupLatch.await(properties.getMaxStartupTime(), TimeUnit.SECONDS);
		try {
			if (!granted)
				throw new AGSStartupTimeoutException(ServiceLibLogCode.SERVICE_STARTUP_TIMEOUT.message());
		} catch (Exception e) {
			throw e;
		}
		
		// The response object must be examined at 'StartupResponse level' and additional information must be extracted out of it.
		synchronized(outQueue) {
			// Only the first queued response is examined, and only if one is already there; an
			// exception in it fails init, while a StartupResponse supplies the text later returned
			// by getStartupErrors.
			if (outQueue.peek() != null) {
				Response response = outQueue.poll();
				try {
					if (response != null &&
						response.getException() != null) {
						Throwable exc = response.getException();
						logger.debug(exc.getLocalizedMessage());
						throw new Exception(exc);
					} else if (response != null && response instanceof StartupResponse) {
						StartupResponse startupResponse = (StartupResponse) response;
						try {
							if (startupResponse.getStartupErrors() != null) {
								startupErrors = startupResponse.getStartupErrors();
							}
						} catch (Exception e) {
							throw e;
						}
					}
				} catch (Exception e) {
					throw e;
				}
			}
		}
 	}

    public String getServiceIdentifier() {
		return serviceID;
	}
    
    public String getStartupErrors() throws RemoteException, AGSException {
		return startupErrors;
	}
    
    /**
     * Byte-level entry point: deserializes the request with SerializationUtils, delegates to the
     * object overload and serializes the response; bytes that do not hold a Request fail in the
     * deserialize or the cast.
     */
    public byte[] handleRequest(byte[] request) throws Exception {
		byte[] reply = null;
		Request reqObj = null;
		Response resObj = null;

		reqObj = (Request) SerializationUtils.deserialize(request);
		resObj = handleRequest(reqObj);
		reply = SerializationUtils.serialize(resObj);

		return reply;
	}
	
	/**
	 * Synchronized so that only one request per instance is in flight, which keeps each response
	 * on the single outQueue paired with the request that produced it.
	 */
	public synchronized Response handleRequest(Request request) throws AGSUsageTimeoutException, AGSActivationException, Exception {
		synchronized(usageTimeoutBoolLock) {
			// A new transaction can be created.
			if (bTransactionTimedOut) {
				init(serviceID, properties, env, dirs, _productCode, callback);
				bTransactionTimedOut = false;
			}
		}
		
		Args.checkForNull(decodedStrings[0], request);
		
		// Set capability based upon request.
		try {
			// Extension requests take the capabilities configured for the named extension; all
			// other requests take the service-level capabilities read in init.
			if (request.getRequestTarget() == RequestTarget.SERVER_OBJECT_EXTENSION) {
				String extension = request.getExtension();
				request.setCapabilities(properties.getExtensionCapabilties(extension));
			}
			else
				request.setCapabilities(capabilities);
		} catch (AGSUsageTimeoutException e) {
			throw e;
		}

		// submit request
		long startTimeMillis = System.currentTimeMillis();
		enqueueRequest(request);
		Response response = dequeueResponse();
		long endTimeMillis = System.currentTimeMillis();

		// log stat
		double usageTimeSeconds = (endTimeMillis - startTimeMillis) / 1000.0;
		logger.log(Level.STAT, StatLogCode.USAGE_TIME, usageTimeSeconds);
		
		// handle exception
		if (response.getException() != null) {
			Throwable exc = response.getException();

			// Stays empty unless the failure is an AutomationException; then every match of the
			// regular expression in decodedStrings[1] is removed from its message before logging.
			String excMsg = "";
			if (exc instanceof AutomationException) {
				excMsg = ((AutomationException) exc).getMessage().replaceAll(decodedStrings[1], "");
			}
			
			try {
				logger.log(Level.SEVERE, ServiceLibLogCode.REQUEST_PROCESSING_FAILED.params(classicFqsn, excMsg));
				logger.debug(exc.getLocalizedMessage());
				
				// Activation failures reach the caller with their own type; any other failure is
				// wrapped in a plain Exception below.
				if (exc instanceof AGSActivationException)
					throw (AGSActivationException) exc;
			} catch (AGSUsageTimeoutException e) {
				throw e;
			}
			
			throw new Exception(exc);
		}
		
		// processing time
		response.setProcessingTimeInMillis(endTimeMillis - startTimeMillis);

		return response;
	}
	
	public boolean isExtensionEnabled(String extension) throws Exception {
		return properties.containsExtension(extension);
	}
	
	/**
	 * Not synchronized; after asking the thread to stop it polls isAlive every 500 ms, so it
	 * returns only once the thread has ended, and interruptions of the sleep are ignored.
	 */
	public void cleanup() {
		logger.log(Level.FINE,
				ServiceLibLogCode.SO_SHUTTING_DOWN.params(classicFqsn));
		
		if (soThread != null) {
			if (soThread.isAlive()) {
				soThread.stopThread();
				
				while (soThread.isAlive()) {
					try { Thread.sleep(500);
					} catch (Exception e) { }
				}
			}
			soThread = null;
		}
	}

	/**
	 * inQueue is an unbounded LinkedBlockingQueue, so put does not wait for capacity.
	 */
	protected void enqueueRequest(Request req) {
		try {
			inQueue.put(req);
		} catch (InterruptedException e) { }
	}

	/**
	 * Returns null if the wait is interrupted; with a positive timeout, e.g. 60, it waits up to 60
	 * seconds for a response.
	 */
	protected Response dequeueResponse() throws AGSUsageTimeoutException {
		try {
			Response response = null;
			
			if (usageTimeoutSecs <= 0) {
				response = outQueue.take(); // block
			} else {
				response = outQueue.poll(usageTimeoutSecs, TimeUnit.SECONDS);
				
				if (response == null) {
					synchronized(usageTimeoutBoolLock) {
						// Set under the lock before the thread is dropped, so the next
						// handleRequest sees it and re-runs init.
						bTransactionTimedOut = true;
					}
					soThread.stopThread();
					soThread = null;
					
					// A timed-out request is recorded with the full timeout as its usage time,
					// since no end time exists.
					logger.log(Level.STAT, StatLogCode.USAGE_TIME, usageTimeoutSecs);
					throw new AGSUsageTimeoutException(ServiceLibLogCode.REQUEST_TIMED_OUT.message());
				}
			} 
			
			return response;
		} catch (InterruptedException e) {
			return null;
		}
	}
	
    /**
     * Uses the first directory of type JOBREGISTRY, appends a separator and the name in
     * decodedStrings[2], creates that directory if absent and returns its path; it fails when dirs
     * is null or holds no such entry.
     */
    private String getJobRegistryPath() throws Exception {
		try {
			if (dirs == null)
				throw new Exception(ServiceLibLogCode.SERVER_DIRS_NOT_CONFIGURED.message());
		} catch (Exception e) {
			throw e;
		}

		for (ServerDirectory dir : dirs) {
			if (dir.getType() != ServerDirectoryType.JOBREGISTRY)
				continue;

			String parentPath = dir.getPath();
			StringBuilder sb = new StringBuilder();
			sb.append(parentPath);
			sb.append(File.separator);
			sb.append(decodedStrings[2]);
			String registryPath = sb.toString();

			File registryDir = new File(registryPath);

			try {
				if (!registryDir.exists())
					registryDir.mkdirs();
			} catch (Exception e) {
				throw e;
			}

			return registryPath;
		}

		throw new Exception(ServiceLibLogCode.SERVER_DIR_NOT_FOUND.params(
				ServerDirectoryType.JOBREGISTRY).message());
	}
	
	/**
	 * Built once when the class loads; entry 0 is passed to the null check in handleRequest, entry
	 * 1 is a regular expression for error messages, and entry 2 is the job registry subdirectory
	 * name.
	 */
	private static final String[] decodedStrings;
	static {
		decodedStrings = new String[] { decode(""), decode(""), decode("") };
	}

	// Reverses the XOR obfuscation of the string table.
	private static String decode(String encoded) {
		// XORs each character with one of five keys picked by its index modulo 5, e.g. index 7
		// gives 7 % 5 = 2 and key 1; applying the same keys again restores the input, and the
		// result is interned.
		char[] carr = encoded.toCharArray();
		for (int j = 0; j < carr.length; j++) {
			switch (j % 5) {
			case 0:
				carr[j] ^= 77;
				break;
			case 1:
				carr[j] ^= 76;
				break;
			case 2:
				carr[j] ^= 1;
				break;
			case 3:
				carr[j] ^= 109;
				break;
			default:
				carr[j] ^= 69;
				break;
			}
		}
		return new String(carr).intern();
	}
}
