/*
 * Runs queued geoprocessing jobs for one service on background daemon threads. Construction starts
 * an initializer thread that retries loading the service until it is found. It then prepares the
 * job store, either a cloud configuration or a job registry directory, and starts one scanner
 * thread and up to maxInstances executor threads. The scanner moves jobs from the store into
 * jobQueue while freeSlots is positive, and executors take them, dispatch execute requests through
 * AppServer and record failures through helperWrapper. The stopped flag ends every loop, and
 * singleRun makes each thread stop early.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.GPJobUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.gp.CloudJobScanner;
import com.esri.arcgis.discovery.util.gp.DirJobScanner;
import com.esri.arcgis.discovery.util.gp.Job;
import com.esri.arcgis.discovery.util.gp.JobStoreUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GPJobExecutorSingleton {

    private static final boolean TRACE_ENABLED = false;
   
    /**
     * Milliseconds, because it is passed to Thread.sleep. The scanner waits this long before every
     * pass.
     */
    public static final long CAPACITY_CHECK_INTERVAL = 1000;
    public static final String SERVICE_TYPE = "";
    public static final String SUBMITTED_FOLDER = "";
    
    private String folderName = null;
    private String serviceName = null;
    private String serviceType = null;
    private String fqServiceName = null;
    private String serviceLookupName = null;
    private JSONObject cloudJobConfig = null;
    /**
     * Logger shared by all threads of this executor; the nested threads write through it.
     */
    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
    					PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private GPServerHelperWrapper helperWrapper = new GPServerHelperWrapper();
    
    
    private AdminClient adminClient = null;
    /**
     * Request template that buildExecuteRequest fills by replacing the STRINGS[9] placeholder with
     * the job id.
     */
    public static String executeJobSoapRequest;
	/**
	 * These messages are matched against exception chains in handleRequestWithRetry to decide
	 * between retrying and rethrowing.
	 */
	public static String BEAN_NOT_FOUND_MSG;
	public static String INVALID_RESPONSE_SERVER;
	public static String UNKNOWN_CONTAINER_EXCEPTION;	
	public static String CONNECTION_RESET_MSG;

    private ArrayList<ExecutorThread> executorThreads = new ArrayList<ExecutorThread>();
    /**
     * Filled by the scanner thread and drained by the executor threads; it is unbounded, so
     * capacity is limited only through freeSlots.
     */
    private LinkedBlockingQueue<Job> jobQueue = new LinkedBlockingQueue<Job>();
    /**
     * Volatile so every thread sees shutdown() promptly; each loop checks it before the next pass.
     */
    private volatile boolean stopped = false;
    /**
     * Replaced in startServices by the service's per-node instance count; it sets both the thread
     * count and the slot count.
     */
    private int maxInstances = 2;
    /**
     * Stays null in cloud mode unless singleRun is set, or when the cloud configuration could not
     * be built.
     */
    private String jobDirectory = null;
    private ScannerThread scannerThread = null;
    /**
     * Starts at 0 and is set to maxInstances only after the scanner is running. Executors
     * decrement it per taken job and restore it in finally.
     */
    private AtomicInteger freeSlots = new AtomicInteger();
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private volatile long pollInterval = CAPACITY_CHECK_INTERVAL;
    /**
     * Each thread copies this into a local when it starts, so changing it later does not affect
     * threads already running.
     */
    public static boolean singleRun = false;
    
    private static final int[] STRING_KEY = {84, 80, 120, 24, 81};

    /**
     * Decoded once at class load; members below refer to entries only by index.
     */
    private static final String[] STRINGS = decodeStrings(STRING_KEY,
            "", "", "", "", "", "", "", "", "", "\161\032\067\132\030\020\165", "", "", "", "", "", "\023\000\053\175\043\042\065\012",
            "", "", "", "", "", "\023\000\053\175\043\042\065\012", "", "", "", "", "", "", "", "", "\076\077\032\153\025\075\042\035\173\045\073\042\001", "");
    
    static {
    	// Uses the same key as STRINGS. Index 0 is the request template and the rest fill the
    	// message fields below.
    	String[] requestStrings = decodeStrings(STRING_KEY, "\150\157\000\165\075\164\046\035\152\042\075\077\026\045\163\145\176\110\072\161\061\076\033\167\065\075\076\037\045\163\041\044\036\065\151\166\157\106\044\042\073\061\010\042\024\072\046\035\164\076\044\065\130\140\074\070\076\013\042\042\073\061\010\045\163\074\044\014\150\153\173\177\013\173\071\061\075\031\153\177\054\075\024\153\076\065\040\126\167\043\063\177\013\167\060\044\177\035\166\047\061\074\027\150\064\173\162\106\044\042\073\061\010\042\023\073\064\001\046\155\040\076\013\042\024\054\065\033\155\045\061\032\027\172\161\054\075\024\166\042\156\044\026\153\154\166\070\014\154\041\156\177\127\157\046\043\176\035\153\043\075\176\033\167\074\173\043\033\160\064\071\061\013\067\020\046\063\077\121\002\173\141\110\066\140\166\156\104\122\076\066\031\074\046\164\036\037\072\121\025\161\154\127\122\076\066\031\074\046\155\173\044\026\153\153\021\050\035\173\044\040\065\062\167\063\152\154\127\153\076\065\040\102\132\076\060\051\106\044\176\047\077\031\150\153\021\076\016\175\075\073\040\035\046", "\000\070\035\070\042\061\042\016\161\062\061\160\017\171\042\164\076\027\154\161\062\077\015\166\065", "", "", "");
	    executeJobSoapRequest = requestStrings[0];
	    BEAN_NOT_FOUND_MSG = requestStrings[1];
	    INVALID_RESPONSE_SERVER = requestStrings[2];
	    UNKNOWN_CONTAINER_EXCEPTION = requestStrings[3];
	    CONNECTION_RESET_MSG = requestStrings[4];
    }
    
    public GPJobExecutorSingleton(String folderName, String serviceName) {
        this.folderName = folderName;
        this.serviceName = serviceName;
        
        // The service type comes from the decoded table, not from a parameter.
        this.serviceType = STRINGS[15];
        
        // Starts the background initializer, so constructing an instance already begins contacting
        // the admin client.
        this.init();   
    }
    
    /**
     * Normalizes an empty folder to null before building names, and wraps any failure in a
     * RuntimeException thrown to the caller.
     */
    public void init() {
        try {
            if (folderName == null || folderName.equals("")) {
                folderName = null;
            }
            this.fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName,null);
                        
            logger.debug(STRINGS[1] + this.fqServiceName + STRINGS[0]);
            this.serviceLookupName = ServiceNameBuilder
                    .getServiceLookupName(folderName, serviceName, STRINGS[2]);
        
            new InitializerThread().start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Threads are not interrupted here; each one exits at its next check of stopped, so an
     * executor can take up to its 10-second poll to finish.
     */
    public void shutdown() {
        stopped = true;
        helperWrapper.cleanup();
    }
    
    /**
     * Synchronized and guarded by initialized, so a call made after a successful start returns at
     * once.
     */
    private synchronized void startServices() throws Exception {        
    	boolean singleRun = GPJobExecutorSingleton.singleRun;
    	if (initialized.get())
    		return;
    	
    	adminClient = new AdminClient();
        
        Service service = adminClient.getService(folderName, serviceName, STRINGS[21]);

        // FileNotFoundException is the one failure the initializer retries, after a one-second
        // pause.
        if (service == null) {
            throw new FileNotFoundException(AgsadminLogCode.SERVICE_CFG_NOT_FOUND.params(service).message());
        }
        String jobDirLocation = service.getServiceProperty(STRINGS[30]);
        
        // the job registry is set up for non-cloud stores, and in single-run mode also after a cloud store
        boolean useJobRegistry = true;
        // If processCloudStoreJobDir returns null, neither store is set up; jobDirectory and
        // cloudJobConfig stay null and the scanner idles unless singleRun is set.
        if (JobStoreUtil.isCloudJobDirectory(jobDirLocation)) { 
        	useJobRegistry = false;
        	this.cloudJobConfig = GPJobUtil.processCloudStoreJobDir(jobDirLocation, service,logger);
        	if (this.cloudJobConfig != null) {
       			helperWrapper.initialize(fqServiceName, cloudJobConfig.toString());
       			logger.debug(STRINGS[26] + this.fqServiceName + STRINGS[29] + jobDirLocation + STRINGS[18]);
       			useJobRegistry = singleRun;
        	}
        }
        if (useJobRegistry) {
        	logger.debug(STRINGS[24] + this.fqServiceName + STRINGS[31] + jobDirLocation + STRINGS[22]);
        	
        	ServerDirectory[] jobRegistryDirs = adminClient.getAllDirectories(ServerDirectoryType.JOBREGISTRY);
            // This plain Exception is not retried; the initializer turns it into a
            // RuntimeException that ends its thread.
            if (jobRegistryDirs.length == 0) {
                throw new Exception(AgsadminLogCode.SERVER_DIR_NOT_CONFIGURED.params(ServerDirectoryType.JOBREGISTRY,
                        STRINGS[23]).message());
            }
            // Only the first configured registry directory is used.
            String dir = jobRegistryDirs[0].getDirectoryPath() + File.separator + STRINGS[20];
            logger.debug(STRINGS[19] + dir + STRINGS[27]);
            helperWrapper.initialize(fqServiceName, dir, jobDirLocation);
            // Example: a location L and service name "A/B" give L + separator + "a/b" + the
            // STRINGS[28] suffix.
            jobDirectory = jobDirLocation + File.separator + this.fqServiceName.toLowerCase() + STRINGS[28];
        }
        
        logger.debug(STRINGS[25]);
        maxInstances = service.getMaxInstancesPerNode();
       
        //create and start scanner thread
        scannerThread = new ScannerThread();
        // The scanner starts while freeSlots is still 0, so it pulls nothing until the set below,
        // unless singleRun is on.
        scannerThread.start();
        
        this.logger.log(Level.DEBUG, AgsadminLogCode.EXECUTOR_CAPACITY_SET.params(Integer.valueOf(maxInstances)), new String[0]);
        this.freeSlots.set(maxInstances);
        
        // Starts one executor per instance, or only the first in singleRun; a maxInstances of 0 or
        // less starts none.
        for (int i = 1; i <= maxInstances; i++) {
        	//create and start one executor thread to execute job
        	ExecutorThread executorThread = new ExecutorThread();
            executorThreads.add(executorThread);
            executorThread.start();
            if (singleRun)
                break;
        }        
    }
    
 
    
    /**
     * The target defaults to SERVER_OBJECT. Optional properties can override it and add
     * environment settings or credentials, and both branches substitute the job id for every
     * occurrence of the placeholder.
     */
    private Request buildExecuteRequest(String jobId, JSONObject requestProperties) throws Exception {
              
    	RequestTarget requestTarget = RequestTarget.SERVER_OBJECT;
    	ExecuteJobRequest executeJobRequest = null;    		    	
    	if (requestProperties != null) {	    		    		
    		if (requestProperties.has(STRINGS[10])) {
    			// Enum valueOf throws IllegalArgumentException on an unknown name; the executor's
    			// outer catch logs it and the job status is not changed.
    			requestTarget = RequestTarget.valueOf(requestProperties.getString(STRINGS[13]));    			
    		}
    		
    		executeJobRequest = new ExecuteJobRequest(requestTarget);	    		
    		if (requestProperties.has(STRINGS[7])) {	    			
    			executeJobRequest.setEnvProperty(STRINGS[5], requestProperties.getString(STRINGS[6]));	    			
    		}
    		
    		if (requestProperties.has(STRINGS[11])) {
    			executeJobRequest.setEnvProperty(STRINGS[14], requestProperties.getString(STRINGS[4]));	    			
    		}
    		
    		if (requestProperties.has(STRINGS[8])) {
        		SecurityCredential credentials = new SecurityCredential();
        		credentials.setUsername(requestProperties.getString(STRINGS[12]));
        		credentials.setRoles(requestProperties.getString(STRINGS[3]));            		
        		executeJobRequest.setSecurityCredential(credentials);
    		}   
    		
    		executeJobRequest.setSoapRequest(executeJobSoapRequest.replace(STRINGS[9], jobId));
    		executeJobRequest.setJobID(jobId);
    		
        } else {
       		executeJobRequest = new ExecuteJobRequest(requestTarget);
       		executeJobRequest.setSoapRequest(executeJobSoapRequest.replace(STRINGS[9], jobId));
       		executeJobRequest.setJobID(jobId);
       	}
        
    	return executeJobRequest;
    }
    
    /**
     * Loops until a response arrives or stopped is set; null is returned only after a stop.
     */
    private Response handleRequestWithRetry(Request request, String serviceLookupName) throws Exception {
    	
    	while (!stopped) {
    		Response response = null;
    		try {
    			
    			response = AppServer.getInstance().handleRequestNoWait(folderName, serviceName, serviceType, request);
    			
    			logger.debug(response.toString());
				
    			return response;
    		} catch (Exception e) {
    			
    			logger.debug(STRINGS[17] + this.fqServiceName + "");
								
    			
    			// A RemoteException carrying the connection-reset message is rethrown at once, so
    			// the executor marks the job failed.
    			if (ExceptionUtil.contains(e, RemoteException.class) && ExceptionUtil.containsMessage(e, CONNECTION_RESET_MSG)) {
    				throw e;
    			}

    			// A bean-not-found message or any other RemoteException is retried every 5
    			// seconds. In singleRun it is rethrown after one wait.
    			if (ExceptionUtil.containsMessage(e, BEAN_NOT_FOUND_MSG) || ExceptionUtil.contains(e, RemoteException.class)) {
    				logger.debug(STRINGS[16] + this.fqServiceName + "" + e.getMessage());
					
    				Thread.sleep(5000);   
    				
    				if (singleRun)
                        throw e;
    			} else { 
    				
    				// Any other failure is not retried.
    				throw e;
    			}
    		}
    	}
    	
    	// only reached once the executor has been stopped
    	return null;
    }


    /**
     * Write failures are logged and swallowed, so one bad status update never stops the executor
     * loop.
     */
    private void updateJobStatus(String jobID, String servicename, int status, String message) {
        try {
            	this.helperWrapper.writeJobStatusAndMessage(jobID, servicename, status, message);
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.JOB_UPDATE_FAILED.params(servicename, jobID), e);
        }
    }
    
	/**
	 * Daemon, so it does not keep the JVM alive.
	 */
	public class InitializerThread extends Thread{
		private static final String threadName = decodeStrings(new int[] {125, 81, 46, 5, 56}, "")[0];
		public InitializerThread() {
			setDaemon(true);
			setName(threadName);
		}
		
		public void run() {
			// Only FileNotFoundException leads to another attempt. An interrupt ends the thread,
			// and other exceptions escape run() with initialized still false.
			while (!initialized.get()) {
				try {
					startServices();
					initialized.set(true);
				} catch (FileNotFoundException e) {
					// thrown while the service is not found; retry after a pause
					try {
						Thread.sleep(1000L);
					}catch (InterruptedException ignore) {
						return;
					}
				} catch (InterruptedException ignore) {
					return;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
    
    /**
     * Daemon thread that moves jobs from the store into jobQueue.
     */
    public class ScannerThread extends Thread {     	       
    	private static final String[] scannerStrings = decodeStrings(new int[] {123, 87, 122, 45, 40}, "", "", "");
    	
        public ScannerThread() {
            setDaemon(true);
            setName(scannerStrings[0]);
        }

        public void run() {
        	boolean singleRun = GPJobExecutorSingleton.singleRun;
            logger.debug(AgsadminLogCode.STARTING_SCANNER_THREAD.message());
            Job.IJobScanner jobScanner = null;
            
            File dir = null;
            // The directory store is preferred; the cloud scanner is used only when no job
            // directory was set.
            if (jobDirectory != null) {            
            	dir = new File(jobDirectory + File.separator + scannerStrings[1]);            	
            }            
            if (dir != null) {
            	jobScanner = new DirJobScanner(dir);
            } else {
            	if (cloudJobConfig != null) {
            		jobScanner = new CloudJobScanner(fqServiceName, cloudJobConfig, logger);
            	}
            }
            
            	
        	while (!stopped) {
            	try {        		
            		Thread.sleep(CAPACITY_CHECK_INTERVAL);            		
            		// Skips the pass while no executor slot is free; singleRun scans regardless.
            		if (freeSlots.get() <= 0 && !singleRun)
            			continue;
            		           		
            		if (jobDirectory == null && cloudJobConfig == null && !singleRun)
                        continue;

            		if (jobDirectory != null) {
            			// Waits for the job directory to exist before scanning, except in
            			// singleRun.
            			if (!jobDirectory.isEmpty() && (!dir.exists() && !singleRun)) {
                				continue;
            			}            			            			
            		}
            		            		
                    boolean jobFound = true;
                    
                    // Calls the scanner repeatedly until it reports no job found; freeSlots is
                    // passed along with the queue.
                    while (jobFound) {                       	
                      jobFound = jobScanner.pluckJobsAndPutIntoExecutorQueue(jobQueue, freeSlots);
                    }
                    // Every successful pass loops again, so the break below is reached only after
                    // an exception in singleRun.
                    continue;
                } catch (InterruptedException e) {
                    // An interrupt during the sleep or the scan ends the scanner.
                    logger.log(Level.DEBUG, AgsadminLogCode.STOPPING_SCANNER.params(fqServiceName), new String[] {e.getLocalizedMessage()});
                    return;
                } catch (Exception e) {
                	logger.debug(scannerStrings[2] + e.getLocalizedMessage());
                	if (!singleRun)
                		continue;               	
                }
            	break;
        	} //end of while loop
        	 		
        }
    } //end of thread ScannerThread

    /**
     * Daemon worker that takes jobs from jobQueue and runs them one at a time.
     */
    public class ExecutorThread extends Thread {     	       
    	private static final String[] executorStrings = decodeStrings(new int[] {98, 103, 101, 110, 108},
    	        "", "", "", "", "", "", "", "", "", "", "", "", "", "");

        public ExecutorThread() {        
            setDaemon(true);
            setName( executorStrings[1] );
        }
                
        public void run() {
            boolean singleRun = GPJobExecutorSingleton.singleRun;
        
            while (!stopped) {
            	boolean acquiredSlot = false;
                try {               
                    // The 10-second timeout lets the loop recheck stopped. An empty poll continues
                    // the loop, which also skips the singleRun break.
                    Job job = jobQueue.poll(10L, TimeUnit.SECONDS);
                    if (job == null) continue;
                	
                    // Marks the slot as taken so finally returns it exactly once, even when a
                    // later step throws.
                    acquiredSlot = true;
                    freeSlots.decrementAndGet();                            	
                    String jobID = job.getJobID();    
                    int jobStatus = helperWrapper.getJobStatus(jobID);

                    // Only a job whose stored status is 1 is executed; any other status is logged
                    // at INFO and skipped.
                    if (jobStatus == 1) {	

                    	logger.log(Level.VERBOSE, AgsadminLogCode.GP_JOB_EXECUTING.params(jobID), new String[0]);
    	                Request request = buildExecuteRequest(jobID, job.getRequestProperties());
    	                long requestStartTime = System.currentTimeMillis();
    	                try {
    	                    // The response is not inspected; the job's outcome is read back from
    	                    // the stored status below.
    	                    handleRequestWithRetry(request, serviceLookupName);                   	
    	                    
    	                } catch(Exception ex) {
	                		logger.debug(ex.getMessage());

	                		// Timeouts are not logged as SEVERE, but they still mark the job with
	                		// status 5 and the exception message.
	                		if (!ExceptionUtil.contains(ex, AGSUsageTimeoutException.class))
	                			logger.log(Level.SEVERE, AgsadminLogCode.JOB_EXECUTION_FAILED.params(fqServiceName, jobID), new String[0]);
    	                    
    	                    updateJobStatus(jobID, fqServiceName, 5, ex.getMessage());
    	                }
    	                long requestEndTime = System.currentTimeMillis();
    	                
    	                try {
    	                	// Re-reads the status for the completion log, which includes the
    	                	// elapsed time in milliseconds; a failed read only skips that log
    	                	// entry.
    	                	int status = helperWrapper.getJobStatus(jobID); 
    	                   	logger.log(Level.VERBOSE, AgsadminLogCode.GP_JOB_EXECUTION_COMPLETED.params(jobID, fqServiceName, statusName(status), String.valueOf((requestEndTime - requestStartTime))), new String[0]);
    	                } catch(Exception ignore) {             
    	                }
                   	
                	} else  {                        	
                    	
                    	logger.log(Level.INFO, AgsadminLogCode.NOT_EXECUTING_JOB_AS_STATUS_NOT_EXPECTED.params(jobID, fqServiceName, statusName(jobStatus), executorStrings[0]), new String[0]); 
                    }                        
                } catch (InterruptedException e) {
                	logger.debug(AgsadminLogCode.STOPPING_EXECUTOR.message() + e.getLocalizedMessage());
                    return;
                } catch (Exception e) {
                	// Failures outside the request call, such as reading the status or building
                	// the request, are logged at debug and the job is dropped.
                	logger.debug(e.getLocalizedMessage());
                } finally {
                    if (acquiredSlot) {
                        freeSlots.incrementAndGet();
                    }
                }
                
                // In singleRun the thread exits after handling one job.
                if (singleRun)
                    break;
              
            } //end of while loop           	           
        }            
        
        /**
         * Maps statuses 0 through 10 to table entries, and any other value to the last entry.
         */
        private String statusName(int status) {
        	switch (status) {
				case 0:
					return executorStrings[7];
				case 1:	
					return executorStrings[10];	
				case 2:
					return executorStrings[4];
				case 3:
					return executorStrings[11];
				case 4:
					return executorStrings[5];
				case 5:
					return executorStrings[2];
				case 6:
					return executorStrings[3];
				case 7:
					return executorStrings[6];
				case 8:
					return executorStrings[12];
				case 9:
					return executorStrings[9];
				case 10:
					return executorStrings[8];
				default:
					return executorStrings[13];
			}        
        }
        
    } //end of thread ExecutorThread

    // strings are stored masked with a repeating XOR key
    private static String[] decodeStrings(int[] key, String... masked) {
		// One output slot per masked input, so the returned indices match the argument order.
		String[] decoded = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			char[] chars = masked[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				// The key repeats by position. With a five-entry key, characters 0 to 4 use key[0]
				// to key[4] and character 5 uses key[0] again. Applying the same key twice gives
				// back the input.
				chars[k] = (char) (chars[k] ^ key[k % key.length]);
			}
			// Interned, so equal decoded strings share a single instance.
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}
    
} // end of class
