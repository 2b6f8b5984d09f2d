/*
 * Catalog runs one daemon worker thread that starts the engine and license, then answers catalog
 * requests handed over through two blocking queues. init must be called first: it loads extra
 * jars, starts the worker, waits until the startup attempt has finished, and rethrows any startup
 * failure. handleRequest puts a request on the input queue and then takes the next response from
 * the output queue, so requests and responses are paired only by their order. The worker turns
 * each binary or SOAP request into a message and picks a builder by the message's name. The
 * builders cover folder lists, service lists, message version and format, and token details;
 * service lists are filtered by credential and federated mode.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.impl.EmptyResponse;
import com.esri.arcgis.discovery.servicelib.impl.ShutdownRequest;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.JarUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServiceDescription3;
import com.esri.arcgis.server.IServiceDescription3Proxy;
import com.esri.arcgis.server.IServiceDescriptionArray;
import com.esri.arcgis.server.IServiceDescriptionArrayProxy;
import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.esri.arcgis.system.IDocumentVersion;
import com.esri.arcgis.system.IMemoryBlobStream2;
import com.esri.arcgis.system.IMessage;
import com.esri.arcgis.system.IPersistStream;
import com.esri.arcgis.system.IStream;
import com.esri.arcgis.system.IStringArray;
import com.esri.arcgis.system.IXMLSerializeData;
import com.esri.arcgis.system.IXMLStream;
import com.esri.arcgis.system.MemoryBlobStream;
import com.esri.arcgis.system.StrArray;
import com.esri.arcgis.system.XMLStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class Catalog
{
  /**
   * Set by init and returned by getCatalogID; nothing else in this class reads it.
   */
  protected String id = null;
  /**
   * Null until init runs; cleanup uses that null to tell that no worker was started.
   */
  protected Catalog.CatalogThread catalogThread = null;
  /**
   * Callers add to this queue and the worker takes from it; the constructor gives the worker these
   * same instances.
   */
  protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue();
  /**
   * The worker adds one response per processed request, and one failure response if its startup
   * fails.
   */
  protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue();
  
  /**
   * Created in init and passed to the worker, so both sides log through the same logger.
   */
  protected Logger logger = null;
  
  /**
   * Decoded constants for loadClasspath: index 1 is the subdirectory, index 0 the file suffix, and
   * indices 2 and 3 the pieces of the debug message.
   */
  private static final String[] STRINGS;
  
  static
  {
    String[] encoded = { "", "", "", "" };
    STRINGS = new String[encoded.length];
    for (int k = 0; k < encoded.length; k++) {
      STRINGS[k] = decode(encoded[k]);
    }
  }
  
  // string constants are kept XOR-scrambled and unscrambled once at class load
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int k = 0; k < chars.length; k++)
    {
      int mask;
      // The key depends on the character's position modulo 5, so positions 0, 5 and 10 share one
      // value; for example position 7 gives 7 % 5 = 2 and so mask 1.
      switch (k % 5)
      {
      case 0:
        mask = 20;
        break;
      case 1:
        mask = 78;
        break;
      case 2:
        mask = 1;
        break;
      case 3:
        mask = 1;
        break;
      default:
        mask = 110;
        break;
      }
      // XOR undoes itself, so applying the same key to a decoded string gives back the encoded
      // form.
      chars[k] = (char)(chars[k] ^ mask);
    }
    // Interning makes equal decoded constants share one instance.
    return new String(chars).intern();
  }
  
  public void init(String id)
    throws Exception
  {
    // A null id is rejected here, before any logger or thread exists.
    Args.checkForNull(new Object[] { id });
    
    this.id = id;
    
    // The logger must exist before loadClasspath, because that method logs each jar it fails to
    // load.
    this.logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    
    // Jars are loaded before the worker starts, so the classes they supply are already present
    // when the worker initializes the engine.
    loadClasspath();
    
    // The count of 1 matches the single countDown in the worker's finally block, which runs
    // whether startup succeeds or fails.
    CountDownLatch threadStarted = new CountDownLatch(1);
    this.catalogThread = new Catalog.CatalogThread(this.inQueue, this.outQueue, threadStarted);
    this.catalogThread.setLogger(this.logger);
    this.catalogThread.start();
    // The worker's catch block queues a failure response before its finally block counts down, so
    // any startup failure is already in outQueue when this returns.
    threadStarted.await();
    Response resp;
    synchronized (this.outQueue)
    {
      // After a successful startup the queue is empty and init returns normally. After a failed
      // one the worker thread has already ended, and the cause is logged and rethrown wrapped in a
      // RuntimeException.
      if (this.outQueue.peek() != null)
      {
        resp = this.outQueue.poll();
        if ((resp != null) && (resp.getException() != null))
        {
          Throwable t = resp.getException();
          this.logger.log(Level.SEVERE, CatalogLogCode.INTERNAL_SERVER_ERROR.params(t.getLocalizedMessage()), t);
          throw new RuntimeException(t);
        }
      }
    }
  }
  
  /**
   * Loads each file whose lowercased name ends with the suffix in STRINGS[0], taken from a
   * subdirectory of the lib directory. The comparison ignores case, so upper-case suffixes also
   * match. If the directory is missing, listFiles returns null and the loop throws
   * NullPointerException out of init.
   */
  protected void loadClasspath()
  {
    for (File f : new File(PathFinder.getArcGISLibDir(false) + File.separator + STRINGS[1]).listFiles()) {
      if (f.getName().toLowerCase().endsWith(STRINGS[0])) {
        try
        {
          JarUtil.loadJar(f.getAbsolutePath());
        }
        catch (Throwable t)
        {
          this.logger.debug(STRINGS[2] + f.getName() + STRINGS[3] + 
            t.getLocalizedMessage());
        }
      }
    }
  }
  
  public String getCatalogID()
  {
    return this.id;
  }
  
  /**
   * Sends one request to the worker and waits for the next response. If the worker reported an
   * exception, it is wrapped as the cause of a new Exception, so callers get either a result or an
   * exception.
   */
  protected Response handleRequest(Request req)
    throws Exception
  {
    this.logger.log(Level.FINE, CatalogLogCode.REQUEST_RECEIVED, new String[0]);
    if (req == null)
    {
      this.logger.log(Level.SEVERE, CatalogLogCode.REQUEST_CANNOT_BE_NULL, new String[0]);
      throw new Exception(CatalogLogCode.REQUEST_CANNOT_BE_NULL.message());
    }
    // The input queue is unbounded, so this put does not wait for the worker.
    enqueueRequest(req);
    // Blocks until the worker posts a response; the response taken is simply the next one in
    // outQueue.
    Response resp = dequeueResponse();
    if (resp.getException() != null) {
      throw new Exception(resp.getException());
    }
    this.logger.log(Level.FINE, CatalogLogCode.PROCESSED_REQUEST, new String[0]);
    return resp;
  }
  
  /**
   * Does nothing if init never started a worker or if the worker has already ended.
   */
  public void cleanup()
  {
    if ((this.catalogThread == null) || (!this.catalogThread.isAlive())) {
      return;
    }
    // The worker checks the stop flag only at the top of its loop, so a request it is already
    // handling is finished first.
    this.catalogThread.stopThread();
  }
  
  /**
   * On interrupt the request is not queued; only an INFO line is logged.
   */
  protected void enqueueRequest(Request req)
  {
    try
    {
      this.inQueue.put(req);
    }
    catch (InterruptedException e)
    {
      this.logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN, new String[0]);
    }
  }
  
  /**
   * Waits without a time limit for the worker's next response; returns null only if the waiting
   * thread is interrupted.
   */
  protected Response dequeueResponse()
  {
    try
    {
      return this.outQueue.take();
    }
    catch (InterruptedException e)
    {
      this.logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN, new String[0]);
    }
    return null;
  }
  
  /**
   * All engine work happens on this one thread: it initializes the engine and license, then loops
   * taking requests, building responses, and posting one response per request until it is stopped
   * or gets a shutdown request.
   */
  private class CatalogThread
    extends Thread
  {
    /**
     * These initial queues are replaced in the constructor by the outer Catalog's queues.
     */
    protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue();
    protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue();
    /**
     * Set by stopThread and read before each take in run.
     */
    private boolean stopped = false;
    /**
     * A default logger, replaced by setLogger before the thread starts.
     */
    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Counted down exactly once, after the startup attempt, to release init.
     */
    private CountDownLatch latch = null;
    /**
     * Created in run on the worker thread; every builder method reads folders, services and
     * settings through it.
     */
    private AdminClient adminClient = null;
    private static final String urlKey;
    private static final String nameKey;
    private static final String typeKey;
    private static final String folderKey;
    /**
     * Message names, parameter names and debug texts, looked up by fixed index; for example
     * dispatchMessage compares incoming names against indices 22 to 28, so the indices must stay
     * in step with this array.
     */
    private static final String[] THREAD_STRINGS;
    
    static
    {
      typeKey = decode("");
      urlKey = decode("");
      nameKey = decode("");
      folderKey = decode("");
      String[] encoded = {
        "", "", "", "", "\071\106\136\065\066\015\120\113\037\066\070\114\130\025\062\012\120\170\035\040\016\114\104\013\066", "\054\106\131\015\077\012", "", "", "", "",
        "", "", "\071\106\136\076\074\022\107\117\012\040\054\106\131\010\074\020\120\117", "", "\070\114\106\034\066\014\155\113\025\066\015", "", "", "", "", "\055\106\130\016\072\035\106\156\035\040\035\121\103\010\047\027\114\104\013",
        "\071\106\136\053\066\014\125\103\033\066\072\106\131\033\041\027\123\136\021\074\020\120\170\035\040\016\114\104\013\066", "", "\071\106\136\053\066\014\125\103\033\066\072\106\131\033\041\027\123\136\021\074\020\120", "\071\106\136\076\074\022\107\117\012\040", "\071\106\136\054\074\025\106\104\053\066\014\125\103\033\066\053\161\146", "\054\106\133\015\072\014\106\131\054\074\025\106\104\013", "\071\106\136\065\066\015\120\113\037\066\050\106\130\013\072\021\115", "\071\106\136\053\066\014\125\103\033\066\072\106\131\033\041\027\123\136\021\074\020\120\157\000", "\071\106\136\065\066\015\120\113\037\066\070\114\130\025\062\012\120", "\071\106\136\065\066\015\120\113\037\066\050\106\130\013\072\021\115\170\035\040\016\114\104\013\066",
        "", "\054\106\131\015\077\012", "\054\106\131\015\077\012", "\054\106\133\015\072\014\106\131\054\074\025\106\104\013\001\033\120\132\027\075\015\106", "", "\070\114\106\034\066\014\155\113\025\066", "\071\106\136\053\066\014\125\103\033\066\072\106\131\033\041\027\123\136\021\074\020\120\157\000\001\033\120\132\027\075\015\106", "", "", "\055\106\130\016\072\035\106\156\035\040\035\121\103\010\047\027\114\104\013",
        "", "", "", "", "", "", "\121\120\117\012\045\027\100\117\013", "\071\106\136\054\074\025\106\104\053\066\014\125\103\033\066\053\161\146\052\066\015\123\105\026\040\033", "\054\106\131\015\077\012", "" };
      THREAD_STRINGS = new String[encoded.length];
      for (int k = 0; k < encoded.length; k++) {
        THREAD_STRINGS[k] = decode(encoded[k]);
      }
    }
    
    // string constants are kept XOR-scrambled and unscrambled once at class load
    private static String decode(String encoded)
    {
      char[] chars = encoded.toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        // Same scheme as the outer decode but with its own five-value key; position 3, for
        // example, gives 3 % 5 = 3 and so mask 120.
        switch (k % 5)
        {
        case 0:
          mask = 126;
          break;
        case 1:
          mask = 35;
          break;
        case 2:
          mask = 42;
          break;
        case 3:
          mask = 120;
          break;
        default:
          mask = 83;
          break;
        }
        chars[k] = (char)(chars[k] ^ mask);
      }
      return new String(chars).intern();
    }
    
    /**
     * Uses the caller's queues so the worker and Catalog talk through shared instances.
     */
    public CatalogThread(BlockingQueue<Request> inQueue, BlockingQueue<Response> outQueue, CountDownLatch latch)
    {
      this.inQueue = inQueue;
      this.outQueue = outQueue;
      this.latch = latch;
      
      setName(THREAD_STRINGS[15]);
      // As a daemon, this thread does not keep the JVM running once other threads end.
      setDaemon(true);
    }
    
    @Override
    public void run()
    {
      // The admin client, engine and license are all set up on this thread, so later engine
      // objects are created and used on the same thread. The license is initialized only after
      // engine initialization succeeds.
      try
      {
        this.adminClient = new AdminClient();
        this.logger.log(Level.FINE, CatalogLogCode.INIT_ENGINE, new String[0]);
        EngineInitializer.initializeServer(EsriProductCode.SERVER.toInt());
        this.logger.log(Level.FINE, CatalogLogCode.INIT_LICENSE, new String[0]);
        new AoInitialize().initialize(30);
      }
      catch (Throwable t)
      {
        this.logger.log(Level.SEVERE, CatalogLogCode.CATALOG_STARTUP_FAILED, t);
        Response resp = new EmptyResponse();
        resp.setException(t);
        enqueueResponse(resp);
        return;
      }
      finally
      {
        this.latch.countDown();
      }
      while (!this.stopped)
      {
        try
        {
          // A null here means the take was interrupted; both that and a ShutdownRequest end the
          // thread without posting a response.
          Request req = takeRequest();
          if ((req == null) || (((Object)req instanceof ShutdownRequest)))
          {
            this.logger.log(Level.FINE, CatalogLogCode.SHUTTING_DOWN, new String[0]);
            return;
          }
          // Each request that reaches this point yields exactly one response, either a result or
          // an EmptyResponse carrying the exception.
          Response resp = buildResponse(req);
          enqueueResponse(resp);
        }
        catch (AutomationException e)
        {
          String msg = e.getMessage();
          // The hex code is added to the logged text; for a code of 255 it reads "ff". A negative
          // int code is sign-extended when widened to long, so it prints 16 hex digits. The
          // response carries the original exception, not this rewritten text.
          String hexCode = THREAD_STRINGS[41] + Long.toHexString(e.getCode());
          // replaceAll treats THREAD_STRINGS[42] as a regular expression.
          msg = msg.replaceAll(THREAD_STRINGS[42], hexCode + "");
          this.logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(msg), new String[0]);
          Response resp = new EmptyResponse();
          resp.setException(e);
          enqueueResponse(resp);
        }
        catch (IOException e)
        {
          this.logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(e.getLocalizedMessage()), e);
          
          Response resp = new EmptyResponse();
          resp.setException(e);
          enqueueResponse(resp);
        }
        catch (UnsupportedOperationException e)
        {
          this.logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(e.getLocalizedMessage()), e);
          
          Response resp = new EmptyResponse();
          resp.setException(e);
          enqueueResponse(resp);
        }
        catch (RuntimeException e)
        {
          this.logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(e.getLocalizedMessage()), e);
          
          Response resp = new EmptyResponse();
          resp.setException(e);
          enqueueResponse(resp);
        }
        catch (Exception e)
        {
          this.logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(e.getLocalizedMessage()), e);
          
          Response resp = new EmptyResponse();
          resp.setException(e);
          enqueueResponse(resp);
        }
      }
    }
    
    /**
     * Binary requests are checked first. Any type other than binary or SOAP throws IOException,
     * which run turns into an error response.
     */
    private Response buildResponse(Request req)
      throws AutomationException, IOException, Exception
    {
      if (((Object)req instanceof BinaryRequest)) {
        return buildBinaryResponse((BinaryRequest)(Object)req);
      }
      if ((req instanceof SoapRequest)) {
        return buildSoapResponse((SoapRequest)req);
      }
      throw new IOException(CatalogLogCode.UNKNOWN_REQUEST_TYPE.message());
    }
    
    /**
     * Parses the SOAP XML text into a message, dispatches it, and writes the reply message back
     * out as an XML string.
     */
    private Response buildSoapResponse(SoapRequest req)
      throws AutomationException, IOException, Exception
    {
      String reqStr = req.getSoapRequest();
      this.logger.debug(THREAD_STRINGS[43]);
      IXMLStream xmlStream = new XMLStream();
      xmlStream.loadFromString(reqStr);
      IMessage inMessage = new com.esri.arcgis.system.Message();
      inMessage.readXML((IStream)xmlStream);
      
      Map envMap = new HashMap();
      // Environment properties arrive as one JSON object under a single key. If the key is absent,
      // envMap stays an empty map, so the federated-mode service lookups always get a non-null
      // map.
      String jsonEnvMap = req.getAllEnvProperties().get(THREAD_STRINGS[44]);
      if (jsonEnvMap != null)
      {
        JSONObject jo = new JSONObject(jsonEnvMap);
        envMap = JSONUtil.toMap(jo);
      }
      IMessage outMessage = dispatchMessage(inMessage, req.getRequestURL(), req.getFolderName(), req.getSecurityCredential(), envMap);
      
      this.logger.debug(THREAD_STRINGS[45]);
      
      IXMLStream ostream = new XMLStream();
      outMessage.writeXML((IStream)ostream);
      String soapResp = ostream.saveToString();
      
      return new SoapResponse(soapResp);
    }
    
    /**
     * Loads the request bytes into a memory blob stream, rebuilds the message through
     * IPersistStream, dispatches it, then saves the reply into a new blob stream and copies out
     * its bytes.
     */
    private Response buildBinaryResponse(BinaryRequest req)
      throws AutomationException, IOException, Exception
    {
      MemoryBlobStream inputStream = null;
      com.esri.arcgis.system.Message inMessage = null;
      IMessage outMessage = null;
      MemoryBlobStream outputStream = null;
      byte[] binaryResp = null;
      
      this.logger.debug(THREAD_STRINGS[2]);
      
      inputStream = new MemoryBlobStream();
      ((IMemoryBlobStream2)inputStream).importFromMemory(req.getBinaryRequest(), req.getBinaryRequest().length);
      inMessage = new com.esri.arcgis.system.Message();
      ((IPersistStream)inMessage).load(inputStream);
      
      Map envMap = new HashMap();
      // Same environment handling as the SOAP path, but under the key in THREAD_STRINGS[0].
      String jsonEnvMap = req.getAllEnvProperties().get(THREAD_STRINGS[0]);
      if (jsonEnvMap != null)
      {
        JSONObject jo = new JSONObject(jsonEnvMap);
        envMap = JSONUtil.toMap(jo);
      }
      outMessage = dispatchMessage(inMessage, req.getRequestURL(), req.getFolderName(), req.getSecurityCredential(), envMap);
      
      outputStream = new MemoryBlobStream();
      
      this.logger.debug(THREAD_STRINGS[1]);
      
      ((IDocumentVersion)outputStream).setDocumentVersion(9);
      ((IPersistStream)outMessage).save(outputStream, -1);
      
      binaryResp = null;
      // One-element arrays act as output parameters: getMemory fills retBytes[0] with the stream's
      // bytes and retSize[0] with their size.
      byte[][] retBytes = new byte[1][];
      int[] retSize = new int[1];
      ((IMemoryBlobStream2)outputStream).getMemory(retBytes, retSize);
      binaryResp = retBytes[0];
      
      return new BinaryResponse(binaryResp);
    }
    
    /**
     * Chooses a builder by comparing the message name, ignoring case, against seven known names;
     * the first match wins. Any other name throws UnsupportedOperationException, which run turns
     * into an error response.
     */
    private IMessage dispatchMessage(IMessage inMes, String requestURL, String folderName, SecurityCredential credential, Map<String, String> envMap)
      throws AutomationException, IOException, Exception
    {
      IMessage outMes = null;
      
      if (inMes == null) {
        throw new NullPointerException(CatalogLogCode.INPUT_MESSAGE_MUST_NOT_BE_NULL.message());
      }
      
      String name = inMes.getName();
      if (name.equalsIgnoreCase(THREAD_STRINGS[22])) {
        outMes = buildFolderServicesMessage(inMes, requestURL, folderName, credential, envMap);
      } else if (name.equalsIgnoreCase(THREAD_STRINGS[27])) {
        outMes = buildServicesMessage(inMes, requestURL, folderName, credential, envMap);
      } else if (name.equalsIgnoreCase(THREAD_STRINGS[23])) {
        outMes = buildFoldersMessage(inMes, folderName, credential);
      } else if (name.equalsIgnoreCase(THREAD_STRINGS[26])) {
        outMes = buildMessageVersionMessage(inMes);
      } else if (name.equalsIgnoreCase(THREAD_STRINGS[28])) {
        outMes = buildMessageFormatMessage(inMes);
      } else if (name.equalsIgnoreCase(THREAD_STRINGS[24])) {
        outMes = buildTokenServiceUrlMessage(inMes, requestURL);
      } else if (name.equalsIgnoreCase(THREAD_STRINGS[25])) {
        outMes = buildTokenRequiredMessage(inMes);
      } else {
        throw new UnsupportedOperationException(CatalogLogCode.UNKNOWN_REQUEST_TYPE.message());
      }
      return outMes;
    }
    
    /**
     * The reply copies the request's namespace, if it has one, and carries a single boolean saying
     * whether a token is required.
     */
    private IMessage buildTokenRequiredMessage(IMessage message)
      throws Exception
    {
      this.logger.debug(THREAD_STRINGS[34]);
      IMessage outMes = new com.esri.arcgis.system.Message();
      if (message.getNamespaceURI() != null) {
        outMes.setNamespaceURI(message.getNamespaceURI());
      }
      boolean tokenRequired = this.adminClient.isTokenRequired();
      outMes.setName(THREAD_STRINGS[33]);
      outMes.getParameters().addBoolean(THREAD_STRINGS[32], tokenRequired);
      
      return outMes;
    }
    
    /**
     * Builds the server base by removing every occurrence of the literal THREAD_STRINGS[46] from
     * the request URL, then appends the token path from the admin client. If that path is null or
     * empty, the parameter is sent as an empty string. When Tomcat reports an SSL port above zero,
     * the full URL is converted to https.
     */
    private IMessage buildTokenServiceUrlMessage(IMessage message, String requestURL)
      throws Exception
    {
      this.logger.debug(THREAD_STRINGS[49]);
      IMessage outMessage = new com.esri.arcgis.system.Message();
      if (message.getNamespaceURI() != null) {
        outMessage.setNamespaceURI(message.getNamespaceURI());
      }
      String serverURL = requestURL.replace(THREAD_STRINGS[46], "");
      String tokenURL = this.adminClient.getTokenServiceURL();
      String tokenServiceUrl = "";
      if ((tokenURL != null) && (!tokenURL.equals("")))
      {
        tokenServiceUrl = serverURL + tokenURL;
        int sslEnabledPort = TomcatUtil.isSSLEnabled(PathFinder.getWebServerHomeDir(false));
        if (sslEnabledPort > 0) {
          tokenServiceUrl = TomcatUtil.convertToHttpsURL(tokenServiceUrl);
        }
      }
      outMessage.setName(THREAD_STRINGS[47]);
      outMessage.getParameters().addString(THREAD_STRINGS[48], tokenServiceUrl);
      
      return outMessage;
    }
    
    /**
     * When the admin client returns no format, the reply has only the copied namespace: no name
     * and no parameter.
     */
    private IMessage buildMessageFormatMessage(IMessage message)
      throws Exception
    {
      this.logger.debug(THREAD_STRINGS[3]);
      IMessage outMes = new com.esri.arcgis.system.Message();
      if (message.getNamespaceURI() != null) {
        outMes.setNamespaceURI(message.getNamespaceURI());
      }
      String messageFormat = this.adminClient.getMessageFormat();
      if (messageFormat == null) {
        return outMes;
      }
      outMes.setName(THREAD_STRINGS[4]);
      outMes.getParameters().addString(THREAD_STRINGS[5], messageFormat);
      
      return outMes;
    }
    
    /**
     * Like the format message, a null version gives a reply with no name and no parameter.
     */
    private IMessage buildMessageVersionMessage(IMessage message)
      throws Exception
    {
      this.logger.debug(THREAD_STRINGS[30]);
      IMessage outMes = new com.esri.arcgis.system.Message();
      if (message.getNamespaceURI() != null) {
        outMes.setNamespaceURI(message.getNamespaceURI());
      }
      String messageVersion = this.adminClient.getMessageVersion();
      if (messageVersion == null) {
        return outMes;
      }
      outMes.setName(THREAD_STRINGS[29]);
      outMes.getParameters().addString(THREAD_STRINGS[31], messageVersion);
      
      return outMes;
    }
    
    /**
     * Folders are listed only when the request is not already inside a folder; inside one, the
     * reply holds an empty array. With no credential, folders are read anonymously. On a federated
     * server, folders come from the unfiltered call; otherwise they are filtered by the user and
     * the user's roles.
     */
    private IMessage buildFoldersMessage(IMessage message, String folderName, SecurityCredential credential)
      throws Exception
    {
      this.logger.debug(THREAD_STRINGS[13]);
      IMessage outMes = new com.esri.arcgis.system.Message();
      if (message.getNamespaceURI() != null) {
        outMes.setNamespaceURI(message.getNamespaceURI());
      }
      String[] folders = new String[0];
      if (isBlank(folderName))
      {
        if (credential != null)
        {
          SiteManager site = SiteManager.getInstance();
          if (site.getSecurityManager().isFederatedServer()) {
            folders = this.adminClient.getFolderNames();
          } else {
            folders = this.adminClient.getFolderNames(credential.getUsername(), splitRoles(credential.getRoles()));
          }
        }
        else
        {
          folders = this.adminClient.getFolderNames(null, null);
        }
      }
      IStringArray folderArray = new StrArray();
      // Tolerates a null array from the admin client and drops blank names, so the reply never
      // contains empty folder entries.
      if (folders != null) {
        for (String name : folders) {
          if (!isBlank(name)) {
            folderArray.add(name);
          }
        }
      }
      outMes.setName(THREAD_STRINGS[12]);
      outMes.getParameters().addObject(THREAD_STRINGS[14], folderArray);
      
      return outMes;
    }
    
    /**
     * A null role string gives an empty list. Empty pieces are skipped, and each remaining piece
     * is trimmed before it is added.
     */
    private List<String> splitRoles(String roleString)
    {
      List<String> roles = new ArrayList();
      if (roleString == null) {
        return roles;
      }
      for (String r : roleString.split("")) {
        if (!r.equals("")) {
          roles.add(r.trim());
        }
      }
      return roles;
    }
    
    /**
     * The folder can come from the request or from a parameter inside the message. No folder in
     * either gives root services plus the services of each visible folder, with names prefixed by
     * the folder. A message folder alone gives only that folder, prefixed. A request folder gives
     * that folder's services unprefixed, and gives nothing if the message names a different
     * folder.
     */
    private IMessage buildServicesMessage(IMessage message, String requestURL, String folderName, SecurityCredential credential, Map<String, String> envMap)
      throws Exception
    {
      this.logger.debug(THREAD_STRINGS[38]);
      IServiceDescriptionArray serviceArray = new IServiceDescriptionArrayProxy(THREAD_STRINGS[40], THREAD_STRINGS[37], null);
      
      String folderNameInMessage = null;
      IXMLSerializeData paramsFromClient = message.getParameters();
      // find returns a negative position when the parameter is absent, so folderNameInMessage
      // stays null.
      int folderPos = paramsFromClient.find(THREAD_STRINGS[35]);
      if (folderPos >= 0) {
        folderNameInMessage = paramsFromClient.getString(folderPos);
      }
      if (isBlank(folderName)) {
        if (folderNameInMessage == null)
        {
          if (credential != null)
          {
            Service[] services = null;
            SiteManager site = SiteManager.getInstance();
            if (site.getSecurityManager().isFederatedServer()) {
              // Federated servers filter by the ACCESS privilege and the request's environment;
              // otherwise services are filtered by user name and roles.
              services = this.adminClient.getServicesInFederatedMode("", Privilege.ACCESS, envMap);
            } else {
              services = this.adminClient.getServices("", credential.getUsername(), splitRoles(credential.getRoles()));
            }
            // This fills the array created above; the folder loop below then appends to it.
            serviceArray = addServiceDescriptions(null, services, requestURL, serviceArray);
          }
          else
          {
            Service[] services = this.adminClient.getServices("", null, null);
            serviceArray = addServiceDescriptions(null, services, requestURL, serviceArray);
          }
          if (credential != null)
          {
            List<String> roles = splitRoles(credential.getRoles());
            // Folder names here come from the user-and-role lookup even on a federated server,
            // unlike buildFoldersMessage.
            String[] folderNames = this.adminClient.getFolderNames(credential.getUsername(), roles);
            for (String name : folderNames) {
              if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                // The return value is ignored because addServiceDescriptions appends to the array
                // it is given and returns that same array.
                addServiceDescriptions(name, this.adminClient.getServicesInFederatedMode(name, Privilege.ACCESS, envMap), requestURL, serviceArray);
              } else {
                addServiceDescriptions(name, this.adminClient.getServices(name, credential.getUsername(), roles), requestURL, serviceArray);
              }
            }
          }
          else
          {
            for (String folder : this.adminClient.getFolderNames(null, null)) {
              addServiceDescriptions(folder, this.adminClient.getServices(folder, null, null), requestURL, serviceArray);
            }
          }
        }
        else if (credential != null)
        {
          Service[] services = null;
          SiteManager site = SiteManager.getInstance();
          if (site.getSecurityManager().isFederatedServer()) {
            services = this.adminClient.getServicesInFederatedMode(folderNameInMessage, Privilege.ACCESS, envMap);
          } else {
            services = this.adminClient.getServices(folderNameInMessage, credential.getUsername(), splitRoles(credential.getRoles()));
          }
          // Passing null creates a fresh array, so the one built at the top of this method is
          // dropped. Names and URLs carry the folder prefix.
          serviceArray = addServiceDescriptions(folderNameInMessage, services, requestURL, null);
        }
        else
        {
          Service[] services = this.adminClient.getServices(folderNameInMessage, null, null);
          serviceArray = addServiceDescriptions(folderNameInMessage, services, requestURL, null);
        }
      }
      else if ((folderNameInMessage != null) && (!folderName.equalsIgnoreCase(folderNameInMessage)))
      {
        // the request's folder and the message's folder differ, so no services are listed
      }
      else if (credential != null)
      {
        Service[] services = null;
        SiteManager site = SiteManager.getInstance();
        if (site.getSecurityManager().isFederatedServer()) {
          services = this.adminClient.getServicesInFederatedMode(folderName, Privilege.ACCESS, envMap);
        } else {
          services = this.adminClient.getServices(folderName, credential.getUsername(), splitRoles(credential.getRoles()));
        }
        // The folder prefix is null because the request is already inside the folder; names and
        // URLs are built from requestURL alone.
        serviceArray = addServiceDescriptions(null, services, requestURL, serviceArray);
      }
      else
      {
        Service[] services = this.adminClient.getServices(folderName, null, null);
        serviceArray = addServiceDescriptions(null, services, requestURL, serviceArray);
      }
      IMessage outMes = new com.esri.arcgis.system.Message();
      if (message.getNamespaceURI() != null) {
        outMes.setNamespaceURI(message.getNamespaceURI());
      }
      outMes.setName(THREAD_STRINGS[36]);
      outMes.getParameters().addObject(THREAD_STRINGS[39], serviceArray);
      
      return outMes;
    }
    
    /**
     * Handles the same cases as buildServicesMessage but without reading a folder from the
     * message. A blank request folder lists root services plus each visible folder's services.
     * Otherwise it lists only the request folder's services, without a prefix.
     */
    private IMessage buildFolderServicesMessage(IMessage message, String requestURL, String folderName, SecurityCredential credential, Map<String, String> envMap)
      throws Exception
    {
      this.logger.debug(THREAD_STRINGS[18]);
      IServiceDescriptionArray serviceArray = new IServiceDescriptionArrayProxy(THREAD_STRINGS[16], THREAD_STRINGS[17], null);
      
      IMessage outMes = new com.esri.arcgis.system.Message();
      if (message.getNamespaceURI() != null) {
        outMes.setNamespaceURI(message.getNamespaceURI());
      }
      if (isBlank(folderName))
      {
        if (credential != null)
        {
          Service[] services = null;
          SiteManager site = SiteManager.getInstance();
          if (site.getSecurityManager().isFederatedServer()) {
            services = this.adminClient.getServicesInFederatedMode("", Privilege.ACCESS, envMap);
          } else {
            services = this.adminClient.getServices("", credential.getUsername(), splitRoles(credential.getRoles()));
          }
          serviceArray = addServiceDescriptions(null, services, requestURL, serviceArray);
        }
        else
        {
          Service[] services = this.adminClient.getServices("", null, null);
          serviceArray = addServiceDescriptions(null, services, requestURL, serviceArray);
        }
        if (credential != null)
        {
          List<String> roles = splitRoles(credential.getRoles());
          String[] folderNames = this.adminClient.getFolderNames(credential.getUsername(), roles);
          for (String name : folderNames) {
            if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
              addServiceDescriptions(name, this.adminClient.getServicesInFederatedMode(name, Privilege.ACCESS, envMap), requestURL, serviceArray);
            } else {
              addServiceDescriptions(name, this.adminClient.getServices(name, credential.getUsername(), roles), requestURL, serviceArray);
            }
          }
        }
        else
        {
          for (String folder : this.adminClient.getFolderNames(null, null)) {
            addServiceDescriptions(folder, this.adminClient.getServices(folder, null, null), requestURL, serviceArray);
          }
        }
      }
      else if (credential != null)
      {
        Service[] services = null;
        SiteManager site = SiteManager.getInstance();
        if (site.getSecurityManager().isFederatedServer()) {
          services = this.adminClient.getServicesInFederatedMode(folderName, Privilege.ACCESS, envMap);
        } else {
          services = this.adminClient.getServices(folderName, credential.getUsername(), splitRoles(credential.getRoles()));
        }
        serviceArray = addServiceDescriptions(null, services, requestURL, null);
      }
      else
      {
        serviceArray = addServiceDescriptions(null, this.adminClient.getServices(folderName, null, null), requestURL, null);
      }
      outMes.setName(THREAD_STRINGS[20]);
      outMes.getParameters().addObject(THREAD_STRINGS[19], serviceArray);
      
      return outMes;
    }
    
    /**
     * Appends a description for each started, non-deprecated service, plus one for each enabled
     * extension of that service. A null array is replaced by a new one and a null service list
     * adds nothing. The array it returns is the one it appended to.
     */
    private IServiceDescriptionArray addServiceDescriptions(String folderName, Service[] allServices, String requestURL, IServiceDescriptionArray inArray)
      throws Exception
    {
      if (inArray == null) {
        inArray = new IServiceDescriptionArrayProxy(THREAD_STRINGS[10], THREAD_STRINGS[11], null);
      }
      if (allServices == null) {
        return inArray;
      }
      for (Service s : allServices) {
        if ((s.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED) && (!s.isDeprecated()))
        {
          IServiceDescription3 serDesc = new IServiceDescription3Proxy(THREAD_STRINGS[8], THREAD_STRINGS[6], null);
          
          String name = ""; String url = "";
          if (s.getName() != null)
          {
            name = s.getName();
            if (!isBlank(folderName)) {
              // With folder f and service s, the name becomes "f/s"; with a blank folder, it stays
              // "s".
              name = folderName + "/" + name;
            }
            serDesc.setName(name);
          }
          if (s.getType() != null) {
            serDesc.setType(s.getType().toString());
          }
          if (s.getDescription() != null) {
            serDesc.setDescription(s.getDescription());
          }
          if (s.getCapabilities() != null) {
            serDesc.setCapabilities(s.getCapabilities());
          }
          url = requestURL + "/";
          if (!isBlank(folderName)) {
            url = url + folderName + "/";
          }
          // With request URL R, folder f, service s and type T, the URL is R/f/s/T; with a blank
          // folder it is R/s/T.
          url = url + s.getName() + "/" + s.getType();
          serDesc.setURL(url);
          
          inArray.add(serDesc);
          
          Map<String, Extension> allExts = s.getAllExtensions();
          for (String sExt : allExts.keySet())
          {
            Extension ext = allExts.get(sExt);
            if (ext.isEnabled())
            {
              // An extension entry reuses the service's name and description, takes the extension
              // key as its type and the service type as its parent type, and uses its own
              // capabilities.
              serDesc = new IServiceDescription3Proxy(THREAD_STRINGS[7], THREAD_STRINGS[9], null);
              
              name = "";
              if (s.getName() != null)
              {
                name = s.getName();
                if (!isBlank(folderName)) {
                  name = folderName + "/" + name;
                }
                serDesc.setName(name);
              }
              serDesc.setType(sExt);
              serDesc.setParentType(s.getType());
              if (s.getDescription() != null) {
                serDesc.setDescription(s.getDescription());
              }
              if (ext.getCapabilities() != null) {
                serDesc.setCapabilities(ext.getCapabilities());
              }
              // The extension's URL is the service URL plus its key, for example R/f/s/T/E for
              // extension key E.
              serDesc.setURL(url + "/" + sExt);
              
              inArray.add(serDesc);
            }
          }
        }
      }
      return inArray;
    }
    
    /**
     * Sets the flag read at the top of the run loop. notifyAll must be called while holding the
     * queue's monitor, or Java throws IllegalMonitorStateException.
     */
    public void stopThread()
    {
      this.stopped = true;
      synchronized (this.inQueue)
      {
        this.inQueue.notifyAll();
      }
      this.logger.debug(THREAD_STRINGS[21]);
    }
    
    /**
     * Called by init before start, so the worker's logging, including startup errors, goes to the
     * Catalog's logger.
     */
    public void setLogger(Logger externalLogger)
    {
      this.logger = externalLogger;
    }
    
    /**
     * True for null or the empty string; a string of only spaces counts as not blank.
     */
    private boolean isBlank(String inStr)
    {
      if ((inStr == null) || (inStr.equals(""))) {
        return true;
      }
      return inStr.equals("");
    }
    
    /**
     * On interrupt the response is not queued; only an INFO line is logged.
     */
    private void enqueueResponse(Response resp)
    {
      try
      {
        this.outQueue.put(resp);
      }
      catch (InterruptedException e)
      {
        this.logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN, new String[0]);
      }
    }
    
    /**
     * Returns null on interrupt, and run treats that the same as a shutdown request.
     */
    private Request takeRequest()
    {
      try
      {
        return this.inQueue.take();
      }
      catch (InterruptedException e)
      {
        this.logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN, new String[0]);
      }
      return null;
    }
  }
}
