package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationID;
import java.rmi.server.Unreferenced;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activatable RMI server context. It creates services, config factories and
 * utility objects on request, keeps track of them, and exits its process once
 * it is released while disabled or is no longer referenced.
 */
public class RemoteServerContext extends Activatable implements ServerContext, Unreferenced {

	private static final long serialVersionUID = 1L;
	private static final long maxIdleSeconds = 5;
	private volatile Boolean initialized = false;
	private volatile Integer capacity = 1;
	private volatile Integer counter = 0;
	private volatile String contextID = "";
	private Map<String, Object> objects = new ConcurrentHashMap<String, Object>();
	private AtomicInteger reservedCount = new AtomicInteger(0);
	private EsriProductCode productCode = EsriProductCode.SERVER;
	private static final String keyName;
	private static final String keyValue;
	private static final String keyFlag;
	private static final int defaultDelayMillis = 30000;
	private static final Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	private volatile boolean enabled = true;
	

	/**
	 * Construct the remote server context and write the PID file
	 * 
	 * @param id
	 * @param data
	 * @throws RemoteException
	 */
	public RemoteServerContext(ActivationID id, MarshalledObject<Object> data) throws RemoteException {		
		super(id, 0);
		try {
			ProcessUtil.writePidFile(null, PathFinder.getPidsDir(false));
		} catch (Exception ex) { }
	}
	
	/**
	 * Set the product with which this server context is associated
	 */
	public void setProductCode(EsriProductCode code) throws AGSException, RemoteException
	{
		Args.checkForNull(new Object[] { code });
		this.productCode = code;
	}

	/**
	 * 
	 * Start the Services framework server context and specify the
     * maximum capacity.
	 * 
	 * @param maxObjects Maximum number of objects to handle.
	 * 
	 * @throws AGSException Thrown if the context is already initialized.
	 * @throws RemoteException Thrown if a remote call to this object fails.
	 */
	public void init(int maxObjects) throws AGSException, RemoteException {
		
		synchronized (initialized) {
			try {
				if (initialized) throw new AGSException(ServiceLibLogCode.SOC_IS_INITIALIZED.message());
				initialized = true;
				if (maxObjects > 0) {
					this.capacity = maxObjects;
				}
			} catch (AGSException ex) {
				throw ex;
			}
		}
	}
	
	/**
	 * Enables or disables this server instance. If disabled, AGSCapacityException
     * is thrown on attempts to initialize services.
     *
	 * @param bFlag Boolean value specifying whether the client
     * is allowed to initialize new services.
	 */
	public void enable(boolean bFlag) throws AGSException, RemoteException
	{
		enabled = bFlag;
	}

	/**
	 * Whether this context is enabled or not.
     *
	 * @return True if the server context is allowed to instantiate new services.
	 */
	public boolean isEnabled() throws AGSException, RemoteException
	{
		return enabled;
	}

	/**
	 *  Gets the context identifier
     * 
	 * @return String containing context identifier
	 */
	public String getContextID() throws AGSException, RemoteException
	{
		return contextID;
	}

	/**
	 * Sets the context identifier.
     * 
	 * @param id A unique identifier name for the object
     * 
	 * @throws AGSException Thrown if the ServerContext name was already set.
	 */
	public void setContextID(String id) throws AGSException, RemoteException 
	{
		synchronized(contextID)
		{
			if(!contextID.equals(""))
			{
				throw new AGSException(ServiceLibLogCode.SOC_NAME_ALREADY_SET.message());
			}
			contextID = id;
		}
	}

	/**
	 * Create an instance of a remote service.
	 * 
	 * @param properties Service configuration properties.
	 * @param dirs List of ServerDir objects.
	 * @param env A map of environment properties.
     * @param callback ServiceCallback object that receives various events from the service (can be null).
     * 
	 * @throws AGSCapacityException Thrown if this context is disabled.
	 * @throws AGSException Thrown any service error occurs such as the service startup failing.
	 * @throws RemoteException Thrown if a remote call to this object fails.
	 */
	@SuppressWarnings("unused")
	public Service createService(ServiceConfigProperties properties, 
									List<ServerDirectory> dirs,
									Map<String, String> env, 
									ServiceCallback callback) throws AGSCapacityException, AGSException, RemoteException 	
	{
		if (!enabled) throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());

