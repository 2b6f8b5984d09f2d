/*
 * Runs every GPServerHelper operation on one dedicated daemon worker thread, so callers on any
 * thread get serialized access to a helper object that exists only on that thread. Each public
 * method packs its arguments into a small Callable task, submits it to the single-thread executor
 * and blocks on get() until the worker has run it. The result is returned, or a failure is
 * rethrown wrapped in an ExecutionException. Before taking any task, the worker thread initializes
 * the server engine and stores a new GPServerHelper in a thread-local, and every task reads the
 * helper back from there. After cleanup the executor takes no new tasks, so later calls fail when
 * they submit.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.server.GPServerHelper;
import com.esri.arcgis.system.EngineInitializer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GPServerHelperWrapper
{
  // All helper calls run on one engine-initialized thread that owns the GPServerHelper instance
  private ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
  /**
   * Holds one helper per thread. Only EngineInitThread.run sets it, so get() finds the worker's
   * helper only inside tasks running on that worker, or in threads the worker creates, because the
   * holder is inheritable.
   */
  private static final ThreadLocal<GPServerHelper> helperHolder;
  private static final String stringKey;
  
  public GPServerHelperWrapper() {}
  
  // Reverses the XOR masking applied to embedded string constants
  private static String decode(String encoded, int... keys)
  {
    char[] decodedChars = encoded.toCharArray();
    for (int i = 0; i < decodedChars.length; i++) {
      decodedChars[i] = ((char)(decodedChars[i] ^ keys[i % keys.length]));
    }
    return new String(decodedChars).intern();
  }
  
  /**
   * shutdownNow interrupts the worker and drops tasks still queued. Any later public call is
   * rejected at submit with a RejectedExecutionException instead of running.
   */
  public void cleanup() { executor.shutdownNow(); }
  
  /**
   * The executor calls newThread whenever it needs a worker, including to replace one that died.
   * Each thread it gets is an EngineInitThread carrying threadName and marked daemon, so it never
   * keeps the JVM alive.
   */
  private class DaemonThreadFactory implements ThreadFactory {
    private static final String threadName = decode("", 117, 6, 97, 21, 47);
    
    private DaemonThreadFactory() {}
    
    public Thread newThread(Runnable r) { Thread t = new EngineInitThread(r);
      t.setName(threadName);
      t.setDaemon(true);
      return t;
    }
  }
  
  private class EngineInitThread extends Thread {
    public EngineInitThread(Runnable r) {
      super(r);
      setDaemon(true);
    }
    
    /**
     * The order matters. The engine must be initialized before the GPServerHelper is constructed,
     * and both must happen before super.run() enters the executor's task loop. Any failure is
     * rethrown as a RuntimeException, which ends the thread before it serves a task.
     */
    public void run()
    {
      try {
        EngineInitializer.initializeServer(EsriProductCode.SERVER.toInt());
        GPServerHelperWrapper.helperHolder.set(new GPServerHelper());
        super.run();
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }
  }
  
  /**
   * Sets up job-directory mode, and blocks until the worker has called initJobDir. All three
   * arguments are null-checked when the task is built, on the caller's thread.
   */
  public void initialize(String serviceName, String jobRegPath, String jobsDirPath)
    throws Exception
  {
    executor.submit(new InitializeJobTask(serviceName, jobRegPath, jobsDirPath)).get();
  }
  
  /**
   * Sets up job-store mode instead. The service name is lowercased on the worker before it is
   * passed on.
   */
  public void initialize(String serviceName, String jobStore) throws Exception {
    executor.submit(new InitializeJobTask(serviceName, jobStore)).get();
  }
  
  /**
   * A null request is not rejected here. It reaches the task, which fails on the worker, and the
   * failure comes back from get().
   */
  public String getRequestMessageType(String request) throws Exception {
    return executor.submit(new GetRequestMessageTypeTask(request)).get();
  }
  
  public String getRequestMessageType(byte[] request) throws Exception {
    return executor.submit(new GetRequestMessageTypeTask(request)).get();
  }
  
  public String getJobIDFromResponse(String response) throws Exception {
    return executor.submit(new GetJobIdFromResponseTask(response)).get();
  }
  
  public String getJobIDFromResponse(byte[] response) throws Exception {
    return executor.submit(new GetJobIdFromResponseTask(response)).get();
  }
  
  public void writeJobResult(String jobID, String jobResult) throws Exception {
    executor.submit(new WriteJobResultTask(jobID, jobResult)).get();
  }
  
  public void writeJobResult(String jobID, byte[] jobResult) throws Exception {
    executor.submit(new WriteJobResultTask(jobID, jobResult)).get();
  }
  
  public void writeJobResult(String jobID, String responseProperties, byte[] jobResult) throws Exception {
    executor.submit(new WriteJobResultTask(jobID, responseProperties, jobResult)).get();
  }
  
  public String getStringJobDefinition(String jobID) throws Exception {
    return executor.submit(new GetStringJobDefinitionTask(jobID)).get();
  }
  
  public byte[] getBinaryJobDefinition(String jobID) throws Exception {
    return executor.submit(new GetBinaryJobDefinitionTask(jobID)).get();
  }
  
  /**
   * Returns nothing. The caller's own array references are handed to the helper unchanged, so any
   * values the helper stores in them are visible to the caller once get() returns.
   */
  public void getRestJobDefinition(String jobID, String[] resourceName, String[] operationName, String[] operationInput, String[] outputFormat, String[] requestProperties) throws Exception {
    executor.submit(new GetRestJobDefinitionTask(jobID, resourceName, operationName, operationInput, outputFormat, requestProperties)).get();
  }
  

  /**
   * legacyStatus and msgText are forwarded as given. The task writes them for jobID.
   */
  public void writeJobStatusAndMessage(String jobID, String serviceName, int legacyStatus, String msgText)
    throws Exception
  {
    executor.submit(new WriteJobStatusTask(jobID, legacyStatus, msgText)).get();
  }
  
  public int getJobStatus(String jobID) throws Exception {
    // The task boxes the helper's int status, and intValue unboxes it here after get().
    return executor.submit(new GetJobStatusTask(jobID)).get().intValue();
  }
  

  private class GetRestJobDefinitionTask
    implements Callable<Void>
  {
    private String jobID = null;
    private String[] resourceName = null;
    private String[] operationName = null;
    private String[] operationInput = null;
    private String[] outputFormat = null;
    private String[] requestProperties = null;
    
    /**
     * Only jobID is null-checked. Any of the arrays may be null and are passed through to the
     * helper as they are.
     */
    public GetRestJobDefinitionTask(String jobID, String[] resourceName, String[] operationName, String[] operationInput, String[] outputFormat, String[] requestProperties)
    {
      Args.checkForNull(new Object[] { jobID });
      this.jobID = jobID;
      this.resourceName = resourceName;
      this.operationName = operationName;
      this.operationInput = operationInput;
      this.outputFormat = outputFormat;
      this.requestProperties = requestProperties;
    }
    
    public Void call() throws Exception
    {
      GPServerHelperWrapper.helperHolder.get().getRESTJobDefinition(jobID, resourceName, operationName, operationInput, outputFormat, requestProperties);
      
      return null;
    }
  }
  

  private class GetBinaryJobDefinitionTask
    implements Callable<byte[]>
  {
    private String jobID = null;
    
    public GetBinaryJobDefinitionTask(String jobID) {
      Args.checkForNull(new Object[] { jobID });
      this.jobID = jobID;
    }
    
    public byte[] call() throws Exception
    {
      return GPServerHelperWrapper.helperHolder.get().getBinaryJobDefinition(jobID);
    }
  }
  

  private class GetStringJobDefinitionTask
    implements Callable<String>
  {
    private String jobID = null;
    
    public GetStringJobDefinitionTask(String jobID) {
      Args.checkForNull(new Object[] { jobID });
      this.jobID = jobID;
    }
    
    public String call() throws Exception
    {
      return GPServerHelperWrapper.helperHolder.get().getStringJobDefinition(jobID);
    }
  }
  

  private class WriteJobResultTask
    implements Callable<Void>
  {
    private String resultString = null;
    private byte[] resultBytes = null;
    private String jobID = null;
    /**
     * Each constructor sets exactly one of the three flags, and call uses it to pick the matching
     * helper writer. In the REST form, resultString carries the response properties, not the
     * result.
     */
    private boolean hasStringResult = false;
    private boolean hasRestResult = false;
    private boolean hasBinaryResult = false;
    
    public WriteJobResultTask(String jobID, String result) {
      Args.checkForNull(new Object[] { jobID });
      this.jobID = jobID;
      resultString = result;
      hasStringResult = true;
    }
    
    public WriteJobResultTask(String jobID, byte[] result) {
      Args.checkForNull(new Object[] { jobID });
      this.jobID = jobID;
      resultBytes = result;
      hasBinaryResult = true;
    }
    
    public WriteJobResultTask(String jobID, String responseProperties, byte[] result) {
      Args.checkForNull(new Object[] { jobID });
      this.jobID = jobID;
      resultString = responseProperties;
      resultBytes = result;
      hasRestResult = true;
    }
    
    public Void call() throws Exception {
      GPServerHelper helper = GPServerHelperWrapper.helperHolder.get();
      if (hasStringResult)
        helper.writeStringJobResult(jobID, resultString);
      else if (hasBinaryResult)
        helper.writeBinaryJobResult(jobID, resultBytes);
      else if (hasRestResult) {
        helper.writeRESTJobResult(jobID, resultString, resultBytes);
      }
      return null;
    }
  }
  

  private class GetJobIdFromResponseTask
    implements Callable<String>
  {
    private String responseString = null;
    private byte[] responseBytes = null;
    
    public GetJobIdFromResponseTask(String response) {
      Args.checkForNull(new Object[] { response });
      responseString = response;
    }
    
    public GetJobIdFromResponseTask(byte[] response) {
      Args.checkForNull(new Object[] { response });
      responseBytes = response;
    }
    
    public String call() throws Exception {
      GPServerHelper helper = GPServerHelperWrapper.helperHolder.get();
      // Both constructors reject null, so a null responseString means the byte[] constructor was
      // used.
      if (responseString != null)
        return helper.getJobIDFromStringResponse(responseString);
      return helper.getJobIDFromBinaryResponse(responseBytes);
    }
  }
  

  private class WriteJobStatusTask
    implements Callable<Void>
  {
    /**
     * The initial value is always overwritten by the only constructor.
     */
    private int status = 4;
    private String message = null;
    private String jobID = null;
    
    public WriteJobStatusTask(String jobID, int status, String message) {
      Args.checkForNull(new Object[] { jobID });
      this.jobID = jobID;
      this.status = status;
      this.message = message;
    }
    
    public Void call() throws Exception {
      GPServerHelperWrapper.helperHolder.get().writeJobStatusAndMessage(jobID, status, message);
      return null;
    }
  }
  

  private class InitializeJobTask
    implements Callable<Void>
  {
    private String jobRegPath = null;
    private String jobsDirPath = null;
    private String serviceName = null;
    private String jobStore = null;
    /**
     * Built once in the static block. Index 0 is used for the job directory and index 1,
     * lowercased, for the job store.
     */
    private static final String[] jobDirKeys;
    
    static {
      jobDirKeys = new String[] { decode("", 75, 64, 7, 14, 8), decode("", 75, 64, 7, 14, 8) };
    }
    
    public InitializeJobTask(String serviceName, String jobRegPath, String jobsDirPath) {
      Args.checkForNull(new Object[] { jobRegPath });
      Args.checkForNull(new Object[] { jobsDirPath });
      Args.checkForNull(new Object[] { serviceName });
      this.jobRegPath = jobRegPath;
      this.jobsDirPath = jobsDirPath;
      this.serviceName = serviceName;
    }
    
    public InitializeJobTask(String serviceName, String jobStore) {
      Args.checkForNull(new Object[] { serviceName });
      Args.checkForNull(new Object[] { jobStore });
      this.serviceName = serviceName;
      this.jobStore = jobStore;
    }
    
    public Void call() throws Exception {
      GPServerHelper helper = GPServerHelperWrapper.helperHolder.get();
      // Only the three-argument constructor sets jobsDirPath, so its presence selects directory
      // mode. The two-argument form leaves it null and falls through to the job store.
      if (jobsDirPath != null) {
        helper.initJobDir(jobRegPath, jobsDirPath, serviceName, jobDirKeys[0]);
      }
      else {
        helper.initJobStore(jobStore, serviceName.toLowerCase(), jobDirKeys[1].toLowerCase());
      }
      
      return null;
    }
  }
  


  private class GetRequestMessageTypeTask
    implements Callable<String>
  {
    private String requestString = null;
    private byte[] requestBytes = null;
    
    /**
     * Neither constructor checks for null. A null argument leaves both fields null, which call
     * turns into an error.
     */
    public GetRequestMessageTypeTask(String request) {
      requestString = request;
    }
    
    public GetRequestMessageTypeTask(byte[] request) {
      requestBytes = request;
    }
    
    public String call() throws Exception {
      GPServerHelper helper = GPServerHelperWrapper.helperHolder.get();
      // The string form wins if it is present. If both fields are null, an Exception with the
      // REQUEST_CANNOT_BE_NULL message is thrown on the worker.
      if (requestString != null)
        return helper.getStringRequestMessageType(requestString);
      if (requestBytes != null) {
        return helper.getBinaryRequestMessageType(requestBytes);
      }
      throw new Exception(AgsadminLogCode.REQUEST_CANNOT_BE_NULL.message());
    }
  }
  
  private class GetJobStatusTask implements Callable<Integer> {
    private String jobID = null;
    
    public GetJobStatusTask(String jobID) {
      Args.checkForNull(new Object[] { jobID });
      this.jobID = jobID;
    }
    
    public Integer call() throws Exception
    {
      return Integer.valueOf(GPServerHelperWrapper.helperHolder.get().getJobStatus(jobID));
    }
  }
  
  /**
   * Runs when the class loads, before any instance's first submit can start the worker. This
   * ensures helperHolder exists when EngineInitThread.run sets it.
   */
  static
  {
    stringKey = decode("", 111, 61, 7, 46, 74);
    helperHolder = new InheritableThreadLocal<>();
  }
}
