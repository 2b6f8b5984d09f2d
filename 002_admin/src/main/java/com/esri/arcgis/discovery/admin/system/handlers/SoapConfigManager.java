package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SoapConfigManager {
  private static final long timeoutSeconds = 3*60; // seconds
  public static final String SERVICES_DIRECTORY_ENABLE_KEY = "";
  
  private static final String[] adminUrlReplacements = {
    decode("\152\071\023\137\176\053"), decode("\152\053\022\100\141\054\073\022\101\070\066\067\026\102\070\067\075\036\134\176\061\061\026\136\176\077\075"), decode("\051\067\024\123\173\055\067\004\106"), decode("\152\071\023\137\176\053"), decode("\051\067\024\123\173\055\067\004\106"), decode("\152\053\022\100\141\054\073\022\101\070\066\067\026\102\070\067\075\036\134\176\061\061\026\136\176\077\075")
  };
  
  // Stored strings are XOR-encoded with a repeating five value key
  private static String decode(String value){
    char[] chars = value.toCharArray();
    for(int i = 0; i < chars.length; i++){
      int key;
      switch(i % 5){
        case 0:
          key = 69;
          break;
        case 1:
          key = 88;
          break;
        case 2:
          key = 119;
          break;
        case 3:
          key = 50;
          break;
        default:
          key = 23;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Tell all the SOAP Service hosts to reinitialize their service handlers when service metadata has
   * been modified. This would trigger the creation of the latest version of the service
   * handlers up at the soap service host level. This is sent to all the 
   * registered nodes of the server.
   * Note: Any errors in this are not reported to the caller. They are just logged.
   */
  public static void clearSoapCache(){ 
    StringBuffer exceptionBuffer = new StringBuffer();
    // get the admin logger for site tasks
    final Logger logger = LoggerFactory.getAdminLogger(
          PathFinder.getDefaultLogHomeDir(), 
          PathFinder.getEtcDir(false), 
          PathFinder.getDefaultStatsDir());
    
    try{
      
      // get an admin token for the requests
      SiteManager adminManager = SiteManager.getInstance();
      ServerMachineManager serverMachineManager = adminManager.getServerMachineManager();
      ServerMachine[] serverMachines = serverMachineManager.getAllServerMachines();
      if(serverMachines.length <= 0){
        return;
      }
      String token = AdminTokenUtil.generateAdminToken(serverMachineManager.getConfigStore());
        
      List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(); 
            
      // Loop through each of the SOAP nodes and invoke the message on each node.
      for(ServerMachine serverMachine : serverMachines){
        String adminUrl = serverMachine.getAdminURL();
        String onlineAdminUrl = adminUrl.replace(adminUrlReplacements[0],adminUrlReplacements[1]).replace(
            adminUrlReplacements[2],serverMachine.getMachineName());
        
        SoapCacheClearTask soapTask = new SoapCacheClearTask(onlineAdminUrl, null, token);
        tasks.add(soapTask);
      }
           
      if(!tasks.isEmpty()){
        List<Future<Void>> futures = CallableUtil.execute(tasks,timeoutSeconds,TimeUnit.SECONDS);
        for(Future<Void> future : futures){
          try{
            future.get();
          }catch(Exception e){
              	// We don't want exceptions to be reported when a node is unavailable. 
                if(!ExceptionUtil.contains(e, IOException.class))
                  exceptionBuffer.append(e.getLocalizedMessage()+"\n");
          }
        }
      }
    }catch(Exception e){
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
      return;
    }
    if(exceptionBuffer.length() > 0){
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, new String[]{exceptionBuffer.toString()});
    }else{
      logger.log(Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED, new String[0]);
    }
  }

  /**
   * Tell the local SOAP Service host to reinitialize its service handlers when service metadata has
   * been modified. This would trigger the creation of the latest version of the service
   * handlers up at the soap service host level.
   * Note: Any errors in this are not reported to the caller. They are just logged.
   */
  public static void clearSoapCacheLocal() throws Exception{
    StringBuffer exceptionBuffer = new StringBuffer();
    // get the admin logger for site tasks
    final Logger logger = LoggerFactory.getAdminLogger(
          PathFinder.getDefaultLogHomeDir(), 
          PathFinder.getEtcDir(false), 
          PathFinder.getDefaultStatsDir());
    
    try{
      
      // get the configuration admin token for the local node
      SiteManager adminManager = SiteManager.getInstance();
      ConfigStore configStore = adminManager.getConfigStore();
      ServerMachine serverMachine = adminManager.getConfigStore().getServerMachine(IPUtil.getFQLocalHost());
      String token = AdminTokenUtil.generateAdminToken(configStore);
        
      List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(); 
            
      String adminUrl = serverMachine.getAdminURL();
      String onlineAdminUrl = adminUrl.replace(adminUrlReplacements[3],adminUrlReplacements[5]).replace(
          adminUrlReplacements[4],serverMachine.getMachineName());
        
      SoapCacheClearTask soapTask = new SoapCacheClearTask(onlineAdminUrl, null, token);
      tasks.add(soapTask);
      
           
      if(!tasks.isEmpty()){
        List<Future<Void>> futures = CallableUtil.execute(tasks,timeoutSeconds,TimeUnit.SECONDS);
        for(Future<Void> future : futures){
          try{
            future.get();
          }catch(Exception e){
              	// We don't want exceptions to be reported when a node is unavailable. 
                if(!ExceptionUtil.contains(e, IOException.class))
                  exceptionBuffer.append(e.getLocalizedMessage()+"\n");
          }
        }
      }
    }catch(Exception e){
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
      return;
    }
    if(exceptionBuffer.length() > 0){
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, new String[]{exceptionBuffer.toString()});
    }else{
      logger.log(Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED, new String[0]);
    }
  }
  
  private static class SoapCacheClearTask implements Callable<Void>{
    
    private static final String label = decode("");
    
    private String token = null;
    Map<String,String> requestParameters = null;
    String url;
    
    Logger logger = LoggerFactory.getAdminLogger(
          PathFinder.getDefaultLogHomeDir(), 
          PathFinder.getEtcDir(false), 
          PathFinder.getDefaultStatsDir());
    
    private final static String[] messages ={
      decode("\014\115\171\131\160"), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    
    // Stored strings are XOR-encoded with a repeating five value key
    private static String decode(String value){
      char[] chars = value.toCharArray();
      for(int i = 0; i < chars.length; i++){
        int key;
        switch(i % 5){
          case 0:
            key = 120;
            break;
          case 1:
            key = 34;
            break;
          case 2:
            key = 18;
            break;
          case 3:
            key = 60;
            break;
          default:
            key = 30;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
    }
    
    public SoapCacheClearTask(String url, Map<String,String> requestParameters, String token){
      this.token = token;
      this.requestParameters = requestParameters;
      this.url = url;
    }
    
    @Override
    public Void call() throws Exception {
      Map<String,String> props = new HashMap<String,String>();
      
      try{
        props.put(messages[0], token); // the admin token authenticates the request
        
        if(requestParameters != null && requestParameters.size() > 0)
          props.putAll(requestParameters);
        
        
        try{
          HttpUtil.postPropsToURL(url, props, null, null);
        }catch(Exception e){
          // The admin URL saved in the server machine configuration may not be reachable,
          // so retry using the complementary admin URL.
          logger.debug(messages[2]+url+"");
          String adminUrlComplement = HttpUtil.getAdminUrlComplement(url);
          try{
            logger.debug(messages[1]+adminUrlComplement+"");
            HttpUtil.postPropsToURL(adminUrlComplement, props, null, null);
          }catch(Exception e1){
            handleFailure(e1, adminUrlComplement);
          }
        }
        
      }catch(Exception e){
        throw e;
      }
      return null;
    }
    
    private void handleFailure(Exception e, String adminUrl) throws Exception{
      // Mark the machine as needing synchronization if it's a remote machine
      // Only failures caused by a connection (IO) exception are handled here
      if(ExceptionUtil.contains(e,IOException.class)){
        ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
        String remoteMachineName = HttpUtil.getHost(adminUrl);
        try{
          if(!IPUtil.isHostIdentical(remoteMachineName,IPUtil.getFQLocalHost())){
            // Set the synchronize flag for the remote machine
            serverMachineManager.setSynchronizeFlag(true,remoteMachineName,messages[5]+e.getMessage());
          }else{
            // The unreachable node is the local machine
            logger.debug(messages[3]+remoteMachineName+messages[4]);
          }
        }catch(Exception ae){
          throw ae;
        }
        logger.debug(e);// Log the failure
        logger.debug(messages[6]+adminUrl+""); // Log the URL attempted.
        logger.log(Level.WARNING,AgsadminLogCode.NODE_UNREACHABLE_WARN.params(remoteMachineName), new String[0]);
      }
    }
  }
  
}