		// Optional diagnostics: log instance details and, in debug mode, pause before creating the service
		Boolean debug = System.getProperty(stringTable[1]) != null;
		Boolean detailed = System.getProperty(stringTable[4]) != null;
		if (debug || detailed) {
			String msg = stringTable[8] + stringTable[14] + properties.getServiceName() + "" + properties.getServiceType() + stringTable[11] + ProcessUtil.getProcessID() + stringTable[6];
			if (Arrays.asList(properties.getAllExtensionNames()).size() == 0) {
				msg += stringTable[0];
			}
			else {
				msg += stringTable[15] + Arrays.asList(properties.getAllExtensionNames()) + stringTable[12];
			}
			if (detailed)
				msg += stringTable[13] + System.getProperty(stringTable[10]) + stringTable[9];
			int delayMillis = defaultDelayMillis;
			if (debug) {
				// In debug mode the delay length can be overridden by a system property
				if (System.getProperty(stringTable[3]) != null)
					delayMillis = Integer.parseInt(System.getProperty(stringTable[5]));
				msg += stringTable[2] + delayMillis + stringTable[7];
			}
			logger.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_DEBUG_INFO.params(msg), new String[0]);
			if (debug) {
				try {
					Thread.sleep(delayMillis);	
				} catch (InterruptedException intExc) {
					logger.debug(intExc.getMessage());
				}
			}
			logger.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_RESUMING.params(properties.getServiceName(), properties.getServiceType()), new String[0]);
		}

		RemoteServiceImpl service = new RemoteServiceImpl();
		service.setProductCode(this.productCode);
		service.init(properties, dirs, env, callback);
		service.setParentContext(this);
		synchronized (objects) {
			objects.put(service.getID(), service);
		}
		
		return service;
	}
	

	/**
	 * Create a new instance of a component-based ConfigFactory instance.
     * 
	 * @param folderName The folder name.
     * @param serviceName The service name.
     * @param serviceType The service type.
     * @param cfCLSID The object's ClassId GUID.
	 * @param dirs All server directories that will be needed.
     * @param env Extra parameters.
     * 
     * @return ConfigFactory instance of the component-based config factory instance.
     * 
	 * @throws RemoteException Thrown if a Java exception occurs.
	 * @throws AGSCapacityException Thrown if this context is disabled.
     * @throws AGSException Thrown if the configuration factory cannot be initialized.
	 */
	public ConfigFactory createConfigFactory(String folderName, String serviceName, String serviceType, 
											String cfCLSID, List<ServerDirectory> dirs, 
											Map<String, String> env) throws RemoteException, AGSCapacityException, AGSException  {
	
		if (!enabled) throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());

		RemoteConfigFactoryImpl confFactory = new RemoteConfigFactoryImpl();
		confFactory.init(folderName, serviceName, serviceType, cfCLSID, dirs, env);
		synchronized (objects) {
			objects.put(String.valueOf(confFactory.hashCode()), confFactory);
		}
		return confFactory;
	}
	
		/**
		 * Creates utility object instance of the requested class name.
		 * @param className A valid object class name.
		 * @param props Properties to initialize this object.
		 * 
		 * @return Instantiated utility objects.
		 * 
		 * @throws AGSCapacityException Thrown if this context is disabled.
		 * @throws AGSException Thrown if any other object initialization error occurs.
		 * @throws RemoteException Thrown if RMI error occurs.
		 */
	public UtilityObject createUtilityObject(String className, 
											 Map<String, String> props) throws RemoteException, AGSCapacityException, AGSException {
		if (!enabled) throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());

		Class<?> cls;
		try {
			cls = Class.forName(className, false, RemoteServerContext.class.getClassLoader());
		} catch (Exception e) {
			throw new AGSException(e);
		}
		if (!UtilityObject.class.isAssignableFrom(cls)) 
			throw new AGSException (ServiceLibLogCode.INTERFACE_NOT_IMPL.params(className).message());
	
		UtilityObject uobj;
		try {
			uobj = cls.asSubclass(UtilityObject.class).newInstance();
		} catch (Exception e) {
			throw new AGSException(e);
		}
		uobj.init(props);
		synchronized (objects) {
			objects.put(uobj.getID(), uobj);
		}
		return uobj;
	}
		
	public synchronized boolean reserveCapacity() throws AGSException, RemoteException {

        if (!this.isEnabled() || reservedCount.intValue() == capacity)
            return false;

        reservedCount.incrementAndGet();
        return true;
	}

		
	/**
	 * Release one server-context's worth of capacity. 
	 * 
	 * @throws AGSException Any internal errors.
	 * @throws RemoteException Thrown if a remote call to this object fails.
	 */
	@SuppressWarnings("static-access")
	public void release() throws AGSException, RemoteException {
		
		try {
			int instances = reservedCount.decrementAndGet();
			if (instances <= 0) 
			{
				try {
					shutdownServices();
				} catch (Exception ex) { }
				if (this.isEnabled()) return;
				logger.debug(stringTable[16]);
				ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
				new ShutdownThread().start();
			} else {
				logger.debug(stringTable[17] + this.reservedCount);
			}
		} catch (Exception ex) {
			throw new AGSException(ex);
		}
	}
	
	/**
	 * Called when this object is no longer referenced by any client.
	 * Removes the PID file, unregisters and unexports this object and exits the process.
	 */
	public void unreferenced() {
		ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
        try {

            Activatable.unregister(super.getID());
            Activatable.unexportObject(this, true);

		} catch (Exception ex) {
		}
		System.exit(0);
	}
	
	
	/**
	 * Shuts down every service, utility object and config factory held by this context.
	 * 
	 * @throws Exception Any exception that shutting down the object(s) may throw.
	 */
	private void shutdownServices() throws Exception {

		synchronized (this.objects) {
			Iterator<Object> iter = objects.values().iterator();
			Object obj;
			while (iter.hasNext()) {
				obj = iter.next();

				if (obj instanceof Service) {					
					try {
						((Service) obj).shutdown();
					} catch (Exception ex) {
						throw ex;
					}
				}
				else if (obj instanceof UtilityObject) {
					try {
						((UtilityObject) obj).shutdown();
					} catch (Exception ex) {
						throw ex;
					}
				}
				else if (obj instanceof ConfigFactory) {
					try {
						((ConfigFactory) obj).shutdown();
					} catch (Exception ex) {
						throw ex;
					}
				}
			}
		}
	}
	
	
	/**
	 * This method destroys this shared activatable object.
	 */
    public void terminate() throws AGSException, RemoteException
    {
    	release();
    	ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));

    	new ShutdownThread().start();
    }
    
    /**
     * Internal method to remove an object instance of this context.
     * 
     * @param id A internal object identifier.
     */
    public void removeObject(String id)
         throws RemoteException {
         	
    	this.objects.remove(id);
    }

    /**
     * Returns the process ID of this JVM.
     * 
     *@return String Process ID
     */
    public String getPID() throws RemoteException
    {
        return ProcessUtil.getProcessID();
    }

    
	private class ShutdownThread extends Thread {
		
		private ShutdownThread()
		{
			this.setName(threadName);
			this.setDaemon(true);
		}

		public void run()
		{				
			try {
				// Wait briefly, then tear down this context
				Thread.currentThread().sleep(maxIdleSeconds * 1000);
			}
			catch (Exception ex) {
			}
			finally {
				unreferenced();
			}
		}
	}

	/**
	 * Decodes an obfuscated string by XOR with a repeating five-value key.
	 */
	private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
		final char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			final int key;
			switch (pos % 5) {
				case 0:
					key = key0;
					break;
				case 1:
					key = key1;
					break;
				case 2:
					key = key2;
					break;
				case 3:
					key = key3;
					break;
				default:
					key = key4;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}

	/** Name of the shutdown thread */
	private static final String threadName = decode("", 18, 81, 84, 90, 61);
	
/** String table */
private static final String[] stringTable;
static {
  keyValue = decode("", 63, 7, 43, 83, 28);
  keyFlag = decode("", 63, 7, 43, 83, 28);
  keyName = decode("", 63, 7, 43, 83, 28);
  final String[] rawTable = {
  "",
  "\136\165\110\064\165\114\051\130\074\177\021\143\116\061\151\130",
  "",
  "\136\165\110\064\165\114\051\130\074\177\021\143\116\061\151\130\051\117\066\160\136\176",
  "\136\165\110\064\165\114\051\130\074\177\021\143\116\047\175\126\153\130",
  "\136\165\110\064\165\114\051\130\074\177\021\143\116\061\151\130\051\117\066\160\136\176",
  "",
  "",
  "",
  "",
  "\125\146\135\062\062\134\153\112\040\157\021\167\112\047\164",
  "",
  "",
  "",
  "",
  "",
  "",
  ""
  };
  for (int i = 0; i < rawTable.length; i++) {
    rawTable[i] = decode(rawTable[i], 63, 7, 43, 83, 28);
  }
  stringTable = rawTable;
}
}
