package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class manages jobs that are submitted for asynchronous execution. 
 * <br>
 * A method executed in the context of the async job can access various properties
 * of the job like the progress, messages etc and can also set them.
 * <p>
 * If a ConfigStore is pushed into this object, calls to update the job progress (step count)
 * are forwarded to both registered ConfigStore objects.
 */
public class AsyncJobsManager implements ResourceManager {

	/*
	 * ConfigStore interface
	 */
    private static ConfigStore configStore = null;

	// job properties
    public static final String JOB_ID = "jobid";
    public static final String STATUS = "status";
    public static final String TOTAL_STEPS = "totalsteps";
	public static final String CURRENT_STEP = "currentstep";
	public static final String STEP_INFO = "stepInfo";
	public static final String START_TIME = "starttime";
	public static final String END_TIME = "endtime";
	public static final String JOB_NAME = "name";
	public static final String RESULTS_AVAIALBLE = "resultsAvailable";

	public static final String ERRORS = "messages";
	public static final String REPORTS = "serviceStartupResults";

	// name of message entity added to the job when the job takes some action that 
	// is visible to the caller of the rest operation
	public static final String OPERATION_RESPONSE = "operationResponse";

	private static Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			 PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
 
    private static ConfigStore pushedConfigStore = null;
	
	// Implement helper class holder  for AsyncJobsManager 

	private static class InstanceHolder {
		private final static AsyncJobsManager instance = new AsyncJobsManager() ;
	}

	/**
	 * Return instance of AsyncJobsManager
	 * @return the AsyncJobsManager instance
	 */
	public static AsyncJobsManager getInstance() {
		return InstanceHolder.instance ;
	}

	// Use thread local storage to store the job id associated with the current thread
	// that is being used to asynchronously execute the passed in method.
	static ThreadLocal<Boolean> jobAsyncFlag = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return new Boolean(false);
		}
		
	} ;

	// store the current job id
	static ThreadLocal<String> currentJobId = new ThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return null;
		}
		
	} ;
	
	// store the current job status
	static ThreadLocal<AsyncJobStatus> currentJobStatus = new ThreadLocal<AsyncJobStatus>() {
		@Override
		protected AsyncJobStatus initialValue() {
			return null;
		}
		
	} ;

    private static final String[] attributeKeys = decodeAll(new int[] {74, 72, 48, 31, 120},
            "\051\075\102\155\035\044\074\103\153\035\072", "\051\075\102\155\035\044\074\103\153\035\072", "\051\075\102\155\035\044\074\103\153\035\072", "\051\075\102\155\035\044\074\103\153\035\072", "\047\055\104\167\027\056", "\166\052\102\060\106", "\076\047\104\176\024\071\074\125\157\013", "\051\075\102\155\035\044\074\103\153\035\072") ;


    @Override
    public void initialize(ConfigStore cStore, SiteManager sManager) throws AdminException {
		Args.checkForNull(new Object[] { cStore });
        configStore = cStore;
    }    

    @Override
    public void refresh(ConfigStore cStore) throws AdminException {
        //do nothing yet
    }
   
    @Override
    public void cleanup() throws AdminException {
        //do nothing yet
    }
   
    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }
    
    /**
	 * Submit the given method to the passed in instance for execution asynchronously. The method and 
	 * instance is submitted to a single thread executor for execution.
	 * When the job finally runs, its status is set as EXECUTING. When the job completes execution, it is marked either CANCELLED
	 * if the job status was CANCELLING or as COMPLETED. 
	 * <p>
	 * While the job is executing, the method body can use the AsyncJobsManager static methods to set 
	 * various properties of the job like messages etc, for example the
	 * AsyncJobsManager.writeAsyncJobMessage method to write the messages into the current job.
	 * 
     * @param description Description of the job
     * @param instance target instance on which the given method is to be executed
     * @param m reference to a method on the target instance
     * @param args arguments that need to be passed when running the target method
	 * @return return a string job id of the long running job
	 */
    public String submitOperation(final String description, final Object instance, final Method m, final Object... args) throws AdminException {

		final String jobId = "" + UUID.randomUUID();

        // create the job on this site. 
        configStore.putAsyncJob(jobId);

        final AdminOperationContext ctx = AdminOperationContextManager.getContext() ;
        
        configStore.putAsyncJobAttr(jobId, AsyncJobsManager.attributeKeys[4], m.getName());
        
        // submit work
        ExecutorService es = Executors.newFixedThreadPool(1) ;

        es.execute(new Runnable() {

            private final String[] jobKeys = decodeAll(new int[] {20, 70, 60, 5, 5},
                    "\161\050\130\161\154\171\043", "\147\062\135\167\161\140\057\121\140", "\161\050\130\161\154\171\043", "\171\043\110\155\152\160", "\161\050\130\161\154\171\043") ;

			@Override
			public void run() {

			    // set the thread local variables to point to this runnable.
			    jobAsyncFlag.set(new Boolean(true)) ;
			    currentJobId.set(jobId) ;

			    // tells which attribute receives the end time once the job is done
			    boolean failed;

				try {
					try { 

						// inherit the context instance of the parent thread. This will ensure the same
					    // context vars that were being used in the parent thread context are also 
					    // available to the child thread context.
			            AdminOperationContextManager.attachCurrentThreadToContext(ctx);

						configStore.putAsyncJobName(jobId, description);

						// mark the job as executing
						configStore.putAsyncJobStatus(jobId, AsyncJobStatus.EXECUTING);
			            configStore.putAsyncJobAttr(jobId, jobKeys[3], m.getName());
			            configStore.putAsyncJobAttr(jobId, jobKeys[1], new Date()) ;

	                    // This will invoke method through java reflection on the target object
						m.invoke(instance, args);
				        if (configStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
							configStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
				        } else {
				        	configStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
				        }
				        failed = false;
					} catch (Exception e) {

						// An exception was thrown while executing the payload.
						// The message of its cause (or of the exception itself when it has no cause)
						// is written as a job error.
						// If the status is cancelling, the job is cancelled, else it is
						// set to complete. 
						try {
							Throwable cause = e.getCause() != null ? e.getCause() : e;
							writeAsyncJobError(cause.getMessage() != null ? cause.getMessage() : cause.toString());
							
					        if (configStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
								configStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
					        } else {
								configStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
					        }
						} catch (AdminException e1) {
							adminLogger.debug(e1.getMessage());
						}
						failed = true;
					}
				} catch (Throwable t) {
					try {
					    configStore.putAsyncJobAttr(jobId, jobKeys[0], new Date()) ;
					} catch (AdminException e1) {
						e1.printStackTrace();
					}
					detachThread() ;
					throw t;
				}

				try {
				    configStore.putAsyncJobAttr(jobId, failed ? jobKeys[2] : jobKeys[4], new Date()) ;
				} catch (AdminException e1) {
					e1.printStackTrace();
				}
				detachThread() ;
			}

        });

        // Shutting down the executor service will allow a graceful exit of the thread
        es.shutdown() ;
        
        // return the job to the caller
        return jobId;
    }

	/**
	 * Push the given ConfigStore object into this object. Step count updates of the
	 * current job are then also written to this config store.
	 *
	 * @param configStore
	 */
	public void pushConfigStore(ConfigStore configStore) {
	    this.pushedConfigStore = configStore ;
	}

	/**
	 * Remove the pushed ConfigStore object.
	 */
	public void removeConfigStore() {
		this.pushedConfigStore = null ;
	}
	

	// Operational methods that work on the current job context

	/**
	 * Disassociates the current thread from the job. This method is used to detach the current 
	 * thread context from the job. 
	 * The detach job does not perform any job level state change for the job. 
	 * After the thread is detached, all job level state updating
	 * operations performed on it are no ops. 
	 */
	public static void detachThread() {
	    jobAsyncFlag.set(new Boolean(false)) ;
	    currentJobId.set(null) ;
	    currentJobStatus.set(null) ;
	}

	/**
	 * set this thread context to the job 
	 */
	public static void adoptThread(final String jobId) {
	    jobAsyncFlag.set(new Boolean(true)) ;
	    currentJobId.set(jobId) ;
	}
	
	
	/**
	 * Cancel the job with the specified job id. When a job with a given jobId is being cancelled,
	 * its status is marked as CANCELLING. 
	 * This api is for the caller when they want to cancel a job. The job is not forcefully 
	 * stopped as part of this call. However, if the worker thread detects this status, it can
	 * cancel the job itself through the methods available in this class.
	 * 
     *
     * @throws AdminException 
	 */
    public void cancelJob(String jobId) throws AdminException {
        // flip the status of the job to CANCELLING.
        this.configStore.putAsyncJobStatus(jobId, com.esri.arcgis.discovery.admin.system.AsyncJobStatus.CANCELLING);
    }
    
    /**
	 * Return all jobs that were submitted for async execution. 
     *
	 * @return the jobs
     * @throws AdminException 
	 */
    public String[] getAllAsyncJobs() throws AdminException {
        return configStore.getAllAsyncJobs();
    }

    /**
     * For a given job id, get the status of the job
     * @param jobId the job
     * @return status the async job status
     * @throws AdminException
     */
    public AsyncJobStatus getJobStatus(String jobId) throws AdminException {
        return configStore.getAsyncJobStatus(jobId); 
    } 

    /**
     * For a given job id return whether the result is available
     * @param jobId the job
     * @return true if the result is available
     * @throws AdminException
     */
    public boolean isResultAvailable(String jobId) throws AdminException {
        return (configStore.getAsyncJobResult(jobId) != null);
    } 

    /**
     * For a given job id, get the job infos
     * @param jobId the job
     * @return messages job messages
     * @throws AdminException
     */
    public String[] getJobMessages(String jobId) throws AdminException {
        return configStore.getAsyncJobMessages(jobId);
    } 

    /**
     * Write job error of the current job
     * @param errMsg job error messages
     * @throws AdminException
     */
    public void writeAsyncJobError(String errMsg) throws AdminException {
	    if (isJobAsync()) {
	        // write the error to the job store.
	        String trimmedErrorMessage = trimToLastMarker(errMsg);
            configStore.putAsyncJobError(currentJobId.get(), trimmedErrorMessage);
	    } 
    } 

    /**
     * Get the error messages written by writeAsyncJobError
     * @param jobId the job
     * @return messages job messages
     * @throws AdminException
     */
    public String[] getJobErrors(String jobId) throws AdminException {
        return configStore.getAsyncJobErrors(jobId); 
    } 

    /**
     * Get all job attributes
     * @param jobId the job
     * @return Map attributenames and values
     * @throws AdminException
     */
    public Map<String, Object> getJobAttributes(String jobId) throws AdminException {
        return configStore.getAsyncJobAttrs(jobId); 
    } 

    /**
     * Get job attribute value 
     * @param jobId the job
     * @param key the attribute name
     * @return value job attribute value
     * @throws AdminException
     */
    public Object getJobAttribute(String jobId, String key) throws AdminException {
        return configStore.getAsyncJobAttr(jobId, key); 
    } 

    /**
	 * Check if any job is executing in this thread context
	 * @return true if any job is executing in this thread context
	 */
	public static boolean isJobAsync() {
		return jobAsyncFlag.get().booleanValue();
	}

	/**
	 * If the current thread is actively running a job, return the job Id
	 * @return the async job id
	 */
	public static String getAsyncJobId() {
		return currentJobId.get();
	}

	/**
     * Check if the job of the current thread is being cancelled
     *
     * @param throwEx, throw job cancel exception
     * @return true if job has been cancelled
     * @throws AdminException
     * @throws AsyncJobCancelledException
     */
    public static boolean isJobCancelled(boolean throwEx) throws AdminException, AsyncJobCancelledException {
    	if ( !isJobAsync() ) {

    		// if job is not running in the calling thread, job is not cancelled
    		return false ;
    	} else if ( configStore.getAsyncJobStatus(currentJobId.get()) == AsyncJobStatus.CANCELLING) {
    		if (throwEx) throw new AsyncJobCancelledException() ; else return true;
    	}

        // default 
    	return false ;

    }
    
    /**
	 * Write the total number of steps in the current executing job.
	 */
	public static void writeAsyncJobTotalStepCount(int totalSteps) throws AdminException {
    	if ( !isJobAsync() ) {
    		// if job is not running in the calling thread, return
    		return ;
    		
    	} else if ( configStore.getAsyncJobStatus(currentJobId.get()) != AsyncJobStatus.EXECUTING) {
    		// if the job is not executing, return
    		return ;
    	} else {
            configStore.putAsyncJobAttr(currentJobId.get(), AsyncJobsManager.attributeKeys[6], totalSteps) ;
            configStore.putAsyncJobAttr(currentJobId.get(), AsyncJobsManager.attributeKeys[7], 0) ;
    	}
    }

    /**
     * Increment job step count of the current job
     * @throws AdminException
     */
    public static void incrementAsyncJobStepCount() throws AdminException  {
	    if (!isJobAsync()) {
	    	return;
	    }

	    if (configStore.getAsyncJobStatus(currentJobId.get()) == AsyncJobStatus.EXECUTING) {
            Integer currentVal = (Integer)configStore.getAsyncJobAttr(currentJobId.get(), AsyncJobsManager.attributeKeys[1]);
            if (currentVal == null) currentVal = 0;
            configStore.putAsyncJobAttr(currentJobId.get(),  AsyncJobsManager.attributeKeys[0], currentVal+1);
	    } 
	    
	    // if a config store was pushed, update the job there too
	    if (pushedConfigStore != null) {
	    	Integer currentVal = (Integer)pushedConfigStore.getAsyncJobAttr(currentJobId.get(),  AsyncJobsManager.attributeKeys[2]);
	    	if (currentVal == null) currentVal = 0;
	    	pushedConfigStore.putAsyncJobAttr(currentJobId.get(),  AsyncJobsManager.attributeKeys[3], currentVal+1);
	    } 
    }

    /**
     * Write a message to the current job
     * @param msg the message
     * @throws AdminException
     */
    public static void writeAsyncJobMessage(String msg) throws AdminException {
	    if (isJobAsync()) {
            configStore.putAsyncJobMessage(currentJobId.get(), msg);
	    }
    } 
    
    /**
     * Write the async job result of the current job
     * @param res the result
     * @throws AdminException
     */
    public static void writeAsyncJobResult(Object res) throws AdminException {
	    if (isJobAsync()) {
            configStore.putAsyncJobResult(currentJobId.get(), res);
	    }
    } 

    /**
     * get the job name
     *
     * @param jobId the job
     * @return job name
     * @throws AdminException
     */
    public static String getAsyncJobName(String jobId) throws AdminException {
        return configStore.getAsyncJobName(jobId);
    }

    /**
     * get the job result
     *
     * @param jobId the job
     * @return job result 
     * @throws AdminException
     */
    public static Object getAsyncJobResult(String jobId) throws AdminException {
        return configStore.getAsyncJobResult(jobId);
    }

    /**
     * Set the current job Status
     *
     * @param status the job status
     * @throws AdminException
     */
    public static void setAsyncJobStatus(AsyncJobStatus status) throws AdminException {
	    if (isJobAsync()) {
	    	// set the status of the current job
            configStore.putAsyncJobStatus(currentJobId.get(), status);
	    }
    }

    /**
     * Return the trimmed text following the last marker in the message,
     * or the message itself if it has no marker.
     *
     * @param inMessage the message
     * @return the trimmed message
     */
    private static String trimToLastMarker(String inMessage) {

    	StringBuilder message = new StringBuilder(inMessage) ;

    	int index = message.lastIndexOf(AsyncJobsManager.attributeKeys[5]) ;
    	if (index != -1) {
    		return message.substring(index + 5).trim() ;
    	} else {
    		return inMessage ;
    	}
    }

    // the strings are stored XOR-encoded with a rotating key
    private static String[] decodeAll(int[] key, String... encoded) {
    	String[] decoded = new String[encoded.length];
    	for (int i = 0; i < encoded.length; i++) {
    		char[] chars = encoded[i].toCharArray();
    		for (int j = 0; j < chars.length; j++) {
    			chars[j] = (char) (chars[j] ^ key[j % key.length]);
    		}
    		decoded[i] = new String(chars).intern();
    	}
    	return decoded;
    }

}
